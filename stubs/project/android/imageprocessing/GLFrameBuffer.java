// Stand-in for the outside GL filter pipeline's GLFrameBuffer: an FBO with one RGBA colour texture.
package project.android.imageprocessing;

import android.opengl.GLES20;

public class GLFrameBuffer {
    /** [0] is the FBO id; null until activityFrameBuffer and after destoryBuffer. */
    public int[] frameBuffer;
    /** [0] is the colour texture id; 0 until activityFrameBuffer and after destoryBuffer. */
    public int[] texture_out = new int[1];
    private int width;
    private int height;

    public GLFrameBuffer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Creates the texture and the FBO, attaches them and leaves the FBO bound. */
    public void activityFrameBuffer(int width, int height) {
        if (frameBuffer != null) {
            destoryBuffer();
        }
        this.width = width;
        this.height = height;
        frameBuffer = new int[1];
        texture_out = new int[1];
        GLES20.glGenTextures(1, texture_out, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_out[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture_out[0], 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /** Deletes the FBO and its texture; frameBuffer becomes null and texture_out[0] 0. */
    public void destoryBuffer() {
        if (frameBuffer != null) {
            GLES20.glDeleteFramebuffers(1, frameBuffer, 0);
            frameBuffer = null;
        }
        if (texture_out != null && texture_out[0] != 0) {
            GLES20.glDeleteTextures(1, texture_out, 0);
        }
        texture_out = new int[1];
    }
}
