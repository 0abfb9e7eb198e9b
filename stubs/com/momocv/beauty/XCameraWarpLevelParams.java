// Stand-in for com.momocv.beauty.XCameraWarpLevelParams: per-face face-shape warp levels.
package com.momocv.beauty;

public class XCameraWarpLevelParams {
    public float face_width_;
    public float chin_size_;
    public float chin_length_;
    public float chin_width_;
    public float forehead_ud_;
    public float mm_thin_face_;
    public float short_face_;
    public float eye_size_;
    public float eye_tilt_ratio_;
    public float eye_distance_;
    public float brows_thickness_;
    public float nose_lift_;
    public float nose_size_;
    public float nose_width_;
    public float nose_ridge_width_;
    public float nose_tip_size_;
    public float lip_thickness_;
    public float lip_size_;

    public XCameraWarpLevelParams clone_2() {
        XCameraWarpLevelParams copy = new XCameraWarpLevelParams();
        copy.face_width_ = face_width_;
        copy.chin_size_ = chin_size_;
        copy.chin_length_ = chin_length_;
        copy.chin_width_ = chin_width_;
        copy.forehead_ud_ = forehead_ud_;
        copy.mm_thin_face_ = mm_thin_face_;
        copy.short_face_ = short_face_;
        copy.eye_size_ = eye_size_;
        copy.eye_tilt_ratio_ = eye_tilt_ratio_;
        copy.eye_distance_ = eye_distance_;
        copy.brows_thickness_ = brows_thickness_;
        copy.nose_lift_ = nose_lift_;
        copy.nose_size_ = nose_size_;
        copy.nose_width_ = nose_width_;
        copy.nose_ridge_width_ = nose_ridge_width_;
        copy.nose_tip_size_ = nose_tip_size_;
        copy.lip_thickness_ = lip_thickness_;
        copy.lip_size_ = lip_size_;
        return copy;
    }
}
