/*
 * Group filter that sends frames through a pass-through NormalFilter and lazily runs a subclass's
 * initDetail. Initialization runs on the first texture after construction or after a mode change.
 * Each newTextureReady copies the source size, calls initDetail again until it returns true, then
 * forwards the texture to the group.
 */
package com.talvetra.doki.filter.basic

import com.core.glcore.cv.FaceDetectInterface
import project.android.imageprocessing.filter.BasicFilter
import project.android.imageprocessing.filter.BasicGroupEffectFilter
import project.android.imageprocessing.filter.colour.NormalFilter
import project.android.imageprocessing.input.GLTextureOutputRenderer

abstract class AbsEffectDetailFilter(type:String, multi:Boolean): BasicGroupEffectFilter(), FaceDetectInterface {

    protected val mNormalFilter:NormalFilter by lazy {
        NormalFilter()
    }

    protected var mCurrentFilter:BasicFilter? = null
    protected var isMulti:Boolean = false
    protected var isInit:Boolean = false
    protected var mCurrentMode = ""
    private var mCurrentType = ""
    
    
    init {
        mCurrentType = type
        isMulti = multi

        // This runs from init, so an override executes before the subclass's own property
        // initializers.
        addNormalFilter()
    }
    
    
    open fun changeMode(mode: String) {
        mCurrentMode = mode
        // Clearing isInit makes the next newTextureReady call initDetail again for the new mode.
        isInit = false
    }

    protected open fun addNormalFilter() {
        mNormalFilter.addTarget(this)
        registerInitialFilter(mNormalFilter)
        registerTerminalFilter(mNormalFilter)
        mCurrentFilter = mNormalFilter
    }

    protected fun removeNormalFilter() {
        mNormalFilter.removeTarget(this)
        removeInitialFilter(mNormalFilter)
        removeTerminalFilter(mNormalFilter)
        registerFilter(mNormalFilter)
    }


    private fun initSource() {
        isInit = initDetail()
    }

    abstract fun initDetail():Boolean

    override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
        // A null source gives a size of 0.
        width = source?.width ?: 0
        height = source?.height ?: 0

        if (!isInit){
            initSource()
        }
        super.newTextureReady(texture, source, newData)
    }

}
