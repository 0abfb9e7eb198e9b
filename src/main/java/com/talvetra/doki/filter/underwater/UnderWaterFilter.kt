/*
 * Draws an animated water distortion and light tint over the incoming frame, then multiplies the
 * result with a mask image. initShaderHandles looks up uniform locations once, and
 * passShaderValues fills them on each draw with the elapsed time, fixed wave constants and the
 * frame size. newTextureReady turns the mask file into a GL texture on the first frame where the
 * file exists, and destroy deletes that texture. Animation time is counted in seconds from
 * construction, or is pinned to mCaptureTime when that is non-zero.
 */
package com.talvetra.doki.filter.underwater

import android.opengl.GLES20

import com.core.glcore.cv.MMFrameInfo
import com.core.glcore.util.FileUtil
import com.core.glcore.util.ImageUtils
import com.core.glcore.util.TextureHelper
import com.talvetra.doki.FilterMethodHelper

import project.android.imageprocessing.filter.BasicFilter
import project.android.imageprocessing.input.GLTextureOutputRenderer

class UnderWaterFilter : BasicFilter() {

    private val KEY_ITIME = "iTime"
    private var mITimeHandle = 0
    private val KEY_SCALE = "scale"
    private var mScaleHandle = 0
    private val KEY_SPEED = "speed"
    private var mSpeedHandle = 0
    private val KEY_FREQUENCY = "frequency"
    private var mFrequencyHandle = 0
    private val KEY_WIDTH = "width"
    private var mWidthHandle = 0
    private val KEY_HEIGHT = "height"
    private var mHeightHandle = 0

    /**
     * A value of 0 means no mask texture is loaded. passShaderValues, newTextureReady and destroy
     * all use it as that flag.
     */
    private var mMaskTextureHandle = 0
    private var mMaskTexture = 0

    /**
     * Captured at construction. Every iTime value is measured from this instant.
     */
    private val start = System.currentTimeMillis()
    /**
     * Read only while mMaskTexture is still 0, so changing it after the mask has loaded has no
     * effect.
     */
    var mMaskPath = ""

    // When non-zero, the animation time is taken from this timestamp instead of the clock
    var mCaptureTime = 0L

