/*
 * Renders the input as a halftone: the image is cut into square cells of scale pixels on a grid
 * transformed by cxrotm(angle), and each cell becomes a dot that grows as the cell gets darker.
 * Ink coverage is then turned back into color. Each frame, passShaderValues derives scale from
 * mScale and decides whether one grid serves all three channels or each channel uses its own
 * angle. The shader helpers are concatenated ahead of main, which calls them.
 */
package com.talvetra.doki.filter.effect.blur;

import android.opengl.GLES20;

import com.talvetra.doki.FilterMethodHelper;

import project.android.imageprocessing.filter.BasicFilter;

/**
 * @Description 点阵虚化
 */
public class HalfToneBlurFilter extends BasicFilter {

    private final String KEY_SCALE = "scale";
    private int mScaleHandle = 0;
    /**
     * This is the raw blur size. The shader receives 7 + 3 * mScale pixels, so the default of 1
     * gives cells of 10 pixels.
     */
    private float mScale = 1;

    private final String KEY_ANGLES = "angles";
    private int mAnglesHandle = 0;

    private final String KEY_SINGLE_ANGLE_MODE = "singleAngleMode";
    private int mSingleAngleModeHandle = 0;

    private final String KEY_TEXTURE_WIDTH = "textureWidth";
    private int mTextureWidthHandle = 0;

    private final String KEY_TEXTURE_HEIGHT = "textureHeight";
    private int mTextureHeightHandle = 0;

    private final float M_PI_4 = (float) (Math.PI / 4);
    /**
     * These are the grid angles for R, G and B. The fourth value is uploaded, but the shader never
     * reads angles.w. All three start equal, so single-angle mode is on by default.
     */
    private float[] mAngles = new float[]{M_PI_4, M_PI_4, M_PI_4, 0.0f};
    private boolean isSingleAngleMode = false;


    public void setBlurSize(float blurSize) {
        mScale = blurSize;
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        mScaleHandle = GLES20.glGetUniformLocation(programHandle, KEY_SCALE);
        mAnglesHandle = GLES20.glGetUniformLocation(programHandle, KEY_ANGLES);
        mSingleAngleModeHandle = GLES20.glGetUniformLocation(programHandle, KEY_SINGLE_ANGLE_MODE);
        mTextureWidthHandle = GLES20.glGetUniformLocation(programHandle, KEY_TEXTURE_WIDTH);
        mTextureHeightHandle = GLES20.glGetUniformLocation(programHandle, KEY_TEXTURE_HEIGHT);
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();

        // Recomputed each frame by exact float equality, so changing any one of the first three
        // angles switches to three separate grids, with 7 texture reads per fragment instead of 3.
        isSingleAngleMode = mAngles[0] == mAngles[1] && mAngles[1] == mAngles[2];

        // A blur size of 0 gives exactly 7.0, which the shader treats as off and passes the input
        // through. A blur size of 1 gives 10, and 2 gives 13.
        GLES20.glUniform1f(mScaleHandle, 7.0f + 3.0f * mScale);
        GLES20.glUniform4f(mAnglesHandle, mAngles[0], mAngles[1], mAngles[2], mAngles[3]);
        GLES20.glUniform1i(mSingleAngleModeHandle, isSingleAngleMode ? 1 : 0);
        GLES20.glUniform1f(mTextureWidthHandle, width);
        GLES20.glUniform1f(mTextureHeightHandle, height);
    }

    /**
     * Snaps a pixel position to its cell center in grid space. It multiplies by m, subtracts the
     * remainder modulo scale, adds half a cell, then multiplies by m from the right, which in GLSL
     * applies the transpose. Example with scale 10 and a transformed position of (23, 47): (20,
     * 40) + 5 gives (25, 45).
     */
    private String samplePosition() {
        return "vec2 samplePosition(vec2 textureCoordinate, mat2 m, float scale) {\n" +
                "    vec2 rotatedTextureCoordinate = m * textureCoordinate;\n" +
                "    return (rotatedTextureCoordinate - mod(rotatedTextureCoordinate, vec2(scale)) + scale * 0.5) * m;\n" +
                "}\n";
    }

    /**
     * Samples the source once at the cell center and sets each channel's dot diameter to scale *
     * 1.414214 * (1 - color), so white gives no dot and black reaches the cell corners. The
     * fragment is tested at four points a quarter pixel away, and each point inside the radius
     * adds 0.25. Example: scale 10 and channel 0.5 give a diameter of 7.07 and a radius of about
     * 3.54 pixels.
     */
    private String halftoneIntensityRGB() {
        return "vec3 halftoneIntensityRGB(vec2 textureCoordinate, vec2 samplePos, float scale, sampler2D sourceTexture, float width, float height) {\n" +
                "    vec2 textureSize = vec2(width, height);\n" +
                "    vec4 textureColor = texture2D(sourceTexture, samplePos / textureSize);\n" +
                "    vec3 c = textureColor.rgb;\n" +
                "    vec3 d = scale * 1.414214 * (1.0 - c);\n" +
                "    float d1 = distance(textureCoordinate + vec2(-0.25), samplePos);\n" +
                "    float d2 = distance(textureCoordinate + vec2(0.25, -0.25), samplePos);\n" +
                "    float d3 = distance(textureCoordinate + vec2(-0.25, 0.25), samplePos);\n" +
                "    float d4 = distance(textureCoordinate + vec2(0.25), samplePos);\n" +
                "    return vec3(dot(vec4(d1 < d.r / 2.0, d2 < d.r / 2.0, d3 < d.r / 2.0, d4 < d.r / 2.0), vec4(0.25)),\n" +
                "                dot(vec4(d1 < d.g / 2.0, d2 < d.g / 2.0, d3 < d.g / 2.0, d4 < d.g / 2.0), vec4(0.25)),\n" +
                "                dot(vec4(d1 < d.b / 2.0, d2 < d.b / 2.0, d3 < d.b / 2.0, d4 < d.b / 2.0), vec4(0.25)));\n" +
                "}\n";
    }

