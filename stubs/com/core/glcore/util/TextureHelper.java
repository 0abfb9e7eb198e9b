// Stand-in for com.core.glcore.util.TextureHelper: uploads masks and decoded images into GL textures.
package com.core.glcore.util;

import android.opengl.GLES20;

import com.core.glcore.cv.MMFrameInfo;

import java.nio.ByteBuffer;

public class TextureHelper {

    public static int byteToLuminanceTexture(byte[] data, int width, int height) {
        int textureId = newTexture();
        byteToLuminanceTextureBytextureId(textureId, data, width, height);
        return textureId;
    }

    public static void byteToLuminanceTextureBytextureId(int textureId, byte[] data, int width, int height) {
        upload(textureId, GLES20.GL_LUMINANCE, data, width, height, 1);
    }

    public static int bitmapToTexture(MMFrameInfo image) {
        if (image.getDataPtr() == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return 0;
        }
        return loadDataToTexture(newTexture(), image);
    }

    public static int loadDataToTexture(int textureId, MMFrameInfo image) {
        if (image.getDataPtr() == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return textureId;
        }
        upload(textureId, GLES20.GL_RGBA, image.getDataPtr(), image.getWidth(), image.getHeight(), 4);
        return textureId;
    }

    private static int newTexture() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    // Short or missing data is zero-padded to the full width x height x bytesPerPixel.
    private static void upload(int textureId, int format, byte[] data, int width, int height, int bytesPerPixel) {
        int size = width * height * bytesPerPixel;
        byte[] pixels = data;
        if (pixels == null || pixels.length < size) {
            pixels = new byte[size];
            if (data != null) {
                System.arraycopy(data, 0, pixels, 0, data.length);
            }
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format,
                GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels, 0, size));
    }
}
