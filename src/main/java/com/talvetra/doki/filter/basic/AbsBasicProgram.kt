/*
 * Contract for a sized GL program that draws frames and releases itself.
 */
package com.talvetra.doki.filter.basic

interface AbsBasicProgram {
    var width:Int
    var height:Int

    fun setRenderSize(width:Int, height:Int)
    fun drawFrame()
    fun destroy()
    fun isDrawable():Boolean

}
