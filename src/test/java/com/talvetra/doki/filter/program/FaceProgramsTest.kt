/*
 * Runs face programs and side filters outside any chain, feeding them the one face that
 * FilterConfigHelper builds from the frame info. It checks when the face-detect animation can
 * draw, where its vertices come from, that the pupil blend image is uploaded again after destroy,
 * and that the sample-point shaders declare arrays matching their uniforms. The helper is cleared
 * and fed the info before each test, so face is always that frame's single face.
 */
package com.talvetra.doki.filter.program

import com.talvetra.doki.DokiInitializer
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.filter.makeup.PupilValueFilter
import com.talvetra.doki.filter.makeup.normal.lipstick.SampleForHighLightValueFilter
import com.talvetra.doki.media.FaceTriangulation
import com.talvetra.doki.media.FilterConfigHelper
import com.talvetra.doki.media.entity.FaceParameter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Face programs and filters that an app draws itself, fed one face. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class FaceProgramsTest {
    @get:Rule
    val dir = TemporaryFolder()
    private val info = Frames.info()
    private lateinit var face: FaceParameter

    @Before
    fun init() {
        GLRecorder.reset()
        DokiInitializer.init(RuntimeEnvironment.getApplication())
        // The helper is shared, so its filter map is cleared before every test so that earlier
        // tests leave nothing behind.
        FilterConfigHelper.instance.clearFilterMap()
        FilterConfigHelper.instance.setMMCVInfo(info)
        face = FilterConfigHelper.instance.faceParameters.single()
    }

    @Test
    fun faceDetectAnimationDrawsOverThe137PointFaceOnceItsFolderIsThere() {
        val program = FaceDetectProgram()
        program.setFaceParameter(face)
        program.setMMCVInfo(info)
        // Without a directory, and then with a directory holding no image, the animation is not
        // drawable.
        assertFalse(program.isDrawable())
        program.faceDetectAnimDir = File(dir.root, "anim").path
        assertFalse(program.isDrawable())
        // The 5x7 frame size identifies the animation texture below.
        Frames.png(File(dir.root, "anim/0.png"), 5, 7) { _, _ -> -1 }
        program.ratioWidth = 1f
        program.ratioHeight = 1f
        // The program draws from effectLandMark137, which is set here to the raw 137 landmarks so
        // the expected vertices can be computed from them.
        face.effectLandMark137 = face.landMark137
        program.drawFrame()
        assertEquals(1, GLRecorder.draws)
        assertTrue(GLRecorder.textureOfSize(5, 7) != 0)
        val vertices = FaceTriangulation.landMarkToVertexPoint(face.landMark137!!, face.previewWidth, face.previewHeight, null)
        // The drawn vertex array must equal the converted 137 landmarks element for element.
        assertTrue(GLRecorder.vertexArrays.any { it.contentEquals(vertices) })
    }

    @Test
    fun pupilBlendUploadsItsImageAgainAfterDestroy() {
        val program = PupilBlendProgram()
        program.setTexturePath(Frames.png(File(dir.root, "pupil.png"), 11, 12) { _, _ -> -1 })
        program.setMMCVInfo(info)
        for (round in 1..2) {
            // The uploads are cleared each round, so finding an 11x12 texture in round 2 proves
            // that the image was uploaded again after destroy.
            GLRecorder.texImages.clear()
            program.setFaceParameter(face)
            program.drawFrame()
            assertTrue("round $round", GLRecorder.textureOfSize(11, 12) != 0)
            program.destroy()
        }
    }

    @Test
    fun lipHighLightAndPupilValueDeclareAnArrayForEverySampleCoordinate() {
        for (filter in listOf(SampleForHighLightValueFilter().apply { faceParameter = face }, PupilValueFilter().apply { faceParameter = face })) {
            GLRecorder.reset()
            filter.newTextureReady(7, Frames.Source(), true)
            val points = GLRecorder.uniform("samplePoint")!!
            // The uniform holds an x and a y for each point, so its length is twice pointCount.
            assertEquals(2 * GLRecorder.uniform("pointCount")!![0].toInt(), points.size)
            // The shader's array is declared with exactly that length, and exactly one program
            // declares it.
            assertEquals(1, GLRecorder.programsWith("uniform float samplePoint[${points.size}];").size)
        }
    }
}
