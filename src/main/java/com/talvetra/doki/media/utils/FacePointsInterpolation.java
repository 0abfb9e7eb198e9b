/*
 * Fits smooth curves to the eye landmarks of a 137-point face, pushes them outward, and builds
 * mesh and line indices that use the new points. For each eye, getEyeInfo reads the landmark run.
 * generatePolyfitPointsOfEye then levels it by rotating about its last point, fits a cubic through
 * four of its points with polyfit, samples that curve more densely, scales the samples away from a
 * centre point, fits and samples again, and rotates both sets back. processEyePointsPolyfit packs
 * the results as x,y float pairs, and getPolyfitPoints appends them after the input landmarks. The
 * converters and triangle builders work on that combined layout, in which appended points take
 * indices from 137 upward.
 */
package com.talvetra.doki.media.utils;

import android.graphics.PointF;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Vector;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/**
 * 对于人脸(由137个关键点确定）数据，进行眼睛部位的点位拟合插值和外扩
 */
public class FacePointsInterpolation {
    private static final String TAG = "Doki";

    private static final int POLYFIT_DEGREE = 3;          //拟合的次数
    private static final float mExpandNum = 1.5f;   //外扩的倍数
    /**
     * With 2, each gap between fitted points is split in two, so 9 eye points become 8 * 2 + 1 =
     * 17 samples.
     */
    private static final int interpolateTimes = 2;           //三次拟合的数据点经过插值的次数

    //用于记录人脸关键点以及眼部关键点的位置信息
    private static class FaceInfo {
        /**
         * The landmark array is held as given, not copied. In plane mode it holds all x values and
         * then all y values; otherwise it holds x,y pairs.
         */
        public float[] facePointsArray;

        FaceInfo(float[] facePoints) {
            facePointsArray = facePoints;
        }
        /**
         * Starts and counts are in points, not floats. processEyePointsPolyfit checks start +
         * count against the array length before reading. The defaults are 9 points at 88 and 105.
         */
        public int leftEyeStartPos = 88;
        public int leftEyePointsCount = 9;
        public int rightEyeStartPos = 105;
        public int rightEyePointsCounts = 9;
    }


    //测试用的点位数据
    PointF[] pf = {new PointF(50f, 120f),
            new PointF(74f, 110f),
            new PointF(98f, 100f),
            new PointF(122f, 90f),
            new PointF(144f, 85f),
            new PointF(168f, 80f),
            new PointF(192f, 70f),
            new PointF(214f, 60f),
            new PointF(236f, 60f),

            new PointF(262f, 40f),
            new PointF(282f, 40f),
            new PointF(306f, 50f),
            new PointF(328f, 70f),
            new PointF(356f, 80f),
            new PointF(376f, 90f),
            new PointF(400f, 100f),
            new PointF(424f, 105f)};


    /**
     * Nine sample points per eye, which matches the default eye point count; test() runs each set
     * through the eye fit.
     */
    PointF[] left = {
            new PointF(320.649f, 572.257f),
            new PointF(311.687f, 564.883f),
            new PointF(303f, 559.484f),
            new PointF(294.575f,555.964f),
            new PointF(286.398f,554.230f),
            new PointF(278.456f,554.186f),
            new PointF(270.736f,555.737f),
            new PointF(263.226f,558.789f),
            new PointF(255.910f,563.245f)
    };


    PointF[] right = {
            new PointF(428.958f, 576.307f),
            new PointF(437.247f, 568.993f),
            new PointF(445.636f, 564.083f),
            new PointF(454.117f, 561.367f),
            new PointF(462.680f, 560.639f),
            new PointF(471.318f, 561.691f),
            new PointF(480.021f, 564.315f),
            new PointF(488.781f, 568.303f),
            new PointF(497.589f, 573.448f)
    };

    /**
     * 可以用于线上测试问题
     */
    public void test() {
        // generatePolyfitPointsOfEye copies this vector into its own and returns new points, so
        // clearing and refilling it below does not touch the first results.
        Vector<PointF> pVector = new Vector<>();

        for (int i = 0;i < left.length; i++) {
            pVector.add(left[i]);
        }

        Log.e(TAG,"test for left ");
        long start = System.currentTimeMillis();
        // Runs with expansion 1.40 rather than the class default of 1.5, and times only the
        // left-eye call, in milliseconds.
        Object[] res = generatePolyfitPointsOfEye(pVector,POLYFIT_DEGREE, 1.40f ,interpolateTimes);
        Log.e(TAG,"cost time ************************" + (System.currentTimeMillis() - start));
        // Element 1 is the fitted source curve and element 0 the expanded curve; only the expanded
        // points are printed.
        Vector<PointF> polyfitEyePoints = (Vector<PointF>) res[1];
        Vector<PointF> polyfitExpandEyePoints = (Vector<PointF>)res[0];


        FacePointsInterpolation.printVector(polyfitExpandEyePoints);

        pVector.clear();

        for (int i = 0;i < right.length; i++) {
            pVector.add(right[i]);
        }

        res = generatePolyfitPointsOfEye(pVector,POLYFIT_DEGREE, 1.40f ,interpolateTimes);

        Log.e(TAG,"test for right ");
        polyfitExpandEyePoints = (Vector<PointF>)res[0];

        FacePointsInterpolation.printVector(polyfitExpandEyePoints);

        Log.e(TAG,"test done ");
    }

    /**
     * Logs each point as [x,y] at debug level, then an empty line as a separator.
     */
    private static void printVector( Vector<PointF> pointFS) {
        for (PointF p : pointFS) {
            Log.d(TAG, "[" + p.x + "," + p.y + "]");
        }
        Log.d(TAG, "");
    }

