/*
 * Blends three image layers, loaded from one directory, over each incoming frame on the GPU.
 * initSource sets the three file paths and drops any old textures. newTextureReady turns each file
 * into a GL texture the first time it finds the file on disk. passShaderValues binds the three
 * textures to units 1 to 3 and sends the three alphas, but only once all three are loaded. The
 * shader replaces each layer's alpha with its uniform, then applies one overlay blend and two
 * soft-light blends to the input image, in that order.
 */
package com.talvetra.doki.filter.ghosting

import android.opengl.GLES20

import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.FileUtil
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.FilterMethodHelper

import java.io.File

import project.android.imageprocessing.filter.BasicFilter
import project.android.imageprocessing.input.GLTextureOutputRenderer

class GhostingBlendFilter : BasicFilter() {

    /**
     * Each name here must match a uniform declared in getFragmentShader exactly. A mismatch gives
     * a location of -1, and GL ignores glUniform calls on -1, so that alpha would never reach the
     * shader.
     */
    private val KEY_OVERLAYALPHA = "overlayAlpha"
    private var mOverlayAlphaHandle = 0
    private val KEY_NOISEALPHA = "noiseAlpha"
    private var mNoiseAlphaHandle = 0
    private val KEY_UNDERLAYALPHA = "underlayAlpha"
    private var mUnderlayAlphaHandle = 0

    /**
     * Each flag becomes true only when newTextureReady creates its texture, and destroy and
     * initSource clear it. passShaderValues needs all three flags true.
     */
    private var initOverlay1TextureComplete = false
    private var mOverlay1Path = ""
    private var mOverlay1Texture = 0
    private var mOverlay1TextureHandle = 0

    private var initOverlay2TextureComplete = false
    private var mOverlay2Path = ""
    private var mOverlay2Texture = 0
    private var mOverlay2TextureHandle = 0

    private var initOverlay3TextureComplete = false
    private var mOverlay3Path = ""
    private var mOverlay3Texture = 0
    private var mOverlay3TextureHandle = 0

