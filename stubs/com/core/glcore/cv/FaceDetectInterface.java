// Stand-in for com.core.glcore.cv.FaceDetectInterface: receives each frame's face detection.
package com.core.glcore.cv;

public interface FaceDetectInterface {
    void setMMCVInfo(MMCVInfo mmcvInfo);
}