    /**
     * Wraps the arguments in a FaceInfo and runs the fit with the default 1.5 expansion and 2
     * interpolation steps. It reads the array in plane mode and returns only the expanded points.
     * With 9 points per eye this gives (37 + 37) * 2 = 148 floats: the left expanded pairs, then
     * the right.
     */
    public static float[] processEyePointsPolyfit(float[] faceInfo, int leftStart,int leftCount,int rightStart,int rightCount) {
        FaceInfo info = new FaceInfo(faceInfo);
        info.leftEyeStartPos = leftStart;
        info.leftEyePointsCount = leftCount;
        info.rightEyeStartPos = rightStart;
        info.rightEyePointsCounts = rightCount;
        return processEyePointsPolyfit(info, mExpandNum,true, false,interpolateTimes);
    }

    /**
     * With 9 points per eye and 2 interpolation steps, each fitted source curve has 17 points and
     * each expanded curve has 37. The array therefore holds 148 floats, or 216 when
     * withPolyfitPointsOfSrc puts both source curves in front. A negative value, or a start +
     * count beyond the array length, is logged and then thrown as InvalidParameterException with
     * the same message.
     */
    private static float[] processEyePointsPolyfit(FaceInfo face, float expandNum,boolean isPlaneMode ,boolean withPolyfitPointsOfSrc,int interpolationTimes) {
        float[] faceInfo = face.facePointsArray;
        int leftStart = face.leftEyeStartPos;
        int leftCount = face.leftEyePointsCount;
        int rightStart = face.rightEyeStartPos;
        int rightCount = face.rightEyePointsCounts;
        if (faceInfo == null || leftStart < 0 || leftCount < 0 || rightStart < 0 || rightCount < 0 || leftStart + leftCount > faceInfo.length || rightStart + rightCount > faceInfo.length) {
            Log.e(TAG, "Invalid Parameter !! faceInfo.lenght=" + (faceInfo == null ? "[faceInfo is nul]": faceInfo.length) + " leftstart=" + leftStart + " leftCount=" + leftCount + " rightStart=" + rightStart + " rightCount=" + rightCount);
            throw new InvalidParameterException("Invalid Parameter !! faceInfo.lenght=" + (faceInfo == null ? "[faceInfo is nul]": faceInfo.length) + " leftstart=" + leftStart + " leftCount=" + leftCount + " rightStart=" + rightStart + " rightCount=" + rightCount);
        }

        Vector<PointF> leftEyePoints = getEyeInfo(faceInfo, leftStart, leftCount, isPlaneMode);
        Vector<PointF> rightEyePoints = getEyeInfo(faceInfo, rightStart, rightCount,isPlaneMode);


        Object[] res = null;
        Vector<PointF> polyfitRightEyePoints = null;
        Vector<PointF> polyfitExpandRightEyePoints = null;
        Vector<PointF> polyfitLeftEyePoints = null;
        Vector<PointF> polyfitExpandLeftEyePoints = null;


        // The right eye is fitted first, but the output below always writes the left eye's points
        // before the right eye's.
        res = generatePolyfitPointsOfEye(rightEyePoints,POLYFIT_DEGREE, expandNum ,interpolationTimes);
        polyfitRightEyePoints = (Vector<PointF>)res[1];
        polyfitExpandRightEyePoints = (Vector<PointF>)res[0];


        res = generatePolyfitPointsOfEye(leftEyePoints,POLYFIT_DEGREE, expandNum ,interpolationTimes);   //三次拟合，得到拟合后的点
        polyfitLeftEyePoints = (Vector<PointF>)res[1];      //对应的left的拟合Points ， 应该放到前面
        polyfitExpandLeftEyePoints = (Vector<PointF>)res[0];        //left对应的外扩的点集的 ， 应该放在后面


        // A non-null vector with no points passes.
        if (vectorIsNull(polyfitRightEyePoints) || vectorIsNull(polyfitExpandRightEyePoints)
                || vectorIsNull(polyfitLeftEyePoints) || vectorIsNull(polyfitExpandLeftEyePoints)) {
            return null;
        }

        // Each point takes two floats, so the size is twice the total point count.
        int totalSize = 0;
        if (withPolyfitPointsOfSrc) {
            totalSize = (polyfitExpandLeftEyePoints.size() + polyfitExpandRightEyePoints.size() + polyfitLeftEyePoints.size() + polyfitRightEyePoints.size())* 2 ;
        } else {
            totalSize = (polyfitExpandLeftEyePoints.size() + polyfitExpandRightEyePoints.size())* 2 ;
        }

        float[] eyeInfo = new float[totalSize];
        int index = 0;

        // The array holds the left source curve and the right source curve (only when requested),
        // then the left expanded curve, then the right. generateNewTrianglesOfPolyfitEyePoints
        // numbers appended points in this same order.
        if (withPolyfitPointsOfSrc) {
            index = addVectorInfoIntoArray(eyeInfo, index, polyfitLeftEyePoints);    //left 放到前面
            index = addVectorInfoIntoArray(eyeInfo, index, polyfitRightEyePoints);
        }
        index = addVectorInfoIntoArray(eyeInfo, index, polyfitExpandLeftEyePoints);
        index = addVectorInfoIntoArray(eyeInfo,index,polyfitExpandRightEyePoints);

        return eyeInfo;
    }

    private static Boolean vectorIsNull(Vector<PointF> p) {
        if (p != null) {
            return false;
        }
        return true;
    }

    //水平翻转点的X坐标
    private static void reversePoints(Vector<PointF> pointFS) {
        // Changes the given PointF objects in place, so any other reference to those points sees
        // the mirrored x.
        for (PointF p : pointFS) {
            p.x *= -1;
        }
    }



