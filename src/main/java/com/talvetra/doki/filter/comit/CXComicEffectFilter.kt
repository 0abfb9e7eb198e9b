/*
 * Builds a comic-style image effect as a graph of GPU filter stages that starts at mNormalFilter,
 * in one of two modes. setFilterOptions sets up the colour lookup and picks the mode from the
 * options. initDetail then attaches the ink graph or the comic-town graph for mCurrentMode. Each
 * add method first detaches whichever graph mCurrentFilter marks as attached. It then wires the
 * stages with addTarget, assigns input slots on the two-input stages, and registers the entry,
 * inner and terminal stages; the matching remove method undoes the same edges.
 */
package com.talvetra.doki.filter.comit

import android.text.TextUtils

import com.core.glcore.cv.MMCVInfo
import com.talvetra.doki.filter.CXLookupFilter
import com.talvetra.doki.filter.basic.AbsEffectDetailFilter

import java.io.File

import project.android.imageprocessing.input.GLTextureOutputRenderer
import project.android.imageprocessing.model.FilterOptions

class CXComicEffectFilter : AbsEffectDetailFilter("comic", true) {
    companion object {
        /**
         * These strings are compared with TextUtils.equals in initDetail; setFilterOptions maps
         * options type 0 to MODE_COMIC_TOWN and any other type to MODE_INK.
         */
        const val MODE_INK = "ink"
        const val MODE_COMIC_TOWN = "comic_town"
    }

    /**
     * The edge, blur and quantize stages come in pairs because comic-town mode runs a second such
     * chain after the tone stage; ink mode uses only the first of each pair. Every stage is built
     * lazily on first use.
     */
    private val mComicSobelFilter: ComicSobelFilter by lazy { ComicSobelFilter() }
    private val mComicSobel2Filter: ComicSobelFilter by lazy { ComicSobelFilter() }

    private val mComicBlurFilter: ComicBlurFilter by lazy { ComicBlurFilter() }
    private val mComicBlur2Filter: ComicBlurFilter by lazy { ComicBlurFilter() }

    private val mComicQuanticeFilter: ComicQuanticeFilter by lazy { ComicQuanticeFilter() }
    private val mComicQuantice2Filter: ComicQuanticeFilter by lazy { ComicQuanticeFilter() }

    /**
     * Combine, Combine2 and Combine4 appear in both graphs, while Combine3 is wired only in
     * comic-town mode.
     */
    private val mComicCombineFilter: ComicCombineFilter by lazy { ComicCombineFilter() }
    private val mComicCombine2Filter: ComicCombine2Filter by lazy { ComicCombine2Filter() }
    private val mComicCombine3Filter: ComicCombine3Filter by lazy { ComicCombine3Filter() }
    private val mComicCombine4Filter: ComicCombine4Filter by lazy { ComicCombine4Filter() }

    private val mComicToneFilter: ComicToneFilter by lazy { ComicToneFilter() }
    private val mComicStrokeFilter: ComicStrokeFilter by lazy { ComicStrokeFilter() }

    private val mComicInkFilter: ComicInkFilter by lazy { ComicInkFilter() }

    /**
     * The lookup stage is wired only in the comic-town graph, as its terminal stage; in ink mode
     * its path and intensity are set but it is not connected.
     */
    private val mLookupFilter: CXLookupFilter by lazy { CXLookupFilter() }

    override fun setMMCVInfo(mmcvInfo: MMCVInfo?) {

    }

    override fun setFilterOptions(op: FilterOptions?) {
        super.setFilterOptions(op)
        op?.let {
            // For example, a folder of /x/comic gives /x/comic/lookup.png.
            val lookupImagePath = it.folder + File.separator + "lookup.png"
            if (File(lookupImagePath).exists()) {
                mLookupFilter.setLookupPath(lookupImagePath)
                mLookupFilter.setIntensityValue(1.0f)
                changeMode(if (it.type == 0) MODE_COMIC_TOWN else MODE_INK)
                // Returning here skips the reset to zero intensity below.
                return
            }
        }
        // This is reached when op is null or the lookup file is missing; changeMode is not called
        // then, so the mode stays as it was.
        mLookupFilter.setIntensityValue(0.0f)
    }

    /**
     * Applies the same lookup setup as setFilterOptions, but with a caller-given path and no mode
     * change.
     */
    fun bindLookupPathIfNeed(path: String?) {
        if (path != null && File(path).exists()) {
            mLookupFilter.setLookupPath(path)
            mLookupFilter.setIntensityValue(1.0f)
        } else {
            mLookupFilter.setIntensityValue(0.0f)
        }
    }

