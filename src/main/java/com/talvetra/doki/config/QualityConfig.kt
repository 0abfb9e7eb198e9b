package com.talvetra.doki.config

class QualityConfig : IQualityConfig{

    override var saturation: Float = 1f

    override var sharpening: Float = 1f

    override var contrast: Float = 0f

    /**
     * Back to the 1/1/0 defaults, at which the adjust filter turns itself off.
     */
    override fun clearImageAdjust() {
        this.saturation = 1f
        this.sharpening = 1f
        this.contrast = 0f
    }
}
