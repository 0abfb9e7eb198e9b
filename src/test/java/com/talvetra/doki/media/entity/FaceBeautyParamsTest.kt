/*
 * Checks two things. Face illumination on its own makes transformFaceWarpConfig report a change,
 * and clearFaceWarp resets it. FaceBeautyParams.clone copies the adjustment fields.
 */
package com.talvetra.doki.media.entity

import com.talvetra.doki.config.FaceWarpConfig
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FaceBeautyParamsTest {

    @Test
    fun faceIlluminationCountsAsAChangeAndIsCleared() {
        val warp = FaceWarpConfig()
        // Clearing first means the change reported next can only come from the illumination value
        // set below.
        warp.clearFaceWarp()
        warp.changeFaceWarpValue(BeautyFaceID.FACE_ILLUMINATION, 0.5f)
        assertTrue(warp.transformFaceWarpConfig().isChanged())
        warp.clearFaceWarp()
        assertEquals(0f, warp.getFaceWarpValue(BeautyFaceID.FACE_ILLUMINATION))
        assertFalse(warp.transformFaceWarpConfig().isChanged())
    }

    @Test
    fun aCloneKeepsEveryAdjustment() {
        val copy = FaceBeautyParams().apply { eyeHeight = 0.1f; chin_size_ = 0.2f; nasolabialFoldsAmount = 0.3f; faceIllumination = 0.4f }.clone()
        // A delta of 0 makes the comparison exact. The four fields hold distinct values, so a
        // clone that mixed up two of them would also fail.
        assertArrayEquals(floatArrayOf(0.1f, 0.2f, 0.3f, 0.4f), floatArrayOf(copy.eyeHeight, copy.chin_size_, copy.nasolabialFoldsAmount, copy.faceIllumination), 0f)
    }
}
