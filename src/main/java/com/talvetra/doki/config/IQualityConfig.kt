/*
 * Saturation, sharpening and contrast values that DokiFilter hands to quality-adjust filters on
 * face updates.
 */
package com.talvetra.doki.config

interface IQualityConfig {

    var saturation: Float

    var sharpening: Float

    var contrast: Float

    fun clearImageAdjust()
}
