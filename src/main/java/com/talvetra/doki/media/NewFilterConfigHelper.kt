/*
 * Keeps per-face rendering data for the first detected face of each frame, and fills one shared
 * set of beauty warp parameters from it. updateMMCVInfo is the per-frame entry point. It first
 * rebuilds the cached FaceParameter when the reported face count changes. Then
 * updateBeautyWarpParams refreshes landmarks, projected points, warp levels and makeup on that
 * cached entry. The cache is keyed by tracking id and every path that adds to it clears it first,
 * so it holds at most one face; getFaceParameters exposes it and release empties it and resets the
 * count.
 */
package com.talvetra.doki.media

import com.core.glcore.cv.MMCVInfo
import com.talvetra.doki.config.IFaceWarpConfig
import com.talvetra.doki.config.IMakeupConfig
import com.talvetra.doki.media.entity.FaceParameter
import com.momocv.beauty.BeautyWarpParams
import java.util.concurrent.ConcurrentHashMap

class NewFilterConfigHelper {

    /**
     * Map keyed by face tracking id; each stored FaceParameter is the same object later mutated
     * frame by frame, so readers of the map see these in-place updates.
     */
    private var mFilterMap = ConcurrentHashMap<Int, FaceParameter>()
    //warp params filled per frame
    private val mBeautyWarpParams = BeautyWarpParams()


    /**
     * Value of maxFaceCnt at the last rebuild; 0 means nothing is built, which forces a rebuild on
     * the next frame that reports faces.
     */
    private var mFaceCount = 0

    /**
     * @param mmcvInfo face detection info
     * @param faceWarpConfig face warp params
     * @param makeupConfig makeup params
     * */
    fun updateMMCVInfo(
            mmcvInfo: MMCVInfo,
            faceWarpConfig: IFaceWarpConfig,
            makeupConfig: IMakeupConfig) {
        // Cached faces are dropped when there is no frame info, no face, or the face count changed
        // since the last build; here only a count change triggers a rebuild.
        if (mmcvInfo.videoInfo == null || mmcvInfo.maxFaceCnt == 0 || mFaceCount != mmcvInfo.maxFaceCnt) {
            //clear old data
            mFilterMap.clear()
            mFaceCount = 0
        }

        // After the block above, a mismatch only remains when the map was just cleared; with
        // maxFaceCnt 0 the count is already 0, so no rebuild is attempted.
        if (mFaceCount != mmcvInfo.maxFaceCnt) {
            //update face parameter
            updateFaceParameter(mmcvInfo = mmcvInfo)
            mFaceCount = mmcvInfo.maxFaceCnt
        }

        //calculate changing params
        updateBeautyWarpParams(mmcvInfo, faceWarpConfig, makeupConfig)

    }

    //init variables and fixed parameters
    private fun updateFaceParameter(mmcvInfo: MMCVInfo) {
        // Only the first detected face is used; a null or empty face list leaves the map empty.
        val face = mmcvInfo.videoInfo.facesinfo_?.let {
            it.getOrNull(0)
        }

        if (face != null) {
            val faceParameter = FaceParameter()

            faceParameter.landMark104 = face.landmarks_104_
            faceParameter.landMark137 = face.landmarks_137_
            faceParameter.eulerAngles = face.euler_angles_
            faceParameter.faceID = face.tracking_id_

            // True for restoreDegree 90 or 270 and false for 0 or 180; for a 1280x720 frame at 90
            // the preview becomes 720 wide and 1280 high.
            val isVertical = (mmcvInfo.restoreDegree % 90 == 0) && (mmcvInfo.restoreDegree % 180 != 0)

            faceParameter.previewWidth = if (isVertical) mmcvInfo.height else mmcvInfo.width
            faceParameter.previewHeight = if (isVertical) mmcvInfo.width else mmcvInfo.height

            // landMark104 must be non-null here or the !! throws; the 137-point set is optional
            // and only converted when present.
            faceParameter.pointVertexCoord104 = FaceTriangulation.landMarkToVertexPoint(faceParameter.landMark104!!, faceParameter.previewWidth, faceParameter.previewHeight, faceParameter.pointVertexCoord104)
            if (faceParameter.landMark137 != null) {
                faceParameter.pointVertexCoord137 = FaceTriangulation.landMarkToVertexPoint(faceParameter.landMark137!!, faceParameter.previewWidth, faceParameter.previewHeight, faceParameter.pointVertexCoord137)
                faceParameter.pointLandMark137 = FaceTriangulation.landMarkToPoint(faceParameter.landMark137!!, faceParameter.previewWidth, faceParameter.previewHeight, faceParameter.pointLandMark137)
            }
            faceParameter.pointLandMark104 = FaceTriangulation.landMarkToPoint(faceParameter.landMark104!!, faceParameter.previewWidth, faceParameter.previewHeight, faceParameter.pointLandMark104)

            //add to cache
            mFilterMap[face.tracking_id_] = faceParameter
        }
    }

