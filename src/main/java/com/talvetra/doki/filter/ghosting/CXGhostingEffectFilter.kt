/*
 * Switches a layered ghosting effect between a circular variant and two vertical variants. Each
 * variant is built from the same four-stage chain: a shape stage (circle or vertical), then
 * dispersion, then a colour lookup, then a blend stage, which feeds back into this filter.
 * setFilterOptions maps options.type to a mode. initDetail then loads that mode's assets from the
 * options folder and rewires the chain. mCurrentFilter records which first stage is attached, so a
 * rewire first tears down whatever chain is present.
 */
package com.talvetra.doki.filter.ghosting

import android.text.TextUtils

import com.core.glcore.cv.MMCVInfo
import com.talvetra.doki.filter.CXLookupFilter
import com.talvetra.doki.filter.basic.AbsEffectDetailFilter

import java.io.File

import project.android.imageprocessing.filter.BasicFilter
import project.android.imageprocessing.model.FilterOptions
import project.android.imageprocessing.output.GLTextureInputRenderer

class CXGhostingEffectFilter() : AbsEffectDetailFilter("ghosting", true) {
    /**
     * Each stage is created on first use, so an effect that is never initialised builds no shader
     * filters; the dispersion, lookup and blend stages are shared by all three modes.
     */
    private val mGhostingCircleFilter by lazy {
        return@lazy GhostingCircleFilter()
    }

    private val mDispersionFilter by lazy {
        return@lazy DispersionFilter()
    }

    private val mLookupFilter by lazy {
        return@lazy CXLookupFilter()
    }

    private val mGhostingBlendFilter by lazy {
        return@lazy GhostingBlendFilter()
    }

    private val mGhostingVerticalFilter by lazy {
        return@lazy GhostingVerticalFilter()
    }

    /**
     * Besides naming the modes, these strings are the subfolder names under the options folder
     * that initDetail loads from.
     */
    private var MODE_CIRCLE: String = "circle"
    private var MODE_VERTICLE_1: String = "verticle"
    private var MODE_VERTICLE_2: String = "verticle2"

    /**
     * Detaches the currently attached first stage, whether normal or vertical, before wiring the
     * circle chain; if the circle chain is already attached it returns without re-adding targets,
     * so edges are not duplicated.
     */
    private fun addGhostingCircleFilter() {
        if (mCurrentFilter == mNormalFilter) {
            removeNormalFilter()
        } else if (mCurrentFilter == mGhostingVerticalFilter) {
            removeGhostingVerticalFilter()
        } else if (mCurrentFilter == mGhostingCircleFilter) {
            return
        }
        // Edges run from source to sink, ending at this filter, so the blend output becomes this
        // effect's output.
        mGhostingCircleFilter.addTarget(mDispersionFilter)
        mDispersionFilter.addTarget(mLookupFilter)
        mLookupFilter.addTarget(mGhostingBlendFilter)
        mGhostingBlendFilter.addTarget(this)

        // The first and last stages are registered as initial and terminal so frames enter at the
        // shape stage and leave from the blend stage; the middle two are ordinary members.
        registerInitialFilter(mGhostingCircleFilter)
        registerFilter(mDispersionFilter)
        registerFilter(mLookupFilter)
        registerTerminalFilter(mGhostingBlendFilter)
        mCurrentFilter = mGhostingCircleFilter
    }

    /**
     * Unwires the circle chain in the same order it was wired; the caller must then attach a new
     * chain, as addGhostingVerticalFilter does straight after.
     */
    private fun removeGhostingCircleFilter() {
        mGhostingCircleFilter.removeTarget(mDispersionFilter)
        mDispersionFilter.removeTarget(mLookupFilter)
        mLookupFilter.removeTarget(mGhostingBlendFilter)
        mGhostingBlendFilter.removeTarget(this)

        removeInitialFilter(mGhostingCircleFilter)
        removeTerminalFilter(mGhostingBlendFilter)
        // After removal the circle and blend stages stay registered, but only as ordinary filters
        // rather than as entry and exit.
        registerFilter(mGhostingCircleFilter)
        registerFilter(mGhostingBlendFilter)
    }

