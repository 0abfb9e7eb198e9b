// Stand-in for com.core.glcore.util.FileUtil: file, asset and zip helpers.
package com.core.glcore.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtil {

    public static boolean exist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return path != null && delete(new File(path));
    }

    private static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    // Copies an asset to an absolute path, overwriting it; false if the context is gone or the copy fails.
    public static boolean copyAssertFileToSDcard(WeakReference<Context> context, String assetPath, String destPath) {
        Context ctx = context.get();
        if (ctx == null) {
            return false;
        }
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = ctx.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // The asset's text, or null when it cannot be read.
    public static String readStrFromAssert(Context context, String assetPath) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return readAll(in);
        } catch (IOException e) {
            return null;
        }
    }

    public static String readString(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    public static class ZipUtil {

        // Extracts every entry of the zip into targetDir, creating sub-folders.
        public static void decompress(String zipPath, String targetDir) throws Exception {
            File root = new File(targetDir);
            root.mkdirs();
            try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zipPath))) {
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    File file = new File(root, entry.getName());
                    if (entry.isDirectory()) {
                        file.mkdirs();
                    } else {
                        file.getParentFile().mkdirs();
                        try (OutputStream out = new FileOutputStream(file)) {
                            copy(zip, out);
                        }
                    }
                    zip.closeEntry();
                }
            }
        }
    }
}
