/*
 * Blurs the input along one fixed direction by averaging 2 * radius + 1 texel samples centered on
 * each fragment, each weighted by its alpha. The radius is the blur size times 16 texels. The
 * radius, the direction vector and the texel size are uploaded every frame.
 */
package com.talvetra.doki.filter.effect.blur;

import android.opengl.GLES20;

import project.android.imageprocessing.filter.BasicFilter;

/**
 * @Description 动态模糊
 */
public class MotionBlurFilter extends BasicFilter {

    private final String KEY_RADIUS = "radius";
    private int mRadiusHandle = 0;

    /**
     * The default radius of 16 matches a blur size of 1.
     */
    private float mRadius = 16.f;

    private final String KEY_TEXEL_OFFSET = "texelOffset";
    private int mTexelOffsetHandle = 0; // vec2

    private final String KEY_WIDTH = "width";
    private int mWidthHandle = 0;

    private final String KEY_HEIGHT = "height";
    private int mHeightHandle = 0;

    public float getBlurSize() {
        return mRadius / 16.0F;
    }

    /**
     * This mapping is the inverse of getBlurSize: 0.5 becomes a radius of 8, which the shader
     * covers with 17 samples.
     */
    public void setBlurSize(float blurSize) {
        mRadius = blurSize * 16.0F;
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        mRadiusHandle = GLES20.glGetUniformLocation(programHandle, KEY_RADIUS);

        mTexelOffsetHandle = GLES20.glGetUniformLocation(programHandle, KEY_TEXEL_OFFSET);

        mWidthHandle = GLES20.glGetUniformLocation(programHandle, KEY_WIDTH);
        mHeightHandle = GLES20.glGetUniformLocation(programHandle, KEY_HEIGHT);
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();

        // Truncated to an integer for the loop bound. Any blur size from 0 to just under 1/16
        // gives a radius of 0, and the shader then returns the input color with alpha set to 1.
        GLES20.glUniform1i(mRadiusHandle, (int) mRadius);
        // Blur direction from an angle of PI / 2
        float angle = (float) (Math.PI / 2);
        // sin(PI/2) is 1 and cos(PI/2) is about -4.4e-8, so samples step along x only. The result is
        // a horizontal blur with one texel per tap.
        GLES20.glUniform2f(mTexelOffsetHandle, (float) Math.sin(angle), (float) Math.cos(angle));
        // Width and height set the step of one texel in normalized coordinates, 1/width by
        // 1/height.
        GLES20.glUniform1f(mWidthHandle, width);
        GLES20.glUniform1f(mHeightHandle, height);
    }

    /**
     * Each tap's color is weighted by its alpha and divided by the sum of the alphas, so
     * transparent texels add nothing; the output alpha is 1.
     */
    protected String getFragmentShader() {
        String texture = "inputImageTexture" + 0;
        String textureCoordinate = "textureCoordinate";
        return "precision highp float;\n" +
                "uniform sampler2D " + texture + ";\n" +
                "varying vec2 " + textureCoordinate + ";\n" +
                "uniform int radius;\n" +
                "uniform vec2 texelOffset;\n" +
                "uniform float width;\n" +
                "uniform float height;\n" +
                "void main() {\n" +
                "    vec2 textureCoordinate = " + textureCoordinate + ";\n" +
                "    if (radius == 0) {\n" +
                "        gl_FragColor = vec4(texture2D(" + texture + ", textureCoordinate).rgb, 1.0);\n" +
                "        return;\n" +
                "    }\n" +
                "    vec2 stepOffset = vec2(1.0 / width, 1.0 / height);\n" +
                "    vec3 color = vec3(0.0);\n" +
                "    float totalWeight = 0.0;\n" +
                "    for (int i = -radius; i <= radius; i++) {\n" +
                "        vec2 coordinate = textureCoordinate + stepOffset * vec2(float(i)) * texelOffset;\n" +
                "        vec4 c = texture2D(" + texture + ", coordinate);\n" +
                "        totalWeight += c.a;\n" +
                "        color += (c.rgb * c.a);\n" +
                "    }\n" +
                "    gl_FragColor = vec4(color / totalWeight, 1.0);\n" +
                "}\n";
    }
}
