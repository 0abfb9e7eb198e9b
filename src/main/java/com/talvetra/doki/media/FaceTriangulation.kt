/*
 * Turns face landmark arrays into GL triangle-mesh buffers: clip-space vertex positions in [-1,
 * 1], texture coordinates in [0, 1], and a third "segment" set copied from a reference landmark
 * asset at the same landmark index. Triangle index lists and reference landmarks are parsed from
 * JSON assets into nullable fields of this singleton the first time a FACE_* type asks for them,
 * and later calls reuse the cached objects. Mesh builders walk the index list three entries per
 * triangle, optionally keeping or dropping listed triangles, and write into a caller-supplied or
 * newly allocated array set. Other helpers compute bounding boxes, face width and center,
 * normalize pixel landmarks and pull jaw points around a center. Landmarks come in two layouts,
 * interleaved x,y pairs or planar (all x, then all y), and each method reads only one of them.
 */
package com.talvetra.doki.media

import android.graphics.PointF
import android.graphics.RectF

import com.core.glcore.util.FileUtil
import com.core.glcore.util.JsonUtil
import com.talvetra.doki.DokiContextHolder
import com.talvetra.doki.FilterMethodHelper
import com.talvetra.doki.media.entity.FaceParameter
import com.talvetra.doki.media.entity.FaceTriangulationEntity
import com.talvetra.doki.media.entity.LandMarksEntity

import java.io.InputStreamReader

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

@Suppress("DEPRECATION_ERROR")
object FaceTriangulation {

    val faceTriangulationPath = "triangulation/face_104.json"
    val faceTriangulation137Path = "triangulation/face_137.json"

    /**
     * Type codes select the assets: getFaceTriangulationEntity maps FACE_137, FACE_137_FOR_TEETH
     * and any unknown code to the 137 mesh, while getSourceLandmark gives FACE_137_FOR_TEETH its
     * own landmark file and maps unknown codes to the 104 set.
     */
    @JvmField
    val FACE_104 = 0x01

    @JvmField
    val FACE_137 = 0x02

    @JvmField
    val FACE_137_FOR_TEETH = 0x03

    /**
     * Cached meshes stay null until a load succeeds; transformLandMark104Points reads the 104 one
     * directly without loading it, so it does nothing until some FACE_104 request has filled it.
     */
    private var faceTriangulation104Entity: FaceTriangulationEntity? = null
    private var faceTriangulation137Entity: FaceTriangulationEntity? = null

    /**
     * Read as consecutive pairs of landmark indices (50 values, 25 pairs), the form
     * sampleTextureCoordinatesBetweenVertexIndices consumes once converted to a ShortArray.
     */
    @JvmField
    val CXFaceLipsSamplePointsIndices: Array<Int> = arrayOf(76, 88, 77, 88, 77, 89, 78, 89, 78, 90, 79, 91, 79, 90, 80, 91,
            80, 90, 80, 92, 81, 91, 81, 92, 82, 92, 83, 93, 83, 92, 84, 94, 84, 93, 85, 93, 85, 94, 85, 95, 86, 95,
            86, 94, 86, 88, 87, 95, 87, 88)

    /**
     * Public and only loaded while null, so a value assigned from outside is never replaced by the
     * asset contents.
     */
    var sourceLandMark104: LandMarksEntity? = null
    var sourceLandMark137: LandMarksEntity? = null
    var sourceLandMark137teeth: LandMarksEntity? = null

    @Throws(Exception::class)
    private fun load104Entity() {
        if (faceTriangulation104Entity == null) {
            // The reader is closed by use even when parsing throws; an exception leaves the field
            // null, so the next call tries the asset again.
            faceTriangulation104Entity = InputStreamReader(DokiContextHolder.getAppContext().assets.open(faceTriangulationPath)).use {
                JsonUtil.getInstance().fromJson(it, FaceTriangulationEntity::class.java)
            }
        }
    }

    @Throws(Exception::class)
    private fun load137Entity() {
        if (faceTriangulation137Entity == null) {
            faceTriangulation137Entity = InputStreamReader(DokiContextHolder.getAppContext().assets.open(faceTriangulation137Path)).use {
                JsonUtil.getInstance().fromJson(it, FaceTriangulationEntity::class.java)
            }
        }
    }

