/*
 * Chains the beauty filters picked by the builder's option bits into one group and, on
 * face-detection updates, pushes the shared config objects into whichever filters implement the
 * matching interface. Construction wires the chain once; setMMCVInfo refreshes the helper first
 * and then fans values out in chain order. Queued filters are destroyed after a texture passes
 * through or when the group is destroyed.
 */
package com.talvetra.doki.manager

import com.core.glcore.cv.FaceDetectInterface
import com.core.glcore.cv.MMCVInfo
import com.talvetra.doki.config.IBackgroundBlurConfig
import com.talvetra.doki.config.IFaceWarpConfig
import com.talvetra.doki.config.IMakeupConfig
import com.talvetra.doki.config.IQualityConfig
import com.talvetra.doki.filter.NothingFilter
import com.talvetra.doki.filter.basic.BackgroundBlurInterface
import com.talvetra.doki.filter.basic.MultipleFaceParameterInterface
import com.talvetra.doki.filter.basic.QualityAdjustInterface
import com.talvetra.doki.filter.basic.SkinWhiteningInterface
import com.talvetra.doki.filter.beauty.BigEyeFilter
import com.talvetra.doki.filter.beauty.skin.CXSkinWhiteningFilter
import com.talvetra.doki.filter.beauty.skin.LightSkinSmoothGroupFilter
import com.talvetra.doki.filter.effect.blur.CXBackgroundBlurFilter
import com.talvetra.doki.filter.imageadjust.QualityAdjustFilter
import com.talvetra.doki.filter.makeup.MakeupFilter
import com.talvetra.doki.filter.warp.DokiFaceWarpFilter
import com.talvetra.doki.media.NewFilterConfigHelper
import com.talvetra.doki.media.entity.BeautyFaceID
import java.util.concurrent.CopyOnWriteArrayList
import project.android.imageprocessing.filter.BasicFilter
import project.android.imageprocessing.filter.GroupFilter
import project.android.imageprocessing.input.GLTextureOutputRenderer

/**
 * Doki 美颜滤镜
 *
 */
class DokiFilter(builder: DokiFilterBuilder) : GroupFilter(), FaceDetectInterface {

    /**
     * Callers may edit this object; it is read again in setMMCVInfo, so changes apply on the next
     * face update.
     */
    var faceWarpConfig: IFaceWarpConfig
        private set
    var qualityConfig : IQualityConfig
        private set
    var backgroundBlurConfig: IBackgroundBlurConfig
        private set
    var makeupConfig: IMakeupConfig
        private set

    /**
     * Chain members in wiring order, filled only by constructGroupFilter; setMMCVInfo iterates
     * this list.
     */
    private val filters = CopyOnWriteArrayList<BasicFilter>()
    /**
     * Filters waiting to be destroyed; drained after a texture is processed or in destroy().
     */
    private val destroyList = CopyOnWriteArrayList<BasicFilter>()
    private val filterOptions: Int
    /**
     * Lazy: created on the first setMMCVInfo, or by release() in destroy if no update ever came.
     */
    private val filterConfigHelper: NewFilterConfigHelper by lazy { NewFilterConfigHelper() }

    init {
        this.filterOptions = builder.options
        // build() assigns a default to every null config before constructing, so these !! throw
        // only for a builder that skipped build().
        this.faceWarpConfig = builder.faceWarpConfig!!
        this.qualityConfig = builder.qualityAdjustConfig!!
        this.backgroundBlurConfig = builder.backgroundBlurConfig!!
        this.makeupConfig = builder.makeupConfig!!
        buildFilterGroups(builder)
    }

    /**
     * The order of the checks fixes the processing order: face warp and big eye, skin smoothing,
     * whitening, makeup, image adjust, background blur. With ALL (63), all seven filters are
     * chained, with warp first and blur last.
     */
    private fun buildFilterGroups(builder: DokiFilterBuilder) {
        val filters = arrayListOf<BasicFilter>()
        if ((builder.options and DokiOptions.FACE_WARP) != 0) {
            filters.add(DokiFaceWarpFilter())
            filters.add(BigEyeFilter())
        }
        if ((builder.options and DokiOptions.SKIN_SMOOTH) != 0) {
            filters.add(LightSkinSmoothGroupFilter())
        }
        if ((builder.options and DokiOptions.SKIN_WHITENING) != 0) {
            filters.add(CXSkinWhiteningFilter())
        }
        if ((builder.options and DokiOptions.MAKE_UP) != 0) {
            filters.add(MakeupFilter())
        }
        if ((builder.options and DokiOptions.IMAGE_ADJUST) != 0) {
            filters.add(QualityAdjustFilter())
        }
        if ((builder.options and DokiOptions.BACKGROUND_BLUR) != 0) {
            filters.add(CXBackgroundBlurFilter())
        }
        // With no option bit set, for example NIL, a pass-through filter still gives the group an
        // initial and a terminal filter.
        if (filters.isEmpty()) {
            filters.add(NothingFilter())
        }
        constructGroupFilter(filters)
    }

