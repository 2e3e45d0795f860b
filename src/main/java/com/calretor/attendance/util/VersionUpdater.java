package com.calretor.attendance.util;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * The update check. There is no update server, so the installed version is always the latest;
 * a user-initiated check (mode 1) says so.
 */
public class VersionUpdater {
    /** The check started by the user from Settings; it always shows its result. */
    private static final int MODE_MANUAL = 1;
    private Activity activity;

    public VersionUpdater(Activity activity) {
        this.activity = activity;
    }

    public void show(int mode) {
        if (mode == MODE_MANUAL) {
            String versionName = getVersionName();
            ToastUtil.show(activity, versionName.length() == 0 ? "当前已是最新版本"
                    : "当前已是最新版本（v" + versionName + "）");
        }
    }

    private String getVersionName() {
        try {
            String name = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
