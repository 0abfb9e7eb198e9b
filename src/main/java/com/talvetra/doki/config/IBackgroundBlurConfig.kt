package com.talvetra.doki.config

/**
 * Both properties are mutable, and this interface enforces no range or allowed values.
 */
interface IBackgroundBlurConfig {

    var blurMode: String

    var blurIntensity: Float
}
