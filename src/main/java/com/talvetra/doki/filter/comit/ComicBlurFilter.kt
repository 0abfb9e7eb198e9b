/*
 * Blurs an image horizontally on the GPU with a symmetric five-tap kernel. initShaderHandles looks
 * up the two uniforms once the base class has built the program, and passShaderValues uploads
 * fixed offsets and weights before each draw. The vertex shader turns the offsets into five
 * texture coordinates along x, and the fragment shader sums the weighted samples.
 */
package com.talvetra.doki.filter.comit

import android.opengl.GLES20

import project.android.imageprocessing.filter.BasicFilter

class ComicBlurFilter : BasicFilter() {

    private val KEY_OFFSET = "offset"
    private var mOffsetHandle: Int = 0

    private val KEY_K = "k"
    private var mKHandle: Int = 0

    override fun initShaderHandles() {
        super.initShaderHandles()
        mOffsetHandle = GLES20.glGetUniformLocation(programHandle, KEY_OFFSET)
        mKHandle = GLES20.glGetUniformLocation(programHandle, KEY_K)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        // Offsets are in normalized texture units and do not scale with image size; x is 0, so the
        // middle tap reads the pixel itself.
        GLES20.glUniform3f(mOffsetHandle, 0.0f, 0.00198885f, 0.00464653f)
        // The weights sum to 0.179925 + 2·0.289127 + 2·0.12091 ≈ 1.0, so flat areas keep their
        // brightness.
        GLES20.glUniform3f(mKHandle, 0.179925f, 0.289127f, 0.12091f)
    }

    override fun getVertexShader(): String {
        // Each vertex gets five coordinates, the centre plus pairs at ±offset.y and ±offset.z, all
        // shifted along x only, so the fragment shader receives them already interpolated.
        return """attribute vec4 position;
attribute vec2 inputTextureCoordinate;
varying vec2 textureCoordinate;
varying vec2 textureCoordinateNegOff1;
varying vec2 textureCoordinateNegOff2;
varying vec2 textureCoordinatePosOff1;
varying vec2 textureCoordinatePosOff2;
uniform vec3 offset;
void main() {
    vec2 inputTexture = inputTextureCoordinate;
    textureCoordinateNegOff2 = inputTexture.xy - vec2(offset.z, 0.0);
    textureCoordinateNegOff1 = inputTexture.xy - vec2(offset.y, 0.0);
    textureCoordinate = inputTexture.xy + vec2(offset.x, 0.0);
    textureCoordinatePosOff1 = inputTexture.xy + vec2(offset.y, 0.0);
    textureCoordinatePosOff2 = inputTexture.xy + vec2(offset.z, 0.0);
    gl_Position = position;
}
"""
    }

    override fun getFragmentShader(): String {
        return """precision mediump float;
uniform sampler2D inputImageTexture0;
varying vec2 textureCoordinate;
varying vec2 textureCoordinateNegOff1;
varying vec2 textureCoordinateNegOff2;
varying vec2 textureCoordinatePosOff1;
varying vec2 textureCoordinatePosOff2;
uniform vec3 k;
void main(){
    vec4 color = (texture2D(inputImageTexture0, textureCoordinateNegOff2) * k.z);
    color = (texture2D(inputImageTexture0, textureCoordinateNegOff1) * k.y) + color;
    color = (texture2D(inputImageTexture0, textureCoordinate) * k.x) + color;
    color = (texture2D(inputImageTexture0, textureCoordinatePosOff1) * k.y) + color;
    color = (texture2D(inputImageTexture0, textureCoordinatePosOff2) * k.z) + color;
    gl_FragColor = color;
}
"""
    }
}
