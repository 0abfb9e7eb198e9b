/*
 * Enlarges a detected head in each frame. Face landmarks are turned into texture coordinates, a
 * center scaled away from the jaw and a circular radius, and the fragment shader samples the frame
 * back from that scaled position. The result is blended over the original only where a luminance
 * mask texture and the radius allow it. setMMCVInfo supplies the latest detection and fixes the
 * frame's real size, and newTextureReady derives sizeScale from that size before handing the frame
 * to the base class. passShaderValues rebuilds the parameters and uploads them on each draw, while
 * the owning group filter writes the mask texture id into alphaTexture.
 */
package com.talvetra.doki.filter.effect.head;

import android.opengl.GLES20;

import com.core.glcore.cv.FaceDetectInterface;
import com.core.glcore.cv.MMCVInfo;
import com.talvetra.doki.FilterMethodHelper;
import com.talvetra.doki.media.FaceTriangulation;
import com.talvetra.doki.media.entity.FaceTriangulationEntity;

import project.android.imageprocessing.filter.BasicFilter;
import project.android.imageprocessing.input.GLTextureOutputRenderer;

public class HeadEnlargeFilter extends BasicFilter implements FaceDetectInterface {

    private final String UNIFORM_SCALE = "scale";
    private final String UNIFORM_CENTER = "center";
    private final String UNIFORM_RADIUS = "radius";
    private final String UNIFORM_SIZE = "size";
    private final String UNIFORM_FLIPED = "fliped";

    private MMCVInfo mmcvInfo;

    private float scale = 1.5f;//放大倍数
    /**
     * Multiplies the center-to-jaw distance to give the outer blend radius; a 100-pixel distance
     * gives an outer radius of 120 and, through the 0.95 factor in buildParams, an inner one of
     * 114.
     */
    private float maskRadius = 1.2f;//遮罩比例

    /**
     * GL id of the luminance mask sampled on texture unit 1; it is 0 until the group filter
     * assigns it, which is why it is package-visible.
     */
    int alphaTexture = 0;

    private int textureHandle1 = 0;

    /**
     * Frame size with the detector's quarter-turn rotation undone, kept by setMMCVInfo and used
     * only to derive sizeScale.
     */
    private int realWidth = 0;
    private int realHeight = 0;
    /**
     * Landmarks are divided by this to move from real-frame pixels into render pixels.
     */
    private float sizeScale = 0;

    /**
     * Uniform locations filled in by initShaderHandles; GL reports -1 for a name the linked
     * program does not use.
     */
    private int handleScale = 0;
    private int handleCenter = 0;
    private int handleRadius = 0;
    private int handleSize = 0;
    private int handleFliped = 0;

    /**
     * Staging values written by the setters and uploaded unchanged in passShaderValues; center
     * holds the original xy followed by the scaled zw.
     */
    private float[] scaleArr = new float[2];
    private float[] center = new float[4];
    private float[] radius = new float[2];
    private float[] size = new float[2];
    /**
     * Uploaded as an int; a positive value makes the shader flip y for the mask lookup only.
     */
    private int fliped = 1;

    public void setFliped(int fliped) {
        this.fliped = fliped;
    }

    public void setScale(float x, float y) {
        scaleArr[0] = x;
        scaleArr[1] = y;
    }

    public void setCenter(float x, float y, float z, float w) {
        center[0] = x;
        center[1] = y;
        center[2] = z;
        center[3] = w;
    }

    public void setRadius(float x, float y) {
        radius[0] = x;
        radius[1] = y;
    }

    public void setSize(float x, float y) {
        size[0] = x;
        size[1] = y;
    }

    @Override
    public void setMMCVInfo(MMCVInfo mmcvInfo) {
        this.mmcvInfo = mmcvInfo;
        if (mmcvInfo == null) {
            return;
        }
        // A quarter turn of 1 or 3 swaps frame width and height; 0, 2 or 4 keeps them. Any other
        // quotient leaves the earlier values in place.
        switch (mmcvInfo.restoreDegree / 90) {
            case 1:
            case 3:
                realWidth = mmcvInfo.height;
                realHeight = mmcvInfo.width;
                break;
            case 0:
            case 2:
            case 4:
                realWidth = mmcvInfo.width;
                realHeight = mmcvInfo.height;
                break;
        }
    }

    /**
     * Returns the varargs array itself, so each call yields a fresh array.
     */
    private float[] arrayOf(float... values) {
        return values;
    }

