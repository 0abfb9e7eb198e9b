/*
 * Keeps one FaceBeautyParams object as the single store of face-retouch settings. It translates
 * between intensities keyed by BeautyFaceID strings and the scaled values held in that object.
 * Writes go through changeFaceWarpValue, which picks a private setter that multiplies the
 * intensity by a per-feature BeautyRatio constant. Reads go through getFaceWarpValue, which picks
 * the matching getter that divides by the same constant. clearFaceWarp resets the shared object in
 * place, and transformFaceWarpConfig hands out that same object, so whoever renders with it sees
 * every later change and reset without asking again.
 */
package com.talvetra.doki.config

import com.talvetra.doki.media.entity.BeautyFaceID
import com.talvetra.doki.media.entity.BeautyRatio
import com.talvetra.doki.media.entity.FaceBeautyParams

/**
 * Each instance starts with its own freshly constructed FaceBeautyParams, so settings are kept per
 * instance.
 */
class FaceWarpConfig : IFaceWarpConfig {

    /**
     * The one params object this class reads and writes. The private setter stops code outside the
     * class from replacing it, so references obtained earlier stay current. Its contents can still
     * be mutated by anyone holding the reference.
     */
    var mFaceBeautyParams: FaceBeautyParams = FaceBeautyParams()
        private set

    /**
     * Routes an intensity to the setter for the given feature id by comparing the id with each
     * BeautyFaceID constant in turn, using string equality rather than identity. The first
     * matching branch wins and the rest are skipped. An id matching none of the constants changes
     * nothing and raises no error. The intensity is stored without clamping, so negative or
     * out-of-range values are scaled and kept as given.
     */
    override fun changeFaceWarpValue(id: String, intensity: Float) {
        if (id == BeautyFaceID.SKIN) {
            changeSkinSmooth(intensity)
        } else if (id == BeautyFaceID.SKIN_COLOR) {
            changeSkinWhitening(intensity)
        } else if (id == BeautyFaceID.NASOLABIAL_FOLDS) {
            changeNasolabialFolds(intensity)
        }

        else if (id == BeautyFaceID.THIN_FACE) {
            changeThinFace(intensity)
        } else if (id == BeautyFaceID.JAW_SHAPE) {
            changeJawShape(intensity)
        } else if (id == BeautyFaceID.CHIN_LENGTH) {
            changeChinLength(intensity)
        } else if (id == BeautyFaceID.FOREHEAD) {
            changeForehead(intensity)
        } else if (id == BeautyFaceID.SHORTEN_FACE) {
            changeShortenFace(intensity)
        } else if (id == BeautyFaceID.FACE_WIDTH) {
            changeFaceWidth(intensity)
        }

        else if (id == BeautyFaceID.EYE_SPARKLE) {
            changeEyeSparkle(intensity)
        }else if (id == BeautyFaceID.BIG_EYE) {
            changeBigEyes(intensity)
        } else if (id == BeautyFaceID.EYE_HEIGHT) {
            changeEyeHeight(intensity)
        } else if (id == BeautyFaceID.EYE_TILT) {
            changeEyeTilt(intensity)
        } else if (id == BeautyFaceID.EYE_DISTANCE) {
            changeEyeDistance(intensity)
        } else if (id == BeautyFaceID.SKIN_SMOOTHING_EYES) {
            // SKIN_SMOOTHING_EYES is routed to the eye-bag setter, which writes eyesAreaAmount.
            changeEyeBag(intensity)
        } else if (id == BeautyFaceID.SKIN_SMOOTHING_EYES_LIDS) {
            changeEyeLids(intensity)
        }

        else if (id == BeautyFaceID.NOSE_LIFT) {
            changeNoseLift(intensity)
        } else if (id == BeautyFaceID.NOSE_SIZE) {
            changeNoseSize(intensity)
        } else if (id == BeautyFaceID.NOSE_WIDTH) {
            changeNoseWidth(intensity)
        } else if (id == BeautyFaceID.NOSE_RIDGE_WIDTH) {
            changeNoseBridgeWidth(intensity)
        } else if (id == BeautyFaceID.NOSE_TIP_SIZE) {
            changeNoseTipSize(intensity)
        }

        else if (id == BeautyFaceID.LIP_THICKNESS) {
            changeLipThickness(intensity)
        } else if (id == BeautyFaceID.MOUTH_SIZE) {
            // MOUTH_SIZE is handled by changeLipSize, which writes lip_size_.
            changeLipSize(intensity)
        } else if (id == BeautyFaceID.TEETH_WHITEN) {
            changeTeethWhiten(intensity)
        } else if (id == BeautyFaceID.FACE_ILLUMINATION) {
            changeFaceIllumination(intensity)
        }
    }

