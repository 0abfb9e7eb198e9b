/*
 * Builds a one-input GPU pass that smooths the value in red along a path following the direction
 * stored in green and blue, then remaps it to grey with full alpha. The path is walked both ways
 * from each pixel and re-reads the direction at every step. It uses x as the value and yz as the
 * direction, the channel layout ComicCombine4Filter writes.
 */
package com.talvetra.doki.filter.comit

import android.opengl.GLES20

import project.android.imageprocessing.filter.BasicFilter

class ComicInkFilter : BasicFilter() {

    private val KEY_SIGMA = "sigma"
    private var mSigmaHandle = 0
    private val KEY_SIZE = "size"
    private var mSizeHandle = 0

    override fun initShaderHandles() {
        super.initShaderHandles()

        mSigmaHandle = GLES20.glGetUniformLocation(programHandle, KEY_SIGMA)
        mSizeHandle = GLES20.glGetUniformLocation(programHandle, KEY_SIZE)
    }

    override fun passShaderValues() {
        super.passShaderValues()

        // With sigma 4, limit is 8, so the loop runs for i = 1..7 and the weights fall from
        // exp(−1/48) ≈ 0.98 to exp(−7/48) ≈ 0.86.
        GLES20.glUniform1f(mSigmaHandle, 4f)
        // Size is sent in pixels because the shader divides its pixel-unit path offsets by it to
        // get texture coordinates.
        GLES20.glUniform2f(mSizeHandle, width.toFloat(), height.toFloat())
    }

    override fun getFragmentShader(): String {
        // norma starts at 0.5 while the centre counts once. Each step adds coeff to norma but
        // coeff times two samples to acc, so acc·0.5/norma is a weighted mean. smoothstep(0, 0.8)
        // then maps that mean, giving 1 for any mean of 0.8 or more.
        return "precision highp float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform float sigma;\n" +
                "uniform vec2 size;\n" +
                "void main() {\n" +
                "    vec2 textureCoordinate = textureCoordinate;\n" +
                "    float sigma3 = 1.0 / (3.0 * sigma * sigma);\n" +
                "    vec2 gradient = texture2D(inputImageTexture0, textureCoordinate).yz;\n" +
                "    vec2 vdire = vec2(gradient.x * 2.0 - 1.0 , gradient.y * 2.0 - 1.0);\n" +
                "    vec2 pointer = vec2(vdire.x , vdire.y);\n" +
                "    vdire = vec2(-(gradient.x * 2.0 - 1.0), -(gradient.y * 2.0 - 1.0));\n" +
                "    vec2 pointerRBack = vec2(vdire.x, vdire.y);\n" +
                "    float acc = texture2D(inputImageTexture0, textureCoordinate).x;\n" +
                "    float norma = 0.5;\n" +
                "    float limit = 2.0 * sigma;\n" +
                "    for (float i = 1.0; i < limit; i++) {\n" +
                "        float coeff = exp(-i * sigma3);\n" +
                "        acc += coeff * (texture2D(inputImageTexture0, textureCoordinate + pointer / size).x + texture2D(inputImageTexture0, textureCoordinate + pointerRBack / size).x);\n" +
                "        norma += coeff;\n" +
                "        gradient = texture2D(inputImageTexture0, textureCoordinate + pointer / size).yz;\n" +
                "        vdire = vec2(gradient.x * 2.0 - 1.0 , gradient.y * 2.0 - 1.0);\n" +
                "        pointer += vdire;\n" +
                "        gradient = texture2D(inputImageTexture0, textureCoordinate + pointerRBack / size).yz;\n" +
                "        vdire = vec2(-(gradient.x * 2.0 - 1.0), -(gradient.y * 2.0 - 1.0));\n" +
                "        pointerRBack += vdire;\n" +
                "    }\n" +
                "    float finale = smoothstep(0.0, 0.8, acc * 0.5 / norma);\n" +
                "    gl_FragColor = vec4(finale,finale,finale, 1.0);\n" +
                "}\n"
    }
}
