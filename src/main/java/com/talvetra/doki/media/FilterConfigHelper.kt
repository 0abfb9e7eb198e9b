/*
 * Keeps the beauty and makeup settings for faces found in camera frames and builds the warp
 * parameters sent to the beauty renderer. setMMCVInfo drives it on every frame. When the face
 * count changes, it rebuilds the live map from the frame's faces and restores saved settings from
 * a second, cache map. It then runs buildParams, which refreshes the landmarks and fills the
 * shared params object. UI setters and the on…Complete callbacks write to both maps, so a rebuild
 * can bring the settings back. Both maps are only ever written under USER_ID, so each holds at
 * most one entry.
 */
package com.talvetra.doki.media

import android.text.TextUtils
import android.util.Log
import com.core.glcore.cv.MMCVInfo
import com.talvetra.doki.media.entity.BeautyFaceID
import com.talvetra.doki.media.entity.BeautyRatio
import com.talvetra.doki.media.entity.FaceBeautyParams
import com.talvetra.doki.media.entity.FaceParameter
import com.talvetra.doki.media.entity.MakeUp
import com.talvetra.doki.media.entity.MakeupLayer
import com.momocv.SingleFaceInfo
import com.momocv.beauty.BeautyWarpInfo
import com.momocv.beauty.BeautyWarpParams
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Single shared instance reached through instance; the private constructor stops callers from
 * making others.
 */
class FilterConfigHelper private constructor() {

	companion object {
		/**
		 * The only key under which either map ever stores an entry, and the default target of the
		 * public setters.
		 */
		val USER_ID: String = "USER_ID"

		@JvmStatic
		val instance: FilterConfigHelper = SingletonHolder.sInstance
	}

	private object SingletonHolder {
		val sInstance: FilterConfigHelper = FilterConfigHelper()
	}

	/**
	 * Face count at the last rebuild. setMMCVInfo compares maxFaceCnt with it to decide whether to
	 * rebuild. Both clear paths reset it to 0, so the next frame with a face rebuilds.
	 */
	var faceCount: Int = 0

	/**
	 * Live entry for the current frame. It is replaced whenever the face count changes, and
	 * buildParams reads it on every frame.
	 */
	private val mFilterMap: ConcurrentHashMap<String, FaceParameter> = ConcurrentHashMap()

	/**
	 * Saved settings that outlive rebuilds and clearFilterMap. updateFilterConfig copies them into
	 * each newly built live entry; only destroy empties this map.
	 */
	private val mCacheFilterMap: ConcurrentHashMap<String, FaceParameter> = ConcurrentHashMap()

	/**
	 * A view of the live map's values rather than a copy, so it reflects later puts and clears.
	 */
	val faceParameters: Collection<FaceParameter>
		get() = mFilterMap.values

	/**
	 * Unlike faceParameters, this is a list copied at call time. It holds only entries flagged
	 * detect-complete, a flag that updateFilterConfig sets when it restores settings from the
	 * cache.
	 */
	val faceDetectCompleteParameters: Collection<FaceParameter>
		get() = mFilterMap.values.filter { it.isFaceDetectComplete }.toMutableList()

	/**
	 * Stores the reported age and gender on userId's entry in both maps. A hidden entry is
	 * skipped, and so is a missing key. Only USER_ID is ever present as a key.
	 */
	fun onFaceInfoComplete(age: Int, gender: Int, userId: String) {
		if (mFilterMap.containsKey(userId) && mFilterMap[userId] != null) {
			if (!mFilterMap[userId]!!.isHide) {
				mFilterMap[userId]!!.age = age
				mFilterMap[userId]!!.gender = gender
			}
		}
		if (mCacheFilterMap.containsKey(userId) && mCacheFilterMap[userId] != null) {
			if (!mCacheFilterMap[userId]!!.isHide) {
				mCacheFilterMap[userId]!!.age = age
				mCacheFilterMap[userId]!!.gender = gender
			}
		}
	}

	/**
	 * Replaces the warp level object of userId's entry in both maps unless it is hidden. The
	 * slider setters below then change fields of this object, and buildParams reads it.
	 */
	fun onFaceBeautyParamsComplete(params: FaceBeautyParams, userId: String) {
		if (mFilterMap.containsKey(userId) && mFilterMap[userId] != null) {
			if (!mFilterMap[userId]!!.isHide)
				mFilterMap[userId]!!.xCameraWarpLevelParams = params
		}
		if (mCacheFilterMap.containsKey(userId) && mCacheFilterMap[userId] != null) {
			if (!mCacheFilterMap[userId]!!.isHide)
				mCacheFilterMap[userId]!!.xCameraWarpLevelParams = params
		}
	}

