/*
 * Computes, on the GPU, the largest highlight score among a fixed set of lip sample points in the
 * input texture. On each draw, passShaderValues turns the 104-point face landmarks into sample
 * texture coordinates and uploads them with the point count and stride. The fragment shader
 * samples each point and writes the maximum to all four channels. The loop ignores the fragment's
 * own coordinate, so every output pixel holds the same value.
 */
package com.talvetra.doki.filter.makeup.normal.lipstick

import android.opengl.GLES20
import com.talvetra.doki.FilterMethodHelper
import com.talvetra.doki.media.FaceTriangulation
import com.talvetra.doki.media.entity.FaceParameter
import project.android.imageprocessing.filter.BasicFilter

/**
 * Description : 获取当前OpenGL环境下唇部采样点的最大高光值
 */
class SampleForHighLightValueFilter : BasicFilter() {

    var samplePointHandle = 0
    var dimensionHandle = 0
    var pointCountHandle = 0

    /**
     * Stride of the flat samplePoint array: x is read at dimension*i and y at dimension*i+1.
     */
    var dimension = 2

    var faceParameter: FaceParameter? = null

    override fun initShaderHandles() {
        super.initShaderHandles()
        samplePointHandle = GLES20.glGetUniformLocation(programHandle, UNIFORM_SAMPLE_POINTS)
        dimensionHandle = GLES20.glGetUniformLocation(programHandle, UNIFORM_DIMENSION)
        pointCountHandle = GLES20.glGetUniformLocation(programHandle, UNIFORM_POINT_COUNT)
    }

    override fun passShaderValues() {
        super.passShaderValues()

        faceParameter?.let { parameter ->
            val sourcePoint = parameter.pointLandMark104 ?: return
            val lipSamplePoint = FaceTriangulation.sampleTextureCoordinatesBetweenVertexIndices(
                FaceTriangulation.getFaceTriangulationEntity(
                    FaceTriangulation.FACE_104
                )!!.lipsSample!!, sourcePoint
            )
            GLES20.glUniform1i(pointCountHandle, LIP_POINT_COUNT)
            GLES20.glUniform1i(dimensionHandle, dimension)
            // The count is in floats, e.g. 10 points give 20 values, which fits samplePoint[20] in
            // the shader.
            GLES20.glUniform1fv(samplePointHandle, lipSamplePoint.size, lipSamplePoint, 0)
        }

    }

    override fun getFragmentShader(): String {
        // Each sample scores (1 - g) * b of its rgb2hsl result, and maxValue starts at 0.0.
        return "precision mediump float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform float samplePoint[${LIP_POINT_COUNT * 2}];\n" +
                "uniform int dimension;\n" +
                "uniform int pointCount;\n" +
                "\n" +
                "${FilterMethodHelper.rgb2hsl()}\n" +
                "void main() {\n" +
                "    float maxValue = 0.0;\n" +
                "    for (int i = 0; i < pointCount; i++) {\n" +
                "        vec2 samplePoint = vec2(samplePoint[dimension * i], samplePoint[dimension * i + 1]);\n" +
                "        vec4 sampleColor = texture2D(inputImageTexture0, samplePoint);\n" +
                "        vec4 sampleHSV = vec4(rgb2hsl(sampleColor.rgb), sampleColor.a);\n" +
                "        float value = (1.0 - sampleHSV.g) * sampleHSV.b;\n" +
                "        maxValue = max(maxValue, value);\n" +
                "    }\n" +
                "    gl_FragColor = vec4(maxValue);\n" +
                "}\n"
    }

    companion object {
        val UNIFORM_SAMPLE_POINTS = "samplePoint"
        val UNIFORM_DIMENSION = "dimension"
        val UNIFORM_POINT_COUNT = "pointCount"

        /**
         * Samples are stored as x,y pairs, so 20 entries make 10 points.
         */
        val LIP_POINT_COUNT =
            FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_104)!!.lipsSample!!.size / 2
    }

}
