/*
 * Collects option bits and optional config objects through chained setters; build() then fills
 * missing configs with the default implementations and constructs DokiFilter from this builder.
 */
package com.talvetra.doki.manager

import com.talvetra.doki.config.BackgroundBlurConfig
import com.talvetra.doki.config.FaceWarpConfig
import com.talvetra.doki.config.IBackgroundBlurConfig
import com.talvetra.doki.config.IFaceWarpConfig
import com.talvetra.doki.config.IMakeupConfig
import com.talvetra.doki.config.IQualityConfig
import com.talvetra.doki.config.MakeupConfig
import com.talvetra.doki.config.QualityConfig

/**
 * 美颜滤镜构造类
 */
class DokiFilterBuilder {

    /**
     * Defaults to all six features; openFilterOptions replaces the mask rather than adding bits.
     */
    var options = DokiOptions.ALL // 滤镜选项
        private set

    var faceWarpConfig: IFaceWarpConfig? = null
        private set

    var qualityAdjustConfig: IQualityConfig? = null
        private set

    var backgroundBlurConfig: IBackgroundBlurConfig? = null
        private set

    var makeupConfig: IMakeupConfig? = null
        private set

    /**
     * @see DokiOptions
     */
    fun openFilterOptions(@DokiOption options: Int): DokiFilterBuilder {
        // Example: MAKE_UP or IMAGE_ADJUST is 1 or 16 = 17, giving a chain of makeup then quality
        // adjust.
        this.options = options
        return this
    }

    fun setFaceWarpConfig(config: IFaceWarpConfig): DokiFilterBuilder {
        this.faceWarpConfig = config
        return this
    }

    fun setQualityConfig(config: IQualityConfig): DokiFilterBuilder {
        this.qualityAdjustConfig = config
        return this
    }

    fun setBackgroundBlurConfig(config: IBackgroundBlurConfig): DokiFilterBuilder {
        this.backgroundBlurConfig = config
        return this
    }

    fun setMakeupConfig(config: IMakeupConfig): DokiFilterBuilder {
        this.makeupConfig = config
        return this
    }

    /**
     * Defaults are written into this builder's fields, so building again reuses the same config
     * objects, and both filters share them.
     */
    fun build(): DokiFilter {

        if (faceWarpConfig == null) {
            faceWarpConfig = FaceWarpConfig()
        }

        if (qualityAdjustConfig == null) {
            qualityAdjustConfig = QualityConfig()
        }

        if (backgroundBlurConfig == null) {
            backgroundBlurConfig = BackgroundBlurConfig()
        }

        if (makeupConfig == null) {
            makeupConfig = MakeupConfig()
        }
        // The filter reads every field from this builder during construction, so all configs must
        // be non-null here.
        return DokiFilter(builder = this)
    }

}
