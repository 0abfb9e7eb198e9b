/*
 * Gives the straight-line distance between two PointF points, so (0, 0) and (3, 4) give 5.
 */
package com.talvetra.doki.media.utils

import android.graphics.PointF
import kotlin.math.sqrt

object MathUtil {

    /**
     * Euclidean distance between two points.
     */
    fun distance(a: PointF, b: PointF): Float {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return sqrt(dx * dx + dy * dy)
    }
}
