/*
 * String keys for makeup style types, plus a default child age.
 */
package com.talvetra.doki.media.constant

object MakeupStyle {
    // 脸颊融合妆容
    val MAKEUP_TYPE_FACE_BLEND = "makeup_type_blend"

    // 唇釉，口红
    val MAKEUP_TYPE_LIP_STICK = "makeup_type_lip_stick"

    // 眼部融合妆容
    val MAKEUP_TYPE_EYE_BLEND = "makeup_type_eye_blend"

    // 眉毛
    val MAKEUP_TYPE_EYE_BROW = "makeup_type_eye_brow"

    // 亮片贴纸
    val MAKEUP_TYPE_EYE_SPARKLE = "make_type_eye_sparkle"

    // 鼻影妆容
    val MAKEUP_TYPE_SHADOW_BLEND = "makeup_type_shadow_blend"

    // 美瞳
    val MAKEUP_TYPE_PUPIL = "makeup_type_pupil"

    /**
     * The one Int member here; every other value is a string style key.
     */
    val DEFAULT_CHILD_AGE = 10
}
