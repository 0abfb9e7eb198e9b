/*
 * Loads a set of makeup layer folders into a MakeupConfig, builds a makeup chain, and identifies
 * each layer type's program by its fragment shader text. It checks how many programs of each type
 * drew, their intensity uniform and the sizes of the images they bound. It then swaps in a new
 * folder and finally clears the makeup, checking that the programs are rebuilt and then stop
 * drawing.
 */
package com.talvetra.doki.filter.makeup

import com.talvetra.doki.DokiInitializer
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.config.FaceWarpConfig
import com.talvetra.doki.config.MakeupConfig
import com.talvetra.doki.manager.DokiFilter
import com.talvetra.doki.manager.DokiFilterBuilder
import com.talvetra.doki.manager.DokiOptions
import com.talvetra.doki.media.entity.BeautyFaceID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class MakeupTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun init() {
        GLRecorder.reset()
        DokiInitializer.init(RuntimeEnvironment.getApplication())
    }

    /**
     * Two frames are fed, each preceded by the face info the makeup layers are placed on.
     */
    private fun frames(filter: DokiFilter) = repeat(2) {
        filter.setMMCVInfo(Frames.info())
        filter.newTextureReady(7, Frames.Source(), true)
    }

    /**
     * Only programs that drew at least once count, so programs that were built but never drawn do
     * not affect the checks.
     */
    private fun drawn(text: String) = GLRecorder.programsWith(text).filter { GLRecorder.drawsOf(it) > 0 }

    /**
     * getValue throws for a name missing from makeupImages, so a misspelt image fails loudly
     * instead of comparing against null.
     */
    private fun image(name: String) = Frames.makeupImages.getValue(name)

    /** [count] programs whose fragment shader holds [text] drew, each with [intensity], binding textures of these image sizes. */
    private fun assertDrawn(text: String, count: Int, intensity: Float?, vararg images: Pair<Int, Int>) {
        val programs = drawn(text)
        assertEquals(text, count, programs.size)
        // A null intensity skips the uniform check; otherwise every matching program must carry
        // that value.
        intensity?.let { programs.forEach { p -> assertEquals(text, it, GLRecorder.uniformsOf(p)["intensity"]!![0], 1e-6f) } }
        // Turns every texture bound by the matching programs into its uploaded width and height,
        // dropping textures with no upload.
        val bound = programs.flatMap { GLRecorder.texturesOf(it) }.mapNotNull { GLRecorder.texImages[it] }.map { it.width to it.height }
        assertTrue("$text binds $bound", bound.containsAll(images.toList()))
    }

    /** Each layer type's programs drew, with the layer's images and intensity × maxValue 0.5. */
    private fun assertLayerProgramsDrawn() {
        assertDrawn("blendType", 2, 0.4f, image("blend.png"), image("shadow.png"))
        assertDrawn("LUTDimension", 1, 0.4f, image("lut.png"), image("gloss.Overlay.png"))
        assertEquals(16f, GLRecorder.uniformsOf(drawn("LUTDimension")[0])["LUTDimension"]!![0])
        assertDrawn("uniform int type;", 1, 0.4f, image("eyes.png"))
        // The pupil programs also read the pupil-value side filter's 1x2 output; their own scale is 0.7.
        assertDrawn("eyeClosed", 2, 0.4f * 0.7f, image("pupil_lut.png"), 1 to 2)
        assertDrawn("pow(lightness + 0.6", 2, 0.4f, image("pupil.png"))
    }

    @Test
    fun eachLayerDrawsItsProgramsUntilCleared() {
        val makeup = MakeupConfig()
        makeup.setMakeup(Frames.makeupLayers(tmp.newFolder()))
        makeup.setMakeupIntensity(0.8f)
        val warp = FaceWarpConfig()
        warp.changeFaceWarpValue(BeautyFaceID.EYE_SPARKLE, 0.6f)
        val filter = DokiFilterBuilder().openFilterOptions(DokiOptions.MAKE_UP).setMakeupConfig(makeup).setFaceWarpConfig(warp).build()
        frames(filter)
        assertLayerProgramsDrawn()
        // The sparkle layer draws at the EYE_SPARKLE level; the pupil and lipstick layers turn on the
        // pupil-value, lip high-light and glow side filters.
        assertDrawn("vec2(0.00208", 1, 0.6f, image("sparkle.png"))
        // Kept after the reset below, which would otherwise forget the sparkle program and the
        // three side-filter programs.
        val others = listOf("vec2(0.00208", "samplePoint[", "samplePoints[", "maxWidth").map { drawn(it).single() }

        // A new folder, with layer folders of the same names, rebuilds every program. The side
        // filters' outputs keep their textures.
        val images = HashMap(GLRecorder.texImages)
        GLRecorder.reset()
        GLRecorder.texImages.putAll(images)
        makeup.setMakeup(Frames.makeupLayers(tmp.newFolder()))
        frames(filter)
        assertLayerProgramsDrawn()

        // Cleared, neither the layers' programs nor the sparkle and side filters draw.
        val programs = GLRecorder.programShaders.keys + others
        makeup.clearMakeup()
        frames(filter)
        // Counts are taken after one batch following the clear, so only the second batch has to
        // draw nothing.
        val draws = programs.map { GLRecorder.drawsOf(it) }
        frames(filter)
        assertEquals(draws, programs.map { GLRecorder.drawsOf(it) })
        filter.destroy()
    }
}
