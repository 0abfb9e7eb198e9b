// Stand-in for com.momocv.videoprocessor.VideoInfo: the faces detected in a frame.
package com.momocv.videoprocessor;

import com.momocv.SingleFaceInfo;

public class VideoInfo {
    public SingleFaceInfo[] facesinfo_;
}
