/*
 * Blends a pupil image over one eye of the face, chosen by setLeft. Each pass first uploads the
 * image from mPupilPath if it changed. It then builds a square around a landmark centre, with a
 * radius of one landmark distance divided by 3.5, and registers the square's clip coords, its
 * frame texture coords and fixed image coords for a triangle strip. The shader fades the pupil
 * over bright pixels and scales it by intensity. setFaceParameter must precede a pass, and drawSub
 * skips unless setMMCVInfo reported at least one face.
 */
package com.talvetra.doki.filter.program

import android.graphics.PointF
import android.opengl.GLES20

import com.core.glcore.cv.FaceDetectInterface
import com.core.glcore.cv.MMCVInfo
import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.FileUtil
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.FilterMethodHelper
import com.talvetra.doki.filter.basic.BasicProgram
import com.talvetra.doki.filter.basic.IntensityInterface
import com.talvetra.doki.filter.basic.SingleFaceParameterInterface
import com.talvetra.doki.media.entity.FaceParameter

/**
 * intensity: 透明度
 */
class PupilBlendProgram : BasicProgram(2, 2), FaceDetectInterface, IntensityInterface, SingleFaceParameterInterface {

    /**
     * Must equal the `uniform float intensity` name in the shader. If it differs, the location is
     * -1 and GL ignores the glUniform1f call.
     */
    private val KEY_INTENSITY = "intensity"

    private var mIntensityHandle = 0


    //texture坐标系和笛卡尔坐标系y变换，获取对应方向的图片
    var textureCoordinateLeft = floatArrayOf(
            0f, 0f,
            0f, 1f,//左眼
            1f, 0f,
            1f, 1f)

    /**
     * Holds the same values as the left set. Pairs map to the quad corners tl, bl, tr, br in
     * order, so image v=0 sits on the top edge for both eyes.
     */
    var textureCoordinateRight = floatArrayOf(
            0f, 0f,
            0f, 1f,//右眼
            1f, 0f,
            1f, 1f)

    /**
     * Multiplied into the pupil alpha; 1.0 leaves the image's own alpha.
     */
    private var mIntensity = 1.0f
    private var isLeft = true

    /**
     * Set by setTexturePath and destroy, and cleared only after a successful upload.
     */
    private var isTextureChanged = false
    private var mPupilPath = "" //瞳孔图层的资源路径
    /**
     * Reused through loadDataToTexture when the path changes, rather than allocating a new id.
     */
    private var mPupilTexture = 0


    /**
     * Both stay 0 until setMMCVInfo gets non-null info. At 0 every corner collapses to pixel
     * (0,0), giving a zero-size quad at clip (-1, 1).
     */
    private var ratioWidth: Float = 0F
    private var ratioHeight: Float = 0F

    /**
     * The four vertices tl, bl, tr, br form the triangles (tl, bl, tr) and (bl, tr, br).
     */
    init {
        setDrawType(GLES20.GL_TRIANGLE_STRIP)
    }


    private var mFaceParameter: FaceParameter? = null
    fun setLeft(left: Boolean) {
        isLeft = left
    }

    private var mMMCVInfo: MMCVInfo? = null

    fun setTexturePath(path: String) {
        mPupilPath = path
        isTextureChanged = true
    }


    /**
     * The texture is loaded before the eye branch so this pass already binds a valid
     * mPupilTexture.
     */
    override fun passShaderDrawParams() {
        super.passShaderDrawParams()
        initTexture()
        if (isLeft) {
            drawLeftPupil()
        } else {
            drawRightPupil()
        }

    }

