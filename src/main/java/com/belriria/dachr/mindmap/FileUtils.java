/*
 * Small file helpers for export, import and cleanup: they place files in the export cache, delete
 * paths read from records, copy files, convert files to and from Base64 text, and query a content
 * uri's display name.
 */
package com.belriria.dachr.mindmap;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileUtils {
    /**
     * A file in the cache "export" directory, which is created if missing.
     */
    public static File getExportFile(Context context, String fileName) {
        File exportDir = new File(context.getCacheDir(), "export");
        // Only the path is built here. The result of mkdirs is ignored, and the returned file
        // itself is not created.
        exportDir.mkdirs();
        return new File(exportDir, fileName);
    }

    /**
     * A null path, as read from an empty column, deletes nothing.
     */
    public static void deleteFile(String path) {
        if (path != null) {
            // The boolean returned by delete is dropped, so a missing file or a failed delete goes
            // unreported.
            new File(path).delete();
        }
    }

    public static void deleteFiles(Collection<String> paths) {
        for (String path : paths) {
            deleteFile(path);
        }
    }

    /**
     * Deletes a file or a directory with everything in it; a missing file is not an error.
     */
    public static void deleteRecursively(File file) {
        org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    public static void copyFile(File source, File target) throws IOException {
        org.apache.commons.io.FileUtils.copyFile(source, target);
    }

    /**
     * The whole file as one line of Base64 text.
     */
    public static String readFileBase64(File file) throws IOException {
        return Base64.encodeToString(org.apache.commons.io.FileUtils.readFileToByteArray(file), Base64.NO_WRAP);
    }

    public static void writeDecodedFile(File file, String base64) throws IOException {
        // Base64.decode throws IllegalArgumentException for text that is not valid Base64, before
        // anything is written.
        org.apache.commons.io.FileUtils.writeByteArrayToFile(file, Base64.decode(base64, Base64.DEFAULT));
    }

    /**
     * The text after the last dot of the file name, or "" when there is none.
     */
    public static String getFileExtension(String path) {
        // Example: images/photo.png gives png, and archive.tar.gz gives gz.
        return org.apache.commons.io.FilenameUtils.getExtension(path);
    }

    /**
     * The name the content provider shows for the uri, or "" when it gives none.
     */
    public static String getDisplayName(Context context, Uri uri) {
        String name = "";
        // The projection holds only DISPLAY_NAME, so it is column 0 below. A provider that returns
        // no cursor or no rows leaves the name empty.
        Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }
}
