/*
 * Turns each input frame into a cut-out: it keeps the input's RGB and takes the alpha from a
 * segmentation mask. setMMCVInfo does the segmentation and mask upload as soon as it is called,
 * not at draw time. passShaderValues then binds that mask on texture unit 1 for the single input
 * frame. The uniforms fix the shader to a vertically flipped lookup of the red component,
 * inverted, so alpha equals 1 minus the mask value.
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

import project.android.imageprocessing.filter.BasicFilter;

public class BlurCombineFilter extends BasicFilter implements FaceDetectInterface {
    //--------------------------------------------------------------------------------
    //                              Texture Process
    //--------------------------------------------------------------------------------
    private final String KEY_MASK_COMPONENT = "maskComponent";
    /**
     * Uniform locations are filled in initShaderHandles and stay 0 until then.
     */
    private int mMaskComponentHandle = 0;

    private final String KEY_USES_ONE_MINUS_MASK_VALUE = "usesOneMinusMaskValue";
    private int mUsesOneMinusMaskValueHandle = 0;

    private final String KEY_TYPE = "type";
    private int mTypeHandle = 0;

    /**
     * GL id of the mask texture. Zero means none exists yet.
     */
    private int mMaskTexture = 0;
    private int mMaskTextureHandle = 0;

    private int realWidth = 0;
    private int realHeight = 0;

    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        // Null info leaves the existing mask untouched.
        if (null == mmcvInfo) {
            return;
        }

        loadTexture(mmcvInfo);
    }

    MMFrameInfo mMmcvFrame = new MMFrameInfo();
    MMParamsInfo mParams = new MMParamsInfo(4);

    private void loadTexture(MMCVInfo mmcvInfo) {
        // 90 or 270 degrees gives dir 1 or 3 and swaps the mask size, so 640x480 becomes 480x640.
        // A dir outside 0..3 skips the update and keeps the old mask.
        int dir = mmcvInfo.restoreDegree / 90;
        int width;
        int height;
        switch (dir) {
            case 1:
            case 3:
                width = mmcvInfo.height;
                height = mmcvInfo.width;
                break;
            case 0:
            case 2:
                width = mmcvInfo.width;
                height = mmcvInfo.height;
                break;
            default:
                return;
        }

        // The descriptor uses the unrotated frame size, with a row step equal to the width.
        mMmcvFrame.setFormat(ImageFormat.NV21);
        mMmcvFrame.setDataPtr(mmcvInfo.frameData);
        mMmcvFrame.setDataLen(mmcvInfo.frameData.length);
        mMmcvFrame.setWidth(mmcvInfo.getWidth());
        mMmcvFrame.setHeight(mmcvInfo.getHeight());
        mMmcvFrame.setStep_(mmcvInfo.getWidth());

        mParams.setFlipedShow(SegmentHelper.isFrontCamera());
        mParams.setRotateDegree(SegmentHelper.getRotateDegree());
        mParams.setRestoreDegree(SegmentHelper.getRestoreDegree());

        // SegmentHelper.process returns the mask bytes, which are uploaded at the rotated size
        // computed above.
        byte[] buffer = SegmentHelper.process(mMmcvFrame, mParams);
        // The first call allocates the texture. Later calls rewrite the same id, so the handle
        // bound in passShaderValues stays valid.
        if (0 == mMaskTexture) {
            mMaskTexture = TextureHelper.byteToLuminanceTexture(buffer, width, height);
        } else {
            TextureHelper.byteToLuminanceTextureBytextureId(mMaskTexture, buffer, width, height);
        }
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        // The mask is the second sampler, inputImageTexture1. Input 0 belongs to the base class.
        mMaskTextureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture1");
        mMaskComponentHandle = GLES20.glGetUniformLocation(programHandle, KEY_MASK_COMPONENT);
        mUsesOneMinusMaskValueHandle = GLES20.glGetUniformLocation(programHandle, KEY_USES_ONE_MINUS_MASK_VALUE);
        mTypeHandle = GLES20.glGetUniformLocation(programHandle, KEY_TYPE);
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();

        // 纹理模式

        GLES20.glUniform1i(mTypeHandle, 0);

        // Type 0, set just above, selects the vertically flipped mask lookup in the shader. The
        // mask is bound on unit 1, matching the sampler value 1 set next.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture);
        GLES20.glUniform1i(mMaskTextureHandle, 1);
        // Component 0 reads the red channel of the mask.
        GLES20.glUniform1i(mMaskComponentHandle, 0);
        // Any nonzero value selects the inverted branch, so a mask value of 0.8 becomes alpha 0.2.
        GLES20.glUniform1f(mUsesOneMinusMaskValueHandle, 1.0f);
    }

    @Override
    public void destroy() {
        super.destroy();
        // The id is reset to 0 after deletion, so a later setMMCVInfo creates a new texture.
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
        // The output keeps the input RGB and puts the mask value in alpha without multiplying it
        // into the colour. The visible result therefore depends on how later stages use alpha.
        return "precision highp float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "uniform sampler2D inputImageTexture1;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform int maskComponent;\n" +
                "uniform float usesOneMinusMaskValue;\n" +
                "uniform int type;\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(inputImageTexture0, textureCoordinate);\n" +
                "    vec4 maskColor;\n" +
                "    if (type == 0) {\n" +
                "        maskColor = texture2D(inputImageTexture1, vec2(textureCoordinate.x, 1.0 - textureCoordinate.y));\n" +
                "    } else {\n" +
                "        maskColor = texture2D(inputImageTexture1, textureCoordinate);\n" +
                "    }\n" +
                "    float mask;\n" +
                "    if (usesOneMinusMaskValue == 0.0) {\n" +
                "        mask = maskColor[maskComponent];\n" +
                "    } else {\n" +
                "        mask = 1.0 - maskColor[maskComponent];\n" +
                "    }\n" +
                "    gl_FragColor = vec4(color.rgb, mask);\n" +
                "}\n";
    }
}
