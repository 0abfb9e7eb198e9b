/*
 * Whitens teeth after the normal base-filter draw, but only on faces whose mouth is open. For each
 * face it measures the outer and inner lip gaps from the 104-point landmarks. When the mouth
 * counts as open, it loads the input texture, the face and its teeth_whiten level into one shared
 * CXTeethProgram and draws it. Resource paths and detection info go straight to that program.
 */
package com.talvetra.doki.filter.beauty

import android.graphics.PointF

import com.core.glcore.cv.FaceDetectInterface
import com.core.glcore.cv.MMCVInfo

import com.talvetra.doki.filter.basic.MultipleFaceParameterInterface
import com.talvetra.doki.filter.beauty.program.CXTeethProgram
import com.talvetra.doki.media.entity.FaceParameter
import com.talvetra.doki.media.utils.MathUtil

import project.android.imageprocessing.filter.BasicFilter

class CXTeethWhitenFilter : BasicFilter(), MultipleFaceParameterInterface, FaceDetectInterface {

    private val teethProgram = CXTeethProgram()
    private var faceParameters: Collection<FaceParameter>? = null

    fun setResourcePath(lutPath: String, maskPath: String) {
        teethProgram.setResourcePath(lutPath, maskPath)
    }

    override fun setFaceParameters(faceParameter: Collection<FaceParameter>) {
        this.faceParameters = faceParameter
    }

    override fun setMMCVInfo(mmcvInfo: MMCVInfo?) {
        teethProgram.setMMCVInfo(mmcvInfo)
    }

    override fun destroy() {
        super.destroy()
        teethProgram.destroy()
    }

    override fun drawSub() {
        // The base pass is drawn first, so whitening is drawn after it.
        super.drawSub()
        drawTeethWhiten()
    }

    private fun drawTeethWhiten() {
        if (!faceParameters.isNullOrEmpty()) {
            val count: Int = faceParameters!!.size
            for (index in 0 until count) {
                val param = faceParameters!!.elementAt(index)
                val landmark104 = param.landMark104
                if (landmark104 != null && landmark104.isNotEmpty()) {
                    // x values sit at an index and the matching y sits 104 entries later, like 79
                    // and 183.
                    val lipsLandMarkT = PointF(landmark104[79], landmark104[183])
                    val lipsLandMarkB = PointF(landmark104[85], landmark104[189])
                    val lipsLandMarkIT = PointF(landmark104[90], landmark104[194])
                    val lipsLandMarkIB = PointF(landmark104[94], landmark104[198])

                    val lipsSize = MathUtil.distance(lipsLandMarkT, lipsLandMarkB)
                    val lipsOpen = MathUtil.distance(lipsLandMarkIT, lipsLandMarkIB)

                    // 张嘴时才做美白
                    if (lipsOpen > lipsSize / 6.0 && lipsOpen > 10) {
                        // The shared program is reloaded before each face's drawFrame call, so the
                        // faces are drawn one after another.
                        teethProgram.texture_in = texture_in
                        teethProgram.setFaceParameter(param)
                        teethProgram.setTeethWhiten(param.xCameraWarpLevelParams.teeth_whiten)
                        teethProgram.drawFrame()
                    }
                }
            }
        }
    }
}
