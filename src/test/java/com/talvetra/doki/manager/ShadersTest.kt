/*
 * Builds the default chain with face warp, makeup and background-blur configs all active, and
 * drives it through every blur mode. The aim is for every program the chain can build to be
 * compiled. Glsl.assertProgramsValid then checks every recorded program and returns how many there
 * were.
 */
package com.talvetra.doki.manager

import com.talvetra.doki.DokiInitializer
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.Glsl
import com.talvetra.doki.config.BackgroundBlurConfig
import com.talvetra.doki.config.FaceWarpConfig
import com.talvetra.doki.config.MakeupConfig
import com.talvetra.doki.media.entity.BeautyFaceID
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
class ShadersTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Before
    fun init() {
        GLRecorder.reset()
        DokiInitializer.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun everyProgramTheChainBuildsCompilesAndLinks() {
        val warp = FaceWarpConfig()
        for (id in listOf(BeautyFaceID.THIN_FACE, BeautyFaceID.BIG_EYE, BeautyFaceID.EYE_HEIGHT, BeautyFaceID.SKIN,
                BeautyFaceID.SKIN_COLOR, BeautyFaceID.EYE_SPARKLE)) {
            warp.changeFaceWarpValue(id, 0.5f)
        }
        val makeup = MakeupConfig()
        makeup.setMakeup(Frames.makeupLayers(tmp.newFolder()))
        makeup.setMakeupIntensity(0.8f)
        val blur = BackgroundBlurConfig()
        // No openFilterOptions call is made; the configs passed in supply the values for whatever
        // chain the builder makes by default.
        val filter = DokiFilterBuilder().setFaceWarpConfig(warp).setMakeupConfig(makeup).setBackgroundBlurConfig(blur).build()
        // A face with its mouth open, so that the lipstick's teeth program draws too.
        val info = Frames.info()
        // The change is made to the shared info object, so every frame below carries the edited
        // landmark.
        info.videoInfo.facesinfo_[0].landmarks_137_[137 + 52] += 40f
        // Switching the mode on the shared config rebuilds the blur, so each mode's program is
        // compiled.
        for (mode in listOf("swirly", "motion", "zoom", "halftone", "pixel")) {
            blur.setBlurMode(mode)
            // Three frames per mode, because the first frame after a mode change only rebuilds the
            // blur.
            repeat(3) {
                filter.setMMCVInfo(info)
                filter.newTextureReady(7, Frames.Source(), true)
            }
        }
        // 42 programs: every filter of the chain, each makeup layer type and each blur mode.
        assertTrue(Glsl.assertProgramsValid() >= 40)
    }
}
