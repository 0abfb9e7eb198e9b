/*
 * Tints the hair region of each frame with an overlay image. setMMCVInfo gets a hair mask from
 * HairSegHelper and uploads it into one of two alternating luminance textures. newTextureReady
 * loads the overlay once its path has changed and the file exists. passShaderValues binds the
 * current mask, the overlay and the previous mask, and the fragment shader averages the two masks
 * to set the overlay's alpha. destroy deletes the textures and resets the segmentation helper.
 */
package com.talvetra.doki.filter.effect.shinehair;

import android.opengl.GLES20;

import com.core.glcore.cv.FaceDetectInterface;
import com.core.glcore.cv.MMCVInfo;
import com.core.glcore.cv.MMFrameInfo;
import com.core.glcore.util.FileUtil;
import com.core.glcore.util.ImageUtils;
import com.core.glcore.util.TextureHelper;
import com.talvetra.doki.FilterMethodHelper;
import com.talvetra.doki.media.HairSegHelper;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class HairColorizedFilter extends BasicFilter implements FaceDetectInterface {

    /**
     * Set by changeOverlayTexturePath; isOverlayChanged stays true until that file exists and has
     * been uploaded.
     */
    private String mOverlayTexturePath = "";
    private boolean isOverlayChanged = false;
    /**
     * Texture ids, where 0 means not created yet; every allocate, reuse and delete check depends
     * on that.
     */
    private int mHairMaskTexture = 0;
    private int mHairMaskTextureHandle = 0;
    private int mOverlayTexture = 0;
    private int mOverlayTextureHandle = 0;
    private int mLastHairMaskTexture = 0;
    private int mLastHairMaskTextureHandle = 0;

    public void changeOverlayTexturePath(String path) {
        mOverlayTexturePath = path;
        isOverlayChanged = true;
    }

    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        if (mmcvInfo == null) {
            return;
        }
        byte[] maskBuffer = HairSegHelper.processFrame(mmcvInfo);
        if (maskBuffer != null) {
            int width, height;
            // The number of quarter turns picks the mask size: a 1280x720 frame with restoreDegree
            // 90 lands in case 1 and gives a 720x1280 mask. Values such as 360 or -90 fall to
            // default, and that mask is dropped.
            switch(mmcvInfo.restoreDegree / 90) {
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
            // The first two masks allocate a texture each; later masks overwrite the older of the
            // two, so the previous mask keeps its own texture.
            int lastMask = mHairMaskTexture;
            // This also holds right after passShaderValues copied the only mask into the last
            // slot. Trace: mask 1 allocates A; the shader pass sets last=A; mask 2 sees
            // last==current, allocates B and sets last=A; mask 3 overwrites A, makes it current
            // and sets last=B.
            if (mLastHairMaskTexture == 0 || mLastHairMaskTexture == mHairMaskTexture) {
                mHairMaskTexture = TextureHelper.byteToLuminanceTexture(maskBuffer, width, height);
            } else {
                TextureHelper.byteToLuminanceTextureBytextureId(mLastHairMaskTexture, maskBuffer, width, height);
                mHairMaskTexture = mLastHairMaskTexture;
            }
            mLastHairMaskTexture = lastMask;
        }
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        // These names must match the uniforms declared in getFragmentShader; otherwise the
        // location is -1 and that sampler is never given its unit.
        mHairMaskTextureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture1");
        mOverlayTextureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture2");
        mLastHairMaskTextureHandle = GLES20.glGetUniformLocation(programHandle, "inputImageTexture3");
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();

        // Until a second mask exists, the current one is reused so both samplers read the same
        // mask and the average equals it. This also makes the next setMMCVInfo allocate the second
        // texture.
        if (mLastHairMaskTexture == 0) {
            mLastHairMaskTexture = mHairMaskTexture;
        }

        // 1: current frame hair mask
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mHairMaskTexture);
        GLES20.glUniform1i(mHairMaskTextureHandle, 1);

        // 2: overlay texture
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + 1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mOverlayTexture);
        GLES20.glUniform1i(mOverlayTextureHandle, 2);

        // 3: last hair mask
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + 2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mLastHairMaskTexture);
        GLES20.glUniform1i(mLastHairMaskTextureHandle, 3);
    }

    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        // 更新 overlay texture 如果发生了变化
        if (isOverlayChanged && FileUtil.exist(mOverlayTexturePath)) {
            MMFrameInfo frameInfo = new MMFrameInfo();
            ImageUtils.decodeMMCVImage2(frameInfo, mOverlayTexturePath);
            if (mOverlayTexture == 0) {
                mOverlayTexture = TextureHelper.bitmapToTexture(frameInfo);
            } else {
                TextureHelper.loadDataToTexture(mOverlayTexture, frameInfo);
            }
            isOverlayChanged = false;
        }
        // The overlay is uploaded in this callback before the base class handles the frame.
        super.newTextureReady(texture, source, newData);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (mOverlayTexture != 0) {
            int[] textures = {mOverlayTexture};
            GLES20.glDeleteTextures(1, textures, 0);
            mOverlayTexture = 0;
        }
        if (mHairMaskTexture != 0) {
            int[] textures = {mHairMaskTexture};
            GLES20.glDeleteTextures(1, textures, 0);
            mHairMaskTexture = 0;
        }
        if (mLastHairMaskTexture != 0) {
            int[] textures = {mLastHairMaskTexture};
            GLES20.glDeleteTextures(1, textures, 0);
            mLastHairMaskTexture = 0;
        }
        // This resets HairSegHelper's shared static frame, which every caller of processFrame
        // uses.
        HairSegHelper.release();
    }

    protected String getFragmentShader() {
        String fragmentShader = "precision highp float;\n";

        //
        //  uniform
        //
        fragmentShader += "uniform sampler2D inputImageTexture0;\n"; // 0:输入图像
        fragmentShader += "uniform sampler2D inputImageTexture1;\n"; // 1:当前帧头发遮罩
        fragmentShader += "uniform sampler2D inputImageTexture2;\n"; // 2:overlay
        fragmentShader += "uniform sampler2D inputImageTexture3;\n"; // 3:上一帧头发遮罩
        fragmentShader += "varying vec2 textureCoordinate;\n\n";

        //
        // blend mode: normal
        //
        fragmentShader += FilterMethodHelper.INSTANCE.unpremultiply() + "\n";
        fragmentShader += FilterMethodHelper.INSTANCE.premultiply() + "\n";
        fragmentShader += FilterMethodHelper.INSTANCE.normalBlend(true) + "\n";

        //
        // main
        //
        fragmentShader += "void main() {\n";

        // src 图像颜色
        fragmentShader += "    vec4 inputColor = texture2D(" + "inputImageTexture" + 0 + ", " + "textureCoordinate" + ");\n";

        // 头发遮罩 (翻转遮罩图)
        fragmentShader += "    float currentMask = texture2D(" + "inputImageTexture" + 1 + ", vec2(" + "textureCoordinate" + ".x, 1.0 - " + "textureCoordinate" + ".y)).r;\n";
        // Mask and overlay lookups flip y as 1.0 - y, while the input image is sampled unflipped.
        fragmentShader += "    float lastMask = texture2D(" + "inputImageTexture" + 3 + ", vec2(" + "textureCoordinate" + ".x, 1.0 - " + "textureCoordinate" + ".y)).r;\n";
        // An equal-weight average: a current value of 1.0 and a last value of 0.0 give 0.5, so
        // pixels whose mask changed between frames get half the overlay alpha.
        fragmentShader += "    float mask = currentMask * 0.5 + lastMask * 0.5;\n";

        // overlay 图像颜色，乘mask
        fragmentShader += "    vec4 overlayColor = texture2D(" + "inputImageTexture" + 2 + ", vec2(" + "textureCoordinate" + ".x, 1.0 - " + "textureCoordinate" + ".y));\n";
        // Where both masks are 0, the overlay alpha becomes 0, so only pixels with mask coverage
        // take the overlay.
        fragmentShader += "    overlayColor.a = overlayColor.a * mask;\n";

        // 融合
        fragmentShader += "    gl_FragColor = normalBlend(inputColor, overlayColor);\n";
        fragmentShader += "}\n";

        return fragmentShader;
    }

}