	/**
	 * A hidden entry keeps its old MakeUp. Writing the cache too means a later rebuild copies this
	 * makeup into the new live entry.
	 */
	fun onMakeupParamsComplete(params: MakeUp, userId: String) {
		if (mFilterMap.containsKey(userId) && mFilterMap[userId] != null) {
			if (!mFilterMap[userId]!!.isHide) {
				mFilterMap[userId]?.makeUp = params
			}
		}
		if (mCacheFilterMap.containsKey(userId) && mCacheFilterMap[userId] != null) {
			if (!mCacheFilterMap[userId]!!.isHide) {
				mCacheFilterMap[userId]?.makeUp = params
			}
		}
	}

	/**
	 * Per-frame entry point, and the order matters. The map is cleared, and nothing else done, when
	 * no faces are present.
	 * The face map is rebuilt and settings restored only when the face count differs from the last
	 * rebuild. Landmarks and warp params are refreshed on every frame. Makeup queued before any
	 * face was cached is applied last, once a face exists.
	 */
	fun setMMCVInfo(mmcvInfo: MMCVInfo) {
		// A frame with no video info or no faces drops the live entry but keeps the cache, so the
		// saved settings come back when a face reappears.
		if (mmcvInfo.videoInfo == null || mmcvInfo.maxFaceCnt == 0) {
			clearFilterMap()
			return
		}
		// Example: with faceCount 0, the first frame with maxFaceCnt 1 rebuilds, and later
		// one-face frames skip this block. A frame with 2 faces rebuilds again.
		if (faceCount != mmcvInfo.maxFaceCnt) {
			// Must run before updateFilterConfig, which finds entries by tracking id in the map
			// this call rebuilds.
			updateFaceParameter(mmcvInfo)
			updateFilterConfig(mmcvInfo)
			faceCount = mmcvInfo.maxFaceCnt
		}
		config(mmcvInfo)
		// Replays makeup that changeBeautyMakeup queued while the cache was empty.
		// changeBeautyMakeup only writes the layers into the maps when the cache holds an entry.
		if (mmcvInfo.maxFaceCnt > 0 && mFilterMap.isNotEmpty() && mTempLayerList.isNotEmpty()) {
			changeBeautyMakeup(mTempLayerList, mTempLayerProgress)
			// The queue is emptied after the replay so the same layers are not applied again on
			// every frame.
			mTempLayerList.clear()
			mTempLayerProgress = 0
		}
	}

	fun clearFilterMap() {
		// Keeps mCacheFilterMap and the makeup queue, so saved settings are restored on the next
		// rebuild. Resetting faceCount forces that rebuild on the next frame with a face.
		mFilterMap.clear()
		faceCount = 0
	}

	/**
	 * Like clearFilterMap, this resets faceCount, and it also drops the cached settings and queued
	 * makeup.
	 */
	fun destroy() {
		mFilterMap.clear()
		faceCount = 0
		mCacheFilterMap.clear()
		mTempLayerList.clear()
		mTempLayerProgress = 0
	}


	/**
	 * Builds one FaceParameter per detected face. A face whose tracking id matches an existing
	 * entry keeps that entry, with its settings, and only its landmarks and geometry are
	 * refreshed. An unmatched face gets a random UUID as its userId; like every face, it is stored
	 * under USER_ID.
	 */
	private fun updateFaceParameter(mmcvInfo: MMCVInfo) {
		val faceInfo = mmcvInfo.videoInfo.facesinfo_
		val faceInfoCount = faceInfo.size
		// Entries are staged in tmp because the matching loop below reads the old live entries;
		// mFilterMap is cleared only after every face has been matched.
		val tmp = HashMap<String, FaceParameter>(faceInfo.size)
		for (singleFace in faceInfo) {
			val parameter = FaceParameter()
			parameter.landMark104 = singleFace.landmarks_104_
			parameter.landMark137 = singleFace.landmarks_137_
			parameter.eulerAngles = singleFace.euler_angles_
			parameter.faceID = singleFace.tracking_id_
			parameter.detectTime = System.currentTimeMillis()

			// finderColor is non-empty only when the frame has more than one face; with a single
			// face it is the empty string.
			if (faceInfoCount > 1) parameter.finderColor = "#FFFFFF" else parameter.finderColor = ""

			// True for restoreDegree 90 or 270, since 90 % 90 == 0 and 90 % 180 == 90. For 0 or
			// 180 the second test fails. A 1280x720 frame at 90 gives previewWidth 720 and
			// previewHeight 1280.
			val rotate90 =
				mmcvInfo.restoreDegree % 90 == 0 && mmcvInfo.restoreDegree % 180 != 0
			parameter.previewWidth = if (rotate90) mmcvInfo.height else mmcvInfo.width
			parameter.previewHeight = if (rotate90) mmcvInfo.width else mmcvInfo.height

			// landMark104 is required: the !! throws if the face has no 104-point landmarks. The
			// 137-point set below is optional and is only converted when present.
			parameter.pointVertexCoord104 = FaceTriangulation.landMarkToVertexPoint(
				parameter.landMark104!!, parameter.previewWidth, parameter.previewHeight, parameter.pointVertexCoord104)

			if (parameter.landMark137 != null) {
				parameter.pointVertexCoord137 = FaceTriangulation.landMarkToVertexPoint(
					parameter.landMark137!!, parameter.previewWidth, parameter.previewHeight, parameter.pointVertexCoord137)
				parameter.pointLandMark137 = FaceTriangulation.landMarkToPoint(
					parameter.landMark137!!, parameter.previewWidth, parameter.previewHeight, parameter.pointLandMark137)
			}

			parameter.pointLandMark104 = FaceTriangulation.landMarkToPoint(
				parameter.landMark104!!, parameter.previewWidth, parameter.previewHeight, parameter.pointLandMark104)

			// A match by tracking id keeps the existing entry with its settings, userId and key,
			// and copies only geometry into it. The vertex and point arrays computed above go into
			// tmp only for unmatched faces; buildParams recomputes them on every frame anyway.
			var contain = false
			for (entry in mFilterMap.entries) {
				if (entry.value.faceID == parameter.faceID) {
					entry.value.landMark104 = parameter.landMark104
					entry.value.landMark137 = parameter.landMark137
					entry.value.eulerAngles = parameter.eulerAngles
					entry.value.previewWidth = parameter.previewWidth
					entry.value.previewHeight = parameter.previewHeight
					// finderColor keeps following the face count only until the entry has been
					// restored from the cache.
					if (!entry.value.isFaceDetectComplete) {
						entry.value.finderColor = parameter.finderColor
					}
					tmp[entry.key] = entry.value
					contain = true
					break
				}
			}
			if (!contain) {
				val tmpUserId = UUID.randomUUID().toString()
				parameter.userId = tmpUserId
				tmp[tmpUserId] = parameter
			}
		}
		// Cleared after the loop, not before, so that the matching above could still see the
		// previous entries.
		mFilterMap.clear()
		// Every collected face is stored under the single USER_ID key
		for (entry in tmp.entries) {
			mFilterMap[USER_ID] = entry.value
		}
		tmp.clear()
	}

