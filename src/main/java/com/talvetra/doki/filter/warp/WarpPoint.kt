/*
 * Holds a warp point as a nullable source array and a nullable destination array. It compares and
 * hashes them by content, so points with equal coordinates match as set members or map keys.
 */
package com.talvetra.doki.filter.warp

import java.util.Arrays

data class WarpPoint(var srcPoints: FloatArray? = null,
                     var dstPoint: FloatArray? = null) {

    // Arrays are compared by content, not by reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as WarpPoint

        if (!Arrays.equals(srcPoints, other.srcPoints)) return false
        if (!Arrays.equals(dstPoint, other.dstPoint)) return false

        return true
    }

    override fun hashCode(): Int {
        // A null array counts as 0 here.
        var result = srcPoints?.let { Arrays.hashCode(it) } ?: 0
        result = 31 * result + (dstPoint?.let { Arrays.hashCode(it) } ?: 0)
        return result
    }
}