    /**
     * Component-wise linear interpolation like GLSL mix, returning null when the lengths differ;
     * x=(0,0), y=(10,20), t=(0.5,0.5) gives (5,10).
     */
    private float[] mix(float[] x, float[] y, float[] t) {
        if (x.length != y.length || y.length != t.length) {
            return null;
        }
        float[] out = new float[x.length];
        for (int i = 0; i < x.length; i++) {
            out[i] = x[i] + t[i] * (y[i] - x[i]);
        }
        return out;
    }

    /**
     * Returns without touching the staged uniforms when there is no info, no faces or no
     * triangulation entity, so the previous frame's values are drawn again. Every pass of the loop
     * overwrites the same staging arrays, so with several faces only the last one reaches the
     * shader.
     */
    private void buildParams() {
        if (mmcvInfo == null || mmcvInfo.getVideoInfo().facesinfo_ == null || mmcvInfo.getVideoInfo().facesinfo_.length == 0) {
            return;
        }
        FaceTriangulationEntity entity = FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_137);
        if(entity == null){
            return;
        }
        for (int i = 0; i < mmcvInfo.getMaxFaceCnt(); i++) {
            // Landmarks are stored as all x values followed by all y values, so a point's y sits
            // landmarksCount entries after its x.
            float[] landmark = mmcvInfo.getVideoInfo().facesinfo_[i].landmarks_137_;
            int landmarksCount = entity.getLandmarks();

            //显示面部中心使用的坐标点
            float[] leftEar = arrayOf(landmark[14] / sizeScale, landmark[14 + landmarksCount] / sizeScale);
            float[] rightEar = arrayOf(landmark[8] / sizeScale, landmark[8 + landmarksCount] / sizeScale);
            // Midpoint of points 14 and 8; (100,200) and (300,220) give (200,210).
            float[] centerFace = mix(leftEar, rightEar, arrayOf(0.5f, 0.5f));
            //下巴坐标点
            float[] jawPoint = arrayOf(landmark[entity.getBottom()] / sizeScale, landmark[entity.getBottom() + landmarksCount] / sizeScale);

            /**
             * uniform vec4 center;
             * xy为原始中心坐标，zw为放大后的中心坐标
             */
            float[] jawUv = arrayOf(jawPoint[0] / width, jawPoint[1] / height);
            // Dividing by the render width and height gives 0..1 texture coordinates for points
            // inside the frame.
            float[] faceCenterUv = arrayOf(centerFace[0] / width, centerFace[1] / height);
            //以下巴为锚点，按放大倍数算出放大后的中心
            float[] bignessCenter = arrayOf(((faceCenterUv[0] - jawUv[0]) * scale + jawUv[0]), ((faceCenterUv[1] - jawUv[1]) * scale + jawUv[1]));
            // Only the scaled center is flipped (a y of 0.4 becomes 0.6), while center.xy keeps
            // landmark orientation.
            bignessCenter[1] = 1 - bignessCenter[1];

            //radius为圆形有效像素大小
            float radiusRect = (float) Math.sqrt(Math.pow((centerFace[0] - jawPoint[0]), 2) + Math.pow((centerFace[1] - jawPoint[1]), 2));
            radiusRect = radiusRect * maskRadius;

            //放大倍数
            scale = 1.5f;
            // The same factor goes to both axes, so the shader shrinks offsets from the scaled
            // center uniformly.
            setScale(scale, scale);
            setCenter(faceCenterUv[0], faceCenterUv[1], bignessCenter[0], bignessCenter[1]);
            // The shader fades the mask linearly in the ring between the inner radius (95% of the
            // outer one) and the outer radius.
            setRadius(radiusRect * 0.95f, radiusRect);
            // The shader multiplies coordinates by this size to get render pixels, the same units
            // as the radius.
            setSize(width, height);
        }
    }

    private float[] warpLandMarks(float[] sourceLandMarks, float[] point1, float[] point5, int offset, float[] output) {
        if (output == null) {
            output = new float[sourceLandMarks.length];
        }
        for (int i = 0; i < sourceLandMarks.length; i++) {
            if (i < offset) {
                output[i] = (sourceLandMarks[i] - (point1[0] * sizeScale)) * scale + (point5[0] * sizeScale);
            } else {
                output[i] = (sourceLandMarks[i] - (point1[0] * sizeScale)) * scale + (point5[0] * sizeScale);
            }
        }
        return output;
    }

    @Override
    protected void initShaderHandles() {
        super.initShaderHandles();
        // The names looked up here must match the uniform declarations in getFragmentShader.
        textureHandle1 = GLES20.glGetUniformLocation(programHandle, "inputImageTexture" + 1);
        handleScale = GLES20.glGetUniformLocation(programHandle, UNIFORM_SCALE);
        handleCenter = GLES20.glGetUniformLocation(programHandle, UNIFORM_CENTER);
        handleRadius = GLES20.glGetUniformLocation(programHandle, UNIFORM_RADIUS);
        handleSize = GLES20.glGetUniformLocation(programHandle, UNIFORM_SIZE);
        handleFliped = GLES20.glGetUniformLocation(programHandle, UNIFORM_FLIPED);
    }

    @Override
    protected void passShaderValues() {
        super.passShaderValues();
        // Parameters are recomputed on every draw, so each frame uses whatever detection
        // setMMCVInfo last stored.
        this.buildParams();

        // Binds the mask to unit 1 and points the inputImageTexture1 sampler at that unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, alphaTexture);
        GLES20.glUniform1i(textureHandle1, 1);

        GLES20.glUniform2f(handleScale, scaleArr[0], scaleArr[1]);
        GLES20.glUniform4f(handleCenter, center[0], center[1], center[2], center[3]);

        GLES20.glUniform2f(handleRadius, radius[0], radius[1]);
        GLES20.glUniform2f(handleSize, size[0], size[1]);

        GLES20.glUniform1i(handleFliped, fliped);
    }

    @Override
    public void newTextureReady(int texture, GLTextureOutputRenderer source, boolean newData) {
        // With realWidth 720 and a render width of 360 this gives 2, so a landmark x of 500 maps
        // to 250.
        sizeScale = width > 0 ? (float) realWidth / width : 0; //实际宽度与渲染宽度之比
        super.newTextureReady(texture, source, newData);
    }

    @Override
    protected String getFragmentShader() {
        // For each pixel the shader maps its coordinate back through the scaled center and
        // 1/scale: with scale 1.5, scaled center (0.5,0.5), original center (0.5,0.6) and
        // coordinate (0.65,0.5), the offset (0.15,0) becomes 0.1 and the source is (0.6,0.6).
        // Sources within radius.x of the original center take the mask value. Those out to
        // radius.y fade linearly (d 117 between 114 and 120 halves the mask). The enlarged sample
        // is then blended over the unchanged pixel with alpha min(mask*1.3, 1).
        return "precision highp float;\n" +
                "uniform sampler2D inputImageTexture0;\n" +
                "uniform sampler2D inputImageTexture1;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform vec2 scale;\n" +
                "uniform vec4 center;\n" +
                "uniform vec2 radius;\n" +
                "uniform vec2 size;\n" +
                "uniform int fliped;\n" +
                FilterMethodHelper.INSTANCE.unpremultiply() +
                FilterMethodHelper.INSTANCE.premultiply() +
                FilterMethodHelper.INSTANCE.normalBlend(true) +
                "void main() {\n" +
                "    vec2 originalCenter = center.xy;\n" +
                "    vec2 scaledCenter = center.zw;\n" +
                "    \n" +
                "    vec2 vector = textureCoordinate - scaledCenter;\n" +
                "    vec2 before = vector * (vec2(1.0) / scale) + originalCenter;\n" +
                "    vec2 beforeMask;\n" +
                "    if(fliped > 0){\n" +
                "       beforeMask = vec2(before.x ,1.0 - before.y);\n" +
                "    }else{\n" +
                "       beforeMask = before;\n" +
                "    }\n" +
                "    \n" +
                "    float innerRadius = radius.x;\n" +
                "    float outerRadius = radius.y;\n" +
                "    \n" +
                "    vec2 coordinatePixel = before * size;\n" +
                "    vec2 centerPixel = originalCenter * size;\n" +
                "    float d = distance(centerPixel, coordinatePixel);\n" +
                "    \n" +
                "    float mask;\n" +
                "    if (d < innerRadius) {\n" +
                "        mask = texture2D(" + "inputImageTexture" + 1 + ", beforeMask).r;\n" +
                "    } else if (d >= innerRadius && d < outerRadius) {\n" +
                "        mask = texture2D(" + "inputImageTexture" + 1 + ", beforeMask).r * (1.0 - (d - innerRadius) / (outerRadius - innerRadius));\n" +
                "    } else {\n" +
                "        mask = 0.0;\n" +
                "    }\n" +
                "    vec4 color = texture2D(" + "inputImageTexture" + 0 + ", before);\n" +
                "    vec4 baseColor = texture2D(" + "inputImageTexture" + 0 + ", " + "textureCoordinate" + ");\n" +
                "    gl_FragColor = normalBlend(baseColor, vec4(color.rgb, min(mask * 1.3, 1.0)));\n" +
                "}";
    }

}
