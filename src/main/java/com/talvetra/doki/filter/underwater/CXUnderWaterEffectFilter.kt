/*
 * Switches on an underwater look when the options folder holds an overlay.png. initDetail builds
 * that path from the options, hands it to the shared UnderWaterFilter as its mask, and wires that
 * filter in as both the initial and the terminal filter. If the normal filter was current, it is
 * detached first. Detection data passed to setMMCVInfo is ignored.
 */
package com.talvetra.doki.filter.underwater

import android.text.TextUtils

import com.core.glcore.cv.MMCVInfo
import com.core.glcore.util.FileUtil
import com.talvetra.doki.filter.basic.AbsEffectDetailFilter

import java.io.File

import project.android.imageprocessing.model.FilterOptions

class CXUnderWaterEffectFilter : AbsEffectDetailFilter("under_water", false) {

    val mUnderWaterFilter: UnderWaterFilter by lazy { UnderWaterFilter() }

    private fun addUnderWaterFilter() {
        // A current normal filter is detached first. If the underwater filter is already current,
        // the early return stops this from being added as its target twice and registered twice.
        if(mCurrentFilter == mNormalFilter) {
            removeNormalFilter()
        } else if(mCurrentFilter == mUnderWaterFilter) {
            return
        }
        mUnderWaterFilter.addTarget(this)
        registerInitialFilter(mUnderWaterFilter)
        registerTerminalFilter(mUnderWaterFilter)
        mCurrentFilter = mUnderWaterFilter
    }

    /**
     * Reverses the three registrations made in addUnderWaterFilter.
     */
    private fun removeUnderWaterFilter() {
        mUnderWaterFilter.removeTarget(this)
        removeInitialFilter(mUnderWaterFilter)
        removeTerminalFilter(mUnderWaterFilter)
    }

    override fun setFilterOptions(options: FilterOptions?) {
        super.setFilterOptions(options)
    }

    override fun setMMCVInfo(mmcvInfo: MMCVInfo?) {
    }

    override fun initDetail(): Boolean {
        // Example: folder "/x/fx" gives "/x/fx/overlay.png". A null or empty folder, or a missing
        // file, returns false and leaves the chain unchanged.
        if(mOptions != null && !TextUtils.isEmpty(mOptions!!.folder)) {
            val filePath = mOptions!!.folder + File.separator + "overlay.png"
            if(FileUtil.exist(filePath)) {
                // This has to be set before frames arrive, because UnderWaterFilter reads the path
                // only when it loads the mask lazily in newTextureReady.
                mUnderWaterFilter.mMaskPath = filePath
                addUnderWaterFilter()
                return true
            }
        }
        return false
    }
}
