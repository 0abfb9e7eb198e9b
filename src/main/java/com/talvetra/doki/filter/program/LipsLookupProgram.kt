/*
 * Supplies BasicProgram, built with the values 3 and 1, with an empty fragment-shader string.
 */
package com.talvetra.doki.filter.program

import com.talvetra.doki.filter.basic.BasicProgram

/**
 * lut 染色
 */
class LipsLookupProgram : BasicProgram(3, 1) {
    override fun getSubFrameShader(): String {
        return ""
    }

    fun setMaskPath(path: String) {

    }

}
