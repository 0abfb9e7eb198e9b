/*
 * Renders a face warp as an extra pass inside a BasicFilter: drawSub asks the subclass whether and
 * how to warp, gets a WarpPoint of source texture coordinates and destination vertices, draws
 * those triangles into a private framebuffer, then copies that image into the filter's own output
 * framebuffer. In single-face mode each face with usable points is warped in turn, and every pass
 * after the first reads the previous pass's output, so the warps add up. Face data arrives through
 * setMMCVInfo and setFaceParameters and is read during drawSub. The private framebuffer is created
 * at the current size on first use and released in destroy.
 */
package com.talvetra.doki.filter.warp

import android.opengl.GLES20

import com.core.glcore.cv.FaceDetectInterface
import com.core.glcore.cv.MMCVInfo
import com.talvetra.doki.filter.basic.MultipleFaceParameterInterface
import com.talvetra.doki.media.entity.FaceParameter

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

import project.android.imageprocessing.GLFrameBuffer
import project.android.imageprocessing.filter.BasicFilter

abstract class BaseDokiFaceWarpFilter: BasicFilter(), FaceDetectInterface, MultipleFaceParameterInterface {

    /**
     * Values that warpType returns to pick a branch in drawSub.
     */
    companion object {
        val TYPE_NONE = 0
        val TYPE_SINGLE = 1
        val TYPE_MULTIPLE = 2
    }

    protected var mMMcvInfo: MMCVInfo? = null

    protected var mFaceParameters: Collection<FaceParameter>? = null

    /**
     * Intermediate target for the warp pass, kept apart from glFrameBuffer so that a pass can read
     * the previous output texture while writing somewhere else.
     */
    protected var glFrameBufferFirst: GLFrameBuffer? = null

    var isCapturing : Boolean = false

    var warpPointEntity : WarpPoint = WarpPoint()

    /**
     * Direct buffers that are reused from frame to frame and reallocated only when the point count
     * changes.
     */
    var byteBuf_ver: ByteBuffer? = null
    var buffer_ver: FloatBuffer? = null

    var byteBuf_tex: ByteBuffer? = null
    var buffer_tex: FloatBuffer? = null

    override fun setMMCVInfo(mmcvInfo: MMCVInfo?) {
        this.mMMcvInfo = mmcvInfo
    }

    override fun setFaceParameters(faceParameter: Collection<FaceParameter>) {
        mFaceParameters = faceParameter
    }

    override fun drawSub() {
        if (!isWarp()) {
            super.drawSub()
        } else {
            var inputTexture = texture_in
            val type = warpType()
            if (type == TYPE_NONE) {
                super.drawSub()
            } else if (type == TYPE_SINGLE) {
                // Counts only the faces actually drawn, so the first drawn face reads texture_in
                // even when earlier faces were skipped.
                var index = 0
                mFaceParameters!!.forEachIndexed { _, faceParameter ->
                    val warp = completeWarpPoint(faceParameter)
                    if(null == warp || warp.srcPoints == null || warp.dstPoint == null) return@forEachIndexed
                    if (index == 0) {
                        inputTexture = texture_in
                    } else {
                        // After copyToFrameBuffer, glFrameBuffer holds the previous face's result,
                        // so this face is warped on top of it.
                        inputTexture = glFrameBuffer!!.texture_out[0]
                    }
                    drawWarpFrame(inputTexture, warp)
                    copyToFrameBuffer(glFrameBufferFirst!!.texture_out[0])
                    index++
                }
                // No face produced points, so a plain pass still writes the input image to the
                // output.
                if (index == 0) {
                    super.drawSub()
                }
            } else if (type == TYPE_MULTIPLE) {
                // One WarpPoint built from the whole MMCVInfo, drawn in a single pass.
                val warp = completeWarpPoint(mMMcvInfo)
                if(null == warp || warp.srcPoints == null || warp.dstPoint == null) {
                    super.drawSub()
                    return
                }
                drawWarpFrame(inputTexture, warp)
                copyToFrameBuffer(glFrameBufferFirst!!.texture_out[0])
            }
        }
    }

    abstract fun isWarp(): Boolean

    // 0: 无变形效果 1: 单人脸 2: 多人脸
    abstract fun warpType(): Int

    abstract fun completeWarpPoint(faceParameter: FaceParameter): WarpPoint?
    open fun completeWarpPoint(mmcvInfo: MMCVInfo?): WarpPoint? {
        return null
    }


