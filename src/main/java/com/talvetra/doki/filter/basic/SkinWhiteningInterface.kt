/*
 * DokiFilter calls setIntensity with the face-warp SKIN_COLOR value on face-detection updates.
 */
package com.talvetra.doki.filter.basic

interface SkinWhiteningInterface {

    fun setIntensity(intensity: Float)
}