	/**
	 * Runs once per face, in frame order and with isFirst true, right after updateFaceParameter
	 * has rebuilt the live map.
	 */
	fun updateFilterConfig(mmcvInfo: MMCVInfo) {
		for (singleFace in mmcvInfo.videoInfo.facesinfo_) {
			updateFilterConfig(singleFace, true)
		}
	}

	/**
	 * Restores cached settings into the live entry that matches this face's tracking id. When no
	 * cache entry exists yet, it saves that live entry as the cache instead. The live map holds at
	 * most one entry, so a face whose tracking id differs from it returns early.
	 */
	fun updateFilterConfig(singleFaceInfo: SingleFaceInfo, isFirst: Boolean) {
		var tempUserId = getUserIdFromMap(singleFaceInfo.tracking_id_)
		// getUserIdFromMap falls back to an empty string when no live entry has this tracking id.
		if (TextUtils.isEmpty(tempUserId))
			return

		val parameter = mFilterMap[tempUserId] ?: return
		val userid = USER_ID
		// Copies every saved setting over the new entry, including userId, and marks it
		// detect-complete. A face re-detected after a rebuild thus gets its previous look back,
		// with a fresh createTime.
		if (mCacheFilterMap.containsKey(userid)) {
			val cacheParameter = mCacheFilterMap[userid]
			parameter.userId = cacheParameter!!.userId
			parameter.style = cacheParameter.style
			parameter.styleId = cacheParameter.styleId
			parameter.styleVersion = cacheParameter.styleVersion
			parameter.xCameraWarpLevelParams = cacheParameter.xCameraWarpLevelParams
			parameter.makeUp = cacheParameter.makeUp
			Log.d("MMEdiaSDK", "[FilterConfigHelper updateFilterConfig] ")
			parameter.isParamsChanged = cacheParameter.isParamsChanged
			parameter.topLeft = cacheParameter.topLeft
			parameter.topRight = cacheParameter.topRight
			parameter.bottomLeft = cacheParameter.bottomLeft
			parameter.bottomRight = cacheParameter.bottomRight
			parameter.age = cacheParameter.age
			parameter.gender = cacheParameter.gender
			parameter.recognizeNum = cacheParameter.recognizeNum
			parameter.skinQuality = cacheParameter.skinQuality
			parameter.faceShape = cacheParameter.faceShape
			parameter.isFirstDetect = isFirst
			parameter.isApplicationFirstDetect = false
			parameter.isFaceDetectComplete = true
			parameter.createTime = System.currentTimeMillis()
			parameter.data1k = cacheParameter.data1k
			parameter.data10k = cacheParameter.data10k
		} else {
			// First restore: the live object itself becomes the cache entry. Writes through either
			// map then reach the same object until a rebuild puts a new object in the live map.
			mCacheFilterMap[userid] = parameter
		}
		// The live map is only ever keyed by USER_ID, so tempUserId is USER_ID and removing and
		// re-adding leaves the same entry in place.
		mFilterMap.remove(tempUserId)
		mFilterMap[userid] = parameter
	}

