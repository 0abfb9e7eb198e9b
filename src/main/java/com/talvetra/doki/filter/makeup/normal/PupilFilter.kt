/*
 * Overlays a pupil image on both eyes of a detected face, drawing one quad per eye as two
 * PupilProgram passes in a BasicProgramFilter. newTextureReady loads the pupil resource paths
 * once. changeImage then sets the lookup path and takes the first of those paths as the pupil
 * image. In each eye's pass, programPassShaderValues first decodes and uploads the images through
 * initTexture, then builds that eye's quad from the faceParameter landmarks. isDrawProgram is true
 * only while the pupil layer has a positive value, and destroy frees the two textures this filter
 * creates.
 */
package com.talvetra.doki.filter.makeup.normal

import android.graphics.PointF
import android.opengl.GLES20
import android.text.TextUtils
import com.core.glcore.cv.FaceDetectInterface
import com.core.glcore.cv.MMCVInfo
import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.filter.FilterResourceLoadHelper
import com.talvetra.doki.filter.basic.BasicProgram
import com.talvetra.doki.filter.basic.BasicProgramFilter
import com.talvetra.doki.filter.program.PupilProgram
import com.talvetra.doki.media.constant.MakeupStyle
import com.talvetra.doki.media.entity.FaceParameter
import project.android.imageprocessing.input.GLTextureOutputRenderer

/**
 * 美瞳效果
 */
class PupilFilter : BasicProgramFilter(), FaceDetectInterface {

    /**
     * Only its null state matters here: a non-null value sets both ratios.
     */
    private var mmcvInfo: MMCVInfo? = null
    /**
     * Scales landmark coordinates. It starts at 0 and becomes 1 only after setMMCVInfo receives a
     * non-null value, so until then the pupil center and radius computed in the draw methods are
     * both 0.
     */
    private var ratioWidth = 0f
    private var ratioHeight = 0f

    /**
     * One program per eye; programPassShaderValues tells them apart by identity.
     */
    private val mLeftPupilProgram = PupilProgram()
    private val mRightPupilProgram = PupilProgram()

    /**
     * Supplies landmarks and layer values. The draw methods dereference it with !!, so it must be
     * set whenever a pass runs.
     */
    var faceParameter: FaceParameter? = null

    // 颜色查找表
    private var mLookupTexture = 0
    // 瞳孔纹理
    private var mPupilTexture = 0

    var eyeBlurFilter: GLTextureOutputRenderer? = null

    /**
     * Its textOutID is bound as the third texture of both programs, so it must be non-null
     * whenever a pass runs.
     */
    var pupilValue: GLTextureOutputRenderer? = null

    private var mLookupPath = ""

    private var mPupilPath = ""

    /**
     * Filled on the first newTextureReady; changeImage reads only element 0.
     */
    private var mPaths: List<String>? = null

    /**
     * Set by changeImage so initTexture decodes the lookup image again even when a texture already
     * exists.
     */
    private var changeLookup: Boolean = false

    /**
     * Layer key that isDrawProgram looks up in faceParameter.makeUp.layers.
     */
    val key: String = MakeupStyle.MAKEUP_TYPE_PUPIL