    private fun drawWarpFrame(texture: Int, warpPoint: WarpPoint) {
        if(warpPoint.srcPoints == null || warpPoint.dstPoint == null) return
        // While width or height is zero, returns without drawing rather than building a zero-sized
        // framebuffer.
        if (glFrameBufferFirst == null) {
            if (width == 0 || height == 0) {
                return
            }
            initFBO()
        }
        // Also rebuilt when the framebuffer object exists but has no handle array.
        if (glFrameBufferFirst != null && glFrameBufferFirst!!.frameBuffer == null) {
            if (width == 0 || height == 0) {
                return
            }
            initFBO()
        }

        //激活渲染对象
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, glFrameBufferFirst!!.frameBuffer[0])
        //设置显示窗口
        GLES20.glViewport(0, 0, width, height)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        GLES20.glUniform1i(textureHandle, 0)

        //设置使用的着色器程序
        GLES20.glUseProgram(programHandle)

        var srcWarpPoints = warpPoint.srcPoints!!
        // Two floats per point; for example, 12 floats make 6 vertices, which GL_TRIANGLES draws
        // as 2 triangles.
        var vertexCount = srcWarpPoints.size / 2

        // dstPoint is expected to hold as many floats as srcPoints, because vertexCount is taken
        // from srcPoints alone.
        var vertexCoord = warpPoint.dstPoint!!

        // Four bytes per float, so 12 floats need 48 bytes.
        if ((null == byteBuf_ver) || byteBuf_ver!!.capacity() != vertexCoord.size * 4) {
            byteBuf_ver = ByteBuffer.allocateDirect(vertexCoord.size * 4)
            byteBuf_ver!!.order(ByteOrder.nativeOrder())
            buffer_ver = byteBuf_ver!!.asFloatBuffer()
        }

        buffer_ver!!.clear()
        buffer_ver!!.position(0)
        buffer_ver!!.put(vertexCoord)
        buffer_ver!!.position(0)

        // Destination points are vertex positions and source points are texture coordinates, so
        // each triangle samples the source region and places it at the destination.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, buffer_ver)
        GLES20.glEnableVertexAttribArray(positionHandle)

        if ((null == byteBuf_tex) || byteBuf_tex!!.capacity() != srcWarpPoints.size * 4) {
            byteBuf_tex = ByteBuffer.allocateDirect(srcWarpPoints.size * 4)
            byteBuf_tex!!.order(ByteOrder.nativeOrder())
            buffer_tex = byteBuf_tex!!.asFloatBuffer()
        }

        buffer_tex!!.clear()
        buffer_tex!!.position(0)
        buffer_tex!!.put(srcWarpPoints)
        buffer_tex!!.position(0)

        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, buffer_tex)
        GLES20.glEnableVertexAttribArray(texCoordHandle)

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount)

        disableDrawArray()

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    /**
     * Draws a full-view quad of four strip vertices with the rotation-dependent texture
     * coordinates, and the stride 8 is two floats per vertex.
     */
    private fun copyToFrameBuffer(texture: Int) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, glFrameBuffer!!.frameBuffer[0])
        GLES20.glViewport(0, 0, width, height)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha)

        //设置使用的着色器程序
        GLES20.glUseProgram(programHandle)

        //激活第一个纹理，并绑定到创建的OpenGL纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        //绑定到着色器的纹理 这里 0  对应  GLES20.GL_TEXTURE0
        GLES20.glUniform1i(textureHandle, 0)

        //传递顶点坐标。
        renderVertices.position(0)
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, renderVertices)
        GLES20.glEnableVertexAttribArray(positionHandle)

        //传递纹理点坐标。
        textureVertices[curRotation].position(0)
        GLES20.glVertexAttribPointer(
            texCoordHandle, 2, GLES20.GL_FLOAT, false, 8,
            textureVertices[curRotation]
        )
        GLES20.glEnableVertexAttribArray(texCoordHandle)

        GLES20.glDrawArrays(
            GLES20.GL_TRIANGLE_STRIP, 0, 4
        )

        disableDrawArray()

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)
    }

    /**
     * Rebuilds the parent's framebuffer, then the intermediate one at the same size, and throws if
     * the bound framebuffer is incomplete afterwards.
     */
    override fun initFBO() {
        super.initFBO()
        if (glFrameBufferFirst != null) {
            glFrameBufferFirst!!.destoryBuffer()
        }
        glFrameBufferFirst = GLFrameBuffer(width, height)
        glFrameBufferFirst!!.activityFrameBuffer(width, height)

        val status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER)
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw RuntimeException(
                (this.toString() + ": Failed to set up render buffer with status " + status
                        + " and error " + GLES20.glGetError())
            )
        }
    }

    /**
     * Clearing the field means the next drawWarpFrame creates a new intermediate framebuffer.
     */
    override fun destroy() {
        super.destroy()
        if (glFrameBufferFirst != null) {
            glFrameBufferFirst!!.destoryBuffer()
            glFrameBufferFirst = null
        }
    }

}
