/*
 * Draws a blush effect on a face. On each draw it turns the lookup image and the blush mask image
 * into GL textures if needed, registers three coordinate arrays from the face parameter, and binds
 * the frame, mask and lookup textures. The fragment shader weights each pixel by mask red times
 * color alpha times intensity. It then blends the source toward a per-channel lookup result chosen
 * by the blush color. isDrawable holds drawing back until a face parameter and both paths are set,
 * and destroy deletes both textures.
 */
package com.talvetra.doki.filter.program

import android.opengl.GLES20
import android.text.TextUtils
import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.filter.basic.BasicProgram
import com.talvetra.doki.filter.basic.IntensityInterface
import com.talvetra.doki.filter.basic.SingleFaceParameterInterface
import com.talvetra.doki.media.entity.FaceParameter

class DefaultFaceBlushProgram : BasicProgram(3, 2), SingleFaceParameterInterface, IntensityInterface {
    /**
     * RGBA sent as the color uniform; its rgb picks the lookup column per channel and its alpha
     * scales the blend factor.
     */
    var color = FloatArray(4)
    var handleColor = 0

    var intensity = 0f
    var handleIntensity = 0

    /**
     * Zero means the texture has not been created yet; destroy sets it back to 0 after deleting
     * it.
     */
    var mLookupTexture = 0
    var mFaceBlushTexture = 0
    var mFaceParameter: FaceParameter? = null

    var mLookupPath: String? = null
    var mFaceBlushPath: String? = null

    companion object {
        val UNIFORM_COLOR = "color"
        val UNIFORM_INTENSITY = "intensity"
    }

    override fun setFaceParameter(faceParameter: FaceParameter) {
        mFaceParameter = faceParameter
    }

    override fun setIntensityValue(intensity: Float) {
        this.intensity = intensity
    }

    override fun isDrawable(): Boolean {
        // passShaderDrawParams dereferences mFaceParameter with !!, so this check keeps a missing
        // face from throwing there.
        return (mFaceParameter != null && !TextUtils.isEmpty(mLookupPath)
                && !TextUtils.isEmpty(mFaceBlushPath))
    }

    override fun initShaderHandles() {
        super.initShaderHandles()

        handleColor = GLES20.glGetUniformLocation(programHandle, UNIFORM_COLOR)
        handleIntensity = GLES20.glGetUniformLocation(programHandle, UNIFORM_INTENSITY)
    }

    /**
     * Runs on every draw, but each image is decoded and uploaded only while its texture name is 0,
     * so changing a path after creation has no effect until destroy.
     */
    private fun initTexture() {
        if (!TextUtils.isEmpty(mLookupPath)) {
            if (mLookupTexture == 0) {
                val mmcvImage = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mmcvImage, mLookupPath)
                mLookupTexture = TextureHelper.bitmapToTexture(mmcvImage)
            }
        }

        if (!TextUtils.isEmpty(mFaceBlushPath)) {
            if (mFaceBlushTexture == 0) {
                val mmcvImage = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mmcvImage, mFaceBlushPath)
                mFaceBlushTexture = TextureHelper.bitmapToTexture(mmcvImage)
            }
        }
    }

    override fun passShaderDrawParams() {
        super.passShaderDrawParams()

        initTexture()

        clearTris()
        // Entries 0, 1 and 2 of faceArray137 are registered in that order on each draw; a null
        // array or one with fewer than three entries throws here.
        registerTriLocation(mFaceParameter!!.faceArray137!![0])
        registerTriLocation(mFaceParameter!!.faceArray137!![1])
        registerTriLocation(mFaceParameter!!.faceArray137!![2])

        clearTextures()
        // Order matches the shader's reads: the frame as background, the blush mask as material,
        // and the lookup table as the third sampler.
        registerTextureLocation(texture_in)
        registerTextureLocation(mFaceBlushTexture)
        registerTextureLocation(mLookupTexture)
    }

    override fun passShaderValues() {
        super.passShaderValues()

        GLES20.glUniform1f(handleIntensity, intensity)
        GLES20.glUniform4f(handleColor, color[0], color[1], color[2], color[3])

    }

    /**
     * Lookup coordinates put each 8-bit level at the middle of one of 256 cells: channel 0 gives
     * 0.5/256 ≈ 0.002, channel 1 gives 255.5/256 ≈ 0.998. With mask red 1, color alpha 0.5 and
     * intensity 0.8 the factor is 0.4, so output is 40% lookup and 60% source, keeping source
     * alpha.
     */
    override fun getSubFrameShader(): String {
        return "precision highp float;\n" +
                "uniform sampler2D " + UNIFORM_TEXTUREBASE + 0 + ";\n" +
                "uniform sampler2D " + UNIFORM_TEXTUREBASE + 1 + ";\n" +
                "uniform sampler2D " + UNIFORM_TEXTUREBASE + 2 + ";\n" +
                "uniform vec4 color;\n" +
                "uniform float intensity;\n" +
                "varying vec2 " + VARYING_TEXCOORD + 0 + ";\n" +
                "varying vec2 " + VARYING_TEXCOORD + 1 + ";\n" +

                "void main(){\n" +
                "\tvec4 backgroundColor = texture2D(inputImageTexture0, " + VARYING_TEXCOORD + 0 + ");\n" +
                "\tvec4 materialColor = texture2D(inputImageTexture1, " + VARYING_TEXCOORD + 1 + ");\n" +

                "    vec4 srcColor = backgroundColor;\n" +
                "    float factor = materialColor.r * color.a * intensity;\n" +

                "    vec4 lutColor;\n" +
                "    lutColor.r = texture2D(" + UNIFORM_TEXTUREBASE + 2 + ", vec2((color.r * 255.0 + 0.5)/256.0, (srcColor.r * 255.0 + 0.5)/256.0)).r;\n" +
                "    lutColor.g = texture2D(" + UNIFORM_TEXTUREBASE + 2 + ", vec2((color.g * 255.0 + 0.5)/256.0, (srcColor.g * 255.0 + 0.5)/256.0)).g;\n" +
                "    lutColor.b = texture2D(" + UNIFORM_TEXTUREBASE + 2 + ", vec2((color.b * 255.0 + 0.5)/256.0, (srcColor.b * 255.0 + 0.5)/256.0)).b;\n" +
                "    lutColor.a = srcColor.a;\n" +

                "    gl_FragColor = vec4(mix(srcColor.rgb,lutColor.rgb,factor), srcColor.a);\n" +
                "}"
    }

    override fun destroy() {
        super.destroy()

        // Names are zeroed after deletion so a later draw decodes the images again instead of
        // binding deleted textures.
        if (mLookupTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mLookupTexture), 0)
            mLookupTexture = 0
        }

        if (mFaceBlushTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mFaceBlushTexture), 0)
            mFaceBlushTexture = 0
        }
    }
}
