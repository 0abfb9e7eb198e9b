/*
 * Holds everything tracked for one detected face: landmark arrays, Euler angles, beauty and makeup
 * settings, style identifiers, preview size, and detection timing and status flags. The mesh
 * properties faceArray, faceArray137 and teethArray137 and the eye boxes in eyeBoundBox are
 * recomputed through FaceTriangulation on every read. Each one is driven by pointLandMark104 or
 * pointLandMark137, so those must be set before the property is read. If the matching point array
 * is null, the getter returns the last stored value instead.
 */
package com.talvetra.doki.media.entity

import android.graphics.PointF
import android.graphics.RectF

import com.talvetra.doki.media.FaceTriangulation

class FaceParameter {
    var faceID = 0
    var userId = ""
    var isShowLable:Int = 0
    var recognizeNum:Int = 0
    //是否开启动画
    var showAnim =false
    var age = 0
    var skinQuality = 0f
    var faceShape = 0
    /**
     * gender is an Int holding one of the Gender codes and defaults to MALE, which is 1.
     */
    var gender = Gender.MALE
    var landMark104: FloatArray? = null
    var faceWarpLandMark104: FloatArray? = null
    var effectLandMark104: FloatArray? = null
    var effectLandMark137: FloatArray? = null
    var landMark137: FloatArray? = null
    var eulerAngles: FloatArray? = null
    var pointVertexCoord104: FloatArray? = null//104关键点点的来源坐标
    var pointVertexCoord137: FloatArray? = null//137关键点点的来源坐标
    var pointLandMark104: FloatArray? = null
    var pointLandMark137: FloatArray? = null
    // 每次读取时按当前关键点重新三角化，复用上次的结果数组
    var faceArray: Array<FloatArray>? = null
        get() {
            // When pointLandMark104 is null the getter returns the last result, or null before the
            // first one; the private setter makes this getter the only writer.
            if (pointLandMark104 != null) {
                field = FaceTriangulation.getFaceTriangulation(pointLandMark104!!,FaceTriangulation.FACE_104, field)
            }
            return field
        }
        private set
    var faceArray137: Array<FloatArray>? = null
        get() {
            // This follows the same pattern as faceArray, but it is driven by pointLandMark137 and
            // uses the FACE_137 layout.
            if (pointLandMark137 != null) {
                field = FaceTriangulation.getFaceTriangulation(pointLandMark137!!,FaceTriangulation.FACE_137, field)
            }
            return field
        }
        private set
    var faceBoundArray: FloatArray? = null
    /**
     * Unlike the mesh arrays this keeps a public setter, but a value set from outside is replaced
     * on the next read whenever pointLandMark104 is non-null.
     */
    var eyeBoundBox: Array<RectF>? = null
        get() {
            if (pointLandMark104 != null) {
                // Both the FACE_104 entity and its eyesSamplePoint are asserted non-null, so a
                // missing entry makes this read throw NullPointerException.
                val cxFaceEyeTri =
                    FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_104)!!.eyesSamplePoint
                field = FaceTriangulation.getFaceLocalBoundingBox(pointLandMark104!!, cxFaceEyeTri!!, field)
            }
            return field
        }
    var teethArray137: Array<FloatArray>? = null
        get() {
            if (pointLandMark137 != null) {
                // Teeth use their own FACE_137_FOR_TEETH layout over the same 137 points.
                field = FaceTriangulation.getFaceTriangulation(pointLandMark137!!,FaceTriangulation.FACE_137_FOR_TEETH, field)
            }
            return field
        }

    // 只读取 landMark104 / landMark137，写入被忽略
    var warpLandmark104: FloatArray
        get() = landMark104!!
        set(value) {}
    /**
     * Unlike warpLandmark104, whose getter throws when landMark104 is null, this getter passes
     * null through.
     */
    var warpLandmark137: FloatArray?
        get() = landMark137
        set(value) {}

    var xCameraWarpLevelParams = FaceBeautyParams()
    var xCameraWarpLevelParams1 = FaceBeautyParams()
    var xCameraWarpLevelParams2 = FaceBeautyParams()
    var makeUp = MakeUp()

    var style = 0
    var styleId = "none"
    var styleName = ""
    var userNickName = ""
    var styleVersion = -1
    var isErrorFace = false
    var isParamsChanged = false
    var topLeft = PointF(0f, 0f)
    var topRight = PointF(0f, 0f)
    var bottomLeft = PointF(0f, 0f)
    var bottomRight = PointF(0f, 0f)

    var detectTime: Long = 0
    var createTime: Long = 0
    var finderColor = ""
    var isFirstDetect = false
    var isApplicationFirstDetect = false
    var isFaceDetectComplete = false
    var previewWidth: Int = 0
    var previewHeight: Int = 0
    var isLoadDefaultStyleComplete = false
    var data1k: FloatArray? = null
    var data10k: ByteArray? = null
    var isHide = false
    var makeupvalueMap = hashMapOf<String, Int>()

}
