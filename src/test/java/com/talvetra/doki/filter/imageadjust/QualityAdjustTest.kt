/*
 * Builds an image-adjust chain from a QualityConfig and checks that the config's values reach the
 * shader uniforms on the next frame. It also checks that clearing the config turns the adjustment
 * off while frames keep flowing.
 */
package com.talvetra.doki.filter.imageadjust

import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.config.QualityConfig
import com.talvetra.doki.manager.DokiFilterBuilder
import com.talvetra.doki.manager.DokiOptions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class QualityAdjustTest {

    @Before
    fun init() {
        GLRecorder.reset()
    }

    @Test
    fun adjustsByTheConfigAndIsOffAtTheDefaults() {
        val quality = QualityConfig()
        quality.saturation = 1.4f
        quality.sharpening = 2f
        quality.contrast = 0.3f
        val filter = DokiFilterBuilder().openFilterOptions(DokiOptions.IMAGE_ADJUST).setQualityConfig(quality).build()
        val target = Frames.Target()
        filter.addTarget(target)
        // Each call sets face info first and then pushes texture 7, in the order the other chain
        // tests use.
        val frame = {
            filter.setMMCVInfo(Frames.info())
            filter.newTextureReady(7, Frames.Source(), true)
        }
        frame()
        // Reads the first value of each uniform in a fixed order, so that index 0 is always
        // adjustEnabled.
        val values = { listOf("adjustEnabled", "saturation", "sharpening", "contrast").map { GLRecorder.uniform(it)[0] }.toFloatArray() }
        // adjustEnabled is 1 because the config holds non-default values; the other three are the
        // values set above.
        assertArrayEquals(floatArrayOf(1f, 1.4f, 2f, 0.3f), values(), 1e-6f)

        // Cleared, the config is back at the defaults.
        quality.clearImageAdjust()
        frame()
        // Only the enable flag is checked after clearing, since it alone decides whether the
        // adjustment applies.
        assertEquals(0f, values()[0])
        assertEquals(2, target.textures.size)
    }
}
