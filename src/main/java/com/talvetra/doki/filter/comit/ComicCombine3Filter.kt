/*
 * Smooths an image along curved paths traced through a direction field held in a second input.
 * From each pixel the fragment shader takes seven steps forward and seven backward. After each
 * step it reads the direction again at the new position and adds it, so the path bends with the
 * field. The image samples along the path are summed with fixed, falling weights. passShaderValues
 * supplies the reciprocal output size that turns the accumulated pixel offsets into texture
 * coordinates.
 */
package com.talvetra.doki.filter.comit

import android.opengl.GLES20

import project.android.imageprocessing.filter.MultiInputFilter

class ComicCombine3Filter : MultiInputFilter(2) {
    private val KEY_ONE_O_SIZE = "one_o_size"
    private var mOneOSizeHandle = 0

    override fun initShaderHandles() {
        super.initShaderHandles()
        mOneOSizeHandle = GLES20.glGetUniformLocation(programHandle, KEY_ONE_O_SIZE)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        // For a 1080×1920 output the uniform is (1/1080, 1/1920), so an accumulated pointer of (3,
        // −2) moves the sample by 3 pixels in x and −2 pixels in y.
        GLES20.glUniform2f(mOneOSizeHandle, 1f / width, 1f / height)
    }

    /**
     * Weights here depend only on step count, not colour difference. With allE ≈ 6.446 the
     * normalizer is 0.5/6.946 ≈ 0.0720, and the total weight 1 + 2·allE ≈ 13.892 times it is
     * exactly 1, so brightness is preserved. Alpha comes only from the centre texel and is not
     * scaled.
     */
    override fun getFragmentShader(): String {
        // The backward path subtracts each direction it reads, so it mirrors the forward path only
        // where the field is uniform. Each step adds at most one pixel per axis, which keeps the
        // last samples within seven pixels per axis of the start.
        return """precision highp float;
uniform sampler2D inputImageTexture0;
uniform sampler2D inputImageTexture1;
varying vec2 textureCoordinate;
uniform vec2 one_o_size;
void main() {
    const float e1 = 0.97938218133124;
    const float e2 = 0.959189457109138;
    const float e3 = 0.939413062813476;
    const float e4 = 0.920044414629323;
    const float e5 = 0.901075105721291;
    const float e6 = 0.882496902584595;
    const float e7 = 0.864301741471364;
    const float allE = e1 + e2 + e3 + e4 + e5 + e6 + e7;
    const float normalizer = 0.5 / (allE + 0.5);
    vec2 textureCoordinate = textureCoordinate;
    vec2 pointer = (texture2D(inputImageTexture1, textureCoordinate).yz * 2.0) - 1.0;
    vec2 pointerRBack = -pointer;
    vec4 acc = texture2D(inputImageTexture0, textureCoordinate);
    vec2 ptrTexCoord = pointer * one_o_size + textureCoordinate;
    vec2 ptrBackTexCoord = pointerRBack * one_o_size + textureCoordinate;
    acc.rgb += e1 * (texture2D(inputImageTexture0, ptrTexCoord).xyz + texture2D(inputImageTexture0, ptrBackTexCoord).xyz);
    pointer += (texture2D(inputImageTexture1, ptrTexCoord).yz * 2.0) - 1.0;
    pointerRBack -= (texture2D(inputImageTexture1, ptrBackTexCoord).yz * 2.0) - 1.0;
    ptrTexCoord = pointer * one_o_size + textureCoordinate;
    ptrBackTexCoord = pointerRBack * one_o_size + textureCoordinate;    acc.rgb += e2 * (texture2D(inputImageTexture0, ptrTexCoord).xyz + texture2D(inputImageTexture0, ptrBackTexCoord).xyz);
    pointer += (texture2D(inputImageTexture1, ptrTexCoord).yz * 2.0) - 1.0;
    pointerRBack -= (texture2D(inputImageTexture1, ptrBackTexCoord).yz * 2.0) - 1.0;
    ptrTexCoord = pointer * one_o_size + textureCoordinate;
    ptrBackTexCoord = pointerRBack * one_o_size + textureCoordinate;    acc.rgb += e3 * (texture2D(inputImageTexture0, ptrTexCoord).xyz + texture2D(inputImageTexture0, ptrBackTexCoord).xyz);
    pointer += (texture2D(inputImageTexture1, ptrTexCoord).yz * 2.0) - 1.0;
    pointerRBack -= (texture2D(inputImageTexture1, ptrBackTexCoord).yz * 2.0) - 1.0;
    ptrTexCoord = pointer * one_o_size + textureCoordinate;
    ptrBackTexCoord = pointerRBack * one_o_size + textureCoordinate;    acc.rgb += e4 * (texture2D(inputImageTexture0, ptrTexCoord).xyz + texture2D(inputImageTexture0, ptrBackTexCoord).xyz);
    pointer += (texture2D(inputImageTexture1, ptrTexCoord).yz * 2.0) - 1.0;
    pointerRBack -= (texture2D(inputImageTexture1, ptrBackTexCoord).yz * 2.0) - 1.0;
    ptrTexCoord = pointer * one_o_size + textureCoordinate;
    ptrBackTexCoord = pointerRBack * one_o_size + textureCoordinate;    acc.rgb += e5 * (texture2D(inputImageTexture0, ptrTexCoord).xyz + texture2D(inputImageTexture0, ptrBackTexCoord).xyz);
    pointer += (texture2D(inputImageTexture1, ptrTexCoord).yz * 2.0) - 1.0;
    pointerRBack -= (texture2D(inputImageTexture1, ptrBackTexCoord).yz * 2.0) - 1.0;
    ptrTexCoord = pointer * one_o_size + textureCoordinate;
    ptrBackTexCoord = pointerRBack * one_o_size + textureCoordinate;    acc.rgb += e6 * (texture2D(inputImageTexture0, ptrTexCoord).xyz + texture2D(inputImageTexture0, ptrBackTexCoord).xyz);
    pointer += (texture2D(inputImageTexture1, ptrTexCoord).yz * 2.0) - 1.0;
    pointerRBack -= (texture2D(inputImageTexture1, ptrBackTexCoord).yz * 2.0) - 1.0;
    ptrTexCoord = pointer * one_o_size + textureCoordinate;
    ptrBackTexCoord = pointerRBack * one_o_size + textureCoordinate;    acc.rgb += e7 * (texture2D(inputImageTexture0, ptrTexCoord).xyz + texture2D(inputImageTexture0, ptrBackTexCoord).xyz);
    gl_FragColor = vec4(acc.rgb * normalizer, acc.a);
}
"""
    }
}
