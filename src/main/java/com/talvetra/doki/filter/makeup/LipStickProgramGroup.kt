/*
 * Builds the lipstick makeup pass from a MakeupLayer. setMakeupLayer clears the group, then adds
 * three programs in order: a LipStickProgram from the layer's lookup and optional blend resources,
 * a LipsProgram whose run state follows the highLighted parameter, and a LipStickToothProgram.
 * Built-in lipstick textures are loaded from FilterResourceLoadHelper once per instance and cached
 * in mPaths, and maskType chooses which entry is used. A GlowMaskFilter passed to setGlowFilter
 * supplies the LipsProgram glow-mask texture and also receives intensity changes along with the
 * group.
 */
package com.talvetra.doki.filter.makeup

import android.text.TextUtils

import com.talvetra.doki.filter.FilterResourceLoadHelper
import com.talvetra.doki.filter.basic.AbsBasicProgram
import com.talvetra.doki.filter.basic.IntensityInterface
import com.talvetra.doki.filter.basic.MetaDataGroupProgram
import com.talvetra.doki.filter.program.LipStickProgram
import com.talvetra.doki.filter.program.LipStickToothProgram
import com.talvetra.doki.filter.program.LipsProgram
import com.talvetra.doki.media.entity.MakeupLayer

open class LipStickProgramGroup : MetaDataGroupProgram() {
    var lipsProgram: LipsProgram? = null
    /**
     * Built-in resource paths, loaded lazily on first use and reused for later layers. Index 0 is
     * the default lipstick texture, index 1 is the one for maskType yc, and index 2 is the tooth
     * mask.
     */
    private var mPaths: List<String>? = null
    private var hasHighLighted = false

    var lipStickerProgram: AbsBasicProgram? = null

    var lipToothProgram: AbsBasicProgram? = null

    /**
     * Set only through setGlowFilter. It may arrive before or after setMakeupLayer, because both
     * getLipProgram and setGlowFilter copy its textOutID into the LipsProgram.
     */
    private var glowMaskFilter: GlowMaskFilter? = null

    override fun setMakeupLayer(makeupLayer: MakeupLayer?) {
        // Cleared first so that a missing or incomplete layer leaves the group with no programs
        // instead of keeping the previous layer's.
        clearProgram()
        if (makeupLayer?.metaData == null
            || makeupLayer.metaData!!.resourceNames == null
            || makeupLayer.metaData!!.parameters == null
        ) {
            hasHighLighted = false
            return
        }

        //口红渲染
        lipStickerProgram = getLipStickerProgram(makeupLayer)
        //嘴唇渲染
        lipsProgram = getLipProgram(makeupLayer) as LipsProgram?
        hasHighLighted = makeupLayer.metaData!!.parameters!!.highLighted
        // The LipsProgram is added in both cases but stays paused unless the layer asks for
        // highlight.
        if (hasHighLighted) {
            lipsProgram!!.resume()
        } else {
            lipsProgram!!.pause()
        }
        //牙齿渲染
        lipToothProgram = getLipStickToothProgram(makeupLayer)
        // The call order sets the order of the passes in the group: lipstick, then lips, then
        // teeth.
        addProgram(lipStickerProgram!!)
        addProgram(lipsProgram!!)
        addProgram(lipToothProgram!!)
    }

    override fun setIntensityValue(intensity: Float) {
        super.setIntensityValue(intensity)
        // The glow filter gets the intensity only when it implements IntensityInterface; otherwise
        // only the group's own programs receive it.
        if (glowMaskFilter is IntensityInterface)
            (glowMaskFilter as IntensityInterface).setIntensityValue(intensity)
    }

    override fun isDrawable(): Boolean = true

    private fun getLipStickerProgram(makeupLayer: MakeupLayer): AbsBasicProgram {
        val program = LipStickProgram()
        var mBlendMode = ""
        var mBlendPath = ""
        if (mPaths == null) {
            mPaths = FilterResourceLoadHelper.loadLipStickResource()
        }
        // Resource names are appended to makeupLayer.path with no separator, so the path has to
        // end with one already.
        val mLookupPath = makeupLayer.path + makeupLayer.metaData!!.resourceNames!![0]
        if (makeupLayer.metaData!!.resourceNames!!.size > 1) {
            // The blend mode is the text between the first and second dot of the second resource
            // name, so "lip.multiply.png" gives "multiply". With only one name, both the mode and
            // the blend path stay empty.
            mBlendMode = makeupLayer.metaData!!.resourceNames!![1].split(".")[1]
            mBlendPath = makeupLayer.path + makeupLayer.metaData!!.resourceNames!![1]
        }
        var mLipStickPath = ""
        val parameters = makeupLayer.metaData!!.parameters!!
        val maskType = parameters.maskType
        if (!TextUtils.isEmpty(maskType)) {
            // The match ignores case, so "YC" also picks the second built-in texture. Any other
            // non-empty value falls through to the default at index 0.
            when (maskType?.lowercase()) {
                "yc" -> {
                    mLipStickPath = if (mPaths != null && mPaths!!.isNotEmpty())
                        mPaths!![1]
                    else
                        ""
                    program.setTexture(mLipStickPath, mLookupPath, mBlendPath)
                    program.changeBlendMode(mBlendMode)
                    return program
                }
            }
        }
        mLipStickPath = if (mPaths != null && mPaths!!.isNotEmpty()) mPaths!![0] else ""
        program.setTexture(mLipStickPath, mLookupPath, mBlendPath)
        program.changeBlendMode(mBlendMode)
        return program
    }

    /**
     * 先不用resource文件
     */
    private fun getLipProgram(layer: MakeupLayer): AbsBasicProgram {
        val mLipProgram = LipsProgram()
        glowMaskFilter?.also {
            // Picks up a glow filter that is already set; a later setGlowFilter patches the same
            // field.
            mLipProgram.texture_glowMask = it.textOutID
        }
        return mLipProgram
    }

    private fun getLipStickToothProgram(layer: MakeupLayer): AbsBasicProgram {
        val mLipStickToothProgram = LipStickToothProgram()
        mLipStickToothProgram.needOriginTexture = true
        var mLipStickPath = ""
        if (mPaths == null) {
            mPaths = FilterResourceLoadHelper.loadLipStickResource()
        }
        val parameters = layer.metaData!!.parameters!!
        val maskType = parameters.maskType

        if (!TextUtils.isEmpty(maskType)) {
            when (maskType?.lowercase()) {
                "yc" -> {
                    mLipStickPath = if (mPaths != null && mPaths!!.isNotEmpty())
                        mPaths!![1]
                    else
                        ""
                }
                else -> {
                    mLipStickPath = if (mPaths != null && mPaths!!.isNotEmpty())
                        mPaths!![0]
                    else
                        ""
                }
            }
        } else {
            mLipStickPath = if (mPaths != null && mPaths!!.isNotEmpty())
                mPaths!![0]
            else
                ""
        }
        // The tooth mask is entry 2 whatever maskType is; only the lipstick texture follows
        // maskType, using the same rule as getLipStickerProgram.
        val mMaskPath = if (mPaths != null && mPaths!!.isNotEmpty()) mPaths!![2] else ""
        mLipStickToothProgram.setPath(mMaskPath, mLipStickPath)
        return mLipStickToothProgram
    }

    fun setGlowFilter(filter: GlowMaskFilter) {
        glowMaskFilter = filter
        // Updates a LipsProgram that has already been built. If none exists yet, getLipProgram
        // applies this filter on the next setMakeupLayer.
        lipsProgram?.texture_glowMask = filter.textOutID
    }
}
