/*
 * Blurs with nine weighted samples along one axis per pass; the vertex shader works out the eight
 * neighbour coordinates per vertex, so the fragment shader only reads them from varyings. This
 * class sets only blurSize, looked up once the program is built and sent on each draw.
 * texelWidthOffset and texelHeightOffset are not set here and must come from
 * TwoPassMultiPixelFilter, one axis per pass.
 */
package com.talvetra.doki.filter.effect.blur;

import android.opengl.GLES20;

import project.android.imageprocessing.filter.TwoPassMultiPixelFilter;

/**
 * Separable 9-tap Gaussian blur, run horizontally then vertically. The taps are blurSize texels
 * apart, so the radius is 4 * blurSize pixels per pass and a blurSize of 0 passes the frame
 * through.
 */
public class PseudoGaussianBlurFilter extends TwoPassMultiPixelFilter {

    /**
     * Used both in the shader text and in the uniform lookup, so the two always name the same
     * uniform.
     */
    private final String KEY_BLUR_SIZE = "blurSize";
    private int mBlurSizeHandle = 0;

    /**
     * Starts at 1, so taps are one texel apart until setBlurSize changes it.
     */
    private float mBlurSize = 1.0f;

    public void setBlurSize(float blurSize) {
        // Only stored; it reaches the shader at the next draw. A negative value mirrors the taps
        // and, since the weights are symmetric, gives the same blur.
        mBlurSize = blurSize;
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        mBlurSizeHandle = GLES20.glGetUniformLocation(programHandle, KEY_BLUR_SIZE);
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();
        GLES20.glUniform1f(mBlurSizeHandle, mBlurSize);
    }

    /**
     * The pass direction comes from texelWidthOffset / texelHeightOffset; blurSize scales the step.
     */
    @Override
    protected String getVertexShader() {
        // E.g. 360 pixels wide, texelWidthOffset 1/360 and blurSize 2 give a step of 2/360, so the
        // outer taps sit 8 pixels either side; each vec4 holds the minus-side coordinate in xy and
        // the plus-side one in zw, so four varyings carry all eight taps.
        return "attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "uniform float texelWidthOffset;\n" +
                "uniform float texelHeightOffset;\n" +
                "uniform float " + KEY_BLUR_SIZE + ";\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec4 textureShift_1;\n" +
                "varying vec4 textureShift_2;\n" +
                "varying vec4 textureShift_3;\n" +
                "varying vec4 textureShift_4;\n" +
                "void main() {\n" +
                "    gl_Position = position;\n" +
                "    textureCoordinate = inputTextureCoordinate;\n" +
                "    vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset) * " + KEY_BLUR_SIZE + ";\n" +
                "    textureShift_1 = vec4(inputTextureCoordinate - singleStepOffset, inputTextureCoordinate + singleStepOffset);\n" +
                "    textureShift_2 = vec4(inputTextureCoordinate - 2.0 * singleStepOffset, inputTextureCoordinate + 2.0 * singleStepOffset);\n" +
                "    textureShift_3 = vec4(inputTextureCoordinate - 3.0 * singleStepOffset, inputTextureCoordinate + 3.0 * singleStepOffset);\n" +
                "    textureShift_4 = vec4(inputTextureCoordinate - 4.0 * singleStepOffset, inputTextureCoordinate + 4.0 * singleStepOffset);\n" +
                "}\n";
    }

    /**
     * The weights sum to 1, so brightness and alpha are kept.
     */
    @Override
    protected String getFragmentShader() {
        String texture = "inputImageTexture" + 0;
        // At blurSize 1, a one-texel white line on black comes out 0.227 on the line, 0.195 one
        // texel away and 0.016 four texels away.
        return "precision mediump float;\n" +
                "uniform sampler2D " + texture + ";\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec4 textureShift_1;\n" +
                "varying vec4 textureShift_2;\n" +
                "varying vec4 textureShift_3;\n" +
                "varying vec4 textureShift_4;\n" +
                "void main() {\n" +
                "    vec4 sum = texture2D(" + texture + ", textureCoordinate) * 0.2270270;\n" +
                "    sum += (texture2D(" + texture + ", textureShift_1.xy) + texture2D(" + texture + ", textureShift_1.zw)) * 0.1945946;\n" +
                "    sum += (texture2D(" + texture + ", textureShift_2.xy) + texture2D(" + texture + ", textureShift_2.zw)) * 0.1216216;\n" +
                "    sum += (texture2D(" + texture + ", textureShift_3.xy) + texture2D(" + texture + ", textureShift_3.zw)) * 0.0540541;\n" +
                "    sum += (texture2D(" + texture + ", textureShift_4.xy) + texture2D(" + texture + ", textureShift_4.zw)) * 0.0162162;\n" +
                "    gl_FragColor = sum;\n" +
                "}\n";
    }
}
