/*
 * Copies the input texture unchanged onto a full-screen quad, registering the fixed corners,
 * matching texture coordinates and the input texture on every pass.
 */
package com.talvetra.doki.filter.program

import com.talvetra.doki.filter.basic.BasicProgram

class NormalOverlayProgram : BasicProgram(1, 1) {

    /**
     * Corners run bottom-left, bottom-right, top-left, top-right. textureCoord pairs up with these
     * corner for corner, so texture (0,0) lands at clip (-1,-1) with no flip.
     */
    val vertexCoord = floatArrayOf(-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f)
    val textureCoord = floatArrayOf(0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f)

    override fun getSubFrameShader(): String {
        val builder = StringBuilder()
        builder.append("precision highp float;\n")
        builder.append("uniform sampler2D ").append(UNIFORM_TEXTUREBASE).append(0).append(";\n")
        builder.append("varying vec2 ").append(VARYING_TEXCOORD).append(0).append(";\n")
        builder.append("void main() {\n")
        builder.append("    vec4 color = texture2D(").append(UNIFORM_TEXTUREBASE).append(0).append(", ").append(VARYING_TEXCOORD).append(0).append(");\n")
        builder.append("    gl_FragColor = color;\n")
        builder.append("}")
        return builder.toString()
    }

    override fun passShaderDrawParams() {
        super.passShaderDrawParams()
        clearTris()
        registerTriLocation(vertexCoord)
        registerTriLocation(textureCoord)
        clearTextures()
        registerTextureLocation(texture_in)
    }
}
