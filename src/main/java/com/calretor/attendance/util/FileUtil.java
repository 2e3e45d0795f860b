/*
 * Provides the file the camera captures into and writes bitmaps as JPEG. getTempImageFile always
 * returns the same file name in one directory, so each capture replaces the previous one.
 */
package com.calretor.attendance.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files for the sign-in photo.
 */
public class FileUtil {

    /**
     * The file the camera writes the photo to, in the app's external pictures directory (the
     * internal files directory when there is no external storage). An old photo is deleted.
     */
    public static File getTempImageFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when external storage is unavailable.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, "sign_capture.jpg");
        // Deleting first means a stale photo is never read as the new capture if the camera writes
        // nothing.
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    /**
     * Writes the bitmap as JPEG to path, replacing the file.
     */
    public static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            // Quality is 90 of 100. The finally block closes the stream even when compress or
            // flush throws.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } finally {
            out.close();
        }
    }
}
