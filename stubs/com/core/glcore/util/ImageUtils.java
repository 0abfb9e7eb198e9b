// Stand-in for com.core.glcore.util.ImageUtils: decodes PNG/JPG files into RGBA bytes, top row first.
package com.core.glcore.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;

import com.core.glcore.cv.MMFrameInfo;

public class ImageUtils {

    // Fills out with width, height, step (width * 4) and straight (not premultiplied) RGBA bytes.
    // A missing or undecodable file leaves out unchanged and returns false.
    public static boolean decodeMMCVImage(MMFrameInfo out, String path) {
        if (path == null || !new java.io.File(path).isFile()) {
            return false;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] argb = new int[width * height];
        bitmap.getPixels(argb, 0, width, 0, 0, width, height);
        bitmap.recycle();
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            rgba[i * 4] = (byte) (c >> 16);
            rgba[i * 4 + 1] = (byte) (c >> 8);
            rgba[i * 4 + 2] = (byte) c;
            rgba[i * 4 + 3] = (byte) (c >>> 24);
        }
        out.setFormat(PixelFormat.RGBA_8888);
        out.setWidth(width);
        out.setHeight(height);
        out.setStep_(width * 4);
        out.setDataPtr(rgba);
        out.setDataLen(rgba.length);
        return true;
    }

    public static boolean decodeMMCVImage2(MMFrameInfo out, String path) {
        return decodeMMCVImage(out, path);
    }
}
