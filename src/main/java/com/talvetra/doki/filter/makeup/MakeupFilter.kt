/*
 * Wraps CXFaceMakeupFilter in a GroupFilter. Frames enter a pass-through NothingFilter, go through
 * faceMakeupFilter and come back to this group, which passes them on. Face data, MMCV info and
 * capture state are forwarded to faceMakeupFilter, which receives only the first face. Filters
 * placed in destoryFilters are destroyed at the start of the next frame, or when the group itself
 * is destroyed.
 */
package com.talvetra.doki.filter.makeup

import android.util.Log

import com.core.glcore.cv.FaceDetectInterface
import com.core.glcore.cv.MMCVInfo
import com.talvetra.doki.filter.NothingFilter
import com.talvetra.doki.filter.basic.MultipleFaceParameterInterface
import com.talvetra.doki.media.entity.FaceParameter
import com.momocv.videoprocessor.VideoInfo

import java.util.LinkedList

import project.android.imageprocessing.filter.GroupFilter
import project.android.imageprocessing.input.GLTextureOutputRenderer

class MakeupFilter : GroupFilter(), FaceDetectInterface, MultipleFaceParameterInterface {
    var normalFilter = NothingFilter()
    var destoryFilters = LinkedList<CXFaceMakeupFilter>()
    var faceMakeupFilter = CXFaceMakeupFilter()
    private var mFaceParameters: MutableCollection<FaceParameter>? = null
    var mmcvInfo: VideoInfo? = null
    override fun setMMCVInfo(mmcvInfo: MMCVInfo?) {
        faceMakeupFilter.setMMCVInfo(mmcvInfo)
    }

    override fun setFaceParameters(multiFace: MutableCollection<FaceParameter>) {
        // An empty collection leaves faceMakeupFilter with its previous face, while the stored
        // list below is still emptied.
        if (multiFace.isNotEmpty()) {
            setFaceFilter(multiFace)
        }
        if (mFaceParameters == null) {
            mFaceParameters = ArrayList()
        }
        // A copy of the faces is kept, so later changes to the caller's collection do not reach
        // it.
        mFaceParameters!!.clear()
        mFaceParameters!!.addAll(multiFace)
    }

    private var isCapturing = false
    fun setIsCapturing(isCapturing: Boolean) {
        this@MakeupFilter.isCapturing = isCapturing
        faceMakeupFilter.setIsCapturing(isCapturing)
    }

    private fun setFaceFilter(multiFace: Collection<FaceParameter>) {
        if (multiFace.isEmpty()) return
        faceMakeupFilter.setFaceParameter(multiFace.elementAt(0))
    }

    init {
        normalFilter.addTarget(faceMakeupFilter)
        faceMakeupFilter.addTarget(this)

        registerInitialFilter(normalFilter)
        registerTerminalFilter(faceMakeupFilter)
        Log.d("MMEdiaSDK", "[MakeupFilter init] create MakeupFilter")
    }

    override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
        // Queued filters are released before this frame is forwarded through the chain, so one
        // queued now is gone by the next frame.
        destoryFilters.map { destoryFilter -> destoryFilter.destroy() }
        destoryFilters.clear()
        super.newTextureReady(texture, source, newData)
    }

    override fun destroy() {
        super.destroy()
        if (destoryFilters.size > 0) {
            destoryFilters.map { destoryFilter -> destoryFilter.destroy() }
            destoryFilters.clear()
        }
        mFaceParameters = null
    }
}
