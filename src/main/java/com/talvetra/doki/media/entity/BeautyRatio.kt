/*
 * Holds one mutable Float per beauty-face effect named in the comments, from skin smoothing to
 * face lighting, all in a single shared object. Most start at 1f, while mandible (0.7f), face lift
 * (0.8f), lip thickness (0.8f) and eye angle (0.5f) start lower. Each is a var, so a change made
 * anywhere is seen by every reader.
 */
package com.talvetra.doki.media.entity

/**
 * A Kotlin object has exactly one instance, created on first access, and nothing here restores
 * these starting values once they are changed.
 */
object BeautyRatio {
    // 美颜磨皮比例
    var BEAUTY_FACE_TYPE_DERMABRASION_RATIO = 1f
    //美颜美白比例
    var BEAUTY_FACE_TYPE_WHITENING_RATIO =  1f
    // 美颜法令纹比例
    var BEAUTY_FACE_TYPE_NASOLABIAL_FOLDS_RATIO =  1f
    //美颜下颌骨比例
    var BEAUTY_FACE_TYPE_MANDIBLE_RATIO = 0.7f
    //美颜瘦脸比例
    var BEAUTY_FACE_TYPE_FACE_CUT_RATIO = 1f
    // 美颜下巴比例
    var BEAUTY_FACE_TYPE_CHIN_RATIO =  1f
    // 美颜额头比例
    var BEAUTY_FACE_TYPE_FOREHEAD_RATIO =1f
    //美颜短脸比例
    var BEAUTY_FACE_TYPE_SHORTEN_FACE_RATIO = 1f
    /**
     * Unlike the short-face and big-eye entries on either side of it, this one starts below 1, at
     * 0.8f.
     */
    var BEAUTY_FACE_TYPE_FACE_LIFT_RATIO =  0.8f
    //美颜大眼比例
    var BEAUTY_FACE_TYPE_BIG_EYES_RATIO =  1f
    // 美颜眼睛高度 比例
    var BEAUTY_FACE_TYPE_EYE_HEIGHT_RATIO =  1f
    // 美颜眼睛倾角 比例
    var BEAUTY_FACE_TYPE_EYE_ANGLE_RATIO =  0.5f
    // 美颜眼睛间距 比例
    var BEAUTY_FACE_TYPE_EYE_DISTANCE_RATIO =  1f
    //眼袋
    var BEAUTY_FACE_TYPE_EYE_BAG_RATIO = 1f
    //眼皮
    var BEAUTY_FACE_TYPE_EYES_LIDS = 1f
    //鼻子高度
    var BEAUTY_FACE_TYPE_NOSE_HEIGHT_RATIO = 1f
    //鼻子大小
    var BEAUTY_FACE_TYPE_NOSE_SIZE_RATIO = 1f
    //美颜鼻子-细鼻翼 比例
    var BEAUTY_FACE_TYPE_NOSE_WIDTH_RATIO =  1f
    //美颜鼻子-鼻梁
    var BEAUTY_FACE_TYPE_NOSE_BRIDGE_RATIO = 1f
    //鼻尖比例
    var BEAUTY_FACE_TYPE_NOSE_POINT_RATIO = 1f
    //唇厚比例
    var BEAUTY_FACE_TYPE_LIP_THICKNESS_RATIO = 0.8f
    //唇部大小
    var BEAUTY_FACE_TYPE_LIP_SIZE_RATIO = 1f
    //牙齿美白比例
    var BEAUTY_FACE_TYPE_TEETH_WHITEN_RATIO = 1f
    //亮眼比例
    var BEAUTY_FACE_TYPE_EYE_SPARKLE_RATIO = 1f
    //面部光照比例
    var BEAUTY_FACE_TYPE_FACE_ILLUMINATION_RATIO = 1f
}
