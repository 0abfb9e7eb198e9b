/*
 * Smears each pixel's colour sideways into a rainbow fringe that grows with distance from the
 * image centre and leaves a central disc untouched. A fragment shader, assembled from three GLSL
 * helper strings, does all the work. The three uniforms are looked up once and then set to fixed
 * values on every pass.
 */
package com.talvetra.doki.filter.ghosting

import android.opengl.GLES20

import project.android.imageprocessing.filter.BasicFilter

class DispersionFilter : BasicFilter() {
    /**
     * Each key must match a uniform name declared in getFragmentShader, or glGetUniformLocation
     * yields -1 and the later glUniform1f calls are silently ignored.
     */
    private val KEY_RADIUS = "radius"
    private var mRadiusHandle = 0
    private val KEY_REFRACTION = "refraction"
    private var mRefractionHandle = 0
    private val KEY_STRENGTH = "strength"
    private var mStrengthHandle = 0

    override fun initShaderHandles() {
        super.initShaderHandles()
        mRadiusHandle = GLES20.glGetUniformLocation(programHandle, KEY_RADIUS)
        mRefractionHandle = GLES20.glGetUniformLocation(programHandle, KEY_REFRACTION)
        mStrengthHandle = GLES20.glGetUniformLocation(programHandle, KEY_STRENGTH)
    }

    /**
     * With radius 0.3, refraction 0.15 and strength 0.5, the effect starts 0.3 texture units from
     * the centre.
     */
    override fun passShaderValues() {
        super.passShaderValues()
        GLES20.glUniform1f(mRadiusHandle, 0.3f)
        GLES20.glUniform1f(mRefractionHandle, 0.15f)
        GLES20.glUniform1f(mStrengthHandle, 0.5f)
    }

    private fun prism_distance(): String {
        return """float prism_distance(vec2 v) {
   return length(v);
}
"""
    }

    /**
     * Returns a*a - 2.3, so the loop's sample offsets run from -1.3·func at i = 0 up towards
     * 1.7·func as i nears 1, sampling on both sides of the pixel.
     */
    private fun sqr(): String {
        return """float sqr(float a) {
   return a * a - 2.3;
}
"""
    }

    /**
     * Tints by quarter of the sample range: blue, cyan, yellow, then red. Each channel is
     * therefore kept in exactly two of the four quarters, that is, in half of all samples.
     */
    private fun apply_weight(): String {
        return """vec3 apply_weight(float i, vec3 col) {
   if (i < 0.25) {
       col *= vec3(0.0, 0.0, 1.0);
   } else if (i < 0.5) {
       col *= vec3(0.0, 1.0, 1.0);
   } else if (i < 0.75) {
       col *= vec3(1.0, 1.0, 0.0);
   } else {
       col *= vec3(1.0, 0.0, 0.0);
   }
   return col;
}
"""
    }

    /**
     * Outside the radius, samples are taken along the tangent to the circle through the pixel. The
     * outer len0 and len1 only set spread, which equals 3·func. At a corner, dis ≈ 0.707 gives
     * func = 0.407·0.15·0.5 ≈ 0.0305 and spread ≈ 0.092, so 16 taps are used; at dis = 0.4, spread
     * ≈ 0.0225, giving 8 taps. The loop takes four samples per iteration, so taps samples in
     * total. Since each channel gathers taps/2 samples, scaling by fscale = 2/taps averages them,
     * and a flat-coloured input comes out unchanged; alpha is forced to 1.
     */
    override fun getFragmentShader(): String {
        return """precision highp float;
uniform sampler2D inputImageTexture0;
varying vec2 textureCoordinate;
uniform float radius;
uniform float refraction;
uniform float strength;

${prism_distance()}
${sqr()}
${apply_weight()}
void main() {
    vec2 p = textureCoordinate;
    vec2 v = p - vec2(0.5, 0.5);
    float dis = prism_distance(v);
    if (dis < radius || strength == 0.0) {
        gl_FragColor = texture2D(inputImageTexture0, p);
        return;
    }
    v = normalize(v);
    v = vec2(-v.y, v.x);
    dis -= radius;
    float func = dis * refraction * strength;
    float len0 = func * 1.0;
    float len1 = func * 4.0;
    vec2 p0 = vec2(p - v * len0);
    vec2 p1 = vec2(p - v * len1);
    float spread = distance(p0, p1);
    int taps = 32;
    if (spread < 0.01) {
        taps = 4;
    } else if (spread < 0.04) {
        taps = 8;
    } else if (spread < 0.1) {
        taps = 16;
    } else {
        taps = 32;
    }
    float step_ = 1.0 / float(taps);
    float fscale = step_ * 2.0;
    vec3 final = vec3(0.0);
    for (float i = 0.0; i < 1.0; i += step_ * 4.0) {
        float i0 = i + step_ * 0.0;
        float i1 = i + step_ * 1.0;
        float i2 = i + step_ * 2.0;
        float i3 = i + step_ * 3.0;
        float len0 = func * sqr(1.0 + i0);
        float len1 = func * sqr(1.0 + i1);
        float len2 = func * sqr(1.0 + i2);
        float len3 = func * sqr(1.0 + i3);
        vec3 col0 = texture2D(inputImageTexture0, vec2(p - v * len0)).rgb;
        vec3 col1 = texture2D(inputImageTexture0, vec2(p - v * len1)).rgb;
        vec3 col2 = texture2D(inputImageTexture0, vec2(p - v * len2)).rgb;
        vec3 col3 = texture2D(inputImageTexture0, vec2(p - v * len3)).rgb;
        final += apply_weight(i0, col0);
        final += apply_weight(i1, col1);
        final += apply_weight(i2, col2);
        final += apply_weight(i3, col3);
    }
    final *= fscale;
    gl_FragColor = vec4(final.rgb, 1.0);
}
"""
    }
}
