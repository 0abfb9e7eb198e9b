/*
 * Builds a face-warp chain around a shared FaceWarpConfig and measures, on each frame, how far the
 * warp filter's drawn mesh moves from its unwarped layout. It checks that each shape id moves the
 * mesh and is stored, that capturing, clearing and unknown ids leave the mesh unmoved, and that a
 * cleared config reads back zeros.
 */
package com.talvetra.doki.filter.warp

import com.talvetra.doki.DokiInitializer
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.config.FaceWarpConfig
import com.talvetra.doki.manager.DokiFilter
import com.talvetra.doki.manager.DokiFilterBuilder
import com.talvetra.doki.manager.DokiOptions
import com.talvetra.doki.media.entity.BeautyFaceID
import java.nio.FloatBuffer
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class DokiFaceWarpFilterTest {

    private val config = FaceWarpConfig()
    private lateinit var filter: DokiFilter
    private lateinit var warp: DokiFaceWarpFilter

    @Before
    fun init() {
        GLRecorder.reset()
        DokiInitializer.init(RuntimeEnvironment.getApplication())
        filter = DokiFilterBuilder().openFilterOptions(DokiOptions.FACE_WARP).setFaceWarpConfig(config).build()
        // The warp filter is the first link of the chain, and its vertex and texture buffers are
        // read after every frame.
        warp = Frames.chain(filter)[0] as DokiFaceWarpFilter
    }

    /**
     * Copies the whole buffer up to its limit with an absolute get, which leaves the buffer's
     * position untouched.
     */
    private fun floats(buffer: FloatBuffer?) = FloatArray(buffer!!.limit()).also { buffer.get(0, it) }

    /** Feeds a frame, then returns how far the drawn mesh's vertices lie from their unwarped places. */
    private fun frameMove(): Float {
        filter.setMMCVInfo(Frames.info())
        filter.newTextureReady(4242, Frames.Source(), true)
        val vertices = floats(warp.buffer_ver)
        val texture = floats(warp.buffer_tex)
        // An unwarped vertex equals its texture coordinate mapped from 0..1 to -1..1; for example,
        // texture 0.25 belongs at -0.5. The result is the largest difference found.
        return vertices.indices.maxOf { abs(vertices[it] - (texture[it] * 2 - 1)) }
    }

    @Test
    fun eachShapeIdMovesTheDrawnMesh() {
        // With every value at zero, the mesh lies exactly at its unwarped places.
        assertEquals(0f, frameMove())
        // While capturing no warped mesh is drawn.
        config.changeFaceWarpValue(BeautyFaceID.THIN_FACE, 1f)
        warp.isCapturing = true
        assertEquals(0f, frameMove())
        warp.isCapturing = false
        config.changeFaceWarpValue(BeautyFaceID.THIN_FACE, 0f)

        val ids = listOf(BeautyFaceID.THIN_FACE, BeautyFaceID.JAW_SHAPE, BeautyFaceID.FACE_WIDTH, BeautyFaceID.CHIN_LENGTH,
            BeautyFaceID.FOREHEAD, BeautyFaceID.SHORTEN_FACE, BeautyFaceID.NOSE_LIFT, BeautyFaceID.NOSE_SIZE,
            BeautyFaceID.NOSE_WIDTH, BeautyFaceID.NOSE_RIDGE_WIDTH, BeautyFaceID.NOSE_TIP_SIZE, BeautyFaceID.LIP_THICKNESS,
            BeautyFaceID.MOUTH_SIZE, BeautyFaceID.EYE_TILT, BeautyFaceID.EYE_DISTANCE)
        // Each id is set alone and reset to 0 afterwards, so a movement can only come from that
        // id.
        for (id in ids) {
            config.changeFaceWarpValue(id, 0.8f)
            assertTrue(id, frameMove() > 1e-4f)
            assertEquals(id, 0.8f, config.getFaceWarpValue(id), 1e-6f)
            config.changeFaceWarpValue(id, 0f)
        }

        ids.forEach { config.changeFaceWarpValue(it, 1f) }
        // After every id is set to 1, clearing must bring back both an unmoved mesh and zero
        // values.
        config.clearFaceWarp()
        assertEquals(0f, frameMove())
        ids.forEach { assertEquals(it, 0f, config.getFaceWarpValue(it)) }
    }

    @Test
    fun anUnknownIdChangesNothing() {
        config.changeFaceWarpValue("no_such_id", 1f)
        assertEquals(0f, frameMove())
        assertEquals(0f, config.getFaceWarpValue("no_such_id"))
    }
}