    /**
     * Convert landmark pixel coordinates to vertex coordinates (-1 ~ 1)
     *
     * @param coord output buffer, reallocated if null or of a different length
     * @param src
     * @return
     */
    public static float[] convertPolyfitVertexCoordnate(float[] coord,float[] src , int width, int height) {
        /*src数据分为两个区域：
        1：前137个为x坐标，随后137个为对应的y坐标
        2: 后面的数据为XY交替排列
         */
        if (src == null || src.length == 0) {
            Log.d(TAG, "[FacePoinInterpolation:convertPolyfitVertexCoordnate]Paramter is null !");
            return null;
        }

        // The caller's buffer is reused only when its length equals src.length; otherwise a new
        // array is returned, so callers must use the return value. src must hold at least 274
        // floats: 137 x values, 137 y values, then any extra points as x,y pairs.
        if (coord == null || coord.length != src.length) {
            coord = new float[src.length];
        }


        if (coord == null || coord.length <= 0 || src == null || src.length <= 0) {
            Log.d(TAG, "No face Info or buffer is empty");
        } else {
            // Maps pixel x from [0, width] to [-1, 1] and flips y so the top row becomes +1.
            // Example with width 720 and height 1280: x = 180 gives 2 * (0.25 - 0.5) = -0.5, and y
            // = 320 gives -2 * (0.25 - 0.5) = 0.5. The first 137 points are rewritten from the
            // split layout into pairs, so point k ends at index 2k.
            int lengthOf137 = 137;
            for (int i = 0; i < lengthOf137; i++) {

                coord[i * 2] = 2.0f * (src[i] / width - 0.5f);
                coord[i * 2 + 1] = -2.0f * (src[i + lengthOf137] / height - 0.5f);
            }

            // From float 274 on, the input is already paired, so each value stays at the same
            // index. Appended point j therefore lands at index 2 * (137 + j).
            for (int i = lengthOf137 * 2; i < coord.length; i += 2) {
                coord[i] = 2.0f * (src[i] / width - 0.5f);
                coord[i+1] = -2.0f * (src[i + 1] / height - 0.5f);
            }
        }
        return coord;
    }

    /**
     * Covert Landmarks pointer to texture coordinates (0 ~ 1);
     *  注意此函数与 convertPolyfitVertexCoordnate 不同，使用TextureCoordnate坐标，而非Vertex坐标
     * @param coord
     * @param src
     * @return
     */
    public static float[] convertLandMarkToTextureCoordPoint(float[] coord,float[] src,int width ,int height) {
        if (src == null || src.length == 0) {
            Log.d(TAG, "[FacePoinInterpolation:convertLandMarkToTextureCoordPoint]Paramter is null !");
            return null;
        }

        // The buffer rules and the re-pairing of the first 137 points are the same as in
        // convertPolyfitVertexCoordnate.
        if (coord == null || coord.length != src.length) {
            coord = new float[src.length];
        }

        if (coord == null || coord.length <= 0 || src == null || src.length <= 0) {
            Log.d(TAG, "No face Info or buffer is empty");
        } else {
            // x becomes x / width and y becomes 1 - y / height, giving 0 to 1 with y flipped.
            // Example with height 1280: y = 320 gives 1 - 0.25 = 0.75.
            int lengthOf137 = 137;
            for (int i = 0; i < lengthOf137; i++) {

                coord[i*2] = src[i] / width;
                coord[i*2+1] =  (1.0f - (src[i + lengthOf137] / height));
            }

            for (int i = lengthOf137 * 2; i < coord.length; i+=2) {
                coord[i] = src[i] / width;
                coord[i+1] = 1.0f - (src[i+1] / height);
            }
        }
        return coord;
    }

    /**
     * Polyfit interpolate information, frame by frame
     *
     * @param points137 - 137个点的数据
     * @return 原始点位加上拟合后扩展的点位信息
     */
    public static float[] getPolyfitPoints(float[] points137) {
        // Uses plane mode (all x values, then all y values) and leaves out the fitted source
        // curves, so only the expanded curves are appended.
        return FacePointsInterpolation.getPolyfitPoints(points137,true, false);
    }

    /**
     * Returns a new array: the input copied unchanged, then the eye floats, with eye ranges taken
     * from the FaceInfo defaults. For a 274-float input this is 274 + 148 = 422 floats, or 274 +
     * 216 = 490 with the source curves. If processEyePointsPolyfit returns null, only the copy is
     * returned.
     */
    public static float[] getPolyfitPoints(float[] points137, boolean isPlaneMode ,boolean withPolyfitOrgEyePoints) {
        FaceInfo info = new FaceInfo(points137);
        float[] outPoints = processEyePointsPolyfit(info, mExpandNum,isPlaneMode,withPolyfitOrgEyePoints, interpolateTimes);// outPoints 追加在原始关键点之后
        float[] tmpArray = null;
        if (outPoints != null) {
            tmpArray = new float[points137.length + outPoints.length];
            System.arraycopy(points137, 0, tmpArray, 0, points137.length);
            System.arraycopy(outPoints, 0, tmpArray, points137.length, outPoints.length);
        } else {
            tmpArray = new float[points137.length];
            System.arraycopy(points137, 0, tmpArray, 0, points137.length);
        }

        return tmpArray;
    }

    /*************** 以下为Internal functions *******************/
    private static int addVectorInfoIntoArray( float[] array, int startIndex ,Vector<PointF> points) {
        // Writes x then y for each point and returns the next free index, so calls can be chained.
        // The array must have room for two floats per point.
        for (PointF p : points) {
            array[startIndex++] = p.x;
            array[startIndex++] = p.y;
        }
        return startIndex;
    }

