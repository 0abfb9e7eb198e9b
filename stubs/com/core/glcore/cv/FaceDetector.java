// Stand-in for com.core.glcore.cv.FaceDetector: builds the face-shape warp mesh from landmarks.
// A plain stand-in, not the real warp model: a triangle mesh over the whole frame (mouth centre,
// outer lip ring, jaw ring, frame ring) whose lip and jaw vertices are moved by a few levels.
package com.core.glcore.cv;

import com.momocv.beauty.BeautyWarpInfo;
import com.momocv.beauty.BeautyWarpParams;
import com.momocv.beauty.XCameraWarpLevelParams;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FaceDetector {
    private static final FaceDetector INSTANCE = new FaceDetector();
    private static final double TWO_PI = 2 * Math.PI;
    private static final Comparator<float[]> BY_ANGLE = Comparator.comparingDouble(p -> p[4]);

    public static FaceDetector getInstance() {
        return INSTANCE;
    }

    // Warps the first face of params.landmarks104_ (104 points, x at [i], y at [i + 104], pixels of
    // the upright frame, y down) with params.warp_level_group_[0]. Levels used: mm_thin_face_ and
    // face_width_ (jaw pulled toward the face centre), chin_length_ (chin 7..11 moved away from the
    // centre), short_face_ (jaw pulled up toward the centre), lip_size_ (outer lip 76..87 scaled
    // about the mouth centre). src = texture coordinates (v = 1 - y / height), dst = clip space;
    // with all levels 0, dst[k] == src[k] * 2 - 1. Returns false when there is no usable face.
    public boolean getWarpKeyPoints(BeautyWarpParams params, BeautyWarpInfo info) {
        float[][] faces = params.landmarks104_;
        if (faces == null || faces.length == 0 || faces[0] == null || faces[0].length < 208) {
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

        List<float[]> lips = new ArrayList<>();
        float mx = 0;
        float my = 0;
        for (int i = 76; i <= 87; i++) {
            float[] p = point(lm, i, w, h);
            lips.add(p);
            mx += p[0] / 12;
            my += p[1] / 12;
        }
        float[] m = {mx, my, mx, my, 0};
        List<float[]> jaw = new ArrayList<>();
        for (int i = 0; i <= 18; i++) {
            jaw.add(point(lm, i, w, h));
        }

        // Face centre: halfway between the midpoint of jaw ends 0 and 18 and the chin (point 9).
        float[] chin = jaw.get(9);
        float fx = ((jaw.get(0)[0] + jaw.get(18)[0]) / 2 + chin[0]) / 2;
        float fy = ((jaw.get(0)[1] + jaw.get(18)[1]) / 2 + chin[1]) / 2;
        float thin = 0.15f * (level.mm_thin_face_ + level.face_width_);
        for (int i = 0; i <= 18; i++) {
            float[] p = jaw.get(i);
            float k = thin * (float) Math.abs(Math.sin(Math.PI * i / 9));
            p[2] += (fx - p[0]) * k;
            p[3] += (fy - p[1]) * (k + 0.1f * level.short_face_ * (float) Math.sin(Math.PI * i / 18));
            if (Math.abs(i - 9) <= 2) {
                float c = 0.2f * level.chin_length_ * (1 - Math.abs(i - 9) / 3f);
                p[2] += (chin[0] - fx) * c;
                p[3] += (chin[1] - fy) * c;
            }
        }
        for (float[] p : lips) {
            p[2] += (p[0] - mx) * 0.3f * level.lip_size_;
            p[3] += (p[1] - my) * 0.3f * level.lip_size_;
        }
        // Points clamped onto the frame edge stay put, so collapsed triangles do not unfold.
        for (List<float[]> loop : List.of(jaw, lips)) {
            for (float[] p : loop) {
                if (p[0] == 0 || p[0] == w || p[1] == 0 || p[1] == h) {
                    p[2] = p[0];
                    p[3] = p[1];
                }
                p[4] = angle(m, p);
            }
        }

        // Frame ring: the frame corners plus each jaw point pushed out from the mouth centre to the
        // frame edge; an edge point keeps its jaw point's angle, so the two sort alike.
        List<float[]> frame = new ArrayList<>();
        float[][] corners = {{0, 0}, {w, 0}, {w, h}, {0, h}};
        for (float[] c : corners) {
            frame.add(new float[]{c[0], c[1], c[0], c[1], angle(m, c)});
        }
        for (float[] p : jaw) {
            float dx = p[0] - mx;
            float dy = p[1] - my;
            float t = Float.MAX_VALUE;
            if (dx > 0) t = Math.min(t, (w - mx) / dx);
            if (dx < 0) t = Math.min(t, -mx / dx);
            if (dy > 0) t = Math.min(t, (h - my) / dy);
            if (dy < 0) t = Math.min(t, -my / dy);
            if (t == Float.MAX_VALUE) t = 0;
            float ex = mx + dx * t;
            float ey = my + dy * t;
            frame.add(new float[]{ex, ey, ex, ey, p[4]});
        }
        lips.sort(BY_ANGLE);
        jaw.sort(BY_ANGLE);
        frame.sort(BY_ANGLE);

        List<float[]> tris = new ArrayList<>();
        for (int i = 0; i < lips.size(); i++) {
            tris.add(m);
            tris.add(lips.get(i));
            tris.add(lips.get((i + 1) % lips.size()));
        }
        band(lips, jaw, tris);
        band(jaw, frame, tris);

        float[] src = new float[tris.size() * 2];
        float[] dst = new float[tris.size() * 2];
        for (int i = 0; i < tris.size(); i++) {
            float[] p = tris.get(i);
            src[i * 2] = p[0] / w;
            src[i * 2 + 1] = 1 - p[1] / h;
            dst[i * 2] = p[2] / w * 2 - 1;
            dst[i * 2 + 1] = (1 - p[3] / h) * 2 - 1;
        }
        info.src_warp_points_ = src;
        info.dst_warp_points_ = dst;
        return true;
    }

    // {src x, src y, dst x, dst y, angle about the mouth centre (set later)}, clamped into the frame.
    private static float[] point(float[] lm, int i, float w, float h) {
        float x = Math.max(0, Math.min(w, lm[i]));
        float y = Math.max(0, Math.min(h, lm[i + 104]));
        return new float[]{x, y, x, y, 0};
    }

    private static float angle(float[] c, float[] p) {
        return (float) Math.atan2(p[1] - c[1], p[0] - c[0]);
    }

    private static double rel(float a, float a0) {
        double d = (a - a0) % TWO_PI;
        return d < 0 ? d + TWO_PI : d;
    }

    // Triangulates the band between two loops around the same centre, both sorted by angle,
    // walking them together by angle (the inner loop's first point sets angle 0).
    private static void band(List<float[]> in, List<float[]> out, List<float[]> tris) {
        int n = in.size();
        int k = out.size();
        float a0 = in.get(0)[4];
        int start = 0;
        for (int j = 1; j < k; j++) {
            if (rel(out.get(j)[4], a0) < rel(out.get(start)[4], a0)) start = j;
        }
        float[] a = in.get(0);
        float[] b = out.get((start + k - 1) % k);
        int i = 0;
        int j = 0;
        while (i < n || j < k) {
            double nextIn = i + 1 < n ? rel(in.get(i + 1)[4], a0) : TWO_PI;
            boolean takeIn = j == k || (i < n && nextIn <= rel(out.get((start + j) % k)[4], a0));
            float[] next = takeIn ? in.get((i + 1) % n) : out.get((start + j) % k);
            tris.add(a);
            tris.add(b);
            tris.add(next);
            if (takeIn) {
                a = next;
                i++;
            } else {
                b = next;
                j++;
            }
        }
    }
}
