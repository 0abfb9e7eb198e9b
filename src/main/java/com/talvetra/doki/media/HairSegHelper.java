package com.talvetra.doki.media;

import com.core.glcore.cv.MMCVInfo;

public class HairSegHelper {
    public static void setHairModelPath(String hairModelPath) {}
    /**
     * Callers must treat a null result as no mask for that frame.
     */
    public static byte[] processFrame(MMCVInfo mmcvInfo) { return null; }
    public static void release() {}
}
