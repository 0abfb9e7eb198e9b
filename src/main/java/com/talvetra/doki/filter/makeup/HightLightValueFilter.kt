/*
 * Computes one value for the whole frame: the highest brightness-and-low-saturation score among
 * points sampled along the lips. The length of the shader's sample array is fixed at construction
 * from the 104-point triangulation. initWithGLContext finds the uniform locations, and
 * passShaderValues refreshes the sample coordinates from the current landmarks on each call. Every
 * output pixel gets the same value, the maximum of (1 − saturation) · lightness over the samples,
 * so any single texel holds it.
 */
package com.talvetra.doki.filter.makeup

import android.opengl.GLES20
import com.talvetra.doki.media.FaceTriangulation
import com.talvetra.doki.media.entity.FaceParameter
import com.talvetra.doki.media.entity.FaceTriangulationEntity
import project.android.imageprocessing.filter.BasicFilter

class HightLightValueFilter : BasicFilter() {
    var faceParameter: FaceParameter? = null
    var pointCount = 0
    var dimension = 2
    var samplePoints: FloatArray? = null
    var handlePointCount = 0
    var handleSamplePoints = 0
    var handleDimension = 0
    val shader: String
    val size: Int

    init {
        val faceTriangulationEntity: FaceTriangulationEntity? = FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_104)
        val faceIndexes: ShortArray? = faceTriangulationEntity!!.indexes
        // The uniform array is declared with half the triangulation index count. That length is
        // baked into the shader text, so it cannot change after construction.
        size = faceIndexes!!.size / 2
        // Point i reads x and y at dimension·i and dimension·i + 1, so with dimension 2 the array
        // is a flat list of x, y pairs. maxValue starts at 0, so zero points give black.
        shader = """precision highp float;
uniform sampler2D inputImageTexture0;
varying vec2 textureCoordinate;
uniform int pointsCount;
uniform float samplePoints[${size}];
uniform int dimension;
vec3 rgb2hsl(vec3 inputColor) {
        vec3 color = clamp(inputColor,vec3(0.0),vec3(1.0));
        
        //Compute min and max component values
        float MAX = max(color.r, max(color.g, color.b));
        float MIN = min(color.r, min(color.g, color.b));
        
        //Make sure MAX > MIN to avoid division by zero later
        MAX = max(MIN + 1e-6, MAX);
        
        //Compute luminosity
        float l = (MIN + MAX) / 2.0;
        
        //Compute saturation
        float s = (l < 0.5 ? (MAX - MIN) / (MIN + MAX) : (MAX - MIN) / (2.0 - MAX - MIN));
        
        //Compute hue
        float h = (MAX == color.r ? (color.g - color.b) / (MAX - MIN) : (MAX == color.g ? 2.0 + (color.b - color.r) / (MAX - MIN) : 4.0 + (color.r - color.g) / (MAX - MIN)));
        h /= 6.0;
        h = (h < 0.0 ? 1.0 + h : h);
        
        return vec3(h, s, l);
    }void main(){
    float maxValue = 0.0;
    for(int i = 0; i < pointsCount; i++) {
        vec2 samplePoint = vec2(samplePoints[dimension * i], samplePoints[dimension * i + 1]);
        vec4 sampleColor = texture2D(inputImageTexture0, samplePoint);
        vec4 sampleHSV = vec4(rgb2hsl(sampleColor.rgb), sampleColor.a);
        float value = (1.0 - sampleHSV.g) * sampleHSV.b;
        maxValue = max(maxValue, value);
    }
	gl_FragColor = vec4(maxValue);
}
"""
    }

    override fun initWithGLContext() {
        super.initWithGLContext()
        // The uniforms are looked up by the companion names, which must match the names written in
        // the shader text.
        handlePointCount = GLES20.glGetUniformLocation(programHandle, UNIFORM_POINTS_COUNT)
        handleSamplePoints = GLES20.glGetUniformLocation(programHandle, UNIFORM_SAMPLE_POINTS)
        handleDimension = GLES20.glGetUniformLocation(programHandle, UNIFORM_DIMENSION)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        // With no face or no 104-point landmarks, the uniforms are left as last set. GL keeps
        // those values in the program, so the previous frame's points are sampled again.
        faceParameter?:return
        if (faceParameter!!.pointLandMark104 == null) return
        val faceTriangulationEntity: FaceTriangulationEntity? = FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_104)
        val lipsSample = faceTriangulationEntity!!.lipsSample
        val allPointsAndTexture = faceParameter!!.pointLandMark104
        // Texture coordinates are produced between the lips-sample vertex indices using the
        // landmark positions. The !! operators throw if either input is null.
        samplePoints = FaceTriangulation.sampleTextureCoordinatesBetweenVertexIndices(lipsSample!!, allPointsAndTexture!!)

        // Each point takes two entries in the index list, so the point count is half its length.
        pointCount = FaceTriangulation.CXFaceLipsSamplePointsIndices.size / 2

        GLES20.glUniform1i(handlePointCount, pointCount)
        GLES20.glUniform1i(handleDimension, dimension)
        // Every computed float is uploaded from offset 0. The count passed is the number of
        // floats, not the number of points.
        GLES20.glUniform1fv(handleSamplePoints, samplePoints!!.size, samplePoints, 0)

    }

    override fun getFragmentShader(): String {
        return shader
    }

    override fun onDrawFrame() {
        super.onDrawFrame()
    }

    companion object {
        val UNIFORM_POINTS_COUNT = "pointsCount"
        val UNIFORM_SAMPLE_POINTS = "samplePoints"
        val UNIFORM_DIMENSION = "dimension"
    }
}
