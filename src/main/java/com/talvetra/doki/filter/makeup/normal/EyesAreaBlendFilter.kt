/*
 * Blends an eye-area image into the frame with EyesAreaBlendProgram, using a lookup image chosen
 * by type and three face point sets. changeImage only records the eye-area path, the mode and the
 * lookup path, and flags both textures for reload. Each programPassShaderValues then decodes any
 * flagged image into a texture and registers the mode, the triangle points and the textures. A
 * pass draws only when isDraw is set, a faceParameter exists and the eye-blend makeup layer has a
 * positive value. destroy deletes both textures.
 */
package com.talvetra.doki.filter.makeup.normal

import android.opengl.GLES20
import android.text.TextUtils
import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.filter.FilterResourceLoadHelper
import com.talvetra.doki.filter.basic.BasicProgram
import com.talvetra.doki.filter.basic.BasicProgramFilter
import com.talvetra.doki.filter.program.EyesAreaBlendProgram
import com.talvetra.doki.media.constant.MakeupStyle
import com.talvetra.doki.media.entity.FaceParameter

class EyesAreaBlendFilter : BasicProgramFilter() {
    /**
     * This key selects this filter's layer from the face parameter's makeup layers; that layer's
     * value gates drawing.
     */
    private val key = MakeupStyle.MAKEUP_TYPE_EYE_BLEND
    var isDraw = false

    private var mEyesAreaPath = ""
    /**
     * Each flag forces a re-upload into an existing texture after its path changes.
     */
    private var changeEyesAreaPath = false
    private var mLookupPath = ""
    private var changeLookupPath = false
    var faceParameter: FaceParameter? = null

    private var mMode = ""

    private val mEyesAreaBlendProgram = EyesAreaBlendProgram()
    private var mEyesAreaBlendTexture:Int = 0
    private var mLookupTexture:Int = 0

    init {
        addProgram(mEyesAreaBlendProgram)
    }

    override fun isDrawProgram(): Boolean {
        if (!isDraw) {
            return false
        }

        val fp = faceParameter ?: return false

        if (!fp.makeUp.layers.containsKey(key)) {
            return false
        }

        // For example, a layer value of 0.5 draws, while a null layer or a value of 0 or below
        // skips the pass.
        return if (fp.makeUp.layers[key] != null && !(fp.makeUp.layers[key]!!.value <= 0)) {
            true
        } else false
    }

    /**
     * A type of "Light" picks the second loaded path, and any other type, including the default,
     * picks the first. An empty list leaves the lookup path empty, so no lookup texture is loaded.
     */
    fun changeImage(path: String, mode: String, type: String = "") {
        mEyesAreaPath = path
        mMode = mode

        val paths = FilterResourceLoadHelper.loadEyesAreaResource()

        mLookupPath = if (paths.isEmpty()) "" else {
            if (TextUtils.equals(type, "Light")) {
                paths[1]
            } else {
                paths[0]
            }
        }

        changeEyesAreaPath = true
        changeLookupPath = true
    }

    fun changeEyesAreaValue(value: Float) {
        mEyesAreaBlendProgram.setIntensityValue(value)
    }

    /**
     * Triangles and textures are cleared and registered again each pass so that they do not pile
     * up. This needs at least three entries in faceArray137.
     */
    override fun programPassShaderValues(program: BasicProgram, index: Int) {
        initTexture()

        mEyesAreaBlendProgram.setMode(mMode)
        mEyesAreaBlendProgram.clearTris()

        mEyesAreaBlendProgram.registerTriLocation(faceParameter!!.faceArray137!![0])
        mEyesAreaBlendProgram.registerTriLocation(faceParameter!!.faceArray137!![1])
        mEyesAreaBlendProgram.registerTriLocation(faceParameter!!.faceArray137!![2])


        mEyesAreaBlendProgram.clearTextures()
        // Textures are registered in the order input, eye-area, lookup.
        mEyesAreaBlendProgram.registerTextureLocation(texture_in)
        mEyesAreaBlendProgram.registerTextureLocation(mEyesAreaBlendTexture)
        mEyesAreaBlendProgram.registerTextureLocation(mLookupTexture)
    }

    /**
     * A texture id of 0 means none exists yet. The first load creates a texture with
     * bitmapToTexture, and later changes reuse the same id through loadDataToTexture. An empty
     * path is skipped, so its id stays 0.
     */
    private fun initTexture() {
        if (!TextUtils.isEmpty(mEyesAreaPath) && (mEyesAreaBlendTexture == 0 || changeEyesAreaPath)) {
            var image = MMFrameInfo()
            ImageUtils.decodeMMCVImage(image, mEyesAreaPath)
            if (mEyesAreaBlendTexture != 0) {
                TextureHelper.loadDataToTexture(mEyesAreaBlendTexture, image)
            } else {
                mEyesAreaBlendTexture = TextureHelper.bitmapToTexture(image)
            }
            changeEyesAreaPath = false
        }

        if (!TextUtils.isEmpty(mLookupPath) && (mLookupTexture == 0 || changeLookupPath)) {
            var image = MMFrameInfo()
            ImageUtils.decodeMMCVImage(image, mLookupPath)
            if (mLookupTexture != 0) {
                TextureHelper.loadDataToTexture(mLookupTexture, image)
            } else {
                mLookupTexture = TextureHelper.bitmapToTexture(image)
            }
            changeLookupPath = false
        }
    }

    override fun destroy() {
        super.destroy()

        if (mEyesAreaBlendTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mEyesAreaBlendTexture), 0)
            // Resetting the id to 0 makes a later initTexture create a new texture instead of
            // uploading into a deleted id.
            mEyesAreaBlendTexture = 0
        }

        if (mLookupTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mLookupTexture), 0)
            mLookupTexture = 0
        }
    }
}
