/*
 * Pixelates the input into square cells of pixelSize pixels. Each fragment takes the color at the
 * center of its cell. Fragments whose pixel position is an exact multiple of the cell size on
 * either axis are painted a flat gray of 0.4.
 */
package com.talvetra.doki.filter.effect.blur;

import android.opengl.GLES20;

import project.android.imageprocessing.filter.BasicFilter;

/**
 * @Description 四边形像素
 */
public class QuadPixelFilter extends BasicFilter {

    private final String KEY_PIXEL_SIZE = "pixelSize";
    private int mPixelSizeHandle;

    private final String KEY_TEXTURE_WIDTH = "textureWidth";
    private int mTextureWidthHandle;

    private final String KEY_TEXTURE_HEIGHT = "textureHeight";
    private int mTextureHeightHandle;

    /**
     * Cell side in pixels; it stays at 1 until setBlurSize is called.
     */
    private float mPixelSize = 1.0f;

    /**
     * Example: a blur size of 0.4 gives cells of 10 pixels.
     */
    public void setBlurSize(float size) {
        mPixelSize = size * 25.f;
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        mPixelSizeHandle = GLES20.glGetUniformLocation(programHandle, KEY_PIXEL_SIZE);
        mTextureWidthHandle = GLES20.glGetUniformLocation(programHandle, KEY_TEXTURE_WIDTH);
        mTextureHeightHandle = GLES20.glGetUniformLocation(programHandle, KEY_TEXTURE_HEIGHT);
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();

        // Passing the same size for both axes keeps the cells square.
        GLES20.glUniform2f(mPixelSizeHandle, mPixelSize, mPixelSize);
        GLES20.glUniform1f(mTextureWidthHandle, width);
        GLES20.glUniform1f(mTextureHeightHandle, height);
    }

    /**
     * Example with pixelSize 25: the pixel position (30.5, 60.5) floors to cell (1, 2). The center
     * of that cell, (37.5, 62.5), is divided by the texture size to get the sample coordinate.
     */
    protected String getFragmentShader() {
        String texture = "inputImageTexture" + 0;
        String textureCoordinate = "textureCoordinate";
        return "precision highp float;\n" +
                "uniform sampler2D " + texture + ";\n" +
                "varying vec2 " + textureCoordinate + ";\n" +
                "uniform vec2 pixelSize;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "\n" +
                "void main() {\n" +
                "    vec2 r = vec2(textureWidth, textureHeight);\n" +
                "    vec2 co = " + textureCoordinate + " * r;\n" +
                "    if (any(bvec2(mod(co.x, pixelSize.x) == 0.0, mod(co.y, pixelSize.y) == 0.0))) {\n" +
                "        gl_FragColor = vec4(vec3(0.4), 1.0);\n" +
                "    } else {\n" +
                "        vec2 tc = (floor(vec2(co) / vec2(pixelSize)) * vec2(pixelSize) + vec2(pixelSize) / 2.0) / r;\n" +
                "        gl_FragColor = texture2D(" + texture + ", tc);\n" +
                "    }\n" +
                "}\n";
    }
}
