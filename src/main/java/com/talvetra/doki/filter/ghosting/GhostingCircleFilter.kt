/*
 * Draws four shifted, masked copies of the input frame over itself on the GPU. initSource sets
 * four mask file paths, and newTextureReady turns each mask into a GL texture the first time it
 * exists on disk. passShaderValues binds the masks to units 1 to 4 and sends fixed placement and
 * rotation values, but only after all four are loaded. In the shader, getPoint rotates a point
 * about a centre by an angle built from the frame index, speed, direction and a per-layer offset.
 * mapping then mixes in a copy of the input shifted by that point and weighted by a mask, and the
 * four layers are applied one after another onto the running colour.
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

class GhostingCircleFilter : BasicFilter() {

    /**
     * Each id stays 0 until its mask is loaded. A 0 id is what makes newTextureReady try the file
     * again.
     */
    private var mMaskTexture1 = 0
    private var mMaskTextureHandle1 = 0
    private var mMaskTexture2 = 0
    private var mMaskTextureHandle2 = 0
    private var mMaskTexture3 = 0
    private var mMaskTextureHandle3 = 0
    private var mMaskTexture4 = 0
    private var mMaskTextureHandle4 = 0

    /**
     * These names must match the uniforms in getFragmentShader, including the capital in "Mod".
     * Otherwise the location is -1 and GL ignores the value.
     */
    private val KEY_TEXTUREINDEX = "textureIndex"
    private var mTextureIndexHandle = 0
    private val KEY_POINT = "point"
    private var mPointHandle = 0
    private val KEY_CENTER = "center"
    private var mCenterHandle = 0
    private val KEY_CIRCLE = "circle"
    private var mCircleHandle = 0
    private val KEY_SPEED = "speed"
    private var mSpeedHandle = 0
    private val KEY_RATIO = "ratio"
    private var mRatioHandle = 0
    private val KEY_DIR = "dir"
    private var mDirHandle = 0
    private val KEY_MOD = "Mod"
    private var mModHandle = 0


    /**
     * Each flag is set only when its texture is created and cleared by destroy. passShaderValues
     * needs all four set.
     */
    private var mMaskPath1 = ""
    private var initMaskTexture1Complete = false
    private var mMaskPath2 = ""
    private var initMaskTexture2Complete = false
    private var mMaskPath3 = ""
    private var initMaskTexture3Complete = false
    private var mMaskPath4 = ""
    private var initMaskTexture4Complete = false


    /**
     * Needs the linked programHandle. The four sampler locations get their unit numbers in
     * passShaderValues.
     */
    override fun initShaderHandles() {
        super.initShaderHandles()
        mMaskTextureHandle1 = GLES20.glGetUniformLocation(programHandle, "inputImageTexture1")
        mMaskTextureHandle2 = GLES20.glGetUniformLocation(programHandle, "inputImageTexture2")
        mMaskTextureHandle3 = GLES20.glGetUniformLocation(programHandle, "inputImageTexture3")
        mMaskTextureHandle4 = GLES20.glGetUniformLocation(programHandle, "inputImageTexture4")
        mTextureIndexHandle = GLES20.glGetUniformLocation(programHandle, KEY_TEXTUREINDEX)
        mPointHandle = GLES20.glGetUniformLocation(programHandle, KEY_POINT)
        mCenterHandle = GLES20.glGetUniformLocation(programHandle, KEY_CENTER)
        mCircleHandle = GLES20.glGetUniformLocation(programHandle, KEY_CIRCLE)
        mSpeedHandle = GLES20.glGetUniformLocation(programHandle, KEY_SPEED)
        mRatioHandle = GLES20.glGetUniformLocation(programHandle, KEY_RATIO)
        mDirHandle = GLES20.glGetUniformLocation(programHandle, KEY_DIR)
        mModHandle = GLES20.glGetUniformLocation(programHandle, KEY_MOD)
    }

    override fun passShaderValues() {
        super.passShaderValues()

        // If any mask is missing, no mask and no placement uniform is sent for this frame.
        if (!initMaskTexture1Complete || !initMaskTexture2Complete || !initMaskTexture3Complete || !initMaskTexture4Complete) {
            return
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture1)
        GLES20.glUniform1i(mMaskTextureHandle1, 1)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture2)
        GLES20.glUniform1i(mMaskTextureHandle2, 2)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture3)
        GLES20.glUniform1i(mMaskTextureHandle3, 3)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE4)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture4)
        GLES20.glUniform1i(mMaskTextureHandle4, 4)

        // These values are the same on every frame. With textureIndex 56 and Mod 1200, getPoint
        // gets t = 56 - (56 / 1200) * 1200 = 56. With dir -1 and speed 0.3, t * dir * speed =
        // -16.8, so the offsets 40, 350, 140 and 250 become angles of 23.2, 333.2, 123.2 and 233.2
        // degrees.
        GLES20.glUniform1i(mTextureIndexHandle, 56)
        // point (0.2, 0.5) lies 0.3 left of circle (0.5, 0.5), so at 23.2 degrees it rotates to
        // about (0.224, 0.382). ratio 0 removes the extra dir * ra shift in mapping.
        GLES20.glUniform2f(mPointHandle, 0.2F, 0.5F)
        GLES20.glUniform2f(mCenterHandle, 0.5F, 0.5F)
        GLES20.glUniform2f(mCircleHandle, 0.5F, 0.5F)
        GLES20.glUniform1f(mSpeedHandle, 0.3F)
        GLES20.glUniform1f(mRatioHandle, 0.0F)
        GLES20.glUniform1f(mDirHandle, -1.0F)
        GLES20.glUniform1i(mModHandle, 1200)
    }

    /**
     * Only records the four paths and leaves loaded textures in place, so new paths are read only
     * after destroy has zeroed the ids.
     */
    fun initSource(path: String) {
        mMaskPath1 = path + File.separator + "mask1.png"
        mMaskPath2 = path + File.separator + "mask2.png"
        mMaskPath3 = path + File.separator + "mask3.png"
        mMaskPath4 = path + File.separator + "mask4.png"
    }

    /**
     * Runs on each incoming frame. A mask whose id is 0 is retried every frame until its file
     * exists, and a loaded mask is not read again. Loading happens before the frame is passed to
     * the base class.
     */
    override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
        if (mMaskTexture1 == 0) {
            if (FileUtil.exist(mMaskPath1)) {
                val mmFrameInfo = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mmFrameInfo, mMaskPath1)
                mMaskTexture1 = TextureHelper.bitmapToTexture(mmFrameInfo)
                initMaskTexture1Complete = true
            }
        }

        if (mMaskTexture2 == 0) {
            if (FileUtil.exist(mMaskPath2)) {
                val mmFrameInfo = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mmFrameInfo, mMaskPath2)
                mMaskTexture2 = TextureHelper.bitmapToTexture(mmFrameInfo)
                initMaskTexture2Complete = true
            }
        }

        if (mMaskTexture3 == 0) {
            if (FileUtil.exist(mMaskPath3)) {
                val mmFrameInfo = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mmFrameInfo, mMaskPath3)
                mMaskTexture3 = TextureHelper.bitmapToTexture(mmFrameInfo)
                initMaskTexture3Complete = true
            }
        }

        if (mMaskTexture4 == 0) {
            if (FileUtil.exist(mMaskPath4)) {
                val mmFrameInfo = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mmFrameInfo, mMaskPath4)
                mMaskTexture4 = TextureHelper.bitmapToTexture(mmFrameInfo)
                initMaskTexture4Complete = true
            }
        }


        super.newTextureReady(texture, source, newData)
    }

    /**
     * The integer division gives textureIndex mod Mod. GLSL mod keeps the angle in [0, 360) even
     * when dir makes t * dir negative, and multiplying by DEG2RAD turns those degrees into
     * radians. The result is point rotated about circle by that angle.
     */
    private fun getPoint(): String {
        return "vec2 getPoint(vec2 point, vec2 circle, float speed, float ra, int textureIndex, int Mod, float dir) {\n" +
                "   const float DEG2RAD = 0.01745329251994;\n" +
                "   float t = float(textureIndex - (textureIndex / Mod) * Mod);\n" +
                "   float px = point.x;\n" +
                "   float py = point.y;\n" +
                "   float radian = float(mod(float(t * dir) * speed + ra, 360.0)) * (DEG2RAD);\n" +
                "   float x0 = ((px - circle.x) * cos(radian) - (py - circle.y) * sin(radian)) + circle.x;\n" +
                "   float y0 = ((px - circle.x) * sin(radian) + (py - circle.y) * cos(radian)) + circle.y;\n" +
                "   return vec2(x0, y0);\n" +
                "}\n"
    }

    /**
     * With ra 0, Pos = center - (point - textureCoordinate) = textureCoordinate + (center -
     * point), so the mask and the input are both read shifted by center - point. A non-zero ra
     * adds a further dir * ra. For point (0.224, 0.382) and center (0.5, 0.5), each fragment reads
     * from +0.276 in x and +0.118 in y. The colour moves from strColor toward that sample by
     * min(mask red, fAplha).
     */
    private fun mapping(): String {
        return "vec4 mapping(sampler2D inputTexture, sampler2D maskTexture, vec2 textureCoordinate, vec4 strColor," +
                "                vec2 point, vec2 center, float fAplha, float ra) {\n" +
                "   vec2 dir = point - textureCoordinate;\n" +
                "   vec2 Pos = center - dir;\n" +
                "   Pos -= dir * ra;\n" +
                "   vec4 maskColor = texture2D(maskTexture, Pos);\n" +
                "   if (maskColor.r >= 0.0) {\n" +
                "       vec4 endColor = texture2D(inputTexture, Pos);\n" +
                "       strColor = mix(strColor, endColor, min(maskColor.r, fAplha));\n" +
                "   }\n" +
                "   return strColor;\n" +
                "}\n"
    }

    /**
     * getPoint and mapping are placed before main because GLSL needs a function declared before it
     * is called. The layers run in the order mask 3, 1, 2, 4, each with fAplha 0.9. Each layer
     * mixes onto the colour left by the one before, so changing the order changes the result where
     * masks overlap. Sampler 0 is both the base colour and the source that every layer copies
     * from.
     */
    override fun getFragmentShader(): String {
        return StringBuilder()
                .append("precision highp float;\n")
                .append("uniform sampler2D inputImageTexture0;\n")
                .append("uniform sampler2D inputImageTexture1;\n")
                .append("uniform sampler2D inputImageTexture2;\n")
                .append("uniform sampler2D inputImageTexture3;\n")
                .append("uniform sampler2D inputImageTexture4;\n")
                .append("varying vec2 textureCoordinate;\n")
                .append("uniform int textureIndex;\n")
                .append("uniform vec2 point;\n")
                .append("uniform vec2 center;\n")
                .append("uniform vec2 circle;\n")
                .append("uniform float speed;\n")
                .append("uniform float ratio;\n")
                .append("uniform float dir;\n")
                .append("uniform int Mod;\n")
                .append("\n")
                .append(getPoint())
                .append("\n")
                .append(mapping())
                .append("\n")
                .append("void main() {\n")
                .append("    vec4 color = texture2D(inputImageTexture0, textureCoordinate);\n")
                .append("    vec2 newPoint = getPoint(point, circle, speed, 40.0, textureIndex, Mod, dir);\n")
                .append("    color = mapping(inputImageTexture0, inputImageTexture3, textureCoordinate, color, newPoint, center, 0.9, ratio);\n")
                .append("    newPoint = getPoint(point, circle, speed, 350.0, textureIndex, Mod, dir);\n")
                .append("    color = mapping(inputImageTexture0, inputImageTexture1, textureCoordinate, color, newPoint, center, 0.9, ratio);\n")
                .append("    newPoint = getPoint(point, circle, speed, 140.0, textureIndex, Mod, dir);\n")
                .append("    color = mapping(inputImageTexture0, inputImageTexture2, textureCoordinate, color, newPoint, center, 0.9, ratio);\n")
                .append("    newPoint = getPoint(point, circle, speed, 250.0, textureIndex, Mod, dir);\n")
                .append("    color = mapping(inputImageTexture0, inputImageTexture4, textureCoordinate, color, newPoint, center, 0.9, ratio);\n")
                .append("    gl_FragColor = color;\n")
                .append("}\n")
                .toString()
    }

    /**
     * One glDeleteTextures call covers all four ids when any is non-zero. GL ignores zero names in
     * the array, so a partly loaded set is handled. The paths are kept, so the next
     * newTextureReady reloads the same masks.
     */
    override fun destroy() {
        super.destroy()
        if (mMaskTexture1 != 0 || mMaskTexture2 != 0 || mMaskTexture3 != 0 || mMaskTexture4 != 0) {
            GLES20.glDeleteTextures(4, intArrayOf(mMaskTexture1, mMaskTexture2, mMaskTexture3, mMaskTexture4), 0)
            mMaskTexture1 = 0
            mMaskTexture2 = 0
            mMaskTexture3 = 0
            mMaskTexture4 = 0
        }

        initMaskTexture1Complete = false
        initMaskTexture2Complete = false
        initMaskTexture3Complete = false
        initMaskTexture4Complete = false
    }

}
