/*
 * Implemented by filters that DokiFilter gives its background-blur config on face-detection
 * updates.
 */
package com.talvetra.doki.filter.basic

import com.talvetra.doki.config.IBackgroundBlurConfig

interface BackgroundBlurInterface {

    fun setBackgroundBlurConfig(config : IBackgroundBlurConfig)
}
