/*
 * Applies a colour lookup table to each frame as a two-input GL filter. Input 0 is the incoming
 * frame, and input 1 is a texture decoded from the image at the lookup path. That texture is built
 * lazily inside newTextureReady, rebuilt after setLookupPath marks it changed, and deleted by
 * destroy. The shader mixes the lookup result by the intensity uniform, which passShaderValues
 * uploads on every draw.
 */
package com.talvetra.doki.filter

import android.opengl.GLES20
import android.text.TextUtils

import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.FilterMethodHelper
import com.talvetra.doki.filter.basic.IntensityInterface

import project.android.imageprocessing.filter.MultiInputFilter
import project.android.imageprocessing.input.GLTextureOutputRenderer

open class CXLookupFilter: MultiInputFilter, IntensityInterface {

    /**
     * GL texture name of the decoded lookup image; 0 means no texture exists yet.
     */
    private var lookup_texture: Int = 0

    private var texture_path: String = ""

    /* 执行属性 */
    @Volatile
    private var intensity: Float = 1.0f
    private var handleIntensity: Int = 0

    /**
     * Set by setLookupPath, so the next newTextureReady replaces the current texture even when one
     * already exists.
     */
    private var isChanged: Boolean = false

    companion object {
        val UNIFORM_INTENSITY = "intensity"
        val UNIFORM_HAS_MASK = "hasMask"
    }

    /**
     * Two inputs: the source frame and the lookup texture.
     */
    constructor() : super(2)

    fun setLookupPath(path : String) {
        this.texture_path = path
        this.isChanged = true
    }

    override fun destroy() {
        super.destroy()
        if (lookup_texture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(lookup_texture), 0)
            lookup_texture = 0
        }
    }

    /**
     * Takes effect on the next draw, when passShaderValues uploads it.
     */
    override fun setIntensityValue(intensity: Float) {
        this.intensity = intensity
    }

    override fun initShaderHandles() {
        super.initShaderHandles()
        handleIntensity = GLES20.glGetUniformLocation(programHandle, UNIFORM_INTENSITY)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        GLES20.glUniform1f(handleIntensity, intensity)
    }

    protected override fun getFragmentShader(): String {
        return "precision lowp float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "uniform sampler2D inputImageTexture1;\n" +
                "uniform float " + UNIFORM_INTENSITY + ";\n" +
                "uniform int " + UNIFORM_HAS_MASK + ";\n" +
                "varying vec2 textureCoordinate;\n" +
                FilterMethodHelper.colorLookup2DSquareLUT() +
                "void main(){\n" +
                "   vec4 color = texture2D(inputImageTexture0,textureCoordinate);\n" +
                "   vec4 result = colorLookup2DSquareLUT(color, 64, "+ UNIFORM_INTENSITY +", " +
                "inputImageTexture" + 1 + ", 512.0, 512.0);\n" +
                "  gl_FragColor = result;\n" +
                "}\n"
    }

    override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer, newData: Boolean) {
        // The source is registered at location 0 and this filter itself at location 1 when fewer
        // than two locations exist or a different source arrives. This lets the lookup texture be
        // fed in as if this filter had produced it.
        if (filterLocations.size < 2 || source != filterLocations.get(0)) {
            clearRegisteredFilterLocations()
            registerFilterLocation(source, 0)
            registerFilterLocation(this, 1)
        }
        // 延迟load filter
        if (!TextUtils.isEmpty(texture_path) && (lookup_texture == 0 || isChanged)) {
            var image = MMFrameInfo()
            ImageUtils.decodeMMCVImage(image, texture_path)
            if (lookup_texture != 0) {
                GLES20.glDeleteTextures(1, intArrayOf(lookup_texture), 0)
            }
            lookup_texture = TextureHelper.bitmapToTexture(image)
            this.isChanged = false
        }


        // Drops textures already received, so this frame gets both inputs fresh: the lookup
        // texture first under this filter's location, then the frame under the source's.
        texturesReceived.clear()
        super.newTextureReady(lookup_texture, this, newData)
        super.newTextureReady(texture, source, newData)
    }
}