    private fun drawLeftPupil() {
        // Each point pairs index i as x with i + 137 as y, e.g. 87 and 224. When landMark137 is
        // null, nothing is cleared, so the previous pass's registrations stay.
        val facePoints = mFaceParameter!!.landMark137
        if(facePoints != null){
            val leftPupilLocation = PointF(facePoints[87] * ratioWidth, facePoints[224] * ratioHeight)
            // Example: landmarks 88 at (100, 200) and 96 at (170, 200) are 70 px apart, giving a
            // radius of 20 and a 40 px square.
            val leftPupilRadius = Math.hypot(((facePoints[96] - facePoints[88]) * ratioWidth).toDouble(), ((facePoints[233] - facePoints[225]) * ratioHeight).toDouble()).toFloat() / 3.5f


            val br = PointF(leftPupilLocation.x + leftPupilRadius,
                    leftPupilLocation.y + leftPupilRadius)
            val bl = PointF(leftPupilLocation.x - leftPupilRadius,
                    leftPupilLocation.y + leftPupilRadius)
            val tl = PointF(leftPupilLocation.x - leftPupilRadius,
                    leftPupilLocation.y - leftPupilRadius)
            val tr = PointF(leftPupilLocation.x + leftPupilRadius,
                    leftPupilLocation.y - leftPupilRadius)

            // Pixel to clip: x/width*2-1 and 1-y/height*2 flip y. With width 720 and height 1280,
            // a point at (360, 640) maps to (0, 0).
            val pupilVertexCoordinate = floatArrayOf(
                    (tl.x / width * 2 - 1f), 1 - tl.y / height* 2,
                    (bl.x / width * 2 - 1f), 1 - bl.y / height* 2,
                    (tr.x / width * 2 - 1f), 1 - tr.y / height* 2,
                    (br.x / width * 2 - 1f), 1 - br.y / height* 2
            )
            // The same corners normalised to 0..1 with y flipped, so the frame is sampled exactly
            // under the quad.
            val pupilTextureCoordinate = floatArrayOf(
                    (tl.x / width ), 1 - tl.y / height,
                    (bl.x / width ), 1 - bl.y / height,
                    (tr.x / width ), 1 - tr.y / height,
                    (br.x / width ), 1 - br.y / height
            )
            // Order matches the shader: position, frame coords (texcoord 0) and pupil image coords
            // (texcoord 1). Textures follow as sampler 0 (frame) and 1 (pupil).
            clearTris()
            registerTriLocation(pupilVertexCoordinate)
            registerTriLocation(pupilTextureCoordinate)
            registerTriLocation(textureCoordinateLeft)

            clearTextures()
            registerTextureLocation(texture_in)
            registerTextureLocation(mPupilTexture)
        }
    }

    private fun drawRightPupil() {
        val facePoints = mFaceParameter!!.landMark137
        if(facePoints != null){
            // Centre is landmark 104/241 and width comes from landmarks 105 and 113, with the same
            // pairing and 3.5 divisor as the left eye.
            val rightPupilLocation = PointF(facePoints[104] * ratioWidth, facePoints[241] * ratioHeight)
            val rightPupilRadius = Math.hypot(((facePoints[105] - facePoints[113]) * ratioWidth).toDouble(), ((facePoints[242] - facePoints[250]) * ratioHeight).toDouble()).toFloat() / 3.5f

            val br = PointF(rightPupilLocation.x + rightPupilRadius,
                    rightPupilLocation.y + rightPupilRadius)
            val bl = PointF(rightPupilLocation.x - rightPupilRadius,
                    rightPupilLocation.y + rightPupilRadius)
            val tl = PointF(rightPupilLocation.x - rightPupilRadius,
                    rightPupilLocation.y - rightPupilRadius)
            val tr = PointF(rightPupilLocation.x + rightPupilRadius,
                    rightPupilLocation.y - rightPupilRadius)


            val pupilVertexCoordinate = floatArrayOf(
                    (tl.x / width * 2 - 1f), 1 - tl.y / height* 2,
                    (bl.x / width * 2 - 1f), 1 - bl.y / height* 2,
                    (tr.x / width * 2 - 1f), 1 - tr.y / height* 2,
                    (br.x / width * 2 - 1f), 1 - br.y / height* 2
            )
            val pupilTextureCoordinate = floatArrayOf(
                    (tl.x / width ), 1 - tl.y / height,
                    (bl.x / width ), 1 - bl.y / height,
                    (tr.x / width ), 1 - tr.y / height,
                    (br.x / width ), 1 - br.y / height
            )
            clearTris()
            registerTriLocation(pupilVertexCoordinate)
            registerTriLocation(pupilTextureCoordinate)
            registerTriLocation(textureCoordinateRight)

            clearTextures()
            registerTextureLocation(texture_in)
            registerTextureLocation(mPupilTexture)

        }
    }


