package com.talvetra.doki.media.entity

/**
 * com.talvetra.doki.media.entity
 *
 * @Description 美化效果的ID，脸部配置，滤镜配置等
 *
 */
object BeautyFaceID {

    //空
    val NONE = ""
    //皮肤美肤
    val SKIN = "skin"
    //肤色
    val SKIN_COLOR = "skin_color"
    //法令纹
    val NASOLABIAL_FOLDS = "nasolabial_folds"

    //脸部

    //瘦脸
    val THIN_FACE = "thin_face"

    //削脸
    val JAW_SHAPE = "jaw_shape"

    //拉伸脸型
    val FACE_WIDTH = "face_width"

    //下巴长度
    val CHIN_LENGTH = "chin_length"

    //额头
    val FOREHEAD = "forehead"

    //方圆脸
    val SHORTEN_FACE = "shorten_face"

    //眼部
    //眼部明暗度
    val EYE_SPARKLE = "eye_sparkle"

    //眼睛大小
    val BIG_EYE = "big_eye"

    //眼睛高度
    val EYE_HEIGHT = "eye_height"

    //眼睛角度
    val EYE_TILT = "eye_tilt"

    //眼睛间距
    val EYE_DISTANCE = "eye_distance"

    //眼袋调节
    val SKIN_SMOOTHING_EYES = "skin_smoothing_eyes"

    //眼睛明暗增加
    val SKIN_SMOOTHING_EYES_LIDS = "skin_smoothing_eyes_lids"

    //鼻子
    //鼻子高度
    val NOSE_LIFT = "nose_lift"

    //鼻子大小
    val NOSE_SIZE = "nose_size"

    //鼻子宽度
    val NOSE_WIDTH = "nose_width"

    //鼻梁宽
    val NOSE_RIDGE_WIDTH = "nose_ridge_width"

    //鼻头大小
    val NOSE_TIP_SIZE = "nose_tip_size"

    //嘴部
    //嘴唇厚度
    val LIP_THICKNESS = "lip_thickness"

    //嘴唇大小
    val MOUTH_SIZE = "mouth_size"

    //美牙
    val TEETH_WHITEN = "teeth_whiten"

    //补光调节
    val FACE_ILLUMINATION = "face_illumination"
}
