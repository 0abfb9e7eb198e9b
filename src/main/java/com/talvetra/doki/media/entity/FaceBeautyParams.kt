/*
 * Extends XCameraWarpLevelParams with extra Float amounts for skin, teeth, eyelid, eye-height,
 * fold, sparkle and lighting effects, alongside inherited warp fields such as face_width_ and
 * chin_size_. reset() zeroes these fields, isChanged() reports whether any is nonzero, and clone()
 * copies them into a new instance. Each of the three methods lists its fields by hand, so a new
 * field must be added to all three to be cleared, detected and copied.
 */
package com.talvetra.doki.media.entity

import com.momocv.beauty.XCameraWarpLevelParams

class FaceBeautyParams : XCameraWarpLevelParams() {
    /**
     * Not handled by reset, isChanged or clone, so reset keeps its value and a clone starts it at
     * 0f.
     */
    var recommend_skin_smooth = 0f
    /**
     * Starts at 0.4f while reset sets it to 0f, so a fresh instance reports isChanged() as true
     * until reset is called.
     */
    var skin_smooth = 0.4f

    var eyesAreaAmount = 0.0f  //眼袋

    var skin_whitening = 0.0f

    var teeth_whiten = 0.0f  // 牙齿美白

    var eye_lids = 0.0f//眼皮

    var eyeHeight = 0.0f//眼睛高度

    var nasolabialFoldsAmount = 0.0f  //法令纹



    var eyeSparkle = 0.0f // 亮眼

    var faceIllumination = 0.0f // 面部光照


    /**
     * Zeroes exactly the 27 fields that isChanged tests, so isChanged() returns false right after
     * this call.
     */
    fun reset() {
        skin_smooth = 0f
        eyesAreaAmount = 0.0f
        skin_whitening = 0.0f
        teeth_whiten = 0.0f
        eye_lids = 0.0f
        eyeHeight = 0.0f
        nasolabialFoldsAmount = 0.0f
        face_width_ = 0.0f
        chin_size_ = 0.0f
        chin_length_ = 0.0f
        chin_width_ = 0.0f
        eye_size_ = 0.0f
        nose_lift_ = 0.0f
        lip_thickness_ = 0.0f


        lip_size_ = 0.0f
        eyeSparkle = 0.0f
        eye_tilt_ratio_ = 0.0f
        eye_distance_ = 0.0f
        nose_size_ = 0.0f
        nose_width_ = 0.0f
        nose_ridge_width_ = 0.0f
        nose_tip_size_ = 0.0f
        forehead_ud_ = 0.0f
        mm_thin_face_ = 0.0f
        brows_thickness_ = 0.0f
        short_face_ = 0.0f
        faceIllumination = 0.0f
    }

    /**
     * Compares each field exactly against zero, so any nonzero amount, however small, or a NaN
     * counts as a change, while -0.0f equals 0f and does not.
     */
    fun isChanged(): Boolean {
        return skin_smooth != 0f || eyesAreaAmount != 0.0f ||
                skin_whitening != 0.0f || teeth_whiten != 0.0f || eye_lids != 0.0f || eyeHeight != 0.0f
                || nasolabialFoldsAmount != 0.0f || face_width_ != 0.0f
                || chin_size_ != 0.0f || chin_length_ != 0.0f || chin_width_ != 0.0f
                || eye_size_ != 0.0f || nose_lift_ != 0.0f || lip_thickness_ != 0.0f
                || lip_size_ != 0.0f || eye_tilt_ratio_ != 0.0f || eye_distance_ != 0.0f
                || nose_size_ != 0.0f || nose_width_ != 0.0f || nose_ridge_width_ != 0.0f
                || nose_tip_size_ != 0.0f || forehead_ud_ != 0.0f || mm_thin_face_ != 0.0f
                || brows_thickness_ != 0.0f || short_face_ != 0.0f || eyeSparkle != 0.0f
                || faceIllumination != 0.0f
    }

    public fun clone(): FaceBeautyParams {
        // A new instance starts skin_smooth at 0.4f before it is overwritten here, and Float
        // values are immutable, so later edits to either object leave the other unchanged.
        val faceBeautyParams = FaceBeautyParams()
        faceBeautyParams.skin_smooth = skin_smooth
        faceBeautyParams.skin_whitening = skin_whitening
        faceBeautyParams.mm_thin_face_ = mm_thin_face_
        faceBeautyParams.chin_width_ = chin_width_
        faceBeautyParams.chin_length_ = chin_length_
        faceBeautyParams.forehead_ud_ = forehead_ud_
        faceBeautyParams.short_face_ = short_face_
        faceBeautyParams.face_width_ = face_width_
        faceBeautyParams.eye_size_ = eye_size_
        faceBeautyParams.eye_tilt_ratio_ = eye_tilt_ratio_
        faceBeautyParams.eye_distance_ = eye_distance_
        faceBeautyParams.eyesAreaAmount = eyesAreaAmount
        faceBeautyParams.eye_lids = eye_lids
        faceBeautyParams.nose_lift_ = nose_lift_
        faceBeautyParams.nose_size_ = nose_size_
        faceBeautyParams.nose_width_ = nose_width_
        faceBeautyParams.nose_ridge_width_ = nose_ridge_width_
        faceBeautyParams.nose_tip_size_ = nose_tip_size_
        faceBeautyParams.lip_thickness_ = lip_thickness_
        faceBeautyParams.lip_size_ = lip_size_
        faceBeautyParams.eyeSparkle = eyeSparkle
        faceBeautyParams.teeth_whiten = teeth_whiten
        faceBeautyParams.brows_thickness_ = brows_thickness_
        faceBeautyParams.eyeHeight = eyeHeight
        faceBeautyParams.chin_size_ = chin_size_
        faceBeautyParams.nasolabialFoldsAmount = nasolabialFoldsAmount
        faceBeautyParams.faceIllumination = faceIllumination
        return faceBeautyParams
    }
}
