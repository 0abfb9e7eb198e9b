/*
 * Turns the makeup layers of a face parameter into render program groups, one for each layer whose
 * metadata type is known. The type picks the group class. Each group is given the layer's id, the
 * layer itself and its max value.
 */
package com.talvetra.doki.media

import com.talvetra.doki.filter.basic.AbsBasicProgram
import com.talvetra.doki.filter.makeup.BlendProgramGroup
import com.talvetra.doki.filter.makeup.EyesAreaBlendProgramGroup
import com.talvetra.doki.filter.makeup.LipStickProgramGroup
import com.talvetra.doki.filter.makeup.PupilBlendProgramGroup
import com.talvetra.doki.filter.makeup.PupilProgramGroup
import com.talvetra.doki.media.entity.FaceParameter
import com.talvetra.doki.media.entity.MetaDataConstants

object MakeupStore {
    /**
     * Never returns null: if makeUp or its layer list is null, the result is an empty list.
     */
    fun getMakeupProgram(faceParameter: FaceParameter): List<AbsBasicProgram>? {
        val programs = arrayListOf<AbsBasicProgram>()
        faceParameter.makeUp?.layersList?.let {
            it.forEach { layer ->
                when (layer.metaData?.type) {
                    // Face highlight and shadow layers use the same blend group as plain blend
                    // layers. A layer with null metadata, a null type or any other type matches no
                    // branch and adds nothing.
                    MetaDataConstants.TYPE_FACE_HIGH_LIGHT_SHADOW,
                    MetaDataConstants.TYPE_BLEND -> {
                        programs.add(BlendProgramGroup().apply {
                            id = layer.id
                            makeupLayer = layer
                            maxValue = layer.maxValue
                        })
                    }
                    MetaDataConstants.TYPE_LIP_STICK -> {
                        programs.add(LipStickProgramGroup().apply {
                            id = layer.id
                            makeupLayer = layer
                            maxValue = layer.maxValue
                        })
                    }
                    MetaDataConstants.TYPE_EYES_AREA_BLEND -> {
                        programs.add(EyesAreaBlendProgramGroup().apply {
                            id = layer.id
                            makeupLayer = layer
                            maxValue = layer.maxValue
                        })
                    }
                    MetaDataConstants.TYPE_PUPIL -> {
                        programs.add(PupilProgramGroup().apply {
                            id = layer.id
                            makeupLayer = layer
                            maxValue = layer.maxValue
                        })
                    }
                    MetaDataConstants.TYPE_PUPIL_BLEND -> {
                        programs.add(PupilBlendProgramGroup().apply {
                            id = layer.id
                            makeupLayer = layer
                            maxValue = layer.maxValue
                        })
                    }
                }
            }
        }
        // Groups keep the order of the layers, so layers [lipstick, pupil] give
        // [LipStickProgramGroup, PupilProgramGroup].
        return programs
    }
}
