/*
 * Builds a two-input GPU pass that smooths colour along a line. For each pixel it steps thirteen
 * times each way along a direction decoded from the second texture and rotated a quarter turn. It
 * averages the first texture's colours there, weighting each sample by its distance and by how
 * close its colour is to the centre's. Colours far from the centre colour add almost nothing, so
 * edges crossing the line stay sharp. The one-texel step is looked up in initShaderHandles and
 * uploaded from the current size in passShaderValues; the shader needs it to turn the direction
 * into texture coordinates.
 */
package com.talvetra.doki.filter.comit

import android.opengl.GLES20

import project.android.imageprocessing.filter.MultiInputFilter

/**
 * Takes two inputs: inputImageTexture0 supplies colour and alpha, and inputImageTexture1 supplies
 * only the encoded direction in its y and z channels.
 */
class ComicCombineFilter : MultiInputFilter(2) {

    /**
     * Must equal the uniform name in the shader string, or the location is -1 and the glUniform2f
     * call has no effect.
     */
    private val KEY_ONE_O_SIZE = "one_o_size"
    /**
     * Location of one_o_size; it is only meaningful after initShaderHandles has run.
     */
    private var mOneOSizeHandle = 0

    override fun initShaderHandles() {
        // The base handles are set up first, so programHandle is the linked program when the extra
        // lookup runs.
        super.initShaderHandles()

        // Looked up once rather than on every pass, because a uniform location does not change
        // while the program stays linked.
        mOneOSizeHandle = GLES20.glGetUniformLocation(programHandle, KEY_ONE_O_SIZE)
    }

    /**
     * Recomputes the step from width and height on every call, so a size change takes effect on
     * the next call without a new lookup.
     */
    override fun passShaderValues() {
        super.passShaderValues()

        // Reciprocal width and height make one unit of the decoded direction equal one pixel. A
        // 1080×1920 input gives (0.000926, 0.000521), so the thirteenth step lands at most 13
        // pixels per axis from the centre.
        GLES20.glUniform2f(mOneOSizeHandle, 1f / width, 1f / height)
    }

