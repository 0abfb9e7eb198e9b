/*
 * Stores face-shaping intensities by string id; DokiFilter reads them on face updates, including
 * the skin-color value for whitening.
 */
package com.talvetra.doki.config

import com.talvetra.doki.media.entity.FaceBeautyParams

/**
 * 配置美颜参数
 *
 */
interface IFaceWarpConfig {

    fun changeFaceWarpValue(id: String, intensity: Float)

    fun getFaceWarpValue(id: String) : Float

    fun clearFaceWarp()

    /**
     * 将参数转换为人脸美型的shader参数
     *
     */
    fun transformFaceWarpConfig(): FaceBeautyParams
}
