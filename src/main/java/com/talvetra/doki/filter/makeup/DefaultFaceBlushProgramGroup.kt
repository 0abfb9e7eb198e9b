/*
 * Builds one DefaultFaceBlushProgram for each resource name of a makeup layer. Intensity updates
 * are ignored, and only resetDefaultValue applies the stored default through setMaxValue. Each
 * program gets the layer's color, a lookup path, and its own blush image path.
 */
package com.talvetra.doki.filter.makeup

import com.talvetra.doki.filter.FilterResourceLoadHelper
import com.talvetra.doki.filter.basic.MetaDataGroupProgram
import com.talvetra.doki.filter.program.DefaultFaceBlushProgram
import com.talvetra.doki.media.entity.MakeupLayer

/**
 * Description: 腮红的Program组，便于实现默认值
 */
class DefaultFaceBlushProgramGroup : MetaDataGroupProgram(), DefaultMakeupValue {

    private var mDefaultValue: Float = 0f

    override fun setIntensityValue(intensity: Float) {
        //no-op
    }

    override fun resetDefaultValue() {
        setMaxValue(getDefaultValue())
    }

    override fun setDefaultValue(value: Float) {
        mDefaultValue = value
    }

    override fun getDefaultValue(): Float {
        return mDefaultValue
    }

    var path: List<String>? = null

    /**
     * Existing programs are cleared first, so a null layer, or one without metadata or names,
     * leaves the group empty.
     */
    override fun setMakeupLayer(makeupLayer: MakeupLayer?) {
        clearProgram()
        if (makeupLayer == null) {
            return
        }
        val metaData = makeupLayer.metaData ?: return
        val resourceNames = metaData.resourceNames ?: return
        for (item in resourceNames) {
            val program = DefaultFaceBlushProgram()
            // Throws if the metadata has no parameters or no color.
            program.color = metaData.parameters!!.color!!
            // The lookup list is loaded once and then reused; if it is empty, no lookup path is
            // set.
            if (path == null) {
                path = FilterResourceLoadHelper.loadEyesAreaResource()
            }
            if (path!!.isNotEmpty()) {
                program.mLookupPath = path!![0]
            }
            // The layer path is joined directly to the name, so it must already end with its
            // separator.
            program.mFaceBlushPath = makeupLayer.path + item
            addProgram(program)
        }
    }
}
