/*
 * Tests CXLookupFilter between a test source and target while GLRecorder records the GL calls, and
 * checks the intensity uniform and which textures are bound on units 0 and 1. One test swaps the
 * LUT file; the other starts from a LUT path that does not exist yet. After each test, every
 * program that was built must pass glslang.
 */
package com.talvetra.doki.filter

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
class CXLookupFilterTest {

    @get:Rule
    val dir = TemporaryFolder()

    private val source = Frames.Source()
    private val target = Frames.Target()
    private val filter = CXLookupFilter()

    @Before
    fun init() {
        GLRecorder.reset()
        source.addTarget(filter)
        filter.addTarget(target)
    }

    @Test
    fun framesAreRecolouredThroughTheLutAtTheIntensitySet() {
        // A LUT of 64 levels is uploaded as a 512 by 512 texture, and the asserts below find it by
        // that size.
        filter.setLookupPath(Frames.lut(File(dir.root, "lookup.png"), 64))
        filter.setIntensityValue(0.4f)
        filter.newTextureReady(7, source, true)
        assertEquals(1, target.textures.size)
        assertEquals(0.4f, GLRecorder.uniform("intensity")!![0])
        // Unit 0 holds the incoming frame texture 7, and unit 1 holds the LUT.
        assertEquals(7, GLRecorder.onUnit(0))
        assertTrue(GLRecorder.textureOfSize(512, 512) != 0)
        assertEquals(GLRecorder.textureOfSize(512, 512), GLRecorder.onUnit(1))
        // A new LUT frees the texture of the old one.
        val old = GLRecorder.onUnit(1)
        filter.setLookupPath(Frames.lut(File(dir.root, "other.png"), 64))
        filter.newTextureReady(7, source, true)
        assertEquals(listOf(old), GLRecorder.deletedTextures)
        assertTrue(GLRecorder.onUnit(1) != old)
    }

    @Test
    fun aMissingLutPassesFramesWithoutItAndIsLoadedOnceItExists() {
        val lut = File(dir.root, "later.png")
        filter.setLookupPath(lut.path)
        filter.newTextureReady(7, source, true)
        assertEquals(1, target.textures.size)
        // Nothing is bound on unit 1 while the file is missing, yet the frame still reaches the
        // target.
        assertEquals(0, GLRecorder.onUnit(1))
        // Writing the file now lets the next frame load it without a new setLookupPath call.
        Frames.lut(lut, 64)
        filter.newTextureReady(7, source, true)
        assertEquals(2, target.textures.size)
        assertEquals(GLRecorder.textureOfSize(512, 512), GLRecorder.onUnit(1))
    }

    @After
    fun shadersPassGlslang() {
        Glsl.assertProgramsValid()
    }
}
