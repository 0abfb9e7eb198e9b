/*
 * Draws every registered position as a 5-pixel opaque red point, sampling no texture.
 */
package com.talvetra.doki.filter.program

import android.opengl.GLES20

import com.talvetra.doki.filter.basic.BasicProgram

/**
 * Program that draws points in red
 */
class PointProgram : BasicProgram(0, 1) {

    /**
     * GL_POINTS turns each vertex into one point, sized by gl_PointSize in the vertex shader.
     */
    init {
        setDrawType(GLES20.GL_POINTS)
    }


    override fun getSubFrameShader(): String {
        return "precision mediump float;\n" +
                "void main(){\n" +
                "   gl_FragColor = vec4(1.0, 0.0, 0.0, 1.0);\n" +
                "}\n"
    }

    override fun getSubVertexShader(): String {
        return "attribute vec4 " + ATTRIBUTE_POSITION + ";\n" +
                "void main() {\n" +
                "   gl_PointSize = 5.0;\n" +
                "   gl_Position = " + ATTRIBUTE_POSITION + ";\n" +
                "}\n"
    }
}
