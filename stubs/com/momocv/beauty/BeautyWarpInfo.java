// Stand-in for com.momocv.beauty.BeautyWarpInfo: the warp mesh computed by FaceDetector.getWarpKeyPoints.
package com.momocv.beauty;

public class BeautyWarpInfo {
    public float[] src_warp_points_;
    public float[] dst_warp_points_;
}
