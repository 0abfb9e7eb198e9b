/*
 * Draws an eye sparkle overlay through one EyeSparkleProgram using triangle strips. It draws only
 * when a makeup layer and a face parameter are set and the face's eyeSparkle level is above zero.
 * Assigning faceParameter forwards it to the program and copies its eyeSparkle level into the
 * program's intensity. The first passShaderValues after a makeup layer is set hands the layer's
 * image path to the program and stores its mask region. Every pass also hands the filter's input
 * texture to the program.
 */
package com.talvetra.doki.filter.makeup.normal

import android.opengl.GLES20
import com.talvetra.doki.filter.basic.BasicProgram
import com.talvetra.doki.filter.basic.BasicProgramFilter
import com.talvetra.doki.filter.basic.IntensityInterface
import com.talvetra.doki.filter.program.EyeSparkleProgram
import com.talvetra.doki.media.entity.FaceParameter
import com.talvetra.doki.media.entity.MakeupLayer
import java.io.File
import project.android.imageprocessing.input.GLTextureOutputRenderer

class EyeSparkleFilter : BasicProgramFilter(), IntensityInterface {
    /**
     * The first access is the init block below, so the program is built before addProgram
     * registers it.
     */
    private val eyeSparkleProgram : EyeSparkleProgram by lazy {
        EyeSparkleProgram()
    }
    var faceParameter: FaceParameter? = null
        set(value) {
            field = value
            eyeSparkleProgram.faceParameter = value
            value?.run {
                setIntensityValue(xCameraWarpLevelParams.eyeSparkle)
            }
        }

    var rectf: FloatArray? = null
    var makeupLayer: MakeupLayer? = null

    /**
     * Becomes true once the layer's resources are loaded, and this class never clears it, so
     * assigning a different makeupLayer later does not reload the image.
     */
    var init = false

    init {
        eyeSparkleProgram.setDrawType(GLES20.GL_TRIANGLE_STRIP)
        addProgram(eyeSparkleProgram)
    }

    /**
     * For example, an eyeSparkle level of 0.0 skips the pass, while 0.3 draws it.
     */
    override fun isDrawProgram(): Boolean {
        if (makeupLayer == null || faceParameter == null || !(faceParameter!!.xCameraWarpLevelParams.eyeSparkle > 0) || makeupLayer == null) {
            return false
        }
        return true
    }

    override fun setIntensityValue(intensity: Float) {
        eyeSparkleProgram.mIntensity = intensity
    }

    fun changeImage(url : String) {
        eyeSparkleProgram.setUrl(url)
    }

    /**
     * Program and index are ignored because only one program is registered; the current input
     * texture is copied every pass.
     */
    override fun programPassShaderValues(program: BasicProgram, index: Int) {
        eyeSparkleProgram.texture_in = texture_in
    }

    override fun passShaderValues() {
        super.passShaderValues()

        // Load the sparkle image and mask region once from the makeup layer
        if (makeupLayer != null && !init) {
            // Joins the layer directory with its first resource name, e.g. "dir" and "a.png" give
            // "dir/a.png".
            val animatePath  =  makeupLayer!!.path + File.separator + makeupLayer!!.metaData!!.resourceNames!![0]
            changeImage(animatePath)
            rectf = makeupLayer!!.metaData!!.parameters!!.maskRegion
            init = true
        }
    }

    override fun newTextureReady(
        newInputTexture: Int,
        source: GLTextureOutputRenderer?,
        newData: Boolean
    ) {
        super.newTextureReady(newInputTexture, source, newData)
    }

    override fun destroy() {
        super.destroy()
        // This goes through the setter, so the program's face parameter is cleared too.
        faceParameter = null

    }
}
