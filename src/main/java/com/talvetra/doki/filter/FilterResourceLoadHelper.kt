/*
 * Installs the bundled internal resource zip into the internal home and builds paths to files
 * inside it for makeup filters. configInternalResource does nothing when the unpacked folder still
 * matches its recorded snapshot. Otherwise it copies the zip out of assets, unpacks it and records
 * a new snapshot. The loaders only join file names onto the unpacked folder, so their paths point
 * at real files only after a successful install.
 */
package com.talvetra.doki.filter

import android.content.Context

import com.core.glcore.util.FileUtil
import com.core.glcore.util.JsonUtil
import com.talvetra.doki.DokiContextHolder
import com.talvetra.doki.config.DokiConfigs
import com.talvetra.doki.media.constant.InternalResource
import com.talvetra.doki.media.constant.MediaConstants
import com.talvetra.doki.media.entity.MakeMetaData
import com.talvetra.doki.media.entity.MakeupLayer

import java.io.File
import java.lang.ref.WeakReference

object FilterResourceLoadHelper {

    fun configInternalResource(context: Context) {
        val internalHome = DokiConfigs.getInternalResourceHome(context)
        val from = MediaConstants.INTERNAL_NAME + File.separator + MediaConstants.INTERNAL_RESOURCE + ".zip"
        val toFile = internalHome.absolutePath + File.separator + MediaConstants.INTERNAL_RESOURCE + ".zip"
        val target = internalHome.absolutePath + File.separator + MediaConstants.INTERNAL_RESOURCE

        if (DokiResourceManager.simpleCheckInternalResource(context, File(target))) {
            return
        }

        // Removes a zip left from an earlier run before the asset is copied over it.
        if (FileUtil.exist(toFile)) {
            FileUtil.deleteFile(toFile)
        }
        FileUtil.copyAssertFileToSDcard(WeakReference<Context?>(context), from, toFile)

        try {
            // An exception from either step is swallowed. If unpacking fails, recordModify is
            // skipped and no new snapshot or version is written.
            FileUtil.ZipUtil.decompress(toFile, target)
            DokiResourceManager.recordModify(context, File(target))
        } catch (e: Exception) {
        }
    }

    internal fun getInternalResource(): File {
        // Takes its context from DokiContextHolder rather than from a parameter.
        // getInternalResourceHome creates the internal home if it is missing, but not this
        // subfolder.
        return File(DokiConfigs.getInternalResourceHome(DokiContextHolder.getAppContext()), MediaConstants.INTERNAL_RESOURCE)
    }

    fun loadLipStickResource(): List<String> {
        val file = getInternalResource()
        val paths = mutableListOf<String>()
        if (file == null) {
            return paths
        }
        // Paths are built without checking that the files exist.
        paths.add(file.absolutePath + File.separator + InternalResource.LIPS_MASK_137)
        paths.add(file.absolutePath + File.separator + InternalResource.LIPS_MASK_YC_137)
        paths.add(file.absolutePath + File.separator + InternalResource.TOOTH_MASK_137)
        paths.add(file.absolutePath + File.separator + InternalResource.LIPS_HIGHLIGHT_MASK)

        return paths
    }

    fun loadEyesAreaResource(): List<String> {
        val file = getInternalResource()
        val paths = mutableListOf<String>()
        if (file == null) {
            return paths
        }
        // Like the other loaders, this only joins names onto the unpacked folder and does not
        // check that the files exist.
        paths.add(file.absolutePath + File.separator + InternalResource.BLEND_LOOKUP_TABLE)
        paths.add(file.absolutePath + File.separator + InternalResource.BLEND_LOOKUP_TABLE_L)
        return paths
    }

    /**
     * [0] is the pupil mask drawn over each eye quad.
     */
    fun loadPupilResource(): List<String> {
        val file = getInternalResource()
        val paths = mutableListOf<String>()
        paths.add(file.absolutePath + File.separator + InternalResource.PUPIL_LOOKUP_MASK)
        return paths
    }

    /**
     * The pupil mask in face-template space.
     */
    fun loadPupilMaskResource(): String {
        return getInternalResource().absolutePath + File.separator + InternalResource.PUPIL_MASK
    }

    /**
     * Builds the eyelid layer from the internal local_eye_lids folder and its metadata file. Without
     * that file the layer keeps an empty path, which callers treat as "nothing to draw".
     */
    fun loadEyeLidsResource(): MakeupLayer {
        val makeupLayer = MakeupLayer()
        // Only the metadata file's existence is checked before the layer is filled in.
        val folder = File(getInternalResource(), MediaConstants.LOCAL_EYE_LIDS)
        val config = File(folder, MediaConstants.META_DATA_NAME)
        if (!config.exists()) {
            return makeupLayer
        }
        makeupLayer.id = MediaConstants.LOCAL_EYE_LIDS
        // Ends with a separator, so a file name can be appended directly.
        makeupLayer.path = folder.absolutePath + File.separator
        makeupLayer.metaData = JsonUtil.getInstance().fromJson(FileUtil.readString(config), MakeMetaData::class.java)
        return makeupLayer
    }
}
