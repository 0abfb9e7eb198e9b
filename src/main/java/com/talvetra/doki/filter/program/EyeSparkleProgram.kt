/*
 * Sharpens and brightens eye areas inside a mask image. setUrl stores a path and flags it as
 * changed. The next passShaderDrawParams decodes it, creating the texture on first use and
 * refilling it later, then builds coordinates from the two eyeBoundBox rectangles and binds the
 * frame and mask. The fragment shader blends a sharpened value into pixels whose mask red is above
 * 0, weighted by intensity times mask alpha. destroy deletes the texture and clears faceParameter,
 * so isDrawable stays false until a new one is set.
 */
package com.talvetra.doki.filter.program

import android.opengl.GLES20
import android.text.TextUtils
import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.filter.basic.BasicProgram
import com.talvetra.doki.media.entity.FaceParameter

class EyeSparkleProgram : BasicProgram(2, 2) {
    private val INTENSITY = "intensity"
    var mIntensity=0f
    private var mIntensityHandle=0

    var faceParameter: FaceParameter?=null

    var imgTexture: Int = 0
    var changeSet = false//maskPath是否变过

    var maskPath = ""//mask图的地址


    /**
     * 设置新的Mask路径
     */
    fun setUrl(url: String) {
        maskPath = url
        changeSet = true
    }

    override fun isDrawable(): Boolean {
        if (faceParameter == null){
            return false
        }
        return maskPath.isNotEmpty()
    }

    override fun initShaderHandles() {
        super.initShaderHandles()
        mIntensityHandle = GLES20.glGetUniformLocation(programHandle, INTENSITY)
    }

    override fun passShaderDrawParams() {
        super.passShaderDrawParams()
        // Decodes only when no texture exists yet or setUrl flagged a change; with an empty path
        // changeSet stays true.
        if ((imgTexture == 0 || changeSet) && !TextUtils.isEmpty(maskPath)) {
            val mMMCVImage = MMFrameInfo()
            ImageUtils.decodeMMCVImage(mMMCVImage, maskPath)
            // An existing texture name is refilled in place, so a path change does not create a
            // new texture name.
            if (imgTexture != 0) {
                TextureHelper.loadDataToTexture(imgTexture, mMMCVImage)
            } else {
                imgTexture = TextureHelper.bitmapToTexture(mMMCVImage)
            }
            changeSet = false
        }
        //处理rect
        val eyeBound = faceParameter!!.eyeBoundBox
        if (eyeBound != null) {
            // All three arrays list corners as left-bottom, left-top, right-bottom, right-top, so
            // the same index means the same corner in each.
            val vertexCoordinate = floatArrayOf(
                eyeBound[0].left, eyeBound[0].bottom,  // 0 left, bottom
                eyeBound[0].left, eyeBound[0].top,  // 1 left, top,
                eyeBound[0].right, eyeBound[0].bottom,  // 2 right, bottom
                eyeBound[0].right, eyeBound[0].top
            )
            val textureCoordinate = floatArrayOf(
                eyeBound[1].left, eyeBound[1].bottom,
                eyeBound[1].left, eyeBound[1].top,
                eyeBound[1].right, eyeBound[1].bottom,
                eyeBound[1].right, eyeBound[1].top
            )
            clearTris()
            registerTriLocation(vertexCoordinate)
            registerTriLocation(textureCoordinate)
            registerTriLocation(sourceTextureCoordinate)
            clearTextures()
            registerTextureLocation(texture_in)
            registerTextureLocation(imgTexture)
        }

    }

    override fun passShaderValues() {
        super.passShaderValues()
        GLES20.glUniform1f(mIntensityHandle, mIntensity)

    }

    /**
     * The loops step t and p through -2, -1, 0, 1, 2, giving 25 samples, and 0.04 is 1/25 to
     * average them. With average 0.5 and pixel 0.6, 0.5 + 0.1 * 3 = 0.8; max keeps 0.8, and
     * intensity 0.5 with mask alpha 1 gives 0.7. A pixel at 0.4 gives 0.2, so max leaves it at 0.4
     * and only brightening happens. Output alpha is always 1.
     */
    override fun getSubFrameShader(): String {
        return "precision mediump float;\n" +
                "uniform sampler2D $UNIFORM_TEXTUREBASE" + 0 + ";\n" +
                "uniform sampler2D $UNIFORM_TEXTUREBASE" + 1 + ";\n" +
                "varying vec2 $VARYING_TEXCOORD" + 0 + ";\n" +
                "varying vec2 $VARYING_TEXCOORD" + 1 + ";\n" +
                "uniform float intensity;\n" +
                "void main() {\n" +
                "    vec4 color = texture2D($UNIFORM_TEXTUREBASE" + 0 + ", $VARYING_TEXCOORD" + 0 + ");\n" +
                "    vec4 maskColor = texture2D($UNIFORM_TEXTUREBASE" + 1 + ", $VARYING_TEXCOORD" + 1 + ");\n" +
                "    vec3 resultColor = color.rgb;\n" +
                "    float p = 0.0;\n" +
                "    float t = 0.0;\n" +
                "    if (maskColor.r > 0.0) {\n" +
                "        vec2 step1 = vec2(0.00208, 0.0);\n" +
                "        vec2 step2 = vec2(0.0, 0.00134);\n" +
                "        vec3 sumColor = vec3(0.0, 0.0, 0.0);\n" +
                "        for (t = -2.0; t < 2.5; t += 1.0) {\n" +
                "            for (p = -2.0; p < 2.5; p += 1.0) {\n" +
                "                sumColor += texture2D($UNIFORM_TEXTUREBASE" + 0 + ", $VARYING_TEXCOORD" + 0 + " + t * step1 + p * step2).rgb;\n" +
                "            }\n" +
                "        }\n" +
                "        sumColor = sumColor * 0.04;\n" +
                "        sumColor = clamp(sumColor + (color.rgb - sumColor) * 3.0, 0.0, 1.0);\n" +
                "        sumColor = max(color.rgb, sumColor);\n" +
                "        resultColor = mix(color.rgb, sumColor, intensity * maskColor.a);\n" +
                "    }\n" +
                "    gl_FragColor = vec4(resultColor, 1.0);\n" +
                "}\n"
    }

    override fun destroy() {
        super.destroy()

        // Zeroing the name lets a later draw create a fresh texture instead of refilling a deleted
        // one.
        if (imgTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(imgTexture), 0)
            imgTexture = 0
        }

        faceParameter = null
    }


    /**
     * Property initializers run during construction, so this full-frame array exists before any
     * draw even though it is declared last.
     */
    val sourceTextureCoordinate = floatArrayOf(
        0.0f, 1.0f,
        0.0f, 0.0f,
        1.0f, 1.0f,
        1.0f, 0.0f
    )
}
