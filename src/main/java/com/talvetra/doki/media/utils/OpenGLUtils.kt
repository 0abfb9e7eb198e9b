/*
 * Helpers for GL work on the current context: building a program from two shader sources,
 * refilling direct buffers for vertex data, and binding a texture to a sampler unit. createProgram
 * calls loadShader for each stage and deletes every object it made when any step fails, so a 0
 * result leaves nothing behind.
 */
package com.talvetra.doki.media.utils

import android.opengl.GLES20
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer

object OpenGLUtils {

    private const val TAG = "OpenGLUtils"

    /**
     * Compiles both shaders and links them. Returns the program id, or 0 if a step fails. Must run
     * on the GL thread.
     */
    fun createProgram(vertexShader: String, fragmentShader: String): Int {
        val vertex = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader)
        if (vertex == 0) {
            return 0
        }
        val fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader)
        if (fragment == 0) {
            // The vertex shader has already compiled, so it is deleted here or it would be lost
            // once 0 is returned.
            GLES20.glDeleteShader(vertex)
            return 0
        }
        var program = GLES20.glCreateProgram()
        if (program != 0) {
            GLES20.glAttachShader(program, vertex)
            GLES20.glAttachShader(program, fragment)
            GLES20.glLinkProgram(program)
            // The driver always writes the status; only a reported failure counts.
            val linked = intArrayOf(GLES20.GL_TRUE)
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
            if (linked[0] == GLES20.GL_FALSE) {
                Log.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program))
                GLES20.glDeleteProgram(program)
                program = 0
            }
        }
        // The linked program keeps what it needs; the shader objects are no longer used.
        GLES20.glDeleteShader(vertex)
        // This also runs when glCreateProgram gave 0, so the shaders are freed on that path as
        // well.
        GLES20.glDeleteShader(fragment)
        return program
    }

    private fun loadShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        if (shader == 0) {
            return 0
        }
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compiled = intArrayOf(GLES20.GL_TRUE)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        if (compiled[0] == GLES20.GL_FALSE) {
            // The log is read before the delete, since it belongs to the shader object.
            Log.e(TAG, "compile failed: " + GLES20.glGetShaderInfoLog(shader))
            GLES20.glDeleteShader(shader)
            return 0
        }
        return shader
    }

    /**
     * Reuses buffer when it can hold the array, otherwise allocates a direct native-order one.
     * The result holds exactly the array, read from position 0.
     */
    fun updateFloatBuffer(buffer: FloatBuffer?, array: FloatArray): FloatBuffer {
        val result = if (buffer == null || buffer.capacity() < array.size) {
            // GLES20's Buffer calls need direct, native-order memory; at 4 bytes per float, 8
            // floats take 32 bytes.
            ByteBuffer.allocateDirect(array.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        } else {
            buffer
        }
        // The returned buffer may be a new object, so callers must store it in place of the one
        // they passed.
        result.clear()
        result.put(array)
        result.flip()
        return result
    }

    /**
     * The ShortBuffer twin of updateFloatBuffer.
     */
    fun updateShortBuffer(buffer: ShortBuffer?, array: ShortArray): ShortBuffer {
        val result = if (buffer == null || buffer.capacity() < array.size) {
            ByteBuffer.allocateDirect(array.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        } else {
            buffer
        }
        result.clear()
        result.put(array)
        result.flip()
        return result
    }

    /**
     * Binds texture to unit GL_TEXTURE0 + unit and points the sampler uniform at that unit.
     */
    fun bindTexture(unit: Int, uniform: Int, texture: Int) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
        // The uniform takes the unit index, not GL_TEXTURE0 + unit, and it applies to the program
        // in use, so glUseProgram must come first.
        GLES20.glUniform1i(uniform, unit)
    }
}
