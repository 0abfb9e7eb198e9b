/*
 * Bit flags, one per feature, that DokiFilter tests with a bitwise and to pick the filters it
 * chains.
 */
package com.talvetra.doki.manager

class DokiOptions {

    companion object {

        const val NIL = 0

        /**
         * 美妆
         */
        const val MAKE_UP = 1 shl 0

        /**
         * 美型
         */
        const val FACE_WARP = 1 shl 1

        /**
         * 美肤: 磨皮
         */
        const val SKIN_SMOOTH = 1 shl 2

        /**
         * 美肤: 美白
         */
        const val SKIN_WHITENING = 1 shl 3

        /**
         * 图像调节: 饱和度, 清晰度, 对比度
         */
        const val IMAGE_ADJUST = 1 shl 4

        /**
         * 背景虚化
         */
        const val BACKGROUND_BLUR = 1 shl 5

        /**
         * Sum of the six bits, 1+2+4+8+16+32 = 63; NIL (0) selects none, which gives a
         * pass-through chain.
         */
        const val ALL = MAKE_UP or FACE_WARP or SKIN_SMOOTH or SKIN_WHITENING or IMAGE_ADJUST or BACKGROUND_BLUR
    }
}
