// Stand-in for the outside GL filter pipeline's TwoPassMultiPixelFilter: runs the shaders twice, first along x, then along y.
package project.android.imageprocessing.filter;

import android.opengl.GLES20;

import project.android.imageprocessing.GLFrameBuffer;

public class TwoPassMultiPixelFilter extends BasicFilter {
    private int texelWidthHandle;
    private int texelHeightHandle;
    private boolean secondPass = false;
    private GLFrameBuffer firstPassBuffer;
    private int firstPassWidth;
    private int firstPassHeight;

    public TwoPassMultiPixelFilter() {
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        texelWidthHandle = GLES20.glGetUniformLocation(programHandle, "texelWidthOffset");
        texelHeightHandle = GLES20.glGetUniformLocation(programHandle, "texelHeightOffset");
    }

    /** The first pass steps (1/width, 0), the second (0, 1/height). */
    @Override
    protected void passShaderValues() {
        super.passShaderValues();
        GLES20.glUniform1f(texelWidthHandle, secondPass ? 0f : 1f / width);
        GLES20.glUniform1f(texelHeightHandle, secondPass ? 1f / height : 0f);
    }

    /** Pass one draws texture_in into a buffer of its own; pass two draws that into glFrameBuffer. */
    @Override
    protected void drawSub() {
        if (firstPassBuffer == null || firstPassBuffer.frameBuffer == null
                || firstPassWidth != width || firstPassHeight != height) {
            if (firstPassBuffer != null) {
                firstPassBuffer.destoryBuffer();
            }
            firstPassBuffer = new GLFrameBuffer(width, height);
            firstPassBuffer.activityFrameBuffer(width, height);
            firstPassWidth = width;
            firstPassHeight = height;
        }
        int input = texture_in;

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, firstPassBuffer.frameBuffer[0]);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        secondPass = false;
        super.drawSub();

        if (glFrameBuffer != null && glFrameBuffer.frameBuffer != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, glFrameBuffer.frameBuffer[0]);
        }
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        texture_in = firstPassBuffer.texture_out[0];
        secondPass = true;
        super.drawSub();

        texture_in = input;
        secondPass = false;
    }

    @Override
    public void destroy() {
        super.destroy();
        if (firstPassBuffer != null) {
            firstPassBuffer.destoryBuffer();
            firstPassBuffer = null;
        }
    }
}
