/*
 * Shows the about screen: a back arrow that finishes the activity, a fixed title, and a version
 * line built from the app's label and the version name that the package manager reports for this
 * package.
 */
package com.calretor.attendance;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 关于我们
 */
public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        TextView tvVersion = (TextView) findViewById(R.id.tv_version);
        tvTitle.setText("关于我们");
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // When the lookup throws NameNotFoundException, tvVersion keeps whatever text the layout
        // gives it and only a stack trace is printed.
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            String appName = getApplicationInfo().loadLabel(pm).toString();
            // For example, label "Attendance" and versionName "1.2.0" give "Attendance V1.2.0".
            tvVersion.setText(appName + " V" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
