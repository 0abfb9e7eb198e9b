/*
 * Draws a lip highlight over the lip triangles of the 137-point face mesh. Each pass registers
 * three coordinate arrays (face vertex coords, face landmarks and the fixed source landmarks) and
 * three textures (the glow mask, an image decoded from path_img and the input frame). The fragment
 * shader pushes each lip pixel toward white by glow-mask red × image red × clamped luminance.
 * Nothing draws until resume() is called, texture_glowMask is nonzero and path_img is set.
 * setFaceParameter must run before any pass.
 */
package com.talvetra.doki.filter.program

import android.opengl.GLES20

import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.filter.basic.BasicElementsProgram
import com.talvetra.doki.filter.basic.SingleFaceParameterInterface
import com.talvetra.doki.media.FaceTriangulation
import com.talvetra.doki.media.entity.FaceParameter

/**
 * The lip index list comes from the FACE_137 triangulation entity; either `!!` throws at
 * construction if that entity or its lips list is missing.
 */
class LipsProgram() : BasicElementsProgram(FaceTriangulation.getTriangulation(FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_137)!!.lips!!, false
), 3, 2), SingleFaceParameterInterface {

    /**
     * Null until setFaceParameter is called; passShaderDrawParams dereferences it with `!!`, so a
     * pass before that throws.
     */
    var mFaceParameter: FaceParameter? = null

    /**
     * Texture id supplied from outside; destroy never deletes it, and 0 keeps isDrawable false.
     */
    var texture_glowMask = 0


    /**
     * Starts false, so the program is not drawable until resume() sets it.
     */
    private var isDrawLipHighLight = false
    /**
     * GL id of the image decoded from path_img; 0 means not yet uploaded.
     */
    private var texture_img = 0
    var path_img: String? = null

    override fun setFaceParameter(faceParameter: FaceParameter) {
        mFaceParameter = faceParameter;
    }

    override fun passShaderDrawParams() {
        super.passShaderDrawParams()
        // The decode runs only while texture_img is 0, so a new path_img set after the upload has
        // no effect until destroy resets the id.
        if (texture_img == 0){
            if (!path_img.isNullOrEmpty()){
                var mMMCVImage = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mMMCVImage,path_img)
                if (texture_img != 0){
                    TextureHelper.loadDataToTexture(texture_img,mMMCVImage)
                }else{
                    texture_img = TextureHelper.bitmapToTexture(mMMCVImage)
                }
            }
        }
        // Arrays are registered in the same order as the vertex shader's position, texcoord 0 and
        // texcoord 1 attributes. So the glow mask and lip colour follow the live landmarks, while
        // the second image follows the fixed source landmarks.
        clearTris()
        var facePoints = mFaceParameter!!.pointVertexCoord137
        registerTriLocation(facePoints!!)
        facePoints = mFaceParameter!!.pointLandMark137
        registerTriLocation(facePoints!!)
        var sourceLandmark = FaceTriangulation.getSourceLandmark(FaceTriangulation.FACE_137)
        var landMarks = sourceLandmark!!.landmarks
        registerTriLocation(landMarks!!)
        // Textures go in the same order as the shader's inputImageTexture0, 1 and 2: glow mask,
        // decoded image, input frame.
        clearTextures()
        registerTextureLocation(texture_glowMask)
        registerTextureLocation(texture_img)
        registerTextureLocation(this.texture_in)
    }

    override fun isDrawable(): Boolean {
        if (path_img == null){
        }
        return isDrawLipHighLight && texture_glowMask != 0 && path_img != null
    }

    /**
     * Example: lipColor (0.6, 0.4, 0.4) has luminance 0.4598, and ×1.6 gives 0.736. With
     * glowMask.r = 1 and mask.r = 0.5 the mix factor is 0.368, so the rgb moves 36.8% toward white
     * and alpha is kept.
     */
    override fun getSubFrameShader(): String {
        val builder = StringBuilder()
        builder.append("precision mediump float;\n")
                .append("uniform sampler2D inputImageTexture0;\n")
                .append("uniform sampler2D inputImageTexture1;\n")
                .append("uniform sampler2D inputImageTexture2;\n")
                .append("varying vec2 ").append(VARYING_TEXCOORD).append(0).append(";\n")
                .append("varying vec2 ").append(VARYING_TEXCOORD).append(1).append(";\n")
                .append("\n")
                .append("void main(){\n")
                .append("  vec4 glowMask = texture2D(inputImageTexture0, ").append(VARYING_TEXCOORD).append(0).append(");\n")
                .append("  vec4 mask = texture2D(inputImageTexture1, ").append(VARYING_TEXCOORD).append(1).append(");\n")
                .append("  vec4 lipColor = texture2D(inputImageTexture2, ").append(VARYING_TEXCOORD).append(0).append(");\n")

                .append("  gl_FragColor = vec4(mix(lipColor.rgb, vec3(1.0), glowMask.r * mask.r * ")
                .append("clamp(dot(lipColor.rgb,vec3(0.299, 0.587, 0.114)) * 1.6, 0.0, 1.0)), lipColor.a);\n")

                .append("}");
        return builder.toString()
    }

    /**
     * Both texture coordinates pass through unchanged, and the position is used directly as clip
     * space.
     */
    override fun getSubVertexShader(): String {
        val builder = StringBuilder()
        builder.append("attribute vec4 ").append(ATTRIBUTE_POSITION).append(";\n")
                .append("attribute vec2 ").append(ATTRIBUTE_TEXCOORD).append(0).append(";\n")
                .append("attribute vec2 ").append(ATTRIBUTE_TEXCOORD).append(1).append(";\n")
                .append("varying vec2 ").append(VARYING_TEXCOORD).append(1).append(";\n")
                .append("varying vec2 ").append(VARYING_TEXCOORD).append(0).append(";\n")
                .append("void main() {\n")
                .append("  ").append(VARYING_TEXCOORD).append(0).append(" = ").append(ATTRIBUTE_TEXCOORD).append(0).append(";\n")
                .append("  ").append(VARYING_TEXCOORD).append(1).append(" = ").append(ATTRIBUTE_TEXCOORD).append(1).append(";\n")
                .append("   gl_Position = ").append(ATTRIBUTE_POSITION).append(";\n")
                .append("}\n")
        return builder.toString()
    }

    fun pause() {
        isDrawLipHighLight = false
    }

    fun resume() {
        isDrawLipHighLight = true
    }


    /**
     * Only the decoded image texture is freed; resetting it to 0 makes the next pass decode
     * path_img again.
     */
    override fun destroy() {
        super.destroy()
        if (texture_img != 0){
            GLES20.glDeleteTextures(1,intArrayOf(texture_img),0)
            texture_img = 0
        }
    }
}
