/*
 * Builds two pupil programs, one per eye, from a makeup layer and hands both the output texture of
 * a separate renderer that measures pupil values. setMakeupLayer rebuilds the pair on every call,
 * while setPupilValue and setIntensityValue push the renderer's texture id to whichever programs
 * exist, so the renderer may be set before or after the layer.
 */
package com.talvetra.doki.filter.makeup

import com.talvetra.doki.filter.basic.IntensityInterface
import com.talvetra.doki.filter.basic.MetaDataGroupProgram
import com.talvetra.doki.filter.program.PupilProgram
import com.talvetra.doki.media.entity.MakeupLayer
import project.android.imageprocessing.input.GLTextureOutputRenderer

/**
 * 瞳孔特效的合集，主要是需要传递瞳孔的值
 */
class PupilProgramGroup : MetaDataGroupProgram() {

    /**
     * 瞳孔的图
     */
    var pupilValueFilter: GLTextureOutputRenderer? =
        null

    var leftProgram: PupilProgram? =
        null

    var rightProgram: PupilProgram? =
        null

    override fun setMakeupLayer(makeupLayer: MakeupLayer?) {
        // Previous programs are dropped first, so a null or incomplete layer leaves the group
        // empty.
        clearProgram()
        val metaData = makeupLayer?.metaData ?: return
        val resourceNames =
            metaData.resourceNames ?: return
        // parameters is only checked for presence; nothing here reads it.
        metaData.parameters ?: return
        // Only the first resource name is used, and both eyes share the same lookup image.
        val lookupPath = makeupLayer.path + resourceNames[0]
        leftProgram =
            PupilProgram()
        leftProgram!!.setLeftEye(true)
        rightProgram =
            PupilProgram()
        rightProgram!!.setLeftEye(false)
        leftProgram!!.setLookupPath(lookupPath)
        rightProgram!!.setLookupPath(lookupPath)
        leftProgram!!.setPupilTexture(pupilValueFilter?.textOutID)
        rightProgram!!.setPupilTexture(pupilValueFilter?.textOutID)
        addProgram(leftProgram!!)
        addProgram(rightProgram!!)
    }

    /**
     * Both eye programs read the same texture id from the given filter.
     */
    fun setPupilValue(filter: GLTextureOutputRenderer) {
        pupilValueFilter = filter
        leftProgram?.setPupilTexture(filter.textOutID)
        rightProgram?.setPupilTexture(filter.textOutID)
    }

    override fun setIntensityValue(intensity: Float) {
        super.setIntensityValue(intensity)
        //将这个强度传递到处理图片的类中
        (pupilValueFilter as? IntensityInterface)?.setIntensityValue(intensity)
        // The value filter has its output texture only once it has drawn, after the programs were built.
        pupilValueFilter?.let { setPupilValue(it) }
    }

}
