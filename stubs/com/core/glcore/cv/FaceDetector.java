// Stand-in for com.core.glcore.cv.FaceDetector: builds the face-shape warp mesh from landmarks.
// A plain stand-in, not the real warp model: the levels move groups of landmarks (jaw, brows,
// eyes, nose, lips), and a grid of triangles over the whole frame follows the moved landmarks.
package com.core.glcore.cv;

import com.momocv.beauty.BeautyWarpInfo;
import com.momocv.beauty.BeautyWarpParams;
import com.momocv.beauty.XCameraWarpLevelParams;

public class FaceDetector {
    private static final FaceDetector INSTANCE = new FaceDetector();
    private static final int N = 104;

    public static FaceDetector getInstance() {
        return INSTANCE;
    }

    // Warps the first face of params.landmarks104_ (104 points, x at [i], y at [i + 104], pixels of
    // the upright frame, y down) with params.warp_level_group_[0]. Point groups of the 104 layout:
    // jaw 0..18 (chin 9), brows 19..38, eyes 39..50 and 51..62 (corners 39/45, 51/57, pupils 96/97),
    // nose 63..75 with 100/101 (tip 74, nostrils 67..73), lips 76..95, forehead 103. Levels used:
    // face: mm_thin_face_, face_width_, chin_width_, chin_length_, short_face_, forehead_ud_;
    // eyes: eye_distance_, eye_tilt_ratio_; nose: nose_lift_, nose_size_, nose_width_,
    // nose_ridge_width_, nose_tip_size_; lips: lip_size_, lip_thickness_. Each grid vertex moves by
    // the Gaussian-weighted moves of the landmarks near it; the frame edge stays put.
    // src = texture coordinates (v = 1 - y / height), dst = clip space; with all levels 0,
    // dst[k] == src[k] * 2 - 1. Returns false when there is no usable face.
    public boolean getWarpKeyPoints(BeautyWarpParams params, BeautyWarpInfo info) {
        float[][] faces = params.landmarks104_;
        if (faces == null || faces.length == 0 || faces[0] == null || faces[0].length < 2 * N) {
            return false;
        }
        boolean turned = params.restore_degree_ % 180 != 0;
        float w = turned ? params.image_height_ : params.image_width_;
        float h = turned ? params.image_width_ : params.image_height_;
        if (w <= 0 || h <= 0) {
            return false;
        }
        float[] lm = faces[0];
        XCameraWarpLevelParams level = params.warp_level_group_ == null || params.warp_level_group_.length == 0
                || params.warp_level_group_[0] == null ? new XCameraWarpLevelParams() : params.warp_level_group_[0];

        float[] x = new float[N];
        float[] y = new float[N];
        for (int i = 0; i < N; i++) {
            x[i] = Math.max(0, Math.min(w, lm[i]));
            y[i] = Math.max(0, Math.min(h, lm[i + N]));
        }
        float[] dx = new float[N];
        float[] dy = new float[N];

        // Face centre: halfway between the midpoint of jaw ends 0 and 18 and the chin (point 9).
        float fx = ((x[0] + x[18]) / 2 + x[9]) / 2;
        float fy = ((y[0] + y[18]) / 2 + y[9]) / 2;
        float thin = 0.15f * (level.mm_thin_face_ + level.face_width_);
        for (int i = 0; i <= 18; i++) {
            float k = thin * (float) Math.abs(Math.sin(Math.PI * i / 9));
            if (i >= 4 && i <= 14) {
                k += 0.1f * level.chin_width_;
            }
            dx[i] += (fx - x[i]) * k;
            dy[i] += (fy - y[i]) * (k + 0.1f * level.short_face_ * (float) Math.sin(Math.PI * i / 18));
            if (Math.abs(i - 9) <= 2) {
                float c = 0.2f * level.chin_length_ * (1 - Math.abs(i - 9) / 3f);
                dx[i] += (x[9] - fx) * c;
                dy[i] += (y[9] - fy) * c;
            }
        }
        // Forehead: brows and the forehead point move away from the face centre.
        scale(x, y, dx, dy, 19, 38, fx, fy, 0.1f * level.forehead_ud_, 0.1f * level.forehead_ud_);
        scale(x, y, dx, dy, 103, 103, fx, fy, 0.1f * level.forehead_ud_, 0.1f * level.forehead_ud_);

        // Eyes: each eye (with its pupil) moves away from the face's middle and turns about its
        // centre, the two eyes mirrored.
        int[][] eyes = {{39, 50, 96, 39, 45}, {51, 62, 97, 51, 57}};
        for (int e = 0; e < 2; e++) {
            int[] eye = eyes[e];
            float cx = (x[eye[3]] + x[eye[4]]) / 2;
            float cy = (y[eye[3]] + y[eye[4]]) / 2;
            float shift = (cx - fx) * 0.1f * level.eye_distance_;
            double turn = (e == 0 ? 0.2 : -0.2) * level.eye_tilt_ratio_;
            for (int i = eye[0]; i <= eye[1] + 1; i++) {
                int p = i > eye[1] ? eye[2] : i;
                float ox = x[p] - cx;
                float oy = y[p] - cy;
                dx[p] += shift + (float) (ox * Math.cos(turn) - oy * Math.sin(turn)) - ox;
                dy[p] += (float) (ox * Math.sin(turn) + oy * Math.cos(turn)) - oy;
            }
        }

        // Nose, about its tip (74).
        float nx = x[74];
        float ny = y[74];
        float noseLength = Math.abs(y[74] - y[75]);
        scale(x, y, dx, dy, 63, 75, nx, ny, -0.2f * level.nose_size_, -0.2f * level.nose_size_);
        scale(x, y, dx, dy, 100, 101, nx, ny, -0.2f * level.nose_size_ - 0.2f * level.nose_ridge_width_,
                -0.2f * level.nose_size_);
        scale(x, y, dx, dy, 67, 73, nx, ny, -0.2f * (level.nose_width_ + level.nose_tip_size_),
                -0.2f * level.nose_tip_size_);
        for (int i = 64; i <= 74; i++) {
            dy[i] -= 0.1f * level.nose_lift_ * noseLength;
        }

        // Lips, about the outer lip's centre.
        float mx = 0;
        float my = 0;
        for (int i = 76; i <= 87; i++) {
            mx += x[i] / 12;
            my += y[i] / 12;
        }
        scale(x, y, dx, dy, 76, 95, mx, my, 0.3f * level.lip_size_,
                0.3f * (level.lip_size_ + level.lip_thickness_));

        // Grid: cells of a 16th of the face's width (jaw end to jaw end), at least 2 pixels.
        float faceWidth = (float) Math.hypot(x[18] - x[0], y[18] - y[0]);
        float step = Math.max(2, faceWidth / 16);
        int cols = Math.max(1, Math.round(w / step));
        int rows = Math.max(1, Math.round(h / step));
        float sigma2 = 2 * (1.5f * step) * (1.5f * step);
        float[] gx = new float[(cols + 1) * (rows + 1)];
        float[] gy = new float[gx.length];
        float[] mvx = new float[gx.length];
        float[] mvy = new float[gx.length];
        for (int r = 0; r <= rows; r++) {
            for (int c = 0; c <= cols; c++) {
                int g = r * (cols + 1) + c;
                gx[g] = w * c / cols;
                gy[g] = h * r / rows;
                if (r == 0 || c == 0 || r == rows || c == cols) {
                    continue;
                }
                float sw = 0;
                float sx = 0;
                float sy = 0;
                for (int i = 0; i < N; i++) {
                    if (dx[i] == 0 && dy[i] == 0) {
                        continue;
                    }
                    float ex = gx[g] - x[i];
                    float ey = gy[g] - y[i];
                    float weight = (float) Math.exp(-(ex * ex + ey * ey) / sigma2);
                    sw += weight;
                    sx += weight * dx[i];
                    sy += weight * dy[i];
                }
                mvx[g] = sx / Math.max(1, sw);
                mvy[g] = sy / Math.max(1, sw);
            }
        }

        float[] src = new float[cols * rows * 12];
        float[] dst = new float[src.length];
        int k = 0;
        int[] corners = {0, 1, cols + 1, 1, cols + 2, cols + 1};
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                for (int corner : corners) {
                    int g = r * (cols + 1) + c + corner;
                    src[k] = gx[g] / w;
                    src[k + 1] = 1 - gy[g] / h;
                    dst[k] = (gx[g] + mvx[g]) / w * 2 - 1;
                    dst[k + 1] = (1 - (gy[g] + mvy[g]) / h) * 2 - 1;
                    k += 2;
                }
            }
        }
        info.src_warp_points_ = src;
        info.dst_warp_points_ = dst;
        return true;
    }

    // Moves points from..to away from (cx, cy) by kx, ky times their offset (toward it if negative).
    private static void scale(float[] x, float[] y, float[] dx, float[] dy, int from, int to,
                              float cx, float cy, float kx, float ky) {
        for (int i = from; i <= to; i++) {
            dx[i] += (x[i] - cx) * kx;
            dy[i] += (y[i] - cy) * ky;
        }
    }
}
