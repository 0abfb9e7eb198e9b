/*
 * Draws a list of drawing programs on top of a base filter pass each frame. Other threads add,
 * replace or clear programs; programs that are cleared are queued and destroyed on the GL thread
 * at the next drawSub. Each frame, drawSub copies the list and lets adjustDrawProgram expand
 * groups or let a subclass reorder the copy. It then either draws the base pass and every program
 * from the same input, or, in chain mode, routes each drawable program through two cached frame
 * buffers. prepareProgram gives each program the size, its input texture, the untouched frame when
 * the program asks for it, and any uniforms from the subclass.
 */
package com.talvetra.doki.filter.basic

import android.opengl.GLES20
import project.android.imageprocessing.GLFrameBuffer
import project.android.imageprocessing.filter.BasicFilter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Draws its input, then its programs over it.
 *
 * With chain false every program reads this filter's input and draws over the base pass in the
 * output, which suits programs that do not overlap (one per face or per eye). With chain true each
 * program reads the result of the one before: the programs ping-pong between two frame buffers
 * and the last result is copied into the output.
 */
open class BasicProgramFilter(private val chain: Boolean = false) : BasicFilter() {

    /**
     * Replaced from the thread that sets the face parameter while the GL thread draws, so it is
     * copy-on-write.
     */
    protected val programs: MutableList<AbsBasicProgram> = CopyOnWriteArrayList()

    /**
     * Programs removed by clearProgram. They are destroyed at the next draw, on the GL thread.
     */
    private val destroyPrograms: MutableList<AbsBasicProgram> = CopyOnWriteArrayList()

    /**
     * The chain buffers are kept together with the size they were built for, so they are reused
     * until width or height changes.
     */
    private var chainFrameBuffers: Array<GLFrameBuffer>? = null
    private var chainWidth = 0
    private var chainHeight = 0

    fun addProgram(program: AbsBasicProgram) {
        // A program that is already present is ignored; setPrograms below does no such check.
        if (!programs.contains(program)) {
            programs.add(program)
        }
    }

    fun clearProgram() {
        // Cleared programs are not destroyed here, because this may run off the GL thread; drawSub
        // or destroy frees them later.
        destroyPrograms.addAll(programs)
        programs.clear()
    }

    fun setPrograms(programs: List<AbsBasicProgram>) {
        this.programs.clear()
        this.programs.addAll(programs)
    }

    /**
     * When false the filter passes its input through and no program is drawn.
     */
    open fun isDrawProgram(): Boolean = true

    /**
     * Gets a copy of programs before each frame and may reorder, repeat or drop entries. The base
     * replaces each group by its children, or drops it when it has nothing to draw.
     */
    open fun adjustDrawProgram(drawlist: MutableList<AbsBasicProgram>) {
        // A list of A, a group holding B and C, and an empty group becomes A, B, C. Only one level
        // is expanded, so a group nested inside a group stays as a single entry.
        val adjusted = ArrayList<AbsBasicProgram>()
        for (program in drawlist) {
            if (program is MetaDataGroupProgram) {
                if (program.isDrawable()) {
                    adjusted.addAll(program.programs)
                }
            } else {
                adjusted.add(program)
            }
        }
        drawlist.clear()
        drawlist.addAll(adjusted)
    }

    /**
     * Called for each BasicProgram of the adjusted list just before it draws; index is its
     * position in that list.
     */
    open fun programPassShaderValues(program: BasicProgram, index: Int) {
    }

    override fun drawSub() {
        // Removed programs are freed even on frames that skip the programs.
        destroyRemovedPrograms()
        if (!isDrawProgram()) {
            super.drawSub()
            return
        }

        // The subclass works on a copy, so changes it makes never reach the shared list.
        val drawList: MutableList<AbsBasicProgram> = ArrayList(programs)
        adjustDrawProgram(drawList)

        // A chain with nothing to draw falls back to the base pass alone, the same as the
        // non-chain path.
        if (chain && drawList.isNotEmpty()) {
            drawChain(drawList)
        } else {
            super.drawSub()
            // Every program reads texture_in and draws into the output that the base pass just
            // filled.
            drawList.forEachIndexed { index, program ->
                prepareProgram(program, texture_in, index)
                program.drawFrame()
            }
        }
    }

    /**
     * Each program draws over a copy of the current image in one of two frame buffers, whose
     * texture then becomes the current image. The last one is copied into the output.
     */
    private fun drawChain(drawList: List<AbsBasicProgram>) {
        val frameBuffers = getChainFrameBuffers()
        // target alternates 0, 1, 0 for each program that draws, so a program always reads the
        // buffer it is not writing. Three drawable programs write buffers 0, 1, 0, and the third
        // reads buffer 1.
        var current = texture_in
        var target = 0
        drawList.forEachIndexed { index, program ->
            prepareProgram(program, current, index)
            // A program with nothing to draw would only cost a copy.
            if (!program.isDrawable()) {
                return@forEachIndexed
            }
            val frameBuffer = frameBuffers[target]
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.frameBuffer[0])
            // The previous image is copied in first, because a program may draw only part of the
            // frame, such as a face mesh, and the rest must still show the earlier result.
            copyTexture(current)
            program.drawFrame()
            current = frameBuffer.texture_out[0]
            target = 1 - target
        }
        // If no program drew, current is still texture_in, so the output is a plain copy of the
        // input.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, glFrameBuffer!!.frameBuffer[0])
        copyTexture(current)
    }

    /**
     * Width and height are set as properties, not with setRenderSize, which swaps them.
     */
    private fun prepareProgram(program: AbsBasicProgram, texture: Int, index: Int) {
        program.width = width
        program.height = height
        if (program is BasicProgram) {
            program.texture_in = texture
            // The origin is the frame before any program drew on it.
            if (program.needOriginTexture) {
                // For example, the second program in a chain still receives the frame from before
                // the first program drew.
                program.texture_origin = texture_in
            }
            programPassShaderValues(program, index)
        }
    }

    /**
     * Draws texture full-screen into the bound frame buffer with this filter's own pass.
     */
    private fun copyTexture(texture: Int) {
        // texture_in is swapped only for the base pass and then restored, so later programs and
        // the origin texture still see the real input.
        val input = texture_in
        texture_in = texture
        GLES20.glViewport(0, 0, width, height)
        super.drawSub()
        texture_in = input
    }

    /**
     * The two buffers are rebuilt when the size changes.
     */
    private fun getChainFrameBuffers(): Array<GLFrameBuffer> {
        val current = chainFrameBuffers
        if (current != null && chainWidth == width && chainHeight == height) {
            return current
        }
        releaseChainFrameBuffers()
        val frameBuffers = Array(2) {
            GLFrameBuffer(width, height).apply { activityFrameBuffer(width, height) }
        }
        chainFrameBuffers = frameBuffers
        chainWidth = width
        chainHeight = height
        return frameBuffers
    }

    private fun releaseChainFrameBuffers() {
        chainFrameBuffers?.forEach { it.destoryBuffer() }
        chainFrameBuffers = null
    }

    private fun destroyRemovedPrograms() {
        for (program in destroyPrograms) {
            program.destroy()
            // The copy-on-write iterator walks a snapshot, so removing entries inside the loop
            // does not disturb it.
            destroyPrograms.remove(program)
        }
    }

    override fun destroy() {
        super.destroy()
        destroyRemovedPrograms()
        // The programs stay in the list and set themselves up again if drawn later.
        programs.forEach { it.destroy() }
        // The chain buffers are also rebuilt on demand by getChainFrameBuffers if the filter draws
        // again.
        releaseChainFrameBuffers()
    }
}
