/*
 * Sharpens with a strength fixed at construction: each draw sends it together with a one-pixel
 * step computed from the filter's current width and height, and the shader pushes each pixel away
 * from the average of its four direct neighbours, clamping the result to 0..1.
 */
package com.talvetra.doki.filter.makeup

import android.opengl.GLES20

import project.android.imageprocessing.filter.BasicFilter

/**
 * Unsharp mask: each pixel moves away from the mean of its four neighbours by sharpness, so 0
 * leaves the frame unchanged.
 */
class CXSharpenFilter(private val sharpness: Float) : BasicFilter() {

    private var handleSharpness = 0
    private var handleTexelSize = 0

    companion object {
        val UNIFORM_SHARPNESS = "sharpness"
        val UNIFORM_TEXEL_SIZE = "texelSize"
    }

    override fun initShaderHandles() {
        super.initShaderHandles()
        handleSharpness = GLES20.glGetUniformLocation(programHandle, UNIFORM_SHARPNESS)
        handleTexelSize = GLES20.glGetUniformLocation(programHandle, UNIFORM_TEXEL_SIZE)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        // sharpness is a constructor value with no setter, so changing the strength means building
        // a new filter.
        GLES20.glUniform1f(handleSharpness, sharpness)
        // E.g. 360x640 gives (1/360, 1/640), about (0.00278, 0.00156), so each neighbour stays
        // exactly one pixel away after any resize.
        GLES20.glUniform2f(handleTexelSize, 1f / width, 1f / height)
    }

    override fun getFragmentShader(): String {
        // With sharpness 1, a pixel of 0.5 among neighbours averaging 0.4 becomes 0.6; on flat
        // areas the difference is 0 and the pixel is unchanged.
        return "precision mediump float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "uniform float " + UNIFORM_SHARPNESS + ";\n" +
                "uniform vec2 " + UNIFORM_TEXEL_SIZE + ";\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(inputImageTexture0, textureCoordinate);\n" +
                "    vec3 blur = texture2D(inputImageTexture0, textureCoordinate + vec2(" + UNIFORM_TEXEL_SIZE + ".x, 0.0)).rgb;\n" +
                "    blur += texture2D(inputImageTexture0, textureCoordinate - vec2(" + UNIFORM_TEXEL_SIZE + ".x, 0.0)).rgb;\n" +
                "    blur += texture2D(inputImageTexture0, textureCoordinate + vec2(0.0, " + UNIFORM_TEXEL_SIZE + ".y)).rgb;\n" +
                "    blur += texture2D(inputImageTexture0, textureCoordinate - vec2(0.0, " + UNIFORM_TEXEL_SIZE + ".y)).rgb;\n" +
                "    blur *= 0.25;\n" +
                "    gl_FragColor = vec4(clamp(color.rgb + (color.rgb - blur) * " + UNIFORM_SHARPNESS + ", 0.0, 1.0), color.a);\n" +
                "}\n"
    }
}
