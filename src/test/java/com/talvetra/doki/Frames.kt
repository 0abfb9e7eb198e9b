/*
 * Builds inputs and reads outputs for filter tests: a sized fake source, a recording target, a
 * synthetic camera frame with template faces, a filter's chain, and writers for PNGs, lookup
 * tables and makeup folders. Sizes default to W x H, and the face points, the face rectangle and
 * the bright band of the frame all fall in the same middle region.
 */
package com.talvetra.doki

import android.graphics.Bitmap
import android.graphics.Color
import com.core.glcore.cv.MMCVInfo
import com.core.glcore.util.JsonUtil
import com.momocv.SingleFaceInfo
import com.momocv.videoprocessor.VideoInfo
import com.talvetra.doki.media.entity.LandMarksEntity
import java.io.File
import project.android.imageprocessing.input.GLTextureOutputRenderer
import project.android.imageprocessing.output.GLTextureInputRenderer

/** What tests feed a filter and what they read back from it. */
object Frames {
    const val W = 360
    const val H = 640

    /** A camera texture of the given size, as an app's source hands it on. */
    class Source(w: Int = W, h: Int = H) : GLTextureOutputRenderer() {
        init { width = w; height = h }
    }

    /** A target recording each texture that reaches it. */
    class Target : GLTextureInputRenderer {
        val textures = mutableListOf<Int>()
        var source: GLTextureOutputRenderer? = null
        override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) {
            textures.add(texture)
            this.source = source
        }
    }

    /** The template layout's points (interleaved 0..1) placed in the frame's middle, in split-layout pixels. */
    fun landmarks(file: String, w: Int = W, h: Int = H): FloatArray {
        // The path is relative, so the working directory must be the module folder; a file without
        // landmarks throws on the !!.
        val template = JsonUtil.getInstance().fromJson(File("src/main/assets/triangulation/$file").readText(), LandMarksEntity::class.java).landmarks!!
        val n = template.size / 2
        // Output is split, all x then all y: at 360x640 a template x of 0 or 1 maps to 90 or 270,
        // and a y of 0 or 1 to 192 or 448.
        return FloatArray(n * 2) { i -> if (i < n) w * (0.25f + 0.5f * template[2 * i]) else h * (0.3f + 0.4f * template[2 * (i - n) + 1]) }
    }

    /** One frame of NV21 data, bright in the middle where the person stands, with [faces] template faces. */
    fun info(faces: Int = 1, w: Int = W, h: Int = H): MMCVInfo {
        val info = MMCVInfo()
        info.width = w
        info.height = h
        // Y plane first (w x h bytes), then w x h / 2 chroma bytes all 20: at 360x640 that is
        // 345600 bytes, with columns 90 to 269 at 200 on every row.
        info.frameData = ByteArray(w * h * 3 / 2) { i -> if (i < w * h && (i % w) in w / 4 until 3 * w / 4) 200.toByte() else 20 }
        info.maxFaceCnt = faces
        info.videoInfo = VideoInfo()
        // Every face gets the same points and rectangle and differs only in tracking_id_, so
        // several faces stack on one spot; faces = 0 gives an empty array.
        info.videoInfo.facesinfo_ = Array(faces) { id ->
            SingleFaceInfo().apply {
                landmarks_104_ = landmarks("face_resource_indices_104.json", w, h)
                landmarks_137_ = landmarks("face_resource_indices_137.json", w, h)
                euler_angles_ = floatArrayOf(0f, 0f, 0f)
                tracking_id_ = id
                // At 360x640 this is 90, 192, 180, 256; read as left, top, width and height it
                // spans the same box as the landmarks.
                face_rect_ = floatArrayOf(w * 0.25f, h * 0.3f, w * 0.5f, h * 0.4f)
            }
        }
        return info
    }

    /** A copy of the filters a DokiFilter chains, in order; the list is private and nothing public shows it. */
    @Suppress("UNCHECKED_CAST")
    fun chain(filter: com.talvetra.doki.manager.DokiFilter): List<project.android.imageprocessing.filter.BasicFilter> =
        (filter.javaClass.getDeclaredField("filters").apply { isAccessible = true }.get(filter)
            as List<project.android.imageprocessing.filter.BasicFilter>).toList()

    /** Writes a w×h PNG whose pixel (x, y) is [color] (an ARGB int) and returns its path. */
    fun png(file: File, w: Int, h: Int, color: (Int, Int) -> Int): String {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        for (y in 0 until h) for (x in 0 until w) bitmap.setPixel(x, y, color(x, y))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.path
    }

    /** An identity square LUT of [dim] cells (sqrt(dim) per row, each dim×dim, blue picks the cell) as a PNG. */
    fun lut(file: File, dim: Int): String {
        // dim must be at least 2, since dim - 1 divides below; 64 gives 8 cells per row and a
        // 512x512 image, 16 gives 4 per row and 64x64.
        val tiles = Math.round(Math.sqrt(dim.toDouble())).toInt()
        // Integer maths, e.g. dim 64 at pixel (70, 5): red 6 x 255 / 63 = 24, green 5 x 255 / 63 =
        // 20, and cell 1 gives blue 255 / 63 = 4.
        return png(file, tiles * dim, tiles * dim) { x, y ->
            Color.rgb(x % dim * 255 / (dim - 1), y % dim * 255 / (dim - 1), (y / dim * tiles + x / dim) * 255 / (dim - 1))
        }
    }

    /** Image sizes of the layers [makeupLayers] writes, each one unique so that a test can tell its texture. */
    val makeupImages = mapOf(
        "blend.png" to (3 to 4), "shadow.png" to (5 to 6), "lut.png" to (64 to 64), "gloss.Overlay.png" to (7 to 8),
        "eyes.png" to (9 to 10), "pupil_lut.png" to (16 to 16), "pupil.png" to (11 to 12), "sparkle.png" to (13 to 14))

    /**
     * Writes one makeup layer folder of every type into [dir] (metadata.json and small opaque PNGs of
     * [makeupImages] sizes) and returns its path, as an app hands it to MakeupConfig.setMakeup.
     */
    fun makeupLayers(dir: File): String {
        fun layer(name: String, type: String, images: List<String>, parameters: String) {
            val folder = File(dir, name).apply { mkdirs() }
            for (image in images) {
                val (w, h) = makeupImages.getValue(image)
                // -1 is 0xFFFFFFFF, opaque white, so the images differ only in size, which
                // GLRecorder.textureOfSize matches on.
                png(File(folder, image), w, h) { _, _ -> -1 }
            }
            val names = images.joinToString(",") { "\"$it\"" }
            // parameters is pasted verbatim inside braces, so it must be a valid JSON member list;
            // an empty string gives an empty object.
            File(folder, "metadata.json").writeText("{\"type\":\"$type\",\"resourceNames\":[$names],\"parameters\":{$parameters}}")
        }
        layer("blend", "makeup_type_blend", listOf("blend.png"), "\"blendMode\":\"Multiply\",\"landmarksType\":\"face\"")
        layer("shadow", "makeup_type_shadow_blend", listOf("shadow.png"), "\"blendMode\":\"SoftLight\",\"landmarksType\":\"104\"")
        layer("lips", "makeup_type_lip_stick", listOf("lut.png", "gloss.Overlay.png"), "\"highLighted\":true")
        layer("eyes", "makeup_type_eye_blend", listOf("eyes.png"), "\"blendMode\":\"LightnessLookup\"")
        layer("pupil", "makeup_type_pupil", listOf("pupil_lut.png"), "")
        layer("pupil_blend", "makeup_type_pupil_blend", listOf("pupil.png"), "")
        layer("sparkle", "make_type_eye_sparkle", listOf("sparkle.png"), "\"maskRegion\":[0,0,1,1]")
        // This is the parent folder; each layer sits in a subfolder named by the first argument of
        // layer.
        return dir.path
    }
}