    /**
     * In plane mode, point i reads its y at faceInfo.length / 2 + i; otherwise it reads indices 2i
     * and 2i + 1. Example with 274 floats in plane mode: point 88 reads x at 88 and y at 225.
     */
    private static Vector<PointF> getEyeInfo(float[] faceInfo,int start,int count,boolean isPlaneMode) {
        Vector<PointF> eyePoints = new Vector<>();

        PointF p;
        if (isPlaneMode) {
            for (int i = start; i < start + count; i++) {
                p = new PointF();
                p.x = faceInfo[i];
                p.y = faceInfo[faceInfo.length / 2 + i];
                eyePoints.add(p);
            }
        } else {
            for (int i = start; i < start + count; i++) {
                p = new PointF();
                p.x = faceInfo[i * 2];
                p.y = faceInfo[i * 2 + 1];
                eyePoints.add(p);
            }
        }
        return eyePoints;
    }

    /**
     * @param inputPoints - list of original points (x,y)
     * @param n - degree of the polynomial
     * @return the n + 1 coefficients of the fitted polynomial
     */
    private static DMatrixRMaj polyfit(Vector<PointF> inputPoints , int n) {
        // Row i of U holds x_i to the powers 0..n, and the coefficients come from pinv(U) * y, the
        // least-squares fit. With exactly n + 1 points at distinct x values, the curve passes
        // through every point. Row j of the result is the coefficient of x^j, which
        // getNewPointFromPolyfit relies on.
        int size = inputPoints.size();
        int xNum = n + 1;

        // Fresh matrices start at zero, so add below acts as a plain set.
        DMatrixRMaj matU = new DMatrixRMaj(size, xNum);
        DMatrixRMaj matY = new DMatrixRMaj(size, 1);

        int matURwos = matU.getNumRows();
        int matUColums = matU.getNumCols();

        for (int i = 0; i < matURwos; i++) {
            for (int j = 0; j < matUColums; j++) {
                PointF pointF = inputPoints.get(i);
                double value = Math.pow(pointF.x,j);        //i - 行，第几个点， j-- 第0到n次方
                matU.add(i, j , value);
            }
        }

        for (int i = 0; i < matY.getNumRows(); i++) {
            matY.add(i,0, inputPoints.get(i).y);
        }



        // pinv(U) * y
        DMatrixRMaj tmp = new DMatrixRMaj(matU.getNumCols(), matU.getNumRows());

        // The pseudo-inverse of a size × (n+1) matrix is (n+1) × size, matching tmp's shape; mult
        // then yields an (n+1) × 1 column.
        CommonOps_DDRM.pinv(matU,tmp);

        DMatrixRMaj res = new DMatrixRMaj(tmp.getNumRows(), matY.getNumCols());

        CommonOps_DDRM.mult(tmp, matY, res);

        DMatrixRMaj test1 = new DMatrixRMaj(2,2);
        test1.add(0,0,5);
        test1.add(0,1,4);
        test1.add(1,0,6);
        test1.add(1,1,8);

        CommonOps_DDRM.invert(test1);




        return res;     //(n+1) * 1 matrix
    }