    /**
     * If the file is missing, the flag stays set and the upload is retried on every pass.
     */
    private fun initTexture() {
        if (FileUtil.exist(mPupilPath) && isTextureChanged) {
            val mMMCVImage = MMFrameInfo()
            ImageUtils.decodeMMCVImage(mMMCVImage, mPupilPath)
            if (mPupilTexture != 0)
                TextureHelper.loadDataToTexture(mPupilTexture, mMMCVImage)
            else
                mPupilTexture = TextureHelper.bitmapToTexture(mMMCVImage)
            isTextureChanged = false
        }
    }

    /**
     * Checks only the face data and the file, not whether the texture has been uploaded yet.
     */
    override fun isDrawable(): Boolean = mFaceParameter != null && FileUtil.exist(mPupilPath)


    override fun initShaderHandles() {
        super.initShaderHandles()
        mIntensityHandle = GLES20.glGetUniformLocation(programHandle, KEY_INTENSITY)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        GLES20.glUniform1f(mIntensityHandle, mIntensity)
    }

    /**
     * Skips the draw when no detection info is set or it reports zero faces.
     */
    override fun drawSub() {
        if (mMMCVInfo == null || mMMCVInfo!!.maxFaceCnt == 0){
            return
        }
        super.drawSub()
    }

    /**
     * Pupil alpha falls off with frame lightness L by (1 - clamp((L+0.6)^20)). L = 0.2 keeps
     * 0.988, L = 0.3 keeps 0.878, and L ≥ 0.4 removes the pupil entirely. The base colour's alpha
     * is forced to 1 before blending.
     */
    override fun getSubFrameShader(): String {
        return "precision highp float;\n" +
                "uniform sampler2D " + BasicProgram.UNIFORM_TEXTUREBASE + 0 + ";\n" +
                "uniform sampler2D " + BasicProgram.UNIFORM_TEXTUREBASE + 1 + ";\n" +
                "varying vec2 " + VARYING_TEXCOORD + 0 + ";\n" +
                "varying vec2 " + VARYING_TEXCOORD + 1 + ";\n" +
                "uniform float intensity;\n" +
                "\n" +
                FilterMethodHelper.normalBlendGroup() + "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(" + BasicProgram.UNIFORM_TEXTUREBASE + 0 + ", " + VARYING_TEXCOORD + 0 + ");\n" +
                "    vec4 pupilColor = texture2D(" + BasicProgram.UNIFORM_TEXTUREBASE + 1 + ", " + VARYING_TEXCOORD + 1 + ");\n" +
                "    vec3 lumCoeff = vec3(0.299, 0.587, 0.114);\n" +
                "    float lightness = dot(color.rgb, lumCoeff);\n" +
                "    pupilColor.a = pupilColor.a * (1.0 - clamp(pow(lightness + 0.6, 20.0), 0.0, 1.0)) * intensity * color.a;\n" +
                "    gl_FragColor = normalBlend(vec4(color.rgb, 1.0), pupilColor);\n" +
                "}\n"
    }


    /**
     * A null value leaves the earlier ratios in place; drawSub then skips anyway.
     */
    override fun setMMCVInfo(mmcvInfo: MMCVInfo?) {
        this.mMMCVInfo = mmcvInfo
        if(mmcvInfo == null){
            return;
        }
        ratioWidth = 1.0f
        ratioHeight = 1.0f
    }

    override fun setIntensityValue(intensity: Float) {
        this.mIntensity = intensity
    }

    override fun setFaceParameter(faceParameter: FaceParameter) {
        this.mFaceParameter = faceParameter
    }

    override fun destroy() {
        super.destroy()
        if (mPupilTexture != 0){
            GLES20.glDeleteTextures(1, intArrayOf(mPupilTexture),0)
            mPupilTexture = 0
        }
        // The next pass uploads the pupil image again.
        isTextureChanged = true
        // Clearing the face makes isDrawable false until setFaceParameter is called again.
        mFaceParameter = null
    }

}
