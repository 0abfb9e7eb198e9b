package com.talvetra.doki.config

class QualityConfig : IQualityConfig{

    override var saturation: Float = 1f

    override var sharpening: Float = 1f

    override var contrast: Float = 0f

    /**
     * All three go to 0, not to the 1/1/0 defaults, so the adjust filter stays enabled with
     * saturation 0.
     */
    override fun clearImageAdjust() {
        this.saturation = 0f
        this.sharpening = 0f
        this.contrast = 0f
    }
}
