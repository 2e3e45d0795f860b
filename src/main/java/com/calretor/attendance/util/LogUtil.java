/*
 * Debug logging; String.valueOf logs a null tag or message as "null".
 */
package com.calretor.attendance.util;

import android.util.Log;

/**
 * Debug logging.
 */
public class LogUtil {

    public static void log(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }
}
