/*
 * Builds a small filter graph for skin smoothing: NormalFilter hands the frame to both CXBoxFilter
 * and the two-input SmoothMixFilter, and the blur also feeds the mix. registerInitialFilter and
 * registerTerminalFilter mark where frames enter and leave the group. The mix amount is the only
 * state that changes per frame: setFaceParameters writes it and each draw reads it.
 */
package com.talvetra.doki.filter.beauty.skin

import android.opengl.GLES20

import com.talvetra.doki.filter.basic.MultipleFaceParameterInterface
import com.talvetra.doki.filter.processing.CXBoxFilter
import com.talvetra.doki.media.entity.FaceParameter

import project.android.imageprocessing.filter.GroupFilter
import project.android.imageprocessing.filter.MultiInputFilter
import project.android.imageprocessing.filter.colour.NormalFilter

/**
 * Light skin smoothing: the frame is box-blurred and the blur is mixed back in by the faces'
 * skin_smooth. With no faces or an amount of 0 the frame passes through unchanged.
 */
class LightSkinSmoothGroupFilter : GroupFilter(), MultipleFaceParameterInterface {

    private val normalFilter = NormalFilter()
    private val blurFilter = CXBoxFilter()
    private val mixFilter = SmoothMixFilter()

    init {
        // The frame reaches the mix as texture 0 and, through the blur, as texture 1.
        normalFilter.addTarget(blurFilter)
        normalFilter.addTarget(mixFilter)
        blurFilter.addTarget(mixFilter)
        // Without these the mix would not know which input is the blur; swapping 0 and 1 would
        // make amount the share of the sharp frame instead.
        mixFilter.registerFilterLocation(normalFilter, 0)
        mixFilter.registerFilterLocation(blurFilter, 1)
        mixFilter.addTarget(this)

        registerInitialFilter(normalFilter)
        registerFilter(blurFilter)
        registerTerminalFilter(mixFilter)
    }

    /**
     * The whole frame is smoothed once, so the strongest face's amount is used; an empty
     * collection gives 0.
     */
    override fun setFaceParameters(faceParameters: Collection<FaceParameter>) {
        // E.g. faces with skin_smooth 0.3 and 0.7 give 0.7, and duplicates change nothing;
        // maxOfOrNull returns null for no faces, which becomes 0.
        mixFilter.amount = faceParameters.maxOfOrNull { it.xCameraWarpLevelParams.skin_smooth } ?: 0f
    }

    /**
     * inputImageTexture0 is the frame, inputImageTexture1 its blur; amount 0 gives the frame.
     */
    private class SmoothMixFilter : MultiInputFilter(2) {

        /**
         * Written by setFaceParameters and read in passShaderValues at each draw; volatile lets
         * the drawing side see the latest value without a lock.
         */
        @Volatile
        var amount = 0f
        private var handleAmount = 0

        override fun initShaderHandles() {
            super.initShaderHandles()
            handleAmount = GLES20.glGetUniformLocation(programHandle, UNIFORM_AMOUNT)
        }

        override fun passShaderValues() {
            super.passShaderValues()
            // Sent on every draw, so a new amount shows on the next frame without rebuilding the
            // program.
            GLES20.glUniform1f(handleAmount, amount)
        }

        override fun getFragmentShader(): String {
            // mix gives frame x (1 - amount) + blur x amount, so frame 0.8, blur 0.4 and amount
            // 0.25 give 0.7; alpha comes from the frame alone, and the amount is not clamped.
            return "precision mediump float;\n" +
                    "uniform sampler2D inputImageTexture0;\n" +
                    "uniform sampler2D inputImageTexture1;\n" +
                    "uniform float " + UNIFORM_AMOUNT + ";\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "void main() {\n" +
                    "    vec4 color = texture2D(inputImageTexture0, textureCoordinate);\n" +
                    "    vec3 blur = texture2D(inputImageTexture1, textureCoordinate).rgb;\n" +
                    "    gl_FragColor = vec4(mix(color.rgb, blur, " + UNIFORM_AMOUNT + "), color.a);\n" +
                    "}\n"
        }

        companion object {
            /**
             * One string feeds both the shader source and the uniform lookup, so the two cannot
             * disagree.
             */
            val UNIFORM_AMOUNT = "amount"
        }
    }
}