    private var mOverlayAlpha = 0.0f
    private var mNoiseAlpha = 0.0f
    private var mUnderlayAlpha = 0.0f
    /**
     * Calls super first, then deletes only non-zero ids and zeroes them, so a second destroy
     * deletes nothing. The paths are kept, so a later newTextureReady reloads the same files.
     */
    override fun destroy() {
        super.destroy()
        if (mOverlay1Texture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mOverlay1Texture), 0)
            mOverlay1Texture = 0
        }

        if (mOverlay2Texture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mOverlay2Texture), 0)
            mOverlay2Texture = 0
        }
        if (mOverlay3Texture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mOverlay3Texture), 0)
            mOverlay3Texture = 0
        }

        initOverlay1TextureComplete = false
        initOverlay2TextureComplete = false
        initOverlay3TextureComplete = false
    }

    /**
     * Needs the linked programHandle. The sampler locations get their unit numbers later, in
     * passShaderValues.
     */
    override fun initShaderHandles() {
        super.initShaderHandles()
        mOverlay1TextureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture1")
        mOverlay2TextureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture2")
        mOverlay3TextureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture3")
        mOverlayAlphaHandle = GLES20.glGetUniformLocation(programHandle, KEY_OVERLAYALPHA)
        mNoiseAlphaHandle = GLES20.glGetUniformLocation(programHandle, KEY_NOISEALPHA)
        mUnderlayAlphaHandle = GLES20.glGetUniformLocation(programHandle, KEY_UNDERLAYALPHA)
    }

    override fun passShaderValues() {
        super.passShaderValues()

        // If any one layer is missing, no texture and no alpha is sent for this frame, so a
        // partial set of layers is never bound here.
        if (!initOverlay1TextureComplete || !initOverlay2TextureComplete || !initOverlay3TextureComplete) {
            return
        }

        // The value passed to glUniform1i must be the index of the unit made active just before
        // it: GL_TEXTURE1 with 1, GL_TEXTURE2 with 2 and GL_TEXTURE3 with 3. Unit 0 is not touched
        // here.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlay1Texture)
        GLES20.glUniform1i(mOverlay1TextureHandle, 1)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlay2Texture)
        GLES20.glUniform1i(mOverlay2TextureHandle, 2)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE3)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlay3Texture)
        GLES20.glUniform1i(mOverlay3TextureHandle, 3)

        GLES20.glUniform1f(mOverlayAlphaHandle, mOverlayAlpha)
        GLES20.glUniform1f(mNoiseAlphaHandle, mNoiseAlpha)
        GLES20.glUniform1f(mUnderlayAlphaHandle, mUnderlayAlpha)
    }

    /**
     * Only stores the values and does not clamp them. They reach the shader on the next
     * passShaderValues, and only once all three textures are loaded.
     */
    fun changeAlphas(overlayAlpha: Float, noiseAlpha: Float, underlayAlpha: Float) {
        mOverlayAlpha = overlayAlpha
        mNoiseAlpha = noiseAlpha
        mUnderlayAlpha = underlayAlpha
    }

    /**
     * Frees the textures and clears the flags and ids so that newTextureReady loads the three
     * files from the new directory. The file names are fixed, and all three must exist before the
     * layers are drawn.
     */
    fun initSource(path: String) {
        initOverlay1TextureComplete = false
        initOverlay2TextureComplete = false
        initOverlay3TextureComplete = false
        // For path "dir" on Android, the first file becomes "dir/overlays/1.Overlay.png". The join
        // uses File.separator, while the subfolder part is written with a forward slash.
        mOverlay1Path = path + File.separator + "overlays/1.Overlay.png"
        mOverlay2Path = path + File.separator + "overlays/2.SoftLight.png"
        mOverlay3Path = path + File.separator + "overlays/3.SoftLight.png"
        // glDeleteTextures has no effect on zero entries, so this works when some or all layers
        // were never loaded.
        GLES20.glDeleteTextures(3, intArrayOf(mOverlay1Texture, mOverlay2Texture, mOverlay3Texture), 0)
        mOverlay1Texture = 0
        mOverlay2Texture = 0
        mOverlay3Texture = 0
    }

    /**
     * Runs on each incoming frame and checks each layer on its own. A layer whose id is 0 is
     * retried every frame until its file exists, and a loaded layer is not read again until its id
     * is reset. Loading happens before the frame is passed to the base class.
     */
    override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
        if (mOverlay1Texture == 0) {
            if (FileUtil.exist(mOverlay1Path)) {
                val mmFrameInfo = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mmFrameInfo, mOverlay1Path)
                mOverlay1Texture = TextureHelper.bitmapToTexture(mmFrameInfo)
                initOverlay1TextureComplete = true
            }
        }
        if (mOverlay2Texture == 0) {
            if (FileUtil.exist(mOverlay2Path)) {
                val mmFrameInfo = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mmFrameInfo, mOverlay2Path)
                mOverlay2Texture = TextureHelper.bitmapToTexture(mmFrameInfo)
                initOverlay2TextureComplete = true
            }
        }

        if (mOverlay3Texture == 0) {
            if (FileUtil.exist(mOverlay3Path)) {
                val mmFrameInfo = MMFrameInfo()
                ImageUtils.decodeMMCVImage(mmFrameInfo, mOverlay3Path)
                mOverlay3Texture = TextureHelper.bitmapToTexture(mmFrameInfo)
                initOverlay3TextureComplete = true
            }
        }
        super.newTextureReady(texture, source, newData)
    }

    /**
     * The helper functions are pasted before main because GLSL needs a function declared before
     * any call to it. Keep that order if a helper calls another. Sampler 1 gets overlayAlpha and
     * the overlay blend. Samplers 2 and 3 get noiseAlpha and underlayAlpha, each with a soft-light
     * blend. Each step blends onto the previous result, so reordering changes the output.
     */
    override fun getFragmentShader(): String {
        return StringBuilder()
                .append("precision highp float;\n")
                .append("uniform sampler2D inputImageTexture0;\n")
                .append("uniform sampler2D inputImageTexture1;\n")
                .append("uniform sampler2D inputImageTexture2;\n")
                .append("uniform sampler2D inputImageTexture3;\n")
                .append("varying vec2 textureCoordinate;\n")
                .append("uniform float overlayAlpha;\n")
                .append("uniform float noiseAlpha;\n")
                .append("uniform float underlayAlpha;\n")
                .append("\n")
                .append(FilterMethodHelper.premultiply())
                .append("\n")
                .append(FilterMethodHelper.unpremultiply())
                .append("\n")
                .append(FilterMethodHelper.normalBlend())
                .append("\n")
                .append(FilterMethodHelper.blendBaseAlpha())
                .append("\n")
                .append(FilterMethodHelper.overlayBlendSingleChannel())
                .append("\n")
                .append(FilterMethodHelper.overlayBlend())
                .append("\n")
                .append(FilterMethodHelper.softLightBlendSingleChannelD())
                .append("\n")
                .append(FilterMethodHelper.softLightBlendSingleChannel())
                .append("\n")
                .append(FilterMethodHelper.softLightBlend())
                .append("\n")
                .append("void main() {\n")
                .append("    vec4 color = texture2D(inputImageTexture0, textureCoordinate);\n")
                .append("    vec4 overlayColor = texture2D(inputImageTexture1, textureCoordinate);\n")
                .append("    vec4 noiseColor = texture2D(inputImageTexture2, textureCoordinate);\n")
                .append("    vec4 softlightColor = texture2D(inputImageTexture3, textureCoordinate);\n")
                .append("    overlayColor.a = overlayAlpha;\n")
                .append("    noiseColor.a = noiseAlpha;\n")
                .append("    softlightColor.a = underlayAlpha;\n")
                .append("    color = overlayBlend(color, overlayColor);\n")
                .append("    color = softLightBlend(color, noiseColor);\n")
                .append("    color = softLightBlend(color, softlightColor);\n")
                .append("    gl_FragColor = color;\n")
                .append("}\n")
                .toString()
    }
}
