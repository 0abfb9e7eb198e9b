/*
 * Draws a pass over the full 137-point face mesh that restores the frame in texture_origin
 * wherever a mask image is red and keeps texture_in elsewhere. isDrawable also requires the mouth
 * to be open, judged from four lip landmarks. On draw, passShaderDrawParams loads the images once,
 * registers the face triangles and binds the original frame, the mask and the current input.
 */
package com.talvetra.doki.filter.program

import android.graphics.PointF
import android.opengl.GLES20
import android.text.TextUtils

import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.filter.basic.BasicElementsProgram
import com.talvetra.doki.filter.basic.SingleFaceParameterInterface
import com.talvetra.doki.media.FaceTriangulation
import com.talvetra.doki.media.entity.FaceParameter
import com.talvetra.doki.media.utils.MathUtil

/**
 * 口红牙齿遮罩
 */
class LipStickToothProgram : BasicElementsProgram(FaceTriangulation.getFaceTriangulationEntity(
    FaceTriangulation.FACE_137)!!.indexes!!, 3, 2), SingleFaceParameterInterface {

    private var mFaceParameter: FaceParameter? = null

    private var mMaskPath: String? = null
    private var mLipStickPath: String? = null

    private var mMaskTexture = 0
    private var mLipStickTexture = 0


    override fun setFaceParameter(faceParameter: FaceParameter) {
        mFaceParameter = faceParameter
    }

    /**
     * A new path takes effect only while its texture id is 0, because initTexture never reloads an
     * existing texture.
     */
    fun setPath(maskPath: String, lipStickPath: String) {
        mMaskPath = maskPath
        mLipStickPath = lipStickPath
    }

    /**
     * landMark137 stores all x values first and the y values 137 entries later, so index 42 pairs
     * with 179. The mouth counts as open when the inner-lip gap exceeds both the outer-lip span
     * divided by 5.2 and 10. A span of 78 gives a threshold of 15, so a gap of 12 fails even
     * though it is above 10.
     */
    override fun isDrawable(): Boolean {
        return if (mFaceParameter != null && !mMaskPath.isNullOrEmpty() && !mLipStickPath.isNullOrEmpty()) {

            //两个点的距离
            val facePoints = mFaceParameter!!.landMark137!!
            // 上下唇距离
            val lipsLandmarkT = PointF(facePoints[42], facePoints[179])
            val lipsLandmarkB = PointF(facePoints[29], facePoints[166])
            // 上下唇内侧距离
            val lipsLandmarkIT = PointF(facePoints[60], facePoints[197])
            val lipsLandmarkIB = PointF(facePoints[52], facePoints[189])

            // 上下唇距离 && 上下唇内侧距离
            val lipsSize = MathUtil.distance(lipsLandmarkT, lipsLandmarkB)
            val lipsOpen = MathUtil.distance(lipsLandmarkIT, lipsLandmarkIB)

            //嘴巴张开判断
            (lipsOpen > lipsSize/5.2 && lipsOpen > 10)
        }else false
    }

    /**
     * The mask is sampled with the second coordinate set and both frames with the first. The
     * output equals texture_in where mask.r is 0 and the original frame where mask.r is 1.
     */
    override fun getSubFrameShader(): String = "precision highp float;\n" +
            "uniform sampler2D ${UNIFORM_TEXTUREBASE}0;\n" +
            "uniform sampler2D ${UNIFORM_TEXTUREBASE}1;\n" +
            "uniform sampler2D ${UNIFORM_TEXTUREBASE}2;\n" +
            "varying vec2 ${VARYING_TEXCOORD}0;\n" +
            "varying vec2 ${VARYING_TEXCOORD}1;\n" +
            "void main() {\n" +
            "    vec4 color = texture2D(${UNIFORM_TEXTUREBASE}0, ${VARYING_TEXCOORD}0);\n" +
            "    vec4 mask = texture2D(${UNIFORM_TEXTUREBASE}1, ${VARYING_TEXCOORD}1);\n" +
            "    vec4 inputColor = texture2D(${UNIFORM_TEXTUREBASE}2, ${VARYING_TEXCOORD}0);\n" +
            "    gl_FragColor = mix(inputColor, color, mask.r);\n" +
            "}"

    /**
     * The standard-face landmarks come from the FACE_137_FOR_TEETH entry rather than FACE_137. The
     * !! on the face throws if setFaceParameter was never called.
     */
    override fun passShaderDrawParams() {
        super.passShaderDrawParams()
        initTexture()
        clearTris()

        //设置三角坐标点
        registerTriLocation(mFaceParameter!!.pointVertexCoord137!!)

        //设置三角texture点
        registerTriLocation(mFaceParameter!!.pointLandMark137!!)
        //设置三角 标准脸点
        registerTriLocation(FaceTriangulation.getSourceLandmark(FaceTriangulation.FACE_137_FOR_TEETH)!!.landmarks!!)

        //设置纹理
        clearTextures()
        // Samplers 0, 1 and 2 in the shader are the original frame, the mask and the current
        // input, so swapping these lines changes what the mix restores.
        registerTextureLocation(texture_origin)

        registerTextureLocation(mMaskTexture)
        registerTextureLocation(texture_in)
    }

    override fun passShaderValues() {
        super.passShaderValues()
    }

    /**
     * Each image is decoded only while its texture id is 0. After destroy resets the ids, the next
     * draw decodes the images again.
     */
    private fun initTexture() {
        if (!TextUtils.isEmpty(mMaskPath) && mMaskTexture==0) {
            val mMMCVImage = MMFrameInfo()
            ImageUtils.decodeMMCVImage(mMMCVImage, mMaskPath)
            if (mMaskTexture != 0)
                TextureHelper.loadDataToTexture(mMaskTexture, mMMCVImage)
            else
                mMaskTexture = TextureHelper.bitmapToTexture(mMMCVImage)
        }
        if (!TextUtils.isEmpty(mLipStickPath) && mLipStickTexture ==0) {
            val mMMCVImage = MMFrameInfo()
            ImageUtils.decodeMMCVImage(mMMCVImage, mLipStickPath)
            if (mLipStickTexture != 0)
                TextureHelper.loadDataToTexture(mLipStickTexture, mMMCVImage)
            else
                mLipStickTexture = TextureHelper.bitmapToTexture(mMMCVImage)
        }
    }

    override fun destroy() {
        super.destroy()
        if (mMaskTexture!=0){
            GLES20.glDeleteTextures(1, intArrayOf(mMaskTexture), 0)
            mMaskTexture = 0
        }
        if (mLipStickTexture!=0){
            GLES20.glDeleteTextures(1, intArrayOf(mLipStickTexture), 0)
            mLipStickTexture = 0
        }
    }
}
