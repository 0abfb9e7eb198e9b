/*
 * Combines a sharp frame and a blurred frame, using a segmentation mask as the sharp frame's
 * alpha. The shader names input 0 color and input 1 blurred. The mask comes from setMMCVInfo,
 * which runs SegmentHelper on the raw frame as soon as it is called and uploads the bytes into a
 * texture that passShaderValues binds on unit 2. The shader builds vec4(color.rgb, mask) and
 * passes it, together with the blurred colour, to normalBlend, whose GLSL source comes from
 * FilterMethodHelper.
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
import com.talvetra.doki.FilterMethodHelper;

import project.android.imageprocessing.filter.MultiInputFilter;

public class FlatternFilter extends MultiInputFilter implements FaceDetectInterface {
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
     * GL id of the mask texture. Zero means none exists yet, so the first upload allocates it.
     */
    private int mMaskTexture = 0;
    private int mMaskTextureHandle = 0;

    private int realWidth = 0;
    private int realHeight = 0;

    ///////////////////////////////////////////////////////////////////////////
    // Life
    ///////////////////////////////////////////////////////////////////////////
    public FlatternFilter() {
        // Two upstream inputs. The mask is a third sampler that this filter owns.
        super(2);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public Api
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        // Null info leaves the existing mask untouched.
        if (null == mmcvInfo) {
            return;
        }

        loadTexture(mmcvInfo);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Tools
    ///////////////////////////////////////////////////////////////////////////
    MMFrameInfo mMmcvFrame = new MMFrameInfo();
    /**
     * These descriptors are reused on every call and refilled in loadTexture.
     */
    MMParamsInfo mParams = new MMParamsInfo(4);

    private void loadTexture(MMCVInfo mmcvInfo) {
        // 90 or 270 degrees gives dir 1 or 3 and swaps the mask size, so 640x480 becomes 480x640.
        // A dir outside 0..3 returns early and keeps the previous mask.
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

        mMmcvFrame.setFormat(ImageFormat.NV21);
        mMmcvFrame.setDataPtr(mmcvInfo.frameData);
        mMmcvFrame.setDataLen(mmcvInfo.frameData.length);
        mMmcvFrame.setWidth(mmcvInfo.getWidth());
        mMmcvFrame.setHeight(mmcvInfo.getHeight());
        // The descriptor uses the unrotated frame size, with a row step equal to the width. Camera
        // facing and rotation come from SegmentHelper's own state.
        mMmcvFrame.setStep_(mmcvInfo.getWidth());

        mParams.setFlipedShow(SegmentHelper.isFrontCamera());
        mParams.setRotateDegree(SegmentHelper.getRotateDegree());
        mParams.setRestoreDegree(SegmentHelper.getRestoreDegree());

        // The mask bytes are uploaded at the rotated size chosen by the switch.
        byte[] buffer = SegmentHelper.process(mMmcvFrame, mParams);
        // The first call allocates the texture. Later calls rewrite the same id, so the binding in
        // passShaderValues stays valid.
        if (0 == mMaskTexture) {
            mMaskTexture = TextureHelper.byteToLuminanceTexture(buffer, width, height);
        } else {
            TextureHelper.byteToLuminanceTextureBytextureId(mMaskTexture, buffer, width, height);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Proc
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        // The mask is the third sampler, after the two input textures.
        mMaskTextureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture2");
        mMaskComponentHandle = GLES20.glGetUniformLocation(programHandle, KEY_MASK_COMPONENT);
        mUsesOneMinusMaskValueHandle = GLES20.glGetUniformLocation(programHandle, KEY_USES_ONE_MINUS_MASK_VALUE);
        mTypeHandle = GLES20.glGetUniformLocation(programHandle, KEY_TYPE);
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();

        // 纹理模式
        GLES20.glUniform1i(mTypeHandle, 0);

        // Type 0, set just above, selects the vertically flipped mask lookup. The mask goes on
        // unit 2 to match the sampler value 2 set next.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mMaskTexture);
        GLES20.glUniform1i(mMaskTextureHandle, 2);
        GLES20.glUniform1i(mMaskComponentHandle, 0);
        // In this shader, a nonzero value uses the mask as is, so 0.8 stays 0.8. In
        // BlurCombineFilter the same setting inverts it to 0.2.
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
        // The normalBlendGroup source is concatenated before main, so normalBlend is defined by
        // the time main calls it. The blurred frame is its first argument, and the sharp frame
        // carrying the mask as alpha is its second.
        return "precision highp float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "uniform sampler2D inputImageTexture1;\n" +
                "uniform sampler2D inputImageTexture2;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform int maskComponent;\n" +
                "uniform float usesOneMinusMaskValue;\n" +
                "uniform int type;\n\n"
                + FilterMethodHelper.INSTANCE.normalBlendGroup() + "\n" +
                "void main() {\n" +
                "    vec4 color = texture2D(inputImageTexture0, textureCoordinate);\n" +
                "    vec4 blurred = texture2D(inputImageTexture1, textureCoordinate);\n" +
                "    vec4 maskColor;\n" +
                "    if (type == 0) {\n" +
                "        maskColor = texture2D(inputImageTexture2, vec2(textureCoordinate.x, 1.0 - textureCoordinate.y));\n" +
                "    } else {\n" +
                "        maskColor = texture2D(inputImageTexture2, textureCoordinate);\n" +
                "    }\n" +
                "    float mask = 0.0;\n" +
                "    if (usesOneMinusMaskValue == 0.0) {\n" +
                "        mask = 1.0 - maskColor[maskComponent];\n" +
                "    } else {\n" +
                "        mask = maskColor[maskComponent];\n" +
                "    }\n" +
                "    gl_FragColor = normalBlend(blurred, vec4(color.rgb, mask));\n" +
                "}\n";
    }
}