    /**
     * Finds the adjacent cell on the side the fragment lies from its own center. The offset is
     * taken into grid space, the cell's diagonals split it into four triangles, and the triangle
     * holding the offset selects left, up, down or right. The function then steps one cell that
     * way, so a dot that spills over from the neighbour can still cover the fragment.
     */
    private String neighborSamplePosition() {
        return "vec2 neighborSamplePosition(vec2 textureCoordinate, vec2 samplePosition, float scale, mat2 m) {\n" +
                "    vec2 p = (textureCoordinate - samplePosition) * m;\n" +
                "    vec2 direction = (p.y > p.x) ? (-p.x > p.y ? vec2(-1.0, 0.0) : vec2(0.0, 1.0)) : (-p.y > p.x ? vec2(0.0, -1.0) : vec2(1.0, 0.0));\n" +
                "    return samplePosition + (m * direction) * scale;\n" +
                "}\n";
    }

    /**
     * main shadows the varying textureCoordinate with a copy in pixels, so every helper receives
     * pixel positions. Each channel comes out as (1 - own coverage) * (1 - neighbour coverage): 1
     * where no dot reaches and 0 under a full dot. Alpha comes from the unfiltered input.
     */
    protected String getFragmentShader() {
        String texture = "inputImageTexture" + 0;
        String textureCoordinate = "textureCoordinate";
        return "precision highp float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform float scale;\n" +
                "uniform vec4 angles;\n" +
                "uniform int singleAngleMode;\n" +
                "uniform float textureWidth;\n" +
                "uniform float textureHeight;\n" +
                "\n" +
                FilterMethodHelper.INSTANCE.cxrotm() + samplePosition() +
                halftoneIntensityRGB() +
                neighborSamplePosition() +
                "\n" +
                "void main() {\n" +
                "    vec4 textureColor = texture2D(" + texture + ", " + textureCoordinate + ");\n" +
                "    if (scale == 7.0) {\n" +
                "        gl_FragColor = textureColor;\n" +
                "        return;\n" +
                "    }\n" +
                "    vec2 textureSize = vec2(textureWidth, textureHeight);\n" +
                "    vec2 textureCoordinate = " + textureCoordinate + " * textureSize;\n" +
                "    vec3 intensityRGB;\n" +
                "    vec3 intensityNeighborRGB;\n" +
                "    if (singleAngleMode == 1) {\n" +
                "        mat2 m = cxrotm(angles.x);\n" +
                "        vec2 samplePos = samplePosition(textureCoordinate, m, scale);\n" +
                "        intensityRGB = halftoneIntensityRGB(textureCoordinate, samplePos, scale, " + texture + ", textureWidth, textureHeight);\n" +
                "        intensityNeighborRGB = halftoneIntensityRGB(textureCoordinate, neighborSamplePosition(textureCoordinate, samplePos, scale, m), scale, " + texture + ", textureWidth, textureHeight);\n" +
                "    } else {\n" +
                "        mat2 mr = cxrotm(angles.x);\n" +
                "        mat2 mg = cxrotm(angles.y);\n" +
                "        mat2 mb = cxrotm(angles.z);\n" +
                "        vec2 samplePositionR = samplePosition(textureCoordinate, mr, scale);\n" +
                "        vec2 samplePositionG = samplePosition(textureCoordinate, mg, scale);\n" +
                "        vec2 samplePositionB = samplePosition(textureCoordinate, mb, scale);\n" +
                "        intensityRGB = vec3(halftoneIntensityRGB(textureCoordinate, samplePositionR, scale, " + texture + ", textureWidth, textureHeight).r,\n" +
                "                            halftoneIntensityRGB(textureCoordinate, samplePositionG, scale, " + texture + ", textureWidth, textureHeight).g,\n" +
                "                            halftoneIntensityRGB(textureCoordinate, samplePositionB, scale, " + texture + ", textureWidth, textureHeight).b);\n" +
                "        intensityNeighborRGB = vec3(halftoneIntensityRGB(textureCoordinate, neighborSamplePosition(textureCoordinate, samplePositionR, scale, mr), scale, " + texture + ", textureWidth, textureHeight).r,\n" +
                "                                    halftoneIntensityRGB(textureCoordinate, neighborSamplePosition(textureCoordinate, samplePositionG, scale, mg), scale, " + texture + ", textureWidth, textureHeight).g,\n" +
                "                                    halftoneIntensityRGB(textureCoordinate, neighborSamplePosition(textureCoordinate, samplePositionB, scale, mb), scale, " + texture + ", textureWidth, textureHeight).b);\n" +
                "    }\n" +
                "    vec3 i = (1.0 - intensityRGB) * (1.0 - intensityNeighborRGB);\n" +
                "    gl_FragColor = vec4(vec3(i), textureColor.a);\n" +
                "}\n";
    }
}
