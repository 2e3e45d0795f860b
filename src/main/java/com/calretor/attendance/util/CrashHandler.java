/*
 * Chains onto whatever default uncaught-exception handler existed on first use: the constructor
 * saves it and installs itself, and uncaughtException logs and then passes the throwable on.
 */
package com.calretor.attendance.util;

import android.util.Log;

/**
 * Default uncaught-exception handler: logs the throwable and hands it on to the handler that was
 * installed before (on Android, the one that ends the process).
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static CrashHandler instance;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private CrashHandler() {
        // Read before the install on the next line, so it holds the earlier handler and never this
        // one; passing the throwable on therefore cannot loop back here.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Installs the handler on the first call.
     */
    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "uncaught exception in thread " + thread.getName(), throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            // With no earlier handler the throwable is only printed; nothing here ends the
            // process.
            throwable.printStackTrace();
        }
    }
}
