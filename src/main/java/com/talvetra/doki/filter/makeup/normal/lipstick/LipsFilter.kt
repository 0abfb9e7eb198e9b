/*
 * Draws a lips highlight pass through one LipsProgram, which receives the output texture of an
 * external glow-mask filter on each frame. Drawing stays off until resume is called and also needs
 * glowMaskFilter to be set; pause turns it off again.
 */
package com.talvetra.doki.filter.makeup.normal.lipstick

import com.talvetra.doki.filter.FilterResourceLoadHelper
import com.talvetra.doki.filter.basic.BasicProgramFilter
import com.talvetra.doki.filter.program.LipsProgram
import com.talvetra.doki.media.entity.FaceParameter
import project.android.imageprocessing.filter.BasicFilter
import project.android.imageprocessing.input.GLTextureOutputRenderer

class LipsFilter : BasicProgramFilter() {
    private var isDrawLipHighLight = false


    var glowMaskFilter: BasicFilter? = null
    private val lipsProgram = LipsProgram()

    var faceParameter: FaceParameter? = null
        set(value) {
            field = value
            if (value != null) {
                lipsProgram.mFaceParameter = value
            }
        }
    var paths: List<String>? = null

    fun pause() {
        isDrawLipHighLight = false
    }

    fun resume() {
        isDrawLipHighLight = true
    }

    override fun isDrawProgram(): Boolean {
        return isDrawLipHighLight && glowMaskFilter != null
    }

    override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
        // Resources load once; when there are more than three paths, the fourth becomes the
        // program's image.
        if (paths == null) {
            paths = FilterResourceLoadHelper.loadLipStickResource()
            if (!paths.isNullOrEmpty() && (paths?.size ?: 0) > 3) {
                lipsProgram.path_img = paths!![3]
            }
        }

        // Set on every frame so the program reads the glow mask's current output.
        lipsProgram.texture_glowMask = glowMaskFilter!!.textOutID

        super.newTextureReady(texture, source, newData)
    }

    override fun destroy() {
        super.destroy()
    }

    init {
        addProgram(lipsProgram)
    }

}