    @Throws(Exception::class)
    private fun loadSourceLandMark104() {
        if (sourceLandMark104 == null) {
            val str = FileUtil.readStrFromAssert(DokiContextHolder.getAppContext(), "triangulation/face_resource_indices_104.json")
            // A null or empty asset string leaves the field null, so getSourceLandmark returns
            // null and every later call re-reads the asset.
            if (!str.isNullOrEmpty()) {
                sourceLandMark104 = JsonUtil.getInstance().fromJson(str, LandMarksEntity::class.java)
            }
        }
    }

    @Throws(Exception::class)
    private fun loadSourceLandMark137() {
        if (sourceLandMark137 == null) {
            val str = FileUtil.readStrFromAssert(DokiContextHolder.getAppContext(), "triangulation/face_resource_indices_137.json")
            if (!str.isNullOrEmpty()) {
                sourceLandMark137 = JsonUtil.getInstance().fromJson(str, LandMarksEntity::class.java)
            }
        }
    }

    private fun loadSourceLandMark137teeth() {
        if (sourceLandMark137teeth == null) {
            val str = FileUtil.readStrFromAssert(DokiContextHolder.getAppContext(), "triangulation/lip_face_landmarks_teeth.json")
            if (!str.isNullOrEmpty()) {
                sourceLandMark137teeth = JsonUtil.getInstance().fromJson(str, LandMarksEntity::class.java)
            }
        }
    }

    /**
     * 获取三角面实体信息
     */
    @JvmStatic
    fun getFaceTriangulationEntity(type: Int): FaceTriangulationEntity? {
        // Each branch loads on demand and returns the cached entity, which may still be null if
        // the JSON parsed to null.
        return when (type) {
            FACE_104 -> {
                load104Entity()
                faceTriangulation104Entity
            }
            FACE_137, FACE_137_FOR_TEETH -> {
                load137Entity()
                faceTriangulation137Entity
            }
            else -> {
                load137Entity()
                faceTriangulation137Entity
            }
        }
    }

    fun getSourceLandmark(type: Int): LandMarksEntity? {
        // Unlike getFaceTriangulationEntity, an unknown code falls back to the 104 landmark set
        // here, and the teeth code has its own file.
        return when (type) {
            FACE_104 -> {
                loadSourceLandMark104()
                sourceLandMark104
            }
            FACE_137 -> {
                loadSourceLandMark137()
                sourceLandMark137
            }
            FACE_137_FOR_TEETH -> {
                loadSourceLandMark137teeth()
                sourceLandMark137teeth
            }
            else -> {
                loadSourceLandMark104()
                sourceLandMark104
            }
        }
    }

    /**
     * 获取有效的三角形矩阵的下标,以filterNot过滤后的三角形矩阵下标,并转好
     *
     * @param target 不需要或者需要的下标
     * @param filterNot 是否需要除去某些点
     */
    @Throws(Exception::class)
    fun getTriangulation(target: ShortArray, filterNot: Boolean, type: Int = FACE_137): ShortArray {
        // Triangle t occupies indexes[3t..3t+2], so index / 3 is the triangle number that target
        // is matched against.
        val entity = getFaceTriangulationEntity(type)

        // Output length assumes target holds distinct, valid triangle numbers: 100 triangles (300
        // indices) with target [2, 5] gives 6 in keep mode or 294 in drop mode; a duplicate in
        // drop mode makes the array too small and the copy throws, and in keep mode it leaves
        // trailing zeros.
        val newIndex = if (!filterNot) ShortArray(target.size * 3) else ShortArray(entity!!.indexes!!.size - target.size * 3)

        var count = 0
        // contains scans target linearly for every index, so cost grows with index count times
        // target size.
        entity!!.indexes!!.forEachIndexed { index, item ->
            val keep = if (filterNot) !target.contains((index / 3).toShort()) else target.contains((index / 3).toShort())

            if (keep) {
                newIndex[count] = item
                count++
            }
        }

        return newIndex
    }

