/*
 * Base for the app's screens: each activity registers itself with AppManager when created and
 * unregisters when destroyed, and on KitKat or later the status bar is made translucent and
 * tinted.
 */
package com.calretor.attendance;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;

import com.calretor.attendance.util.AppManager;
import com.calretor.attendance.util.StatusBarUtil;

/**
 * 所有Activity的基类
 */
public class BaseActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //添加Activity到堆栈
        AppManager.getInstance().addActivity(this);
        //状态栏透明和间距处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Translucency and the tint are applied together, only on API 19 and above.
            setTranslucentStatus(true);
            StatusBarUtil barUtil = new StatusBarUtil(this);
            barUtil.setTintEnabled(true);
            barUtil.setStatusBarColor(R.color.blue_1b);
        }
    }

    /**
     * Sets or clears only FLAG_TRANSLUCENT_STATUS, keeping the other window flags, and writes the
     * attributes back so the change takes effect.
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
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Pairs with addActivity in onCreate so AppManager only holds activities that are still
        // alive.
        super.onDestroy();
        //从堆栈移除Activity
        AppManager.getInstance().removeActivity(this);
    }
}
