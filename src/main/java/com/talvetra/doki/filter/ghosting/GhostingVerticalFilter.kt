/*
 * Adds three colour-split, shifted copies of the input frame, weighted by an inverted mask image
 * and by distance from the texture centre. initSource sets the path of one mask file, and
 * newTextureReady creates its texture the first time the file exists. passShaderValues binds the
 * mask to unit 1 and sends a fixed centre and ratio, but only once it is loaded. In the shader,
 * main reads the mask at each fragment's own position and calls mappingWithRGBShifting three times
 * with different points and split widths, each mixing onto the previous result.
 */
package com.talvetra.doki.filter.ghosting

import android.opengl.GLES20

import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.FileUtil
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper

import java.io.File

import project.android.imageprocessing.filter.BasicFilter
import project.android.imageprocessing.input.GLTextureOutputRenderer

class GhostingVerticalFilter : BasicFilter() {

    private val KEY_CENTER = "center"
    private var mCenterHandle = 0
    private val KEY_RATIO = "ratio"
    private var mRatioHandle = 0

    /**
     * Set only when newTextureReady creates the mask texture, and cleared by destroy. While it is
     * false, passShaderValues binds nothing.
     */
    private var initMaskTextureComplete = false
    private var mMaskPath = ""
    private var mMaskTexture = 0
    private var mMaskTextureHandle = 0

    override fun initShaderHandles() {
        super.initShaderHandles()
        mMaskTextureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture1")
        mCenterHandle = GLES20.glGetUniformLocation(programHandle, KEY_CENTER)
        mRatioHandle = GLES20.glGetUniformLocation(programHandle, KEY_RATIO)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        if (!initMaskTextureComplete) {
            return
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture)
        GLES20.glUniform1i(mMaskTextureHandle, 1)
        // Centre (0.5, 0.5) and ratio 0 are fixed, so each layer reads the input at
        // textureCoordinate + (center - point).
        GLES20.glUniform2f(mCenterHandle, 0.5F, 0.5F)
        GLES20.glUniform1f(mRatioHandle, 0.0F)
    }

    /**
     * Only the path changes. A mask that is already loaded stays until destroy zeroes its id.
     */
    fun initSource(path: String) {
        mMaskPath = path + File.separator + "mask2.png"
    }

    /**
     * Runs on each incoming frame and retries the file while the id is 0. Once loaded, the mask is
     * not read again.
     */
    override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
        if (mMaskTexture == 0) {
            if (FileUtil.exist(mMaskPath)) {
                val mmFrameInfo = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mmFrameInfo, mMaskPath)
                mMaskTexture = TextureHelper.bitmapToTexture(mmFrameInfo)
                initMaskTextureComplete = true
            }
        }
        super.newTextureReady(texture, source, newData)
    }

    /**
     * Deletes the mask only if it was created and keeps the path, so the next newTextureReady
     * reloads the same file.
     */
    override fun destroy() {
        super.destroy()
        if (mMaskTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mMaskTexture), 0)
            mMaskTexture = 0
        }
        initMaskTextureComplete = false
    }

    /**
     * The angle is -45 degrees, so intensity 0.02 gives an offset of (0.0141, -0.0141). Red is
     * read one way along that diagonal and blue the other, with green and alpha read in place. d
     * is 1 at the texture centre and 0 at distance 0.5 from it and beyond.
     */
    private fun mappingWithRGBShifting(): String {
        return "vec4 mappingWithRGBShifting(sampler2D inputTexture, float intensity, float backgroundMask, vec2 textureCoordinate," +
                "                vec4 strColor, vec2 point, vec2 center, float fAplha, float ra) {\n" +
                "   const float angle = -.785398163397448309615660845819875721;\n" +
                "   vec2 dir = point - textureCoordinate;\n" +
                "   vec2 Pos = center - dir;\n" +
                "   Pos -= dir * ra;\n" +
                "   vec2 offset = intensity * vec2(cos(angle), sin(angle));\n" +
                "   vec4 cr = texture2D(inputTexture, Pos + offset);\n" +
                "   vec4 cga = texture2D(inputTexture, Pos);\n" +
                "   vec4 cb = texture2D(inputTexture, Pos - offset);\n" +
                "   vec4 endColor = vec4(cr.r, cga.g, cb.b, cga.a);\n" +
                "   float d = max(1.0 - (distance(Pos, vec2(0.5, 0.5)) * 2.0), 0.0);\n" +
                "   strColor = mix(strColor, endColor, min(backgroundMask * d, fAplha));\n" +
                "   return strColor;\n" +
                "}\n"
    }

    /**
     * The mask weight is 1 - red at the fragment itself, so black mask areas give full weight and
     * white areas none. The three points lie at center plus (-0.07, -0.1), (0.05, -0.04) and
     * (-0.03, 0.08), so the copies are read from offsets (0.07, 0.1), (-0.05, 0.04) and (0.03,
     * -0.08), with split widths 0.02, 0.005 and 0.01. Example: mask red 0.25 gives weight 0.75,
     * and where Pos is 0.25 from the centre d is 0.5, so that layer mixes in 0.375 of its colour.
     */
    override fun getFragmentShader(): String {
        return StringBuilder()
                .append("precision highp float;\n")
                .append("uniform sampler2D inputImageTexture0;\n")
                .append("uniform sampler2D inputImageTexture1;\n")
                .append("varying vec2 textureCoordinate;\n")
                .append("uniform vec2 center;\n")
                .append("uniform float ratio;\n")
                .append("\n")
                .append(mappingWithRGBShifting())
                .append("\n")
                .append("void main() {\n")
                .append("    vec4 color = texture2D(inputImageTexture0, textureCoordinate);\n")
                .append("    float maskColor = 1.0 - texture2D(inputImageTexture1, textureCoordinate).r;\n")
                .append("    vec2 newPoint = center + vec2(-0.07, -0.1);\n")
                .append("    color = mappingWithRGBShifting(inputImageTexture0, 0.02, maskColor, textureCoordinate, color, newPoint, center, 1.0, ratio);\n")
                .append("    newPoint = center + vec2(0.05, -0.04);\n")
                .append("    color = mappingWithRGBShifting(inputImageTexture0, 0.005, maskColor, textureCoordinate, color, newPoint, center, 1.0, ratio);\n")
                .append("    newPoint = center + vec2(-0.03, 0.08);\n")
                .append("    color = mappingWithRGBShifting(inputImageTexture0, 0.01, maskColor, textureCoordinate, color, newPoint, center, 1.0, ratio);\n")
                .append("    gl_FragColor = color;\n")
                .append("}\n")
                .toString()
    }
}
