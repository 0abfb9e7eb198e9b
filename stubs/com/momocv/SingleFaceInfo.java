// Stand-in for com.momocv.SingleFaceInfo: one detected face (landmarks in split layout, upright-frame pixels).
package com.momocv;

public class SingleFaceInfo {
    public float[] landmarks_104_;
    public float[] landmarks_137_;
    public float[] euler_angles_;
    public int tracking_id_;
    public float[] face_rect_;
}
