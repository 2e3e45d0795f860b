/*
 * Base activity for screens that need location. On its first onResume it asks at runtime for
 * whichever of the fine and coarse location permissions are not yet granted. When that request
 * returns with any refusal, it shows a toast pointing the user to settings. Subclasses inherit
 * both steps.
 */
package com.calretor.attendance;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.calretor.attendance.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 定位前检查并申请定位权限（Android 6.0 起需运行时申请）
 */
public class CheckPermissionsActivity extends BaseActivity {

    private static final int PERMISSION_REQUEST_CODE = 0;
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    // 只申请一次，拒绝后 onResume 不再反复弹出
    private boolean needCheck = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (needCheck) {
            needCheck = false;
            // Only the missing permissions are requested, so when both are already granted no
            // system dialog appears.
            List<String> missing = new ArrayList<>();
            for (String permission : LOCATION_PERMISSIONS) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), PERMISSION_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // One denied entry is enough, and the return keeps the toast to a single showing even
            // when both are refused. An empty grantResults shows nothing.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    ToastUtil.show(this, "未获得定位权限，无法获取位置，请在设置中开启");
                    return;
                }
            }
        }
    }
}