    /**
     * Resets the existing params object instead of allocating a new one, so the reference
     * previously returned by transformFaceWarpConfig sees the cleared values. Afterwards,
     * getFaceWarpValue reports whatever reset() leaves in each field, divided by that field's
     * ratio.
     */
    override fun clearFaceWarp() {
        mFaceBeautyParams.reset()
    }

    /**
     * Mirrors the dispatch in changeFaceWarpValue with the same ids in the same order. It returns
     * the stored value divided back by the feature's ratio, so callers get the intensity on the
     * scale they set. A new feature must be added to both chains, or it will be writable but read
     * as 0, or readable but never set.
     */
    override fun getFaceWarpValue(id: String): Float {
        return if (id == BeautyFaceID.SKIN) {
            getSkinSmooth()
        } else if (id == BeautyFaceID.SKIN_COLOR) {
            getSkinWhitening()
        } else if (id == BeautyFaceID.NASOLABIAL_FOLDS) {
            getNasolabialFolds()
        }

        else if (id == BeautyFaceID.THIN_FACE) {
            getThinFace()
        } else if (id == BeautyFaceID.JAW_SHAPE) {
            getJawShape()
        } else if (id == BeautyFaceID.CHIN_LENGTH) {
            getChinLength()
        } else if (id == BeautyFaceID.FOREHEAD) {
            getForehead()
        } else if (id == BeautyFaceID.SHORTEN_FACE) {
            getShortenFace()
        } else if (id == BeautyFaceID.FACE_WIDTH) {
            getFaceWidth()
        }

        else if (id == BeautyFaceID.EYE_SPARKLE) {
            getEyeSparkle()
        }else if (id == BeautyFaceID.BIG_EYE) {
            getBigEyes()
        } else if (id == BeautyFaceID.EYE_HEIGHT) {
            getEyeHeight()
        } else if (id == BeautyFaceID.EYE_TILT) {
            getEyeTilt()
        } else if (id == BeautyFaceID.EYE_DISTANCE) {
            getEyeDistance()
        } else if (id == BeautyFaceID.SKIN_SMOOTHING_EYES) {
            getEyeBag()
        } else if (id == BeautyFaceID.SKIN_SMOOTHING_EYES_LIDS) {
            getEyeLids()
        }

        else if (id == BeautyFaceID.NOSE_LIFT) {
            getNoseLift()
        } else if (id == BeautyFaceID.NOSE_SIZE) {
            getNoseSize()
        } else if (id == BeautyFaceID.NOSE_WIDTH) {
            getNoseWidth()
        } else if (id == BeautyFaceID.NOSE_RIDGE_WIDTH) {
            getNoseRidgeWidth()
        } else if (id == BeautyFaceID.NOSE_TIP_SIZE) {
            getNoseTipSize()
        }

        else if (id == BeautyFaceID.LIP_THICKNESS) {
            getLipThickness()
        } else if (id == BeautyFaceID.MOUTH_SIZE) {
            getLipSize()
        } else if (id == BeautyFaceID.TEETH_WHITEN) {
            getTeethWhiten()
        } else if (id == BeautyFaceID.FACE_ILLUMINATION) {
            getFaceIllumination()
        } else {
            // Unknown ids read as 0, which cannot be told apart from a feature set to 0.
            0.0f
        }
    }

    /**
     * Returns the live params object itself, not a snapshot. Later calls to the change methods or
     * clearFaceWarp show up in it, and edits the caller makes through it show up in
     * getFaceWarpValue.
     */
    override fun transformFaceWarpConfig(): FaceBeautyParams {
        return mFaceBeautyParams
    }


    /**
     * Stores the intensity scaled by the skin-smoothing ratio. For example, with a ratio of 0.8,
     * an intensity of 0.5 is stored as 0.4, and getSkinSmooth returns 0.4 / 0.8 = 0.5. Every
     * change/get pair below follows this multiply-then-divide pattern with its own ratio.
     */
    private fun changeSkinSmooth(value: Float) {
        mFaceBeautyParams.skin_smooth = value *
                BeautyRatio.BEAUTY_FACE_TYPE_DERMABRASION_RATIO
    }