    /**
     * @param pointlandmarks 重新算的点
     * @param filterNot true
     */
    @Throws(Exception::class)
    fun getFaceLocalTriangulationFilter(
            pointlandmarks: FloatArray,
            targetArray: ShortArray,
            filterNot: Boolean,
            type: Int = FACE_104,
            result: Array<FloatArray>?
    ): Array<FloatArray> {
        val entity = getFaceTriangulationEntity(type)
        // A missing reference set returns an empty array before the mesh is checked; a missing
        // mesh or index list then fails on the !! below.
        val source = getSourceLandmark(type) ?: return emptyArray()

        val dimens = 2
        val size = if (!filterNot) targetArray.size * 3 else entity!!.indexes!!.size - targetArray.size * 3
        // A supplied result must hold three arrays of at least size * 2 floats, where size counts
        // kept index entries (three per triangle), each giving an x and a y.
        val matrix = result ?: arrayOf(FloatArray(size * dimens), FloatArray(size * dimens), FloatArray(size * dimens))
        val vertexArray = matrix[0]
        val textureArray = matrix[1]
        val segmentArray = matrix[2]
        var count = 0
        entity!!.indexes!!.forEachIndexed { index, item ->
            val keep = if (filterNot) !targetArray.contains((index / 3).toShort()) else targetArray.contains((index / 3).toShort())

            if (keep) {
                // item is a landmark number into interleaved, normalized points, so x and y sit at
                // item * 2 and item * 2 + 1.
                val x = pointlandmarks[item * 2]
                val y = pointlandmarks[item * 2 + 1]

                // Vertex Coordinate
                vertexArray[count * dimens + 0] = getVertexX(x)
                // Vertex y is mapped then negated: y = 0.25 gives getVertexY = -0.5, stored as
                // 0.5.
                vertexArray[count * dimens + 1] = -getVertexY(y)

                // Texture Coordinate
                textureArray[count * dimens + 0] = getTextureX(x)
                // Texture y is flipped before the identity map, so y = 0.25 is stored as 0.75.
                textureArray[count * dimens + 1] = getTextureY(1 - y)

                // SegmentTexture Coordinate
                segmentArray[count * dimens + 0] = source.landmarks!![item * 2]
                segmentArray[count * dimens + 1] = source.landmarks!![item * 2 + 1]

                count++
            }
        }

        return matrix
    }

    /**
     *
     * @param pointlandmarks104 normal landmarks
     * @param localArray Local of array, for example eyes or lip, 104 landmarks
     * @return 左边是顶点坐标 RectF(l, t, r, b) ,右边是纹理坐标
     */
    @JvmStatic
    fun getFaceLocalBoundingBox(pointlandmarks104: FloatArray, localArray: ShortArray, result: Array<RectF>?): Array<RectF> {
        // localArray lists landmark numbers; index / 2 keeps both the x and y element of each
        // listed point, e.g. [3] keeps elements 6 and 7, so the input must be interleaved.
        val local = pointlandmarks104.filterIndexed { index, _ -> localArray.contains((index / 2).toShort()) }

        val boxArray = result ?: arrayOf(RectF(), RectF())

        // 顶点坐标
        var minX: Float = Float.MAX_VALUE
        var minY: Float = Float.MAX_VALUE
        var maxX: Float = -Float.MAX_VALUE
        var maxY: Float = -Float.MAX_VALUE

        // With no selected points the loop never runs, bounds stay at ±Float.MAX_VALUE, and the
        // vertex mapping turns them into infinities.
        for (i in 0 until local.size / 2) {
            minX = min(local[i * 2], minX)
            maxX = max(local[i * 2], maxX)

            minY = min(local[i * 2 + 1], minY)
            maxY = max(local[i * 2 + 1], maxY)
        }

        // fill vertex coordinate
        boxArray[0].set(getVertexX(minX), getVertexY(minY), getVertexX(maxX), getVertexY(maxY))

        // 纹理坐标
        minX  = Float.MAX_VALUE
        minY  = Float.MAX_VALUE
        maxX  = -Float.MAX_VALUE
        maxY  = -Float.MAX_VALUE

        for (i in 0 until local.size / 2) {
            minX = min(local[i * 2], minX)
            maxX = max(local[i * 2], maxX)

            minY = min(local[i * 2 + 1], minY)
            maxY = max(local[i * 2 + 1], maxY)
        }

        // fill texture coordinate
        boxArray[1].set(getTextureX(minX), getTextureY(minY), getTextureX(maxX), getTextureY(maxY))

        return boxArray
    }

    /**
     * Vertex mapping takes [0, 1] to [-1, 1]: 0 becomes -1, 0.5 becomes 0, 1 becomes 1.
     */
    private fun getVertexX(x: Float) = x * 2 - 1
    private fun getVertexY(y: Float) = y * 2 - 1
    private fun getTextureX(x: Float) = x
    private fun getTextureY(y: Float) = y

