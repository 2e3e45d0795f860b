/*
 * Lets a signed-in user change their password: onClick checks the three fields in turn, then posts
 * the current password (passed through PasswordUtil.encrypt), the new one and its confirmation to
 * the reset endpoint with the stored access token, showing a spinner meanwhile. When the server
 * accepts, the success callback stops push delivery, opens LoginActivity and closes the activities
 * AppManager tracks. The spinner field is shared between showProgressDialog and both HTTP
 * callbacks, which dismiss it when the reply arrives.
 */
package com.calretor.attendance;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretor.attendance.util.AppManager;
import com.calretor.attendance.util.PasswordUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xiaomi.mipush.sdk.MiPushClient;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class ResetPwdActivity extends BaseActivity implements View.OnClickListener{

    /**
     * Holds this activity, set in onCreate; the anonymous HTTP handlers use it for toasts and
     * intents because inside them "this" is the handler.
     */
    private Context activityContext;
    private ImageView ivBack;
    private TextView tvTitle;

    private EditText etCurrentPwd;//旧密码
    private EditText etNewPwd;//新密码
    private EditText etConfirmPwd;//确认密码
    private Button btnOk;//确认修改按钮

    /**
     * Created afresh on each submit by showProgressDialog; the HTTP callbacks dismiss it only
     * while the activity is not finishing.
     */
    private ProgressDialog progressDialog;//进度条提示框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpwd);
        activityContext = this;
        initViews();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("修改密码");
        etCurrentPwd = (EditText) findViewById(R.id.et_currentPwd);
        etNewPwd = (EditText) findViewById(R.id.et_Pwd);
        etConfirmPwd = (EditText) findViewById(R.id.et_ConfirmPwd);
        btnOk = (Button) findViewById(R.id.btn_ok);
        ivBack.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    /**
     * 显示进度条提示框
     */
    private void showProgressDialog(){
        progressDialog = new ProgressDialog(this.activityContext, ProgressDialog.THEME_HOLO_LIGHT);
        // Touching outside cannot close the spinner; a back-key cancel reaches the listener below,
        // which dismisses it if it is still on screen.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("修改中...");
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        progressDialog.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.btn_ok:
                // Checks run in this order and the first that fails shows its toast and returns,
                // so no request is sent until all five pass.
                if (TextUtils.isEmpty(etCurrentPwd.getText().toString())) {
                    ToastUtil.show(this.activityContext, "请输入当前密码！");
                    return;
                }
                if (TextUtils.isEmpty(etNewPwd.getText().toString())) {
                    ToastUtil.show(this.activityContext, "请输入新密码");
                    return;
                }
                // Accepts new passwords of 6 to 16 characters inclusive: length 5 or 17 is
                // rejected, 6 and 16 pass. Only the new field is measured; the confirm field must
                // then equal it exactly.
                if (etNewPwd.getText().toString().length() < 6 || etNewPwd.getText().toString().length() > 16) {
                    ToastUtil.show(this.activityContext, "密码长度必须大于6小于16个字符");
                    return;
                }

                if (TextUtils.isEmpty(etConfirmPwd.getText().toString())) {
                    ToastUtil.show(this.activityContext, "请输入确认密码");
                    return;
                }
                if (!etConfirmPwd.getText().toString().equals(etNewPwd.getText().toString())) {
                    ToastUtil.show(this.activityContext, "新密码和确认密码不一致！");
                    return;
                }
                //提交修改密码请求到服务器
                RequestParams params = new RequestParams();
                params.put("accesstoken", TokenUtil.getAccessToken(this.activityContext));
                params.put("CurrentPassword", PasswordUtil.encrypt(etCurrentPwd.getText().toString()));
                params.put("NewPassword", etNewPwd.getText().toString());
                params.put("ConfirmPassword", etConfirmPwd.getText().toString());

                // Shown only after validation, so a rejected form never leaves a spinner up.
                showProgressDialog();

                AsyncHttpHelper.sendPost("https://www.attendance.example/member/resetpassword", params, new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                        super.onSuccess(i, headers, jsonObject);
                        // Skipped once the activity is finishing, when the dialog's window may
                        // already be gone.
                        if (!isFinishing() && progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // A successful HTTP reply can still carry a refusal: IsError true means
                        // the change was rejected, and Msg is shown as sent by the server while
                        // the user stays on this screen.
                        if (jsonObject.optBoolean("IsError")) {
                            String message = jsonObject.optString("Msg");
                            ToastUtil.show(activityContext, message);
                        } else {
                            //取消推送
                            String vendor = Build.MANUFACTURER;//获取手机品牌
                            // MANUFACTURER is lowered before the match, so "Xiaomi" or "XIAOMI"
                            // both unregister the MiPush client; PushManager's service is stopped
                            // on every device.
                            if (vendor != null && vendor.toLowerCase().contains("xiaomi")) {
                                MiPushClient.unregisterPush(activityContext);
                            }
                            PushManager.getInstance().stopService(activityContext);

                            ToastUtil.show(activityContext, "密码修改成功");
                            //跳转到登录界面
                            Intent intent = new Intent(activityContext, LoginActivity.class);
                            startActivity(intent);

                            //从栈中移除当前界面
                            Activity activity = AppManager.getInstance().currentActivity();
                            if (activity != null) {
                                AppManager.activityStack.remove(activity);
                            }
                            //关闭主界面
                            activity = AppManager.getActivity(MainActivity.class);
                            if (activity != null && !activity.isFinishing()) {
                                activity.finish();
                            }
                            AppManager.getInstance().finishAllActivity();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                        // Transport or HTTP errors end here: the spinner closes and a fixed retry
                        // toast is shown instead of any server text.
                        super.onFailure(i, headers, s, throwable);
                        if (!isFinishing() && progressDialog != null){
                            progressDialog.dismiss();
                        }
                        ToastUtil.show(activityContext, "密码修改失败，请重试");
                    }
                });
                break;
        }
    }
}
