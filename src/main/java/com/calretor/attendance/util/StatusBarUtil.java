/*
 * Colours the status bar area by adding a top-gravity view to the window's decor view, as tall as
 * the system status_bar_height dimension. The view starts hidden, so callers set a colour and then
 * enable it.
 */
package com.calretor.attendance.util;

import android.app.Activity;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Tints a translucent status bar (API 19+): a view of the status bar's height is laid over the top
 * of the window's decor view and given the colour.
 */
public class StatusBarUtil {
    private Activity activity;
    private View tintView;

    public StatusBarUtil(Activity activity) {
        this.activity = activity;
        // Below API 19 no view is created and tintView stays null, so the other methods do
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            tintView = new View(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, getStatusBarHeight());
            params.gravity = Gravity.TOP;
            tintView.setLayoutParams(params);
            tintView.setVisibility(View.GONE);
            // Added as the decor view's last child, so it is drawn over the content at the top.
            decorView.addView(tintView);
        }
    }

    /**
     * Shows or hides the tint view.
     */
    public void setTintEnabled(boolean enabled) {
        if (tintView != null) {
            tintView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the tint from a colour resource id.
     */
    public void setStatusBarColor(int colorResId) {
        if (tintView != null) {
            tintView.setBackgroundColor(activity.getResources().getColor(colorResId));
        }
    }

    private int getStatusBarHeight() {
        int resId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return activity.getResources().getDimensionPixelSize(resId);
        }
        // When the system dimension is missing, the view gets height 0 and shows nothing.
        return 0;
    }
}
