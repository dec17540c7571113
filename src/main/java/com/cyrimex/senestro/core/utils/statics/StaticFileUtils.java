/*
 * Static helpers for copying, counting, creating, deleting and reading files by path. Checks go
 * through isDirectory, isExist and isFile, so a null path reads as missing instead of throwing.
 * Failures in creating or deleting are not reported back.
 */
package com.cyrimex.senestro.core.utils.statics;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * File helpers on plain paths. A null path is treated as a missing file.
 */
public class StaticFileUtils {

    /**
     * Copies the content behind uri to path. Throws when the content can't be opened or written.
     */
    public static void copyFile(Context context, Uri uri, String path) throws IOException {
        // Both streams are closed when the copy ends or throws, the output first.
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(path)) {
            if (in == null) {
                throw new IOException("Unable to open " + uri);
            }
            byte[] buffer = new byte[8192];
            int read;
            // Copies until read returns -1 at the end of the content.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Counts the files in a directory, only those with one of the extensions unless that is null,
     * and those in its sub-directories too when recursive.
     */
    public static int countFilesInDir(String path, ArrayList<String> extensions, boolean recursive) {
        // A path that is not a directory, or one whose listing fails, gives 0.
        File[] files = isDirectory(path) ? new File(path).listFiles() : null;
        int count = 0;
        if (files != null) {
            for (File file : files) {
                // A sub-directory itself is never counted; its files are counted only when
                // recursive.
                if (file.isDirectory()) {
                    if (recursive) count += countFilesInDir(file.getAbsolutePath(), extensions, true);
                } else if (extensions == null || extensions.contains(StaticMiscUtils.getFileExtension(file.getName()))) {
                    // Counted only when extensions is null or holds the exact extension: with
                    // ["mp4"], "a.MP4" is not counted.
                    count++;
                }
            }
        }
        return count;
    }

    public static void createDirectory(String path) {
        if (!isExist(path)) {
            // mkdirs also creates missing parent directories. Its result is ignored, so a failure
            // passes silently.
            new File(path).mkdirs();
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static void delete(String path) {
        if (path == null) return;
        File file = new File(path);
        // listFiles returns null for a plain file, so files go straight to delete. A directory's
        // children are deleted first because File.delete only removes an empty directory.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child.getAbsolutePath());
            }
        }
        file.delete();
    }

    /**
     * The file as UTF-8 text, or "" when it can't be read.
     */
    public static String getFileContent(String path) {
        try {
            // Reads the whole file into memory at once.
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            e.printStackTrace();
            return "";
        }
    }

    public static boolean isDirectory(String path) {
        return path != null && new File(path).isDirectory();
    }

    public static boolean isExist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean isFile(String path) {
        return path != null && new File(path).isFile();
    }

    public static String readableFilesize(long size) {
        return StaticMiscUtils.readableSize(size);
    }
}
