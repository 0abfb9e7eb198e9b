// Stand-in for com.core.glcore.util.SegmentHelper: person segmentation of an NV21 frame.
// A plain stand-in, not a segmentation model: a pixel counts as person when its luminance is
// above the frame's mean luminance.
package com.core.glcore.util;

import com.core.glcore.cv.MMFrameInfo;
import com.core.glcore.cv.MMParamsInfo;

public class SegmentHelper {
    static boolean frontCamera;
    static int rotateDegree;
    static int restoreDegree;

    public static boolean isFrontCamera() {
        return frontCamera;
    }

    public static int getRotateDegree() {
        return rotateDegree;
    }

    public static int getRestoreDegree() {
        return restoreDegree;
    }

    // Returns width * height bytes (255 = person, 0 = background), rows top to bottom, turned
    // clockwise by params' restore degree; for 90 and 270 the mask is height wide and width tall.
    // Missing luminance bytes count as 0.
    public static byte[] process(MMFrameInfo frame, MMParamsInfo params) {
        int w = frame.getWidth();
        int h = frame.getHeight();
        int step = frame.getStep_() > 0 ? frame.getStep_() : w;
        byte[] data = frame.getDataPtr();
        int[] luma = new int[w * h];
        long sum = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * step + x;
                int v = data != null && i < data.length ? data[i] & 0xff : 0;
                luma[y * w + x] = v;
                sum += v;
            }
        }
        int mean = luma.length == 0 ? 0 : (int) (sum / luma.length);
        int turns = ((params.getRestoreDegree() / 90) % 4 + 4) % 4;
        int outW = turns % 2 == 0 ? w : h;
        byte[] mask = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int ox;
                int oy;
                if (turns == 1) {
                    ox = h - 1 - y;
                    oy = x;
                } else if (turns == 2) {
                    ox = w - 1 - x;
                    oy = h - 1 - y;
                } else if (turns == 3) {
                    ox = y;
                    oy = w - 1 - x;
                } else {
                    ox = x;
                    oy = y;
                }
                mask[oy * outW + ox] = luma[y * w + x] > mean ? (byte) 255 : 0;
            }
        }
        return mask;
    }
}
