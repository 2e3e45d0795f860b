/*
 * Groups PhotoView's two tap callbacks as nested interfaces in a holder that cannot be
 * instantiated; each tap goes to one of them, never both.
 */
package com.calretor.attendance.photoview;

import android.view.View;

/**
 * Tap callbacks of PhotoView.
 */
public final class TapListeners {

    private TapListeners() {
    }

    /**
     * A tap outside the photo; x and y are in view pixels.
     */
    public interface OnViewTapListener {
        void onViewTap(View view, float x, float y);
    }

    /**
     * A tap on the photo; x and y are fractions (0 to 1) of the photo's width and height.
     */
    public interface OnPhotoTapListener {
        void onPhotoTap(View view, float x, float y);
    }
}