    //update changing params in face param map
    private fun updateBeautyWarpParams(mmcvInfo: MMCVInfo,
                                       faceWarpConfig: IFaceWarpConfig,
                                       makeupConfig: IMakeupConfig) {

        // Returns before touching anything when there is no face to read, so the warp params keep
        // whatever the previous frame wrote.
        if (mmcvInfo.videoInfo == null ||
                mmcvInfo.maxFaceCnt == 0 ||
                (mmcvInfo.videoInfo.facesinfo_?.isEmpty() != false)) {
            return
        }


        //cache global param
        mBeautyWarpParams.image_width_ = mmcvInfo.width
        mBeautyWarpParams.image_height_ = mmcvInfo.height
        mBeautyWarpParams.is_stable_ = false
        mBeautyWarpParams.multifaces_switch_ = true
        mBeautyWarpParams.fliped_show_ = mmcvInfo.isFrontCamera
        mBeautyWarpParams.warp_type_ = 10
        mBeautyWarpParams.restore_degree_ = mmcvInfo.restoreDegree
        mBeautyWarpParams.rotate_degree_ = mmcvInfo.cameraDegree
        mBeautyWarpParams.face_warp_gradual_switch_ = true

        // The single-slot arrays are reallocated each frame, since only one face is written, at
        // index 0.
        mBeautyWarpParams.warp_level_group_ = arrayOfNulls(1)
        mBeautyWarpParams.landmarks104_ = arrayOfNulls(1)
        mBeautyWarpParams.euler_angle_ = arrayOfNulls(1)

        var previewWidth = mmcvInfo.width
        var previewHeight = mmcvInfo.height
        if ((mmcvInfo.restoreDegree % 90 == 0) && (mmcvInfo.restoreDegree % 180 != 0)) {
            //swap
            previewWidth = mmcvInfo.height
            previewHeight = mmcvInfo.width
        }

        //only get first face for now
        val singleFaceInfo = mmcvInfo.videoInfo.facesinfo_[0]
        // A face whose tracking id is not cached replaces the cached face, so these updates show in
        // getFaceParameters.
        if (!mFilterMap.containsKey(singleFaceInfo.tracking_id_)) {
            // updateFaceParameter reads the same first face, so after this the map holds an entry
            // under this tracking id.
            mFilterMap.clear()
            updateFaceParameter(mmcvInfo)
        }
        val faceParameter = findFaceParameter(singleFaceInfo.tracking_id_)

        //cache face param
        faceParameter.xCameraWarpLevelParams = faceWarpConfig.transformFaceWarpConfig()
        // Warp and makeup config are read every frame, so config changes take effect on the next
        // frame without a rebuild.
        faceParameter.makeUp = makeupConfig.getMakeup()
        faceParameter.landMark104 = singleFaceInfo.landmarks_104_
        faceParameter.landMark137 = singleFaceInfo.landmarks_137_
        faceParameter.eulerAngles = singleFaceInfo.euler_angles_
        faceParameter.faceBoundArray = singleFaceInfo.face_rect_

        //landmarks to vertex coords and points
        faceParameter.pointVertexCoord104 = FaceTriangulation.landMarkToVertexPoint(faceParameter.landMark104!!, previewWidth, previewHeight, faceParameter.pointVertexCoord104)
        if (faceParameter.landMark137 != null) {
            faceParameter.pointVertexCoord137 = FaceTriangulation.landMarkToVertexPoint(faceParameter.landMark137!!, previewWidth, previewHeight, faceParameter.pointVertexCoord137)
            faceParameter.pointLandMark137 = FaceTriangulation.landMarkToPoint(faceParameter.landMark137!!, previewWidth, previewHeight, faceParameter.pointLandMark137)
        }
        faceParameter.pointLandMark104 = FaceTriangulation.landMarkToPoint(faceParameter.landMark104!!, previewWidth, previewHeight, faceParameter.pointLandMark104)


        // face warp
        faceParameter.faceWarpLandMark104 = FaceTriangulation.transformLandMark104Points(singleFaceInfo.landmarks_104_, faceParameter.faceWarpLandMark104)
        mBeautyWarpParams.landmarks104_[0] = faceParameter.faceWarpLandMark104
        mBeautyWarpParams.euler_angle_[0] = singleFaceInfo.euler_angles_
        // eye_size_ is zeroed on the object that clone_2 returns, which is the one the warp params
        // hold.
        mBeautyWarpParams.warp_level_group_[0] = faceParameter.xCameraWarpLevelParams.clone_2()
        mBeautyWarpParams.warp_level_group_[0]!!.eye_size_ = 0f
    }

    /**
     * Falls back to a new FaceParameter that is not put into the map, so writes to it would not
     * reach getFaceParameters.
     */
    private fun findFaceParameter(trackId: Int): FaceParameter {
        var faceParam = mFilterMap[trackId]
        if (faceParam == null) {
            faceParam = FaceParameter()
        }
        return faceParam
    }

    /**
     * Returns the map's live values view, so later clears and rebuilds show through to anyone
     * holding it.
     */
    fun getFaceParameters(): Collection<FaceParameter> {
        return mFilterMap.values
    }

    /**
     * After this, the next updateMMCVInfo with faces sees a count mismatch and rebuilds the cached
     * face.
     */
    fun release() {
        mFilterMap.clear()
        mFaceCount = 0
    }
}
