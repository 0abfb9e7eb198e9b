/*
 * Smooths an image along a per-pixel direction read from a second input while keeping edges where
 * colours change sharply. passShaderValues feeds the reciprocal of the output size so the shader
 * can step in pixel units. The fragment shader reads the direction from input 1 and walks 13 steps
 * each way through input 0. It averages the samples with weights that fall off with distance and
 * with colour difference from the centre pixel.
 */
package com.talvetra.doki.filter.comit

import android.opengl.GLES20

import project.android.imageprocessing.filter.MultiInputFilter

/**
 * Texture 0 is the image being smoothed; texture 1 supplies the step direction in its green and
 * blue channels, and its red channel is unused.
 */
class ComicCombine2Filter : MultiInputFilter(2) {
    private val KEY_ONE_O_SIZE = "one_o_size"
    private var mOneOSizeHandle = 0

    override fun initShaderHandles() {
        super.initShaderHandles()
        // The super call runs first so programHandle is set; if the compiler drops the uniform,
        // the lookup returns -1 and OpenGL ES silently ignores glUniform2f on it.
        mOneOSizeHandle = GLES20.glGetUniformLocation(programHandle, KEY_ONE_O_SIZE)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        // Converts pixels to texture units: for a 720-wide output the x step is 1/720 ≈ 0.00139,
        // so a direction component of 1 moves exactly one pixel.
        GLES20.glUniform2f(mOneOSizeHandle, 1f / width, 1f / height)
    }

    /**
     * Direction is decoded as channel·2 − 1, mapping 0..1 to −1..1 per axis, so each of the 13
     * fixed steps moves at most one pixel per axis and the farthest samples lie within 13 pixels.
     * Step i weighs its two samples by e_i times exp(−42.504·|Δ|²), where Δ is the sample's RGB
     * minus the centre's. Δ = (0.1, 0, 0) gives exp(−0.425) ≈ 0.65, while Δ = 0.3 in every channel
     * gives exp(−11.5) ≈ 0.00001, so pixels across a strong colour edge barely count.
     */
    override fun getFragmentShader(): String {
        // norm starts at 1 for the centre pixel and collects every weight added to acc, so
        // acc/norm is a weighted mean and never divides by less than 1. Alpha is copied unchanged
        // from the centre texel. A zero direction (both channels 0.5) puts every sample on the
        // centre, where Δ is 0, so the pixel comes back unchanged.
        return """precision highp float;
uniform sampler2D inputImageTexture0;
uniform sampler2D inputImageTexture1;
varying vec2 textureCoordinate;
uniform vec2 one_o_size;
void main() {
    const float e1 = 0.988271401356241;
    const float e2 = 0.953904530959261;
    const float e3 = 0.899261605216507;
    const float e4 = 0.827979618991254;
    const float e5 = 0.744570281260627;
    const float e6 = 0.653949489164821;
    const float e7 = 0.560964228020487;
    const float e8 = 0.469979144541389;
    const float e9 = 0.384569166460331;
    const float e10 = 0.307342621490961;
    const float e11 = 0.239896315301889;
    const float e12 = 0.182884466374303;
    const float e13 = 0.136170338566515;
    const float colorCoeff = -42.504097990103618;    vec2 textureCoordinate = textureCoordinate;
    vec2 gradient = texture2D(inputImageTexture1, textureCoordinate).yz;
    gradient = (gradient * 2.0 - 1.0) * one_o_size;
    vec4 texel = texture2D(inputImageTexture0, textureCoordinate);
    vec3 current = texel.rgb;
    vec3 acc = current;
    vec2 gradientAcc = gradient;
    vec3 rightCur;
    vec3 leftCur;
    float norm = 1.0;
    vec3 right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;
    vec3 left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;
    rightCur = right - current;
    leftCur = left - current;
    float coeffr = exp(dot(rightCur, rightCur) * colorCoeff);
    float coeffl = exp(dot(leftCur, leftCur) * colorCoeff);
    norm += e1 * (coeffr + coeffl);
    acc += e1 * (coeffr * right + coeffl * left);
    gradientAcc += gradient;
    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;
    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;
    rightCur = right - current;
    leftCur = left - current;
    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);
    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);
    norm += e2 * (coeffr + coeffl);
    acc += e2 * (coeffr * right + coeffl * left);
    gradientAcc += gradient;
    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;
    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;
    rightCur = right - current;
    leftCur = left - current;
    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);
    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);
    norm += e3 * (coeffr + coeffl);
    acc += e3 * (coeffr * right + coeffl * left);
    gradientAcc += gradient;
    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;
    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;
    rightCur = right - current;
    leftCur = left - current;
    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);
    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);
    norm += e4 * (coeffr + coeffl);
    acc += e4 * (coeffr * right + coeffl * left);
    gradientAcc += gradient;
    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;
    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;
    rightCur = right - current;
    leftCur = left - current;
    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);
    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);
    norm += e5 * (coeffr + coeffl);
    acc += e5 * (coeffr * right + coeffl * left);
    gradientAcc += gradient;
    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;
    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;
    rightCur = right - current;
    leftCur = left - current;
    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);
    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);
    norm += e6 * (coeffr + coeffl);
    acc += e6 * (coeffr * right + coeffl * left);
    gradientAcc += gradient;
    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;
    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;
    rightCur = right - current;
    leftCur = left - current;
    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);
    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);
    norm += e7 * (coeffr + coeffl);
    acc += e7 * (coeffr * right + coeffl * left);
    gradientAcc += gradient;
    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;
    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;
    rightCur = right - current;
    leftCur = left - current;
    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);
    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);
    norm += e8 * (coeffr + coeffl);
    acc += e8 * (coeffr * right + coeffl * left);
    gradientAcc += gradient;
    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;
    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;
    rightCur = right - current;
    leftCur = left - current;
    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);
    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);
    norm += e9 * (coeffr + coeffl);
    acc += e9 * (coeffr * right + coeffl * left);
    gradientAcc += gradient;
    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;
    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;
    rightCur = right - current;
    leftCur = left - current;
    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);
    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);
    norm += e10 * (coeffr + coeffl);
    acc += e10 * (coeffr * right + coeffl * left);
    gradientAcc += gradient;
    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;
    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;
    rightCur = right - current;
    leftCur = left - current;
    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);
    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);
    norm += e11 * (coeffr + coeffl);
    acc += e11 * (coeffr * right + coeffl * left);
    gradientAcc += gradient;
    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;
    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;
    rightCur = right - current;
    leftCur = left - current;
    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);
    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);
    norm += e12 * (coeffr + coeffl);
    acc += e12 * (coeffr * right + coeffl * left);
    gradientAcc += gradient;
    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;
    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;
    rightCur = right - current;
    leftCur = left - current;
    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);
    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);
    norm += e13 * (coeffr + coeffl);
    acc += e13 * (coeffr * right + coeffl * left);
    gl_FragColor = vec4(acc / norm, texel.a);
}
"""
    }


}
