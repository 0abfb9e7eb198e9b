/*
 * Builds a one-input GPU pass that blurs the image vertically with five taps and turns the blurred
 * x, y and z channels into an angle. The angle is written as a unit direction in green and blue,
 * with red set to 0. The vertex shader works out the five sample positions from the offset
 * uniform, and the fragment shader weights them with k. Both uniforms are sent as fixed values in
 * passShaderValues.
 */
package com.talvetra.doki.filter.comit

import android.opengl.GLES20

import project.android.imageprocessing.filter.BasicFilter

class ComicQuanticeFilter : BasicFilter() {

    private val KEY_OFFSET = "offset"
    private var mOffsetHandle = 0
    private val KEY_K = "k"
    private var mKHandle = 0

    override fun initShaderHandles() {
        super.initShaderHandles()

        mOffsetHandle = GLES20.glGetUniformLocation(programHandle, KEY_OFFSET)
        mKHandle = GLES20.glGetUniformLocation(programHandle, KEY_K)
    }

    override fun passShaderValues() {
        super.passShaderValues()

        // Offsets are in texture coordinates, not pixels: 0 for the centre and ±0.00199 and
        // ±0.00465 for the side taps, on the vertical axis only.
        GLES20.glUniform3f(mOffsetHandle, 0f, 0.00198885f, 0.00464653f)
        // Weights for the centre, inner pair and outer pair sum to 0.179925 + 2·0.289127 +
        // 2·0.12091 ≈ 1, so the blur keeps overall brightness.
        GLES20.glUniform3f(mKHandle, 0.179925f, 0.289127f, 0.12091f)
    }

    override fun getVertexShader(): String {

        // The five coordinates are computed per vertex and interpolated by the rasteriser, so the
        // fragment shader reads them without adding offsets itself.
        return "attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinateNegOff1;\n" +
                "varying vec2 textureCoordinateNegOff2;\n" +
                "varying vec2 textureCoordinatePosOff1;\n" +
                "varying vec2 textureCoordinatePosOff2;\n" +
                "uniform vec3 offset;\n" +
                "void main() {\n" +
                "    vec2 inputTexture = inputTextureCoordinate;\n" +
                "    textureCoordinateNegOff2 = inputTexture.xy - vec2(0.0, offset.z);\n" +
                "    textureCoordinateNegOff1 = inputTexture.xy - vec2(0.0, offset.y);\n" +
                "    textureCoordinate = inputTexture.xy + vec2(0.0, offset.x);\n" +
                "    textureCoordinatePosOff1 = inputTexture.xy + vec2(0.0, offset.y);\n" +
                "    textureCoordinatePosOff2 = inputTexture.xy + vec2(0.0, offset.z);\n" +
                "    gl_Position = position;\n" +
                "}\n"
    }

    override fun getFragmentShader(): String {
        // alfa is half the atan of −2(2z−1) over y − x, so it lies in [−π/2, π/2]. Writing
        // (cos+1)/2 and (sin+1)/2 stores a unit vector that decodes with *2−1. Example: x=0.2,
        // y=0.6, z=0.5 gives atan(0, 0.4) = 0, so green is 1 and blue is 0.5.
        return "precision mediump float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec2 textureCoordinateNegOff1;\n" +
                "varying vec2 textureCoordinateNegOff2;\n" +
                "varying vec2 textureCoordinatePosOff1;\n" +
                "varying vec2 textureCoordinatePosOff2;\n" +
                "uniform vec3 k;\n" +
                "void main(){\n" +
                "    vec4 color = (texture2D(inputImageTexture0, textureCoordinateNegOff2) * k.z);\n" +
                "    color = (texture2D(inputImageTexture0, textureCoordinateNegOff1) * k.y) + color;\n" +
                "    vec4 centerTexel = texture2D(inputImageTexture0, textureCoordinate);\n" +
                "    color = (centerTexel * k.x) + color;\n" +
                "    color = (texture2D(inputImageTexture0, textureCoordinatePosOff1) * k.y) + color;\n" +
                "    color = (texture2D(inputImageTexture0, textureCoordinatePosOff2) * k.z) + color;\n" +
                "    float alfa = 0.5 * atan(-2.0 * (color.z * 2.0 - 1.0), color.y - color.x);\n" +
                "    gl_FragColor = vec4(0.0, (cos(alfa) + 1.0) * 0.5, (sin(alfa) + 1.0) * 0.5, centerTexel.a);\n" +
                "}\n"
    }


}
