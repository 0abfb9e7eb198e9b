/*
 * Names the strings a layer's metadata type is matched against, mostly borrowed from MakeupStyle,
 * and the one landmarksType value that switches the face mesh.
 */
package com.talvetra.doki.media.entity

import com.talvetra.doki.media.constant.MakeupStyle

/**
 * Values of MakeMetaData.type. They share the MakeupStyle key space, so a layer's type can also
 * key it in MakeUp.layers.
 */
object MetaDataConstants {
    val TYPE_BLEND = MakeupStyle.MAKEUP_TYPE_FACE_BLEND
    val TYPE_FACE_HIGH_LIGHT_SHADOW = MakeupStyle.MAKEUP_TYPE_SHADOW_BLEND
    val TYPE_LIP_STICK = MakeupStyle.MAKEUP_TYPE_LIP_STICK
    val TYPE_EYES_AREA_BLEND = MakeupStyle.MAKEUP_TYPE_EYE_BLEND
    val TYPE_PUPIL = MakeupStyle.MAKEUP_TYPE_PUPIL
    // No MakeupStyle twin
    val TYPE_PUPIL_BLEND = "makeup_type_pupil_blend"

    /**
     * Lowercase, because it is compared with a lowercased landmarksType. It selects the 137-point
     * mesh; any other value selects the 104-point one.
     */
    val LANDMARK_TYPE_FACE = "face"
}
