package com.calretor.attendance.util;

import android.util.Log;

/**
 * Debug logging; log, debug and d are the same.
 */
public class LogUtil {

    public static void log(String tag, String msg) {
        Log.d(String.valueOf(tag), String.valueOf(msg));
    }

    public static void debug(String tag, String msg) {
        log(tag, msg);
    }

    public static void d(String tag, String msg) {
        log(tag, msg);
    }
}
