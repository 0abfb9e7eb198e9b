/*
 * Renders a small image that holds a dark-level estimate for each eye. The fragment shader samples
 * the input texture at eye coordinates taken from the 104 face landmarks, turns each sample into
 * luma and outputs the third-smallest value. Texture y splits the work: rows below y 0.5 scan the
 * first half of the points, and the other rows scan the second half. initShaderHandles must run
 * before passShaderValues, and passShaderValues uploads nothing while faceParameter or its 104
 * landmarks are null.
 */
package com.talvetra.doki.filter.makeup

import android.opengl.GLES20
import com.talvetra.doki.media.FaceTriangulation
import com.talvetra.doki.media.entity.FaceParameter
import project.android.imageprocessing.filter.BasicFilter

/**
 * 瞳孔图片的处理
 */
class PupilValueFilter : BasicFilter() {

    var samplePointHandle = 0
    var rightPointHandle = 0
    var dimensionHandle = 0
    var pointCountHandle = 0

    companion object {
        // 104点人脸眼部采样点的数量（坐标数的一半）
        val EYE_POINT_COUNT: Int = FaceTriangulation.getFaceTriangulationEntity(
            FaceTriangulation.FACE_104)!!.eyesSamplePoint!!.size / 2

        val UNIFORM_SAMPLE_POINTS = "samplePoint"
        val UNIFORM_DIMENSION = "dimension"
        val UNIFORM_POINT_COUNT = "pointCount"
    }

    /**
     * minValues starts at 1.1, above any luma these weights give for colours in the 0 to 1 range,
     * and keeps the three smallest values in order x, y, z. For example, samples 0.5, 0.2, 0.4,
     * 0.1 end with x 0.1, y 0.2, z 0.4, and the output is 0.4. A pass with fewer than three
     * samples keeps z at 1.1.
     */
    val shader = "precision mediump float;\n" +
            "uniform sampler2D inputImageTexture0;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform float samplePoint["+ EYE_POINT_COUNT * 2 +"];\n" +
            "uniform int dimension;\n" +
            "uniform int pointCount;\n" +
            "void main(){\n" +
            "  int pointsCountPerPass = pointCount / 2;\n" +
            "  int passIdx = int(textureCoordinate.y * 2.0);\n" +
            "  int indexOffset = passIdx * pointsCountPerPass;\n" +
            "  vec3 minValues = vec3(1.1);\n" +
            "  const vec3 lumCoeff = vec3(0.299, 0.587, 0.114);//常量\n" +
            "    for (int i = indexOffset; i < pointsCountPerPass + indexOffset; i++) {\n" +
            "        vec2 samplePoint = vec2(samplePoint[dimension * i], samplePoint[dimension * i + 1]);\n" +
            "        vec4 sampleColor = texture2D(inputImageTexture0, samplePoint);\n" +
            "        float value = dot(sampleColor.rgb, lumCoeff);\n" +
            "        if (value < minValues.z) {\n" +
            "            if (value < minValues.y) {\n" +
            "                if (value < minValues.x) {\n" +
            "                    minValues.z = minValues.y;\n" +
            "                    minValues.y = minValues.x;\n" +
            "                    minValues.x = value;\n" +
            "                } else {\n" +
            "                    minValues.z = minValues.y;\n" +
            "                    minValues.y = value;\n" +
            "                  }\n" +
            "                } else {\n" +
            "                    minValues.z = value;\n" +
            "                }\n" +
            "            }\n" +
            "        }\n" +
            "  gl_FragColor = vec4(minValues.z);\n" +
            "}\n"

    var faceParameter : FaceParameter? = null

    override fun initShaderHandles() {
        super.initShaderHandles()
        // These names must match the identifiers in shader; for an unknown name the location is -1
        // and GL ignores the uniform calls that use it.
        samplePointHandle = GLES20.glGetUniformLocation(programHandle, UNIFORM_SAMPLE_POINTS)
        dimensionHandle = GLES20.glGetUniformLocation(programHandle, UNIFORM_DIMENSION)
        pointCountHandle = GLES20.glGetUniformLocation(programHandle, UNIFORM_POINT_COUNT)
    }

    /**
     * Float stride per point in samplePoint; the shader array is sized for a stride of 2.
     */
    var dimension = 2

    override fun passShaderValues() {
        super.passShaderValues()
        // Returning here skips the uploads, so the program keeps the uniform values set on an
        // earlier frame.
        val parameter = this.faceParameter ?: return
        if (parameter.pointLandMark104 == null) {
            return
        }
        //获取左右眼的三角形顶点索引
        val eyeSamplePoints = FaceTriangulation.getFaceTriangulationEntity(
            FaceTriangulation.FACE_104)!!.eyesSamplePoint!!

        //获取左右眼的texture采样
        val eyeSampleCoords = FaceTriangulation.sampleTextureCoordinatesBetweenVertexIndices(
            eyeSamplePoints,
            parameter.pointLandMark104!!
        )
        // The shader halves this count, giving pointCount / 2 points to each pass, picked by the
        // integer part of 2y: one output row per eye.
        GLES20.glUniform1i(pointCountHandle, EYE_POINT_COUNT)
        GLES20.glUniform1i(dimensionHandle, dimension)

        // Uploads eyeSampleCoords.size floats from offset 0 into an array declared with
        // EYE_POINT_COUNT * 2 entries.
        GLES20.glUniform1fv(samplePointHandle, eyeSampleCoords.size, eyeSampleCoords, 0)

    }


    override fun getFragmentShader(): String {
        return shader
    }


    override fun onDrawFrame() {
        super.onDrawFrame()
    }

}
