/*
 * Builds the skin-smooth filter through DokiFilterBuilder and runs one frame with skin at 0.7 and
 * another after setting it to 0. From GLRecorder it checks that the box-blur program ran twice and
 * that the mix's amount follows the config.
 */
package com.talvetra.doki.filter.beauty.skin

import com.talvetra.doki.DokiInitializer
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.config.FaceWarpConfig
import com.talvetra.doki.manager.DokiFilterBuilder
import com.talvetra.doki.manager.DokiOptions
import com.talvetra.doki.media.entity.BeautyFaceID
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class LightSkinSmoothGroupFilterTest {

    @Before
    fun init() {
        GLRecorder.reset()
        DokiInitializer.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun skinMixesTheBoxBlurIntoTheFrameByTheAmount() {
        val config = FaceWarpConfig()
        config.changeFaceWarpValue(BeautyFaceID.SKIN, 0.7f)
        val filter = DokiFilterBuilder().openFilterOptions(DokiOptions.SKIN_SMOOTH).setFaceWarpConfig(config).build()
        val target = Frames.Target()
        filter.addTarget(target)
        // Cleared after the build, so only the programs this frame uses are counted.
        GLRecorder.usedPrograms.clear()
        filter.setMMCVInfo(Frames.info())
        filter.newTextureReady(4242, Frames.Source(), true)

        // The box blur ran along x, then along y, and the mix took the face's amount.
        val blur = GLRecorder.programsWith("textureShift_4").single()
        assertEquals(2, GLRecorder.usedPrograms.count { it == blur })
        // The last texelHeightOffset set is one texel of the frame's height, which belongs to the
        // y pass.
        assertEquals(1f / Frames.H, GLRecorder.uniform("texelHeightOffset")[0], 1e-9f)
        assertEquals(0.7f, GLRecorder.uniform("amount")[0])
        assertEquals(1, target.textures.size)

        // Changing the same config object takes effect on the next frame without rebuilding the
        // filter.
        config.changeFaceWarpValue(BeautyFaceID.SKIN, 0f)
        filter.setMMCVInfo(Frames.info())
        filter.newTextureReady(4242, Frames.Source(), true)
        assertEquals(0f, GLRecorder.uniform("amount")[0])
    }
}