    private fun getSkinSmooth(): Float {
        // The zero check avoids dividing by a zero ratio, which for floats gives NaN or Infinity
        // instead of throwing. With a zero ratio the setter stores 0 for any finite intensity, so
        // 0 is the matching read. Because of float rounding, the value read back can differ in its
        // last bits from the one written.
        return if (BeautyRatio.BEAUTY_FACE_TYPE_DERMABRASION_RATIO != 0.0f) {
            mFaceBeautyParams.skin_smooth /
                    BeautyRatio.BEAUTY_FACE_TYPE_DERMABRASION_RATIO
        } else {
            0.0f
        }
    }

    private fun changeSkinWhitening(value: Float) {
        mFaceBeautyParams.skin_whitening = value *
                BeautyRatio.BEAUTY_FACE_TYPE_WHITENING_RATIO
    }

    private fun getSkinWhitening(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_WHITENING_RATIO != 0.0f) {
            mFaceBeautyParams.skin_whitening /
                    BeautyRatio.BEAUTY_FACE_TYPE_WHITENING_RATIO
        } else {
            0.0f
        }
    }

    private fun changeNasolabialFolds(value: Float) {
        mFaceBeautyParams.nasolabialFoldsAmount = value *
                BeautyRatio.BEAUTY_FACE_TYPE_NASOLABIAL_FOLDS_RATIO
    }

    private fun getNasolabialFolds(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_NASOLABIAL_FOLDS_RATIO != 0.0f) {
            mFaceBeautyParams.nasolabialFoldsAmount /
                    BeautyRatio.BEAUTY_FACE_TYPE_NASOLABIAL_FOLDS_RATIO
        } else { 0.0f }
    }


    private fun changeThinFace(value: Float) {
        // THIN_FACE writes mm_thin_face_ using the mandible ratio, so changing that ratio rescales
        // this feature on both write and read.
        mFaceBeautyParams.mm_thin_face_ = value * BeautyRatio.BEAUTY_FACE_TYPE_MANDIBLE_RATIO
    }

    private fun getThinFace(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_MANDIBLE_RATIO != 0.0f) {
            mFaceBeautyParams.mm_thin_face_ / BeautyRatio.BEAUTY_FACE_TYPE_MANDIBLE_RATIO
        } else { 0.0f }
    }

    private fun changeFaceWidth(value: Float) {
        // FACE_WIDTH is scaled by the face-lift ratio and stored in face_width_.
        mFaceBeautyParams.face_width_ = value * BeautyRatio.BEAUTY_FACE_TYPE_FACE_LIFT_RATIO
    }

    private fun getFaceWidth(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_FACE_LIFT_RATIO != 0.0f) {
            mFaceBeautyParams.face_width_ / BeautyRatio.BEAUTY_FACE_TYPE_FACE_LIFT_RATIO
        } else { 0.0f }
    }

    private fun changeJawShape(value: Float) {
        // JAW_SHAPE is stored in chin_width_ with the face-cut ratio. It is separate from
        // chin_length_, which CHIN_LENGTH sets.
        mFaceBeautyParams.chin_width_ = value * BeautyRatio.BEAUTY_FACE_TYPE_FACE_CUT_RATIO
    }

    private fun getJawShape(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_FACE_CUT_RATIO != 0.0f) {
            mFaceBeautyParams.chin_width_ / BeautyRatio.BEAUTY_FACE_TYPE_FACE_CUT_RATIO
        } else { 0.0f }
    }

    private fun changeChinLength(value: Float) {
        mFaceBeautyParams.chin_length_ = value * BeautyRatio.BEAUTY_FACE_TYPE_CHIN_RATIO
    }

    private fun getChinLength(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_CHIN_RATIO != 0.0f) {
            mFaceBeautyParams.chin_length_ / BeautyRatio.BEAUTY_FACE_TYPE_CHIN_RATIO
        } else { 0.0f }
    }

    private fun changeForehead(value: Float) {
        mFaceBeautyParams.forehead_ud_ = value * BeautyRatio.BEAUTY_FACE_TYPE_FOREHEAD_RATIO
    }

    private fun getForehead(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_FOREHEAD_RATIO != 0.0f) {
            mFaceBeautyParams.forehead_ud_ / BeautyRatio.BEAUTY_FACE_TYPE_FOREHEAD_RATIO
        } else { 0.0f }
    }

    private fun changeShortenFace(value: Float) {
        mFaceBeautyParams.short_face_ = value * BeautyRatio.BEAUTY_FACE_TYPE_SHORTEN_FACE_RATIO
    }

    private fun getShortenFace(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_SHORTEN_FACE_RATIO != 0.0f) {
            mFaceBeautyParams.short_face_ / BeautyRatio.BEAUTY_FACE_TYPE_SHORTEN_FACE_RATIO
        } else { 0.0f }
    }

    private fun changeBigEyes(value: Float) {
        mFaceBeautyParams.eye_size_ = value * BeautyRatio.BEAUTY_FACE_TYPE_BIG_EYES_RATIO
    }

    private fun getBigEyes(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_BIG_EYES_RATIO != 0.0f) {
            mFaceBeautyParams.eye_size_ / BeautyRatio.BEAUTY_FACE_TYPE_BIG_EYES_RATIO
        } else { 0.0f }
    }

    private fun changeEyeHeight(value: Float) {
        mFaceBeautyParams.eyeHeight = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_HEIGHT_RATIO
    }

    private fun getEyeHeight(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_EYE_HEIGHT_RATIO != 0.0f) {
            mFaceBeautyParams.eyeHeight / BeautyRatio.BEAUTY_FACE_TYPE_EYE_HEIGHT_RATIO
        } else { 0.0f }
    }

    private fun changeEyeTilt(value: Float) {
        // EYE_TILT goes through the eye-angle ratio into eye_tilt_ratio_.
        mFaceBeautyParams.eye_tilt_ratio_ = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_ANGLE_RATIO
    }

    private fun getEyeTilt(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_EYE_ANGLE_RATIO != 0.0f) {
            mFaceBeautyParams.eye_tilt_ratio_ / BeautyRatio.BEAUTY_FACE_TYPE_EYE_ANGLE_RATIO
        } else { 0.0f }
    }

    private fun changeEyeDistance(value: Float) {
        mFaceBeautyParams.eye_distance_ = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_DISTANCE_RATIO
    }

    private fun getEyeDistance(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_EYE_DISTANCE_RATIO != 0.0f) {
            mFaceBeautyParams.eye_distance_ / BeautyRatio.BEAUTY_FACE_TYPE_EYE_DISTANCE_RATIO
        } else { 0.0f }
    }

    private fun changeEyeBag(value: Float) {
        // Eye-bag values land in eyesAreaAmount and are reached from the SKIN_SMOOTHING_EYES id.
        mFaceBeautyParams.eyesAreaAmount = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_BAG_RATIO
    }

    private fun getEyeBag(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_EYE_BAG_RATIO != 0.0f) {
            mFaceBeautyParams.eyesAreaAmount / BeautyRatio.BEAUTY_FACE_TYPE_EYE_BAG_RATIO
        } else { 0.0f }
    }

    private fun changeEyeLids(value: Float) {
        // Uses BEAUTY_FACE_TYPE_EYES_LIDS as its ratio, and is reached from the
        // SKIN_SMOOTHING_EYES_LIDS id.
        mFaceBeautyParams.eye_lids = value * BeautyRatio.BEAUTY_FACE_TYPE_EYES_LIDS
    }

    private fun getEyeLids(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_EYES_LIDS != 0.0f) {
            mFaceBeautyParams.eye_lids / BeautyRatio.BEAUTY_FACE_TYPE_EYES_LIDS
        } else { 0.0f }
    }

    private fun changeNoseLift(value: Float) {
        mFaceBeautyParams.nose_lift_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_HEIGHT_RATIO
    }

    private fun getNoseLift(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_NOSE_HEIGHT_RATIO != 0.0f) {
            mFaceBeautyParams.nose_lift_ / BeautyRatio.BEAUTY_FACE_TYPE_NOSE_HEIGHT_RATIO
        } else { 0.0f }
    }

    private fun changeNoseSize(value: Float) {
        mFaceBeautyParams.nose_size_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_SIZE_RATIO
    }

    private fun getNoseSize(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_NOSE_SIZE_RATIO != 0.0f) {
            mFaceBeautyParams.nose_size_ / BeautyRatio.BEAUTY_FACE_TYPE_NOSE_SIZE_RATIO
        } else { 0.0f }
    }

    private fun changeNoseWidth(value: Float) {
        mFaceBeautyParams.nose_width_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_WIDTH_RATIO
    }

    private fun getNoseWidth(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_NOSE_WIDTH_RATIO != 0.0f) {
            mFaceBeautyParams.nose_width_ / BeautyRatio.BEAUTY_FACE_TYPE_NOSE_WIDTH_RATIO
        } else { 0.0f }
    }

    private fun changeNoseBridgeWidth(value: Float) {
        // NOSE_RIDGE_WIDTH uses the nose-bridge ratio. The setter is changeNoseBridgeWidth while
        // the getter is getNoseRidgeWidth, and both act on nose_ridge_width_.
        mFaceBeautyParams.nose_ridge_width_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_BRIDGE_RATIO
    }

    private fun getNoseRidgeWidth(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_NOSE_BRIDGE_RATIO != 0.0f) {
            mFaceBeautyParams.nose_ridge_width_ / BeautyRatio.BEAUTY_FACE_TYPE_NOSE_BRIDGE_RATIO
        } else { 0.0f }
    }

    private fun changeNoseTipSize(value: Float) {
        // NOSE_TIP_SIZE is scaled by the nose-point ratio.
        mFaceBeautyParams.nose_tip_size_ = value * BeautyRatio.BEAUTY_FACE_TYPE_NOSE_POINT_RATIO
    }

    private fun getNoseTipSize(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_NOSE_POINT_RATIO != 0.0f) {
            mFaceBeautyParams.nose_tip_size_ / BeautyRatio.BEAUTY_FACE_TYPE_NOSE_POINT_RATIO
        } else { 0.0f }
    }

    private fun changeLipThickness(value: Float) {
        mFaceBeautyParams.lip_thickness_ = value * BeautyRatio.BEAUTY_FACE_TYPE_LIP_THICKNESS_RATIO
    }

    private fun getLipThickness(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_LIP_THICKNESS_RATIO != 0.0f) {
            mFaceBeautyParams.lip_thickness_ / BeautyRatio.BEAUTY_FACE_TYPE_LIP_THICKNESS_RATIO
        } else { 0.0f }
    }

    private fun changeLipSize(value: Float) {
        // MOUTH_SIZE values are kept in lip_size_, independent of lip_thickness_.
        mFaceBeautyParams.lip_size_ = value * BeautyRatio.BEAUTY_FACE_TYPE_LIP_SIZE_RATIO
    }

    private fun getLipSize(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_LIP_SIZE_RATIO != 0.0f) {
            mFaceBeautyParams.lip_size_ / BeautyRatio.BEAUTY_FACE_TYPE_LIP_SIZE_RATIO
        } else { 0.0f }
    }

    private fun changeTeethWhiten(value: Float) {
        mFaceBeautyParams.teeth_whiten = value * BeautyRatio.BEAUTY_FACE_TYPE_TEETH_WHITEN_RATIO
    }

    private fun getTeethWhiten(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_TEETH_WHITEN_RATIO != 0.0f) {
            mFaceBeautyParams.teeth_whiten / BeautyRatio.BEAUTY_FACE_TYPE_TEETH_WHITEN_RATIO
        } else { 0.0f }
    }

    /**
     * Eye sparkle is stored in eyeSparkle with its own ratio, following the same scale-on-write,
     * unscale-on-read rule.
     */
    private fun changeEyeSparkle(value: Float) {
        mFaceBeautyParams.eyeSparkle = value * BeautyRatio.BEAUTY_FACE_TYPE_EYE_SPARKLE_RATIO
    }

    private fun getEyeSparkle(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_EYE_SPARKLE_RATIO != 0.0f) {
            mFaceBeautyParams.eyeSparkle / BeautyRatio.BEAUTY_FACE_TYPE_EYE_SPARKLE_RATIO
        } else { 0.0f }
    }

    /**
     * FACE_ILLUMINATION is the last id checked in both dispatchers, and its value goes to
     * faceIllumination.
     */
    private fun changeFaceIllumination(value: Float) {
        mFaceBeautyParams.faceIllumination = value * BeautyRatio.BEAUTY_FACE_TYPE_FACE_ILLUMINATION_RATIO
    }

    private fun getFaceIllumination(): Float {
        return if (BeautyRatio.BEAUTY_FACE_TYPE_FACE_ILLUMINATION_RATIO != 0.0f) {
            mFaceBeautyParams.faceIllumination / BeautyRatio.BEAUTY_FACE_TYPE_FACE_ILLUMINATION_RATIO
        } else { 0.0f }
    }


}