	/**
	 * Returns the first live entry with this tracking id, or null. Unlike findFaceParameter, it
	 * never creates a placeholder.
	 */
	fun getFaceParameterFromMap(trackId: Int): FaceParameter? {
		var parameter: FaceParameter? = null
		for (entry in mFilterMap.entries) {
			if (entry.value.faceID == trackId) {
				parameter = entry.value
				break
			}
		}
		return parameter
	}

	/**
	 * Returns the map key, not the FaceParameter's own userId field; the key is always USER_ID
	 * when a match exists.
	 */
	private fun getUserIdFromMap(trackId: Int): String {
		var userId = ""
		for (entry in mFilterMap.entries) {
			if (entry.value.faceID == trackId) {
				userId = entry.key
				break
			}
		}
		return userId
	}

	/**
	 * Makeup layers waiting for a cache entry. Each queued call replaces the list rather than
	 * adding to it, so only the latest request is kept.
	 */
	private var mTempLayerList: MutableList<MakeupLayer> = CopyOnWriteArrayList()
	/**
	 * Progress paired with the queued layers; it is reset to 0 whenever the queue is emptied.
	 */
	private var mTempLayerProgress: Int = 0

	fun changeBeautyMakeup(layerList: List<MakeupLayer>, progress: Int) {
		changeBeautyMakeup(USER_ID, layerList, progress)
	}

	/**
	 * Stores a layer list and strength for userId. An empty list is ignored. Progress is a
	 * percentage: 80 becomes a value of 0.8f.
	 */
	fun changeBeautyMakeup(userId: String,
	                       layerList: List<MakeupLayer>,
	                       progress: Int) {
		if (layerList.isEmpty())
			return

		// No saved settings yet, so the request is queued; setMMCVInfo replays it on a frame that
		// has a face and a live entry.
		if (mCacheFilterMap.isEmpty()) {
			mTempLayerList.clear()
			mTempLayerList.addAll(layerList)
			mTempLayerProgress = progress
			return
		}

		if (mCacheFilterMap.containsKey(userId)) {
			mCacheFilterMap[userId]?.makeUp?.layersList?.clear()
			mCacheFilterMap[userId]?.makeUp?.layersList?.addAll(layerList)
			// Only the cache entry also records the first layer in its layers map under userId.
			// The live branch below updates just the list and the value.
			mCacheFilterMap[userId]?.makeUp?.layers?.put(userId, layerList[0])
			mCacheFilterMap[userId]?.makeUp?.value = progress.toFloat() / 100.0f
		}

		if (mFilterMap.containsKey(userId) && mFilterMap[userId] != null) {
			mFilterMap[userId]?.makeUp?.layersList?.clear()
			mFilterMap[userId]?.makeUp?.layersList?.addAll(layerList)
			mFilterMap[userId]?.makeUp?.value = progress.toFloat() / 100.0f
		}
	}

	/**
	 * Clears the layer list through the live entry and drops any queued makeup. mCacheFilterMap is
	 * not written here.
	 */
	fun clearMakeupLayer() {
		val selectFaceId = USER_ID
		if (mFilterMap.containsKey(selectFaceId)) {
			mFilterMap[selectFaceId]?.makeUp?.layersList?.clear()
		}
		mTempLayerList.clear()
		mTempLayerProgress = 0
	}

	/**
	 * Called on every frame. The filled object is read through the params property, since
	 * buildParams' return value is dropped here.
	 */
	fun config(mmcvInfo: MMCVInfo) {
		buildParams(mmcvInfo)
	}


	var info: BeautyWarpInfo = BeautyWarpInfo()
	/**
	 * One reused object that each buildParams call rewrites. Its three arrays are reallocated per
	 * frame, sized to that frame's face count.
	 */
	val params: BeautyWarpParams = BeautyWarpParams()