    override fun initShaderHandles() {
        super.initShaderHandles()
        // For a uniform the shader does not have, GL returns -1, and later glUniform calls on that
        // handle are ignored.
        mMaskTextureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture1")
        mITimeHandle = GLES20.glGetUniformLocation(programHandle, KEY_ITIME)
        mScaleHandle = GLES20.glGetUniformLocation(programHandle, KEY_SCALE)
        mSpeedHandle = GLES20.glGetUniformLocation(programHandle, KEY_SPEED)
        mFrequencyHandle = GLES20.glGetUniformLocation(programHandle, KEY_FREQUENCY)
        mWidthHandle = GLES20.glGetUniformLocation(programHandle, KEY_WIDTH)
        mHeightHandle = GLES20.glGetUniformLocation(programHandle, KEY_HEIGHT)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        // The mask is bound to texture unit 1, and the sampler inputImageTexture1 is pointed at
        // that unit.
        if (mMaskTexture != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture)
            GLES20.glUniform1i(mMaskTextureHandle, 1)
        }
        if(mCaptureTime == 0L) {
            // Example: 2500 ms after construction this gives iTime 2.5. With mCaptureTime set,
            // every draw gets the same value, so the wave phase stays fixed.
            GLES20.glUniform1f(mITimeHandle, (System.currentTimeMillis() - start) / 1000f)
        } else {
            GLES20.glUniform1f(mITimeHandle, (mCaptureTime - start) / 1000f)
        }
        // These are fixed wave constants: scale sets how many columns p spans, speed multiplies
        // time, and frequency shifts the phase per column.
        GLES20.glUniform1f(mScaleHandle, 20f)
        GLES20.glUniform1f(mSpeedHandle, 4f)
        GLES20.glUniform1f(mFrequencyHandle, 0.05f)
        // The output size in pixels, which the shader uses to turn texture coordinates into pixel
        // positions.
        GLES20.glUniform1f(mWidthHandle, width.toFloat())
        GLES20.glUniform1f(mHeightHandle, height.toFloat())
    }

    override fun getFragmentShader(): String {
       // The shader flips y and computes a wave height per column. Pixels below the wave sample a
       // rippling mirrored copy with a 0.01 offset; the others get a light pattern and a 0.005
       // offset. Red is sampled shifted along a fixed angle, the result is overlay-blended with
       // the light colour, and then it is multiplied with the unpremultiplied mask.
       return """#define F length(0.5 - fract(lightColor.xyw = lightColor.xyw * mat3(vec3(-2.0, -1.0, 2.0), vec3(3.0, -2.0, 1.0), vec3(1.0, 2.0, 2.0)) *
precision highp float;
uniform sampler2D inputImageTexture0;
uniform sampler2D inputImageTexture1;
varying vec2 textureCoordinate;
uniform float iTime;
uniform float scale;
uniform float speed;
uniform float frequency;
uniform float width;
uniform float height;
const float angle = -0.785398163397448309615660845819875721;

${FilterMethodHelper.overlayBlendGroup()}
${FilterMethodHelper.multiplyBlend()}
void main() {
    vec2 R = vec2(width, height);
    vec2 U = vec2(textureCoordinate.x, 1.0 - textureCoordinate.y) * R;
    vec2 p = scale * (U + U / R) / R.y;
    float r = 0.5 * exp(1.0 * (0.5 - U.y / R.y));
    vec2 i = ceil(p);
    R = r * sin(iTime * speed + i.x * frequency + vec2(1.6, 0.0));
    float reflactionY = 0.25;
    float intensity;
    vec2 uv = textureCoordinate;
    vec4 waterColor = vec4(1.0);
    vec4 lightColor = vec4(0.0);
    if ((p - R).y < 5.0) {
        float oy = 1.0 - uv.y;
        uv.y = 2.0 * reflactionY - (1.0 - uv.y);
        uv.y = uv.y + sin(1.0 / (oy - reflactionY) + iTime * 10.0) * 0.03;
        uv.y = 1.0 - uv.y;
        intensity = 0.01;
    } else {
        vec2 p = U;
        lightColor.xy = p * (sin(lightColor = vec4(iTime * 0.5)).w * 0.0 + 0.5) / 2e2;
        lightColor = pow(min(min(F.5)), F.4))), F.3))), 7.0) * 25.0 + vec4(0.0, 0.35, 0.5, 1.0);
        lightColor.a = 0.5;
        intensity = 0.005;
    };
    vec2 offset = intensity * vec2(cos(angle), sin(angle));
    vec4 cr = texture2D(inputImageTexture0, uv + offset);
    vec4 cga = texture2D(inputImageTexture0, uv);
    vec4 color = vec4(cr.r, cga.g, cga.b, 1.0) * waterColor;
    color = overlayBlend(color, lightColor);
    vec4 dst = unpremultiply(texture2D(inputImageTexture1, textureCoordinate));
    gl_FragColor = multiplyBlend(color, dst);
}
"""
    }

    override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
        // This runs inside the frame callback, where the GL context is current, as texture
        // creation needs. If bitmapToTexture yields 0, loading is retried on the next frame.
        if (mMaskTexture == 0 && FileUtil.exist(mMaskPath)) {
            val bitmapFrame = MMFrameInfo()
            ImageUtils.decodeMMCVImage(bitmapFrame, mMaskPath)
            mMaskTexture = TextureHelper.bitmapToTexture(bitmapFrame)
        }
        // The mask load happens before the frame is passed on to BasicFilter.
        super.newTextureReady(texture, source, newData)
    }

    override fun destroy() {
        super.destroy()
        // Resetting to 0 prevents a second delete and lets a later frame reload the mask.
        if (mMaskTexture != 0) {
            GLES20.glDeleteTextures(1, intArrayOf(mMaskTexture), 0)
            mMaskTexture = 0
        }
    }
}
