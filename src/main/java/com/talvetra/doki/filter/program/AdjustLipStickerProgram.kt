/*
 * Recolors lips on the GPU. A fragment shader runs each mouth pixel through a square color lookup
 * texture, then blends the result back by a lip mask. Where enabled, a separate occlusion mask
 * restores the original color. The setters only store values in fields. initShaderHandles resolves
 * the uniform locations after linking, and passShaderValues uploads the stored values on every
 * draw, so a setter change shows up on the next draw. The shader declares four samplers and three
 * coordinate varyings, matching the 4 and 3 passed to BasicProgram.
 */
package com.talvetra.doki.filter.program

import android.opengl.GLES20

import com.talvetra.doki.FilterMethodHelper
import com.talvetra.doki.filter.basic.BasicProgram

class AdjustLipStickerProgram :
    BasicProgram(
        4,
        3
    ) {

    /**
     * Intensity is scaled by this factor on upload, so a setLipStickValue of 1.0 reaches the
     * shader as 0.8.
     */
    private val LIP_BLEND_RATIO = 0.8f
    /**
     * These names must match the uniform declarations in the shader text. A mismatch gives
     * location -1, and GL silently ignores uploads to that location.
     */
    private val INTENSITY = "intensity"
    private val LUTDIMENSION = "LUTDimension"
    private val WIDTH = "width"
    private val HEIGHT = "height"
    private val MOUSE = "mouse"

    /**
     * These handles stay 0 until initShaderHandles runs.
     */
    private var mIntensityHandle = 0
    private var mLUTDimensionHandle = 0
    private var mWidthHandle = 0
    private var mHeightHandle = 0
    private var mMouseHandle = 0

    private var mIntensity = 0f
    private var mLUTDimension = 0
    private var mDrawableWidth = 0f
    private var mDrawableHeight = 0f
    private var mMouse = 0


    override fun getSubFrameShader(): String {
        // The lip weight is mask.r times one minus a value built from the green and blue channels
        // by two colorBurnBlend passes, clamped to 0..1. It is therefore 0 wherever the lip mask
        // is black. In the mouse branch, the occlusion texture's red channel mixes back toward the
        // original color, and 1.0 fully restores it. That inner mask shadows the outer one.
        return "precision highp float;\n" +
                "uniform sampler2D " + UNIFORM_TEXTUREBASE + 0 + ";\n" +//嘴巴
                "uniform sampler2D " + UNIFORM_TEXTUREBASE + 1 + ";\n" +//嘴唇
                "uniform sampler2D " + UNIFORM_TEXTUREBASE + 2 + ";\n" +//口红纹理
                "uniform sampler2D " + UNIFORM_TEXTUREBASE + 3 + ";\n" +//遮挡层
                "varying vec2 " + VARYING_TEXCOORD + 0 + ";\n" +//嘴巴坐标
                "varying vec2 " + VARYING_TEXCOORD + 1 + ";\n" +//嘴唇坐标
                "varying vec2 " + VARYING_TEXCOORD + 2 + ";\n" +//遮挡层坐标
                "uniform float " + INTENSITY + ";\n" +//强度
                "uniform int " + LUTDIMENSION + ";\n" +//颜色纹理维度
                "uniform float " + WIDTH + ";\n" +//查询图片宽度
                "uniform float " + HEIGHT + ";\n" +//查询图片高度
                "uniform int " + MOUSE + ";\n" +// >0 时使用遮挡层
                "\n" +
                FilterMethodHelper.colorLookup2DSquareLUT() + "\n" +//正方体纹理查询方法
                FilterMethodHelper.unpremultiply() + "\n" +
                FilterMethodHelper.premultiply() + "\n" +
                FilterMethodHelper.normalBlend() + "\n" +
                FilterMethodHelper.blendBaseAlpha() + "\n" +
                FilterMethodHelper.colorBurnBlendSingleChannel() + "\n" +
                FilterMethodHelper.colorBurnBlend() + "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(" + UNIFORM_TEXTUREBASE + 0 + ", " + VARYING_TEXCOORD + 0 + ");\n" +
                "    vec4 mask = texture2D(" + UNIFORM_TEXTUREBASE + 1 + ", " + VARYING_TEXCOORD + 1 + ");\n" +
                "    vec4 lipColor = colorLookup2DSquareLUT(color, LUTDimension, intensity, " + UNIFORM_TEXTUREBASE + 2 + ", width, height);\n" +
                "    vec4 gbColorBurn = colorBurnBlend(vec4(vec3(color.g), 1.0), vec4(vec3(color.b), 1.0));\n" +
                "    gbColorBurn = colorBurnBlend(gbColorBurn, gbColorBurn);\n" +
                "    vec4 lipStickColor = mix(color, lipColor, clamp(mask.r * (1.0 - gbColorBurn.r), 0.0, 1.0));\n" +
                "    if (mouse > 0) {\n" +
                "        vec4 mask = texture2D(" + UNIFORM_TEXTUREBASE + 3 + ", " + VARYING_TEXCOORD + 2 + ");\n" +
                "        gl_FragColor = mix(lipStickColor, color, mask.r);\n" +
                "    } else {\n" +
                "        gl_FragColor = lipStickColor;\n" +
                "    }\n" +
                "}"
    }

    override fun initShaderHandles() {
        super.initShaderHandles()
        mIntensityHandle = GLES20.glGetUniformLocation(programHandle, INTENSITY)
        mLUTDimensionHandle = GLES20.glGetUniformLocation(programHandle, LUTDIMENSION)
        mWidthHandle = GLES20.glGetUniformLocation(programHandle, WIDTH)
        mHeightHandle = GLES20.glGetUniformLocation(programHandle, HEIGHT)
        mMouseHandle = GLES20.glGetUniformLocation(programHandle, MOUSE)
    }

    override fun passShaderValues() {
        super.passShaderValues()
        // The ratio is applied here rather than in the setter, so mIntensity keeps the caller's
        // raw value.
        GLES20.glUniform1f(mIntensityHandle, mIntensity * LIP_BLEND_RATIO)
        GLES20.glUniform1i(mLUTDimensionHandle, mLUTDimension)
        GLES20.glUniform1f(mWidthHandle, mDrawableWidth)
        GLES20.glUniform1f(mHeightHandle, mDrawableHeight)
        GLES20.glUniform1i(mMouseHandle, mMouse)
    }

    fun setLipStickValue(value: Float) {
        mIntensity = value
    }

    fun setDrawableData(width: Float, height: Float) {
        mDrawableWidth = width
        mDrawableHeight = height

        //记录查询图片维度
        mLUTDimension =
            Math.round(Math.pow((mDrawableWidth * mDrawableHeight).toDouble(), 0.3333333333333333)).toInt()
    }

    /**
     * Any positive value turns on the occlusion mask; zero or a negative value turns it off.
     */
    fun changeMouseOpen(mouse: Int) {
        mMouse = mouse
    }
}