    /**
     * The e1–e13 constants fall from about 0.99 to 0.14, so nearer steps count more. colorCoeff is
     * negative, which gives an identical sample a colour weight of 1 that shrinks toward 0 as the
     * difference grows. The loop is written out as 13 repeated blocks, so changing the step count
     * means adding or removing a whole block together with its constant.
     */
    override fun getFragmentShader(): String {

        // gradient.zy with the (1,−1) flip turns the stored (y,z) pair into (z,−y), a quarter-turn
        // rotation scaled to one texel. Step k samples at ±k steps and weights each sample by
        // e_k·exp(colorCoeff·|sample − centre|²). The centre has weight 1 and every added term is
        // positive, so norm stays ≥ 1 and acc/norm is a weighted mean. Example: a per-channel
        // difference of 0.1 gives |d|² = 0.03 and exp(−1.275) ≈ 0.28; a difference of 0.3 gives
        // about 0.00001. Alpha comes from the centre texel.
        return "precision highp float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "uniform sampler2D inputImageTexture1;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform vec2 one_o_size;\n" +
                "void main() {\n" +
                "    const float e1 = 0.988271401356241;\n" +
                "    const float e2 = 0.953904530959261;\n" +
                "    const float e3 = 0.899261605216507;\n" +
                "    const float e4 = 0.827979618991254;\n" +
                "    const float e5 = 0.744570281260627;\n" +
                "    const float e6 = 0.653949489164821;\n" +
                "    const float e7 = 0.560964228020487;\n" +
                "    const float e8 = 0.469979144541389;\n" +
                "    const float e9 = 0.384569166460331;\n" +
                "    const float e10 = 0.307342621490961;\n" +
                "    const float e11 = 0.239896315301889;\n" +
                "    const float e12 = 0.182884466374303;\n" +
                "    const float e13 = 0.136170338566515;\n" +
                "    const float colorCoeff = -42.504097990103618;\n" +
                "    vec2 textureCoordinate = textureCoordinate;\n" +
                "    vec2 gradient = texture2D(inputImageTexture1, textureCoordinate).zy;\n" +
                "    gradient = (gradient * 2.0 - 1.0) * vec2(1.0, -1.0) * one_o_size;\n" +
                "    vec4 texel = texture2D(inputImageTexture0, textureCoordinate);\n" +
                "    vec3 current = texel.rgb;\n" +
                "    vec3 acc = current;\n" +
                "    vec2 gradientAcc = gradient;\n" +
                "    vec3 rightCur;\n" +
                "    vec3 leftCur;\n" +
                "    float norm = 1.0;\n" +
                "    vec3 right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;\n" +
                "    vec3 left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;\n" +
                "    rightCur = right - current;\n" +
                "    leftCur = left - current;\n" +
                "    float coeffr = exp(dot(rightCur, rightCur) * colorCoeff);\n" +
                "    float coeffl = exp(dot(leftCur, leftCur) * colorCoeff);\n" +
                "    norm += e1 * (coeffr + coeffl);\n" +
                "    acc += e1 * (coeffr * right + coeffl * left);\n" +
                "    gradientAcc += gradient;\n" +
                "    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;\n" +
                "    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;\n" +
                "    rightCur = right - current;\n" +
                "    leftCur = left - current;\n" +
                "    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);\n" +
                "    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);\n" +
                "    norm += e2 * (coeffr + coeffl);\n" +
                "    acc += e2 * (coeffr * right + coeffl * left);\n" +
                "    gradientAcc += gradient;\n" +
                "    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;\n" +
                "    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;\n" +
                "    rightCur = right - current;\n" +
                "    leftCur = left - current;\n" +
                "    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);\n" +
                "    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);\n" +
                "    norm += e3 * (coeffr + coeffl);\n" +
                "    acc += e3 * (coeffr * right + coeffl * left);\n" +
                "    gradientAcc += gradient;\n" +
                "    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;\n" +
                "    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;\n" +
                "    rightCur = right - current;\n" +
                "    leftCur = left - current;\n" +
                "    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);\n" +
                "    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);\n" +
                "    norm += e4 * (coeffr + coeffl);\n" +
                "    acc += e4 * (coeffr * right + coeffl * left);\n" +
                "    gradientAcc += gradient;\n" +
                "    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;\n" +
                "    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;\n" +
                "    rightCur = right - current;\n" +
                "    leftCur = left - current;\n" +
                "    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);\n" +
                "    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);\n" +
                "    norm += e5 * (coeffr + coeffl);\n" +
                "    acc += e5 * (coeffr * right + coeffl * left);\n" +
                "    gradientAcc += gradient;\n" +
                "    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;\n" +
                "    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;\n" +
                "    rightCur = right - current;\n" +
                "    leftCur = left - current;\n" +
                "    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);\n" +
                "    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);\n" +
                "    norm += e6 * (coeffr + coeffl);\n" +
                "    acc += e6 * (coeffr * right + coeffl * left);\n" +
                "    gradientAcc += gradient;\n" +
                "    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;\n" +
                "    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;\n" +
                "    rightCur = right - current;\n" +
                "    leftCur = left - current;\n" +
                "    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);\n" +
                "    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);\n" +
                "    norm += e7 * (coeffr + coeffl);\n" +
                "    acc += e7 * (coeffr * right + coeffl * left);\n" +
                "    gradientAcc += gradient;\n" +
                "    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;\n" +
                "    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;\n" +
                "    rightCur = right - current;\n" +
                "    leftCur = left - current;\n" +
                "    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);\n" +
                "    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);\n" +
                "    norm += e8 * (coeffr + coeffl);\n" +
                "    acc += e8 * (coeffr * right + coeffl * left);\n" +
                "    gradientAcc += gradient;\n" +
                "    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;\n" +
                "    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;\n" +
                "    rightCur = right - current;\n" +
                "    leftCur = left - current;\n" +
                "    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);\n" +
                "    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);\n" +
                "    norm += e9 * (coeffr + coeffl);\n" +
                "    acc += e9 * (coeffr * right + coeffl * left);\n" +
                "    gradientAcc += gradient;\n" +
                "    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;\n" +
                "    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;\n" +
                "    rightCur = right - current;\n" +
                "    leftCur = left - current;\n" +
                "    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);\n" +
                "    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);\n" +
                "    norm += e10 * (coeffr + coeffl);\n" +
                "    acc += e10 * (coeffr * right + coeffl * left);\n" +
                "    gradientAcc += gradient;\n" +
                "    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;\n" +
                "    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;\n" +
                "    rightCur = right - current;\n" +
                "    leftCur = left - current;\n" +
                "    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);\n" +
                "    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);\n" +
                "    norm += e11 * (coeffr + coeffl);\n" +
                "    acc += e11 * (coeffr * right + coeffl * left);\n" +
                "    gradientAcc += gradient;\n" +
                "    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;\n" +
                "    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;\n" +
                "    rightCur = right - current;\n" +
                "    leftCur = left - current;\n" +
                "    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);\n" +
                "    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);\n" +
                "    norm += e12 * (coeffr + coeffl);\n" +
                "    acc += e12 * (coeffr * right + coeffl * left);\n" +
                "    gradientAcc += gradient;\n" +
                "    right = texture2D(inputImageTexture0, gradientAcc + textureCoordinate).rgb;\n" +
                "    left = texture2D(inputImageTexture0, textureCoordinate - gradientAcc).rgb;\n" +
                "    rightCur = right - current;\n" +
                "    leftCur = left - current;\n" +
                "    coeffr = exp(dot(rightCur, rightCur) * colorCoeff);\n" +
                "    coeffl = exp(dot(leftCur, leftCur) * colorCoeff);\n" +
                "    norm += e13 * (coeffr + coeffl);\n" +
                "    acc += e13 * (coeffr * right + coeffl * left);\n" +
                "    gl_FragColor = vec4(acc / norm, texel.a);\n" +
                "}\n"
    }
}
