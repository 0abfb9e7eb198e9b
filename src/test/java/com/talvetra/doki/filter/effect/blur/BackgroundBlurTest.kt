/*
 * Drives the background-blur option through every blur mode and checks which programs get built,
 * destroyed and drawn. One BackgroundBlurConfig is shared by the builder and the tests, so
 * changing its mode between frames switches the live chain. framesAfter clears the recordings
 * before each mode change, which means the program list it leaves behind holds only what that mode
 * built.
 */
package com.talvetra.doki.filter.effect.blur

import android.opengl.GLES20
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.config.BackgroundBlurConfig
import com.talvetra.doki.manager.DokiFilter
import com.talvetra.doki.manager.DokiFilterBuilder
import com.talvetra.doki.manager.DokiOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class BackgroundBlurTest {
    private val blur = BackgroundBlurConfig()
    private val target = Frames.Target()
    private lateinit var filter: DokiFilter

    @Before
    fun init() {
        GLRecorder.reset()
        // Intensity 0.5 is the input behind every per-mode strength expected in the first test.
        blur.setBlurIntensity(0.5f)
        filter = DokiFilterBuilder().openFilterOptions(DokiOptions.BACKGROUND_BLUR).setBackgroundBlurConfig(blur).build()
        filter.addTarget(target)
    }

    /** Frames after a mode change; the first one only rebuilds the blur and is dropped. */
    private fun framesAfter(mode: String) {
        // The reset also empties programShaders, so afterwards it lists only the programs built
        // after this mode change.
        GLRecorder.reset()
        target.textures.clear()
        blur.setBlurMode(mode)
        repeat(3) {
            filter.setMMCVInfo(Frames.info())
            filter.newTextureReady(7, Frames.Source(), true)
        }
        // Three frames give two textures because the first frame after the change is not passed
        // on.
        assertEquals(mode, 2, target.textures.size)
    }

    @Test
    fun eachModeMixesItsBlurWithTheFrameThroughTheSegmentationMask() {
        // Each mode's blur strength for intensity 0.5.
        val modes = mapOf("swirly" to ("blurSize" to 7.5f), "motion" to ("radius" to 8f), "zoom" to ("sigma" to 1.5f),
            "halftone" to ("scale" to 8.5f), "pixel" to ("pixelSize" to 12.5f))
        // Starts empty, so the deletion check passes on the first mode, which has no earlier blur.
        var previous = emptyList<Int>()
        for ((mode, strength) in modes) {
            framesAfter(mode)
            // The previous mode's blur is destroyed with the change.
            assertTrue(mode, GLRecorder.deletedPrograms.containsAll(previous))
            // These programs were all built for this mode, so the next iteration expects every one
            // of them to be deleted.
            previous = GLRecorder.programShaders.keys.toList()
            assertEquals(mode, strength.second, GLRecorder.uniform(strength.first)[0], 1e-6f)
            // The motion blur steps one texel along x per tap.
            if (mode == "motion") assertEquals(1f, GLRecorder.uniform("texelOffset")[0], 1e-6f)
            // A new program binds the frame-size mask, the sharp frame and the blurred one.
            val images = GLRecorder.programShaders.keys.map { p -> GLRecorder.texturesOf(p).toSet().mapNotNull { GLRecorder.texImages[it]?.let { i -> listOf(i.width, i.height, i.format) } } }
            val mix = listOf(GLES20.GL_RGBA, GLES20.GL_RGBA, GLES20.GL_LUMINANCE).map { listOf(Frames.W, Frames.H, it) }
            // Sorting by format makes the check independent of binding order, and the expected
            // list is written in that sorted order: two frame-size RGBA textures and one
            // frame-size luminance mask.
            assertTrue(mode, images.any { it.sortedBy { image -> image[2] } == mix })
        }
    }

    @Test
    fun anUnknownModeKeepsTheCurrentBlur() {
        framesAfter("pixel")
        // The pixel blur's program is looked up before the reset in the next framesAfter call, so
        // its draws can still be counted after the unknown mode is set.
        val pixel = GLRecorder.programsWith("pixelSize").single()
        framesAfter("tilt-shift")
        // Nothing new is built, and the pixel blur draws the two frames after the dropped one.
        assertTrue(GLRecorder.programShaders.isEmpty())
        assertEquals(2, GLRecorder.drawsOf(pixel))
    }
}
