/*
 * Turns touches into tap callbacks. Every touch goes to a GestureDetector, and a completed single
 * tap reaches dispatchTap. dispatchTap tests the point against the rectangle the drawable
 * currently fills. Inside it, with a photo listener set, the point becomes fractions of that
 * rectangle; otherwise the raw view coordinates go to the view listener. Keyboard and
 * accessibility clicks enter the same path through performClick.
 */
package com.calretor.attendance.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView for a full-screen photo, fitted to the view. A tap on the shown photo calls
 * onPhotoTap, a tap elsewhere in the view calls onViewTap.
 */
public class PhotoView extends ImageView {
    private TapListeners.OnViewTapListener viewTapListener;
    private TapListeners.OnPhotoTapListener photoTapListener;
    private GestureDetector gestureDetector;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown claims the gesture; without that the detector would
                // not receive the rest of the touch sequence and onSingleTapUp would never fire.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                dispatchTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setOnViewTapListener(TapListeners.OnViewTapListener listener) {
        viewTapListener = listener;
    }

    public void setOnPhotoTapListener(TapListeners.OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // super.onTouchEvent is not called, so touches do not trigger a plain OnClickListener on
        // this view; only the tap listeners respond.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * A click without a touch position (accessibility, keyboard) counts as a tap at the centre.
     */
    @Override
    public boolean performClick() {
        super.performClick();
        dispatchTap(getWidth() / 2f, getHeight() / 2f);
        return true;
    }

    private void dispatchTap(float x, float y) {
        RectF bounds = getDisplayRect();
        if (bounds != null && bounds.contains(x, y)) {
            if (photoTapListener != null) {
                // Example: with bounds from left 100 to right 500, a tap at x 300 gives (300 -
                // 100) / 400 = 0.5 across.
                photoTapListener.onPhotoTap(this, (x - bounds.left) / bounds.width(),
                        (y - bounds.top) / bounds.height());
                return;
            }
        }
        // Also reached for a tap on the photo when no photo listener is set, so the view listener
        // then gets that tap.
        if (viewTapListener != null) {
            viewTapListener.onViewTap(this, x, y);
        }
    }

    /**
     * Where the drawable is shown, in view coordinates; null when there is none.
     */
    private RectF getDisplayRect() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return null;
        }
        RectF rect;
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The image matrix holds the scale type's scaling and offset within the content area,
            // so padding is added afterwards to reach view coordinates.
            getImageMatrix().mapRect(rect);
            rect.offset(getPaddingLeft(), getPaddingTop());
        } else {
            rect = new RectF(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        }
        if (rect.width() <= 0 || rect.height() <= 0) {
            return null;
        }
        return rect;
    }
}