    /**
     * Generate multi-fit points of eye
     * @param eyePoint
     * @param n 拟合的次数
     * @param expandTimes 外扩的倍率
     * @param interpolationTimes 向上插值的次数
     * @return [0] 外扩后的点集, [1] 拟合后的原始点集
     */
    private static Object[] generatePolyfitPointsOfEye(Vector<PointF> eyePoint,int n,float expandTimes,int interpolationTimes) {
        // Empty input and a degree of zero or less return null. A non-positive expansion or
        // interpolation count falls back to the class defaults of 1.5 and 2.
        if (eyePoint == null || eyePoint.size() <= 0) {
            Log.d(TAG,"Eye points is null or size is zero");
            return  null;
        }

        if (n <= 0) {
            n = 3;
            Log.d(TAG,"Xnum is zero , use default value 3");
            return null;
        }

        if (expandTimes <= 0)  {
            expandTimes = mExpandNum;
            Log.d(TAG,"expandTimes is zero , use default value 1.5");
        }

        if (interpolationTimes <= 0) {
            Log.d(TAG,"split times  is zero , use default value 2");
            interpolationTimes = interpolateTimes;
        }

        int eyePointsCount = eyePoint.size();
        // Copies the caller's vector so the caller may clear or reuse it after the call.
        Vector<PointF> allPointsOfFace = new Vector<>(eyePoint);

        // The tilt comes from the first and last points. With the left sample, width = 320.649 -
        // 255.910 = 64.739 and height = 572.257 - 563.245 = 9.012, so angle = atan(0.1392), about
        // 0.138 rad.
        float width = allPointsOfFace.get(0).x - allPointsOfFace.get(eyePointsCount - 1).x;
        float height = allPointsOfFace.get(0).y - allPointsOfFace.get(eyePointsCount - 1).y;
        float angle = 0;

        Vector<PointF> allRotatePointsOfFace = new Vector<>();
        Vector<PointF> allInputRotatePointsOfFace = new Vector<>();

        // atan keeps the angle between -pi/2 and pi/2; when width is 0, the angle is set to pi/2
        // directly.
        angle = (float) ((width == 0) ? Math.PI/2 : Math.atan(height * 1.0/width));

        // Rotating by -angle about the last point levels the line from the first point to the
        // last, so the cubic can treat y as a function of x. The last point stays where it is.
        for (int i = 0; i < eyePointsCount; i++) {

            allRotatePointsOfFace.add(rotatePoint(allPointsOfFace.get(i), allPointsOfFace.get(eyePointsCount-1), angle, false));
        }

        // For 9 points these are indices 0, 3, 5 and 8 (9 / 2 = 4, minus and plus one). Four
        // points fix the four coefficients of a cubic, so the curve passes through all of them.
        if (eyePointsCount > 4) {           //取首尾和中间两侧的点用于拟合
            allInputRotatePointsOfFace.add(allRotatePointsOfFace.get(0));
            allInputRotatePointsOfFace.add(allRotatePointsOfFace.get(eyePointsCount/2 - 1));
            allInputRotatePointsOfFace.add(allRotatePointsOfFace.get(eyePointsCount/2 + 1));
            allInputRotatePointsOfFace.add(allRotatePointsOfFace.get(eyePointsCount - 1));
        }

        /** One polyfit with original eye points , get an polyfit */
        DMatrixRMaj matrixK2 = null;

        /*先3次拟合*/
        matrixK2 = polyfit(allInputRotatePointsOfFace,n);

        /*定义点Circle圆的圆心和半径*/

        float distanceOfX = allRotatePointsOfFace.get(eyePointsCount - 1).x - allRotatePointsOfFace.get(0).x;
        // After levelling, distanceOfX is the signed span from the first point to the last and can
        // be negative; cycleR keeps that sign. In the left sample the rotated first point lies
        // sqrt(64.739² + 9.012²) ≈ 65.36 to the right of the last, so the span is about -65.36,
        // cycleR ≈ -32.68 and offsetX ≈ -8.17.
        float cycleR = distanceOfX/2;
        float offsetX = distanceOfX/(eyePointsCount - 1);

        PointF cycleCenter = new PointF();
        // The centre sits at the midpoint of the span in x and half the span further in y than the
        // first point. Math.abs makes the y shift go toward larger y whatever the sign of the
        // span.
        cycleCenter.x = cycleR + allRotatePointsOfFace.get(0).x;  //圆心X为起点X坐标加半径
        cycleCenter.y = allRotatePointsOfFace.get(0).y + Math.abs(cycleR);


        Vector<PointF> allPolyfiPointsOfSrc = new Vector<>();   //通过插值，保存下来的所有的关键点位置

        Vector<PointF> allExpandPoints = new Vector<>();

        Vector<PointF> allInputExpandPoints = new Vector<>();


        /*通过次数字段，把原来的关键点拆成更多的点 */
        float interval = offsetX/interpolationTimes;
        // With 9 points and 2 steps this gives 17 samples. They start at the first rotated x and
        // move by interval (about -4.09 in the left example), so the last sample lands on the last
        // point's x.
        int eyePointsTotalCnt = (eyePointsCount -1) * interpolationTimes + 1;

        float startOffset = allRotatePointsOfFace.get(0).x;
        for (int i = 0; i < eyePointsTotalCnt; i++) {
            // Each sample is evaluated on the first cubic, then moved away from the centre by
            // expandTimes to form the input of the second fit.
            PointF pointI = getNewPointFromPolyfit(startOffset + i * interval, matrixK2, n);
            allPolyfiPointsOfSrc.add(pointI);

            PointF pointP = getExpandPointFromOrg(expandTimes, pointI, cycleCenter);
            allInputExpandPoints.add(pointP);
        }

        /** Two polyfit with expand eye points , get an expand polyfit*/
        DMatrixRMaj matrixP = null;
        // The second cubic is a least-squares fit through all 17 expanded samples, so it smooths
        // them rather than passing through each one.
        matrixP = polyfit(allInputExpandPoints, n);


        /* 倍数外扩的点集 */
        int size = allInputExpandPoints.size();
        if (size > 2) {
            // Needs at least three expanded samples. With 17 samples and 2 steps, totalCount is 16
            // * 2 + 1 + 4 = 37. The range starts at the first sample (the 0.0f factor adds
            // nothing) and ends five sample gaps past the last. steps divides it by 37, so the
            // final sample, at index 36, stops short of xEnd.
            int totalCount = (allInputExpandPoints.size() - 1 ) * interpolationTimes + 1 + 4;
            float xStart = allInputExpandPoints.get(0).x - 0.0f * (allInputExpandPoints.get(1).x - allInputExpandPoints.get(0).x);
            float xEnd = allInputExpandPoints.get(size - 1).x + 5.0f * (allInputExpandPoints.get(size - 1).x- allInputExpandPoints.get(size - 2).x);

            float steps = (xEnd - xStart) / totalCount;

            for (int i = 0; i < totalCount; i++) {
                PointF pointF = getNewPointFromPolyfit(xStart +  steps * i ,matrixP, n);
                allExpandPoints.add(pointF);
            }
        }

        Vector<PointF> resultOfAllExpandPoints = new Vector<>();
        Vector<PointF> resultOfAllSrcPoints = new Vector<>();

        for (int i = 0; i < allExpandPoints.size(); i++) {
            // Both sets are rotated back by +angle about the last fitted source point, restoring
            // the eye's original tilt. With the four-point fit the first cubic passes through the
            // last levelled point, so this pivot matches the original last point up to rounding.
            resultOfAllExpandPoints.add(rotatePoint(allExpandPoints.get(i),allPolyfiPointsOfSrc.get(allPolyfiPointsOfSrc.size() - 1), angle,true));
        }

        for (int i = 0; i < allPolyfiPointsOfSrc.size(); i++) {
            resultOfAllSrcPoints.add(rotatePoint(allPolyfiPointsOfSrc.get(i),allPolyfiPointsOfSrc.get(allPolyfiPointsOfSrc.size()-1),angle,true));
        }

        Object[] res = new Object[2];
        res[0] = resultOfAllExpandPoints;
        res[1] = resultOfAllSrcPoints;

        return res;
    }

