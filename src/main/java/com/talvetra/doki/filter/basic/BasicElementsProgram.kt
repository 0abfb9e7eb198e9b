package com.talvetra.doki.filter.basic

import android.opengl.GLES20
import com.core.glcore.cv.FaceDetectInterface
import com.core.glcore.cv.MMCVInfo
import com.talvetra.doki.media.utils.OpenGLUtils
import java.nio.ShortBuffer

abstract class BasicElementsProgram(indices:ShortArray, numTextures: Int, numCoords: Int)
        : BasicProgram(numTextures, numCoords), FaceDetectInterface{

    protected var mIndices:ShortArray = indices
    protected var mIndexSBuffer:ShortBuffer? = null
    protected var mMMCVInfo:MMCVInfo? = null

    override fun initCoord() {
        super.initCoord()
        // The index buffer is refreshed on every coordinate upload, so a replaced mIndices
        // takes effect on the next draw.
        mIndexSBuffer = OpenGLUtils.updateShortBuffer(mIndexSBuffer, mIndices)
    }

    override fun drawSub() {
        if (!isDrawable()){
            return
        }

        // With no face info or zero faces nothing is drawn and no vertex arrays are enabled.
        if (mMMCVInfo==null || mMMCVInfo?.maxFaceCnt == 0){
            return
        }

        GLES20.glUseProgram(programHandle)

        passShaderDrawParams()

        passShaderValues()

        // Every entry of mIndices is drawn, so each index must address a vertex in coords[0].
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndices.size, GLES20.GL_UNSIGNED_SHORT, mIndexSBuffer)
        disableDrawArray()

    }

    override fun setMMCVInfo(mmcvInfo: MMCVInfo?) {
        this.mMMCVInfo = mmcvInfo
    }
}
