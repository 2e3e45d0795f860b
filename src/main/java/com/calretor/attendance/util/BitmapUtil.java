/*
 * Holds two static decoders. base64ToBitmap strips a data-URI prefix and decodes in one pass.
 * loadBitmap decodes twice: first only the bounds, to pick a sample size, then the pixels at that
 * reduced size. Both report unusable input with null.
 */
package com.calretor.attendance.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

/**
 * Bitmap decoding: the Base64 captcha image and the camera photo.
 */
public class BitmapUtil {

    /**
     * Decodes Base64 image data (an optional "data:image/...;base64," prefix is skipped). Null when
     * the text is empty or not an image.
     */
    public static Bitmap base64ToBitmap(String base64) {
        if (TextUtils.isEmpty(base64)) {
            return null;
        }
        String data = base64;
        int comma = data.indexOf("base64,");
        if (comma >= 0) {
            data = data.substring(comma + "base64,".length());
        }
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Decodes the image file at path, scaled down by a power of two so that its longer side is
     * not much more than the screen's longer side. Null when the file is not an image.
     */
    public static Bitmap loadBitmap(Context context, String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Bounds of zero or less mean decodeFile could not read the file as an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // 1024 applies only when no context is given; otherwise the screen's longer side is used,
        // but never less than 480.
        int maxSide = 1024;
        if (context != null) {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            maxSide = Math.max(Math.max(metrics.widthPixels, metrics.heightPixels), 480);
        }
        int longer = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Example: for a 4000-pixel side on a 1920 screen, 4000/2 = 2000 is at least 1920, so the
        // size doubles to 2. Then 4000/4 = 1000 is below 1920 and the loop stops, so the decoded
        // side is 2000.
        while (longer / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(path, options);
    }
}
