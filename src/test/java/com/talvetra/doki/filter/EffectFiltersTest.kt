/*
 * Feeds single frames through the comic, ghosting, under-water, shine-hair and head-enlarge
 * filters. From what GLRecorder recorded, it checks the number of draws, uniform values, uploaded
 * textures and which of those were drawn with. Each test writes its resource images first, since
 * the filters decode their own files, then calls frame, which wires the filter to the target,
 * gives face data where the filter accepts it and counts draws. A missing resource must pass the
 * frame through in one draw and be picked up once the file appears. After every test, all programs
 * built must pass glslang.
 */
package com.talvetra.doki.filter

import android.graphics.Bitmap
import android.graphics.Color
import android.opengl.GLES20
import android.os.Environment
import com.core.glcore.cv.FaceDetectInterface
import com.talvetra.doki.DokiInitializer
import com.talvetra.doki.Frames
import com.talvetra.doki.GLRecorder
import com.talvetra.doki.Glsl
import com.talvetra.doki.filter.comit.CXComicEffectFilter
import com.talvetra.doki.filter.effect.head.HeadEnlargeGroupFilter
import com.talvetra.doki.filter.effect.shinehair.CXShineHairEffectFilter
import com.talvetra.doki.filter.ghosting.CXGhostingEffectFilter
import com.talvetra.doki.filter.underwater.CXUnderWaterEffectFilter
import com.talvetra.doki.media.FaceTriangulation
import java.io.File
import kotlin.math.hypot
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import project.android.imageprocessing.filter.BasicFilter
import project.android.imageprocessing.model.FilterOptions