	/**
	 * Fills params with one array slot per face, in facesinfo_ order. With no faces it returns
	 * null and leaves params as it was.
	 */
	private fun buildParams(mmcvInfo: MMCVInfo): BeautyWarpParams? {
		// setMMCVInfo has already rejected a null videoInfo; this guard covers a null or empty
		// face array.
		if (mmcvInfo.videoInfo.facesinfo_ == null || mmcvInfo.videoInfo.facesinfo_.size == 0) {
			return null
		}

		params.image_width_ = mmcvInfo.width
		params.image_height_ = mmcvInfo.height
		params.is_stable_ = false
		params.multifaces_switch_ = true
		params.fliped_show_ = mmcvInfo.isFrontCamera
		params.warp_type_ = 10

		params.restore_degree_ = mmcvInfo.restoreDegree
		params.rotate_degree_ = mmcvInfo.cameraDegree
		params.face_warp_gradual_switch_ = true
		params.warp_level_group_ = arrayOfNulls(mmcvInfo.videoInfo.facesinfo_.size)
		params.landmarks104_ = arrayOfNulls(mmcvInfo.videoInfo.facesinfo_.size)
		params.euler_angle_ = arrayOfNulls(mmcvInfo.videoInfo.facesinfo_.size)

		var width = mmcvInfo.width
		var height = mmcvInfo.height
		// Same 90/270 swap as updateFaceParameter, but used only for the landmark conversions;
		// image_width_ and image_height_ above keep the unrotated size.
		if (mmcvInfo.restoreDegree % 90 == 0 && mmcvInfo.restoreDegree % 180 != 0) {
			width = mmcvInfo.height
			height = mmcvInfo.width
		}

		var index = 0
		for (singleFace in mmcvInfo.videoInfo.facesinfo_) {
			// A face without a live entry gets a new FaceParameter that is stored nowhere, so the
			// geometry written to it is discarded after this frame.
			val parameter = findFaceParameter(singleFace.tracking_id_)
			parameter.landMark104 = singleFace.landmarks_104_
			parameter.landMark137 = singleFace.landmarks_137_
			parameter.eulerAngles = singleFace.euler_angles_
			parameter.faceBoundArray = singleFace.face_rect_

			parameter.pointVertexCoord104 = FaceTriangulation.landMarkToVertexPoint(
				parameter.landMark104!!, width, height, parameter.pointVertexCoord104)

			if (parameter.landMark137 != null) {
				parameter.pointVertexCoord137 = FaceTriangulation.landMarkToVertexPoint(
					parameter.landMark137!!, width, height, parameter.pointVertexCoord137)
				parameter.pointLandMark137 = FaceTriangulation.landMarkToPoint(
					parameter.landMark137!!, width, height, parameter.pointLandMark137)
			}

			parameter.pointLandMark104 = FaceTriangulation.landMarkToPoint(
				parameter.landMark104!!, width, height, parameter.pointLandMark104)


			// The slot index follows facesinfo_ order, so a face's landmarks, Euler angles and
			// warp levels share the same index.
			parameter.faceWarpLandMark104 = FaceTriangulation.transformLandMark104Points(
				singleFace.landmarks_104_, parameter.faceWarpLandMark104)

			params.landmarks104_[index] = parameter.faceWarpLandMark104
			params.euler_angle_[index] = singleFace.euler_angles_

			// If any face reports an error, every slot takes its params from the live map in
			// iteration order rather than by tracking id; a slot past the map's entries takes its
			// own face's.
			if (hasErrorFace()) {
				params.warp_level_group_[index] = faceParameters.elementAtOrElse(index) { parameter }.xCameraWarpLevelParams
			} else {
				// On the normal path, eye_size_ is zeroed on the object clone_2 returns, so
				// changeBigEyes' value does not reach this slot. The error path above passes the
				// stored object unchanged.
				params.warp_level_group_[index] = parameter.xCameraWarpLevelParams.clone_2()
				params.warp_level_group_[index]?.eye_size_ = 0f
			}

			index++
		}

		return params
	}

	/**
	 * True if any live entry has isErrorFace set. It checks every entry without stopping early and
	 * returns false for an empty map.
	 */
	fun hasErrorFace(): Boolean {
		var result = false
		for (element in faceParameters) {
			if (element.isErrorFace) {
				result = true
			}
		}
		return result
	}


	/**
	 * Returns the last live entry with this tracking id. With no match, it returns a new
	 * FaceParameter that is never added to the map.
	 */
	private fun findFaceParameter(trackId: Int): FaceParameter {
		var parameter: FaceParameter? = null
		for (element in mFilterMap.values) {
			if (element.faceID == trackId) {
				parameter = element
			}
		}
		if (parameter == null)
			parameter = FaceParameter()
		return parameter
	}

	/**
	 * UI entry point that applies a slider value to USER_ID's entry in both maps.
	 */
	fun changeBeautyFaceValue(id: String, progress: Int) {
		changeBeautyFaceValue(id, USER_ID, progress)
	}

