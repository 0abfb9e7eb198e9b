/*
 * Builds the face-warp filter through DokiFilterBuilder with big eye at 1 and eye height at 0.5.
 * It feeds one frame with a turned and rolled face and checks the eye centres, radii, strengths
 * and roll that GLRecorder recorded as uniforms.
 */
package com.talvetra.doki.filter.beauty

import com.talvetra.doki.DokiInitializer
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.config.FaceWarpConfig
import com.talvetra.doki.manager.DokiFilterBuilder
import com.talvetra.doki.manager.DokiOptions
import com.talvetra.doki.media.entity.BeautyFaceID
import kotlin.math.exp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class BigEyeFilterTest {

    @Before
    fun init() {
        GLRecorder.reset()
        DokiInitializer.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun bigEyeAndEyeHeightEnlargeBothEyesOfTheFace() {
        val config = FaceWarpConfig()
        config.changeFaceWarpValue(BeautyFaceID.BIG_EYE, 1f)
        config.changeFaceWarpValue(BeautyFaceID.EYE_HEIGHT, 0.5f)
        val filter = DokiFilterBuilder().openFilterOptions(DokiOptions.FACE_WARP).setFaceWarpConfig(config).build()
        val info = Frames.info()
        // Turned 30 degrees (of the 60 that cancel the effect) and rolled 90.
        info.videoInfo.facesinfo_[0].euler_angles_ = floatArrayOf(0f, 30f, 90f)
        filter.setMMCVInfo(info)
        // 4242 stands as the input texture, and no target is attached since only uniforms are
        // checked.
        filter.newTextureReady(4242, Frames.Source(), true)

        // The template's eye corners (x 0.29..0.42 and 0.58..0.71, y 0.4) in the 360x640 frame, y counted from the bottom.
        assertArrayEquals(floatArrayOf(153.9f, 345.6f), GLRecorder.uniform("centerLeft"), 1e-3f)
        assertArrayEquals(floatArrayOf(206.1f, 345.6f), GLRecorder.uniform("centerRight"), 1e-3f)
        // Both eyes get the same radius, 0.8 times 23.4 pixels.
        assertEquals(0.8f * 23.4f, GLRecorder.uniform("radiusLeft")[0], 1e-3f)
        assertEquals(0.8f * 23.4f, GLRecorder.uniform("radiusRight")[0], 1e-3f)
        // Big eye 1 gives 0.2 and eye height 0.5 gives 0.1, and both are multiplied by the same
        // exp(−0.5) that the test pairs with the 30-degree turn.
        assertEquals(0.2f * exp(-0.5f), GLRecorder.uniform("scale")[0], 1e-6f)
        assertEquals(0.1f * exp(-0.5f), GLRecorder.uniform("eyeHeight")[0], 1e-6f)
        // The 90-degree roll reaches the shader in radians, as π/2.
        assertEquals(Math.PI.toFloat() / 2, GLRecorder.uniform("roll")[0], 1e-6f)
    }
}