    /**
     * Rotate a point around another point
     * @param point - point which to be rotated
     * @param pivot - the center point
     * @param angle - rotated angle
     * @param reverse - reverse or not
     * @return PointF the rotated point
     */
    private static PointF rotatePoint(PointF point , PointF pivot ,float angle ,boolean reverse) {
        PointF p = new PointF();
        if (reverse) {
            if (angle > 0) {
                p.x = (float)((point.x - pivot.x) * Math.cos(-angle) + (point.y - pivot.y) * Math.sin(-angle) + pivot.x);
                p.y = (float)((point.x - pivot.x) * Math.sin(angle) + (point.y - pivot.y) * Math.cos(angle) + pivot.y);
            } else {
                p.x = (float)((point.x - pivot.x) * Math.cos(angle) + (point.y - pivot.y) * Math.sin(-angle)+ pivot.x);
                p.y = (float)((point.x - pivot.x) * Math.sin(angle) + (point.y - pivot.y) * Math.cos(angle) + pivot.y);
            }
        } else {
            if (angle > 0) {
                // Both branches of each pair give the same result. With reverse false, the offset
                // from pivot is rotated by -angle; with reverse true, it is rotated by +angle,
                // which undoes the first call. Example: point (10,10), pivot (0,0), angle pi/4
                // gives roughly (14.14, 0), level with pivot.
                p.x = (float)((point.x - pivot.x) * Math.cos(angle) + (point.y - pivot.y) * Math.sin(angle) + pivot.x);
                p.y = (float)((point.x - pivot.x) * Math.sin(-angle) + (point.y - pivot.y) * Math.cos(angle) + pivot.y);
            } else {
                p.x = (float)((point.x - pivot.x) * Math.cos(-angle) - (point.y - pivot.y) * Math.sin(-angle) + pivot.x);
                p.y = (float)((point.x - pivot.x) * Math.sin(-angle) + (point.y - pivot.y) * Math.cos(-angle) + pivot.y);
            }
        }

        return p;
    }

    /**
     * Get next interpolation (Polyfit)point
     * @param x
     * @param polyfit the polynomial coefficients
     * @param n
     * @return
     */
    private static PointF getNewPointFromPolyfit(float x , DMatrixRMaj polyfit ,int n) {
        // Evaluates c0 + c1·x + ... + cn·x^n from column 0 of the coefficient matrix, which needs
        // at least n + 1 rows. Example with coefficients 1, 2, 0, 0.5 and x = 2: 1 + 4 + 0 + 4 =
        // 9.
        PointF pointF = new PointF();
        pointF.x = x;
        pointF.y = 0;
        for (int j = 0; j < n + 1; j++) {
            //按多项式系数求出Y值
            pointF.y +=  polyfit.get(j,0)* Math.pow(pointF.x,j);        //j 乘以的是第几个权重
        }
        return pointF;
    }

    //根据原点和外扩率，获取外扩点
    private static PointF getExpandPointFromOrg(float expandNum ,PointF pointSrc,PointF cycleCenter) {
        // Computes centre + expandNum * (point - centre), scaling the point's offset from the
        // centre. Example with expandNum 1.5, centre (0, 0) and point (10, -20): the result is
        // (15, -30).
        PointF pointP = new PointF();
        pointP.x = expandNum * pointSrc.x + (1 - expandNum) * cycleCenter.x;
        pointP.y = expandNum * pointSrc.y + (1 - expandNum) * cycleCenter.y;
        return pointP;
    }

    //去掉眉毛、眼睛区域的三角形，加入眼部拟合点的三角形，并转成线段索引
    public static short[] producePolyfitEyePointsFaceTriangleByIndexes(short[] triangleIndexes) {
        // The array is read as consecutive index triples, so its length must be a multiple of 3.
        if (triangleIndexes == null || triangleIndexes.length <=0) {
            Log.d("TAG", "Input triangleIndexes is null");
            return null;
        }

        // Sized to the input, which is the largest possible result; tIndex counts the entries
        // actually kept, and only that many are passed on.
        short[] triangles = new short[triangleIndexes.length];      //除去眉毛、眼睛区域以外的所有三角形索引

        int tIndex = 0;

        for (int i = 0; i < triangleIndexes.length; i += 3) {
            short point1 = triangleIndexes[i];
            short point2 = triangleIndexes[i + 1];
            short point3 = triangleIndexes[i + 2];
            // A triangle is dropped only when all three of its vertices are in the avoid list; a
            // triangle with any vertex outside it is kept.
            if (!checkIsInAvoidList(point1) || !checkIsInAvoidList(point2) || !checkIsInAvoidList(point3)) {
                triangles[tIndex++] = point1;
                triangles[tIndex++] = point2;
                triangles[tIndex++] = point3;
            }
        }

        // Appends the triangles that join each fitted eye curve to its expanded curve after the
        // kept triangles.
        short[] newIndexes = generateNewTrianglesOfPolyfitEyePoints(triangles,tIndex);

        // Writes the indexes to a file as a side effect before the line conversion.
        saveIndexesPoints(newIndexes);

        // Each triangle of 3 indices becomes 3 segments of 2 indices, so the output is twice the
        // input length. Example: triangle (a, b, c) gives a-b, a-c and b-c.
        short[] resLinesArray = new short[newIndexes.length * 2];

        //将三角形索引转成线段索引
        int tResIndex = 0;

        for (int i = 0; i < newIndexes.length; i += 3) {
            resLinesArray[tResIndex++] = newIndexes[i];
            resLinesArray[tResIndex++] = newIndexes[i+1];
            resLinesArray[tResIndex++] = newIndexes[i];
            resLinesArray[tResIndex++] = newIndexes[i+2];
            resLinesArray[tResIndex++] = newIndexes[i+1];
            resLinesArray[tResIndex++] = newIndexes[i+2];

        }

        return resLinesArray;
    }

