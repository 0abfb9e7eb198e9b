/*
 * Recolours one pupil per draw: a square around the chosen eye's pupil is derived from face
 * landmarks, and the fragment shader passes its dark pixels through a 2D lookup table, weighted by
 * a mask image. Setters store the face, intensity, eye side, lookup path and pupil-value texture.
 * isDrawable gates drawing until a face, a lookup path and a pupil path exist.
 * passShaderDrawParams first loads textures lazily, then registers the quad geometry and the four
 * samplers for the current eye. Uniform handles found in initShaderHandles are refilled from the
 * fields on every passShaderValues call.
 */
package com.talvetra.doki.filter.program

import android.graphics.PointF
import android.opengl.GLES20
import android.text.TextUtils

import com.core.glcore.cv.FaceDetectInterface
import com.core.glcore.cv.MMCVInfo
import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.FilterMethodHelper
import com.talvetra.doki.filter.FilterResourceLoadHelper
import com.talvetra.doki.filter.basic.BasicProgram
import com.talvetra.doki.filter.basic.IntensityInterface
import com.talvetra.doki.filter.basic.SingleFaceParameterInterface
import com.talvetra.doki.media.entity.FaceParameter

import kotlin.math.hypot

class PupilProgram : BasicProgram(4, 2), SingleFaceParameterInterface, FaceDetectInterface,
        IntensityInterface {
    private val INTENSITY = "intensity"
    private val EYECLOSED = "eyeClosed"
    private val LEFTEYE = "leftEye"
    // shader param
    private val WIDTH = "width"
    private val HEIGHT = "height"

    /**
     * Set through setFaceParameter; isDrawable returns false while it is null, so the `!!` in the
     * eye drawing methods relies on that check.
     */
    private var mFaceParameter: FaceParameter? = null
    private var mIntensityHandle = 0
    private var mEyeClosedHandle = 0
    private var mLeftEyeHandle = 0

    private var mWidthHandle = 0
    private var mHeightHandle = 0

    private var mIntensity = 0f
    private var mEyeClosed = false
    private var mLeftEye = false

    /**
     * Pixel size of the decoded lookup image, filled in by initTexture and sent as the width and
     * height uniforms for colorLookup2DSquareLUT.
     */
    private var mDrawableWidth = 0f
    private var mDrawableHeight = 0f

    private var mLookupPath = ""
    private var mPupilPath = ""

    private var mLookupTexture = 0
    private var mPupilTexture = 0

    private var mPupilValueTexture = 0

    /**
     * Raised by setLookupPath so that initTexture decodes the lookup image again even when a
     * texture already exists.
     */
    private var changeLookup = false
    /**
     * Scale applied to landmark coordinates; both stay 0 until a non-null MMCVInfo arrives, so
     * before that every scaled landmark is 0.
     */
    private var ratioWidth = 0f
    private var ratioHeight = 0f

    /**
     * Candidate pupil images; isDrawable takes the first entry as mPupilPath.
     */
    private var mPaths: List<String>? = FilterResourceLoadHelper.loadPupilResource()

    override fun getSubFrameShader(): String {
        return StringBuilder().apply {
            append("precision highp float;\n")

            append("uniform sampler2D ").append(
                    UNIFORM_TEXTUREBASE).append(
                    0).append(
                    ";\n")
            append("uniform sampler2D ").append(
                    UNIFORM_TEXTUREBASE).append(
                    1).append(
                    ";\n")

            append("uniform sampler2D ").append(
                    UNIFORM_TEXTUREBASE).append(
                    2).append(
                    ";\n")

            append("uniform sampler2D ").append(
                    UNIFORM_TEXTUREBASE).append(
                    3).append(
                    ";\n")

            append("varying vec2 ").append(
                    VARYING_TEXCOORD).append(
                    0).append(
                    ";\n")

            append("varying vec2 ").append(
                    VARYING_TEXCOORD).append(
                    1).append(
                    ";\n")

            append("uniform float ").append(INTENSITY).append(";\n")
            append("uniform int ").append(EYECLOSED).append(";\n")
            append("uniform int ").append(LEFTEYE).append(";\n")

            append("uniform float ").append(WIDTH).append(";\n")
            append("uniform float ").append(HEIGHT).append(";\n")

            // Samplers in order: 0 is the input frame, 1 the lookup table, 2 the pupil-value
            // texture, 3 the mask image. Both registration methods add textures in this same
            // order.
            append("\n")
            append(FilterMethodHelper.colorLookup2DSquareLUT()).append("\n")
            append("void main() {\n")
            append("    bool isLeftEye = leftEye == 1 ? true : false;\n")
            append("    vec4 color = texture2D(").append(UNIFORM_TEXTUREBASE).append(0).append(", ").append(
                    VARYING_TEXCOORD).append(0).append(");\n")
            append("    vec4 mask = texture2D(").append(UNIFORM_TEXTUREBASE).append(3).append(", ").append(
                    VARYING_TEXCOORD).append(1).append(");\n")
            // The threshold is the red channel read at a fixed coordinate, one per eye, so the
            // pupil-value texture is expected to hold a value for each eye.
            append("    vec2 pupilValueCoordinate = isLeftEye ? vec2(0.5, 0.5) : vec2(0.5, 1.5);\n")
            append("    float pupilValue = texture2D(").append(UNIFORM_TEXTUREBASE).append(2).append(", pupilValueCoordinate).r;\n")
            append("    vec3 lumCoeff = vec3(0.299, 0.587, 0.114);\n")
            // Only pixels darker than the threshold plus 0.01 are recoloured: luminance 0.2 with
            // threshold 0.3 gives -0.1, so maskS is 1; luminance 0.35 gives 0.05, so maskS is 0.
            append("    float pupilMask = dot(color.rgb, lumCoeff) - pupilValue;\n")
            append("    float maskS = (pupilMask < 0.01 ? 1.0 : 0.0);\n")
            // Pixels with all three channels below 0.1 are lifted to grey 0.1 before the lookup;
            // the mix still uses the original colour as its base.
            append("    vec4 origin = all(bvec3(color.r < 0.1, color.g < 0.1, color.b < 0.1)) ? vec4(vec3(0.1), 1.0) : color;\n")
            append("    vec4 inputColor = colorLookup2DSquareLUT(origin, 64, ").append(INTENSITY).append(", ").append(UNIFORM_TEXTUREBASE).append(1).append(", ").append(WIDTH).append(", ").append(HEIGHT).append(");\n")
            // The mask's red channel is inverted: red 1 keeps the original pixel, red 0 takes the
            // full lookup colour, wherever maskS is 1.
            append("    vec4 r = mix(color, inputColor, (1.0 - mask.r) * maskS);\n")
            // When eyeClosed is 1 the frame passes through unchanged.
            append("    if (eyeClosed == 1) {\n")
            append("        gl_FragColor = color;\n")
            append("    } else {\n")
            append("        gl_FragColor = r;\n")
            append("    }\n")
            append("}\n")
        }.toString()
    }

    override fun initShaderHandles() {
        super.initShaderHandles()
        mIntensityHandle = GLES20.glGetUniformLocation(programHandle, INTENSITY)
        mEyeClosedHandle = GLES20.glGetUniformLocation(programHandle, EYECLOSED)
        mLeftEyeHandle = GLES20.glGetUniformLocation(programHandle, LEFTEYE)

        mWidthHandle = GLES20.glGetUniformLocation(programHandle, WIDTH)
        mHeightHandle = GLES20.glGetUniformLocation(programHandle, HEIGHT)

    }

    /**
     * Runs for every draw, so setter changes take effect on the next frame without recompiling the
     * shader.
     */
    override fun passShaderValues() {
        super.passShaderValues()
        GLES20.glUniform1f(mIntensityHandle, mIntensity)
        GLES20.glUniform1i(mEyeClosedHandle, if (mEyeClosed) 1 else 0)
        GLES20.glUniform1i(mLeftEyeHandle, if (mLeftEye) 1 else 0)

        GLES20.glUniform1f(mWidthHandle, mDrawableWidth)
        GLES20.glUniform1f(mHeightHandle, mDrawableHeight)
    }

    override fun setFaceParameter(faceParameter: FaceParameter) {
        this.mFaceParameter = faceParameter
    }

    /**
     * Any non-null info sets both ratios to 1, meaning landmarks are used as given; a null one
     * leaves the earlier ratios in place.
     */
    override fun setMMCVInfo(mmcvInfo: MMCVInfo?) {
        if (mmcvInfo == null) {
            return
        }
        ratioWidth = 1f
        ratioHeight = 1f
    }

    /**
     * Scaled down so that an input of 1.0 reaches the shader as 0.7.
     */
    override fun setIntensityValue(intensity: Float) {
        mIntensity = intensity * 0.7f
    }

    fun setEyeClosed(closed: Boolean) {
        this.mEyeClosed = closed
    }

    fun setLeftEye(left: Boolean) {
        this.mLeftEye = left
    }

    fun setDrawable(width: Float, height: Float) {
        mDrawableWidth = width
        mDrawableHeight = height
    }

    /**
     * Textures must exist before the eye methods run, because those methods register
     * mLookupTexture and mPupilTexture by id.
     */
    override fun passShaderDrawParams() {
        super.passShaderDrawParams()

        initTexture()
        if (this.mLeftEye) {
            drawLeftEye()
        } else {
            drawRightEye()
        }
    }

    fun setLookupPath(path: String) {
        mLookupPath = path
        changeLookup = true
    }

    /**
     * Picks the first bundled pupil image on first call; when mPaths is non-null it must hold at
     * least one entry.
     */
    override fun isDrawable(): Boolean {
        if (mPupilPath.isEmpty() && mPaths != null) {
            mPupilPath = mPaths!![0]
        }
        return mFaceParameter != null && mLookupPath.isNotEmpty() && mPupilPath.isNotEmpty()
    }

    private fun initTexture() {
        // A texture that already exists is refilled in place when the path changes, so its id
        // stays the same.
        if (!TextUtils.isEmpty(mLookupPath) && (mLookupTexture == 0 || changeLookup)) {
            val mMMCVImage = MMFrameInfo()
            ImageUtils.decodeMMCVImage(mMMCVImage, mLookupPath)

            if (mLookupTexture != 0) {
                TextureHelper.loadDataToTexture(mLookupTexture, mMMCVImage)
            } else {
                mLookupTexture = TextureHelper.bitmapToTexture(mMMCVImage)
            }
            // Uniform size follows the lookup image, not the frame being drawn.
            setDrawable(mMMCVImage.width.toFloat(), mMMCVImage.height.toFloat())
            changeLookup = false
        }

        // The pupil mask is decoded only while no texture exists, so it is loaded once per texture
        // lifetime.
        if (mPupilTexture == 0 && !TextUtils.isEmpty(mPupilPath)) {
            val mMMCVImage = MMFrameInfo()
            ImageUtils.decodeMMCVImage(mMMCVImage, mPupilPath)

            if (mPupilTexture != 0) {
                TextureHelper.loadDataToTexture(mPupilTexture, mMMCVImage)
            } else {
                mPupilTexture = TextureHelper.bitmapToTexture(mMMCVImage)
            }
        }
    }

    private fun drawLeftEye() {
        // Each draw resets eyeClosed to false, so the shader's pass-through branch is off for
        // frames drawn here.
        setEyeClosed(false)
        // landMark137 stores x at index i and y at index i + 137, so points 87 and 224 are the x
        // and y of one point. A missing array returns early without registering new geometry.
        val landmarks = mFaceParameter!!.landMark137 ?: return
        val pupil = PointF(landmarks[87] * ratioWidth, landmarks[224] * ratioHeight) // 瞳孔
        // The radius is the distance between landmarks 88 and 96 divided by 3.6; a distance of 36
        // pixels gives 10, so the square is 20 pixels wide.
        val pupilRadius = hypot(
                ((landmarks[96] - landmarks[88]) * ratioWidth).toDouble(),
                ((landmarks[233] - landmarks[225]) * ratioHeight).toDouble()).toFloat() / 3.6f

        val br = PointF(pupil.x + pupilRadius, pupil.y + pupilRadius)
        val bl = PointF(pupil.x - pupilRadius, pupil.y + pupilRadius)
        val tl = PointF(pupil.x - pupilRadius, pupil.y - pupilRadius)
        val tr = PointF(pupil.x + pupilRadius, pupil.y - pupilRadius)

        // Pixel to clip space with y flipped: for width 720, x 360 maps to 0, and y 0 maps to 1.
        val pupilVertexCoordinate = floatArrayOf(
                tl.x / width * 2 - 1f, (1.0 - tl.y / height * 2).toFloat(),
                bl.x / width * 2 - 1f, (1.0 - bl.y / height * 2).toFloat(),
                tr.x / width * 2 - 1f, (1.0 - tr.y / height * 2).toFloat(),
                br.x / width * 2 - 1f, (1.0 - br.y / height * 2).toFloat()
        )

        // The same corners as 0 to 1 frame coordinates with y flipped, so the input frame is
        // sampled exactly under the quad.
        val pupilTextureCoordinate = floatArrayOf(
                tl.x / width, (1.0 - tl.y / height).toFloat(),
                bl.x / width, (1.0 - bl.y / height).toFloat(),
                tr.x / width, (1.0 - tr.y / height).toFloat(),
                br.x / width, (1.0 - br.y / height).toFloat()
        )

        // Vertices run tl, bl, tr, br in this and the two arrays below, and must stay in step
        // across all three.
        clearTris()
        registerTriLocation(pupilVertexCoordinate)
        registerTriLocation(pupilTextureCoordinate)
        registerTriLocation(textureCoordinateLeft)


        clearTextures()
        registerTextureLocation(texture_in)
        registerTextureLocation(mLookupTexture)

        // The pupil-value texture is owned by the caller and is not deleted in destroy.
        registerTextureLocation(mPupilValueTexture)
        registerTextureLocation(mPupilTexture)
    }

    private fun drawRightEye() {
        setEyeClosed(false)
        val landmarks = mFaceParameter!!.landMark137 ?: return
        // Same layout as the left eye, using right eye points 104, 105 and 113 with their y values
        // 137 entries later.
        val pupil = PointF(landmarks[104] * ratioWidth, landmarks[241] * ratioHeight)
        val pupilRadius = hypot(
                ((landmarks[105] - landmarks[113]) * ratioWidth).toDouble(),
                ((landmarks[242] - landmarks[250]) * ratioHeight).toDouble()).toFloat() / 3.6f

        val br = PointF(pupil.x + pupilRadius, pupil.y + pupilRadius)
        val bl = PointF(pupil.x - pupilRadius, pupil.y + pupilRadius)
        val tl = PointF(pupil.x - pupilRadius, pupil.y - pupilRadius)
        val tr = PointF(pupil.x + pupilRadius, pupil.y - pupilRadius)

        val pupilVertexCoordinate = floatArrayOf(
                tl.x / width * 2 - 1f, (1.0 - tl.y / height * 2).toFloat(),
                bl.x / width * 2 - 1f, (1.0 - bl.y / height * 2).toFloat(),
                tr.x / width * 2 - 1f, (1.0 - tr.y / height * 2).toFloat(),
                br.x / width * 2 - 1f, (1.0 - br.y / height * 2).toFloat()
        )

        val pupilTextureCoordinate = floatArrayOf(
                tl.x / width, (1.0 - tl.y / height).toFloat(),
                bl.x / width, (1.0 - bl.y / height).toFloat(),
                tr.x / width, (1.0 - tr.y / height).toFloat(),
                br.x / width, (1.0 - br.y / height).toFloat()
        )

        clearTris()
        registerTriLocation(pupilVertexCoordinate)
        registerTriLocation(pupilTextureCoordinate)
        // The right-eye mask coordinates swap the mask's axes compared with the left eye.
        registerTriLocation(textureCoordinateRight)


        clearTextures()
        registerTextureLocation(texture_in)
        registerTextureLocation(mLookupTexture)

        registerTextureLocation(mPupilValueTexture)
        registerTextureLocation(mPupilTexture)
    }

    /**
     * A null texture keeps the previous id.
     */
    fun setPupilTexture(texture: Int?) {
        if (texture == null) {
            return
        }
        this.mPupilValueTexture = texture

    }

    /**
     * Only the two textures this class creates are deleted. Their ids are reset to 0 so
     * initTexture would create them again.
     */
    override fun destroy() {
        super.destroy()
        if (mLookupTexture != 0) {
            val textures = intArrayOf(mLookupTexture)
            GLES20.glDeleteTextures(1, textures, 0)
            mLookupTexture = 0
        }
        if (mPupilTexture != 0) {
            val textures = intArrayOf(mPupilTexture)
            GLES20.glDeleteTextures(1, textures, 0)
            mPupilTexture = 0
        }
    }

    /**
     * Mask coordinates for tl, bl, tr, br: u grows from top to bottom and v from left to right
     * across the square.
     */
    var textureCoordinateLeft = floatArrayOf(
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    )

    /**
     * Mask coordinates for tl, bl, tr, br: u grows from left to right and v from top to bottom,
     * the transpose of the left-eye mapping.
     */
    var textureCoordinateRight = floatArrayOf(
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f
    )
}
