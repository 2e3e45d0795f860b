/*
 * Full-screen image viewer. It reads a "url" extra from the launching intent and shows that image
 * in a PhotoView through the shared ImageLoader with the application's default display options. A
 * missing or empty url shows the bundled default icon instead. Any tap, on the picture or outside
 * it, closes the screen.
 */
package com.calretor.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.calretor.attendance.photoview.PhotoView;
import com.calretor.attendance.photoview.TapListeners;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ShowImageActivity extends BaseActivity {
    private PhotoView imageView;
    /**
     * Both fields are set when the object is created, so they are ready before onCreate runs.
     */
    private DisplayImageOptions displayOptions = DFApplication.defaultDisplayOptions();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);
        imageView = (PhotoView) findViewById(R.id.iv_img);
        Intent intent = getIntent();
        // With no intent, neither branch runs and the view keeps its layout content.
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if (TextUtils.isEmpty(url)) {
                imageView.setImageResource(R.drawable.default_icon);
            } else {
                // Loading is asynchronous and no listener is passed, so load failures are left to
                // the display options.
                imageLoader.displayImage(url, imageView, displayOptions, null);
            }
        }

        // Two listeners cover taps inside and outside the image bounds, and both simply finish.
        imageView.setOnViewTapListener(new TapListeners.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });
        imageView.setOnPhotoTapListener(new TapListeners.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                finish();
            }
        });
    }
}
