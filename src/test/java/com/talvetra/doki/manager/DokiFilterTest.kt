/*
 * Covers how DokiFilterBuilder turns option flags into a chain of filters. It checks the order of
 * that chain, the NothingFilter used when no option is set, and the release of output textures on
 * destroy. It also checks that the frame's face reaches the face filters, and that with no face
 * they still pass frames through without drawing face effects.
 */
package com.talvetra.doki.manager

import com.talvetra.doki.DokiInitializer
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.config.FaceWarpConfig
import com.talvetra.doki.filter.NothingFilter
import com.talvetra.doki.filter.beauty.BigEyeFilter
import com.talvetra.doki.filter.beauty.skin.CXSkinWhiteningFilter
import com.talvetra.doki.filter.beauty.skin.LightSkinSmoothGroupFilter
import com.talvetra.doki.filter.effect.blur.CXBackgroundBlurFilter
import com.talvetra.doki.filter.imageadjust.QualityAdjustFilter
import com.talvetra.doki.filter.makeup.MakeupFilter
import com.talvetra.doki.filter.warp.DokiFaceWarpFilter
import com.talvetra.doki.media.entity.BeautyFaceID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class DokiFilterTest {

    @Before
    fun init() {
        GLRecorder.reset()
        DokiInitializer.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun everyFrameWithAFaceReachesTheTargets() {
        // With ALL, the chain includes the background blur, whose dropped first frame leaves 2 of
        // the 3 frames at the target.
        val filter = DokiFilterBuilder().openFilterOptions(DokiOptions.ALL).build()
        val target = Frames.Target()
        filter.addTarget(target)
        val source = Frames.Source()
        for (i in 0 until 3) {
            filter.setMMCVInfo(Frames.info())
            filter.newTextureReady(7, source, true)
        }
        // The background blur rebuilds on its first frame and drops it.
        assertEquals(2, target.textures.size)
        // The target sees the DokiFilter itself as its source, not the inner filter that drew
        // last.
        assertSame(filter, target.source)
        assertEquals(Frames.W, filter.width)
        filter.destroy()
    }

    @Test
    fun buildChainsTheFiltersOfTheOptionsInOrderAndDestroyReleasesThem() {
        assertEquals(
            listOf(DokiFaceWarpFilter::class, BigEyeFilter::class, LightSkinSmoothGroupFilter::class, CXSkinWhiteningFilter::class,
                MakeupFilter::class, QualityAdjustFilter::class, CXBackgroundBlurFilter::class),
            Frames.chain(DokiFilterBuilder().openFilterOptions(DokiOptions.ALL).build()).map { it::class })

        // With no option a NothingFilter hands on the camera texture itself.
        val none = DokiFilterBuilder().openFilterOptions(DokiOptions.NIL).build()
        // With NIL the chain is one NothingFilter, and the input texture id 4242 reaches the
        // target unchanged.
        assertEquals(listOf(NothingFilter::class), Frames.chain(none).map { it::class })
        val target = Frames.Target()
        none.addTarget(target)
        none.setMMCVInfo(Frames.info())
        none.newTextureReady(4242, Frames.Source(), true)
        assertEquals(listOf(4242), target.textures)

        val filter = DokiFilterBuilder().openFilterOptions(DokiOptions.FACE_WARP or DokiOptions.IMAGE_ADJUST).build()
        val chain = Frames.chain(filter)
        // FACE_WARP brings BigEyeFilter along with the warp; IMAGE_ADJUST adds
        // QualityAdjustFilter.
        assertEquals(listOf(DokiFaceWarpFilter::class, BigEyeFilter::class, QualityAdjustFilter::class), chain.map { it::class })
        filter.setMMCVInfo(Frames.info())
        filter.newTextureReady(4242, Frames.Source(), true)
        // After one frame, every filter of the chain holds an output texture.
        assertTrue(chain.all { it.textOutID != 0 })
        filter.destroy()
        // Destroy sets every output id back to 0.
        assertTrue(chain.all { it.textOutID == 0 })
    }

    private fun faceFilter(): DokiFilter {
        val config = FaceWarpConfig()
        // SKIN 0.5 is the value expected later as the smoothing shader's amount.
        config.changeFaceWarpValue(BeautyFaceID.SKIN, 0.5f)
        return DokiFilterBuilder().openFilterOptions(DokiOptions.FACE_WARP or DokiOptions.SKIN_SMOOTH).setFaceWarpConfig(config).build()
    }

    @Test
    fun theFrameFaceReachesEveryFilterThatTakesFaces() {
        val filter = faceFilter()
        val warp = Frames.chain(filter)[0] as DokiFaceWarpFilter
        // Earlier program uses are cleared so the count below covers only this frame.
        GLRecorder.usedPrograms.clear()
        filter.setMMCVInfo(Frames.info())
        filter.newTextureReady(4242, Frames.Source(), true)
        // The warp drew its mesh, big eye its program once for the face, and smoothing mixed by the face's amount.
        assertNotNull(warp.buffer_ver)
        val eyes = GLRecorder.programsWith("centerLeft").single()
        // The big-eye program is used exactly once for the one face.
        assertEquals(1, GLRecorder.usedPrograms.count { it == eyes })
        assertEquals(0.5f, GLRecorder.uniform("amount")[0])
    }

    @Test
    fun withNoFaceTheFaceFiltersPassTheFrameThrough() {
        val filter = faceFilter()
        val warp = Frames.chain(filter)[0] as DokiFaceWarpFilter
        val target = Frames.Target()
        filter.addTarget(target)
        filter.setMMCVInfo(Frames.info())
        filter.newTextureReady(4242, Frames.Source(), true)
        // The face leaves the frame.
        warp.buffer_ver = null
        GLRecorder.usedPrograms.clear()
        filter.setMMCVInfo(Frames.info(0))
        filter.newTextureReady(4242, Frames.Source(), true)
        // Both frames reach the target even though the second has no face.
        assertEquals(2, target.textures.size)
        assertNull(warp.buffer_ver)
        assertTrue(GLRecorder.usedPrograms.none { it in GLRecorder.programsWith("centerLeft") })
        // With no face, smoothing is mixed at amount 0.
        assertEquals(0f, GLRecorder.uniform("amount")[0])
    }
}
