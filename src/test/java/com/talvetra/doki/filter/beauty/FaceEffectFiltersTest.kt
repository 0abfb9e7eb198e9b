/*
 * Tests the teeth-whitening and eyelid filters, each between a test source and target. Their faces
 * are built by the shared FilterConfigHelper from the frame's face data and one beauty value. The
 * checks count draws, read uniforms and texture units from GLRecorder, and look for the face's
 * vertex arrays among those drawn. A closed mouth or a missing face must pass the frame in a
 * single draw. All programs built must pass glslang afterwards.
 */
package com.talvetra.doki.filter.beauty

import android.graphics.Color
import com.core.glcore.cv.MMCVInfo
import com.talvetra.doki.DokiInitializer
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.Glsl
import com.talvetra.doki.media.FilterConfigHelper
import com.talvetra.doki.media.entity.BeautyFaceID
import com.talvetra.doki.media.entity.FaceParameter
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Teeth whitening and eyelids: filters an app puts in its own pipeline, fed faces and frames. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class FaceEffectFiltersTest {

    @get:Rule
    val dir = TemporaryFolder()

    /**
     * One helper instance serves every test, so init destroys it and clears its filter map before
     * each test.
     */
    private val helper = FilterConfigHelper.instance

    @Before
    fun init() {
        GLRecorder.reset()
        DokiInitializer.init(RuntimeEnvironment.getApplication())
        helper.destroy()
        helper.clearFilterMap()
    }

    /** The faces of [info], as the app's per-face helper keeps them, with one beauty value set. */
    private fun faces(info: MMCVInfo, id: String, progress: Int): Collection<FaceParameter> {
        // The helper must have the face info before the beauty value is set, so the returned faces
        // carry both.
        helper.setMMCVInfo(info)
        helper.changeBeautyFaceValue(id, progress)
        return helper.faceParameters
    }

    private fun teeth(info: MMCVInfo): Frames.Target {
        val filter = CXTeethWhitenFilter()
        // A 16-level LUT, which shows up as a 64 by 64 texture, and an 8 by 8 red teeth mask, both
        // written under the temporary folder.
        filter.setResourcePath(Frames.lut(File(dir.root, "teeth/lut.png"), 16), Frames.png(File(dir.root, "teeth/mask.png"), 8, 8) { _, _ -> Color.RED })
        // The 720 by 1280 source matches the frame size given to Frames.info by the callers.
        val source = Frames.Source(720, 1280)
        val target = Frames.Target()
        source.addTarget(filter)
        filter.addTarget(target)
        filter.setFaceParameters(faces(info, BeautyFaceID.TEETH_WHITEN, 80))
        filter.setMMCVInfo(info)
        filter.newTextureReady(7, source, true)
        return target
    }

    @Test
    fun openMouthTeethAreWhitenedThroughTheLutAndTheTeethMask() {
        val target = teeth(Frames.info(1, 720, 1280))
        assertEquals(1, target.textures.size)
        // Whitening takes two draws here, while a closed mouth takes one.
        assertEquals(2, GLRecorder.draws)
        // A progress of 80 reaches the shader as intensity 0.8.
        assertEquals(0.8f, GLRecorder.uniform("intensity")!![0], 1e-6f)
        assertEquals(16f, GLRecorder.uniform("LUTDimension")!![0])
        // A width of 64 is the side of the 16-level LUT image.
        assertEquals(64f, GLRecorder.uniform("width")!![0])
        // Unit 0 holds the frame, unit 1 the 8 by 8 mask and unit 2 the LUT.
        assertEquals(7, GLRecorder.onUnit(0))
        assertEquals(GLRecorder.textureOfSize(8, 8), GLRecorder.onUnit(1))
        assertEquals(GLRecorder.textureOfSize(64, 64), GLRecorder.onUnit(2))
        val face = helper.faceParameters.first()
        // The face's 137-point vertex coordinates were among the arrays drawn.
        assertTrue(GLRecorder.vertexArrays.any { it.contentEquals(face.pointVertexCoord137) })
    }

    @Test
    fun closedMouthPassesTheFrameUnchanged() {
        val info = Frames.info(1, 720, 1280)
        // Inner lips 90 (top) and 94 (bottom) meet.
        info.videoInfo.facesinfo_[0].landmarks_104_.let { it[94 + 104] = it[90 + 104] }
        val target = teeth(info)
        assertEquals(1, target.textures.size)
        assertEquals(1, GLRecorder.draws)
        assertNull(GLRecorder.uniform("intensity"))
    }

    private fun eyelids(faces: Collection<FaceParameter>): Frames.Target {
        val filter = CXEyeLidsFilter()
        val source = Frames.Source()
        val target = Frames.Target()
        source.addTarget(filter)
        filter.addTarget(target)
        filter.setFaceParameter(faces)
        filter.newTextureReady(7, source, true)
        return target
    }

    @Test
    fun eyelidMaskIsBlendedOverEachFaceMesh() {
        // A progress of 60 should arrive as intensity 0.6.
        val face = faces(Frames.info(), BeautyFaceID.SKIN_SMOOTHING_EYES_LIDS, 60).first()
        val target = eyelids(listOf(face))
        assertEquals(1, target.textures.size)
        assertEquals(2, GLRecorder.draws)
        assertEquals(0.6f, GLRecorder.uniform("intensity")!![0], 1e-6f)
        // The bundled layer's blend mode is Multiply.
        assertEquals(2f, GLRecorder.uniform("blendType")!![0])
        assertEquals(7, GLRecorder.onUnit(0))
        // Some texture besides the frame is bound on unit 1.
        assertTrue(GLRecorder.onUnit(1) != 0)
        val mesh = face.faceArray137!!
        // Every array of the face's mesh was drawn.
        for (array in mesh) assertTrue(GLRecorder.vertexArrays.any { it.contentEquals(array) })
    }

    @Test
    fun withoutAFaceTheFramePassesWithoutEyelids() {
        // An empty face list leaves only the pass-through draw.
        val target = eyelids(emptyList())
        assertEquals(1, target.textures.size)
        assertEquals(1, GLRecorder.draws)
    }

    @After
    fun shadersPassGlslang() {
        Glsl.assertProgramsValid()
    }
}
