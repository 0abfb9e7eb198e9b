/*
 * Contract for setting and reading a background blur mode string and intensity.
 */
package com.talvetra.doki.config

interface IBackgroundBlurConfig {

    fun setBlurMode(mode: String)
    fun getBlurMode(): String

    fun setBlurIntensity(intensity: Float)
    fun getBlurIntensity(): Float
}
