/*
 * Sets up a FragmentActivity that registers with AppManager from onCreate to onDestroy and, on
 * KitKat and newer, makes the status bar translucent and tints it with the red_d2 colour. No
 * layout is set here; setContentView only passes the call to the superclass.
 */
package com.calretor.attendance;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.calretor.attendance.util.AppManager;
import com.calretor.attendance.util.StatusBarUtil;

public class RedPackageActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeActivity in onDestroy, so AppManager holds this activity only while it
        // exists.
        AppManager.getInstance().addActivity(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            setTranslucentStatus(true);
            StatusBarUtil statusBarUtil = new StatusBarUtil(this);
            statusBarUtil.setTintEnabled(true);
            statusBarUtil.setStatusBarColor(R.color.red_d2);
        }
    }

    /**
     * Sets or clears only the translucent-status bit in the window flags, leaving other flags as
     * they are. The change takes effect when the attributes are written back.
     */
    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getInstance().removeActivity(this);
    }
}
