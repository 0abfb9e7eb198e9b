/*
 * Holds the makeup programs built for a face parameter and rebuilds them only when the layer ids
 * differ from those cached after the last build. setFaceParameter runs in a fixed order: it
 * rebuilds if needed, passes the parameter to each program, then applies the makeup intensity.
 * Detection info and intensity are otherwise just forwarded to the current programs.
 * glowMaskFilter and pupilValue must be set before a rebuild for lipstick and pupil groups to
 * receive them.
 */
package com.talvetra.doki.filter.makeup

import android.util.Log
import com.core.glcore.cv.FaceDetectInterface
import com.core.glcore.cv.MMCVInfo
import com.talvetra.doki.filter.basic.AbsBasicProgram
import com.talvetra.doki.filter.basic.BasicProgramFilter
import com.talvetra.doki.filter.basic.IntensityInterface
import com.talvetra.doki.filter.basic.MetaDataGroupProgram
import com.talvetra.doki.filter.basic.SingleFaceParameterInterface
import com.talvetra.doki.media.MakeupStore
import com.talvetra.doki.media.entity.FaceParameter
import com.talvetra.doki.media.entity.MakeupLayer
import project.android.imageprocessing.input.GLTextureOutputRenderer

class CXFaceMakeupProgramFilter() : BasicProgramFilter(true), FaceDetectInterface, SingleFaceParameterInterface, IntensityInterface {


    var glowMaskFilter: GlowMaskFilter? = null
    var pupilValue: GLTextureOutputRenderer? = null
    var sharpenFilter: CXSharpenFilter? = null

    // 这里保存下当前的 faceParameter。
    var mFaceParameter: FaceParameter? = null

    /**
     * Group programs get the intensity scaled by their maxValue, so 0.5 with a maxValue of 0.8
     * gives 0.4, while other intensity programs receive 0.5 unchanged.
     */
    override fun setIntensityValue(intensity: Float) {
        programs?.forEach {
            if (it is IntensityInterface) {
                var max: Float = 1F;
                if (it is MetaDataGroupProgram) {
                    max = it.maxValue;
                }
                it.setIntensityValue(intensity * max)
            }
        }
    }

    /**
     * The rebuild comes before forwarding, so newly created programs also get the parameter and
     * the intensity.
     */
    override fun setFaceParameter(faceParameter: FaceParameter) {
        this.mFaceParameter = faceParameter

        setMakeupParams(faceParameter)

        programs?.forEach {
            if (it is SingleFaceParameterInterface) {
                it.setFaceParameter(faceParameter)
            }
        }


        setIntensityValue(faceParameter.makeUp.value)
    }

    override fun setMMCVInfo(mmcvInfo: MMCVInfo?) {
        programs?.forEach {
            if (it is FaceDetectInterface) {
                it.setMMCVInfo(mmcvInfo)
            }
        }
    }

    /**
     * Ids of the group programs present after the last rebuild, compared against layer ids to
     * decide whether to rebuild.
     */
    var cacheMakeupStyle: MutableList<String> = ArrayList()

    var isCapturing: Boolean = false

    /**
     * Clearing the cache means the next non-empty face parameter fails the size check and forces a
     * rebuild.
     */
    public override fun destroy() {
        super.destroy()
        cacheMakeupStyle.clear()
        this.mFaceParameter = null
        Log.d(
            "MMEdiaSDK",
            "[CXFaceMakeupProgramFilter destroy] destroy ")
    }

    /**
     * 返回 true 的情况：
     * faceparameter 里面的数量不一致
     * faceparameter 里面的 name 在 cache 里面找不到
     */
    private fun isChangeMakeupLayer(faceParameter: FaceParameter): Boolean {
        Log.d(
            "MMEdiaSDK",
            "[CXFaceMakeupProgramFilter isChangeMakeupLayer] makeuplayerlist size is ${faceParameter.makeUp.layersList.size} cacheSize ${cacheMakeupStyle.size}"
        )

        val defaultLayer: List<MakeupLayer> = ArrayList();

        // The default list is empty, so this compares the layer count to the cache size, for
        // example 3 layers against 2 cached ids returns true.
        if (defaultLayer.size + faceParameter.makeUp.layersList.size != cacheMakeupStyle.size) {
            return true;
        }

        // Membership is checked one way only, so layer ids [a, a] against a cache of [a, b] pass
        // both checks and return false.
        if (faceParameter.makeUp.layersList.any {
                !cacheMakeupStyle.contains(it.id)
            }) {
            return true;
        }

        if (defaultLayer.any {
                !cacheMakeupStyle.contains(it.id)
            }) {
            return true;
        }

        return false
    }

    private fun setMakeupParams(faceParameter: FaceParameter) {
        if (!isChangeMakeupLayer(faceParameter)) {
            return;
        }

        Log.d(
            "MMEdiaSDK",
            "[CXFaceMakeupProgramFilter setMakeupParams] face parameter changed , so should clear all info !!!!! program size is "
        )

        // The old programs are dropped before the store builds the new set from the face
        // parameter.
        clearProgram()

        // This local shadows the programs property until setPrograms installs it.
        var programs = MakeupStore.getMakeupProgram(faceParameter);

        programs?.forEach {
            if (it is LipStickProgramGroup) {
                if (glowMaskFilter != null) {
                    it.setGlowFilter(glowMaskFilter!!)
                }
            }

            if (it is PupilProgramGroup) {
                if (pupilValue != null) {
                    it.setPupilValue(pupilValue!!)
                }
            }
        }
        // Because setPrograms runs before backupStyle, the cache is filled from the newly
        // installed programs.
        setPrograms(programs as MutableList<AbsBasicProgram>)

        backupStyle(faceParameter)
    }

    /**
     * Only group programs are cached, and each must have a non-null id.
     */
    private fun backupStyle(faceParameter: FaceParameter) {
        cacheMakeupStyle.clear();

        programs?.forEach {
            if(it is MetaDataGroupProgram) {
                cacheMakeupStyle.add(it.id!!);
            }
        }
    }

    public override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
        super.newTextureReady(texture, source, newData)
    }
}
