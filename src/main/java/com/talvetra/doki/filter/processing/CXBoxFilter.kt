/*
 * Blurs an image by averaging nine samples along a single direction per draw. The vertex shader
 * computes eight offset texture coordinates around each vertex, and the fragment shader adds them
 * to the center sample. The step and direction come from the texelWidthOffset and
 * texelHeightOffset uniforms. This class reads those uniforms but never sets them, so their values
 * must be supplied by the inherited filter.
 */
package com.talvetra.doki.filter.processing

import project.android.imageprocessing.filter.TwoPassMultiPixelFilter

class CXBoxFilter : TwoPassMultiPixelFilter() {

    override fun getVertexShader(): String {
        // Offsets are computed per vertex and passed on as varyings, so the fragment shader does
        // no coordinate math. Each vec4 holds the backward coordinate in xy and the forward one in
        // zw. For example, with texelWidthOffset 0.01 and texelHeightOffset 0, textureShift_2
        // holds s-0.02 and s+0.02 at the same t.
        return "attribute vec4 position;\n" +
                "attribute vec2 inputTextureCoordinate;\n" +
                "varying vec2 textureCoordinate;\n" +
                "varying vec4 textureShift_1;\n" +
                "varying vec4 textureShift_2;\n" +
                "varying vec4 textureShift_3;\n" +
                "varying vec4 textureShift_4;\n" +
                "uniform float texelWidthOffset;\n" +
                "uniform float texelHeightOffset;\n" +
                "\n" +
                "void main() {\n" +
                "    textureCoordinate = inputTextureCoordinate;\n" +
                "    gl_Position = position;\n" +
                "    vec2 singleStepOffset = vec2(texelWidthOffset, texelHeightOffset);\n" +
                "    textureShift_1 = vec4(inputTextureCoordinate.st - singleStepOffset, inputTextureCoordinate.st + singleStepOffset);\n" +
                "    textureShift_2 = vec4(inputTextureCoordinate.st - 2.0 * singleStepOffset, inputTextureCoordinate.st + 2.0 * singleStepOffset);\n" +
                "    textureShift_3 = vec4(inputTextureCoordinate.st - 3.0 * singleStepOffset, inputTextureCoordinate.st + 3.0 * singleStepOffset);\n" +
                "    textureShift_4 = vec4(inputTextureCoordinate.st - 4.0 * singleStepOffset, inputTextureCoordinate.st + 4.0 * singleStepOffset);\n" +
                "}\n";
    }

    override fun getFragmentShader(): String {
        // The center plus eight neighbors makes nine samples, and the sum is scaled by 0.1111,
        // just under 1/9. A uniform white area therefore comes out at 0.9999, not 1.0. The input
        // alpha is dropped and the output alpha is forced to 1.
        return "precision mediump float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "varying vec4 textureShift_1;\n" +
                "varying vec4 textureShift_2;\n" +
                "varying vec4 textureShift_3;\n" +
                "varying vec4 textureShift_4;\n" +
                "void main() {\n" +
                "mediump vec3 sum = texture2D(inputImageTexture0, textureCoordinate).rgb;\n" +
                "    sum += texture2D(inputImageTexture0, textureShift_1.xy).rgb;\n" +
                "    sum += texture2D(inputImageTexture0, textureShift_1.zw).rgb;\n" +
                "    sum += texture2D(inputImageTexture0, textureShift_2.xy).rgb;\n" +
                "    sum += texture2D(inputImageTexture0, textureShift_2.zw).rgb;\n" +
                "    sum += texture2D(inputImageTexture0, textureShift_3.xy).rgb;\n" +
                "    sum += texture2D(inputImageTexture0, textureShift_3.zw).rgb;\n" +
                "    sum += texture2D(inputImageTexture0, textureShift_4.xy).rgb;\n" +
                "    sum += texture2D(inputImageTexture0, textureShift_4.zw).rgb;\n" +
                " \n" +
                "    gl_FragColor = vec4(sum * 0.1111, 1.0);\n" +
                "}\n";
    }
}
