// Stand-in for the outside GL filter pipeline's BasicFilter: one shader pass from texture_in into its own FBO, then on to the targets.
package project.android.imageprocessing.filter;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import project.android.imageprocessing.GLFrameBuffer;
import project.android.imageprocessing.input.GLTextureOutputRenderer;
import project.android.imageprocessing.output.GLTextureInputRenderer;

public class BasicFilter extends GLTextureOutputRenderer implements GLTextureInputRenderer {
    private static final String TAG = "BasicFilter";

    protected int texture_in;
    protected int programHandle;
    protected int textureHandle;
    protected int positionHandle;
    protected int texCoordHandle;
    /** Full-screen quad, 4 vertices of (x, y) in triangle-strip order. */
    protected FloatBuffer renderVertices = floatBuffer(new float[]{
            -1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f});
    /** Texture coordinates for the quad, one buffer per rotation of 0, 90, 180 and 270 degrees. */
    protected FloatBuffer[] textureVertices = new FloatBuffer[]{
            floatBuffer(new float[]{0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f}),
            floatBuffer(new float[]{1f, 0f, 1f, 1f, 0f, 0f, 0f, 1f}),
            floatBuffer(new float[]{1f, 1f, 0f, 1f, 1f, 0f, 0f, 0f}),
            floatBuffer(new float[]{0f, 1f, 0f, 0f, 1f, 1f, 1f, 0f})};
    protected int curRotation = 0;
    protected GLFrameBuffer glFrameBuffer;
    protected float backgroundRed = 0f;
    protected float backgroundGreen = 0f;
    protected float backgroundBlue = 0f;
    protected float backgroundAlpha = 1f;

    private boolean glInitialized = false;
    private boolean fixedSize = false;
    private int fboWidth = -1;
    private int fboHeight = -1;

    public BasicFilter() {
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    /** Fixes the output size; the size of the source is then ignored. No GL work. */
    public void setRenderSize(int width, int height) {
        fixedSize = true;
        this.width = width;
        this.height = height;
    }

    /** Takes the input texture and the source's size, then draws at once on the calling thread. */
    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        texture_in = texture;
        if (!fixedSize && source != null) {
            width = source.getWidth();
            height = source.getHeight();
        }
        onDrawFrame();
    }

    protected void onDrawFrame() {
        if (!glInitialized) {
            initWithGLContext();
            glInitialized = true;
        }
        if (glFrameBuffer == null || glFrameBuffer.frameBuffer == null
                || fboWidth != width || fboHeight != height) {
            initFBO();
        }
        drawFrame();
    }

    /** Draws into glFrameBuffer, then hands the output texture to every target. */
    protected void drawFrame() {
        if (glFrameBuffer != null && glFrameBuffer.frameBuffer != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, glFrameBuffer.frameBuffer[0]);
        }
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(backgroundRed, backgroundGreen, backgroundBlue, backgroundAlpha);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        drawSub();
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Read after drawSub, which may have replaced glFrameBuffer.
        int textureOut = getTextOutID();
        synchronized (listLock) {
            for (GLTextureInputRenderer target : targets) {
                target.newTextureReady(textureOut, this, true);
            }
        }
    }

    protected void drawSub() {
        GLES20.glUseProgram(programHandle);
        passShaderValues();
        renderVertices.position(0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, renderVertices);
        GLES20.glEnableVertexAttribArray(positionHandle);
        textureVertices[curRotation].position(0);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, textureVertices[curRotation]);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        disableDrawArray();
    }

    protected String getVertexShader() {
        return "attribute vec4 position;\n"
                + "attribute vec2 inputTextureCoordinate;\n"
                + "varying vec2 textureCoordinate;\n"
                + "void main() {\n"
                + "    textureCoordinate = inputTextureCoordinate;\n"
                + "    gl_Position = position;\n"
                + "}\n";
    }

    protected String getFragmentShader() {
        return "precision mediump float;\n"
                + "uniform sampler2D inputImageTexture0;\n"
                + "varying vec2 textureCoordinate;\n"
                + "void main() {\n"
                + "    gl_FragColor = texture2D(inputImageTexture0, textureCoordinate);\n"
                + "}\n";
    }

    /** Compiles and links the shaders into programHandle, then looks up the handles. */
    protected void initWithGLContext() {
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, getVertexShader());
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader());
        programHandle = GLES20.glCreateProgram();
        GLES20.glAttachShader(programHandle, vertexShader);
        GLES20.glAttachShader(programHandle, fragmentShader);
        GLES20.glLinkProgram(programHandle);
        int[] status = new int[1];
        GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, this + ": program link failed: " + GLES20.glGetProgramInfoLog(programHandle));
        }
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        initShaderHandles();
    }

    private int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e(TAG, this + ": shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    protected void initShaderHandles() {
        positionHandle = GLES20.glGetAttribLocation(programHandle, "position");
        texCoordHandle = GLES20.glGetAttribLocation(programHandle, "inputTextureCoordinate");
        textureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture0");
    }

    /** Binds texture_in to unit 0 for inputImageTexture0. */
    protected void passShaderValues() {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture_in);
        GLES20.glUniform1i(textureHandle, 0);
    }

    /** Replaces glFrameBuffer with one of the current size. */
    protected void initFBO() {
        if (glFrameBuffer != null) {
            glFrameBuffer.destoryBuffer();
        }
        glFrameBuffer = new GLFrameBuffer(width, height);
        glFrameBuffer.activityFrameBuffer(width, height);
        fboWidth = width;
        fboHeight = height;
    }

    protected void disableDrawArray() {
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
    }

    @Override
    public int getTextOutID() {
        GLFrameBuffer buffer = glFrameBuffer;
        if (buffer == null || buffer.texture_out == null) {
            return 0;
        }
        return buffer.texture_out[0];
    }

    /** Frees the program and the FBO; the next frame sets them up again. Targets are kept. */
    public void destroy() {
        if (programHandle != 0) {
            GLES20.glDeleteProgram(programHandle);
            programHandle = 0;
        }
        if (glFrameBuffer != null) {
            glFrameBuffer.destoryBuffer();
            glFrameBuffer = null;
        }
        glInitialized = false;
        fboWidth = -1;
        fboHeight = -1;
    }
}
