/*
 * Applies a colour lookup table to the camera frame and blends the result back in only where a
 * mask image allows, with the mask laid over the teeth of a 137-point face mesh. setResourcePath
 * and setTeethWhiten store inputs that later calls read. On each draw, passShaderDrawParams loads
 * the LUT and mask textures the first time through. It then registers the current face's point
 * arrays and the three textures. passShaderValues sends the strength and the LUT size as uniforms,
 * and destroy releases both textures.
 */
package com.talvetra.doki.filter.beauty.program

import android.opengl.GLES20
import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.FilterMethodHelper
import com.talvetra.doki.filter.basic.BasicElementsProgram
import com.talvetra.doki.filter.basic.SingleFaceParameterInterface
import com.talvetra.doki.media.FaceTriangulation
import com.talvetra.doki.media.entity.FaceParameter

class CXTeethProgram : BasicElementsProgram(FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_137)!!.indexes!!, 3, 2), SingleFaceParameterInterface {

    /**
     * Sent as the intensity uniform, which colorLookup2DSquareLUT uses to weight the LUT-graded
     * colour.
     */
    private var mTeethWhiten = 0f

    /**
     * Index 0 is the LUT path and index 1 the mask path, and initTexture reads them by these
     * positions; while this is null, isDrawable returns false.
     */
    private var mPaths: MutableList<String>? = null

    private var mFaceParameter: FaceParameter? = null

    /**
     * GL texture names, where 0 means not yet created; initTexture loads an image only while its
     * name is 0, and destroy sets it back to 0.
     */
    private var mLutTexture = 0
    private var mMaskTexture = 0

    /**
     * Pixel size of the decoded LUT image, passed as the width and height uniforms.
     */
    private var mLutWidth = 0
    private var mLutHeight = 0

    fun setTeethWhiten(whiten: Float) {
        mTeethWhiten = whiten
    }

    fun setResourcePath(lutPath: String, maskPath: String) {
        mPaths = mutableListOf(lutPath, maskPath)
    }

    override fun setFaceParameter(faceParameter: FaceParameter) {
        mFaceParameter = faceParameter
    }

    override fun getSubVertexShader(): String {
        return ("attribute vec4 " + ATTRIBUTE_POSITION + ";\n" +
                "attribute vec2 " + ATTRIBUTE_TEXCOORD + 0 + ";\n" +
                "attribute vec2 " + ATTRIBUTE_TEXCOORD + 1 + ";\n" +
                "varying vec2 " + VARYING_TEXCOORD + 0 + ";\n" +
                "varying vec2 " + VARYING_TEXCOORD + 1 + ";\n" +
                "void main() {\n" +
                "    " + VARYING_TEXCOORD + 0 + " = " + ATTRIBUTE_TEXCOORD + 0 + ";\n" +
                "    " + VARYING_TEXCOORD + 1 + " = " + ATTRIBUTE_TEXCOORD + 1 + ";\n" +
                "    gl_Position = position;\n" +
                "}\n")
    }

    /**
     * Samples the frame with coordinate set 0, grades it through the LUT in sampler 2, and reads
     * the mask in sampler 1 with coordinate set 1. The mask's red channel is the mix weight: 0
     * keeps the original, 1 takes the graded colour, and 0.5 gives an even blend.
     */
    override fun getSubFrameShader(): String {
        return ("precision highp float;\n" +
                "uniform sampler2D " + UNIFORM_TEXTUREBASE + 0 + ";\n" +
                "uniform sampler2D " + UNIFORM_TEXTUREBASE + 1 + ";\n" +
                "uniform sampler2D " + UNIFORM_TEXTUREBASE + 2 + ";\n" +
                "varying vec2 " + VARYING_TEXCOORD + 0 + ";\n" +
                "varying vec2 " + VARYING_TEXCOORD + 1 + ";\n" +
                "uniform float intensity;\n" +
                "uniform float width;\n" +
                "uniform float height;\n" +
                "uniform int LUTDimension;\n" +
                "\n" + FilterMethodHelper.colorLookup2DSquareLUT() + "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(" + UNIFORM_TEXTUREBASE + 0 + ", " + VARYING_TEXCOORD + 0 + ");\n" +
                "    vec4 inputColor = colorLookup2DSquareLUT(color, LUTDimension, intensity, " + UNIFORM_TEXTUREBASE + 2 + ", width, height);\n" +
                "    vec4 mask = texture2D(" + UNIFORM_TEXTUREBASE + 1 + ", " + VARYING_TEXCOORD + 1 + ");\n" +
                "    gl_FragColor = mix(color, inputColor, mask.r);\n" +
                "}")
    }

