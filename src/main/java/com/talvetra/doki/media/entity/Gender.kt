/*
 * Integer gender codes that are stored in FaceParameter.gender.
 */
package com.talvetra.doki.media.entity

object Gender {
    val UNCERTAIN = 0
    val MALE = 1
    val FEMALE = 2
}
