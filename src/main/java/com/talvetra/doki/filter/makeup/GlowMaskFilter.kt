/*
 * Renders a glow mask over the face mesh. The fragment shader scores each input pixel by how
 * bright and unsaturated it is, compares the score with a reference maximum read from a second
 * texture, and maps it through a steep exponential curve scaled by an intensity. initShaderHandles
 * looks up the uniform locations, passShaderValues binds the three textures and uploads the
 * tunables, and drawSub draws the face triangles with those bindings. preView and maxValue must be
 * set before a frame is drawn, and nothing is drawn while faceParameter is null.
 */
package com.talvetra.doki.filter.makeup

import android.opengl.GLES20
import com.talvetra.doki.filter.basic.IntensityInterface
import com.talvetra.doki.media.entity.FaceParameter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import project.android.imageprocessing.filter.BasicFilter
import project.android.imageprocessing.input.GLTextureOutputRenderer

class GlowMaskFilter(): BasicFilter(), IntensityInterface {
    var faceParameter: FaceParameter? = null
    /**
     * Its output texture is bound to unit 1 and read as the previous mask. It must be non-null
     * when drawing, because passShaderValues dereferences it with !!.
     */
    var preView: GLTextureOutputRenderer? = null
    /**
     * Its output texture is bound to unit 2, and only the red channel of one texel is read as the
     * reference maximum score. It must be non-null when drawing.
     */
    var maxValue: GLTextureOutputRenderer? = null
    /**
     * Holds the locations of inputImageTexture1 and inputImageTexture2, in that order.
     * inputImageTexture0 uses the base class handle.
     */
    private var textureHandles: IntArray = IntArray(2)
    private var handleScope:Int=0
    private var handleThreshold:Int=0
    private var handleMaxIntensity:Int=0
    private var handlePreMaskAvailable:Int=0
    private var handleMaxWidth:Int = 0
    private var handleMaxHeight:Int = 0

    /**
     * Multiplies the sampled maximum. With 0.95, a pixel scoring 95% of the reference already
     * reaches full value.
     */
    var scope = 0.95f
    /**
     * The fraction of the scaled maximum at which the curve falls to 0.05. It must not be 1, which
     * makes the shader's divisor zero.
     */
    var thresHold = 0.95f
    var maxIntensity = 0.7f
    /**
     * Any value above 0 turns on blending with preView's texture.
     */
    var preMaskAvailable = 1
    /**
     * Together with maxColorHeight, used as the maximum texture's size. The shader samples at
     * (0.5/width, 0.5/height), so the defaults of 1 give (0.5, 0.5).
     */
    var maxColorWidth = 1f
    var maxColorHeight = 1f

    companion object {
        val UNIFORM_MAX_WIDTH = "maxWidth"
        val UNIFORM_MAX_HEIGHT = "maxHeight"
        val UNIFORM_SCOPE = "scope"
        val UNIFORM_THRESHOLD = "threshold"
        val UNIFORM_MAX_INTENSITY = "maxIntensity"
        val UNIFORM_PRE_MASK_AVAILABLE = "preMaskAvailable"
    }
    private var mByteBufVer: ByteBuffer? = null
    private var mBufferVer: FloatBuffer? = null
    private var mByteBufTex: ByteBuffer? = null
    private var mBufferTex: FloatBuffer? = null

