/*
 * Collects a feedback title and body and posts them, with the user's access token, to the server.
 * submit checks the trimmed fields on the main thread before any request is sent. The async
 * handler then reads the JSON reply: an IsError flag shows the server's Msg, and any other reply
 * closes the screen. Network or parse failures only show a toast and leave the form filled, so the
 * user can send it again.
 */
package com.calretor.attendance;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 添加反馈
 */
public class AddFeedbackActivity extends BaseActivity {

    /**
     * The activity itself, stored so the anonymous click and response handlers can pass it to
     * ToastUtil.
     */
    private Context context;
    private EditText etTitle, etContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_feedback);
        context = this;

        ImageView ivBack = (ImageView) findViewById(R.id.iv_back);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("添加反馈");
        etTitle = (EditText) findViewById(R.id.et_title);
        etContent = (EditText) findViewById(R.id.et_content);
        Button btnOk = (Button) findViewById(R.id.btn_ok);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Both fields are trimmed, so input of only spaces counts as empty and stops here. The title
     * is checked before the content, so only one message shows at a time.
     */
    private void submit() {
        String title = etTitle.getText().toString().trim();
        String content = etContent.getText().toString().trim();
        if (TextUtils.isEmpty(title)) {
            ToastUtil.show(context, "请输入标题");
            return;
        }
        if (TextUtils.isEmpty(content)) {
            ToastUtil.show(context, "请输入内容");
            return;
        }
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        params.put("Title", title);
        params.put("Content", content);
        // JsonHttpResponseHandler calls the JSONObject onFailure when the error body parses as
        // JSON and the String one otherwise, so both are overridden with the same toast.
        AsyncHttpHelper.sendPost("https://www.service.example/topic/create", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // optBoolean gives false when IsError is absent, so a reply without the flag is
                // treated as success.
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    // 返回反馈列表，列表在 onResume 中重新加载
                    ToastUtil.show(context, "提交成功");
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                ToastUtil.show(context, "提交失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                ToastUtil.show(context, "提交失败");
            }
        });
    }
}
