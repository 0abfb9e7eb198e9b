/*
 * Turns a makeup layer into one program per listed image, in resourceNames order, each given its
 * image path, the shared lookup table path and the blend mode.
 */
package com.talvetra.doki.filter.makeup

import com.talvetra.doki.filter.FilterResourceLoadHelper
import com.talvetra.doki.filter.basic.MetaDataGroupProgram
import com.talvetra.doki.filter.program.EyesAreaBlendProgram
import com.talvetra.doki.media.entity.MakeupLayer

/**
 * One EyesAreaBlendProgram per resource name of the layer, all sharing the layer's blend mode and
 * the internal blend lookup table.
 */
class EyesAreaBlendProgramGroup : MetaDataGroupProgram() {

    /**
     * Rebuilds the group on every call. A null layer, metadata or name list leaves it empty.
     */
    override fun setMakeupLayer(makeupLayer: MakeupLayer?) {
        // Cleared first, so any early return below leaves no programs from the previous layer.
        clearProgram()
        if (makeupLayer == null) {
            return
        }
        val metaData = makeupLayer.metaData ?: return
        val resourceNames = metaData.resourceNames ?: return
        // A missing blend mode is handed on as an empty string rather than null.
        val mode = metaData.parameters?.blendMode ?: ""
        // An empty list leaves no lookup path, and the programs then do not draw.
        val paths = FilterResourceLoadHelper.loadEyesAreaResource()
        val lookupPath = if (paths.isEmpty()) "" else paths[0]
        for (item in resourceNames) {
            // A name listed twice gives two programs over the same image.
            val program = EyesAreaBlendProgram()
            // No separator is added, so the layer path must already end with one.
            program.setAreaPath(makeupLayer.path + item)
            program.setLookupPath(lookupPath)
            program.setMode(mode)
            addProgram(program)
        }
    }
}
