/*
 * Implemented by filters that DokiFilter gives its quality config on face-detection updates.
 */
package com.talvetra.doki.filter.basic

import com.talvetra.doki.config.IQualityConfig

interface QualityAdjustInterface {

    fun setQualityAdjust(config: IQualityConfig)
}
