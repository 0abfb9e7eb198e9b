/*
 * Draws the input frame with its alpha replaced by the red channel of a pupil mask image, over
 * triangle data taken from the current face parameter. isDrawable resolves the mask path lazily
 * and allows drawing only with a face parameter and a non-empty path. passShaderDrawParams depends
 * on those checks, since it dereferences the face parameter with !!. The mask is decoded into a GL
 * texture once and kept until destroy deletes it.
 */
package com.talvetra.doki.filter.program

import android.opengl.GLES20
import android.text.TextUtils

import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.FileUtil
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.filter.FilterResourceLoadHelper
import com.talvetra.doki.filter.basic.BasicProgram
import com.talvetra.doki.filter.basic.SingleFaceParameterInterface
import com.talvetra.doki.media.entity.FaceParameter

class PupilImageRenderMaskProgram : BasicProgram(2, 2), SingleFaceParameterInterface {
    private var faceParameter: FaceParameter? = null
    /**
     * GL texture name of the decoded mask; 0 means not created yet, which both initTexture and
     * destroy test.
     */
    private var maskTexture: Int = 0
    private var maskPath = ""

    override fun isDrawable(): Boolean {
        // Loads only while the path is empty, so an empty result is retried on every call.
        if (TextUtils.isEmpty(maskPath)) {
            maskPath = FilterResourceLoadHelper.loadPupilMaskResource()
        }
        return faceParameter != null && maskPath.isNotEmpty()
    }

    override fun setFaceParameter(faceParameter: FaceParameter) {
        this.faceParameter = faceParameter
    }

    override fun getSubFrameShader(): String {
        // Frame comes from sampler 0 with texcoord 0 and the mask from sampler 1 with texcoord 1;
        // a mask red of 0.5 gives half alpha with color unchanged.
        return StringBuilder()
            .append("precision highp float;\n")
            .append("uniform sampler2D ").append(UNIFORM_TEXTUREBASE).append(0).append(";\n")
            .append("uniform sampler2D ").append(UNIFORM_TEXTUREBASE).append(1).append(";\n")
            .append("varying vec2 ").append(VARYING_TEXCOORD).append(0).append(";\n")
            .append("varying vec2 ").append(VARYING_TEXCOORD).append(1).append(";\n")
            .append("void main() {\n")
            .append("    vec4 result = texture2D(").append(UNIFORM_TEXTUREBASE).append(0).append(", ").append(VARYING_TEXCOORD).append(0).append(");\n")
            .append("    vec4 mask = texture2D(").append(UNIFORM_TEXTUREBASE).append(1).append(", ").append(VARYING_TEXCOORD).append(1).append(");\n")
            .append("    result.a = mask.r;\n")
            .append("    gl_FragColor = result;\n")
            .append("}\n")
            .toString()
    }

    override fun passShaderDrawParams() {
        super.passShaderDrawParams()
        initTexture()
        // With a null faceArray137 nothing is cleared or registered here.
        faceParameter!!.faceArray137?.run {
            clearTris()
            registerTriLocation(this[0])
            registerTriLocation(this[1])
            registerTriLocation(this[2])
            // Registered in the order the shader declares sampler 0 (frame) and sampler 1 (mask).
            clearTextures()
            registerTextureLocation(texture_in)
            registerTextureLocation(maskTexture)
        }
    }

    private fun initTexture() {
        // If the file is missing, maskTexture stays 0 and decoding is tried again on the next
        // draw.
        if (FileUtil.exist(maskPath) && maskTexture == 0) {
            val img = MMFrameInfo()
            ImageUtils.decodeMMCVImage(img, maskPath)
            maskTexture = TextureHelper.bitmapToTexture(img)
        }
    }

    override fun destroy() {
        super.destroy()
        // Resetting to 0 lets initTexture rebuild the texture if drawing resumes after destroy.
        if (maskTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(maskTexture), 0)
            maskTexture = 0
        }
    }
}