    /**
     * mCurrentFilter marks which graph is attached: mNormalFilter means none, mComicStrokeFilter
     * means comic town, and mComicInkFilter means ink is already attached, so a repeat call does
     * nothing. Any other value detaches nothing.
     */
    private fun addComicInkFilter() {
        if (mCurrentFilter == mNormalFilter) {
            removeNormalFilter()
        } else if (mCurrentFilter == mComicStrokeFilter) {
            removeComicTownFilter()
        } else if (mCurrentFilter == mComicInkFilter) {
            return
        }
        /**
         * # 原图 -> 边缘卷积 -> 模糊 -> 量化 -> 合成 -> 合成 -> 合成 -> 水墨
         */
        mNormalFilter.addTarget(mComicSobelFilter) //边缘卷积
        mComicSobelFilter.addTarget(mComicBlurFilter) //模糊
        mComicBlurFilter.addTarget(mComicQuanticeFilter) //量化

        // Each combine stage takes the running image in slot 0 and the quantized edge image in
        // slot 1, so the same edge result is blended in three times in a row.
        mNormalFilter.addTarget(mComicCombineFilter) //合成
        mComicQuanticeFilter.addTarget(mComicCombineFilter)
        mComicCombineFilter.registerFilterLocation(mNormalFilter, 0)
        mComicCombineFilter.registerFilterLocation(mComicQuanticeFilter, 1)

        mComicCombineFilter.addTarget(mComicCombine2Filter) //合成
        mComicQuanticeFilter.addTarget(mComicCombine2Filter)
        mComicCombine2Filter.registerFilterLocation(mComicCombineFilter, 0)
        mComicCombine2Filter.registerFilterLocation(mComicQuanticeFilter, 1)

        mComicCombine2Filter.addTarget(mComicCombine4Filter) //合成
        mComicQuanticeFilter.addTarget(mComicCombine4Filter)
        mComicCombine4Filter.registerFilterLocation(mComicCombine2Filter, 0)
        mComicCombine4Filter.registerFilterLocation(mComicQuanticeFilter, 1)

        mComicCombine4Filter.addTarget(mComicInkFilter) //水墨

        mComicInkFilter.addTarget(this)

        // mNormalFilter is registered as the entry, and the ink stage, whose target is this
        // filter, is registered as the terminal.
        registerInitialFilter(mNormalFilter)
        registerFilter(mComicSobelFilter)
        registerFilter(mComicBlurFilter)
        registerFilter(mComicQuanticeFilter)

        registerFilter(mComicCombineFilter)
        registerFilter(mComicCombine2Filter)
        registerFilter(mComicCombine4Filter)
        registerTerminalFilter(mComicInkFilter)
        // The next add call reads this marker to know what to detach.
        mCurrentFilter = mComicInkFilter
    }

    /**
     * Removes exactly the edges addComicInkFilter added; an edge left in place would keep feeding
     * a stage when the comic-town graph is built. mCurrentFilter is left as it is, and the calling
     * add method overwrites it.
     */
    private fun removeComicInkFilter() {
        mNormalFilter.removeTarget(mComicSobelFilter) //边缘卷积
        mComicSobelFilter.removeTarget(mComicBlurFilter) //模糊
        mComicBlurFilter.removeTarget(mComicQuanticeFilter) //量化

        mNormalFilter.removeTarget(mComicCombineFilter) //合成
        mComicQuanticeFilter.removeTarget(mComicCombineFilter)

        mComicCombineFilter.removeTarget(mComicCombine2Filter) //合成
        mComicQuanticeFilter.removeTarget(mComicCombine2Filter)

        mComicCombine2Filter.removeTarget(mComicCombine4Filter) //合成
        mComicQuanticeFilter.removeTarget(mComicCombine4Filter)

        mComicCombine4Filter.removeTarget(mComicInkFilter) //水墨
        mComicInkFilter.removeTarget(this)

        removeInitialFilter(mNormalFilter)
        removeTerminalFilter(mComicInkFilter)
        // Once their entry and terminal roles are dropped, both stages stay registered as ordinary
        // filters.
        registerFilter(mNormalFilter)
        registerFilter(mComicInkFilter)
    }

    /**
     * A mode other than the two constants attaches nothing but still returns true.
     */
    override fun initDetail(): Boolean {
        if (TextUtils.equals(MODE_INK, mCurrentMode)) {
            addComicInkFilter()
        } else if (TextUtils.equals(MODE_COMIC_TOWN, mCurrentMode)) {
            addComicTownFilter()
        }
        return true
    }

    override fun newTextureReady(textureId: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
        super.newTextureReady(textureId, source, newData)
    }

