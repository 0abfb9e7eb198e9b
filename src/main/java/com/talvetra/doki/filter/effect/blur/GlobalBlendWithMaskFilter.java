/*
 * Builds a segmentation mask from each camera frame and uses it to mix the filter's two inputs.
 * setMMCVInfo passes the NV21 frame to SegmentHelper.process and uploads the returned bytes into
 * one texture that is kept across frames. passShaderValues binds that texture to unit 2. Per
 * pixel, the shader returns input 1 where the mask is 0, input 0 where it is 1, and a linear mix
 * in between.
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

/**
 * Blends two inputs using a segmentation mask texture.
 */
public class GlobalBlendWithMaskFilter extends MultiInputFilter implements FaceDetectInterface {

    private final String KEY_MASK_COMPONENT = "maskComponent";
    private int mMaskComponentHandle = 0;

    private final String KEY_USES_ONE_MINUS_MASK_VALUE = "usesOneMinusMaskValue";
    private int mUsesOneMinusMaskValueHandle = 0;

    private int mMaskTextureHandle = 0;
    private int mMaskTexture = 0;

    private int mMaskComponent = 0;

    public GlobalBlendWithMaskFilter() {
        super(2);
    }

    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        // A null info leaves the previous mask texture in place, so the last mask keeps being
        // applied.
        if (mmcvInfo == null) {
            return;
        }

        loadTexture(mmcvInfo);
    }

    MMFrameInfo mMmcvFrame = new MMFrameInfo();
    MMParamsInfo mParams = new MMParamsInfo(4);

    private void loadTexture(MMCVInfo mmcvInfo) {
        int width, height;
        // Integer division picks the texture size: 90 or 270 degrees swap width and height, and 0
        // or 180 keep them (45 rounds down to 0). A quotient outside 0 to 3, such as 360 or -90,
        // returns early, and the mask is not updated for this frame.
        switch (mmcvInfo.restoreDegree / 90) {
            case 0:
            case 2:
                width = mmcvInfo.width;
                height = mmcvInfo.height;
                break;
            case 1:
            case 3:
                width = mmcvInfo.height;
                height = mmcvInfo.width;
                break;
            default:
                return;
        }

        // NV21 frame format
        mMmcvFrame.setFormat(ImageFormat.NV21);

        // The descriptor carries the unswapped camera size, with the row step equal to the width
        // as for the NV21 luma plane; only the uploaded texture uses the swapped size.
        mMmcvFrame.setDataPtr(mmcvInfo.frameData);
        mMmcvFrame.setDataLen(mmcvInfo.frameData.length);
        mMmcvFrame.setWidth(mmcvInfo.getWidth());
        mMmcvFrame.setHeight(mmcvInfo.getHeight());
        mMmcvFrame.setStep_(mmcvInfo.getWidth());

        mParams.setFlipedShow(SegmentHelper.isFrontCamera());
        mParams.setRotateDegree(SegmentHelper.getRotateDegree());
        mParams.setRestoreDegree(SegmentHelper.getRestoreDegree());

        byte[] bytes = SegmentHelper.process(mMmcvFrame, mParams);

        // The texture is created on first use and then updated in place, so its id stays the same
        // across frames until destroy.
        if (mMaskTexture == 0) {
            mMaskTexture = TextureHelper.byteToLuminanceTexture(bytes, width, height);
        } else {
            TextureHelper.byteToLuminanceTextureBytextureId(mMaskTexture, bytes, width, height);
        }
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        mMaskTextureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture2");
        mMaskComponentHandle = GLES20.glGetUniformLocation(programHandle, KEY_MASK_COMPONENT);
        mUsesOneMinusMaskValueHandle = GLES20.glGetUniformLocation(programHandle, KEY_USES_ONE_MINUS_MASK_VALUE);
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();
        // Unit 2 keeps the mask apart from the two input samplers, and the sampler uniform must be
        // given the same unit number.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture);
        GLES20.glUniform1i(mMaskTextureHandle, 2);

        GLES20.glUniform1i(mMaskComponentHandle, mMaskComponent);
        // This is always 0, so the shader mixes by the mask value itself and not by one minus it.
        GLES20.glUniform1i(mUsesOneMinusMaskValueHandle, 0);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Resetting the id to 0 makes a later loadTexture allocate a new texture instead of
        // writing to a deleted one.
        if (mMaskTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{mMaskTexture}, 0);
            mMaskTexture = 0;
        }
    }

    /**
     * The mask is sampled with y flipped, and the maskComponent channel is read; the default 0 is
     * red. Example: a mask value of 0.25 gives 75% of input 1 plus 25% of input 0.
     */
    protected String getFragmentShader() {
        return "precision highp float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "uniform sampler2D inputImageTexture1;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform int maskComponent;\n" +
                "uniform int usesOneMinusMaskValue;\n" +
                "\n" +
                "void main() {\n" +
                "    vec4 overlayColor = texture2D(inputImageTexture0, textureCoordinate);\n" +
                "    vec4 maskColor = texture2D(inputImageTexture2, vec2(textureCoordinate.x, 1.0 - textureCoordinate.y));\n" +
                "    float maskValue = maskColor[maskComponent];\n" +
                "    vec4 baseColor = texture2D(inputImageTexture1, textureCoordinate);\n" +
                "    gl_FragColor = mix(baseColor, overlayColor, bool(usesOneMinusMaskValue) ? (1.0 - maskValue) : maskValue);\n" +
                "}\n";
    }
}
