/*
 * Finds the folder that holds internal resources and caches it: an "internal" subfolder of the
 * first external files directory, created on demand with a .nomedia marker file inside. If
 * setInternalHome has already set a folder, getInternalResourceHome uses that folder instead of
 * building the default one.
 */
package com.talvetra.doki.config

import android.content.Context
import android.support.v4.content.ContextCompat

import java.io.File

object DokiConfigs {
    private var internalHome: File? = null

    fun getInternalHome(): File? {
        return internalHome
    }

    fun setInternalHome(internalHome: File?) {
        DokiConfigs.internalHome = internalHome
    }

    fun getResourceFile(context: Context): File {
        var file: File? = null
        val dirs = ContextCompat.getExternalFilesDirs(context, null)
        // Takes the first entry of the external files dirs and falls back to getExternalFilesDir
        // when that entry is null; the !! throws if both are null.
        file = dirs[0]
        if (file == null) {
            file = context.getExternalFilesDir(null)
        }
        return file!!
    }

    fun getInternalResourceHome(context: Context): File {
        if (internalHome == null) {
            internalHome = File(getResourceFile(context), "internal")
        }

        if (!internalHome!!.exists() || !internalHome!!.exists()) {
            internalHome!!.mkdirs()
        }

        val nomediaFile = File(internalHome, ".nomedia")
        if (!nomediaFile.exists()) {
            // A failure to create the marker is ignored, and the folder is still returned.
            try {
                nomediaFile.createNewFile()
            } catch (e: Exception) {
            }

        }
        return internalHome!!
    }

}