    /**
     * Only nonzero ids are deleted, and each is reset to 0 so a later initTexture creates a new
     * texture instead of uploading into a deleted name.
     */
    override fun destroy() {
        super.destroy()
        if (mLookupTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mLookupTexture), 0)
            mLookupTexture = 0
        }
        if (mPupilTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mPupilTexture), 0)
            mPupilTexture = 0
        }
        mmcvInfo = null
    }

    override fun setMMCVInfo(mmcvInfo: MMCVInfo?) {
        this.mmcvInfo = mmcvInfo
        // A null value is stored but leaves the previous ratios as they were.
        if (mmcvInfo == null) return
        this.ratioWidth = 1.0f
        this.ratioHeight = 1.0f
    }

    fun changeImage(path: String) {
        mLookupPath = path
        // If mPaths is still null, because no frame has arrived yet, or is empty, the pupil path
        // becomes empty and initTexture skips the pupil image.
        mPupilPath = if (mPaths?.isNotEmpty() == true) mPaths!![0] else ""
        changeLookup = true
    }

    fun changePupilValue(value: Float) {
        // Both eyes always share one intensity.
        mLeftPupilProgram.setIntensityValue(value)
        mRightPupilProgram.setIntensityValue(value)
    }

    override fun isDrawProgram(): Boolean {
        // A missing key, a null entry or a value of 0 or less skips both pupil passes.
        if (faceParameter == null || !faceParameter!!.makeUp.layers.containsKey(key))
            return false
        if (faceParameter!!.makeUp.layers[key] == null || faceParameter!!.makeUp.layers[key]!!.value <= 0)
            return false
        return true
    }

    private fun drawLeftEye() {
        mLeftPupilProgram.setEyeClosed(false)
        mLeftPupilProgram.setLeftEye(true)
        // Without landMark137 nothing is re-registered, so the program keeps what an earlier pass
        // registered.
        if (faceParameter!!.landMark137 != null) {
            val facePoints = faceParameter!!.landMark137
            // Center in pixels, taking x from landmark value 87 and y from 224, each scaled by the
            // ratios.
            val pupilCenter = PointF(facePoints!![87] * ratioWidth, facePoints[224] * ratioHeight)
            // Radius is the hypotenuse of the differences of values 96 and 88 (x) and 233 and 225
            // (y), divided by 3.6. For example, dx 36 and dy 0 give a radius of 10.
            val pupilRadius = (Math.hypot(((facePoints[96] - facePoints[88]) * ratioWidth).toDouble(), ((facePoints[233] - facePoints[225]) * ratioHeight).toDouble()).toFloat() / 3.6f)

            // Square of side 2·radius around the center, with y growing downward: p3 top-left, p2
            // bottom-left, p4 top-right, p1 bottom-right.
            val p1 = PointF(pupilCenter.x + pupilRadius, pupilCenter.y + pupilRadius)
            val p2 = PointF(pupilCenter.x - pupilRadius, pupilCenter.y + pupilRadius)
            val p3 = PointF(pupilCenter.x - pupilRadius, pupilCenter.y - pupilRadius)
            val p4 = PointF(pupilCenter.x + pupilRadius, pupilCenter.y - pupilRadius)
            // Corners in strip order p3, p2, p4, p1, mapped to clip space as x/width·2−1 and
            // 1−y/height·2. With width 720, x 360 gives 0; y 0 gives 1, the top edge.
            val vertextCoordinate = floatArrayOf(
                    (p3.x / width * 2 - 1.0f),
                    (1.0 - p3.y / height * 2).toFloat(),
                    (p2.x / width * 2 - 1.0f),
                    (1.0 - p2.y / height * 2).toFloat(),
                    (p4.x / width * 2 - 1.0f),
                    (1.0 - p4.y / height * 2).toFloat(),
                    (p1.x / width * 2 - 1.0f),
                    (1.0 - p1.y / height * 2).toFloat())
            // The same corners as 0..1 coordinates into the input frame, with v flipped through
            // 1−y/height so the sampled region sits under the quad.
            val textureCoordinate = floatArrayOf(
                    (p3.x / width),
                    (1.0 - p3.y / height).toFloat(),
                    (p2.x / width),
                    (1.0 - p2.y / height).toFloat(),
                    (p4.x / width),
                    (1.0 - p4.y / height).toFloat(),
                    (p1.x / width),
                    (1.0 - p1.y / height).toFloat())

            // Lists are cleared first so each pass carries only this frame's quad, registered as
            // vertices, frame coordinates, then the fixed unit-square coordinates.
            mLeftPupilProgram.clearTris()
            mLeftPupilProgram.registerTriLocation(vertextCoordinate)
            mLeftPupilProgram.registerTriLocation(textureCoordinate)
            mLeftPupilProgram.registerTriLocation(textureCoordinateLeft)
            mLeftPupilProgram.clearTextures()
            // Texture order: input frame, lookup image, pupilValue output, pupil image.
            mLeftPupilProgram.registerTextureLocation(texture_in)
            mLeftPupilProgram.registerTextureLocation(mLookupTexture)
            mLeftPupilProgram.registerTextureLocation(pupilValue!!.textOutID)
            mLeftPupilProgram.registerTextureLocation(mPupilTexture)
        }
    }

    /**
     * Unit-square coordinates for the left quad, one per strip corner, covering the pupil image
     * once.
     */
    var textureCoordinateLeft = floatArrayOf(
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f
    )
    /**
     * The same four corners as textureCoordinateLeft, but with the second and third entries
     * swapped, so u and v trade places on the right quad.
     */
    var textureCoordinateRight = floatArrayOf(
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f
    )

    private fun drawRightEye() {
        mRightPupilProgram.setEyeClosed(false)
        mRightPupilProgram.setLeftEye(false)
        if (faceParameter!!.landMark137 != null) {
            val facePoints = faceParameter!!.landMark137
            // Center from values 104 and 241, radius from 105/113 and 242/250; every other step
            // matches drawLeftEye.
            val pupilCenter = PointF(facePoints!![104] * ratioWidth, facePoints[241] * ratioHeight)
            val pupilRadius = (Math.hypot(((facePoints[105] - facePoints[113]) * ratioWidth).toDouble(), ((facePoints[242] - facePoints[250]) * ratioHeight).toDouble()).toFloat() / 3.6f)

            val p1 = PointF(pupilCenter.x + pupilRadius, pupilCenter.y + pupilRadius)
            val p2 = PointF(pupilCenter.x - pupilRadius, pupilCenter.y + pupilRadius)
            val p3 = PointF(pupilCenter.x - pupilRadius, pupilCenter.y - pupilRadius)
            val p4 = PointF(pupilCenter.x + pupilRadius, pupilCenter.y - pupilRadius)

            val vertextCoordinate = floatArrayOf(
                    (p3.x / width * 2 - 1.0f),
                    (1.0 - p3.y / height * 2).toFloat(),
                    (p2.x / width * 2 - 1.0f),
                    (1.0 - p2.y / height * 2).toFloat(),
                    (p4.x / width * 2 - 1.0f),
                    (1.0 - p4.y / height * 2).toFloat(),
                    (p1.x / width * 2 - 1.0f),
                    (1.0 - p1.y / height * 2).toFloat())
            val textureCoordinate = floatArrayOf(
                    (p3.x / width),
                    (1.0 - p3.y / height).toFloat(),
                    (p2.x / width),
                    (1.0 - p2.y / height).toFloat(),
                    (p4.x / width),
                    (1.0 - p4.y / height).toFloat(),
                    (p1.x / width),
                    (1.0 - p1.y / height).toFloat())
            // Same registration order as the left eye, but with textureCoordinateRight as the
            // third coordinate set.
            mRightPupilProgram.clearTris()
            mRightPupilProgram.registerTriLocation(vertextCoordinate)
            mRightPupilProgram.registerTriLocation(textureCoordinate)
            mRightPupilProgram.registerTriLocation(textureCoordinateRight)
            mRightPupilProgram.clearTextures()
            mRightPupilProgram.registerTextureLocation(texture_in)
            mRightPupilProgram.registerTextureLocation(mLookupTexture)
            mRightPupilProgram.registerTextureLocation(pupilValue!!.textOutID)
            mRightPupilProgram.registerTextureLocation(mPupilTexture)
        }
    }

    init {
        // Four corners in p3, p2, p4, p1 order form the two triangles of each quad.
        mLeftPupilProgram.setDrawType(GLES20.GL_TRIANGLE_STRIP)
        mRightPupilProgram.setDrawType(GLES20.GL_TRIANGLE_STRIP)
        this.addProgram(mLeftPupilProgram)
        this.addProgram(mRightPupilProgram)
    }

    override fun programPassShaderValues(program: BasicProgram, index: Int) {
        // Textures are made ready before each eye pass registers their ids; other programs receive
        // no values here.
        initTexture()
        if (program == mLeftPupilProgram) {
            drawLeftEye()
        } else if (program == mRightPupilProgram) {
            drawRightEye()
        }
    }

    private fun initTexture() {
        // A lookup texture that already exists is refilled in place rather than replaced, and both
        // programs receive the decoded image's size.
        if (!TextUtils.isEmpty(mLookupPath)) if (mLookupTexture == 0 || changeLookup) {
            val mMMCVImage = MMFrameInfo()
            ImageUtils.decodeMMCVImage(mMMCVImage, mLookupPath)
            if (mLookupTexture != 0) {
                TextureHelper.loadDataToTexture(mLookupTexture, mMMCVImage)
            } else {
                mLookupTexture = TextureHelper.bitmapToTexture(mMMCVImage)
            }
            mLeftPupilProgram.setDrawable(mMMCVImage.width.toFloat(), mMMCVImage.height.toFloat())
            mRightPupilProgram.setDrawable(mMMCVImage.width.toFloat(), mMMCVImage.height.toFloat())
        }
        // The pupil image is decoded only while no pupil texture exists and a path is set.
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

    override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
        // Paths load on the first frame, before the frame is handed to the base class.
        if (mPaths == null) {
            mPaths = FilterResourceLoadHelper.loadPupilResource()
        }
        super.newTextureReady(texture, source, newData)
    }

}