    /**
     * 根据三角形矩阵获取点的原始坐标、屏幕的顶点坐标及贴纸的纹理坐标
     *
     * @param result 3,size
     * @return matrix 0=>Vertex, 1=>Texture, 2=>Segment
     */
    @JvmStatic
    fun getFaceTriangulation(pointLandmarks: FloatArray, type: Int, result: Array<FloatArray>?): Array<FloatArray> {
        // Returns an empty array unless both mesh and reference landmarks are available.
        val triangulationEntity = getFaceTriangulationEntity(type)
        val source = getSourceLandmark(type)

        if (triangulationEntity != null && source != null) {
            // One x,y pair per index entry, so each array is indexes.size * 2 floats; a supplied
            // result must be at least that long.
            val matrix = result ?: Array(3, {
                FloatArray(triangulationEntity.indexes!!.size * 2)
            })

            val vertexArray = matrix[0]
            val textureArray = matrix[1]
            val segment = matrix[2]

            for (i in triangulationEntity.indexes!!.indices) {
                val pointIndex = triangulationEntity.indexes!![i]
                val x: Float = pointLandmarks[pointIndex * 2]
                val y: Float = pointLandmarks[pointIndex * 2 + 1]

                // Same value as pointIndex, so the segment pair comes from the reference landmark
                // with the same number.
                val srcIndex = triangulationEntity.indexes!![i]

                // Texture Coordinate
                textureArray[i * 2 + 0] = getTextureX(x)
                // Here neither texture nor vertex y is flipped, unlike
                // getFaceLocalTriangulationFilter.
                textureArray[i * 2 + 1] = getTextureY(y)

                // Vertex Coordinate
                vertexArray[i * 2 + 0] = getVertexX(x) //-1 ~ 1
                vertexArray[i * 2 + 1] = getVertexY(y)

                // Segment Coordinate
                segment[i * 2 + 0] = source.landmarks!![srcIndex * 2]
                segment[i * 2 + 1] = source.landmarks!![srcIndex * 2 + 1]
            }

            return matrix
        }
        return emptyArray()
    }

    /**
     * 获取三角形的宽度
     */
    @Throws(Exception::class)
    fun getFaceTriangulationWidth(landmarks104: FloatArray, faceTriangulationEntity: FaceTriangulationEntity?, ratio: Float): Float {
        // Planar layout: a point's x is at its index and its y at index + entity.landmarks.
        if (landmarks104.isEmpty()) {
            throw IllegalArgumentException("104点为空")
        }

        if (faceTriangulationEntity != null) {
            val leftX = landmarks104[faceTriangulationEntity.left]
            val leftY = landmarks104[faceTriangulationEntity.left + faceTriangulationEntity.landmarks]
            val rightX = landmarks104[faceTriangulationEntity.right]
            val rightY = landmarks104[faceTriangulationEntity.right + faceTriangulationEntity.landmarks]
            // Euclidean distance between the left and right points, times ratio: (0, 0) and (3, 4)
            // with ratio 2 give 10.
            return ((Math.sqrt((Math.pow((leftX - rightX).toDouble(), 2.0) + Math.pow((leftY - rightY).toDouble(), 2.0)))) * ratio).toFloat()
        }

        // A null entity ends here with the same exception as an empty landmark array.
        throw IllegalArgumentException("104点为空")
    }

    /**
     * 获取脸部中心点
     */
    @Throws(Exception::class)
    fun getFaceCenterPoint(landmarks104: FloatArray?, type: Int = FACE_104): PointF {
        val entity = getFaceTriangulationEntity(type)

        if (landmarks104 == null || landmarks104.isEmpty() || entity == null) {
            throw IllegalArgumentException("104点为空")
        }

        val centerPoint = PointF()
        val landmarkCount = entity.landmarks
        // Midpoint of the left and right points in planar layout: x values 100 and 200 give 150.
        centerPoint.x = (landmarks104[entity.left] + landmarks104[entity.right]) / 2f
        centerPoint.y = (landmarks104[entity.left + landmarkCount] + landmarks104[entity.right + landmarkCount]) / 2f

        return centerPoint
    }

