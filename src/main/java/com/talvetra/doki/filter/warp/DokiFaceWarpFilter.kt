/*
 * Single-face warp: for each FaceParameter it fills one shared BeautyWarpParams from the camera
 * info and that face's landmarks, sets brow thickness and eye size to zero, and asks FaceDetector
 * for the source and destination warp points. Warping is off while capturing or when no faces are
 * set.
 */
package com.talvetra.doki.filter.warp

import com.core.glcore.cv.FaceDetector
import com.talvetra.doki.media.entity.FaceParameter
import com.momocv.beauty.BeautyWarpInfo
import com.momocv.beauty.BeautyWarpParams

class DokiFaceWarpFilter : BaseDokiFaceWarpFilter() {

    override fun warpType(): Int {
        return BaseDokiFaceWarpFilter.TYPE_SINGLE
    }

    val params: BeautyWarpParams by lazy {
        BeautyWarpParams()
    }

    val info: BeautyWarpInfo by lazy {
        BeautyWarpInfo()
    }

    override fun isWarp(): Boolean {
        // Checking for null here also keeps the base class's mFaceParameters!! from being reached
        // with null.
        return (mFaceParameters!=null && !mFaceParameters!!.isEmpty()) && !isCapturing
    }

    /**
     * Returns the same warpPointEntity every time; if getWarpKeyPoints returns false, the points
     * from an earlier call stay in place.
     */
    override fun completeWarpPoint(faceParameter: FaceParameter): WarpPoint {
        val params = buildParams(faceParameter)
        val groupLength = params.warp_level_group_.size
        // Zeroed after buildParams, so these two levels stay at zero for every face.
        for (index in 0 until groupLength) {
            params.warp_level_group_[index].brows_thickness_ = 0f
            params.warp_level_group_[index].eye_size_ = 0f
        }
        val isFaceFeature = FaceDetector.getInstance().getWarpKeyPoints(params, info)
        if (isFaceFeature) {
            warpPointEntity.srcPoints = info.src_warp_points_;
            warpPointEntity.dstPoint = info.dst_warp_points_;
        }
        return warpPointEntity
    }

    /**
     * Needs mMMcvInfo to be set; the one-element arrays make each call describe only this face.
     */
    private fun buildParams(faceParameter: FaceParameter): BeautyWarpParams {
        params.image_width_ = mMMcvInfo!!.width
        params.image_height_ = mMMcvInfo!!.height
        params.is_stable_ = false
        params.multifaces_switch_ = true
        params.fliped_show_ = mMMcvInfo!!.isFrontCamera
        params.warp_type_ = 10//美型类别
        params.restore_degree_ = mMMcvInfo!!.restoreDegree
        params.rotate_degree_ = mMMcvInfo!!.cameraDegree
        params.face_warp_gradual_switch_ = true
        params.warp_level_group_ = arrayOf(faceParameter.xCameraWarpLevelParams.clone_2())

        params.landmarks104_ = arrayOf(faceParameter.faceWarpLandMark104)
        params.euler_angle_ = arrayOf(faceParameter.eulerAngles)
        return params
    }
}
