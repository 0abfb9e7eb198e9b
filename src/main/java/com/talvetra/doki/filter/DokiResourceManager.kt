/*
 * Records and checks a snapshot of an unpacked resource folder so it need not be unpacked again.
 * recordModify writes a JSON file named LM into the folder, stamps the folder with a time and
 * saves the resource version in preferences. simpleCheckInternalResource accepts the folder only
 * if the saved version, the folder, the LM file and every recorded timestamp still match.
 */
package com.talvetra.doki.filter

import android.content.Context
import android.text.TextUtils

import com.core.glcore.util.PreferenceUtil
import com.mm.mmutil.FileUtil

import java.io.File
import java.io.FileFilter

import org.json.JSONObject

object DokiResourceManager {
    private const val resourceVersion = 1
    private const val resourceVersionKey = "DokiResourceVersionKey"

    private const val ltFileName = "LM"
    private const val rootName = "dir"
    private val sDirFilter = FileFilter { pathname -> pathname.isDirectory }

    /**
     * 文本格式： {"dir":timestamps,"dir1":timestamp,"dir2":timestamp}
     */
    @Throws(java.lang.Exception::class)
    fun recordModify(context: Context, dir: File) {
        // Whole seconds: 1234567 ms becomes 1234000. The same value is stored under "dir" and set
        // on the folder, and the check compares the two for equality.
        val now = System.currentTimeMillis() / 1000 * 1000
        val list = dir.listFiles(sDirFilter)

        val jsonObject = JSONObject()
        jsonObject.putOpt(rootName, now)
        // The !! throws if dir cannot be listed, for example when it is not a directory.
        for (f in list!!) {
            if (f == null) {
                continue
            }
            jsonObject.putOpt(f.name, f.lastModified())
        }
        val recorderFile = File(dir, ltFileName)
        if (!recorderFile.exists()) {
            recorderFile.createNewFile()
        }
        FileUtil.writeStr(recorderFile, jsonObject.toString())
        // Stamped after LM is created and written, because adding that file can change the
        // folder's own modified time.
        dir.setLastModified(now)

        // Saved only after the snapshot is written; an exception above skips it.
        PreferenceUtil.getEditor(context).putInt(resourceVersionKey, resourceVersion).commit()
    }

    fun simpleCheckInternalResource(context: Context, targetFile: File): Boolean {
        // Returns -1 when nothing was ever recorded, which never equals resourceVersion.
        val preVersion = PreferenceUtil.getDefault(context).getInt(resourceVersionKey, -1)
        if (preVersion != resourceVersion) {
            return false
        }

        if (! com.core.glcore.util.FileUtil.exist(targetFile.absolutePath)) {
            return false
        }

        var list: Array<File>? = targetFile.listFiles()
        if (list == null || list.isEmpty()) {
            return false
        }
        val lmf = File(targetFile, ltFileName)
        if (!lmf.exists() || lmf.length() <= 0) {
            return false
        }
        try {
            val jsonstr = FileUtil.readStr(lmf)
            if (TextUtils.isEmpty(jsonstr)) {
                return false
            }

            val jo = JSONObject(jsonstr)
            val dirLM = jo.optLong(rootName)
            if (dirLM != targetFile.lastModified()) {
                return false
            }
            // With the root key removed, only subfolder entries remain, so their count must equal
            // the current number of subfolders. For example, root plus two recorded subfolders
            // gives len 2.
            jo.remove(rootName)
            val len = jo.length()
            list = targetFile.listFiles(sDirFilter)
            var dirLen = 0
            if (list != null) {
                dirLen = list.size
            }

            if (dirLen != len) {
                return false
            }

            // A folder with no subfolders, and none recorded, counts as a match.
            if (len == 0 && dirLen == len) {
                return true
            }
            val ks = jo.keys()
            // Every recorded subfolder must still exist as a directory with exactly the recorded
            // modified time.
            while (ks.hasNext()) {
                val k = ks.next()
                val f = File(targetFile, k)
                if (!f.exists() || !f.isDirectory) {
                    return false
                }
                val lm = jo.optLong(k)
                if (lm != f.lastModified()) {
                    return false
                }
            }
        } catch (e: Exception) {
            // Unreadable or malformed JSON counts as a mismatch.
            return false
        }

        return true
    }
}
