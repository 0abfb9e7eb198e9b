/*
 * Draws an animated mask over a 137-point face mesh, using image frames read from a directory.
 * isDrawable fills and sorts the frame list. It must pass before passShaderDrawParams runs,
 * because getTextureUrl indexes that list. On each draw, the current frame is picked from the time
 * since the face parameter was created and uploaded into one reused mask texture. Vertex, texture
 * and source-landmark coordinates are then registered with the parent blend program, along with
 * the input and mask textures. destroy frees the mask texture.
 */
package com.talvetra.doki.filter.program

import android.opengl.GLES20
import android.text.TextUtils
import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.FileUtil
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.filter.beauty.program.FaceBlendProgram
import com.talvetra.doki.media.FaceTriangulation
import com.talvetra.doki.media.constant.MediaConstants
import com.talvetra.doki.media.entity.FaceParameter
import java.io.File

class FaceDetectProgram : FaceBlendProgram(
     FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_137)!!.indexes!!,FaceBlendProgram.TYPE_137)  {

    private var imgs:List<String>? = null;

    //顶点坐标系应该跟随原图的纵横比来缩放
    var ratioWidth = 0f;
    var ratioHeight = 0f;
    var faceDetectAnimDir:String? = null;
    private var mask_texture = 0;
    var warpPointLandmark:FloatArray? = null;
    var warpPointVertexLandmark:FloatArray? = null;
    var vertexCoords:FloatArray? = null;
    var textureCoords:FloatArray? = null;

    override fun isDrawable(): Boolean {
        // The frame list is listed again on every call while it is null or empty, so frames added
        // to the directory later are picked up.
        if(imgs== null || imgs!!.isNullOrEmpty()){
            // Visible frame files of the animation directory, ordered by file name
            imgs = File(faceDetectAnimDir ?: "").listFiles()?.filter { !it.isHidden }
                    ?.sortedWith(Comparator<File> { file1, file2 -> file1.name.compareTo(file2.name)  })?.
                            map { it.absolutePath };
        }
        return mFaceParameter != null
                && !TextUtils.isEmpty(this.faceDetectAnimDir)
                && FileUtil.exist(this.faceDetectAnimDir)
                && File(this.faceDetectAnimDir!!).isDirectory
                && imgs != null && imgs!!.isNotEmpty();
    }

    override fun passShaderDrawParams() {
        loadTexture(mFaceParameter!!);

        // If effect landmarks exist, the warped landmarks are converted to texture-space and
        // vertex-space points, reusing the previous arrays as output. Otherwise the precomputed
        // points are used as they are.
        if (mFaceParameter!!.effectLandMark137 != null) {
            warpPointLandmark = FaceTriangulation.landMarkToPoint(mFaceParameter!!.warpLandmark137!!, mFaceParameter!!.previewWidth, mFaceParameter!!.previewHeight, warpPointLandmark)
            warpPointVertexLandmark = FaceTriangulation.landMarkToVertexPoint(mFaceParameter!!.warpLandmark137!!, mFaceParameter!!.previewWidth, mFaceParameter!!.previewHeight, warpPointVertexLandmark);
        } else {
            warpPointLandmark = mFaceParameter!!.pointLandMark137;
            warpPointVertexLandmark = mFaceParameter!!.pointVertexCoord137;
        }

        if(vertexCoords == null){
            vertexCoords = FloatArray(warpPointVertexLandmark!!.size);
        }
        // The points are copied so the scaling below writes into separate arrays and never changes
        // the landmark arrays held by the face parameter.
        System.arraycopy(warpPointVertexLandmark,0,vertexCoords,0,warpPointVertexLandmark!!.size);

        if(textureCoords == null){
            textureCoords = FloatArray(warpPointLandmark!!.size);
        }
        System.arraycopy(warpPointLandmark,0,textureCoords,0,warpPointLandmark!!.size);

        // Even indexes are x and odd indexes are y.
        if(ratioWidth != 1f || ratioHeight != 1f){
            warpPointVertexLandmark!!.forEachIndexed { index, fl ->
                vertexCoords!![index] = if (index % 2 == 0) getVertexX(fl) else getVertexY(fl);
            }
            warpPointLandmark!!.forEachIndexed { index, fl ->
                textureCoords!![index] = if (index % 2 == 0) getTextureX(fl) else getTextureY(fl);
            }
        }

        // The lists are cleared before registering so that entries from earlier frames do not pile
        // up.
        clearTris()
        registerTriLocation(vertexCoords!!)
        registerTriLocation(textureCoords!!);
        registerTriLocation(FaceTriangulation.getSourceLandmark(FaceTriangulation.FACE_137)!!.landmarks!!);

        clearTextures()
        registerTextureLocation(texture_in);
        registerTextureLocation(mask_texture);
    }


    //动态加载纹理代码 begin
    internal fun getTextureUrl(time:Long,
                               faceParameter: FaceParameter,
                               duration:Int = MediaConstants.FACE_DETECT_DURATION):String{
        // Example: duration 1000, 10 frames and 2350 ms elapsed give 350 / 1000 * 10 = 3.5, so
        // frame 3 is used. The animation loops once per duration.
        val frameIndex = (((time - faceParameter.createTime).toFloat() % duration) / duration) * imgs!!.size;
        return imgs!!.get(frameIndex.toInt());
    }


    internal fun loadTexture(faceParameter: FaceParameter){
        val imgPath = getTextureUrl(System.currentTimeMillis(),faceParameter);
        val mmcvImage = MMFrameInfo();
        ImageUtils.decodeMMCVImage(mmcvImage, imgPath);
        // The first call creates the texture. Later calls load new pixels into the same texture
        // id.
        mask_texture = if(mask_texture == 0) TextureHelper.bitmapToTexture(mmcvImage)
        else TextureHelper.loadDataToTexture(mask_texture,mmcvImage);
    }

    private fun getVertexX(f:Float) = f * ratioWidth
    private fun getVertexY(f:Float) = f * ratioHeight

    /**
     * This scales around 0.5. With ratio 2, 0.5 stays 0.5 and 0 becomes -0.5.
     */
    private fun getTextureX(f:Float) = f * ratioWidth - (ratioWidth-1)/ 2;
    private fun getTextureY(f:Float) = f * ratioHeight - (ratioHeight-1)/ 2;

    override fun destroy() {
        super.destroy()
        // Zero means no texture exists. Resetting the field lets a later load create a new one.
        if (mask_texture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mask_texture), 0)
            mask_texture = 0
        }
    }


}
