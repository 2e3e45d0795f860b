/*
 * Runs a manual update check. show sends one GET, and the handler classifies the JSON reply. Then
 * either showNewVersion builds a download dialog or a toast reports the result, with getInstalled
 * supplying the installed version for the comparison.
 */
package com.calretor.attendance.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.calretor.attendance.AsyncHttpHelper;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * The update check. A user-initiated check (mode 1) asks the backend for the newest version and
 * compares its code with the installed versionCode: a newer one is offered in a dialog whose
 * button opens its download address; otherwise a toast says this is the latest, or that the
 * check failed.
 */
public class VersionUpdater {
    /** The check started by the user from Settings; it always shows its result. */
    private static final int MODE_MANUAL = 1;
    /**
     * Used for dialogs, toasts, starting the download view and looking up the installed package.
     */
    private Activity activity;

    public VersionUpdater(Activity activity) {
        this.activity = activity;
    }

    public void show(int mode) {
        // Any other mode returns before a request is sent.
        if (mode != MODE_MANUAL) {
            return;
        }
        AsyncHttpHelper.get("https://www.attendance.example/version/getlatest", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                JSONObject latest = response.optJSONObject("Data");
                // IsError set to true and a missing Data object both count as a failed check.
                if (response.optBoolean("IsError") || latest == null) {
                    ToastUtil.show(activity, "检查更新失败");
                } else if (latest.optInt("VersionCode") > getInstalled().versionCode) {
                    showNewVersion(latest);
                } else {
                    String versionName = getInstalled().versionName;
                    // versionName may be null, in which case the version suffix is left out.
                    ToastUtil.show(activity, versionName == null ? "当前已是最新版本"
                            : "当前已是最新版本（v" + versionName + "）");
                }
            }

            // This overload handles a failure whose body parsed as JSON; the next one handles a
            // plain-text body. Both show the same toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show(activity, "检查更新失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                ToastUtil.show(activity, "检查更新失败");
            }
        });
    }

    private void showNewVersion(final JSONObject latest) {
        new AlertDialog.Builder(activity)
                .setTitle("发现新版本（v" + latest.optString("VersionName") + "）")
                .setMessage(latest.optString("Notes"))
                .setPositiveButton("下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // optString gives "" for a missing DownloadUrl, which is still parsed and
                        // passed to ACTION_VIEW.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(latest.optString("DownloadUrl"))));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private PackageInfo getInstalled() {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Only the app's own package name is looked up, so the checked exception is rethrown
            // unchecked rather than handled.
            throw new IllegalStateException(e);
        }
    }
}
