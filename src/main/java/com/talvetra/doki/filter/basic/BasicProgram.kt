/*
 * Base OpenGL ES 2.0 program that generates a vertex shader with one attribute/varying pair per
 * texture-coordinate set. On the first drawFrame it compiles that shader with a subclass fragment
 * shader, then draws from the registered coordinate arrays and textures. coords[0] holds 2D vertex
 * positions, coords[i + 1] holds the i-th texture-coordinate set, and textures[i] is bound to
 * uniform inputImageTexture{i}. drawFrame needs a current GL context. destroy deletes the program
 * and clears initialized, so the next drawFrame recompiles it. A size set through setRenderSize
 * locks out later width and height assignments.
 */
package com.talvetra.doki.filter.basic

import android.opengl.GLES20
import com.talvetra.doki.media.utils.OpenGLUtils
import java.nio.FloatBuffer

abstract class BasicProgram(numTextures: Int, numCoords: Int) : AbsBasicProgram{

    companion object{
        val ATTRIBUTE_POSITION = "position"
        val ATTRIBUTE_TEXCOORD = "inputTextureCoordinate"
        val VARYING_TEXCOORD = "textureCoordinate"
        val UNIFORM_TEXTUREBASE = "inputImageTexture"
    }


    /**
     * Sized by numCoords; its length decides how many coordinate attributes the shader declares
     * and binds.
     */
    var texCoordHandles: IntArray = IntArray(numCoords)
    protected var programHandle = 0
    protected var positionHandle = 0

    /**
     * One sampler uniform location per texture unit, filled in initShaderHandles.
     */
    var textureHandles: IntArray
    var textures: ArrayList<Int> = ArrayList(numTextures)
    var coords: ArrayList<FloatArray> = ArrayList(numCoords)

    var vertexCount = 0

    protected var mWidth = 0
    protected var mHeight = 0
    /**
     * Once setRenderSize has run, the width and height setters are ignored.
     */
    protected var customSizeSet = false
    var type = GLES20.GL_TRIANGLES
        protected set
    protected var mNumTexture = 0
    protected var mNumCoord = 0
    var texture_in = 0
    var texture_origin = 0
    var needOriginTexture = false
    protected var initialized = false
    protected var sizeChanged = false
    protected var subSizeChanged = false
    protected var mBufferVex: FloatBuffer? = null
    protected var mBufferTex: Array<FloatBuffer?>? = null


    init {
        mNumTexture = numTextures
        mNumCoord = numCoords
        textureHandles = IntArray(numTextures)

        mBufferTex = arrayOfNulls(numCoords)
    }

    override var width: Int
        get() = mWidth
        set(value) {
            // Outside a custom size, sizeChanged is set only when the value actually differs.
            if (!customSizeSet && mWidth != value) {
                mWidth = value
                sizeChanged = true
            }
        }

    override var height: Int
        get() = mHeight
        set(value) {
            if (!customSizeSet && mHeight != value) {
                mHeight = value
                sizeChanged = true
            }
        }

    fun setDrawType(type:Int){
        this.type = type
    }


    override fun setRenderSize(width: Int, height: Int) {
        // width and height are swapped when stored
        val newWidth = height
        val newHeight = width

        // The first call always sets sizeChanged; later calls set it only if the swapped pair
        // differs. For example, setRenderSize(720, 1280) stores mWidth 1280 and mHeight 720.
        if (customSizeSet) {
            if (mWidth != newWidth || mHeight != newHeight) {
                sizeChanged = true
            }
        } else {
            sizeChanged = true
        }
        mWidth = newWidth
        mHeight = newHeight
        customSizeSet = true
    }

    override fun drawFrame() {
        // The program is compiled here rather than in the constructor, so construction makes no GL
        // calls.
        if (!initialized) {
            initWithGLContext()
            initialized = true
        }

        drawSub()
    }

