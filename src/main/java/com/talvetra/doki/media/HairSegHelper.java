/*
 * Turns a camera frame into a hair-mask byte buffer: it fills one NV21 frame description and one
 * parameter set with the frame's size, camera flip and angles, then passes both to SegmentHelper.
 * Both objects are static and shared by every call, and release replaces only the frame.
 */
package com.talvetra.doki.media;

import android.graphics.ImageFormat;

import com.core.glcore.cv.MMCVInfo;
import com.core.glcore.cv.MMFrameInfo;
import com.core.glcore.cv.MMParamsInfo;
import com.core.glcore.util.SegmentHelper;

/**
 * The hair mask comes from SegmentHelper's segmentation, computed from the frame itself.
 */
public class HairSegHelper {
    private static MMFrameInfo sFrame = new MMFrameInfo();
    private static MMParamsInfo sParams = new MMParamsInfo(4);

    public static void setHairModelPath(String hairModelPath) {}
    public static byte[] processFrame(MMCVInfo mmcvInfo) {
        // A null result tells the caller to keep its previous mask.
        if (mmcvInfo == null || mmcvInfo.frameData == null) {
            return null;
        }
        sFrame.setFormat(ImageFormat.NV21);
        sFrame.setDataPtr(mmcvInfo.frameData);
        sFrame.setDataLen(mmcvInfo.frameData.length);
        sFrame.setWidth(mmcvInfo.getWidth());
        sFrame.setHeight(mmcvInfo.getHeight());
        // The row stride is set to the width, so the luma rows must be packed with no padding.
        sFrame.setStep_(mmcvInfo.getWidth());
        sParams.setFlipedShow(mmcvInfo.isFrontCamera);
        sParams.setRotateDegree(mmcvInfo.cameraDegree);
        sParams.setRestoreDegree(mmcvInfo.restoreDegree);
        return SegmentHelper.process(sFrame, sParams);
    }
    public static void release() { sFrame = new MMFrameInfo(); }
}
