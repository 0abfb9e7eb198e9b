/*
 * Exercises the shared FilterConfigHelper singleton, which turns frame info into face parameters
 * and copies the stored beauty and makeup settings into each face. The helper keeps settings
 * across frames, including frames without faces, and applies them to faces built later. It is
 * destroyed and cleared before each test because its state would otherwise carry over. Values
 * given on a 0–100 scale come out as fractions, for example makeup 40 as 0.4.
 */
package com.talvetra.doki.media

import com.core.glcore.cv.MMCVInfo
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.media.entity.BeautyFaceID
import com.talvetra.doki.media.entity.BeautyRatio
import com.talvetra.doki.media.entity.MakeupLayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class FilterConfigHelperTest {

    private val helper = FilterConfigHelper.instance
    /**
     * A beauty value of 50 is expected as 0.5 times this ratio in the face's thin-face level.
     */
    private val thinFace = 0.5f * BeautyRatio.BEAUTY_FACE_TYPE_MANDIBLE_RATIO

    @Before
    fun init() {
        GLRecorder.reset()
        helper.destroy()
        helper.clearFilterMap()
    }

    @Test
    fun beautyValuesAndQueuedMakeupReachTheFaceAndItsWarpLevels() {
        val layer = MakeupLayer().apply { id = "lips" }
        // No face yet: the makeup waits for one.
        helper.changeBeautyMakeup(listOf(layer), 40)
        helper.setMMCVInfo(Frames.info(2))
        helper.changeBeautyFaceValue(BeautyFaceID.THIN_FACE, 50)
        // A second frame is fed so the thin-face value set after the first frame reaches the face.
        helper.setMMCVInfo(Frames.info(2))
        val face = helper.faceParameters.first()
        assertEquals(listOf(layer), face.makeUp.layersList)
        assertEquals(0.4f, face.makeUp.value)
        // 50 on the 0–100 scale becomes 0.5 × BEAUTY_FACE_TYPE_MANDIBLE_RATIO.
        assertEquals(thinFace, face.xCameraWarpLevelParams.mm_thin_face_)
        // Frames.info(2) leaves two warp-level slots even though the assertions only rely on the
        // first face parameter.
        assertEquals(2, helper.params.warp_level_group_.size)
        assertTrue(helper.params.warp_level_group_.any { it!!.mm_thin_face_ == thinFace })
        helper.clearMakeupLayer()
        // Clearing also empties the layer list of a face that already exists.
        assertTrue(face.makeUp.layersList.isEmpty())
    }

    @Test
    fun aFrameWithoutFacesDropsThemAndTheNextFaceGetsItsSettingsBack() {
        helper.setMMCVInfo(Frames.info(1))
        helper.changeBeautyFaceValue(BeautyFaceID.THIN_FACE, 50)
        helper.setMMCVInfo(Frames.info(0))
        assertTrue(helper.faceParameters.isEmpty())
        // A frame without video info drops them too.
        helper.setMMCVInfo(MMCVInfo())
        assertTrue(helper.faceParameters.isEmpty())
        // The thin-face value was set before the faces were dropped, and the new face gets it
        // back.
        helper.setMMCVInfo(Frames.info(1))
        assertEquals(thinFace, helper.faceParameters.single().xCameraWarpLevelParams.mm_thin_face_)
    }

    @Test
    fun afterDestroyTheSameFaceCountBuildsTheFacesAgain() {
        helper.setMMCVInfo(Frames.info(1))
        // Destroy must not leave a stale face count that would stop a frame with the same count
        // from building faces again.
        helper.destroy()
        helper.setMMCVInfo(Frames.info(1))
        assertEquals(1, helper.faceParameters.size)
    }

    @Test
    fun withAnErrorFaceEachOfTwoFacesGetsWarpLevels() {
        helper.setMMCVInfo(Frames.info(2))
        val face = helper.faceParameters.single()
        face.isErrorFace = true
        helper.setMMCVInfo(Frames.info(2))
        // The first slot is the face's own params object, and the other slot is filled too, so
        // neither is null.
        assertSame(face.xCameraWarpLevelParams, helper.params.warp_level_group_[0])
        assertEquals(2, helper.params.warp_level_group_.filterNotNull().size)
    }
}
