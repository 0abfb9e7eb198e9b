/*
 * Checks how NewFilterConfigHelper keeps face parameters across frames given to updateMMCVInfo
 * with a FaceWarpConfig and a MakeupConfig. The frames come from Frames.info(). JUnit makes a new
 * test instance for each test method, so every test starts with an empty helper and fresh configs.
 */
package com.talvetra.doki.media

import com.talvetra.doki.Frames
import com.talvetra.doki.config.FaceWarpConfig
import com.talvetra.doki.config.MakeupConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The per-frame face cache DokiFilter keeps for its filters. */
@RunWith(RobolectricTestRunner::class)
class NewFilterConfigHelperTest {
    private val helper = NewFilterConfigHelper()
    private val warp = FaceWarpConfig()
    private val makeup = MakeupConfig()

    @Test
    fun aNewFaceAtTheSameCountReplacesTheCachedOne() {
        helper.updateMMCVInfo(Frames.info(), warp, makeup)
        // This frame differs from the first only in the first face's tracking id, so the face
        // count stays the same. single() fails unless exactly one face is cached, and faceID 5
        // shows it is the new one.
        helper.updateMMCVInfo(Frames.info().apply { videoInfo.facesinfo_[0].tracking_id_ = 5 }, warp, makeup)
        val face = helper.getFaceParameters().single()
        assertEquals(5, face.faceID)
        // assertSame passes only if the face holds the very object that transformFaceWarpConfig
        // returns, not an equal copy.
        assertSame(warp.transformFaceWarpConfig(), face.xCameraWarpLevelParams)
    }

    @Test
    fun aCountedFaceMissingFromTheFrameIsTakenFromTheNextFrame() {
        // Only the face array is emptied, so the helper sees a frame with no face to cache.
        helper.updateMMCVInfo(Frames.info().apply { videoInfo.facesinfo_ = arrayOf() }, warp, makeup)
        assertTrue(helper.getFaceParameters().isEmpty())
        helper.updateMMCVInfo(Frames.info(), warp, makeup)
        assertEquals(1, helper.getFaceParameters().size)
    }
}