/** The effect filters an app puts in its own GL pipeline: comic, ghosting, under water, shine hair, head enlarge. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GLRecorder::class])
class EffectFiltersTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * The source and target are shared by all frames of a test, so the target's texture count
     * grows by one per frame.
     */
    private val source = Frames.Source()
    private val target = Frames.Target()

    @Before
    fun init() {
        GLRecorder.reset()
        // The library is initialised with the Robolectric application before any filter is built.
        DokiInitializer.init(RuntimeEnvironment.getApplication())
    }

    /** Every program the test's frames built passes glslang. */
    @After
    fun shadersCompile() {
        Glsl.assertProgramsValid()
    }

    /**
     * Writes a w by h image of one colour to path under dir, creating its folders; a ".jpg" name
     * gives JPEG, any other name PNG, both at quality 100.
     */
    private fun image(path: String, w: Int = 4, h: Int = 4, color: Int = Color.GRAY, dir: File = tmp.root): File {
        val file = File(dir, path)
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val format = if (path.endsWith(".jpg")) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
        file.outputStream().use { bitmap.compress(format, 100, it) }
        return file
    }

    /**
     * The folder is where the filter looks for its resource files, and type picks the filter's
     * mode.
     */
    private fun options(folder: String, type: Int = 0) = FilterOptions().apply { this.folder = folder; this.type = type }

    /** Feeds one frame (with [faces] faces where the filter takes them) and returns the draws it took. */
    private fun frame(filter: BasicFilter, faces: Int = 1, degree: Int = 0): Int {
        filter.addTarget(target)
        (filter as? FaceDetectInterface)?.setMMCVInfo(Frames.info(faces).apply { restoreDegree = degree })
        // GLRecorder keeps a running total of draws across a test's frames, so this frame's share
        // is taken as a difference.
        val before = GLRecorder.draws
        filter.newTextureReady(7, source, true)
        return GLRecorder.draws - before
    }

    /** The texture uploaded with this size and format, as the filter's own code decoded or computed it. */
    private fun uploaded(w: Int, h: Int, format: Int = GLES20.GL_RGBA) =
        GLRecorder.texImages.entries.single { it.value.width == w && it.value.height == h && it.value.format == format }

    @Test
    fun comicRunsTheModeOfItsTypeAndTheLookup() {
        // At 512 by 512 the lookup differs in size from the other images, so uploaded can pick it
        // out.
        image("lookup.png", 512, 512)
        val filter = CXComicEffectFilter()
        filter.setFilterOptions(options(tmp.root.path, 0))
        // Comic town: two edge, blur and quantise chains, four combines, tone, stroke and the lookup.
        assertEquals(14, frame(filter))
        assertEquals(1f, GLRecorder.uniform("intensity")[0])
        // The lookup the filter decoded was sampled in one of the frame's draws.
        assertTrue(uploaded(512, 512).key in GLRecorder.drawnTextures())

        // Switching to type 1 on the same filter changes the chain from the next frame on.
        filter.setFilterOptions(options(tmp.root.path, 1))
        // Ink: one chain, three combines and the ink pass, without the lookup.
        assertEquals(8, frame(filter))
        // Each frame adds one output texture, and the last one came from the filter itself.
        assertEquals(2, target.textures.size)
        assertSame(filter, target.source)
    }

    @Test
    fun comicWithoutLookupPassesTheFrameThrough() {
        val filter = CXComicEffectFilter()
        filter.setFilterOptions(options(tmp.root.path, 0))
        // With no lookup.png in the folder, a single draw passes the frame on and no intensity
        // uniform is set.
        assertEquals(1, frame(filter))
        assertEquals(1, target.textures.size)
        assertNull(GLRecorder.uniform("intensity"))
    }

    private fun ghostingFolder() {
        // Circle mode has four masks and verticle has one. Each lookup gets its own colour, so
        // lookupColor shows which file was loaded.
        for (i in 1..4) image("circle/mask$i.png")
        image("verticle/mask2.png")
        image("circle/lookup.png", 512, 512, Color.RED)
        image("verticle/lookup1.png", 512, 512, Color.GREEN)
        image("verticle/lookup2.png", 512, 512, Color.BLUE)
        for (mode in listOf("circle", "verticle")) {
            // Each mode has three 36 by 64 overlays, a size no other image here uses.
            for (name in listOf("1.Overlay", "2.SoftLight", "3.SoftLight")) image("$mode/overlays/$name.png", 36, 64)
        }
    }

    /** The red, green and blue of the first pixel of the lookup uploaded in this frame. */
    private fun lookupColor() = uploaded(512, 512).value.data!!.copyOfRange(0, 3).map { it.toInt() and 0xff }

    @Test
    fun ghostingBuildsTheChainOfEachType() {
        ghostingFolder()
        val filter = CXGhostingEffectFilter()
        filter.setFilterOptions(options(tmp.root.path, 0))
        // Circle: the ghost pass with its four masks bound, dispersion, lookup and overlay blend.
        assertEquals(4, frame(filter))
        // textureIndex is only set when all four circle masks load, as the missing-mask test
        // shows.
        assertEquals(56f, GLRecorder.uniform("textureIndex")[0])
        assertArrayEquals(floatArrayOf(0.6f), GLRecorder.uniform("overlayAlpha"), 0f)
        assertArrayEquals(floatArrayOf(0.4f), GLRecorder.uniform("noiseAlpha"), 0f)
        // A red first pixel shows that circle/lookup.png was the lookup used.
        assertEquals(listOf(255, 0, 0), lookupColor())

        // Type 1 must load the green verticle/lookup1.png and type 2 the blue
        // verticle/lookup2.png.
        for ((type, color) in listOf(1 to listOf(0, 255, 0), 2 to listOf(0, 0, 255))) {
            // The previous frame's overlay keys are taken before the clear, so the deletion check
            // below can refer to them.
            val overlays = GLRecorder.texImages.filterValues { it.width == 36 }.keys
            // Clearing makes uniform and uploaded see only the next frame; otherwise single would
            // find two lookups.
            GLRecorder.uniforms.clear()
            GLRecorder.texImages.clear()
            filter.setFilterOptions(options(tmp.root.path, type))
            assertEquals(4, frame(filter))
            // The new mode's overlays replace the old ones, which are freed.
            assertTrue(overlays.size == 3 && GLRecorder.deletedTextures.containsAll(overlays))
            assertNull(GLRecorder.uniform("textureIndex"))
            assertArrayEquals(floatArrayOf(0.5f, 0.5f), GLRecorder.uniform("center"), 0f)
            assertArrayEquals(floatArrayOf(0.4f), GLRecorder.uniform("overlayAlpha"), 0f)
            assertArrayEquals(floatArrayOf(0.8f), GLRecorder.uniform("noiseAlpha"), 0f)
            assertEquals(color, lookupColor())
        }
        // The test has fed three frames in all, one per type.
        assertEquals(3, target.textures.size)
        assertSame(filter, target.source)
    }

    @Test
    fun ghostingWithAMissingMaskBindsNoMasks() {
        ghostingFolder()
        // With one circle mask gone, the frame still takes four draws, but textureIndex is never
        // set.
        File(tmp.root, "circle/mask4.png").delete()
        val filter = CXGhostingEffectFilter()
        filter.setFilterOptions(options(tmp.root.path, 0))
        assertEquals(4, frame(filter))
        assertNull(GLRecorder.uniform("textureIndex"))
        assertEquals(1, target.textures.size)
    }

    @Test
    fun underWaterMultipliesItsOverlay() {
        // The overlay sits at the folder root, not in a mode subfolder.
        image("overlay.png", 36, 64)
        val filter = CXUnderWaterEffectFilter()
        filter.setFilterOptions(options(tmp.root.path))
        assertEquals(1, frame(filter))
        assertTrue(uploaded(36, 64).key in GLRecorder.drawnTextures())
        // The overlay sampler reads texture unit 1.
        assertEquals(1f, GLRecorder.uniform("inputImageTexture1")[0])
        // The width and height uniforms carry the frame size from Frames.
        assertArrayEquals(floatArrayOf(Frames.W.toFloat()), GLRecorder.uniform("width"), 0f)
        assertArrayEquals(floatArrayOf(Frames.H.toFloat()), GLRecorder.uniform("height"), 0f)
        assertArrayEquals(floatArrayOf(20f), GLRecorder.uniform("scale"), 0f)
        assertSame(filter, target.source)
    }

    @Test
    fun underWaterWithoutOverlayPassesThroughUntilItAppears() {
        val filter = CXUnderWaterEffectFilter()
        filter.setFilterOptions(options(tmp.root.path))
        assertEquals(1, frame(filter))
        // No iTime uniform means only the pass-through draw ran.
        assertNull(GLRecorder.uniform("iTime"))
        image("overlay.png", 36, 64)
        assertEquals(1, frame(filter))
        assertNotNull(GLRecorder.uniform("iTime"))
        assertEquals(2, target.textures.size)
    }

    /**
     * The shine-hair filter takes no options. Its overlay is read from this fixed path under
     * external storage, which the tests write and delete.
     */
    private val hairOverlay = Environment.getExternalStorageDirectory().path + "/android/data/com.talvetra.camerax/files/effect/shine_hair/180/1.jpg"

    @Test
    fun shineHairBlendsItsOverlayThroughTheMaskOfTheFrame() {
        // Writes the overlay there as a 36 by 64 JPEG.
        image(File(hairOverlay).name, 36, 64, dir = File(hairOverlay).parentFile!!)
        val filter = CXShineHairEffectFilter()
        assertEquals(1, frame(filter))
        // The frame-sized luminance upload is the mask the filter computed from the frame.
        val mask = uploaded(Frames.W, Frames.H, GLES20.GL_LUMINANCE)
        // The frame is bright in its middle half, so the mask is set there and clear at the sides.
        assertEquals(255, mask.value.data!![Frames.W / 2].toInt() and 0xff)
        assertEquals(0, mask.value.data!![0].toInt())
        assertTrue(mask.key in GLRecorder.drawnTextures())
        assertTrue(uploaded(36, 64).key in GLRecorder.drawnTextures())
        // The overlay sampler reads unit 2.
        assertArrayEquals(floatArrayOf(2f), GLRecorder.uniform("inputImageTexture2"), 0f)
        assertSame(filter, target.source)
        // The next frame's mask gets a texture of its own, so the last mask is still there to average with.
        assertEquals(1, frame(filter))
        // After the second frame the first mask is on unit 3, and a different non-zero texture is
        // on unit 1.
        assertEquals(mask.key, GLRecorder.onUnit(3))
        assertTrue(GLRecorder.onUnit(1) !in listOf(0, mask.key))
    }

    @Test
    fun shineHairWithoutOverlayLoadsItOnceItExists() {
        // Deleted first in case the other shine-hair test left it behind.
        File(hairOverlay).delete()
        val filter = CXShineHairEffectFilter()
        assertEquals(1, frame(filter))
        // No 36-wide upload means the overlay was not loaded.
        assertTrue(GLRecorder.texImages.values.none { it.width == 36 })
        image(File(hairOverlay).name, 36, 64, dir = File(hairOverlay).parentFile!!)
        assertEquals(1, frame(filter))
        assertTrue(uploaded(36, 64).key in GLRecorder.drawnTextures())
        assertEquals(2, target.textures.size)
    }

    @Test
    fun headEnlargeMagnifiesAboutTheFaceCentreFromTheChin() {
        val filter = HeadEnlargeGroupFilter()
        // The first frame's draws are not checked.
        frame(filter)
        // The enlarge pass takes the render size from its first frame, so the second is measured.
        assertEquals(1, frame(filter))
        // The landmark array holds all x values first, then the y values offset by n = 137.
        val lm = Frames.landmarks("face_resource_indices_137.json")
        val n = 137
        val bottom = FaceTriangulation.getFaceTriangulationEntity(FaceTriangulation.FACE_137)!!.bottom
        // The centre is the midpoint of landmarks 14 and 8, and the chin is the bottom point of
        // the 137-point triangulation.
        val cx = (lm[14] + lm[8]) / 2
        val cy = (lm[14 + n] + lm[8 + n]) / 2
        val jx = lm[bottom]
        val jy = lm[bottom + n]
        val w = Frames.W.toFloat()
        val h = Frames.H.toFloat()
        // The first pair is the normalised centre. The second starts at the chin and moves 1.5
        // times the chin-to-centre offset, with y flipped. For example, centre y 0.4 and chin y
        // 0.6 give (0.4 − 0.6) × 1.5 + 0.6 = 0.3, stored as 0.7.
        val expected = floatArrayOf(cx / w, cy / h, (cx / w - jx / w) * 1.5f + jx / w, 1 - ((cy / h - jy / h) * 1.5f + jy / h))
        assertArrayEquals(expected, GLRecorder.uniform("center"), 1e-5f)
        // The radius in pixels is 1.2 times the centre-to-chin distance; its first component is
        // 0.95 of that.
        val r = hypot(cx - jx, cy - jy) * 1.2f
        assertArrayEquals(floatArrayOf(r * 0.95f, r), GLRecorder.uniform("radius"), 1e-3f)
        assertArrayEquals(floatArrayOf(1.5f, 1.5f), GLRecorder.uniform("scale"), 0f)
        assertArrayEquals(floatArrayOf(w, h), GLRecorder.uniform("size"), 0f)
        // A frame-sized luminance mask is uploaded and drawn with, as in shine hair.
        val mask = uploaded(Frames.W, Frames.H, GLES20.GL_LUMINANCE)
        assertEquals(255, mask.value.data!![Frames.W / 2].toInt() and 0xff)
        assertTrue(mask.key in GLRecorder.drawnTextures())
        // Both frames reached the target from the filter itself.
        assertEquals(2, target.textures.size)
        assertSame(filter, target.source)
        // A full turn of 360 keeps the frame's size as 0 does.
        val turned = HeadEnlargeGroupFilter()
        // Two frames again, since the size is only taken from the first.
        frame(turned, degree = 360)
        frame(turned, degree = 360)
        assertArrayEquals(expected, GLRecorder.uniform("center"), 1e-5f)
    }

    @Test
    fun headEnlargeWithoutFacePassesTheFrameThrough() {
        val filter = HeadEnlargeGroupFilter()
        // With no face, a single draw passes the frame on, with no center uniform and no luminance
        // mask uploaded.
        assertEquals(1, frame(filter, faces = 0))
        assertNull(GLRecorder.uniform("center"))
        assertTrue(GLRecorder.texImages.values.none { it.format == GLES20.GL_LUMINANCE })
        assertEquals(1, target.textures.size)
    }
}
