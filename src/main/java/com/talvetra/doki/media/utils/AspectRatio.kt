/*
 * Holds a ratio as two whole numbers behind a factory, and turns it into a float.
 */
package com.talvetra.doki.media.utils

/**
 * A ratio of long side to short side, e.g. 4:3.
 */
class AspectRatio private constructor(val x: Int, val y: Int) {

    companion object {
        fun of(x: Int, y: Int): AspectRatio {
            return AspectRatio(x, y)
        }
    }

    /**
     * 4:3 gives 1.333, so a 720 short side gives a 960 long side.
     */
    fun toFloat(): Float {
        // x is made a float first, so 4 / 3 does not truncate to 1; a y of 0 gives Infinity.
        return x.toFloat() / y
    }
}
