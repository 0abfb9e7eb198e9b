/*
 * Turns each resource name of a MakeupLayer into a pair of PupilBlendPrograms, one for the left
 * eye and one for the right, both using the same texture.
 */
package com.talvetra.doki.filter.makeup

import com.talvetra.doki.filter.basic.MetaDataGroupProgram
import com.talvetra.doki.filter.program.PupilBlendProgram
import com.talvetra.doki.media.entity.MakeupLayer

import java.io.File

class PupilBlendProgramGroup : MetaDataGroupProgram() {
    override fun setMakeupLayer(makeupLayer: MakeupLayer?) {
        // Earlier programs are dropped first. A layer without metadata, resource names or
        // parameters leaves the group empty.
        clearProgram()
        if (makeupLayer?.metaData == null
            || makeupLayer.metaData!!.resourceNames == null
            || makeupLayer.metaData!!.parameters == null
        ) {
            return
        }
        // For N names the group holds 2N programs, ordered left then right for each name.
        for (resourceName in makeupLayer.metaData!!.resourceNames!!) {
            // The separator is inserted here between the layer path and the name.
            val path = makeupLayer.path + File.separator + resourceName
            val leftPupilBlendProgram = PupilBlendProgram()
            leftPupilBlendProgram.setLeft(true)
            leftPupilBlendProgram.setTexturePath(path)
            addProgram(leftPupilBlendProgram)

            val rightPupilBlendProgram = PupilBlendProgram()
            rightPupilBlendProgram.setLeft(false)
            rightPupilBlendProgram.setTexturePath(path)
            addProgram(rightPupilBlendProgram)
        }
    }
}
