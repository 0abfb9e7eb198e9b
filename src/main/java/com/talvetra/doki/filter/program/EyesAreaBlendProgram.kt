/*
 * Draws a face mesh that blends an eye-area image onto the input frame, with the blend chosen by
 * an integer mode and then mixed with the original by an intensity. The base program is built from
 * the FACE_137 triangulation indexes. On each draw it registers three coordinate sets (vertex
 * positions, current landmarks, source landmarks) and three textures (input frame, eye-area image,
 * lookup image). Paths, mode, intensity and face data are set from outside. The images are decoded
 * into textures during passShaderDrawParams, and destroy frees them.
 */
package com.talvetra.doki.filter.program

import android.opengl.GLES20
import android.text.TextUtils

import com.talvetra.doki.FilterMethodHelper
import com.talvetra.doki.filter.basic.IntensityInterface
import com.talvetra.doki.filter.basic.SingleFaceParameterInterface
import com.talvetra.doki.media.FaceTriangulation
import com.talvetra.doki.media.entity.FaceParameter

/**
 * The !! calls throw when the object is constructed if FACE_137 has no triangulation entity or
 * that entity has no indexes.
 */
class EyesAreaBlendProgram : com.talvetra.doki.filter.basic.BasicElementsProgram(
        com.talvetra.doki.media.FaceTriangulation.getFaceTriangulationEntity(
                com.talvetra.doki.media.FaceTriangulation.FACE_137)!!.indexes!!, 3, 2), SingleFaceParameterInterface, IntensityInterface {

    private var mFaceParameter: FaceParameter? = null
    private val INTENSITY = "intensity"
    private val TYPE = "type"
    private var mIntensityHandle: Int = 0
    private var mTypeHandle: Int = 0
    /**
     * Holds 0 to 5 as set by setMode and is sent to the shader's type uniform; 0 makes the shader
     * output the base colour unchanged.
     */
    private var mMode = 0
    private var mIntensity: Float = 0f
    private val OVERLAY = "Overlay"
    private val MULTIPLY = "Multiply"
    private val SOFTLIGHT = "SoftLight"
    private val NORMAL = "Normal"
    private val LIGHTNESSLOOKUP = "LightnessLookup"
    /**
     * Forces initTexture to decode the path again on the next draw, even when a texture already
     * exists.
     */
    private var changeEyesAreaPath = false
    private var changeLookupPath = false

    /**
     * passShaderDrawParams dereferences mFaceParameter with !!, so drawing depends on this check
     * being true.
     */
    override fun isDrawable(): Boolean = mFaceParameter != null
                && mEyesAreaPath.isNotEmpty()
                && mLookupPath.isNotEmpty()

    /**
     * An empty string means no image; both isDrawable and initTexture treat it that way.
     */
    private var mEyesAreaPath = ""
    private var mLookupPath = ""

    private var mEyesAreaBlendTexture = 0
    private var mLookupTexture = 0
    override fun setFaceParameter(faceParameter: FaceParameter) {
        mFaceParameter = faceParameter
    }

    override fun setIntensityValue(intensity: Float) {
        mIntensity = intensity
    }

    fun setAreaPath(eyeAreaPath: String) {
        mEyesAreaPath = eyeAreaPath
        // Set even when the new path equals the old one, so the same file is decoded again on the
        // next draw.
        changeEyesAreaPath = true
    }

    fun setLookupPath(lookupPath: String) {
        mLookupPath = lookupPath
        changeLookupPath = true
    }

    /**
     * Builds the fragment shader source. Sampler 0 is the input frame, sampler 1 is the eye-area
     * image and sampler 2 is the lookup image. The type values 1 to 5 match the codes from
     * setMode.
     */
    override fun getSubFrameShader(): String {
        var frameShader = "precision highp float;\n"
        (0..2).forEach {
            frameShader += "uniform sampler2D " + com.talvetra.doki.filter.basic.BasicProgram.UNIFORM_TEXTUREBASE + it + ";\n"
        }
        (0..1).forEach {
            frameShader += "varying vec2 " + com.talvetra.doki.filter.basic.BasicProgram.VARYING_TEXCOORD + it + ";\n"
        }
        frameShader += "uniform float intensity;\n"
        frameShader += "uniform int type;\n"
        frameShader += "\n"
        frameShader += FilterMethodHelper.unpremultiply() + "\n"
        frameShader += FilterMethodHelper.premultiply() + "\n"
        frameShader += FilterMethodHelper.normalBlend() + "\n"
        frameShader += FilterMethodHelper.blendBaseAlpha() + "\n"
        frameShader += FilterMethodHelper.overlayBlendSingleChannel() + "\n"
        frameShader += FilterMethodHelper.overlayBlend() + "\n"
        frameShader += FilterMethodHelper.multiplyBlend() + "\n"
        frameShader += FilterMethodHelper.softLightBlendSingleChannelD() + "\n"
        frameShader += FilterMethodHelper.softLightBlendSingleChannel() + "\n"
        frameShader += FilterMethodHelper.softLightBlend()

        frameShader += "void main() {\n"

        //first step get all textures
        frameShader += "    vec4 uCb = texture2D(" + com.talvetra.doki.filter.basic.BasicProgram.UNIFORM_TEXTUREBASE + 0 + ", " + com.talvetra.doki.filter.basic.BasicProgram.VARYING_TEXCOORD + 0 + ");\n"
        frameShader += "    vec4 uCf = texture2D(" + com.talvetra.doki.filter.basic.BasicProgram.UNIFORM_TEXTUREBASE + 1 + ", " + com.talvetra.doki.filter.basic.BasicProgram.VARYING_TEXCOORD + 1 + ");\n"
        frameShader += "    vec4 blendedColor;\n"

        //second pick the blend mode
        frameShader += "    if (type == 1) {\n"
        frameShader += "        blendedColor = overlayBlend(uCb, uCf);\n"
        frameShader += "    } else if (type == 2) {\n"
        frameShader += "        blendedColor = multiplyBlend(uCb, uCf);\n"
        frameShader += "    } else if (type == 3) {\n"
        frameShader += "        blendedColor = softLightBlend(uCb, uCf);\n"
        frameShader += "    } else if (type == 4) {\n"
        frameShader += "        blendedColor = normalBlend(uCb, uCf);\n"
        frameShader += "    } else if (type == 5) {\n"
        //each channel is looked up in texture 2 by (blend value, base value)
        frameShader += "        vec4 c;\n"
        // A channel value maps to the centre of one of 256 texels: 1.0 gives (255 + 0.5) / 256 ≈
        // 0.998, and 0.0 gives 0.5 / 256 ≈ 0.002. The lookup image is therefore read as a 256 by
        // 256 table, with the eye-area value on x and the base value on y.
        frameShader += "        c.r = texture2D(" + com.talvetra.doki.filter.basic.BasicProgram.UNIFORM_TEXTUREBASE + 2 + ", vec2((uCf.r * 255.0 + 0.5) / 256.0, (uCb.r * 255.0 + 0.5) / 256.0)).r;\n"
        frameShader += "        c.g = texture2D(" + com.talvetra.doki.filter.basic.BasicProgram.UNIFORM_TEXTUREBASE + 2 + ", vec2((uCf.g * 255.0 + 0.5) / 256.0, (uCb.g * 255.0 + 0.5) / 256.0)).g;\n"
        frameShader += "        c.b = texture2D(" + com.talvetra.doki.filter.basic.BasicProgram.UNIFORM_TEXTUREBASE + 2 + ", vec2((uCf.b * 255.0 + 0.5) / 256.0, (uCb.b * 255.0 + 0.5) / 256.0)).b;\n"

        // Keeps the eye-area alpha, so normalBlend still limits the result to where the eye-area
        // image has coverage.
        frameShader += "        c.a = uCf.a;\n"
        frameShader += "        blendedColor = normalBlend(uCb, c);\n"
        frameShader += "    } else {\n"
        // For type 0 or any unknown type, the base colour is written as it is and intensity has no
        // effect.
        frameShader += "        gl_FragColor = uCb;\n"
        frameShader += "        return;\n"
        frameShader += "    }\n"
        //third blend color with intensity
        frameShader += "    gl_FragColor = mix(uCb, blendedColor, intensity);\n"
        frameShader += "}\n"
        return frameShader
    }

    override fun initShaderHandles() {
        super.initShaderHandles()
        // These names must match the uniform declarations in getSubFrameShader. A missing uniform
        // returns -1, and GL ignores glUniform calls on location -1.
        mIntensityHandle = GLES20.glGetUniformLocation(programHandle, INTENSITY)
        mTypeHandle = GLES20.glGetUniformLocation(programHandle, TYPE)
    }

    private fun initTexture() {
        // Decodes only when there is a path and either no texture exists yet or the path was
        // reset. An existing texture id is refilled in place rather than replaced by a new one.
        if (!TextUtils.isEmpty(mEyesAreaPath) && (mEyesAreaBlendTexture == 0 || changeEyesAreaPath)) {
            val mMMCVImage = com.core.glcore.cv.MMFrameInfo()
            com.core.glcore.util.ImageUtils.decodeMMCVImage(mMMCVImage, mEyesAreaPath)
            if (mEyesAreaBlendTexture != 0) {
                com.core.glcore.util.TextureHelper.loadDataToTexture(mEyesAreaBlendTexture, mMMCVImage)
            } else {
                mEyesAreaBlendTexture = com.core.glcore.util.TextureHelper.bitmapToTexture(mMMCVImage)
            }
            changeEyesAreaPath = false
        }
        if (!TextUtils.isEmpty(mLookupPath) && (mLookupTexture == 0 || changeLookupPath)) {
            val mMMCVImage = com.core.glcore.cv.MMFrameInfo()
            com.core.glcore.util.ImageUtils.decodeMMCVImage(mMMCVImage, mLookupPath)
            if (mLookupTexture != 0) {
                com.core.glcore.util.TextureHelper.loadDataToTexture(mLookupTexture, mMMCVImage)
            } else {
                mLookupTexture = com.core.glcore.util.TextureHelper.bitmapToTexture(mMMCVImage)
            }
            changeLookupPath = false
        }
    }

    override fun passShaderDrawParams() {
        super.passShaderDrawParams()
        // Runs before the texture ids are registered, so newly created ids are used in this same
        // draw. If a path is empty, its id stays 0.
        initTexture()
        // Clears the previous draw's coordinate sets first; otherwise the sets would pile up
        // across frames.
        clearTris()
        registerTriLocation(mFaceParameter!!.pointVertexCoord137!!)
        registerTriLocation(mFaceParameter!!.pointLandMark137!!)
        val sourceLandmark = FaceTriangulation.getSourceLandmark(FaceTriangulation.FACE_137)!!
        registerTriLocation(sourceLandmark.landmarks!!)
        // The three textures are registered in the same order as the shader's sampler indexes 0, 1
        // and 2.
        clearTextures()
        registerTextureLocation(texture_in)
        registerTextureLocation(mEyesAreaBlendTexture)
        registerTextureLocation(mLookupTexture)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        GLES20.glUniform1f(mIntensityHandle, mIntensity)
        // The mode is sent on every draw, so a setMode call takes effect on the next frame without
        // a shader rebuild.
        GLES20.glUniform1i(mTypeHandle, mMode)
    }

    fun setMode(mode: String) {
        // The match is exact and case-sensitive: "overlay" or null yields 0, which leaves the
        // frame unblended.
        mMode = if (TextUtils.equals(OVERLAY, mode)) {
            1
        } else if (TextUtils.equals(MULTIPLY, mode)) {
            2
        } else if (TextUtils.equals(SOFTLIGHT, mode)) {
            3
        } else if (TextUtils.equals(NORMAL, mode)) {
            4
        } else if (TextUtils.equals(LIGHTNESSLOOKUP, mode)) {
            5
        } else {
            0
        }
    }

    override fun destroy() {
        super.destroy()
        // Only ids that are not 0 are deleted, and each is then reset to 0. A second destroy
        // deletes nothing, and a later draw would create fresh textures.
        if (mEyesAreaBlendTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mEyesAreaBlendTexture), 0)
            mEyesAreaBlendTexture = 0
        }
        if (mLookupTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mLookupTexture), 0)
            mLookupTexture = 0
        }
        // Clearing the face data makes isDrawable false until setFaceParameter is called again.
        mFaceParameter = null
    }
}
