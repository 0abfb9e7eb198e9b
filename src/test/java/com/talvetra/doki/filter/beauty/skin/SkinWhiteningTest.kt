/*
 * Builds a filter chain with only the skin-whitening option, feeds it two frames, and reads the
 * recorded GL calls back to check the whitening pass. It checks that a square lookup-table colour
 * program drew, that its intensity came from the SKIN_COLOR level, and that it bound both the
 * input frame and a 512x512 image. Each test first resets GLRecorder and initialises the library,
 * so no recording or loaded resource carries over from an earlier test.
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class SkinWhiteningTest {

    @Before
    fun init() {
        GLRecorder.reset()
        DokiInitializer.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun appliesTheInternalLookupTableAtTheSkinColorValue() {
        val warp = FaceWarpConfig()
        // 0.7 is the value that is later read back as the lookup program's intensity uniform.
        warp.changeFaceWarpValue(BeautyFaceID.SKIN_COLOR, 0.7f)
        val filter = DokiFilterBuilder().openFilterOptions(DokiOptions.SKIN_WHITENING).setFaceWarpConfig(warp).build()
        val target = Frames.Target()
        filter.addTarget(target)
        // Both frames must reach the target, which makes the expected texture count 2.
        repeat(2) {
            filter.setMMCVInfo(Frames.info())
            filter.newTextureReady(7, Frames.Source(), true)
        }
        assertEquals(2, target.textures.size)
        // single() fails if no program or more than one program holds this shader text, so the
        // lookup program is built exactly once across the two frames.
        val program = GLRecorder.programsWith("colorLookup2DSquareLUT(color, 64").single()
        assertTrue(GLRecorder.drawsOf(program) > 0)
        assertEquals(0.7f, GLRecorder.uniformsOf(program)["intensity"]!![0], 1e-6f)
        // The frame and the 512x512 colour-enhancement table unpacked from the internal resources.
        val bound = GLRecorder.texturesOf(program)
        assertTrue(7 in bound)
        assertTrue(bound.any { GLRecorder.texImages[it]?.width == 512 && GLRecorder.texImages[it]?.height == 512 })
    }
}
