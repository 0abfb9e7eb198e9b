/*
 * Checks FacePointsInterpolation against the 137-point landmarks that Frames.landmarks gives for a
 * 720 x 1280 frame. getPolyfitPoints must keep its input and append a ring of points for each eye.
 * producePolyfitEyePointsFaceTriangleByIndexes must drop some of the FACE_137 mesh's triangles and
 * add fans between fitted eye points and the rings.
 */
package com.talvetra.doki.media.utils

import com.talvetra.doki.DokiInitializer
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.media.FaceTriangulation
import java.security.InvalidParameterException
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
class FacePointsInterpolationTest {

    @Before
    fun init() {
        GLRecorder.reset()
        DokiInitializer.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun eyeContoursAreFittedAndExpandedAndTheirRingsJoinTheMesh() {
        val face = Frames.landmarks("face_resource_indices_137.json", 720, 1280)
        val points = FacePointsInterpolation.getPolyfitPoints(face)
        // The input is 137 x values and then 137 y values. The test reads the appended 148 floats
        // as two rings of 37 points, each point stored as x then y.
        assertEquals(274 + 2 * 37 * 2, points.size)
        assertArrayEquals(face, points.copyOf(274), 0f)
        // Each eye's ring of 37 lies 1.5 times as far from the circle centre under its corners as the lid.
        for ((eye, ring) in listOf(88 to 0, 105 to 37)) {
            // The centre is the y of point eye plus half the x distance to point eye + 8. Example:
            // with that y at 560 and x values 300 and 380, the centre is 600. A lid top at 540
            // then puts the ring's top at 600 - 1.5 * 60 = 510, within 1 pixel.
            val centre = face[eye + 137] + (face[eye + 8] - face[eye]) / 2
            val lid = (eye..eye + 8).minOf { face[it + 137] }
            val top = (ring until ring + 37).minOf { points[274 + 2 * it + 1] }
            assertEquals(centre - 1.5f * (centre - lid), top, 1f)
        }

        val mesh = FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_137)!!.indexes!!
        val lines = FacePointsInterpolation.producePolyfitEyePointsFaceTriangleByIndexes(mesh)
        // Each triangle comes out as six indices, and the test takes its corners from positions 0,
        // 1 and 3.
        val triangles = lines.toList().chunked(6).map { listOf(it[0], it[1], it[3]) }
        val kept = triangles.filter { t -> t.all { it < 137 } }
        // containsAll compares lists, so each kept triangle must appear in the mesh with the same
        // corner order.
        assertTrue(kept.size < mesh.size / 3 && mesh.toList().chunked(3).containsAll(kept))
        // Two fans of 52 join each eye's fitted points (137..170) to its ring (171..244).
        val fans = triangles - kept.toSet()
        assertEquals(104, fans.size)
        assertTrue(fans.all { t -> t.any { it in 137..170 } && t.any { it in 171..244 } })
    }

    @Test(expected = InvalidParameterException::class)
    fun withoutAFaceThereIsNoEyeToFit() {
        // An empty array holds no landmark, and getPolyfitPoints must reject it with this
        // exception rather than return an empty result.
        FacePointsInterpolation.getPolyfitPoints(FloatArray(0))
    }
}