    private var mIntensityHandle = 0
    private var mLUTDimensionHandle = 0
    private var mWidthHandle = 0
    private var mHeightHandle = 0

    val INTENSITY: String = "intensity"
    val LUTDIMENSION: String = "LUTDimension"
    val WIDTH: String = "width"
    val HEIGHT: String = "height"


    override fun initShaderHandles() {
        super.initShaderHandles()
        mIntensityHandle = GLES20.glGetUniformLocation(programHandle, INTENSITY)
        mLUTDimensionHandle = GLES20.glGetUniformLocation(programHandle, LUTDIMENSION)
        mWidthHandle = GLES20.glGetUniformLocation(programHandle, WIDTH)
        mHeightHandle = GLES20.glGetUniformLocation(programHandle, HEIGHT)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        GLES20.glUniform1f(mIntensityHandle, mTeethWhiten)
        // LUTDimension is always 16, whatever the size of the LUT image; the image size goes
        // separately through width and height.
        GLES20.glUniform1i(mLUTDimensionHandle, 16)
        GLES20.glUniform1f(mWidthHandle, mLutWidth.toFloat())
        GLES20.glUniform1f(mHeightHandle, mLutHeight.toFloat())
    }

    override fun passShaderDrawParams() {
        super.passShaderDrawParams()
        // Without a face there are no landmarks to triangulate, so nothing is registered beyond
        // the base call.
        if (mFaceParameter == null) {
            return
        }
        // Textures are created here on the draw path, where GL calls are issued, not in
        // setResourcePath.
        initTexture()
        // The point arrays are cleared and registered again on every draw, so the mesh follows the
        // face currently stored.
        clearTris()
        registerTriLocation(mFaceParameter!!.pointVertexCoord137!!)
        registerTriLocation(mFaceParameter!!.pointLandMark137!!)
        registerTriLocation(FaceTriangulation.getSourceLandmark(FaceTriangulation.FACE_137_FOR_TEETH)!!.landmarks!!)

        // Registration order texture_in, mask, LUT lines up with samplers 0, 1 and 2 in the
        // fragment shader.
        clearTextures()
        registerTextureLocation(texture_in)
        registerTextureLocation(mMaskTexture)
        registerTextureLocation(mLutTexture)
    }

    /**
     * mPaths must be set before the first draw, or the !! here throws. Only the LUT's dimensions
     * are kept, and a later setResourcePath takes effect only after destroy clears the names.
     */
    private fun initTexture() {
        if (mMaskTexture == 0) {
            val mmFrameInfo = MMFrameInfo()
            ImageUtils.decodeMMCVImage(mmFrameInfo, mPaths!![1])
            mMaskTexture = TextureHelper.bitmapToTexture(mmFrameInfo)
        }
        if (mLutTexture == 0) {
            val mmFrameInfo = MMFrameInfo()
            ImageUtils.decodeMMCVImage(mmFrameInfo, mPaths!![0])
            mLutTexture = TextureHelper.bitmapToTexture(mmFrameInfo)
            mLutWidth = mmFrameInfo.width
            mLutHeight = mmFrameInfo.height
        }
    }

    /**
     * Once set, mPaths always holds two entries, so this is true exactly after setResourcePath has
     * run.
     */
    override fun isDrawable(): Boolean {
        return mPaths != null && mPaths!!.isNotEmpty()
    }

    /**
     * Setting the names back to 0 after deleting them lets initTexture load both images again on
     * the next draw.
     */
    override fun destroy() {
        super.destroy()
        if (mMaskTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mMaskTexture), 0)
            mMaskTexture = 0
        }
        if (mLutTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mLutTexture), 0)
            mLutTexture = 0
        }
    }
}
