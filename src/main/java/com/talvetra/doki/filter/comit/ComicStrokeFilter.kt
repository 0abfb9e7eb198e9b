/*
 * Darkens the colours of a second image along strokes traced through a direction field in a first
 * image. The Kotlin side only fetches one_o_size and sets it to one texel per pass, and the
 * fragment shader does the rest. For each pixel, the shader reads a weight from red and a signed
 * step from green and blue. It follows that step nine times forward and nine times backward,
 * summing the weights with decaying factors, and normalises the total to finale. With o = 1 -
 * finale, red is scaled by 1 - o^3 and green and blue by 1 - o^2. Example: finale 0.5 keeps 0.875
 * of red and 0.75 of green and blue; 0 gives black and 1 leaves the colour unchanged.
 */
package com.talvetra.doki.filter.comit

import android.opengl.GLES20

import project.android.imageprocessing.filter.MultiInputFilter

/**
 * The shader samples two textures: inputImageTexture0 supplies weight and direction data, and
 * inputImageTexture1 supplies the colour and alpha that are written out.
 */
class ComicStrokeFilter: MultiInputFilter(2) {
    private val KEY_ONE_O_SIZE = "one_o_size"

    private var mOneOSizeHandle = 0

    override fun initShaderHandles() {
        super.initShaderHandles()
        // As with any uniform, a location of -1 from a name mismatch makes the later glUniform2f a
        // silent no-op, leaving one_o_size at zero so every sample lands on the centre pixel.
        mOneOSizeHandle = GLES20.glGetUniformLocation(programHandle, KEY_ONE_O_SIZE)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        // Example: a 1024x768 input gives (0.0009766, 0.0013021), so a pointer of (1, 0) moves
        // exactly one pixel to the right.
        GLES20.glUniform2f(mOneOSizeHandle, 1f/width, 1f/height)
    }