    /**
     * 获取人脸边界框的矩形顶点坐标及对应的纹理坐标
     */
    @Throws(Exception::class)
    fun getFaceTriangulationBoundingBox(landmarks104: Array<FloatArray>, width: Int, height: Int): Array<FloatArray> {
        val matrix = Array(2, {
            FloatArray(8) {
                0f
            }
        })

        // Pixel-space bounds start at the frame size for minima and -1 for maxima, so a minimum
        // never exceeds width or height.
        var minX: Float = width.toFloat()
        var minY: Float = height.toFloat()
        var maxX: Float = -1f
        var maxY: Float = -1f
        val textures = FloatArray(8)
        val vertexs = FloatArray(8)

        if (landmarks104.isNullOrEmpty()) {
            throw IllegalArgumentException("104点为空")
        }

        // The y offset comes from the first face only, so every face array must have the same
        // length and planar layout.
        val landmarkCount = landmarks104[0].size / 2
        for (landmarks in landmarks104) {
            for (j in 0 until landmarks.size / 2) {
                minX = min(landmarks[j], minX)
                minY = min(landmarks[j + landmarkCount], minY)
                maxX = max(landmarks[j], maxX)
                maxY = max(landmarks[j + landmarkCount], maxY)
            }
        }

        // LT
        textures[0] = minX / width
        textures[1] = 1 - minY / height

        // LB
        textures[2] = minX / width
        textures[3] = 1 - maxY / height

        // RT
        textures[4] = maxX / width
        textures[5] = 1 - minY / height

        // RB
        textures[6] = maxX / width
        textures[7] = 1 - maxY / height

        // Vertex corners use the same order with y negated: x 0.25 becomes -0.5, y 0.25 becomes
        // -(-0.5) = 0.5.
        vertexs[0] = minX / width * 2 - 1f
        vertexs[1] = -(minY / height * 2 - 1f)
        vertexs[2] = minX / width * 2 - 1f
        vertexs[3] = -(maxY / height * 2 - 1f)
        vertexs[4] = maxX / width * 2 - 1f
        vertexs[5] = -(minY / height * 2 - 1f)
        vertexs[6] = maxX / width * 2 - 1f
        vertexs[7] = -(maxY / height * 2 - 1f)

        // The zero-filled arrays from the constructor are replaced by these two.
        matrix[0] = vertexs
        matrix[1] = textures

        return matrix
    }

    /**
     * 返回人脸框 vertex 顶点坐标（归一化坐标系） 和 纹理坐标
     *
     * @param pointlandmarks104s 人脸关键点
     */
    fun getFaceTriangulationBoundingBox(pointlandmarks104s: Array<FloatArray>): Array<FloatArray> {
        val matrix = Array(2, {
            FloatArray(8) {
                0f
            }
        })

        // Normalized bounds start at 1 for minima and -1 for maxima, so minX and minY never exceed
        // 1.
        var minX: Float = 1f
        var minY: Float = 1f
        var maxX: Float = -1f
        var maxY: Float = -1f
        val textures = FloatArray(8)
        val vertexs = FloatArray(8)

        if (pointlandmarks104s.isNullOrEmpty()) {
            throw IllegalArgumentException("104点为空")
        }

        for (landmarks in pointlandmarks104s) {
            for (j in 0 until landmarks.size / 2) {
                // Unlike the pixel overload, points here are interleaved x,y pairs.
                minX = min(landmarks[j * 2], minX)
                minY = min(landmarks[j * 2 + 1], minY)
                maxX = max(landmarks[j * 2], maxX)
                maxY = max(landmarks[j * 2 + 1], maxY)
            }
        }

        // LT
        textures[0] = minX
        textures[1] = 1 - minY

        // LB
        textures[2] = minX
        textures[3] = 1 - maxY

        // RT
        textures[4] = maxX
        textures[5] = 1 - minY

        // RB
        textures[6] = maxX
        textures[7] = 1 - maxY

        vertexs[0] = minX * 2 - 1f
        vertexs[1] = -(minY * 2 - 1f)
        vertexs[2] = minX * 2 - 1f
        vertexs[3] = -(maxY * 2 - 1f)
        vertexs[4] = maxX * 2 - 1f
        vertexs[5] = -(minY * 2 - 1f)
        vertexs[6] = maxX * 2 - 1f
        vertexs[7] = -(maxY * 2 - 1f)

        matrix[0] = vertexs
        matrix[1] = textures

        return matrix
    }

