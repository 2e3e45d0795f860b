/*
 * Resets a forgotten password in three server steps tied together by vid. loadCheckCode fetches an
 * image captcha and its vid. "Get code" checks the captcha text and phone number, starts a
 * 60-second lockout on the button and asks the server to send a verification code. "OK" validates
 * every field, encrypts both passwords and posts the reset; on success it stops push services and
 * opens LoginActivity. The timer ticks on its own thread and posts messages to the handler, which
 * updates the button and countdown on the main thread.
 */
package com.calretor.attendance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretor.attendance.util.BitmapUtil;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.PasswordUtil;
import com.calretor.attendance.util.PhoneUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.xiaomi.mipush.sdk.MiPushClient;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ForgetPwdActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private ImageView ivBack, ivCheckCode, ivCheckCodeRefresh;
    private Button btnGetCode, btnOk;
    private TextView tvTitle;
    private EditText etCheckCode, etMobile,
            etVerifyCode, etPwd, etConfirmPwd;

    /**
     * An id returned with each captcha and sent with both the verify-code and reset requests. It
     * is empty until a captcha loads and is replaced on every refresh.
     */
    private String vid;
    /**
     * Created in onCreate, so startCountdown and onDestroy can always call cancel on it.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgetpwd);
        context = this;
        timer = new Timer();
        initViews();
        loadCheckCode();
    }

    /**
     * 刷新校验码
     */
    private void loadCheckCode() {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.sendPost("https://www.service.example/account/getcode", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A Code that fails to decode leaves the previous captcha image on screen.
                vid = response.optString("Vid");
                String data64 = response.optString("Code");//data64是个base_64位的图片数据
                Bitmap bitmap = BitmapUtil.base64ToBitmap(data64);
                if (bitmap != null) {
                    ivCheckCode.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("AppLog", " statusCode===" + statusCode);
                LogUtil.log("AppLog", " responseString===" + responseString);
            }
        });
    }

    /**
     * 发送验证码
     */
    private void sendVerifyCode() {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        params.put("sndTo", etMobile.getText().toString());
        params.put("validateCode", etCheckCode.getText().toString());
        params.put("vid", vid);
        params.put("type", 1);

        // The lockout starts before the request is sent, so the button stays disabled while it is
        // in flight. Only an IsError reply unlocks it early.
        startCountdown();
        btnGetCode.setEnabled(false);
        btnGetCode.setTextColor(Color.parseColor("#333333"));
        btnGetCode.setBackgroundColor(Color.parseColor("#aaaaaa"));
        AsyncHttpHelper.sendPost("https://www.service.example/account/GetVerifyCode", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                    // Cancelling stops the ticks, and the next startCountdown resets countdown to
                    // 60.
                    timer.cancel();
                    btnGetCode.setEnabled(true);
                    btnGetCode.setText("重新获取");
                    btnGetCode.setTextColor(Color.parseColor("#ffffff"));
                    btnGetCode.setBackgroundResource(R.drawable.btn_register_bg);
                }
            }

            // A transport failure is only logged, so the button stays locked until the countdown
            // ends.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("AppLog", " statusCode===" + statusCode);
                LogUtil.log("AppLog", " responseString===" + responseString);
            }
        });
    }

    private void startCountdown() {
        // A cancelled java.util.Timer cannot schedule again, so a fresh one replaces it on every
        // countdown.
        timer.cancel();
        timer = new Timer();
        countdown = 60;
        // The first tick fires immediately and then every 1000 ms. The task runs on the timer's
        // thread, so it only posts a message for the main thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }, 0, 1000);
    }

    /**
     * Set in startCountdown and decremented in the handler, both on the main thread.
     */
    int countdown = 60;
    /**
     * Example: ticks at 0 s through 59 s show 60 down to 1, each decrementing the count. The tick
     * at 60 s finds 0, cancels the timer and re-enables the button.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (countdown <= 0) {
                        timer.cancel();
                        btnGetCode.setEnabled(true);
                        btnGetCode.setText("重新获取");
                        btnGetCode.setTextColor(Color.parseColor("#ffffff"));
                        btnGetCode.setBackgroundResource(R.drawable.btn_register_bg);
                        break;
                    }
                    btnGetCode.setText(countdown + "秒后重新获取");
                    countdown--;
                    break;
            }
        }
    };

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("忘记密码");
        ivCheckCode = (ImageView) findViewById(R.id.iv_CheckCode);
        ivCheckCodeRefresh = (ImageView) findViewById(R.id.iv_CheckCode_refresh);
        etCheckCode = (EditText) findViewById(R.id.et_CheckCode);
        etMobile = (EditText) findViewById(R.id.et_Mobile);
        etVerifyCode = (EditText) findViewById(R.id.et_VerifyCode);
        etPwd = (EditText) findViewById(R.id.et_Pwd);
        etConfirmPwd = (EditText) findViewById(R.id.et_ConfirmPwd);

        btnGetCode = (Button) findViewById(R.id.btn_getCode);
        btnOk = (Button) findViewById(R.id.btn_ok);

        ivBack.setOnClickListener(this);
        ivCheckCode.setOnClickListener(this);
        ivCheckCodeRefresh.setOnClickListener(this);
        btnGetCode.setOnClickListener(this);
        btnOk.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // Both the captcha image and the refresh icon fetch a new captcha, which also replaces
            // vid.
            case R.id.iv_CheckCode:
                loadCheckCode();
                break;
            case R.id.iv_CheckCode_refresh:
                loadCheckCode();
                break;
            case R.id.btn_getCode:
                //发送验证码
                if (TextUtils.isEmpty(vid) || TextUtils.isEmpty(etCheckCode.getText().toString())) {
                    ToastUtil.show(context, "请输入校验码");
                    return;
                }
                // The checks run in order and return at the first failure, so only one toast is
                // shown at a time.
                if (TextUtils.isEmpty(etMobile.getText().toString())) {
                    ToastUtil.show(context, "请输入手机号码");
                    return;
                }
                if (!PhoneUtil.isMobileNumber(etMobile.getText().toString())) {
                    ToastUtil.show(context, "您输入的不是有效的手机号");
                    return;
                }
                sendVerifyCode();
                break;
            case R.id.btn_ok:
                // Only vid is checked here; the captcha text is not part of the reset request.
                if (TextUtils.isEmpty(vid)) {
                    ToastUtil.show(context, "请输入校验码");
                    return;
                }
                if (TextUtils.isEmpty(etMobile.getText().toString())) {
                    ToastUtil.show(context, "请输入手机号码");
                    return;
                }
                if (!PhoneUtil.isMobileNumber(etMobile.getText().toString())) {
                    ToastUtil.show(context, "您输入的不是有效的手机号");
                    return;
                }
                if (TextUtils.isEmpty(etVerifyCode.getText().toString())) {
                    ToastUtil.show(context, "请输入验证码");
                    return;
                }
                if (TextUtils.isEmpty(etPwd.getText().toString())) {
                    ToastUtil.show(context, "请输入新密码");
                    return;
                }
                // Accepts 6 to 16 characters inclusive; for example, 5 is rejected and 16 is
                // accepted.
                if (etPwd.getText().toString().length() < 6 || etPwd.getText().toString().length() > 16) {
                    ToastUtil.show(context, "密码长度必须大于6小于16个字符");
                    return;
                }
                if (TextUtils.isEmpty(etConfirmPwd.getText().toString())) {
                    ToastUtil.show(context, "请输入确认密码");
                    return;
                }
                if (!etConfirmPwd.getText().toString().equals(etPwd.getText().toString())) {
                    ToastUtil.show(context, "密码和确认密码不一致，请修改");
                    return;
                }
                RequestParams params = new RequestParams();
                params.put("accesstoken", TokenUtil.getAccessToken(context));
                params.put("vid", vid);
                // Each password is encrypted separately, and both are sent.
                params.put("Password", PasswordUtil.encrypt(etPwd.getText().toString()));
                params.put("ConfirmPassword", PasswordUtil.encrypt(etConfirmPwd.getText().toString()));
                params.put("Mobile", etMobile.getText().toString());
                params.put("ValidCode", etVerifyCode.getText().toString());
                AsyncHttpHelper.sendPost("https://www.service.example/account/ResetPwd", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        if (response.optBoolean("IsError")) {
                            String msg = response.optString("Msg");
                            ToastUtil.show(context, msg);
                        } else {
                            // Uses the same manufacturer check as DFApplication, so only devices
                            // that registered MiPush unregister it.
                            if (Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase().contains("xiaomi")) {//小米手机
                                MiPushClient.unregisterPush(context);
                            }
                            PushManager.getInstance().stopService(context);

                            ToastUtil.show(context, "密码重置成功");
                            startActivity(new Intent(context, LoginActivity.class));
                        }
                    }
                });
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further ticks from posting to the handler after the screen is destroyed.
        if (timer != null) {
            timer.cancel();
        }
    }
}
