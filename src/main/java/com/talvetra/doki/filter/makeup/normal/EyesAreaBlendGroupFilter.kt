/*
 * Chains four EyesAreaBlendFilter passes so that up to four eye-area images blend one after
 * another. The first pass receives the group's input, and the last feeds the group itself.
 * faceParameter, isDraw and intensity are broadcast to all four passes, while changeImage targets
 * one pass by index.
 */
package com.talvetra.doki.filter.makeup.normal

import com.talvetra.doki.media.entity.FaceParameter
import project.android.imageprocessing.filter.GroupFilter

class EyesAreaBlendGroupFilter : GroupFilter() {
    private val filter0 = EyesAreaBlendFilter()
    private val filter1 = EyesAreaBlendFilter()
    private val filter2 = EyesAreaBlendFilter()
    private val filter3 = EyesAreaBlendFilter()

    init {
        // Chain the four blend passes one after another
        filter0.addTarget(filter1)
        filter1.addTarget(filter2)
        filter2.addTarget(filter3)
        // The last pass targets the group. The registration below marks filter0 as the entry and
        // filter3 as the exit.
        filter3.addTarget(this)
        registerInitialFilter(filter0)
        registerFilter(filter1)
        registerFilter(filter2)
        registerTerminalFilter(filter3)
    }

    /**
     * All passes share this value and therefore read the same eye-blend layer value, so a value of
     * 0 or below disables all four passes at once.
     */
    var faceParameter: FaceParameter? = null
    set(value) {
        field = value
        filter0.faceParameter = field
        filter1.faceParameter = field
        filter2.faceParameter = field
        filter3.faceParameter = field
    }

    var isDraw = false
        set(value) {
            field = value
            filter0.isDraw = field
            filter1.isDraw = field
            filter2.isDraw = field
            filter3.isDraw = field
        }

    /**
     * Index 0 to 3 picks one pass, and any other index is ignored. Each pass keeps its own image
     * and mode, so index 2 changes only the third pass.
     */
    fun changeImage(index : Int, path : String, mode : String, type: String) {
        when(index) {
            0 -> filter0.changeImage(path, mode, type)
            1 -> filter1.changeImage(path, mode, type)
            2 -> filter2.changeImage(path, mode, type)
            3 -> filter3.changeImage(path, mode, type)
        }
    }

    /**
     * All four passes receive the same intensity.
     */
    fun changeEyesAreaValue(value: Float) {
        filter0.changeEyesAreaValue(value)
        filter1.changeEyesAreaValue(value)
        filter2.changeEyesAreaValue(value)
        filter3.changeEyesAreaValue(value)
    }
}
