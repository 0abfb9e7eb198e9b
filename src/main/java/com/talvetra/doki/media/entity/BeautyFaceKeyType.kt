package com.talvetra.doki.media.entity

/**
 * com.talvetra.doki.media.entity
 *
 * @Description 美颜所有key类型
 */
object BeautyFaceKeyType {
    //磨皮
    public val BEAUTY_FACE_TYPE_DERMABRASION_KEY = "overallSkinSmoothingAmount"

    //美白
    public val BEAUTY_FACE_TYPE_WHITENING_KEY = "colorEnhancementAmount"

    //瘦下颚
    public val BEAUTY_FACE_TYPE_MANDIBLE_KEY = "faceAdjustments.thinFace"

    //瘦颧骨
    public val BEAUTY_FACE_TYPE_FACE_CUT_KEY = "faceAdjustments.jawShape"

    //下巴
    public val BEAUTY_FACE_TYPE_CHIN_KEY = "faceAdjustments.chinLength"

    //额高
    public val BEAUTY_FACE_TYPE_FOREHEAD_KEY = "faceAdjustments.forehead"

    //方圆脸
    public val BEAUTY_FACE_TYPE_SHORTEN_FACE_KEY = "faceAdjustments.shortenFace"

    //脸型
    public val BEAUTY_FACE_TYPE_FACE_LIFT_KEY = "faceAdjustments.faceWidth"

    //大眼
    public val BEAUTY_FACE_TYPE_BIG_EYES_KEY = "faceAdjustments.eyeSize"

    // 眼角
    public val BEAUTY_FACE_TYPE_EYE_ANGLE_KEY = "faceAdjustments.eyeTilt"

    // 眼间距
    public val BEAUTY_FACE_TYPE_EYE_DISTANCE_KEY = "faceAdjustments.eyeDistance"

    // 卧蚕
    public val BEAUTY_FACE_TYPE_EYE_LIDS_KEY = "plumpLowerEyelidsAmount"

    // 眼袋
    public val BEAUTY_FACE_TYPE_EYE_BAG_KEY = "eyesAreaAmount"

    // 鼻高
    public val BEAUTY_FACE_TYPE_NOSE_HEIGHT_KEY = "faceAdjustments.noseLift"

    // 鼻子大小
    public val BEAUTY_FACE_TYPE_NOSE_SIZE_KEY = "faceAdjustments.noseSize"

    // 鼻翼
    public val BEAUTY_FACE_TYPE_NOSE_WIDTH_KEY = "faceAdjustments.noseWidth"

    // 鼻梁
    public val BEAUTY_FACE_TYPE_NOSE_BRIDGE_KEY = "faceAdjustments.noseRidgeWidth"

    //鼻头
    public val BEAUTY_FACE_TYPE_NOSE_POINT_KEY = "faceAdjustments.noseTipSize"

    // 嘴唇厚度
    public val BEAUTY_FACE_TYPE_LIP_THICKNESS_KEY = "faceAdjustments.lipThickness"

    //嘴唇大小
    public val BEAUTY_FACE_TYPE_LIP_SIZE_KEY = "faceAdjustments.mouthSize"

    // 美牙
    public val BEAUTY_FACE_TYPE_TOOTH_KEY = "teethWhitenSettings.amount"
}
