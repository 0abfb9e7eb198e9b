/*
 * String identifiers for makeup detail items: a remove entry, then blush, face shadows, lips, eye
 * items, pupil and eyebrow.
 */
package com.talvetra.doki.media.constant

object MakeupDetailID {
    val REMOVE = "remove"
    val BLUSH = "blush"
    val FACE_SHADOWS = "face_shadows"
    val LIPS_2 = "lips_2"
    val EYE_SPARKLE = "eye_sparkle"
    val EYE_SHADOW = "eye_shadow"
    val PUPIL = "pupil"
    val EYE_BROW = "eye_brow"
    val EYE_LIDS = "eye_lids"
}
