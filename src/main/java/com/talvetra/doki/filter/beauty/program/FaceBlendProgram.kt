/*
 * Blends a mask image over one detected face, with a choice of four blend modes and an intensity.
 * Setters store the face, intensity, mode and mask path from any thread. At draw time,
 * passShaderDrawParams decodes the mask if it changed, then registers the face's screen points,
 * its frame texture points and the template points of the chosen layout, followed by the frame and
 * mask textures. passShaderValues sends the intensity and the mode number that the fragment shader
 * branches on. With no face set, drawSub draws whatever triangles and textures the caller
 * registered itself.
 */
package com.talvetra.doki.filter.beauty.program

import android.opengl.GLES20
import android.text.TextUtils

import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.FilterMethodHelper
import com.talvetra.doki.filter.basic.BasicElementsProgram
import com.talvetra.doki.filter.basic.IntensityInterface
import com.talvetra.doki.filter.basic.SingleFaceParameterInterface
import com.talvetra.doki.media.FaceTriangulation
import com.talvetra.doki.media.entity.FaceParameter

/**
 * Blends a face-template mask over the face mesh. type picks the 104 or 137 point layout, which
 * must match indexes. Sampler 0 is the frame, sampler 1 the mask; the mask is placed by the
 * template landmarks of that layout.
 */