    /**
     * The score (1 − s) · l uses the HSL result, so hsv.g is saturation and hsv.b is lightness.
     * With maxY = 1, the curve reduces to exp(k·(score/M − 1)), where M is the scaled maximum and
     * k = ln 0.05 / (threshold − 1). For threshold 0.95, k ≈ 59.9, so score = M gives 1 and score
     * = 0.95·M gives 0.05; higher scores clamp to 1. The blend weights 0.7, 0.15, 0.1 and 0.05 sum
     * to 1, and the previous r, g, b shift into g, b, a.
     */
    val shader: String="""precision highp float;
varying vec2 textureCoordinate;
uniform sampler2D inputImageTexture0;
uniform sampler2D inputImageTexture1;
uniform sampler2D inputImageTexture2;
uniform float ${UNIFORM_MAX_WIDTH};
uniform float ${UNIFORM_MAX_HEIGHT};
uniform float ${UNIFORM_SCOPE};
uniform float ${UNIFORM_THRESHOLD};
uniform float ${UNIFORM_MAX_INTENSITY};
uniform int ${UNIFORM_PRE_MASK_AVAILABLE};
vec3 rgb2hsl(vec3 inputColor) {
        vec3 color = clamp(inputColor,vec3(0.0),vec3(1.0));
        
        //Compute min and max component values
        float MAX = max(color.r, max(color.g, color.b));
        float MIN = min(color.r, min(color.g, color.b));
        
        //Make sure MAX > MIN to avoid division by zero later
        MAX = max(MIN + 1e-6, MAX);
        
        //Compute luminosity
        float l = (MIN + MAX) / 2.0;
        
        //Compute saturation
        float s = (l < 0.5 ? (MAX - MIN) / (MIN + MAX) : (MAX - MIN) / (2.0 - MAX - MIN));
        
        //Compute hue
        float h = (MAX == color.r ? (color.g - color.b) / (MAX - MIN) : (MAX == color.g ? 2.0 + (color.b - color.r) / (MAX - MIN) : 4.0 + (color.r - color.g) / (MAX - MIN)));
        h /= 6.0;
        h = (h < 0.0 ? 1.0 + h : h);
        
        return vec3(h, s, l);
    }
    void main(){
        const float minY = 0.05;
        const float maxY = 1.0;
        vec4 color = texture2D(inputImageTexture0, textureCoordinate);
        vec4 hsv = vec4(rgb2hsl(color.rgb), color.a);
        float textureValue = (1.0 - hsv.g) * hsv.b;
        vec2 maxValueTextureCoordinate = vec2(0.5/${UNIFORM_MAX_WIDTH}, 0.5/${UNIFORM_MAX_HEIGHT});
        float maxValue = texture2D(inputImageTexture2, maxValueTextureCoordinate).r;
        maxValue = maxValue * ${UNIFORM_SCOPE};
        float value = pow(2.71828, log(minY / maxY) / (maxValue * (${UNIFORM_THRESHOLD} - 1.0)) * textureValue + log(maxY) - log(minY / maxY)/ (${UNIFORM_THRESHOLD} - 1.0) );
        value = clamp(value, 0.0, maxY);
        value = pow(value, 0.8)*${UNIFORM_MAX_INTENSITY};
        if (${UNIFORM_PRE_MASK_AVAILABLE} > 0) {
            vec4 preValue = texture2D(inputImageTexture1, textureCoordinate);
            value = value*0.7+preValue.r*0.15+preValue.g*0.1+preValue.b*0.05;
            gl_FragColor = vec4(value, preValue.r, preValue.g, preValue.b);
            return;
        }
        gl_FragColor = vec4(value);
}

"""




    override fun getFragmentShader(): String {
        return shader
    }



    /**
     * The loop maps index i to the sampler named with i + 1, so index 0 is inputImageTexture1 and
     * index 1 is inputImageTexture2.
     */
    override fun initShaderHandles() {
        super.initShaderHandles()
        val length = textureHandles.size
        for (i in 0 until length) {
            textureHandles[i] = GLES20.glGetUniformLocation(programHandle, "inputImageTexture" + (i + 1))
        }
        handleScope = GLES20.glGetUniformLocation(programHandle, UNIFORM_SCOPE)
        handleThreshold = GLES20.glGetUniformLocation(programHandle, UNIFORM_THRESHOLD)
        handleMaxIntensity = GLES20.glGetUniformLocation(programHandle, UNIFORM_MAX_INTENSITY)
        handlePreMaskAvailable = GLES20.glGetUniformLocation(programHandle, UNIFORM_PRE_MASK_AVAILABLE)
        handleMaxWidth = GLES20.glGetUniformLocation(programHandle, UNIFORM_MAX_WIDTH)
        handleMaxHeight= GLES20.glGetUniformLocation(programHandle, UNIFORM_MAX_HEIGHT)
    }