    @Throws(Exception::class)
    fun landMarkToVertexPoint(landmarks: FloatArray, width: Int, height: Int, result: FloatArray?): FloatArray {
        // Converts planar pixel landmarks to interleaved clip space with y negated: x 300 of width
        // 400 gives 0.5, y 100 of height 400 gives -0.5, stored as 0.5; a supplied result needs
        // landmarks.size floats.
        val newLandArray = result ?: FloatArray(landmarks.size)
        val landmarkCount = landmarks.size / 2
        for (j in 0 until landmarkCount){
            val x: Float = landmarks[j] / width * 2 - 1f
            val y: Float = landmarks[j + landmarkCount] / height * 2 - 1f
            newLandArray[j * 2] = x
            newLandArray[j * 2 + 1] = -y
        }
        return newLandArray
    }

    @JvmStatic
    fun landMarkToPoint(landmarks: FloatArray, width: Int, height: Int, result: FloatArray?): FloatArray {
        // Same planar-to-interleaved conversion, but to [0, 1] with y flipped: y 100 of height 400
        // is stored as 0.75.
        val newLandArray = result ?: FloatArray(landmarks.size)
        val landmarkCount = landmarks.size / 2
        for (j in 0 until landmarkCount){
            val x: Float = landmarks[j] / width
            val y: Float = landmarks[j + landmarkCount] / height
            newLandArray[j * 2] = x
            newLandArray[j * 2 + 1] = 1f - y
        }
        return newLandArray
    }

    /**
     * 采样两点之间的中点作为参考值
     *
     * @param indices 矩阵
     */
    @JvmStatic
    fun sampleTextureCoordinatesBetweenVertexIndices(indices: ShortArray, pointLandMark: FloatArray): FloatArray {
        // Indices are read in pairs; an odd trailing index is ignored because size uses integer
        // division.
        val size = indices.size / 2
        val textures = FloatArray(size * 2) {
            0f
        }

        for (i in 0 until size) {
            val leftIndex = indices[i * 2]
            val rightIndex = indices[i * 2 + 1]

            // 轮廓点左边顶点坐标
            val left = PointF(pointLandMark[leftIndex * 2], pointLandMark[leftIndex * 2 + 1])

            // 轮廓点右边顶点坐标
            val right = PointF(pointLandMark[rightIndex * 2], pointLandMark[rightIndex * 2 + 1])

            // 左右两点的中点坐标
            val center = PointF((left.x + right.x) * .5f, (left.y + right.y) * .5f)

            textures[i * 2 + 0] = center.x // x
            // Stores the midpoint with y flipped: (0.2, 0.2) and (0.4, 0.4) give (0.3, 0.3),
            // stored as (0.3, 0.7).
            textures[i * 2 + 1] = 1 - center.y // y
        }

        return textures
    }

    /**
     * 下巴细化采样点
     */
    fun transformLandMark104Points(landmarks104: FloatArray?, result: FloatArray?): FloatArray? {
        // When the input is null or empty or the 104 mesh is not yet cached, the input array
        // itself is returned, not a copy, and result is left untouched.
        if (landmarks104 == null || landmarks104.isEmpty() || faceTriangulation104Entity == null) {
            return landmarks104
        }

        // left..right bound the x elements to adjust, and landMarks is added to reach the matching
        // y elements of the planar layout.
        val left = faceTriangulation104Entity!!.left //左下颚点下标
        val right = faceTriangulation104Entity!!.right //右下颚点下标
        val landMarksCount = faceTriangulation104Entity!!.landmarks //对应y值相对x值的偏移值

        // 以第0点与第18点的中点为中心，乘以缩放率计算新的值
        val p1 = PointF(landmarks104[0], landmarks104[104])
        val p2 = PointF(landmarks104[18], landmarks104[122])
        val centerHorizontalPt = PointF((p1.x + p2.x) / 2, (p1.y + p2.y) / 2)

        //开始处理
        val newLandArray = result ?: FloatArray(landmarks104.size)
        for (i in landmarks104.indices) {
            // New value = c * (1 - r) + v * r, moving v away from center c when r > 1: c = 100, v
            // = 50, r = 1.12 gives 44.
            val newValue = if (left <= i && right >= i) {  //x轴处理
                val reduce = getRatio(i)
                (centerHorizontalPt.x * (1 - reduce) + landmarks104[i] * reduce).toFloat()
            } else if (right + landMarksCount >= i && left + landMarksCount <= i) {   //y轴处理
                // getRatio gets the element index itself for x and the index minus the y offset
                // for y, so both halves of the same point get the same ratio.
                val reduce = getRatio(i - landMarksCount)
                (centerHorizontalPt.y * (1 - reduce) + landmarks104[i] * reduce).toFloat()
            } else landmarks104[i]
            newLandArray[i] = newValue
        }

        return newLandArray
    }