	/**
	 * Picks the setter for a BeautyFaceID and scales progress by 1/100. The ×2 branches get twice
	 * that: progress 50 gives 0.5 for SKIN but 1.0 for JAW_SHAPE. An id that matches no branch is
	 * ignored, and each setter then multiplies by its BeautyRatio constant.
	 */
	private fun changeBeautyFaceValue(id: String, userId: String, progress: Int) {
		if (id == BeautyFaceID.SKIN) {
			changeSkin(userId, progress / 100.0f)
		} else if (id == BeautyFaceID.SKIN_COLOR) {
			changeSkinWhitening(userId, progress / 100.0f)
		} else if (id == BeautyFaceID.NASOLABIAL_FOLDS) {
			changeNasolabialFolds(userId, progress / 100.0f)
		} else if (id == BeautyFaceID.THIN_FACE) {
			changeThinFace(userId, progress / 100.0f)
		} else if (id == BeautyFaceID.JAW_SHAPE) {
			changeJawShape(userId, progress / 100.0f * 2)
		} else if (id == BeautyFaceID.CHIN_LENGTH) {
			changeChinLength(userId, progress / 100.0f * 2)
		} else if (id == BeautyFaceID.FOREHEAD) {
			changeForehead(userId, progress / 100.0f * 2)
		} else if (id == BeautyFaceID.SHORTEN_FACE) {
			changeShortenFace(userId, progress / 100.0f)
		} else if (id == BeautyFaceID.FACE_WIDTH) {
			changeFaceWidth(userId, progress / 100.0f)
		} else if (id == BeautyFaceID.EYE_SPARKLE) {
			changeEyeSparkle(userId, progress / 100.0f)
		} else if (id == BeautyFaceID.BIG_EYE) {
			changeBigEyes(userId, progress / 100.0f)
		} else if (id == BeautyFaceID.EYE_HEIGHT) {
			changeEyeHeight(userId, progress / 100.0f)
		} else if (id == BeautyFaceID.EYE_TILT) {
			changeEyeTilt(userId, progress / 100.0f * 2)
		} else if (id == BeautyFaceID.EYE_DISTANCE) {
			changeEyeDistance(userId, progress / 100.0f * 2)
		} else if (id == BeautyFaceID.SKIN_SMOOTHING_EYES) {
			changeEyeBag(userId, progress / 100.0f)
		} else if (id == BeautyFaceID.SKIN_SMOOTHING_EYES_LIDS) {
			changeEyeLids(userId, progress / 100.0f)
		} else if (id == BeautyFaceID.NOSE_LIFT) {
			changeNoseLift(userId, progress / 100.0f * 2)
		} else if (id == BeautyFaceID.NOSE_SIZE) {
			changeNoseSize(userId, progress / 100.0f * 2)
		} else if (id == BeautyFaceID.NOSE_WIDTH) {
			changeNoseWidth(userId, progress / 100.0f * 2)
		} else if (id == BeautyFaceID.NOSE_RIDGE_WIDTH) {
			changeNoseBridgeWidth(userId, progress / 100.0f * 2)
		} else if (id == BeautyFaceID.NOSE_TIP_SIZE) {
			changeNoseTipSize(userId, progress / 100.0f * 2)
		} else if (id == BeautyFaceID.LIP_THICKNESS) {
			changeLipThickness(userId, progress / 100.0f * 2)
		} else if (id == BeautyFaceID.MOUTH_SIZE) {
			changeLipSize(userId, progress / 100.0f * 2)
		} else if (id == BeautyFaceID.TEETH_WHITEN) {
			changeTeethWhiten(userId, progress / 100.0f)
		} else if (id == BeautyFaceID.FACE_ILLUMINATION) {
			changeFaceIllumination(userId, progress / 100.0f)
		}
	}

