/*
 * Checks MediaConstants.getSize: the input's shorter side is kept, and the longer side becomes
 * that short side times the ratio, whichever way the frame lies.
 */
package com.talvetra.doki.media.constant

import com.talvetra.doki.GLRecorder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class MediaConstantsTest {

    @Before
    fun init() {
        GLRecorder.reset()
    }

    @Test
    fun theShortSideStaysAndTheLongSideFollowsTheRatio() {
        // 720 is the short side, so the height becomes 720 * 16 / 9 = 1280 instead of staying
        // 1920.
        val portrait = MediaConstants.getSize(720, 1920, MediaConstants.ASPECT_RATIO_16_9)
        assertEquals(listOf(720, 1280), listOf(portrait.width, portrait.height))
        // Here 720 is the height, so the width becomes 720 * 4 / 3 = 960.
        val landscape = MediaConstants.getSize(1920, 720, MediaConstants.ASPECT_RATIO_4_3)
        assertEquals(listOf(960, 720), listOf(landscape.width, landscape.height))
    }
}
