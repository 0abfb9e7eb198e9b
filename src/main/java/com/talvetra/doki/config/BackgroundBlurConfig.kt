/*
 * Keeps a blur mode and intensity in memory for IBackgroundBlurConfig, where each getter returns
 * whatever its setter last stored.
 */
package com.talvetra.doki.config

class BackgroundBlurConfig :IBackgroundBlurConfig{
    private var blurMode: String = ""
    private var intensity: Float = 0.6f

    override fun setBlurMode(mode: String) {
        blurMode = mode
    }

    override fun getBlurMode(): String {
        return blurMode
    }

    /**
     * The value is stored unchanged, with no clamping.
     */
    override fun setBlurIntensity(intensity: Float) {
        this.intensity = intensity
    }

    override fun getBlurIntensity(): Float {
        return intensity
    }
}