    /**
     * Green and blue decode from 0..1 to -1..1, so each step moves at most one texel per axis, and
     * each step adds the direction read at the last sample, so the path bends with the field.
     * e1..e9 shrink by about 1.4% per step and sum to allE, 8.3778. With red at most 1, the total
     * weight is 1 + 2*allE = 17.7556, and normalizer = 0.5/8.8778 = 1/17.7556 maps acc into 0..1.
     * smoothstep(0, 0.8) then saturates from 0.8 up.
     */
    override fun getFragmentShader(): String =
            "precision highp float;\n" +
            "uniform sampler2D inputImageTexture0;\n" +
            "uniform sampler2D inputImageTexture1;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform vec2 one_o_size;\n" +
            "void main() {\n" +
            "    const float e1 = 0.985636560140371;\n" +
            "    const float e2 = 0.971479428685342;\n" +
            "    const float e3 = 0.957525642336553;\n" +
            "    const float e4 = 0.943772280358799;\n" +
            "    const float e5 = 0.93021646396868;\n" +
            "    const float e6 = 0.916855355732029;\n" +
            "    const float e7 = 0.903686158969993;\n" +
            "    const float e8 = 0.890706117173648;\n" +
            "    const float e9 = 0.87791251342702;\n" +
            "    const float allE = 8.377790520792435;\n" +
            "    const float allE05 = allE + 0.5;\n" +
            "    const float normalizer = 0.5 / allE05;" +
            "    vec2 textureCoordinate = textureCoordinate;\n" +
            "    vec4 texel = texture2D(inputImageTexture0, textureCoordinate);\n" +
            "    vec2 pointer = texel.yz * 2.0 - 1.0;\n" +
            "    vec2 pointerRBack = -pointer;\n" +
            "    float acc = texel.x;;\n" +
            "    vec4 texelPtr = texture2D(inputImageTexture0, pointer * one_o_size + textureCoordinate);\n" +
            "    vec4 texelPtrBack = texture2D(inputImageTexture0, pointerRBack * one_o_size + textureCoordinate);\n" +
            "    acc += (e1 * (texelPtr.x + texelPtrBack.x));\n" +
            "    pointer += (texelPtr.yz * 2.0 - 1.0);\n" +
            "    pointerRBack += -(texelPtrBack.yz * 2.0 - 1.0);\n" +
            "    texelPtr = texture2D(inputImageTexture0, pointer * one_o_size + textureCoordinate);\n" +
            "    texelPtrBack = texture2D(inputImageTexture0, pointerRBack * one_o_size + textureCoordinate);\n" +
            "    acc += (e2 * (texelPtr.x + texelPtrBack.x));\n" +
            "    pointer += (texelPtr.yz * 2.0 - 1.0);\n" +
            "    pointerRBack += -(texelPtrBack.yz * 2.0 - 1.0);\n" +
            "    texelPtr = texture2D(inputImageTexture0, pointer * one_o_size + textureCoordinate);\n" +
            "    texelPtrBack = texture2D(inputImageTexture0, pointerRBack * one_o_size + textureCoordinate);\n" +
            "    acc += (e3 * (texelPtr.x + texelPtrBack.x));\n" +
            "    pointer += (texelPtr.yz * 2.0 - 1.0);\n" +
            "    pointerRBack += -(texelPtrBack.yz * 2.0 - 1.0);\n" +
            "    texelPtr = texture2D(inputImageTexture0, pointer * one_o_size + textureCoordinate);\n" +
            "    texelPtrBack = texture2D(inputImageTexture0, pointerRBack * one_o_size + textureCoordinate);\n" +
            "    acc += (e4 * (texelPtr.x + texelPtrBack.x));\n" +
            "    pointer += (texelPtr.yz * 2.0 - 1.0);\n" +
            "    pointerRBack += -(texelPtrBack.yz * 2.0 - 1.0);\n" +
            "    texelPtr = texture2D(inputImageTexture0, pointer * one_o_size + textureCoordinate);\n" +
            "    texelPtrBack = texture2D(inputImageTexture0, pointerRBack * one_o_size + textureCoordinate);\n" +
            "    acc += (e5 * (texelPtr.x + texelPtrBack.x));\n" +
            "    pointer += (texelPtr.yz * 2.0 - 1.0);\n" +
            "    pointerRBack += -(texelPtrBack.yz * 2.0 - 1.0);\n" +
            "    texelPtr = texture2D(inputImageTexture0, pointer * one_o_size + textureCoordinate);\n" +
            "    texelPtrBack = texture2D(inputImageTexture0, pointerRBack * one_o_size + textureCoordinate);\n" +
            "    acc += (e6 * (texelPtr.x + texelPtrBack.x));\n" +
            "    pointer += (texelPtr.yz * 2.0 - 1.0);\n" +
            "    pointerRBack += -(texelPtrBack.yz * 2.0 - 1.0);\n" +
            "    texelPtr = texture2D(inputImageTexture0, pointer * one_o_size + textureCoordinate);\n" +
            "    texelPtrBack = texture2D(inputImageTexture0, pointerRBack * one_o_size + textureCoordinate);\n" +
            "    acc += (e7 * (texelPtr.x + texelPtrBack.x));\n" +
            "    pointer += (texelPtr.yz * 2.0 - 1.0);\n" +
            "    pointerRBack += -(texelPtrBack.yz * 2.0 - 1.0);\n" +
            "    texelPtr = texture2D(inputImageTexture0, pointer * one_o_size + textureCoordinate);\n" +
            "    texelPtrBack = texture2D(inputImageTexture0, pointerRBack * one_o_size + textureCoordinate);\n" +
            "    acc += (e8 * (texelPtr.x + texelPtrBack.x));\n" +
            "    pointer += (texelPtr.yz * 2.0 - 1.0);\n" +
            "    pointerRBack += -(texelPtrBack.yz * 2.0 - 1.0);\n" +
            "    texelPtr = texture2D(inputImageTexture0, pointer * one_o_size + textureCoordinate);\n" +
            "    texelPtrBack = texture2D(inputImageTexture0, pointerRBack * one_o_size + textureCoordinate);\n" +
            "    acc += (e9 * (texelPtr.x + texelPtrBack.x));\n" +
            "    float finale = smoothstep(0.0, 0.8, acc * normalizer);\n" +
            "    vec4 composite = texture2D(inputImageTexture1, textureCoordinate);\n" +
            "    float overlayeralfa = 1.0 - finale;\n" +
            "    float overlayeralfa2 = overlayeralfa * overlayeralfa;\n" +
            "    composite.xyz *= (1.0 - vec3(overlayeralfa2 * overlayeralfa, overlayeralfa2, overlayeralfa2));\n" +
            "    gl_FragColor = composite;\n" +
            "}\n"
}
