/*
 * Defines integer codes that separate preview-time beauty processing from capture-time processing.
 */
package com.talvetra.doki.media.constant

object SkinSmoothingType {

    /**
     * 预览的美颜效果
     */
    val TYPE_PREVIEW = 0

    /**
     * 拍照的美颜效果
     */
    val TYPE_CAPTURE = 1
}