    /**
     * Ratio falls linearly toward 9 and rises again symmetrically: i = 0 or 18 gives 1.12, i = 4
     * gives 1.06, i = 9 gives 1.0; past 18 the mirrored index goes negative and the ratio keeps
     * growing, e.g. i = 26 gives 1.24.
     */
    private fun getRatio(i: Int): Double {
        if (i < 9) return 1.0 + 0.12 * (1 - i.toDouble() / 8)
        if (i > 9) {
            val mirroredIndex = 18 - i
            return 1.0 + 0.12 * (1 - mirroredIndex.toDouble() / 8)
        }
        return 1.0
    }

    /**
     * 获取人脸/背景 的 vertex, texture, mask_texture，专门针对 Segment 做的脸
     */
    @Throws(Exception::class)
    fun getFaceLocalTriangulationForSegment(parameter: FaceParameter?, ratioWidth: Float, ratioHeight: Float): Array<FloatArray> {
        // Returns an empty array when the parameter or its 137 points are null.
        if (parameter?.pointLandMark137 == null) {
            return emptyArray()
        }

        val pointLandmarks = parameter.pointLandMark137!!
        // Returns an empty array when the 137 reference set cannot be loaded.
        val sourcePointLandMark = getSourceLandmark(FACE_137)?.landmarks ?: return emptyArray()

        val addVertexWidth = 1.2f
        val addVertexHeight = addVertexWidth

        // Elements 166 and 167 are read as an interleaved x,y pair, both from the live points and
        // from the reference set.
        val centerIndex = 166
        val leftCentralX = pointLandmarks[centerIndex]
        val leftCentralY = pointLandmarks[centerIndex + 1]

        // mask 的中心点
        val maskLeftCentralX = sourcePointLandMark[centerIndex]
        val maskLeftCentralY = sourcePointLandMark[centerIndex + 1]

        // Three arrays of 44 floats, filled planar: 22 x values, then 22 y values at offset 22.
        val matrix = Array(3, {
            FloatArray(22 * 2)
        })

        val vertexArray = matrix[0]
        val textureArray = matrix[1]
        val maskTextureArray = matrix[2]

        for (i in 0 until vertexArray.size / 2) {
            // Each of the first 22 interleaved input points goes through FilterMethodHelper.mix
            // with the center and the 1.2 factor before the vertex map.
            vertexArray[i] = getVertexX((FilterMethodHelper.mix(leftCentralX, pointLandmarks[i * 2], addVertexWidth)))
            vertexArray[i + vertexArray.size / 2] = getVertexY(FilterMethodHelper.mix(leftCentralY, pointLandmarks[i * 2 + 1], addVertexHeight))

            textureArray[i] = getTextureX(FilterMethodHelper.mix(leftCentralX, pointLandmarks[i * 2], addVertexWidth))
            // Texture y is flipped before the identity map, as in the other texture paths.
            textureArray[i + textureArray.size / 2] = getTextureY(1 - FilterMethodHelper.mix(leftCentralY, pointLandmarks[i * 2 + 1], addVertexHeight))

            // mask
            maskTextureArray[i] = FilterMethodHelper.mix(maskLeftCentralX, sourcePointLandMark[i * 2], addVertexWidth)
            maskTextureArray[i + maskTextureArray.size / 2] = FilterMethodHelper.mix(maskLeftCentralY, sourcePointLandMark[i * 2 + 1], addVertexHeight)
        }

        return emptyArray<FloatArray>()
    }

    /**
     * The vertex overloads scale about 0, while the texture overloads scale about 0.5: with ratio
     * 1.2, x = 0.5 stays 0.5 and x = 0 becomes -0.1.
     */
    private fun getVertexX(x: Float, ratioWidth: Float) = x * ratioWidth
    private fun getVertexY(y: Float, ratioHeight: Float) = y * ratioHeight
    private fun getTextureX(x: Float, ratioWidth: Float) = x * ratioWidth - (ratioWidth - 1) / 2
    private fun getTextureY(y: Float, ratioHeight: Float) = y * ratioHeight - (ratioHeight - 1) / 2

}