    /**
     * Uses the same detach logic as addComicInkFilter, with the stroke stage marking that comic
     * town is already attached.
     */
    private fun addComicTownFilter() {
        if (mCurrentFilter == mNormalFilter) {
            removeNormalFilter()
        } else if (mCurrentFilter == mComicStrokeFilter) {
            return
        } else if (mCurrentFilter == mComicInkFilter) {
            removeComicInkFilter()
        }

        mNormalFilter.addTarget(mComicSobelFilter) //边缘卷积
        mComicSobelFilter.addTarget(mComicBlurFilter) //模糊
        mComicBlurFilter.addTarget(mComicQuanticeFilter) //量化

        mNormalFilter.addTarget(mComicCombineFilter) //合成
        mComicQuanticeFilter.addTarget(mComicCombineFilter)
        mComicCombineFilter.registerFilterLocation(mNormalFilter, 0)
        mComicCombineFilter.registerFilterLocation(mComicQuanticeFilter, 1)

        mComicCombineFilter.addTarget(mComicCombine2Filter) //合成
        mComicQuanticeFilter.addTarget(mComicCombine2Filter)
        mComicCombine2Filter.registerFilterLocation(mComicCombineFilter, 0)
        mComicCombine2Filter.registerFilterLocation(mComicQuanticeFilter, 1)

        // Combine2's output fans out both to the tone stage and to Combine4.
        mComicCombine2Filter.addTarget(mComicToneFilter) //色调
        mComicToneFilter.addTarget(mComicSobel2Filter) //边缘卷积
        mComicSobel2Filter.addTarget(mComicBlur2Filter) //模糊
        mComicBlur2Filter.addTarget(mComicQuantice2Filter) //量化

        // Combine3 merges the toned image in slot 0 with its own re-quantized edges in slot 1.
        mComicToneFilter.addTarget(mComicCombine3Filter) //合成
        mComicQuantice2Filter.addTarget(mComicCombine3Filter)
        mComicCombine3Filter.registerFilterLocation(mComicToneFilter, 0)
        mComicCombine3Filter.registerFilterLocation(mComicQuantice2Filter, 1)

        mComicCombine2Filter.addTarget(mComicCombine4Filter) //合成
        mComicQuanticeFilter.addTarget(mComicCombine4Filter)
        mComicCombine4Filter.registerFilterLocation(mComicCombine2Filter, 0)
        mComicCombine4Filter.registerFilterLocation(mComicQuanticeFilter, 1)


        // The stroke stage merges the first-pass result from Combine4 in slot 0 with the toned
        // second pass from Combine3 in slot 1. The lookup stage then colour-maps the result before
        // it reaches this filter.
        mComicCombine4Filter.addTarget(mComicStrokeFilter) //描边
        mComicCombine3Filter.addTarget(mComicStrokeFilter) //描边
        mComicStrokeFilter.registerFilterLocation(mComicCombine4Filter, 0)
        mComicStrokeFilter.registerFilterLocation(mComicCombine3Filter, 1)

        mComicStrokeFilter.addTarget(mLookupFilter)
        mLookupFilter.addTarget(this)

        registerInitialFilter(mNormalFilter)
        registerFilter(mComicSobelFilter)
        registerFilter(mComicBlurFilter)
        registerFilter(mComicQuanticeFilter)

        registerFilter(mComicCombineFilter)
        registerFilter(mComicCombine2Filter)
        registerFilter(mComicToneFilter)
        registerFilter(mComicSobel2Filter)
        registerFilter(mComicBlur2Filter)
        registerFilter(mComicQuantice2Filter)
        registerFilter(mComicCombine3Filter)
        registerFilter(mComicCombine4Filter)

        registerFilter(mComicStrokeFilter)
        registerTerminalFilter(mLookupFilter)
        // The marker is the stroke stage, not the terminal lookup stage, because the add methods
        // test for mComicStrokeFilter to recognise this graph.
        mCurrentFilter = mComicStrokeFilter
    }

    /**
     * Removes every edge that addComicTownFilter added, including both inputs of each two-input
     * stage; only addComicInkFilter calls it.
     */
    private fun removeComicTownFilter() {
        mNormalFilter.removeTarget(mComicSobelFilter) //边缘卷积
        mComicSobelFilter.removeTarget(mComicBlurFilter) //模糊
        mComicBlurFilter.removeTarget(mComicQuanticeFilter) //量化

        mNormalFilter.removeTarget(mComicCombineFilter) //合成
        mComicQuanticeFilter.removeTarget(mComicCombineFilter)

        mComicCombineFilter.removeTarget(mComicCombine2Filter) //合成
        mComicQuanticeFilter.removeTarget(mComicCombine2Filter)

        mComicCombine2Filter.removeTarget(mComicToneFilter) //色调
        mComicToneFilter.removeTarget(mComicSobel2Filter) //边缘卷积
        mComicSobel2Filter.removeTarget(mComicBlur2Filter) //模糊
        mComicBlur2Filter.removeTarget(mComicQuantice2Filter) //量化

        mComicToneFilter.removeTarget(mComicCombine3Filter) //合成
        mComicQuantice2Filter.removeTarget(mComicCombine3Filter)


        mComicCombine2Filter.removeTarget(mComicCombine4Filter) //合成
        mComicQuanticeFilter.removeTarget(mComicCombine4Filter)

        mComicCombine4Filter.removeTarget(mComicStrokeFilter) //描边
        mComicCombine3Filter.removeTarget(mComicStrokeFilter) //描边

        mComicStrokeFilter.removeTarget(mLookupFilter)
        mLookupFilter.removeTarget(this)

        removeInitialFilter(mNormalFilter)
        removeTerminalFilter(mLookupFilter)
        // As in the ink teardown, the former entry and terminal stages stay registered as ordinary
        // filters.
        registerFilter(mNormalFilter)
        registerFilter(mLookupFilter)
    }
}
