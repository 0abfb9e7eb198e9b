/*
 * Redraws the input texture over the face triangles with alpha forced to 1. Positions and texture
 * coordinates come from faceArray137[0] and [1] of the current face parameter. Until one is set,
 * isDrawable stays false.
 */
package com.talvetra.doki.filter.program

import com.talvetra.doki.filter.basic.BasicProgram
import com.talvetra.doki.filter.basic.SingleFaceParameterInterface
import com.talvetra.doki.media.entity.FaceParameter

class PupilImageRenderRestoreProgram : BasicProgram(1, 1), SingleFaceParameterInterface {

    private var mFaceParameter: FaceParameter? = null


    override fun setFaceParameter(faceParameter: FaceParameter) {
        this.mFaceParameter = faceParameter
    }

    override fun isDrawable(): Boolean = mFaceParameter != null

    override fun getSubFrameShader(): String {
        return "precision highp float;\n" +
                "uniform sampler2D " + BasicProgram.UNIFORM_TEXTUREBASE + 0 + ";\n" +
                "varying vec2 " + VARYING_TEXCOORD + 0 + ";\n" +
                "void main() {\n" +
                "    vec4 result = texture2D(" + BasicProgram.UNIFORM_TEXTUREBASE + 0 + ", " + VARYING_TEXCOORD + 0 + ");\n" +
                "    result.a = 1.0;\n" +
                "    gl_FragColor = result;\n" +
                "}\n"
    }

    /**
     * If faceArray137 is null, no clear happens, so the previous pass's coordinates and texture
     * stay registered. The `!!` relies on isDrawable having been checked first.
     */
    override fun passShaderDrawParams() {
        super.passShaderDrawParams()
        val faceArray = mFaceParameter!!.faceArray137
        if(faceArray != null){
            clearTris()
            registerTriLocation(faceArray[0])
            registerTriLocation(faceArray[1])

            clearTextures()
            registerTextureLocation(texture_in)
        }

    }



}
