/*
 * Wires a makeup render chain in which the program filter feeds the eye sparkle filter, which
 * outputs through this group. Separate value filters for pupil, highlight and glow mask supply
 * extra inputs. setFaceParameter passes the same parameter to every sub-filter and then runs
 * setMakeup. setMakeup makes each value filter an initial filter only while its layer has a
 * positive value, and otherwise keeps it as an ordinary registered filter. The hasEye and hasLips
 * fields remember the last outcome, so the program filter is moved only when that outcome changes.
 */
package com.talvetra.doki.filter.makeup

import android.util.Log
import com.core.glcore.cv.FaceDetectInterface
import com.core.glcore.cv.MMCVInfo
import com.talvetra.doki.filter.makeup.normal.EyeSparkleFilter
import com.talvetra.doki.media.constant.MakeupStyle
import com.talvetra.doki.media.entity.FaceParameter
import com.talvetra.doki.media.entity.MakeUp
import project.android.imageprocessing.filter.GroupFilter
import project.android.imageprocessing.filter.colour.NormalFilter
import project.android.imageprocessing.input.GLTextureOutputRenderer

class CXFaceMakeupFilter : GroupFilter(), FaceDetectInterface {
    /**
     * Pass-through target of the glow mask, also handed to it as its preview source.
     */
    val normal = NormalFilter()
    val cxFaceMakeupFilter = CXFaceMakeupProgramFilter()
    val glowMaskFilter = GlowMaskFilter()
    val hightLightValueFilter =
        HightLightValueFilter()
    val pupilValueFilter =
        PupilValueFilter()
    /**
     * Handed to the program filter in init and destroyed explicitly in destroy.
     */
    var sharpenFilter = CXSharpenFilter(0.4f)
    val eyeSparkleFilter =
        EyeSparkleFilter()
    private var faceParameter: FaceParameter? = null
    fun getFaceParameter(): FaceParameter? {
        return faceParameter
    }

    /**
     * Despite the nullable type, a null argument throws at the !! below, after the field has
     * already been stored.
     */
    fun setFaceParameter(faceParameter: FaceParameter?) {
        this.faceParameter = faceParameter
        cxFaceMakeupFilter.setFaceParameter(faceParameter!!)
        glowMaskFilter.faceParameter = faceParameter
        hightLightValueFilter.faceParameter = faceParameter
        pupilValueFilter.faceParameter = faceParameter
        eyeSparkleFilter.faceParameter = faceParameter
        setMakeup(faceParameter.makeUp)
        Log.d("MMEdiaSDK", "[CXFaceMakeupFilter set faceParameter] update faceparameter ")
    }

    override fun setMMCVInfo(mmcvInfo: MMCVInfo?) {
        cxFaceMakeupFilter.setMMCVInfo(mmcvInfo)
    }

    /**
     * Lipstick controls both the highlight and the glow mask filters together, and pupil controls
     * the pupil filter alone.
     */
    private fun setMakeup(makeup: MakeUp) {
        Log.d("MMEdiaSDK", "[CXFaceMakeupFilter setMakeup] update make ")
        var hasEye = false
        var hasLips = false
        val uiLevel = makeup.layers
        // Map lookup yields null when the layer is absent, so the sparkle filter is cleared in
        // that case.
        eyeSparkleFilter.makeupLayer = uiLevel[MakeupStyle.MAKEUP_TYPE_EYE_SPARKLE]
        if (uiLevel.containsKey(MakeupStyle.MAKEUP_TYPE_PUPIL)) {
            // Only a strictly positive value counts as active, so a value of 0 or below moves the
            // filter out of the initial set.
            if (uiLevel[MakeupStyle.MAKEUP_TYPE_PUPIL]!!.value > 0f) {
                // The containment check keeps repeated calls from registering the same filter
                // twice as an initial filter.
                if (!initialFilters.contains(pupilValueFilter)) {
                    registerInitialFilter(pupilValueFilter)
                }
                hasEye = true
            } else {
                // The filter is removed from the initial set but stays registered, so the group
                // still manages it.
                removeInitialFilter(pupilValueFilter)
                registerFilter(pupilValueFilter)
            }
        } else {
            removeInitialFilter(pupilValueFilter)
            registerFilter(pupilValueFilter)
        }
        if (uiLevel.containsKey(MakeupStyle.MAKEUP_TYPE_LIP_STICK)) {
            if (uiLevel[MakeupStyle.MAKEUP_TYPE_LIP_STICK]!!.value > 0f) {
                if (!initialFilters.contains(hightLightValueFilter)) {
                    registerInitialFilter(hightLightValueFilter)
                }
                if (!initialFilters.contains(glowMaskFilter)) {
                    registerInitialFilter(glowMaskFilter)
                }
                hasLips = true
            } else {
                removeInitialFilter(hightLightValueFilter)
                removeInitialFilter(glowMaskFilter)
                registerFilter(hightLightValueFilter)
                registerFilter(glowMaskFilter)
            }
        } else {
            removeInitialFilter(hightLightValueFilter)
            removeInitialFilter(glowMaskFilter)
            registerFilter(hightLightValueFilter)
            registerFilter(glowMaskFilter)
        }
        if (uiLevel.containsKey(MakeupStyle.MAKEUP_TYPE_FACE_BLEND)) {
        }
        // Re-register the makeup program filter so it is ordered after the newly added initial filters
        if (hasEye != this.hasEye || hasLips != this.hasLips) {
            removeInitialFilter(cxFaceMakeupFilter)
            registerInitialFilter(cxFaceMakeupFilter)
            // Storing the new flags means an unchanged eye or lip state on the next call skips the
            // reorder, for example the same lipstick value set twice.
            this.hasEye = hasEye
            this.hasLips = hasLips
        }
    }

    fun setIsCapturing(isCapturing: Boolean) {
        cxFaceMakeupFilter.isCapturing = isCapturing
    }

    /**
     * These start false, so a first setMakeup with neither pupil nor lipstick active leaves the
     * program filter where init put it.
     */
    var hasLips = false
    var hasEye = false
    public override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
        super.newTextureReady(texture, source, newData)
    }

    /**
     * The sharpen filter is destroyed separately, after the group's own destroy.
     */
    public override fun destroy() {
        super.destroy()
        sharpenFilter.destroy()
    }

    /**
     * The 1x1 and 1x2 render sizes are set on the highlight and pupil value filters, and the glow
     * mask reads its preview and highlight value through the fields assigned here.
     */
    init {
        hightLightValueFilter.setRenderSize(1, 1)
        glowMaskFilter.preView = normal
        glowMaskFilter.maxValue = hightLightValueFilter
        glowMaskFilter.addTarget(normal)
        pupilValueFilter.setRenderSize(1, 2)
        cxFaceMakeupFilter.glowMaskFilter = glowMaskFilter
        cxFaceMakeupFilter.pupilValue = pupilValueFilter
        cxFaceMakeupFilter.sharpenFilter = sharpenFilter
        cxFaceMakeupFilter.addTarget(eyeSparkleFilter)
        // Targeting this group from the sparkle filter, and registering that filter as terminal,
        // makes its output the group's output.
        eyeSparkleFilter.addTarget(this)
        // The program filter starts as the only initial filter, and setMakeup adds value filters
        // in front of it later.
        registerInitialFilter(cxFaceMakeupFilter)
        registerTerminalFilter(eyeSparkleFilter)
        Log.d("MMEdiaSDK", "[CXFaceMakeupFilter init] create CXFaceMakeupFilter")
    }
}