    override fun setMMCVInfo(mmcvInfo: MMCVInfo) {
        // Must run before getFaceParameters so the parameters come from this frame's face info and
        // configs.
        filterConfigHelper.updateMMCVInfo(mmcvInfo, faceWarpConfig, makeupConfig)
        val faceParameters = filterConfigHelper.getFaceParameters()
        // The checks are independent, so a filter implementing several interfaces gets every
        // matching call; the copy-on-write list is iterated over a snapshot.
        for (filter in filters) {
            if (filter is FaceDetectInterface) {
                filter.setMMCVInfo(mmcvInfo)
            }
            if (filter is MultipleFaceParameterInterface) {
                filter.setFaceParameters(faceParameters)
            }
            if (filter is QualityAdjustInterface) {
                filter.setQualityAdjust(qualityConfig)
            }
            if (filter is BackgroundBlurInterface) {
                filter.setBackgroundBlurConfig(backgroundBlurConfig)
            }
            if (filter is SkinWhiteningInterface) {
                filter.setIntensity(faceWarpConfig.getFaceWarpValue(BeautyFaceID.SKIN_COLOR))
            }
        }
    }

    override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer, newData: Boolean) {
        // Pending filters are destroyed only after the group has processed this texture.
        super.newTextureReady(texture, source, newData)
        if (this.destroyList.size > 0) {
            doDestroyFilters()
        }
    }

    private fun doDestroyFilters() {
        for (filter in destroyList) {
            filter.destroy()
        }
        destroyList.clear()
    }

    @Synchronized
    override fun destroy() {
        super.destroy()
        if (this.destroyList.size > 0) {
            doDestroyFilters()
        }
        this.filters.clear()
        // Accessing the lazy helper here creates it if setMMCVInfo never ran.
        this.filterConfigHelper.release()
    }

    /**
     * 构造GroupFilter，插入并连接所有滤镜, 只支持一次性插入连接
     * 滤镜按照该顺序连接: TextureOutput --> [firstFilter --> [secondFilter [ ... --> lastFilter ]] ] --> TextureInput
     *
     * @param inputFilters  需要连接的滤镜
     */
    private fun constructGroupFilter(inputFilters: List<BasicFilter>) {
        var firstFilter: BasicFilter? = null
        var lastFilter: BasicFilter? = null
        var previousFilter: BasicFilter? = null
        val N = inputFilters.size
        if (N > 0) {
            firstFilter = inputFilters[0]
            lastFilter = inputFilters[N - 1]
            // With one filter it is both initial and terminal; only indices 1 to N-2 are
            // registered as middle filters, so N=3 registers index 1.
            registerInitialFilter(firstFilter)
            for (i in 0 until N) {
                val curFilter = inputFilters[i]
                // Drops any earlier targets so each filter feeds only its successor.
                curFilter.clearTarget()
                previousFilter?.addTarget(curFilter)
                if (i > 0 && i < N - 1) {
                    registerFilter(curFilter)
                }
                previousFilter = curFilter
            }
            // The last filter targets the group itself, delivering the chain's output to the
            // group's texture callback.
            lastFilter.addTarget(this)
            registerTerminalFilter(lastFilter)
            this.filters.addAll(inputFilters)
        }
    }

    /**
     * 解析GroupFilter，移除所有滤镜连接，但注意此时资源并未释放
     */
    private fun destructGroupFilter() {
        val N = filters.size
        if (N > 0) {
            val firstFilter = filters[0]
            val lastFilter = filters[N - 1]
            for (i in N - 1 downTo 0) {
                val curFilter = filters[i]
                curFilter.clearTarget()
                removeFilter(curFilter)
            }
            lastFilter.clearTarget()
            removeInitialFilter(firstFilter)
            removeTerminalFilter(lastFilter)
            // 加入待销毁队列, 在gl thread处理即可
            destroyList.addAll(filters)
            filters.clear()
        }
    }
}
