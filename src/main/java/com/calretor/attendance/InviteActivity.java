/*
 * Fetches an invite image for the signed-in user and shows it full screen. onCreate binds the
 * views, opens a spinner dialog and then sends one GET to the team endpoint with the access token.
 * Whichever callback fires closes the dialog and clears the shared progressDialog field. A
 * non-error response carries a Data JSON string whose InviteLink URL is handed to the shared
 * ImageLoader to draw into codeView.
 */
package com.calretor.attendance;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class InviteActivity extends BaseActivity {

    private ImageView backView;
    private ImageView codeView;

    private Context context;

    /**
     * Display options are read once, when the activity is constructed, and reused for the single
     * displayImage call below.
     */
    private DisplayImageOptions displayOptions = DFApplication.defaultDisplayOptions();
    private ImageLoader imageLoader = ImageLoader.getInstance();

    private TextView titleView;

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        context = this;
        initViews();
        // The dialog is created before the request starts, and initViews runs before both, so the
        // callbacks always find codeView bound and a dialog to close.
        showLoadingDialog();
        requestInviteLink();
    }

    private void initViews() {
        backView = (ImageView) findViewById(R.id.iv_back);
        codeView = (ImageView) findViewById(R.id.iv_code);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("邀请二维码");
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void showLoadingDialog() {
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在加载中...");
        // Outside taps are blocked, but the back key still cancels the dialog; the field keeps
        // pointing at it, so the callbacks check isShowing before dismissing again.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        progressDialog.show();
    }

    private void requestInviteLink() {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        params.put("id", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.attendance.example/team/getsingle",
                params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode,
                                             Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        LogUtil.log("cdh", "team res==" + response);
                        // After the dialog is dismissed the field is set to null, so the null
                        // check keeps a second close attempt from failing.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // optBoolean yields false when IsError is absent, so such a response is
                        // handled as a success; on an error only the server's Msg is toasted and
                        // the image is left unchanged.
                        if (response.optBoolean("IsError")) {
                            String msg = response.optString("Msg");
                            ToastUtil.show(context, msg);
                        } else {
                            String data = response.optString("Data");
                            // An empty Data string shows nothing and gives the user no message.
                            if (!TextUtils.isEmpty(data)) {
                                com.alibaba.fastjson.JSONObject json = JSON.parseObject(data);
                                String inviteLink = json.getString("InviteLink");
                                // A null listener is passed, so image load results are not
                                // observed here.
                                imageLoader.displayImage(inviteLink, codeView, displayOptions, null);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Both failure variants only close the dialog; the user sees an empty
                        // image view and no error text.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                           Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                });
    }
}
