/*
 * Draws an eye effect that swaps in a second image where a mask is set and the blurred frame is
 * darker than a pupil value. The vertex shader passes two texture coordinates through unchanged.
 * The fragment shader reads five samplers, and only the mask uses the second coordinate. middleX
 * gets its uniform location in initShaderHandles and is uploaded on each draw in passShaderValues.
 */
package com.talvetra.doki.filter.program

import android.opengl.GLES20
import com.talvetra.doki.filter.basic.BasicProgram

class EyeShowyProgram: BasicProgram(5,2) {

    var middleX = 0f
    var handleMiddleX = 0

    override fun initShaderHandles() {
        super.initShaderHandles()

        handleMiddleX = GLES20.glGetUniformLocation(programHandle, "middleX")
    }

    override fun passShaderValues() {
        super.passShaderValues()

        GLES20.glUniform1f(handleMiddleX, middleX)
    }

    override fun getSubVertexShader(): String {
        return "attribute vec4 $ATTRIBUTE_POSITION;\n" +
                "attribute vec2 " + ATTRIBUTE_TEXCOORD + 0 + ";\n" +
                "attribute vec2 " + ATTRIBUTE_TEXCOORD + 1 + ";\n" +
                "varying vec2 " + VARYING_TEXCOORD + 0 + ";\n" +
                "varying vec2 " + VARYING_TEXCOORD + 1 + ";\n" +
                "void main() {\n" +
                "  " + VARYING_TEXCOORD + 0 + " = " + ATTRIBUTE_TEXCOORD + 0 + ";\n" +
                "  " + VARYING_TEXCOORD + 1 + " = " + ATTRIBUTE_TEXCOORD + 1 + ";\n" +
                "   gl_Position = $ATTRIBUTE_POSITION;\n" +
                "}\n"
    }

    /**
     * Pixels with x below 0.5 read the pupil texture at (0.5, 0.5), the rest at (0.5, 1.5), so the
     * two halves use separate values. Luminance uses weights 0.299, 0.587 and 0.114. With blur
     * luminance 0.20 and pupil value 0.18, the difference 0.02 is under 0.03, so mask red decides
     * the mix. At 0.25 the difference is 0.07 and the frame is kept.
     */
    override fun getSubFrameShader(): String {
        return "precision mediump float;\n" +
                "uniform sampler2D inputImageTexture0;//原图\n" +
                "uniform sampler2D inputImageTexture1;//锐化，废弃。现在存sharpen\n" +
                "uniform sampler2D inputImageTexture2;//mask     坐标不同\n" +
                "uniform sampler2D inputImageTexture3;//blur\n" +
                "uniform sampler2D inputImageTexture4;//pupilValue   坐标不同\n" +
                "varying vec2 $VARYING_TEXCOORD" + 0 + ";//眼睛的区域\n" +
                "varying vec2 $VARYING_TEXCOORD" + 1 + ";//对应三角划分眼睛的区域\n" +
                "void main(){\n" +
                "  vec4 color = texture2D(inputImageTexture0, $VARYING_TEXCOORD" + 0 + ");\n" +
                "  vec4 mask = texture2D(inputImageTexture2, $VARYING_TEXCOORD" + 1 + ");\n" +
                "  vec4 inputColor = texture2D(inputImageTexture1, $VARYING_TEXCOORD" + 0 + ");\n" +
                "  vec2 pupilValueCoordinate = $VARYING_TEXCOORD" + 0 + ".x < 0.5 ? vec2(0.5, 0.5): vec2(0.5, 1.5);\n" +
                "  float pupilValue = texture2D(inputImageTexture4, pupilValueCoordinate).r;\n" +
                "  vec4 blurColor = texture2D(inputImageTexture3, $VARYING_TEXCOORD" + 0 + ");\n" +
                "  const vec3 lumCoeff = vec3(0.299, 0.587, 0.114);\n" +
                "  float pupilMask = dot(blurColor.rgb, lumCoeff) - pupilValue;\n" +
                "  float maskS = mask.r * (pupilMask < 0.03 ? 1.0 : 0.0);\n" +
                "  vec4 resultColor = vec4(mix(color.rgb, inputColor.rgb, maskS), color.a);\n" +
                "  gl_FragColor = resultColor;\n" +
                "}\n"
    }
}