    /**
     * Mirrors addGhostingCircleFilter with the vertical stage at the front; both vertical modes go
     * through here.
     */
    private fun addGhostingVerticalFilter() {
        if (mCurrentFilter == mNormalFilter) {
            removeNormalFilter()
        } else if (mCurrentFilter == mGhostingCircleFilter) {
            removeGhostingCircleFilter()
        } else if (mCurrentFilter == mGhostingVerticalFilter) {
            return
        }
        mGhostingVerticalFilter.addTarget(mDispersionFilter)
        mDispersionFilter.addTarget(mLookupFilter)
        mLookupFilter.addTarget(mGhostingBlendFilter)
        mGhostingBlendFilter.addTarget(this)

        registerInitialFilter(mGhostingVerticalFilter)
        registerFilter(mDispersionFilter)
        registerFilter(mLookupFilter)
        registerTerminalFilter(mGhostingBlendFilter)
        mCurrentFilter = mGhostingVerticalFilter
    }

    private fun removeGhostingVerticalFilter() {
        mGhostingVerticalFilter.removeTarget(mDispersionFilter)
        mDispersionFilter.removeTarget(mLookupFilter)
        mLookupFilter.removeTarget(mGhostingBlendFilter)
        mGhostingBlendFilter.removeTarget(this)

        removeInitialFilter(mGhostingVerticalFilter)
        removeTerminalFilter(mGhostingBlendFilter)
        registerFilter(mGhostingVerticalFilter)
        registerFilter(mGhostingBlendFilter)
    }

    /**
     * A null options object or an empty folder leaves the mode unchanged; type values other than
     * 0, 1 or 2 also change nothing.
     */
    override fun setFilterOptions(options: FilterOptions?) {
        super.setFilterOptions(options)
        if (options == null || TextUtils.isEmpty(mOptions.folder)) {
            return
        }

        if (options.type == 0) {
            changeMode(MODE_CIRCLE)
        } else if (options.type == 1) {
            changeMode(MODE_VERTICLE_1)
        } else if (options.type == 2) {
            changeMode(MODE_VERTICLE_2)
        }
    }

    /**
     * Returns false only when there are no options or no folder; an unmatched mode still returns
     * true but attaches no chain.
     */
    override fun initDetail(): Boolean {
        if (mOptions == null || TextUtils.isEmpty(mOptions.folder)) {
            return false
        }

        val path = mOptions.folder
        if (TextUtils.equals(mCurrentMode, MODE_CIRCLE)) {
            mGhostingCircleFilter.initSource(path + File.separator + MODE_CIRCLE)
            mLookupFilter.setLookupPath(path + File.separator + MODE_CIRCLE + File.separator + "lookup.png")
            mLookupFilter.setIntensityValue(1f)
            // The circle mode blends with alphas 0.6, 0.4 and 0; both vertical modes use 0.4, 0.8
            // and 0.
            mGhostingBlendFilter.changeAlphas(0.6f, 0.4f, 0f)
            mGhostingBlendFilter.initSource(path + File.separator + MODE_CIRCLE)
            addGhostingCircleFilter()
        } else if (TextUtils.equals(mCurrentMode, MODE_VERTICLE_1)) {
            mGhostingVerticalFilter.initSource(path + File.separator + MODE_VERTICLE_1)
            mLookupFilter.setLookupPath(path + File.separator + MODE_VERTICLE_1 + File.separator + "lookup1.png")
            mLookupFilter.setIntensityValue(1f)
            mGhostingBlendFilter.changeAlphas(0.4f, 0.8f, 0f)
            mGhostingBlendFilter.initSource(path + File.separator + MODE_VERTICLE_1)
            addGhostingVerticalFilter()
        } else if (TextUtils.equals(mCurrentMode, MODE_VERTICLE_2)) {
            // The second vertical mode reuses the first mode's folder for its sources and differs
            // only in reading lookup2.png instead of lookup1.png.
            mGhostingVerticalFilter.initSource(path + File.separator + MODE_VERTICLE_1)
            mLookupFilter.setLookupPath(path + File.separator + MODE_VERTICLE_1 + File.separator + "lookup2.png")
            mLookupFilter.setIntensityValue(1f)
            mGhostingBlendFilter.changeAlphas(0.4f, 0.8f, 0f)
            mGhostingBlendFilter.initSource(path + File.separator + MODE_VERTICLE_1)
            addGhostingVerticalFilter()
        }
        return true
    }

    override fun setMMCVInfo(mmcvInfo: MMCVInfo?) {
    }
}
