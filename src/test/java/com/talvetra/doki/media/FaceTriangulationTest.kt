/*
 * Triangulates template landmarks for the 104-point and 137-point face types and checks the shape
 * of the result. Every mesh has one x,y pair per triangle index, every triangle has a non-zero
 * area, and every first segment value falls in 0..1. The test also checks the teeth source
 * landmark size and the 104-point entity's lip sample indices and its left and right indices.
 */
package com.talvetra.doki.media

import com.talvetra.doki.DokiInitializer
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class FaceTriangulationTest {

    @Before
    fun init() {
        GLRecorder.reset()
        DokiInitializer.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun everyMeshCoversATemplateFace() {
        val files = mapOf(FaceTriangulation.FACE_104 to "face_resource_indices_104.json", FaceTriangulation.FACE_137 to "face_resource_indices_137.json")
        for ((type, file) in files) {
            val entity = FaceTriangulation.getFaceTriangulationEntity(type)!!
            val n = entity.landmarks
            // Source landmarks are stored flat as x,y pairs, so there are twice as many as the
            // entity's landmark count.
            assertEquals(2 * n, FaceTriangulation.getSourceLandmark(type)!!.landmarks!!.size)
            val points = FaceTriangulation.landMarkToPoint(Frames.landmarks(file), Frames.W, Frames.H, null)
            // The second value of the result is not checked.
            val (vertex, _, segment) = FaceTriangulation.getFaceTriangulation(points, type, null)
            // Each index gives one vertex of two floats, so the vertex array is twice the index
            // count.
            assertEquals(entity.indexes!!.size * 2, vertex.size)
            // Six floats make one triangle: three corners, each with an x and a y.
            for (t in 0 until vertex.size / 6) {
                val v = vertex.copyOfRange(6 * t, 6 * t + 6)
                // This is the 2D cross product of the edges from corner 0; for example, corners
                // (0,0), (1,0) and (0,1) give 1×1 − 0×0 = 1.
                val area = (v[2] - v[0]) * (v[5] - v[1]) - (v[4] - v[0]) * (v[3] - v[1])
                // A near-zero area would mean a degenerate triangle that covers no pixels.
                assertTrue("triangle $t of $n", Math.abs(area) > 1e-6f && segment[6 * t] in 0f..1f)
            }
        }
        val teeth = FaceTriangulation.getSourceLandmark(FaceTriangulation.FACE_137_FOR_TEETH)!!.landmarks!!
        assertEquals(274, teeth.size)
        val face104 = FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_104)!!
        // The entity's lip sample indices must equal the CXFaceLipsSamplePointsIndices constant
        // after each is converted to a short.
        assertArrayEquals(FaceTriangulation.CXFaceLipsSamplePointsIndices.map { it.toShort() }.toShortArray(), face104.lipsSample)
        assertEquals(listOf(0, 18), listOf(face104.left, face104.right))
    }
}
