/*
 * Runs a 3x3 Sobel pass on the GPU. Each pass sets the offset uniform to one texel. The vertex
 * shader turns that offset into eight neighbour coordinates, and the fragment shader samples them.
 * It writes each pixel's gradient terms into RGB and keeps the source alpha.
 */
package com.talvetra.doki.filter.comit

import android.opengl.GLES20

import project.android.imageprocessing.filter.BasicFilter

class ComicSobelFilter: BasicFilter() {
    private val KEY_OFFSET = "offset"

    private var mOffsetHandle = 0

    override fun initShaderHandles() {
        super.initShaderHandles()

        // The location is -1 if the shader has no active uniform with this name, and GL then
        // silently ignores glUniform2f on it, so KEY_OFFSET must match the uniform declared in
        // getVertexShader.
        mOffsetHandle = GLES20.glGetUniformLocation(programHandle, KEY_OFFSET)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        // Example: a 640x480 input gives (0.0015625, 0.0020833), one pixel in texture units; a
        // width or height of 0 gives Infinity from float division, not an exception.
        GLES20.glUniform2f(mOffsetHandle,1f/width,1f/height)
    }

    /**
     * The eight neighbours are built per vertex as varyings, named Neg/Zero/Pos for x then y, so
     * the fragment shader gets them interpolated instead of adding offsets itself.
     */
    override fun getVertexShader(): String =
            "attribute vec4 position;\n" +
            "attribute vec2 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 texCoordNegNeg;\n" +
            "varying vec2 texCoordNegPos;\n" +
            "varying vec2 texCoordPosNeg;\n" +
            "varying vec2 texCoordPosPos;\n" +
            "varying vec2 texCoordNegZero;\n" +
            "varying vec2 texCoordPosZero;\n" +
            "varying vec2 texCoordZeroNeg;\n" +
            "varying vec2 texCoordZeroPos;\n" +
            "uniform vec2 offset;\n" +
            "void main() {\n" +
            "    vec2 inputTexture = inputTextureCoordinate;\n" +
            "    texCoordNegNeg = inputTexture.xy + vec2(-offset.x, -offset.y);\n" +
            "    texCoordNegPos = inputTexture.xy + vec2(-offset.x, offset.y);\n" +
            "    texCoordPosNeg = inputTexture.xy + vec2(offset.x, -offset.y);\n" +
            "    texCoordPosPos = inputTexture.xy + vec2(offset.x, offset.y);\n" +
            "    texCoordNegZero = inputTexture.xy + vec2(-offset.x, 0.0);\n" +
            "    texCoordPosZero = inputTexture.xy + vec2(offset.x, 0.0);\n" +
            "    texCoordZeroNeg = inputTexture.xy + vec2(0.0, -offset.y);\n" +
            "    texCoordZeroPos = inputTexture.xy + vec2(0.0, offset.y);\n" +
            "    textureCoordinate = inputTextureCoordinate;\n" +
            "    gl_Position = position;\n" +
            "}\n"

    /**
     * Gx weights the left column -1,-2,-1 and the right column +1,+2,+1, Gy does the same for the
     * rows, and the corners are shared; the output is (Gx·Gx, Gy·Gy, 0.5*(1+Gx·Gy), alpha), so a
     * zero cross term lands at 0.5. Example: a black-to-white vertical edge gives Gx = (4,4,4), Gy
     * = 0, so red is 48 and green 0, with no scaling here.
     */
    override fun getFragmentShader(): String =
            "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture0;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 texCoordNegNeg;\n" +
            "varying vec2 texCoordNegPos;\n" +
            "varying vec2 texCoordPosNeg;\n" +
            "varying vec2 texCoordPosPos;\n" +
            "varying vec2 texCoordNegZero;\n" +
            "varying vec2 texCoordPosZero;\n" +
            "varying vec2 texCoordZeroNeg;\n" +
            "varying vec2 texCoordZeroPos;\n" +
            "void main(){\n" +
            "    vec4 texNegNeg = texture2D(inputImageTexture0, texCoordNegNeg);\n" +
            "    vec4 texNegPos = texture2D(inputImageTexture0, texCoordNegPos);\n" +
            "    vec4 texPosNeg = texture2D(inputImageTexture0, texCoordPosNeg);\n" +
            "    vec4 texPosPos = texture2D(inputImageTexture0, texCoordPosPos);\n" +
            "    vec3 Gx = (-1.0 * texNegNeg.xyz + -2.0 * texture2D(inputImageTexture0, texCoordNegZero).xyz + -1.0 * texNegPos.xyz + 1.0 * texPosNeg.xyz + 2.0 * texture2D(inputImageTexture0, texCoordPosZero).xyz + 1.0 * texPosPos.xyz);\n" +
            "    vec3 Gy = (-1.0 * texNegNeg.xyz + -2.0 * texture2D(inputImageTexture0, texCoordZeroNeg).xyz + -1.0 * texPosNeg.xyz + 1.0 * texNegPos.xyz + 2.0 * texture2D(inputImageTexture0, texCoordZeroPos).xyz + 1.0 * texPosPos.xyz);\n" +
            "    gl_FragColor = vec4(dot(Gx, Gx), dot(Gy, Gy), 0.5 * (1.0 + dot(Gx, Gy)), texture2D(inputImageTexture0, textureCoordinate).a);\n" +
            "}\n"

}
