/*
 * Draws lipstick over the lip triangles of a 137-point face mesh. The frame colour is recoloured
 * through a lookup-table image and weighted by a lip mask image, and can then be combined with an
 * optional overlay image in one of three blend modes. Callers supply the face, the paths, the
 * intensity and the mode through the setters, and isDrawable holds off drawing until the face and
 * both required paths are present. On each draw, passShaderDrawParams loads any changed images
 * into GL textures and registers triangles and textures, then passShaderValues uploads the
 * uniforms.
 */
package com.talvetra.doki.filter.program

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
 * Only the lips entry of the 137-point triangulation is meshed, and the !! calls throw at
 * construction if it is missing. The 4 and 2 correspond to the four samplers and two
 * texture-coordinate varyings declared in getSubFrameShader.
 */
class LipStickProgram: BasicElementsProgram(
    FaceTriangulation.getTriangulation(FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_137)!!.lips!!, false),
    4, 2),
    SingleFaceParameterInterface, IntensityInterface{

    private var mfaceParameter: FaceParameter? = null

    /**
     * These names must equal the uniform names in getSubFrameShader. On a mismatch
     * glGetUniformLocation returns -1, and GL then silently ignores the matching glUniform call.
     */
    private val INTENSITY = "intensity" //强度
    private val LUTDIMENSION = "LUTDimension"
    private val WIDTH = "width"
    private val HEIGHT = "height"

    private val BLEND = "blend"
    private val BLENDMODE = "blendMode"

    // uniform-handle
    private var mIntensityHandle = 0
    private var mLUTDimensionHandle = 0
    private var mWidthHandle = 0
    private var mHeightHandle = 0
    private var mBlendModeHandle = 0
    private var mBlendHandle = 0

    // uniform-variable
    private var mIntensity = 0.0f
    private var mLUTDimension = 0
    private var mDrawableWidth = 0F
    private var mDrawableHeight = 0F
    private var mBlendMode: Int = 0
    /**
     * Holds 1.0 when an overlay path is set and 0.0 otherwise. The shader compares it with exactly
     * 1.0 to decide whether to read sampler 3.
     */
    private var mBlend = 0.0f

    /**
     * A value of 0 means no texture exists yet. initTexture creates the texture on the first load
     * and refills the same id on later loads, and destroy resets the id to 0.
     */
    private var texture_lipStick: Int = 0
    private var texture_lookup: Int = 0
    private var texture_blend: Int = 0
    private var path_lip: String? = null
    private var path_lookup: String? = null
    private var path_blend: String? = null
    /**
     * setTexture raises a flag when a path differs from the stored one, and initTexture clears it
     * after reloading, so an unchanged path is decoded only once.
     */
    private var changeLookup = false
    private var changeLipStick = false
    private var changeBlend  = false

    override fun setFaceParameter(faceParameter: FaceParameter) {
        this.mfaceParameter = faceParameter
    }

    override fun setIntensityValue(intensity: Float) {
        this.mIntensity = intensity
    }

    /**
     * A path is compared with null-aware !=, so passing the same path again does nothing. A new
     * path only marks its texture for reload on the next draw, whereas mBlend is recomputed on
     * every call.
     */
    fun setTexture(path_lip: String?,path_lookup:String?, path_blend: String?) {
        if (path_lip != this.path_lip) {
            this.path_lip = path_lip
            changeLipStick = true
        }
        if (path_lookup != this.path_lookup) {
            this.path_lookup = path_lookup
            changeLookup = true
        }
        if (path_blend != this.path_blend) {
            this.path_blend = path_blend
            changeBlend = true
        }
        mBlend = if (path_blend.isNullOrEmpty()) 0f else 1f
    }

    override fun isDrawable(): Boolean {
        // The overlay path is optional. The face and the lip and lookup paths are required,
        // because passShaderDrawParams dereferences the face with !! and the shader always samples
        // the mask and the lookup table.
        return mfaceParameter!=null && !path_lip.isNullOrEmpty() && !path_lookup.isNullOrEmpty()
    }

    override fun getSubFrameShader(): String {
        // The lookup recolour is applied at 80% of intensity. Green colour-burned by blue, then
        // burned by itself, lowers the mask weight: with mask.r 1.0 and a burn result of 0.25, the
        // lip colour is mixed in at 0.75. When blend is 1.0, the overlay is combined by multiply
        // (mode 1), overlay (mode 2) or normal (any other mode), then mixed in at full intensity.
        return "precision highp float;\n" +
                "uniform sampler2D ${UNIFORM_TEXTUREBASE}0;\n" +
                "uniform sampler2D ${UNIFORM_TEXTUREBASE}1;\n" +
                "uniform sampler2D ${UNIFORM_TEXTUREBASE}2;\n" +
                "uniform sampler2D ${UNIFORM_TEXTUREBASE}3;\n" +
                "varying vec2 ${VARYING_TEXCOORD}0;\n" +
                "varying vec2 ${VARYING_TEXCOORD}1;\n" +
                "uniform float intensity;\n" +
                "uniform int LUTDimension;\n" +
                "uniform float width;\n" +
                "uniform float height;\n" +
                "uniform float blend;\n" +
                "uniform int blendMode;\n" +
                "\n" +
                FilterMethodHelper.colorLookup2DSquareLUT() +
                "\n" +
                FilterMethodHelper.unpremultiply() +
                "\n" +
                FilterMethodHelper.premultiply() +
                "\n" +
                FilterMethodHelper.normalBlend() +
                "\n" +
                FilterMethodHelper.blendBaseAlpha() +
                "\n" +
                FilterMethodHelper.multiplyBlend() +
                "\n" +
                FilterMethodHelper.overlayBlendSingleChannel() +
                "\n" +
                FilterMethodHelper.overlayBlend() +
                "\n" +
                FilterMethodHelper.colorBurnBlendSingleChannel()+
                "\n" +
                FilterMethodHelper.colorBurnBlend()+
                "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(${UNIFORM_TEXTUREBASE}0, ${VARYING_TEXCOORD}0);\n" +
                "    vec4 mask = texture2D(${UNIFORM_TEXTUREBASE}1, ${VARYING_TEXCOORD}1);\n"+
                "    vec4 lipColor = colorLookup2DSquareLUT(color, LUTDimension, intensity * 0.8, ${UNIFORM_TEXTUREBASE}2, width, height);\n" +
                "    vec4 gbColorBurn = colorBurnBlend(vec4(vec3(color.g), 1.0), vec4(vec3(color.b), 1.0));\n" +
                    "    gbColorBurn = colorBurnBlend(gbColorBurn, gbColorBurn);\n" +
                    "    vec4 lipStickColor = mix(color, lipColor, clamp(mask.r * (1.0 - gbColorBurn.r), 0.0, 1.0));\n" +
                    "    if (blend == 1.0) {\n" +
                    "        vec4 uCf = texture2D(${UNIFORM_TEXTUREBASE}3, ${VARYING_TEXCOORD}1);\n" +
                    "        vec4 blendedColor;\n" +
                    "        if (blendMode == 1) {\n" +
                    "            blendedColor = multiplyBlend(lipStickColor, uCf);\n" +
                    "        } else if (blendMode == 2) {\n" +
                    "            blendedColor = overlayBlend(lipStickColor, uCf);\n" +
                    "        } else {\n" +
                    "            blendedColor = normalBlend(lipStickColor, uCf);\n" +
                    "        }\n" +
                    "        lipStickColor = mix(lipStickColor, blendedColor, intensity);\n" +
                    "    }\n" +
                    "    gl_FragColor = lipStickColor;\n" +
                    "}"
    }

    override fun initShaderHandles() {
        super.initShaderHandles()
        mIntensityHandle = GLES20.glGetUniformLocation(programHandle, INTENSITY)
        mLUTDimensionHandle = GLES20.glGetUniformLocation(programHandle, LUTDIMENSION)
        mWidthHandle = GLES20.glGetUniformLocation(programHandle, WIDTH)
        mHeightHandle = GLES20.glGetUniformLocation(programHandle, HEIGHT)
        mBlendHandle = GLES20.glGetUniformLocation(programHandle, BLEND)
        mBlendModeHandle = GLES20.glGetUniformLocation(programHandle, BLENDMODE)

    }
    /**
     * An image is decoded when its path is non-empty and either no texture exists yet or its
     * change flag is set. Only the lookup image feeds setDrawableData, so its size sets the width,
     * height and LUTDimension uniforms.
     */
    private fun initTexture(){
        if (!TextUtils.isEmpty(path_lookup)) {
            if (texture_lookup == 0 || changeLookup) {
                val mMMCVImage = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mMMCVImage, path_lookup)
                if (texture_lookup != 0)
                    TextureHelper.loadDataToTexture(texture_lookup, mMMCVImage)
                else
                    texture_lookup = TextureHelper.bitmapToTexture(mMMCVImage)
                setDrawableData(mMMCVImage.width.toFloat(),mMMCVImage.height.toFloat())
                changeLookup = false
            }
        }

        if (!TextUtils.isEmpty(path_lip)){
            if(texture_lipStick==0 || changeLipStick){
                val mMMCVImage = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mMMCVImage,path_lip)
                if (texture_lipStick != 0)
                    TextureHelper.loadDataToTexture(texture_lipStick, mMMCVImage)
                else {
                    texture_lipStick = TextureHelper.bitmapToTexture(mMMCVImage)
                }
                changeLipStick = false
            }
        }
        if (!TextUtils.isEmpty(path_blend)) {
            if (texture_blend == 0 || changeBlend) {
                val mMMCVImage = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mMMCVImage, path_blend)
                if (texture_blend != 0)
                    TextureHelper.loadDataToTexture(texture_blend, mMMCVImage)
                else
                    texture_blend = TextureHelper.bitmapToTexture(mMMCVImage)
                changeBlend = false
            }
        }
    }

    /**
     * initTexture runs before the ids are registered, so a texture created or reloaded here is
     * already the one used in this frame. The three triangle sets are the current vertex
     * positions, the face landmarks used as texture coordinates, and the standard-face landmarks.
     */
    override fun passShaderDrawParams() {
        super.passShaderDrawParams()
        initTexture()
        clearTris()
        //设置三角坐标点

        registerTriLocation(mfaceParameter!!.pointVertexCoord137!!)

        //设置三角texture点
        registerTriLocation(mfaceParameter!!.pointLandMark137!!)
        //设置三角 标准脸点
        registerTriLocation(FaceTriangulation.getSourceLandmark(FaceTriangulation.FACE_137)!!.landmarks!!)
        //设置纹理
        clearTextures()
        // The shader reads sampler 0 as the frame colour, 1 as the lip mask, 2 as the lookup table
        // and 3 as the overlay, so this order must be kept. texture_blend is registered even
        // without an overlay, but the shader reads it only when blend is 1.0.
        registerTextureLocation(texture_in)
        registerTextureLocation(texture_lipStick)
        registerTextureLocation(texture_lookup)
        registerTextureLocation(texture_blend)

    }

    override fun passShaderValues() {
        super.passShaderValues()
        //浓度
        GLES20.glUniform1f(mIntensityHandle, mIntensity)
        GLES20.glUniform1i(mLUTDimensionHandle, mLUTDimension)
        GLES20.glUniform1f(mWidthHandle, mDrawableWidth)
        GLES20.glUniform1f(mHeightHandle, mDrawableHeight)
        GLES20.glUniform1f(mBlendHandle, mBlend)
        GLES20.glUniform1i(mBlendModeHandle, mBlendMode)
    }

    fun setDrawableData(width: Float, height: Float) {
        mDrawableWidth = width
        mDrawableHeight = height
        // This is the rounded cube root of the pixel count: a 512×512 lookup image has 262144
        // pixels, which gives 64.
        mLUTDimension = Math.round(Math.pow((width * height).toDouble(), 0.3333333333333333)
        ).toInt()
    }

    /**
     * Matching is exact and case-sensitive, so "multiply" or any other string gives 0, which the
     * shader treats as normal blending.
     */
    fun changeBlendMode(mode: String) {
        mBlendMode = when {
            TextUtils.equals(mode, "Multiply") -> 1
            TextUtils.equals(mode, "Overlay") -> 2
            else -> 0  // 默认为普通模式
        }
    }

    /**
     * Deletes each created texture and zeroes its id, so a later initTexture allocates new
     * textures instead of refilling deleted ids.
     */
    override fun destroy() {
        super.destroy()
        if (texture_lookup != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(texture_lookup), 0)
            texture_lookup = 0
        }
        if (texture_blend != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(texture_blend), 0)
            texture_blend = 0
        }
        if (texture_lipStick!=0){
            GLES20.glDeleteTextures(1, intArrayOf(texture_lipStick), 0)
            texture_lipStick = 0
        }
    }
}
