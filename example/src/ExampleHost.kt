/*
 * Runs the library end to end under Robolectric. It initialises the library, builds one filter
 * with face warp, makeup, quality and background blur settings, and attaches a target that records
 * every texture id the filter hands on. A face read from a JSON resource supplies the frame size
 * and landmarks for a made-up detection result, which is set again before each of four frames
 * pushed in through a camera source that carries only a size. It then prints how many frames
 * reached the target, the filter size, the makeup layer ids and the stored thin-face value, and
 * destroys the filter.
 */
package com.talvetra.doki.example

import com.core.glcore.cv.MMCVInfo
import com.google.gson.Gson
import com.momocv.SingleFaceInfo
import com.momocv.videoprocessor.VideoInfo
import com.talvetra.doki.DokiInitializer
import com.talvetra.doki.config.BackgroundBlurConfig
import com.talvetra.doki.config.FaceWarpConfig
import com.talvetra.doki.config.MakeupConfig
import com.talvetra.doki.config.QualityConfig
import com.talvetra.doki.manager.DokiFilterBuilder
import com.talvetra.doki.manager.DokiOptions
import com.talvetra.doki.media.entity.BeautyFaceID
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import project.android.imageprocessing.input.GLTextureOutputRenderer
import project.android.imageprocessing.output.GLTextureInputRenderer

/** One face as a detector would give it: split layout (all x, then all y) in frame pixels. */
class Face(val width: Int, val height: Int, val landmarks104: FloatArray, val landmarks137: FloatArray)

/** A host app in a few lines, with Robolectric standing in for the device: `mvn -B -Pexample test`. */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    /**
     * Resolves a file from the root of the test classpath; a missing resource ends in a
     * NullPointerException from the !!.
     */
    private fun resource(name: String) = File(javaClass.getResource("/$name")!!.toURI())

    @Test
    fun main() {
        // The library is initialised with the Robolectric application before any config or filter
        // is created.
        DokiInitializer.init(RuntimeEnvironment.getApplication())
        val faceWarp = FaceWarpConfig().apply { changeFaceWarpValue(BeautyFaceID.THIN_FACE, 0.8f) }
        val makeup = MakeupConfig().apply { setMakeup(resource("makeup").path); setMakeupIntensity(0.7f) }
        val blur = BackgroundBlurConfig().apply { setBlurMode("zoom") }
        val filter = DokiFilterBuilder().openFilterOptions(DokiOptions.ALL).setFaceWarpConfig(faceWarp)
            .setMakeupConfig(makeup).setQualityConfig(QualityConfig()).setBackgroundBlurConfig(blur).build()

        val received = mutableListOf<Int>()
        // The target stores only the texture ids it is given, so received shows which frames made
        // it through the whole filter.
        filter.addTarget(object : GLTextureInputRenderer {
            override fun newTextureReady(texture: Int, source: GLTextureOutputRenderer?, newData: Boolean) { received.add(texture) }
        })
        val face = Gson().fromJson(resource("face.json").readText(), Face::class.java)
        // The source overrides nothing; it only gives the filter a width and height taken from the
        // face file.
        val camera = object : GLTextureOutputRenderer() { init { width = face.width; height = face.height } }
        val info = MMCVInfo().apply {
            width = face.width
            height = face.height
            // A byte gets 200 when its column, i % width, lies in the middle half of a row, and 20
            // otherwise. With width 8 that is columns 2 to 5, and the same pattern runs over the
            // whole buffer, including the bytes past width * height.
            frameData = ByteArray(width * height * 3 / 2) { i -> if (i % width in width / 4 until 3 * width / 4) 200.toByte() else 20 }
            maxFaceCnt = 1
            videoInfo = VideoInfo().apply {
                facesinfo_ = arrayOf(SingleFaceInfo().apply {
                    landmarks_104_ = face.landmarks104
                    landmarks_137_ = face.landmarks137
                    euler_angles_ = floatArrayOf(0f, 0f, 0f)
                    // Each value is a fraction of the frame size; for a 640x480 frame the array is
                    // 160, 144, 320, 192.
                    face_rect_ = floatArrayOf(width * 0.25f, height * 0.3f, width * 0.5f, height * 0.4f)
                })
            }
        }
        // The detection info is set again before every frame, and the loop counter doubles as the
        // incoming texture id, so received lists the ids 1 to 4 that got through.
        for (frame in 1..4) {
            filter.setMMCVInfo(info)
            filter.newTextureReady(frame, camera, true)
        }
        println("Doki example: 4 camera frames in, ${received.size} reached the target (textures $received), " +
            "${filter.width}x${filter.height}, " +
            "makeup layers ${makeup.getMakeup().layersList.map { it.id }}, thin face ${faceWarp.getFaceWarpValue(BeautyFaceID.THIN_FACE)}")
        filter.destroy()
    }
}
