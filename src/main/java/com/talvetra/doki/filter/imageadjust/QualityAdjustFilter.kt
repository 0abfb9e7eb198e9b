/*
 * Turns the inherited image-adjust filter off at saturation 1, sharpening 1 and contrast 0, and
 * otherwise enables it and copies all three values.
 */
package com.talvetra.doki.filter.imageadjust

import com.talvetra.doki.config.IQualityConfig
import com.talvetra.doki.filter.basic.QualityAdjustInterface
import project.android.imageprocessing.filter.processing.ImageAdjustFilter

class QualityAdjustFilter : ImageAdjustFilter(), QualityAdjustInterface {

    override fun setQualityAdjust(config: IQualityConfig) {
        // 默认参数时无需处理, 关闭滤镜
        if (config.saturation == 1f && config.sharpening == 1f && config.contrast == 0f) {
            // Exact float comparison: a contrast of 0.001 already enables the filter.
            setEnable(false)
        } else {
            this.setEnable(true)
            this.setSaturation(config.saturation)
            this.setSharpening(config.sharpening)
            this.setContrast(config.contrast)
        }
    }
}