	/**
	 * Writes value times the ratio into both maps, skipping a map that lacks the key. Every change
	 * setter below follows this pattern for its own field.
	 */
	private fun changeSkin(id: String, value: Float) {
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.skin_smooth = value * BeautyRatio.BEAUTY_FACE_TYPE_DERMABRASION_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.skin_smooth = value * BeautyRatio.BEAUTY_FACE_TYPE_DERMABRASION_RATIO
		}
	}

	/**
	 * Undoes changeSkin's ratio, reading from the live map. With no face present it returns 0 even
	 * if the cache still holds a value, whereas the getters below read the cache.
	 */
	private fun getSkin(id: String): Float {
		return if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.skin_smooth / BeautyRatio.BEAUTY_FACE_TYPE_DERMABRASION_RATIO
		} else {
			0f
		}
	}

	private fun changeSkinWhitening(id: String, value: Float) {
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.skin_whitening = value * BeautyRatio.BEAUTY_FACE_TYPE_WHITENING_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.skin_whitening = value * BeautyRatio.BEAUTY_FACE_TYPE_WHITENING_RATIO
		}
	}

	/**
	 * Reads the cache, so it still answers between faces. It undoes only the ratio, so it returns
	 * progress/100 for the slider that set it.
	 */
	private fun getSkinColor(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.skin_whitening / BeautyRatio.BEAUTY_FACE_TYPE_WHITENING_RATIO
		} else {
			0f
		}
	}

	private fun changeNasolabialFolds(id: String, value: Float) {
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.nasolabialFoldsAmount = value * BeautyRatio.BEAUTY_FACE_TYPE_NASOLABIAL_FOLDS_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.nasolabialFoldsAmount = value * BeautyRatio.BEAUTY_FACE_TYPE_NASOLABIAL_FOLDS_RATIO
		}
	}

	private fun getNasolabialFolds(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.nasolabialFoldsAmount / BeautyRatio.BEAUTY_FACE_TYPE_NASOLABIAL_FOLDS_RATIO
		} else {
			0f
		}
	}

	private fun changeThinFace(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.mm_thin_face_ = value * BeautyRatio.BEAUTY_FACE_TYPE_MANDIBLE_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.mm_thin_face_ = value * BeautyRatio.BEAUTY_FACE_TYPE_MANDIBLE_RATIO
		}
	}

	private fun getThinFace(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.mm_thin_face_ / BeautyRatio.BEAUTY_FACE_TYPE_MANDIBLE_RATIO
		} else {
			0f
		}
	}

	private fun changeFaceWidth(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.face_width_ = value * BeautyRatio.BEAUTY_FACE_TYPE_FACE_LIFT_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.face_width_ = value * BeautyRatio.BEAUTY_FACE_TYPE_FACE_LIFT_RATIO
		}
	}

	private fun getFaceWidth(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.face_width_ / BeautyRatio.BEAUTY_FACE_TYPE_FACE_LIFT_RATIO
		} else {
			0f
		}
	}

	private fun changeJawShape(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.chin_width_ = value * BeautyRatio.BEAUTY_FACE_TYPE_FACE_CUT_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.chin_width_ = value * BeautyRatio.BEAUTY_FACE_TYPE_FACE_CUT_RATIO
		}
	}

	/**
	 * This field was set with the ×2 factor, and only the ratio is undone here, so progress 50
	 * reads back as 1.0.
	 */
	private fun getJawShape(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.chin_width_ / BeautyRatio.BEAUTY_FACE_TYPE_FACE_CUT_RATIO
		} else {
			0f
		}
	}

	private fun changeChinLength(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.chin_length_ = value * BeautyRatio.BEAUTY_FACE_TYPE_CHIN_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.chin_length_ = value * BeautyRatio.BEAUTY_FACE_TYPE_CHIN_RATIO
		}
	}

	private fun getChinLength(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.chin_length_ / BeautyRatio.BEAUTY_FACE_TYPE_CHIN_RATIO
		} else {
			0f
		}
	}

	private fun changeForehead(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.forehead_ud_ = value * BeautyRatio.BEAUTY_FACE_TYPE_FOREHEAD_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.forehead_ud_ = value * BeautyRatio.BEAUTY_FACE_TYPE_FOREHEAD_RATIO
		}
	}

	private fun getForehead(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.forehead_ud_ / BeautyRatio.BEAUTY_FACE_TYPE_FOREHEAD_RATIO
		} else {
			0f
		}
	}

	private fun changeShortenFace(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.short_face_ = value * BeautyRatio.BEAUTY_FACE_TYPE_SHORTEN_FACE_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.short_face_ = value * BeautyRatio.BEAUTY_FACE_TYPE_SHORTEN_FACE_RATIO
		}
	}

	private fun getShortenFace(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.short_face_ / BeautyRatio.BEAUTY_FACE_TYPE_SHORTEN_FACE_RATIO
		} else {
			0f
		}
	}

	/**
	 * The value stored here is zeroed in the params that buildParams sends on the normal path;
	 * only the error-face path passes it through.
	 */
	private fun changeBigEyes(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.eye_size_ = value * BeautyRatio.BEAUTY_FACE_TYPE_BIG_EYES_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.eye_size_ = value * BeautyRatio.BEAUTY_FACE_TYPE_BIG_EYES_RATIO
		}
	}

	private fun getBigEyes(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.eye_size_ / BeautyRatio.BEAUTY_FACE_TYPE_BIG_EYES_RATIO
		} else {
			0f
		}
	}

	private fun changeEyeHeight(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.eyeHeight = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_HEIGHT_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.eyeHeight = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_HEIGHT_RATIO
		}
	}

	private fun getEyeHeight(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.eyeHeight / BeautyRatio.BEAUTY_FACE_TYPE_EYE_HEIGHT_RATIO
		} else {
			0f
		}
	}

	private fun changeEyeTilt(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.eye_tilt_ratio_ = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_ANGLE_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.eye_tilt_ratio_ = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_ANGLE_RATIO
		}
	}

	private fun getEyeTilt(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.eye_tilt_ratio_ / BeautyRatio.BEAUTY_FACE_TYPE_EYE_ANGLE_RATIO
		} else {
			0f
		}
	}

	private fun changeEyeDistance(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.eye_distance_ = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_DISTANCE_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.eye_distance_ = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_DISTANCE_RATIO
		}
	}

	private fun getEyeDistance(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.eye_distance_ / BeautyRatio.BEAUTY_FACE_TYPE_EYE_DISTANCE_RATIO
		} else {
			0f
		}
	}

	private fun changeEyeBag(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.eyesAreaAmount = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_BAG_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.eyesAreaAmount = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_BAG_RATIO
		}
	}

	private fun getEyeBag(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.eyesAreaAmount / BeautyRatio.BEAUTY_FACE_TYPE_EYE_BAG_RATIO
		} else {
			0f
		}
	}

	private fun changeEyeLids(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.eye_lids = value * BeautyRatio.BEAUTY_FACE_TYPE_EYES_LIDS
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.eye_lids = value * BeautyRatio.BEAUTY_FACE_TYPE_EYES_LIDS
		}
	}

	private fun getEyeLids(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.eye_lids / BeautyRatio.BEAUTY_FACE_TYPE_EYES_LIDS
		} else {
			0f
		}
	}

	private fun changeNoseLift(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.nose_lift_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_HEIGHT_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.nose_lift_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_HEIGHT_RATIO
		}
	}

	private fun getNoseLift(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.nose_lift_ / BeautyRatio.BEAUTY_FACE_TYPE_NOSE_HEIGHT_RATIO
		} else {
			0f
		}
	}

	private fun changeNoseSize(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.nose_size_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_SIZE_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.nose_size_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_SIZE_RATIO
		}
	}

	private fun getNoseSize(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.nose_size_ / BeautyRatio.BEAUTY_FACE_TYPE_NOSE_SIZE_RATIO
		} else {
			0f
		}
	}

	private fun changeNoseWidth(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.nose_width_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_WIDTH_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.nose_width_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_WIDTH_RATIO
		}
	}

	private fun getNoseWidth(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.nose_width_ / BeautyRatio.BEAUTY_FACE_TYPE_NOSE_WIDTH_RATIO
		} else {
			0f
		}
	}

	private fun changeNoseBridgeWidth(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.nose_ridge_width_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_BRIDGE_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.nose_ridge_width_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_BRIDGE_RATIO
		}
	}

	private fun getNoseRidgeWidth(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.nose_ridge_width_ / BeautyRatio.BEAUTY_FACE_TYPE_NOSE_BRIDGE_RATIO
		} else {
			0f
		}
	}

	private fun changeNoseTipSize(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.nose_tip_size_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_POINT_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.nose_tip_size_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_POINT_RATIO
		}
	}

	private fun getNoseTipSize(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.nose_tip_size_ / BeautyRatio.BEAUTY_FACE_TYPE_NOSE_POINT_RATIO
		} else {
			0f
		}
	}

	private fun changeLipThickness(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.lip_thickness_ = value * BeautyRatio.BEAUTY_FACE_TYPE_LIP_THICKNESS_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.lip_thickness_ = value * BeautyRatio.BEAUTY_FACE_TYPE_LIP_THICKNESS_RATIO
		}
	}

	private fun getLipThickness(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.lip_thickness_ / BeautyRatio.BEAUTY_FACE_TYPE_LIP_THICKNESS_RATIO
		} else {
			0f
		}
	}

	private fun changeLipSize(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.lip_size_ = value * BeautyRatio.BEAUTY_FACE_TYPE_LIP_SIZE_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.lip_size_ = value * BeautyRatio.BEAUTY_FACE_TYPE_LIP_SIZE_RATIO
		}
	}

	private fun getLipSize(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.lip_size_ / BeautyRatio.BEAUTY_FACE_TYPE_LIP_SIZE_RATIO
		} else {
			0f
		}
	}

	/**
	 * No matching getter exists for teeth_whiten or eyeSparkle; their values are only written.
	 */
	private fun changeTeethWhiten(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.teeth_whiten = value * BeautyRatio.BEAUTY_FACE_TYPE_TEETH_WHITEN_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.teeth_whiten = value * BeautyRatio.BEAUTY_FACE_TYPE_TEETH_WHITEN_RATIO
		}
	}

	private fun changeEyeSparkle(id: String, value: Float) {
		changeToCustom(id)
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.eyeSparkle = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_SPARKLE_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.eyeSparkle = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_SPARKLE_RATIO
		}
	}

	/**
	 * Like changeSkin, this writes both maps directly with its ratio.
	 */
	private fun changeFaceIllumination(id: String, value: Float) {
		if (mFilterMap.containsKey(id)) {
			mFilterMap[id]!!.xCameraWarpLevelParams.faceIllumination = value * BeautyRatio.BEAUTY_FACE_TYPE_FACE_ILLUMINATION_RATIO
		}
		if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.faceIllumination = value * BeautyRatio.BEAUTY_FACE_TYPE_FACE_ILLUMINATION_RATIO
		}
	}

	/**
	 * Reads the cache, so the value survives clearFilterMap; the result is progress/100 for the
	 * slider that set it.
	 */
	private fun getFaceIllumination(id: String): Float {
		return if (mCacheFilterMap.containsKey(id)) {
			mCacheFilterMap[id]!!.xCameraWarpLevelParams.faceIllumination / BeautyRatio.BEAUTY_FACE_TYPE_FACE_ILLUMINATION_RATIO
		} else {
			0f
		}
	}

	private fun changeToCustom(id: String) {

	}

}
