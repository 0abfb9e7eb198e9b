/*
 * Applies a lipstick makeup layer by feeding one LipStickProgram with a lip texture path, a lookup
 * path, an optional blend path and a blend mode. changeImage chooses these paths from the layer's
 * resource names and mask type. The faceParameter setter and changeLipStickValue forward face data
 * and intensity to the same program. isDrawProgram skips drawing unless the face parameters hold a
 * usable lipstick layer.
 */
package com.talvetra.doki.filter.makeup.normal.lipstick

import android.text.TextUtils
import com.talvetra.doki.filter.FilterResourceLoadHelper
import com.talvetra.doki.filter.basic.BasicProgramFilter
import com.talvetra.doki.filter.program.LipStickProgram
import com.talvetra.doki.media.constant.MakeupStyle
import com.talvetra.doki.media.entity.FaceParameter
import com.talvetra.doki.media.entity.MakeupLayer
import project.android.imageprocessing.input.GLTextureOutputRenderer

class LipStickFilter : BasicProgramFilter() {

    /**
     * Key used to find the lipstick layer in makeUp.layers.
     */
    val key: String = MakeupStyle.MAKEUP_TYPE_LIP_STICK

    private val mLipStickProgram = LipStickProgram()

    /**
     * Null until the first changeImage or frame loads it, then reused.
     */
    private var mPaths: List<String>? = null

    var faceParameter: FaceParameter? = null

        set(value) {
            field = value
            if (value != null) {
                mLipStickProgram.setFaceParameter(value)
            }
        }

    private var mBlendMode = ""

    fun changeImage(makeupLayer: MakeupLayer) {
        var mBlendPath = ""
        // Reset each time, so a layer with one resource name clears the blend texture and mode
        // left by the previous layer.
        mBlendMode = ""

        if (mPaths == null) {
            mPaths = FilterResourceLoadHelper.loadLipStickResource()
        }

        // 涂抹素材
        val mLookupPath = makeupLayer.path + makeupLayer.metaData!!.resourceNames!![0]

        // 混合素材
        if (makeupLayer.metaData!!.resourceNames!!.size > 1) {
            // Mode is the text between the first and second dot, e.g. "lip.multiply.png" gives
            // "multiply".
            mBlendMode = makeupLayer.metaData!!.resourceNames!![1].split(".")[1]
            mBlendPath = makeupLayer.path + makeupLayer.metaData!!.resourceNames!![1]
        }

        val parameters = makeupLayer.metaData!!.parameters!!

        // 唇部路径
        val mLipStickPath = if (!TextUtils.isEmpty(parameters.maskType) && TextUtils.equals(parameters.maskType!!.lowercase(), "yc")) {
            // A mask type of "yc", in any letter case, picks the second loaded path; an empty or
            // other mask type picks the first.
            if (mPaths.isNullOrEmpty()) "" else mPaths?.get(1) ?: ""
        } else {
            if (mPaths.isNullOrEmpty()) "" else mPaths?.get(0) ?: ""
        }

        mLipStickProgram.setTexture(
            mLipStickPath,
            mLookupPath,
            mBlendPath
        )
        mLipStickProgram.changeBlendMode(mBlendMode)

    }


    fun changeLipStickValue(value: Float) {
        mLipStickProgram.setIntensityValue(value)
    }

    override fun isDrawProgram(): Boolean {
        val parameter = faceParameter
        if (parameter == null || !parameter.makeUp.layers.containsKey(key)) {
            return false
        }
        val layer = parameter.makeUp.layers[key]
        if (layer == null || layer.value <= 0 || TextUtils.isEmpty(layer.id) || TextUtils.isEmpty(layer.path) || layer.metaData == null || layer.metaData!!.resourceNames == null || layer.metaData!!.resourceNames!!.isEmpty()) {
            return false
        }
        return true
    }

    override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
        if (mPaths == null) {
            mPaths = FilterResourceLoadHelper.loadLipStickResource()
        }
        super.newTextureReady(texture, source, newData)

    }

    init {
        // Runs after the property initializers above, so mLipStickProgram already exists when
        // registered.
        addProgram(mLipStickProgram)
    }
}
