/*
 * Blurs a single input along the line from each pixel toward the frame center, so the image
 * appears to streak outward. Samples are weighted with a Gaussian. setBlurSize derives both the
 * tap count and the Gaussian width. passShaderValues sends them on each draw, along with a fixed
 * center and size.
 */
package com.talvetra.doki.filter.effect.blur;

import android.opengl.GLES20;

import project.android.imageprocessing.filter.BasicFilter;

/**
 * 放大模糊滤镜
 */

public class ZoomBlurFilter extends BasicFilter {

    private final String KEY_CENTER = "center";//模糊中心
    private int mCenterHandle = 0;

    private final String KEY_RADIUS = "radius";//模糊半径
    private int mRadiusHandle = 0;
    /**
     * The defaults, radius 12 and sigma 3, equal what setBlurSize(1) produces.
     */
    private float mRadius = 12.0f;

    private final String KEY_SIGMA = "sigma";
    private int mSigmaHandle = 0;
    private float mSigma = 3.0f;

    private final String KEY_SIZE = "size";//大小
    private int mSizeHandle = 0;

    public float getBlurSize() {
        return mRadius / 12.0f;
    }

    /**
     * Radius is 12 times the size and sigma is a quarter of the radius, so 0.5 gives radius 6 and
     * sigma 1.5.
     */
    public void setBlurSize(float blurSize) {
        mRadius = 12.0f * blurSize;
        mSigma = mRadius / 4.0f;
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        mCenterHandle = GLES20.glGetUniformLocation(this.programHandle, KEY_CENTER);
        mRadiusHandle = GLES20.glGetUniformLocation(this.programHandle, KEY_RADIUS);
        mSigmaHandle = GLES20.glGetUniformLocation(this.programHandle, KEY_SIGMA);
        mSizeHandle = GLES20.glGetUniformLocation(this.programHandle, KEY_SIZE);
    }

    @Override
    protected void passShaderValues() {
        // The radius is truncated when sent, so a size of 0.3 gives 3.6 and then 3 taps on each
        // side. Any size below 1/12 yields 0, which makes the shader return the input pixel
        // untouched, so the Gaussian is never evaluated with sigma 0.
        super.passShaderValues();
        //center 固定为0.5， 0.5
        GLES20.glUniform2f(mCenterHandle, 0.5f, 0.5f);
        //radius int型
        GLES20.glUniform1i(mRadiusHandle, (int)mRadius);
        GLES20.glUniform1f(mSigmaHandle, mSigma);
        //size，固定为1
        GLES20.glUniform1f(mSizeHandle, 1.0f);
    }

    private String gaussianDistributionPDF() {
        return "float gaussianDistributionPDF(float x, float sigma) {\n" +
                "    return 1.0 / sqrt(2.0 * 3.14159265358979 * sigma * sigma) * exp((-x * x) / (2.0 * sigma * sigma));\n" +
                "}\n";
    }

    /**
     * Each pixel takes 2*radius+1 taps at steps of (center - position)/100. A pixel at (0, 0.5)
     * steps by 0.005 in x and with radius 12 reaches 0.06 toward and away from the center, while
     * the center pixel only samples itself. Each weight is the Gaussian value times the sample's
     * alpha, and the sum is divided by the total weight.
     */
    protected String getFragmentShader(){
        return "precision highp float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform vec2 center;\n" +
                "uniform int radius;\n" +
                "uniform float sigma;\n" +
                "uniform float size;\n" +
                "\n" +
                gaussianDistributionPDF() +
                "\n" +
                "void main() {\n" +
                "    vec2 textureCoordinate = " + "textureCoordinate" + ";\n" +
                "    vec3 color = vec3(0.0);\n" +
                "    if (radius == 0) {\n" +
                "        gl_FragColor = texture2D(" + "inputImageTexture" + 0 + ", textureCoordinate);\n" +
                "        return;\n" +
                "    }\n" +
                "    vec2 offset = vec2(1.0 / 100.0) * (center - textureCoordinate) * vec2(size);\n" +
                "    float totalWeight = 0.0;\n" +
                "    for (int i = -radius; i <= radius; i++) {\n" +
                "        float distribution = gaussianDistributionPDF(float(i), sigma);\n" +
                "        vec2 coordinate = textureCoordinate + vec2(float(i), float(i)) * offset;\n" +
                "        vec4 c = texture2D(" + "inputImageTexture" + 0 + ", coordinate);\n" +
                "        float weight = distribution * c.a;\n" +
                "        totalWeight += weight;\n" +
                "        color += (c.rgb * vec3(weight));\n" +
                "    }\n" +
                "    gl_FragColor = vec4(color / totalWeight, 1.0);\n" +
                "}\n";
    }
}
