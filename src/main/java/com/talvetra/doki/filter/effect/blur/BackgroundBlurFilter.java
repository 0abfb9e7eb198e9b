/*
 * Blends a sharp frame with a blurred copy, using a segmentation mask computed from the raw camera
 * frame. The filter takes two inputs, which the shader names color (input 0) and blurColor (input
 * 1). setMMCVInfo only stores the latest frame info. On each newTextureReady, loadTexture first
 * runs SegmentHelper on that info and uploads the returned bytes into the mask texture, and then
 * the base class handles the input. In the shader, a mask value of 1 keeps the original pixel and
 * a value of 0 shows the blurred one.
 */
package com.talvetra.doki.filter.effect.blur;

import android.graphics.ImageFormat;
import android.opengl.GLES20;

import com.core.glcore.cv.FaceDetectInterface;
import com.core.glcore.cv.MMCVInfo;
import com.core.glcore.cv.MMFrameInfo;
import com.core.glcore.cv.MMParamsInfo;
import com.core.glcore.util.SegmentHelper;
import com.core.glcore.util.TextureHelper;

import project.android.imageprocessing.filter.MultiInputFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class BackgroundBlurFilter extends MultiInputFilter implements FaceDetectInterface {
    /**
     * GL id of the mask texture. Zero means it has not been created yet, so the first loadTexture
     * allocates it and later calls refill it in place.
     */
    private int mMaskTexture = 0;
    private int mMaskTextureHandle = 0;

    private int realWidth = 0;
    private int realHeight = 0;

    private MMCVInfo mMmcvInfo = null;

    /**
     * Two upstream inputs. The mask is bound separately as a third sampler that this filter owns.
     */
    public BackgroundBlurFilter() {
        super(2);
    }

    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        mMmcvInfo = mmcvInfo;
    }

    @Override
    public synchronized void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        // The mask is refreshed before the base class sees the input, so any draw that this call
        // triggers samples a mask built from the latest stored info.
        loadTexture();
        super.newTextureReady(texture, source, newData);
    }

    /**
     * These descriptors are reused on every frame and refilled in loadTexture.
     */
    MMFrameInfo mMmcvFrame = new MMFrameInfo();
    MMParamsInfo mParams = new MMParamsInfo(4);

    private void loadTexture() {
        if (null == mMmcvInfo) {
            return;
        }
        // The mask size follows the restore rotation. With integer division, 90 or 270 gives dir 1
        // or 3, so width and height are swapped: a 640x480 frame gives a 480x640 mask. Values such
        // as 45 or -45 give 0, which counts as unrotated. A dir outside 0..3 returns early and
        // leaves the previous mask in place.
        int dir = mMmcvInfo.restoreDegree / 90;
        int width;
        int height;
        switch (dir) {
            case 1:
            case 3:
                width = mMmcvInfo.height;
                height = mMmcvInfo.width;
                break;
            case 0:
            case 2:
                width = mMmcvInfo.width;
                height = mMmcvInfo.height;
                break;
            default:
                return;
        }

        mMmcvFrame.setFormat(ImageFormat.NV21);
        mMmcvFrame.setDataPtr(mMmcvInfo.frameData);
        mMmcvFrame.setDataLen(mMmcvInfo.frameData.length);
        // The descriptor uses the unrotated frame size, with a row step equal to the width.
        mMmcvFrame.setWidth(mMmcvInfo.getWidth());
        mMmcvFrame.setHeight(mMmcvInfo.getHeight());
        mMmcvFrame.setStep_(mMmcvInfo.getWidth());

        // Camera facing and rotation come from SegmentHelper's own state, not from the stored
        // info.
        mParams.setFlipedShow(SegmentHelper.isFrontCamera());
        mParams.setRotateDegree(SegmentHelper.getRotateDegree());
        mParams.setRestoreDegree(SegmentHelper.getRestoreDegree());

        byte[] buffer = SegmentHelper.process(mMmcvFrame, mParams);

        // The upload uses the rotated width and height chosen by the switch above.
        if (0 == mMaskTexture) {
            mMaskTexture = TextureHelper.byteToLuminanceTexture(buffer, width, height);
        } else {
            TextureHelper.byteToLuminanceTextureBytextureId(mMaskTexture, buffer, width, height);
        }
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        // The mask is the third sampler, after inputImageTexture0 and inputImageTexture1.
        mMaskTextureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture2");
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();

        // 遮罩纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        // The texture is bound on unit 2, which must match the value 2 given to the sampler
        // uniform next.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture);
        GLES20.glUniform1i(mMaskTextureHandle, 2);
    }

    @Override
    public void destroy() {
        super.destroy();
        // After deletion the id is reset to 0, so a later loadTexture would create a fresh texture
        // instead of writing to a deleted one.
        if (mMaskTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{mMaskTexture}, 0);
            mMaskTexture = 0;
        }
    }

    //--------------------------------------------------------------------------------
    //                              Inner Process
    //--------------------------------------------------------------------------------

    @Override
    protected String getFragmentShader() {
        // The mask is read with y flipped. mix yields blurColor where the red channel is 0 and
        // color where it is 1; for example, 0.25 gives 75% blurred plus 25% sharp.
        return "precision highp float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "uniform sampler2D inputImageTexture1;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "varying vec2 textureCoordinate;\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(inputImageTexture0, textureCoordinate);\n" +
                "    vec4 blurColor = texture2D(inputImageTexture1, textureCoordinate);\n" +
                "    vec4 maskColor = texture2D(inputImageTexture2, vec2(textureCoordinate.x, 1.0 - textureCoordinate.y));\n" +
                "    gl_FragColor = mix(blurColor, color, maskColor.r);\n" +
                "}\n";
    }

}