    private static void saveIndexesPoints(short[] indexes) {
        // Builds a comma-separated string with a leading comma and writes its bytes to a fixed
        // path. Any file error is printed, and the method returns normally.
        String string = "";

        for (short p : indexes) {
            string += "," + p;

        }

        try {
            FileOutputStream fp = new FileOutputStream("/sdcard/test.json");
            fp.write(string.getBytes());
            fp.close();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }



    //从offset开始生成连续的点位索引
    private static void generatePosition(short[] array, int offset, int len) {
        // Fills array[0..len) with offset, offset + 1, and so on; len must not exceed the array
        // length. Example: offset 88 and len 9 give 88 to 96.
        if (array == null || array.length <= 0) {
            Log.e(TAG, "Input array is null");
            return;
        }

        for (int i = 0; i < len; i++) {
            array[i] = (short) (i + offset);
        }
    }


    //通过左右眼的点信息，组装新的三角形索引，用于区域填充
    private  static short[] generateNewTrianglesOfPolyfitEyePoints(short[] orignal,int len) {
       // The sizes assume 9 points per eye and the default 2 steps, matching
       // generatePolyfitPointsOfEye: 17 fitted source points and 16 * 2 + 1 + 4 = 37 expanded
       // points. The second level uses (8 * 3 + 1 - 1) * 3 + 2 = 74.
       int orgEyeNum = 9;
        int times = interpolateTimes;

        int eyePolyfitNum = (orgEyeNum - 1) * times + 1;
        int firstExpandNum = (eyePolyfitNum- 1) * times + 1 + 4;
        int secondExpandNum = ((orgEyeNum - 1) *3 + 1 - 1) * 3 + 2;

        short[] leftEyePosition = new short[orgEyeNum];
        short[] rightEyePosition = new short[orgEyeNum];

        short[] leftEyePolyfitPosition = new short[eyePolyfitNum];
        short[] rightEyePolyfitPosition = new short[eyePolyfitNum];

        short[] leftEyeFirstExpandPolyfitPosition = new short[firstExpandNum];
        short[] rightEyeFirstExpandPolyfitPosition = new short[firstExpandNum];

        short[] leftEyeSencondExpandPolyfitPosition = new short[secondExpandNum];
        short[] rightEyeSecondExpandPolyfitPosition = new short[secondExpandNum];



        boolean ifUseTwoLevel = false;


        /** 计算索引开始的位置 */
        int offset = 88;
        generatePosition(leftEyePosition, offset, orgEyeNum);               // 88 - 96
        offset = 105;
        generatePosition(rightEyePosition, offset, orgEyeNum);              //105- 113
        offset = 137;
        generatePosition(leftEyePolyfitPosition,offset,eyePolyfitNum);      //137 - 153
        offset += eyePolyfitNum;
        generatePosition(rightEyePolyfitPosition,offset,eyePolyfitNum);     //154 - 170
        offset += eyePolyfitNum;
        generatePosition(leftEyeFirstExpandPolyfitPosition,offset,firstExpandNum);      //171 - 207
        offset += firstExpandNum;
        generatePosition(rightEyeFirstExpandPolyfitPosition,offset,firstExpandNum);      //208 - 244

        offset += firstExpandNum;
        generatePosition(leftEyeSencondExpandPolyfitPosition, offset,secondExpandNum);  //two level      245 - 318
        offset += secondExpandNum;
        generatePosition(rightEyeSecondExpandPolyfitPosition, offset,secondExpandNum);  //319 - 392
        offset += secondExpandNum;


        //左眼
        Object[] res = generateTrianglesByPolyfitEyePoints(leftEyePolyfitPosition,leftEyeFirstExpandPolyfitPosition,true);
        int leftLen = (int) res[0];
        short[] leftIndex = (short[]) res[1];
        //右眼


        res = generateTrianglesByPolyfitEyePoints(rightEyePolyfitPosition,rightEyeFirstExpandPolyfitPosition,true);
        int rightLen = (int) res[0];
        short[] rightIndex = (short[])res[1];

        //左眼第二部分
        res = generateTrianglesByPolyfitEyePoints(leftEyeFirstExpandPolyfitPosition,leftEyeSencondExpandPolyfitPosition,true);
        int leftSecLen = (int) res[0];
        short[] leftSecIndex = (short[]) res[1];
        //右眼第二部分
        res = generateTrianglesByPolyfitEyePoints(rightEyeFirstExpandPolyfitPosition,rightEyeSecondExpandPolyfitPosition,true);
        int rightSecLen = (int) res[0];
        short[] rightSecIndex = (short[]) res[1];

        short[] indexesWithAll;
        // ifUseTwoLevel is false here, so the result holds the kept triangles followed by the left
        // and right first-level triangles: len + 156 + 156 entries.
        if (ifUseTwoLevel) {
            indexesWithAll = new short[len + leftLen + rightLen + leftSecLen + rightSecLen];
        } else {
            indexesWithAll = new short[len + leftLen + rightLen];
        }
        System.arraycopy(orignal,0,indexesWithAll,0,len);
        System.arraycopy(leftIndex, 0, indexesWithAll, len, leftLen);
        System.arraycopy(rightIndex,0,indexesWithAll,len + leftLen,rightLen);

        if (ifUseTwoLevel) {
            System.arraycopy(leftSecIndex, 0, indexesWithAll, len + leftLen + rightLen, leftSecLen);
            System.arraycopy(rightSecIndex, 0, indexesWithAll, len + leftLen + rightLen + leftSecLen, rightSecLen);
        }



        return indexesWithAll;
    }

    /**
     *   Generate triangle indexes between the source eye points and the expanded eye points
     *
     * @param srcEyeIndex
     * @param expandEyeIndex
     * @param needReverseClock
     * @return the number of elements, and the element array
     */
    private static Object[] generateTrianglesByPolyfitEyePoints(short[] srcEyeIndex,short[] expandEyeIndex,boolean needReverseClock) {
        int cnt = 0;
        // Both index arrays need at least two entries, or null is returned.
        if (srcEyeIndex == null || srcEyeIndex.length <= 1 || expandEyeIndex == null || expandEyeIndex.length <= 1) {
            Log.d(TAG,"srcEyeIndex is null or expandEyeIndex is null or size is 1");
            return null;
        }


        // The capacity allows two triangles per gap on each side, more than the loop writes, so
        // the returned count, not the array length, marks the used part. For 17 and 37 entries the
        // capacity is (16 + 36) * 6 = 312.
        int totalTriangleSidesNum = ((srcEyeIndex.length - 1) + (expandEyeIndex.length - 1)) * 2 * 3;

        short[] appendTriangle = new short[totalTriangleSidesNum];

        int appendIndex = 0;

        int lowerPartTriangleCount = srcEyeIndex.length - 1;    //origin index area
        int upperPartPointerCount = expandEyeIndex.length;

        // interval is the number of expanded entries per source gap, 37 / 16 = 2.3125 for the
        // default sizes. The source index floor(i / interval) therefore advances about once every
        // 2.3 expanded steps.
        float interval = upperPartPointerCount * 1.0f/ lowerPartTriangleCount;

        int lowerIndex = 0;

        for (int i = 0; i < expandEyeIndex.length - 1; i++) {
            int newIndex = (int)((cnt) / interval);

            // When the source index moves forward, a fan triangle links the previous source point,
            // the new one and the current expanded point. For the default sizes this happens 15
            // times, as newIndex runs from 0 to floor(35 / 2.3125) = 15.
            if (newIndex != lowerIndex && newIndex < srcEyeIndex.length) {
                if (needReverseClock) {

                    appendTriangle[appendIndex++] = srcEyeIndex[newIndex];
                    appendTriangle[appendIndex++] = expandEyeIndex[i];
                    appendTriangle[appendIndex++] = srcEyeIndex[lowerIndex];

                } else {
                    appendTriangle[appendIndex++] = expandEyeIndex[i];
                    appendTriangle[appendIndex++] = srcEyeIndex[newIndex];
                    appendTriangle[appendIndex++] = srcEyeIndex[lowerIndex];
                }
            }


            lowerIndex = newIndex > srcEyeIndex.length ? srcEyeIndex.length - 1 : newIndex;     //保证边界

            // Each expanded step adds one strip triangle joining two neighbouring expanded points
            // to the current source point; needReverseClock chooses the vertex order.
            if (needReverseClock) {
                appendTriangle[appendIndex++] = expandEyeIndex[i + 1];
                appendTriangle[appendIndex++] = expandEyeIndex[i];
                appendTriangle[appendIndex++] = srcEyeIndex[lowerIndex];
            } else {
                appendTriangle[appendIndex++] = expandEyeIndex[i];
                appendTriangle[appendIndex++] = expandEyeIndex[i];
                appendTriangle[appendIndex++] = srcEyeIndex[lowerIndex];
            }

            cnt++;
        }

        // A closing triangle joins the last expanded point to the last two source points. With the
        // defaults, 15 fan, 36 strip and 1 closing triangles give 52 triangles, or 156 indices.
        lowerIndex = srcEyeIndex.length - 1;
        if (needReverseClock) {
            appendTriangle[appendIndex++] = expandEyeIndex[expandEyeIndex.length - 1];
            appendTriangle[appendIndex++] = srcEyeIndex[lowerIndex - 1];
            appendTriangle[appendIndex++] = srcEyeIndex[lowerIndex];
        } else {
            appendTriangle[appendIndex++] = srcEyeIndex[lowerIndex - 1];
            appendTriangle[appendIndex++] = expandEyeIndex[expandEyeIndex.length - 1];
            appendTriangle[appendIndex++] = srcEyeIndex[lowerIndex];
        }

        Object[] objects = new Object[2];
        // The count is stored as an autoboxed Integer, which the caller's (int) cast unboxes.
        objects[0] = appendIndex;
        objects[1] = appendTriangle;

        return objects;
    }


    /*判断是否在眉毛、眼睛等需要避开的点位列表中*/
    private static boolean checkIsInAvoidList(short pointIndex) {
        // The avoid list is rebuilt on every call from fixed index sets. The two sets named for
        // eyes are the default eye runs, 88 to 96 and 105 to 113.
        short[] browleft = {129, 136,  135, 134,  133};
        short[] browright = {121, 128, 127, 126,  125};

        short[] eyeleft = {88,89,90,91,92,93,94,95,96};
        short[] eyeright = {105, 106, 107, 108, 109,110, 111,112, 113};

        short[] otherPoints = {15,7,64,78};

        if (checkIsInArray(pointIndex, browleft) || checkIsInArray(pointIndex, browright) ||checkIsInArray(pointIndex, eyeleft) || checkIsInArray(pointIndex, eyeright) || checkIsInArray(pointIndex, otherPoints)) {
            return true;
        }

        return false;
    }

    //判断值是否在数组中
    private static boolean checkIsInArray(short pointIndex, short[] array) {
        // A null array counts as not containing the value; otherwise a linear scan checks each
        // entry.
        if (array == null) {
            return false;
        }

        for (short p : array) {
            if (p == pointIndex) {
                return true;
            }
        }

        return false;
    }

}
