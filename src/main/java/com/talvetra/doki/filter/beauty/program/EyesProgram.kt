/*
 * Enlarges both eyes by redirecting texture lookups inside two rotated ellipses. Callers set the
 * eye centres, radii, scale, height factor and roll as public fields. initShaderHandles looks up
 * one uniform location per value, and passShaderValues uploads every field on each pass, together
 * with the current frame size. The fragment shader works in pixels, so centres and radii must use
 * the frame's pixel units.
 */
package com.talvetra.doki.filter.beauty.program

import android.opengl.GLES20
import com.talvetra.doki.FilterMethodHelper
import com.talvetra.doki.filter.basic.BasicProgram

class EyesProgram : BasicProgram(1,1) {

    // ---Eyes uniform begin---
    var handleTextureSize = 0
    /**
     * Uniform locations filled by initShaderHandles; a name absent from the compiled shader yields
     * -1, which glUniform calls ignore.
     */
    var handleCenterLeft = 0
    var handleCenterRight = 0
    var handleRadiusLeft = 0
    var handleRadiuRight = 0
    var handleScale = 0
    var handleRoll = 0
    var handleEyeHeightScale = 0

    /**
     * Overwritten from width and height on every passShaderValues.
     */
    var textureSize = FloatArray(2)
    /**
     * Eye centres in frame pixels, because the shader compares them with texture coordinates
     * multiplied by textureSize.
     */
    var centerLeft = FloatArray(2)
    var centerRight = FloatArray(2)

    /**
     * The shader uses radius*1.1 and radius as the two semi-axes of each eye ellipse; for example,
     * 40 gives 44 and 40.
     */
    var radiusLeft = 0f
    var radiusRight = 0f
    /**
     * scale shrinks the sampling offset on both axes, while eyeHeight adds to that shrink on the
     * second axis only.
     */
    var scale = 0f
    /**
     * Passed to cxrotm and cxSDFEclipse so that the ellipse and the scaling axes tilt with the
     * face.
     */
    var roll = 0f
    var eyeHeightScale = 0f
    // ---Eyes uniform end-----

    companion object {
        val UNIFORM_TEXTURE_SIZE = "textureSize"
        val UNIFORM_CENTER_LEFT = "centerLeft"
        val UNIFORM_CENTER_RIGHT = "centerRight"
        val UNIFORM_RADIUS_LEFT = "radiusLeft"
        val UNIFORM_RADIUS_RIGHT = "radiusRight"
        val UNIFORM_SCALE = "scale"
        val UNIFORM_ROLL = "roll"
        /**
         * The value must stay "eyeHeight" to match the uniform declared in the fragment shader,
         * even though the constant is named differently.
         */
        val UNIFORM_EYE_HEIGHT_SCALE = "eyeHeight"
    }

    override fun initShaderHandles() {
        super.initShaderHandles()
        handleTextureSize = GLES20.glGetUniformLocation(programHandle, UNIFORM_TEXTURE_SIZE)
        handleCenterLeft = GLES20.glGetUniformLocation(programHandle, UNIFORM_CENTER_LEFT)
        handleCenterRight = GLES20.glGetUniformLocation(programHandle, UNIFORM_CENTER_RIGHT)
        handleRadiusLeft = GLES20.glGetUniformLocation(programHandle, UNIFORM_RADIUS_LEFT)
        handleRadiuRight = GLES20.glGetUniformLocation(programHandle, UNIFORM_RADIUS_RIGHT)
        handleScale = GLES20.glGetUniformLocation(programHandle, UNIFORM_SCALE)
        handleRoll = GLES20.glGetUniformLocation(programHandle, UNIFORM_ROLL)
        handleEyeHeightScale = GLES20.glGetUniformLocation(programHandle, UNIFORM_EYE_HEIGHT_SCALE)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        // Refreshed on each pass so the pixel conversion in the shader tracks the current frame
        // size.
        textureSize[0] = width.toFloat()
        textureSize[1] = height.toFloat()
        GLES20.glUniform2f(handleTextureSize, textureSize[0], textureSize[1])
        GLES20.glUniform2f(handleCenterLeft, centerLeft[0], centerLeft[1])
        GLES20.glUniform2f(handleCenterRight, centerRight[0], centerRight[1])
        GLES20.glUniform1f(handleRadiusLeft, radiusLeft)
        GLES20.glUniform1f(handleRadiuRight, radiusRight)
        GLES20.glUniform1f(handleScale, scale)
        GLES20.glUniform1f(handleRoll, roll)
        GLES20.glUniform1f(handleEyeHeightScale, eyeHeightScale)
    }

    /**
     * Inside an ellipse (sdf < 0), the offset from the centre is rotated into the eye's frame and
     * multiplied by 1 - |sdf| * (scale, eyeHeight + scale), then rotated back with the transpose.
     * For example, sdf -0.2, scale 0.5 and eyeHeight 0.3 give factors 0.9 and 0.84. Factors below
     * 1 pull the sampled point toward the centre, which enlarges the eye. The left eye is tested
     * first and wins where the ellipses overlap; pixels outside both are copied unchanged.
     */
    override fun getSubFrameShader(): String {
        return ("precision highp float;\n" +
                "uniform sampler2D " + UNIFORM_TEXTUREBASE + 0 + ";\n" +
                "varying vec2 " + VARYING_TEXCOORD + 0 + ";\n" +
                "uniform vec2 textureSize;\n" +
                "uniform vec2 centerLeft;\n" +
                "uniform vec2 centerRight;\n" +
                "uniform float radiusLeft;\n" +
                "uniform float radiusRight; \n" +
                "uniform float scale;\n" +
                "uniform float roll;\n" +
                "uniform float eyeHeight;\n" + FilterMethodHelper.cxrotm() + "\n"
                + FilterMethodHelper.cxSDFEclipse() + "\n" +
                "void main() {\n" +
                "    vec2 textureCoordinate = " + VARYING_TEXCOORD + 0 + " * textureSize;\n" +
                "    mat2 rm = cxrotm(roll);\n" +
                "    float sdfLeft = cxSDFEclipse(textureCoordinate, centerLeft, radiusLeft * 1.1, radiusLeft, roll);\n" +
                "    if (sdfLeft < 0.0) {\n" +
                "        vec2 offset = textureCoordinate - centerLeft;\n" +
                "        offset = rm * offset;\n" +
                "        vec2 percent = 1.0 - abs(sdfLeft) * vec2(scale, eyeHeight + scale);\n" +
                "        offset *= percent;\n" +
                "        offset = offset * rm;\n" +
                "        gl_FragColor = texture2D(" + UNIFORM_TEXTUREBASE + 0 + ", (centerLeft + offset) / textureSize);\n" +
                "        return;\n" +
                "    }\n" +
                "    float sdfRight = cxSDFEclipse(textureCoordinate, centerRight, radiusRight * 1.1, radiusRight, roll);\n" +
                "    if (sdfRight < 0.0) {\n" +
                "        vec2 offset = textureCoordinate - centerRight;\n" +
                "        offset = rm * offset;\n" +
                "        vec2 percent = 1.0 - abs(sdfRight) * vec2(scale, eyeHeight + scale);\n" +
                "        offset *= percent;\n" +
                "        offset = offset * rm;\n" +
                "        gl_FragColor = texture2D(" + UNIFORM_TEXTUREBASE + 0 + ", (centerRight + offset) / textureSize);\n" +
                "        return;\n" +
                "    }\n" +
                "    gl_FragColor = texture2D(" + UNIFORM_TEXTUREBASE + 0 + ", " + VARYING_TEXCOORD + 0 + ");\n" +
                "}")
    }
}
