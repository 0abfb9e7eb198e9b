// Stand-in for com.core.glcore.cv.MMCVInfo: one camera frame (NV21, unrotated size) and its face detection.
package com.core.glcore.cv;

import com.momocv.videoprocessor.VideoInfo;

public class MMCVInfo {
    public int width;
    public int height;
    public int restoreDegree;
    public int cameraDegree;
    public boolean isFrontCamera;
    public byte[] frameData;
    public int maxFaceCnt;
    public VideoInfo videoInfo;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMaxFaceCnt() {
        return maxFaceCnt;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }
}
