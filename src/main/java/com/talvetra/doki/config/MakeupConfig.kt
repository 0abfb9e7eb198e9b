package com.talvetra.doki.config

import com.core.glcore.util.FileUtil
import com.core.glcore.util.JsonUtil
import com.talvetra.doki.media.constant.MakeupStyle
import com.talvetra.doki.media.constant.MediaConstants
import com.talvetra.doki.media.entity.MakeMetaData
import com.talvetra.doki.media.entity.MakeUp
import com.talvetra.doki.media.entity.MakeupLayer
import java.io.File

class MakeupConfig : IMakeupConfig {

    private val makeup = MakeUp()

    override fun setMakeup(sourcePath: String) {
        val folderFile = File(sourcePath)
        val folderNames = mutableListOf<String>()
        // listFiles() returns null when sourcePath is not a readable directory, and this line then
        // throws.
        folderFile.listFiles().forEach { child ->
            if (child != null && child.isDirectory && child.name != "__MACOSX") {
                folderNames.add(child.name)
            }
        }

        val layers = mutableListOf<MakeupLayer>()
        // Layer order follows listFiles(), which does not guarantee any particular ordering.
        for (i in 0 until folderNames.size) {
            val layerPath = folderFile.absolutePath + File.separator + folderNames[i] + File.separator
            val layer = buildMakeupLayer(folderNames[i], layerPath)
            layers.add(layer)
        }
        // The old layers are replaced only after every layer is built, so a failing metadata.json
        // parse leaves the previous makeup in place.
        makeup.layersList.clear()
        // The eye-sparkle layer builds no program group (EyeSparkleFilter reads it from layers):
        // in layersList it would never match the makeup filter's program cache and rebuild every frame.
        makeup.layersList.addAll(layers.filter { it.metaData?.type != MakeupStyle.MAKEUP_TYPE_EYE_SPARKLE })
        // The filters look layers up by their metadata type and read each layer's level.
        makeup.layers.clear()
        layers.forEach { layer -> layer.metaData?.type?.let { layer.value = makeup.value; makeup.layers[it] = layer } }
    }

    private fun buildMakeupLayer(name: String, path: String): MakeupLayer {
        val makeupLayer = MakeupLayer()
        // The folder path, not the name: the makeup filter rebuilds only for ids it has not built,
        // so a new makeup folder whose layer folders have the same names must still differ.
        makeupLayer.id = path
        makeupLayer.path = path
        // Each layer folder must contain a metadata.json file.
        val config = File(path, MediaConstants.META_DATA_NAME)
        val metaData: MakeMetaData = JsonUtil.getInstance().fromJson(FileUtil.readString(config), MakeMetaData::class.java)
        makeupLayer.metaData = metaData
        // Every layer gets the same fixed cap of 0.5.
        makeupLayer.maxValue = 0.5f
        return makeupLayer
    }

    override fun setMakeupIntensity(intensity: Float) {
        makeup.value = intensity
        makeup.layers.values.forEach { it.value = intensity }
    }

    override fun clearMakeup() {
        makeup.layersList.clear()
        makeup.layers.clear()
        // Clearing also resets the intensity, while setMakeup keeps the previous intensity.
        makeup.value = 0f
    }

    override fun getMakeup(): MakeUp {
        return makeup
    }
}