    override fun destroy() {
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle)
            programHandle = 0
        }

        positionHandle = 0
        coords.clear()

        val size = textures.size
        for (i in 0 until size) {
            // A texture is deleted only if it is not texture_in and texture_origin is 0; while
            // texture_origin is nonzero, no texture is deleted here.
            if (texture_in != textures[i] && textures[i] != texture_origin && texture_origin == 0) {
                GLES20.glDeleteTextures(1, intArrayOf(textures[i]), 0)
                textures[i] = 0
            }
        }
        textures.clear()
        // Makes the next drawFrame rebuild the program.
        initialized = false
    }



    private fun attributeCoord(): String {
        val temp = StringBuilder()
        val length = texCoordHandles.size
        for (i in 0 until length) {
            // With two coordinate sets this emits inputTextureCoordinate0/textureCoordinate0 and
            // inputTextureCoordinate1/textureCoordinate1.
            temp.append("attribute vec2 " + ATTRIBUTE_TEXCOORD + i + ";\n")
            temp.append("varying vec2 " + VARYING_TEXCOORD + i + ";\n")
        }
        return temp.toString()
    }

    private fun setVaryCoord(): String {
        val temp = StringBuilder()
        val length = texCoordHandles.size
        for (i in 0 until length) {
            temp.append(
                    "  " + VARYING_TEXCOORD + i + " = " + ATTRIBUTE_TEXCOORD + i + ";\n")
        }
        return temp.toString()
    }



    /**
     * Each texture coordinate passes straight to its varying and position is used unchanged as
     * gl_Position. The fragment shader reads textureCoordinate{i} and samples
     * inputImageTexture{i}.
     */
    protected open fun getSubVertexShader() =
            "attribute vec4 " + ATTRIBUTE_POSITION + ";\n" +
                    attributeCoord() +
                    "void main() {\n" +
                    setVaryCoord() +
                    "   gl_Position = " + ATTRIBUTE_POSITION + ";\n" +
                    "}\n"

    protected abstract fun getSubFrameShader():String


    protected open fun bindShaderAttributes() {
        // Location 0 is bound to position, and coordinate set i is bound to location i + 1.
        GLES20.glBindAttribLocation(programHandle, 0, ATTRIBUTE_POSITION)

        val length = texCoordHandles.size
        for (i in 0 until length) {
            GLES20.glBindAttribLocation(programHandle, i + 1, ATTRIBUTE_TEXCOORD + i)
        }
    }

    protected open fun initShaderHandles() {
        positionHandle = GLES20.glGetAttribLocation(programHandle, ATTRIBUTE_POSITION)

        val length = textureHandles.size
        for (i in 0 until length) {
            // A name the shader does not use yields -1.
            textureHandles[i] = GLES20.glGetUniformLocation(programHandle,
                    UNIFORM_TEXTUREBASE + i)
        }

        val length1 = texCoordHandles.size
        for (i in 0 until length1) {
            texCoordHandles[i] = GLES20.glGetAttribLocation(programHandle, ATTRIBUTE_TEXCOORD + i)
        }
    }

    protected fun initWithGLContext() {
        programHandle = OpenGLUtils.createProgram(getSubVertexShader(),
                getSubFrameShader())

        bindShaderAttributes()
        initShaderHandles()
    }

    fun clearTris() {
        coords.clear()
    }

    /**
     * contains compares FloatArray by reference, so an equal but distinct copy is added again.
     */
    fun registerTriLocation(array: FloatArray) {
        if (!coords.contains(array)) {
            coords.add(array)
        }
    }

    fun registerTriLocation(array: FloatArray, index: Int) {
        if (coords.contains(array)) {
            coords.remove(array)
        }
        // Removing before inserting moves an existing array; index must lie in 0..size after the
        // removal, or add throws.
        coords.add(index, array)
    }

    fun clearTextures() {
        textures.clear()
    }

    fun registerTextureLocation(texture: Int) {
        if (!textures.contains(texture)) {
            textures.add(texture)
        }
    }

    fun registerTextureLocation(texture: Int, index: Int) {
        if (textures.contains(texture)) {
            textures.remove(texture)
        }
        textures.add(index, texture)
    }

    fun clear() {
        // Uses the stored size, which after setRenderSize is the swapped pair.
        GLES20.glViewport(0, 0, width, height)
        GLES20.glClearColor(0f, 0f, 0f, 0f)

        GLES20.glClear(
                GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
    }

    protected open fun drawSub() {

        if (!isDrawable()){
            return
        }

        GLES20.glUseProgram(programHandle)

        passShaderDrawParams()

        passShaderValues()

        // type defaults to GL_TRIANGLES; vertexCount was just computed in passShaderValues.
        GLES20.glDrawArrays(type, 0, vertexCount)


        disableDrawArray()
    }

    override fun isDrawable(): Boolean {
        return true
    }

    protected open fun initCoord() {

        // coords must hold the position array plus one array per coordinate set; with fewer
        // entries, coords[i + 1] throws.
        val vexCoords = coords[0]

        mBufferVex = OpenGLUtils.updateFloatBuffer(mBufferVex, vexCoords)
        // Each vertex is read as two floats.
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, mBufferVex)
        GLES20.glEnableVertexAttribArray(positionHandle)

        for (i in mBufferTex!!.indices) {
            val textCoord = coords[i + 1]
            mBufferTex!![i] = OpenGLUtils.updateFloatBuffer(mBufferTex!![i], textCoord)
            GLES20.glVertexAttribPointer(texCoordHandles[i], 2, GLES20.GL_FLOAT, false, 0,
                    mBufferTex!![i]!!)
            GLES20.glEnableVertexAttribArray(texCoordHandles[i])
        }
    }

    
    protected open fun passShaderValues() {
        // Positions are x,y pairs, so a 12-float coords[0] gives 6 vertices.
        vertexCount = if (coords.isNotEmpty()) coords[0].size / 2 else 0
        if (coords.isNotEmpty()) {
            initCoord()
        }

        // Texture i goes to unit i and textureHandles[i], so registering more textures than
        // numTextures throws.
        if (textures.isNotEmpty()) {
            val size = textures.size
            for (i in 0 until size) {
                val tex = textureHandles[i]
                OpenGLUtils.bindTexture(i, tex, textures[i])
            }
        }

    }

    /**
     * Empty hook that runs after glUseProgram and before geometry and textures are passed, so
     * subclasses can set extra uniforms here.
     */
    open fun passShaderDrawParams() {

    }

    
    protected open fun disableDrawArray() {
        GLES20.glDisableVertexAttribArray(positionHandle)

        val length = texCoordHandles.size
        for (i in 0 until length) {
            // Skips -1, the location of an absent attribute, and 0, which bindShaderAttributes
            // gives to position.
            if (texCoordHandles[i] > 0) {
                GLES20.glDisableVertexAttribArray(texCoordHandles[i])
            }
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    }


}
