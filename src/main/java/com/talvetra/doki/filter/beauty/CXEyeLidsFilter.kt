/*
 * Draws an eyelid makeup mask over every detected face, as a second pass after the base filter's
 * own drawing. newTextureReady loads the eyelid resource layer whenever the current one is missing
 * or incomplete, then passes the frame on. drawSub draws the base pass and then runs
 * FaceBlendProgram once per face from setFaceParameter, using that face's triangle points, the
 * input texture and a mask texture. The mask is decoded once and cached until destroy.
 */
package com.talvetra.doki.filter.beauty

import android.opengl.GLES20
import android.text.TextUtils

import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.filter.FilterResourceLoadHelper
import com.talvetra.doki.filter.beauty.program.FaceBlendProgram
import com.talvetra.doki.media.FaceTriangulation
import com.talvetra.doki.media.entity.FaceParameter
import com.talvetra.doki.media.entity.MakeupLayer

import project.android.imageprocessing.filter.BasicFilter
import project.android.imageprocessing.input.GLTextureOutputRenderer

class CXEyeLidsFilter : BasicFilter() {

    private val mEyeLidsProgram: FaceBlendProgram

    private var faceParameters: Collection<FaceParameter>? = null

    private var resource: MakeupLayer? = null

    private var mMaskTexture: Int = 0

    init {
        // Uses the 137-point face triangulation; the !! throws if that entity or its indexes are
        // missing.
        val triangulationEntity = FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_137)!!
        mEyeLidsProgram = FaceBlendProgram(triangulationEntity.indexes!!, FaceBlendProgram.TYPE_137)
    }

    override fun drawSub() {
        super.drawSub()
        drawEyeLids()
    }

    private fun drawEyeLids() {
        // No face list, or an empty one, means only the base pass is drawn.
        val multiFace = faceParameters ?: return
        if (multiFace.isEmpty()) {
            return
        }
        val resource = resource!!
        if (TextUtils.isEmpty(resource.path)) {
            return
        }

        val resourceNames = resource.metaData?.resourceNames
        if (resourceNames.isNullOrEmpty()) {
            return
        }

        // Zero means no mask yet, so only the first resource name is decoded, from path + name.
        // The cached texture is kept even if a different resource is loaded later.
        if (mMaskTexture == 0) {
            val maskInfo = MMFrameInfo()
            ImageUtils.decodeMMCVImage(maskInfo, "${resource.path}${resourceNames[0]}")
            mMaskTexture = TextureHelper.bitmapToTexture(maskInfo)
        }

        for (faceParameter in multiFace) {
            mEyeLidsProgram.setIntensityValue(faceParameter.xCameraWarpLevelParams.eye_lids)
            mEyeLidsProgram.setBlendType(resource.metaData!!.parameters!!.blendMode!!)
            // Triangles are cleared for each face so that the previous face's points do not carry
            // over into this draw.
            mEyeLidsProgram.clearTris()
            val faceArray = faceParameter.faceArray137!!
            mEyeLidsProgram.registerTriLocation(faceArray[0])
            mEyeLidsProgram.registerTriLocation(faceArray[1])
            mEyeLidsProgram.registerTriLocation(faceArray[2])
            // Texture order matters: the input frame is registered first and the mask second.
            mEyeLidsProgram.clearTextures()
            mEyeLidsProgram.registerTextureLocation(texture_in)
            mEyeLidsProgram.registerTextureLocation(mMaskTexture)
            mEyeLidsProgram.drawFrame()
        }
    }

    fun setFaceParameter(multiFace: Collection<FaceParameter>?) {
        faceParameters = multiFace
    }

    override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
        val resourceLayer = resource
        val metaData = resourceLayer?.metaData
        val resourceNames = metaData?.resourceNames
        if (resourceLayer == null || TextUtils.isEmpty(resourceLayer.path)
            || metaData == null || resourceNames.isNullOrEmpty()
        ) {
            // Reloads when the layer is null, its path is empty, or it has no metadata or no
            // resource names.
            resource = FilterResourceLoadHelper.loadEyeLidsResource()
        }
        super.newTextureReady(texture, source, newData)
    }

    override fun destroy() {
        super.destroy()
        mEyeLidsProgram.destroy()
        // Resetting to 0 after deletion makes a later draw decode the mask again.
        if (mMaskTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mMaskTexture), 0)
            mMaskTexture = 0
        }
    }
}
