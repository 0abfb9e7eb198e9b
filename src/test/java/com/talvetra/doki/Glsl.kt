/*
 * Links every shader program GLRecorder saw through the glslangValidator command-line tool and
 * fails the test if any program does not compile or link. Each shader's recorded source is written
 * to a temporary file, the validator links each program's files together, and the sources and tool
 * output of every failing program are gathered into one assertion message.
 */
package com.talvetra.doki

import android.opengl.GLES20
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertTrue

/** Compiles and links, with glslangValidator, every program whose shader text GLRecorder saw. */
object Glsl {
    fun assertProgramsValid(): Int {
        val dir = Files.createTempDirectory("glsl").toFile()
        val errors = StringBuilder()
        var programs = 0
        for ((program, shaders) in GLRecorder.programShaders) {
            val files = shaders.mapNotNull { shader ->
                val source = GLRecorder.shaderSources[shader] ?: return@mapNotNull null
                // The validator reads the stage from the extension, and any type other than vertex
                // is written as fragment.
                val ext = if (GLRecorder.shaderTypes[shader] == GLES20.GL_VERTEX_SHADER) "vert" else "frag"
                File(dir, "p$program-$shader.$ext").apply {
                    // A source without its own version line gets "#version 100" in front, so it is
                    // checked as GLSL ES 1.00.
                    writeText(if (source.trimStart().startsWith("#version")) source else "#version 100\n$source")
                }
            }
            // A program with fewer than two recorded sources can't be linked as a pair, so it is
            // skipped and not counted.
            if (files.size < 2) continue
            programs++
            val process = ProcessBuilder(listOf("glslangValidator", "-l") + files.map { it.path })
                .redirectErrorStream(true).start()
            val out = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) {
                errors.append(files.joinToString("\n") { it.readText() }).append("\n").append(out).append("\n")
            }
        }
        dir.deleteRecursively()
        assertTrue(errors.toString(), errors.isEmpty())
        return programs
    }
}
