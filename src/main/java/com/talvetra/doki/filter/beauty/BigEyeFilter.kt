/*
 * Enlarges the eyes of each detected face by running one shared EyesProgram pass per face. The
 * host sets faces through setFaceParameters and detection info through setMMCVInfo. isDrawProgram
 * turns the passes off while capturing or when there are no faces. adjustDrawProgram puts the same
 * EyesProgram in the draw list once per face. programPassShaderValues then reloads that program
 * from the face at the given index: eye centres, radii, scale factors and roll, plus its triangle
 * and texture inputs.
 */
package com.talvetra.doki.filter.beauty

import android.graphics.PointF
import android.opengl.GLES20

import com.core.glcore.cv.FaceDetectInterface
import com.core.glcore.cv.MMCVInfo
import com.talvetra.doki.filter.basic.AbsBasicProgram
import com.talvetra.doki.filter.basic.BasicProgram
import com.talvetra.doki.filter.basic.BasicProgramFilter
import com.talvetra.doki.filter.basic.MultipleFaceParameterInterface
import com.talvetra.doki.filter.beauty.program.EyesProgram
import com.talvetra.doki.media.entity.FaceParameter

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.min

class BigEyeFilter : BasicProgramFilter() , FaceDetectInterface, MultipleFaceParameterInterface {

    var mmcvInfo: MMCVInfo? = null
    private var faceParameters: Collection<FaceParameter>? = null

    var centerLeft = FloatArray(2) // 左眼中心点
    var centerRight = FloatArray(2) // 右眼中心点
    var radiusLeft = 0f // 左眼放大半径
    var radiusRight = 0f // 右眼放大半径
    var scale = 0f // x轴放大系数
    var roll = 0f // 旋转角度
    val leftLandmarkA: PointF = PointF(0f, 0f) // 左眼角点1
    val rightLandmarkA: PointF = PointF(0f, 0f) // 左眼角点2
    val leftLandmarkB: PointF = PointF(0f, 0f) // 右眼角点1
    val rightLandmarkB: PointF = PointF(0f, 0f) // 右眼角点2

    var eyeHeightScale = 0f // y轴放大系数

    var isCapturing = false

    /**
     * One instance serves every face, so its fields only hold the values from the most recent
     * programPassShaderValues call.
     */
    val eyesProgram: EyesProgram by lazy { EyesProgram() }

    init {
        // Set once in init, before the program is registered.
        eyesProgram.setDrawType(GLES20.GL_TRIANGLES)
        addProgram(eyesProgram)
    }

    override fun setMMCVInfo(mmcvInfo: MMCVInfo?) {
        this.mmcvInfo = mmcvInfo
    }

    override fun isDrawProgram(): Boolean {
        // Both a null and an empty face collection turn the eye passes off, as does capture mode.
        return !isCapturing && faceParameters != null && !faceParameters.isNullOrEmpty()
    }

    override fun adjustDrawProgram(drawlist: MutableList<AbsBasicProgram>) {
        super.adjustDrawProgram(drawlist)
        // The list the superclass built is cleared and refilled with one entry per face, so the
        // number of passes equals the number of faces.
        drawlist.clear()
        for (i in 0 until faceParameters!!.size) {
            drawlist.add(eyesProgram)
        }
    }

    override fun programPassShaderValues(program: BasicProgram, index: Int) {
        // The index selects the face, matching the position of the pass added in
        // adjustDrawProgram.
        val parameter = faceParameters!!.elementAt(index)
        // 三角形点索引，用于取点信息
        val faceArray = parameter.faceArray
        // 标准人脸 2D 关键点坐标
        val landmark104 = parameter.landMark104

        // No landmarks, no triangle data or a null mmcvInfo leaves the program with the values set
        // for the previous face.
        if (!faceArray.isNullOrEmpty() && landmark104 != null && landmark104.isNotEmpty() && mmcvInfo != null) {
            // 左眼角点索引，用于取点信息
            leftLandmarkA.x = landmark104[39]
            // Landmarks are stored with each x in the first 104 entries and the matching y exactly
            // 104 entries later (39 and 143, 45 and 149).
            leftLandmarkA.y = landmark104[143]
            rightLandmarkA.x = landmark104[45]
            rightLandmarkA.y = landmark104[149]
            // 左眼中心点
            centerLeft[0] = (leftLandmarkA.x + rightLandmarkA.x) / 2f
            // The centre y is mirrored against the filter height; the x stays as the plain average
            // of the two corners.
            centerLeft[1] = height - (leftLandmarkA.y + rightLandmarkA.y) / 2f

            // 右眼角点索引，用于取点信息
            leftLandmarkB.x = landmark104[51]
            leftLandmarkB.y = landmark104[155]
            rightLandmarkB.x = landmark104[57]
            rightLandmarkB.y = landmark104[161]
            // 右眼中心点
            centerRight[0] = (leftLandmarkB.x + rightLandmarkB.x) / 2f
            centerRight[1] = height - (leftLandmarkB.y + rightLandmarkB.y) / 2f

            // 眼宽
            val widthLeftEye = hypot(
                (leftLandmarkA.x - rightLandmarkA.x).toDouble(),
                (leftLandmarkA.y - rightLandmarkA.y).toDouble(),
            )
            val widthRightEye = hypot(
                (leftLandmarkB.x - rightLandmarkB.x).toDouble(),
                (leftLandmarkB.y - rightLandmarkB.y).toDouble(),
            )

            // Both eyes get one shared width. For example, widths 40 and 50 give 45.
            val widthEye = (widthRightEye + widthLeftEye) / 2f

            // 线性插值 大角度减小 最大是60度
            val yaw: Double = 1.0 - min(abs(parameter.eulerAngles!![1]) / 60.0, 1.0)
            val params = (parameter.xCameraWarpLevelParams)
            // At 30° of yaw, scale is 0.2 × eye_size_ × 0.61, about 0.12 × eye_size_.
            scale = (0.20f * params.eye_size_ * exp(yaw - 1)).toFloat()
            eyeHeightScale = (0.20f * params.eyeHeight * exp(yaw - 1)).toFloat()


            // 旋转角度
            roll = (parameter.eulerAngles!![2] / 360 * Math.PI * 2).toFloat()

            // 圆半径
            radiusLeft = (0.8 * widthEye).toFloat()
            // Both radii are 0.8 of the shared width, so a width of 45 gives 36 for each eye.
            radiusRight = (0.8 * widthEye).toFloat()

            // 传递参数
            eyesProgram.centerLeft = centerLeft
            eyesProgram.centerRight = centerRight
            eyesProgram.radiusLeft = radiusLeft
            eyesProgram.radiusRight = radiusRight
            eyesProgram.scale = scale
            eyesProgram.roll = roll
            eyesProgram.eyeHeightScale = eyeHeightScale

            eyesProgram.clearTris()
            // Only the first two entries of faceArray are registered as triangle locations, after
            // the old ones are cleared.
            eyesProgram.registerTriLocation(faceArray[0])
            eyesProgram.registerTriLocation(faceArray[1])

            eyesProgram.clearTextures()
            eyesProgram.registerTextureLocation(texture_in)

        }
    }

    override fun setFaceParameters(multiFace: Collection<FaceParameter>?) {
        faceParameters = multiFace
    }

    override fun destroy() {
        super.destroy()
        // faceParameters is kept; only the detection info is released.
        mmcvInfo = null
    }
}