open class FaceBlendProgram(indexes: ShortArray, type: Int) : BasicElementsProgram(indexes, 2, 2),
        SingleFaceParameterInterface, IntensityInterface {

    companion object {
        /**
         * These only mirror the layout ids of FaceTriangulation, so callers can pass them as the
         * type.
         */
        val TYPE_104 = FaceTriangulation.FACE_104
        val TYPE_137 = FaceTriangulation.FACE_137
    }

    protected var mFaceParameter: FaceParameter? = null

    private val mFaceType = type
    private val INTENSITY = "intensity"
    private val BLEND_TYPE = "blendType"
    private val OVERLAY = "Overlay"
    private val MULTIPLY = "Multiply"
    private val SOFTLIGHT = "SoftLight"
    private val NORMAL = "Normal"

    private var mIntensityHandle = 0
    private var mBlendTypeHandle = 0
    private var mIntensity = 0f
    private var mBlendType = 0
    private var mLandMarkType = ""

    private var mMaskUrl = ""
    private var changeMask = false
    private var mMaskTexture = 0

    override fun setFaceParameter(faceParameter: FaceParameter) {
        mFaceParameter = faceParameter
    }

    override fun setIntensityValue(intensity: Float) {
        mIntensity = intensity
    }

    /**
     * Comparison is exact and case-sensitive. Any other mode passes the frame through.
     */
    fun setBlendType(type: String) {
        // The numbers 1 to 4 are the branch values tested in the fragment shader; "overlay" in
        // lower case, for example, maps to 0 and the frame passes through.
        mBlendType = if (TextUtils.equals(OVERLAY, type)) {
            1
        } else if (TextUtils.equals(MULTIPLY, type)) {
            2
        } else if (TextUtils.equals(SOFTLIGHT, type)) {
            3
        } else if (TextUtils.equals(NORMAL, type)) {
            4
        } else {
            0
        }
    }

    /**
     * Only kept; the mesh layout is fixed by the constructor's type.
     */
    fun setLandMarkType(type: String) {
        mLandMarkType = type
    }

    /**
     * The mask is decoded on the next draw, on the GL thread.
     */
    fun setMaskUrl(url: String) {
        mMaskUrl = url
        // Setting the same path again still marks the mask as changed, so it is decoded once more.
        changeMask = true
    }

    /**
     * Needs a face that has the points of this layout, and a mask.
     */
    override fun isDrawable(): Boolean {
        // With no face set this returns false, even when the caller has registered its own
        // triangles.
        val faceParameter = mFaceParameter ?: return false
        val hasPoints = if (mFaceType == TYPE_137) {
            faceParameter.pointVertexCoord137 != null && faceParameter.pointLandMark137 != null
        } else {
            faceParameter.pointVertexCoord104 != null && faceParameter.pointLandMark104 != null
        }
        // An empty mask path also returns false.
        return hasPoints && mMaskUrl.isNotEmpty()
    }

    override fun getSubFrameShader(): String {
        // The helper functions are pasted in dependency order, with the soft light D curve before
        // its single-channel function. The final mix uses the full RGBA colour, so an intensity of
        // 0.5 gives half of the blended change, alpha included; mode 0 returns before intensity is
        // used.
        return "precision highp float;\n" +
                "uniform sampler2D " + UNIFORM_TEXTUREBASE + 0 + ";\n" +
                "uniform sampler2D " + UNIFORM_TEXTUREBASE + 1 + ";\n" +
                "varying vec2 " + VARYING_TEXCOORD + 0 + ";\n" +
                "varying vec2 " + VARYING_TEXCOORD + 1 + ";\n" +
                "uniform float " + INTENSITY + ";\n" +
                "uniform int " + BLEND_TYPE + ";\n" +
                "\n" +
                FilterMethodHelper.unpremultiply() + "\n" +
                FilterMethodHelper.premultiply() + "\n" +
                FilterMethodHelper.normalBlend() + "\n" +
                FilterMethodHelper.blendBaseAlpha() + "\n" +
                FilterMethodHelper.overlayBlendSingleChannel() + "\n" +
                FilterMethodHelper.overlayBlend() + "\n" +
                FilterMethodHelper.multiplyBlend() + "\n" +
                FilterMethodHelper.softLightBlendSingleChannelD() + "\n" +
                FilterMethodHelper.softLightBlendSingleChannel() + "\n" +
                FilterMethodHelper.softLightBlend() + "\n" +
                "void main() {\n" +
                "    vec4 uCb = texture2D(" + UNIFORM_TEXTUREBASE + 0 + ", " + VARYING_TEXCOORD + 0 + ");\n" +
                "    vec4 uCf = texture2D(" + UNIFORM_TEXTUREBASE + 1 + ", " + VARYING_TEXCOORD + 1 + ");\n" +
                "    vec4 blendedColor;\n" +
                "    if (" + BLEND_TYPE + " == 1) {\n" +
                "        blendedColor = overlayBlend(uCb, uCf);\n" +
                "    } else if (" + BLEND_TYPE + " == 2) {\n" +
                "        blendedColor = multiplyBlend(uCb, uCf);\n" +
                "    } else if (" + BLEND_TYPE + " == 3) {\n" +
                "        blendedColor = softLightBlend(uCb, uCf);\n" +
                "    } else if (" + BLEND_TYPE + " == 4) {\n" +
                "        blendedColor = normalBlend(uCb, uCf);\n" +
                "    } else {\n" +
                "        gl_FragColor = uCb;\n" +
                "        return;\n" +
                "    }\n" +
                "    gl_FragColor = mix(uCb, blendedColor, " + INTENSITY + ");\n" +
                "}\n"
    }

    override fun initShaderHandles() {
        super.initShaderHandles()
        // The lookups need programHandle, which exists only after super.initShaderHandles has run.
        mIntensityHandle = GLES20.glGetUniformLocation(programHandle, INTENSITY)
        mBlendTypeHandle = GLES20.glGetUniformLocation(programHandle, BLEND_TYPE)
    }

    /**
     * An existing texture id is refilled rather than replaced.
     */
    private fun initTexture() {
        // Decoding happens only when a path is set and either no texture exists yet or the path
        // changed, so clearing the path keeps the last mask texture.
        if (!TextUtils.isEmpty(mMaskUrl) && (mMaskTexture == 0 || changeMask)) {
            val mMMCVImage = MMFrameInfo()
            ImageUtils.decodeMMCVImage(mMMCVImage, mMaskUrl)
            if (mMaskTexture != 0) {
                // The existing id is kept and refilled with the new image.
                TextureHelper.loadDataToTexture(mMaskTexture, mMMCVImage)
            } else {
                mMaskTexture = TextureHelper.bitmapToTexture(mMMCVImage)
            }
            changeMask = false
        }
    }

    /**
     * With a face, registers its clip-space points, its frame texture points and the template
     * points of the layout, then the frame and the mask. Without one, what the caller registered
     * is drawn.
     */
    override fun passShaderDrawParams() {
        super.passShaderDrawParams()
        initTexture()
        // Without a face this stops after super, leaving any triangles and textures the caller
        // registered in place.
        val faceParameter = mFaceParameter ?: return
        val is137 = mFaceType == TYPE_137
        clearTris()
        // isDrawable has already required these arrays for the chosen layout, so the !! holds
        // whenever the drawing pipeline checks it first. The frame points come before the template
        // points, in the same order as the frame and mask textures below.
        registerTriLocation((if (is137) faceParameter.pointVertexCoord137 else faceParameter.pointVertexCoord104)!!)
        registerTriLocation((if (is137) faceParameter.pointLandMark137 else faceParameter.pointLandMark104)!!)
        registerTriLocation(FaceTriangulation.getSourceLandmark(mFaceType)!!.landmarks!!)

        clearTextures()
        // The frame is registered first and the mask second, matching samplers 0 and 1 in the
        // shader.
        registerTextureLocation(texture_in)
        registerTextureLocation(mMaskTexture)
    }

    /**
     * Without a face, the triangles the caller registered are drawn as they stand, one vertex per
     * entry (CXEyeLidsFilter registers the expanded faceArray137 and the frame and mask textures).
     */
    override fun drawSub() {
        if (mFaceParameter != null) {
            super.drawSub()
            return
        }
        // Drawing needs at least one coordinate set and both the frame and the mask texture.
        if (coords.isEmpty() || textures.size < 2) {
            return
        }
        GLES20.glUseProgram(programHandle)
        passShaderDrawParams()
        passShaderValues()
        // Two floats make one vertex, so 12 floats in the first set draw 6 vertices, which is two
        // triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, coords[0].size / 2)
        disableDrawArray()
    }

    override fun passShaderValues() {
        super.passShaderValues()
        GLES20.glUniform1f(mIntensityHandle, mIntensity)
        GLES20.glUniform1i(mBlendTypeHandle, mBlendType)
    }

    override fun destroy() {
        super.destroy()
        // Reset so a later draw decodes the mask again.
        if (mMaskTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mMaskTexture), 0)
            mMaskTexture = 0
        }
    }
}