    /**
     * Each sampler uniform is set to the number of the texture unit its texture was bound to. The
     * program must already be in use, which drawSub ensures before calling this.
     */
    override fun passShaderValues() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_in)
        GLES20.glUniform1i(textureHandle, 0)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, preView!!.textOutID)
        GLES20.glUniform1i(textureHandles[0], 1)

        GLES20.glActiveTexture(GLES20.GL_TEXTURE2)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maxValue!!.textOutID)
        GLES20.glUniform1i(textureHandles[1], 2)

        GLES20.glUniform1f(handleMaxIntensity, maxIntensity)
        // Uploaded as an int to match the shader's int uniform; glUniform1f on an int uniform
        // raises a GL error.
        GLES20.glUniform1i(handlePreMaskAvailable, preMaskAvailable)
        GLES20.glUniform1f(handleScope, scope)
        GLES20.glUniform1f(handleThreshold, thresHold)
        GLES20.glUniform1f(handleMaxWidth, maxColorWidth)
        GLES20.glUniform1f(handleMaxHeight, maxColorHeight)
    }

    /**
     * Sets the factor applied after the curve, so it caps the mask value before any blending with
     * the previous mask.
     */
    override fun setIntensityValue(intensity: Float) {
        maxIntensity = intensity
    }

    override fun drawSub() {
        // Without a face parameter the frame is skipped entirely, and nothing is cleared or drawn.
        val nowFaceParameter = faceParameter?:return
        GLES20.glViewport(0, 0, width, height)
        GLES20.glUseProgram(programHandle)
        passShaderValues()
        GLES20.glViewport(0, 0, getWidth(), getHeight())
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha)
        // Only the face mesh is drawn below, so every pixel outside it keeps this clear colour.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
        // Index 0 holds vertex positions and index 1 holds texture coordinates, both as x, y
        // pairs. The !! throws if the array is null.
        val mFaceCoors = nowFaceParameter.faceArray
        val mFaceCoorsArray = mFaceCoors!![0]
        val mTexArray = mFaceCoors[1]
        // Each vertex takes two floats and each triangle three vertices, so 12 floats give 2
        // triangles, drawn as 6 vertices.
        val triangle_size = mFaceCoorsArray.size / 2 / 3
        // The direct buffer is allocated once, sized from the first frame's array, and reused on
        // later frames.
        if (mByteBufVer == null) {
            mByteBufVer = ByteBuffer.allocateDirect(mFaceCoorsArray.size * 4)
        }
        mByteBufVer!!.clear()
        mByteBufVer!!.position(0)
        // The byte order must be set before asFloatBuffer, because the float view takes the order
        // in effect when it is created.
        mByteBufVer!!.order(ByteOrder.nativeOrder())
        mBufferVer = mByteBufVer!!.asFloatBuffer()
        mBufferVer!!.put(mFaceCoorsArray)
        // Rewinding to 0 makes GL read from the first vertex instead of after the data just
        // written.
        mBufferVer!!.position(0)
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, mBufferVer)
        GLES20.glEnableVertexAttribArray(positionHandle)

        if (mByteBufTex == null) {
            mByteBufTex = ByteBuffer.allocateDirect(mTexArray.size * 4)
        }
        mByteBufTex!!.clear()
        mByteBufTex!!.position(0)
        mByteBufTex!!.order(ByteOrder.nativeOrder())
        mBufferTex = mByteBufTex!!.asFloatBuffer()
        mBufferTex!!.put(mTexArray)
        mBufferTex!!.position(0)
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mBufferTex)
        GLES20.glEnableVertexAttribArray(texCoordHandle)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, triangle_size * 3)
        disableDrawArray()
    }


    override fun onDrawFrame() {
        super.onDrawFrame()
    }


}
