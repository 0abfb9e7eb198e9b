/*
 * Wires a SwirlyBokehBlurFilter directly to two sources, with the frame on input 0 and the
 * segmentation mask on input 1. It checks the uniforms, texture units and bokeh image upload when
 * each pushed pair of textures produces one output. The bokeh shape comes from a PNG path, which
 * is read when a frame is drawn; a missing file does not stop the blur. After every test, all
 * programs that were recorded must pass glslang.
 */
package com.talvetra.doki.filter.effect.blur

import android.graphics.Color
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.Glsl
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class SwirlyBokehBlurFilterTest {

    @get:Rule
    val dir = TemporaryFolder()

    private val frame = Frames.Source()
    private val mask = Frames.Source()
    private val target = Frames.Target()
    private val filter = SwirlyBokehBlurFilter()

    @Before
    fun init() {
        GLRecorder.reset()
        frame.addTarget(filter)
        mask.addTarget(filter)
        // The location numbers decide texture units, so the frame lands on unit 0 and the mask on
        // unit 1.
        filter.registerFilterLocation(frame, 0)
        filter.registerFilterLocation(mask, 1)
        filter.addTarget(target)
    }

    /**
     * One output needs both inputs: the frame texture 7 and then the mask texture 8.
     */
    private fun push() {
        filter.newTextureReady(7, frame, true)
        filter.newTextureReady(8, mask, true)
    }

    @Test
    fun bothInputsAndTheBokehShapeBlurAtTheSizeSet() {
        // The 16x16 image is red only on its diagonal, and its size is what identifies its texture
        // later.
        filter.setBokehPath(Frames.png(File(dir.root, "bokeh.png"), 16, 16) { x, y -> Color.rgb(if (x == y) 255 else 0, 0, 0) })
        filter.setBlurSize(2f)
        push()
        assertEquals(1, target.textures.size)
        // A blur size of 2 shows up in the shader as radius 10.
        assertEquals(10f, GLRecorder.uniform("radius")!![0])
        assertEquals(Frames.W.toFloat(), GLRecorder.uniform("width")!![0])
        assertEquals(Frames.H.toFloat(), GLRecorder.uniform("height")!![0])
        assertEquals(7, GLRecorder.onUnit(0))
        assertEquals(8, GLRecorder.onUnit(1))
        assertTrue(GLRecorder.textureOfSize(16, 16) != 0)
        // The bokeh texture sits on unit 2, after the frame and the mask.
        assertEquals(GLRecorder.textureOfSize(16, 16), GLRecorder.onUnit(2))
    }

    @Test
    fun aMissingBokehImageBlursWithoutItAndIsLoadedOnceItExists() {
        val bokeh = File(dir.root, "later.png")
        filter.setBokehPath(bokeh.path)
        push()
        assertEquals(1, target.textures.size)
        // Unit 2 holds 0 because nothing was bound for the missing image, yet the frame still
        // reached the target.
        assertEquals(0, GLRecorder.onUnit(2))
        Frames.png(bokeh, 16, 16) { _, _ -> Color.RED }
        // The file now exists, so this push loads it without any new setBokehPath call.
        push()
        assertEquals(2, target.textures.size)
        assertEquals(GLRecorder.textureOfSize(16, 16), GLRecorder.onUnit(2))
    }

    /**
     * Runs after each test, so every shader compiled in either test is validated.
     */
    @After
    fun shadersPassGlslang() {
        Glsl.assertProgramsValid()
    }
}
