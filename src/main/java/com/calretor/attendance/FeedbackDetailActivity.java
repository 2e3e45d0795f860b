/*
 * Shows one feedback topic. The "title" extra goes into a TextView, and the "content" extra is
 * rendered as HTML in a WebView; the back button finishes the screen.
 */
package com.calretor.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 意见反馈详情Activity
 */
public class FeedbackDetailActivity extends BaseActivity {

    private ImageView ivBack;
    private TextView tvTitle;
    private TextView tvFeedTitle;

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback_detail);
        initViews();

        Intent intent = getIntent();
        if (intent != null) {
            String title = intent.getStringExtra("title");
            String content = intent.getStringExtra("content");

            // An empty or missing title leaves the layout's default text in place.
            if (!TextUtils.isEmpty(title)) {
                tvFeedTitle.setText(title);
            }
            webView.setScrollContainer(false);
            // Content is loaded as UTF-8 HTML with no base URL, so relative links and images have
            // nothing to resolve against.
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("详情");
        tvFeedTitle = (TextView) findViewById(R.id.tv_feed_title);
        webView = (WebView) findViewById(R.id.webView);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
