/*
 * Drives account registration for a new team. On start it fetches a captcha image and its id, and
 * the user must answer that captcha before a verification code can be sent to the entered mobile
 * number. The captcha id in vid is shared by the code request and the final register request, so
 * loading a new captcha (by tapping the image or the refresh icon) replaces it for both. Sending a
 * code starts a one-second Timer whose ticks are posted to handler, which counts the button label
 * down from 60 and re-enables the button at zero; a server error stops the timer early.
 * Registration posts the form with both passwords passed through PasswordUtil.encrypt and opens
 * the login screen on success.
 */
package com.calretor.attendance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import com.calretor.attendance.util.PasswordUtil;
import com.calretor.attendance.util.PhoneUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backIcon;
    private TextView titleView;
    private ImageView checkCodeImage, checkCodeRefreshIcon;
    private EditText checkCodeInput;
    private EditText mobileInput;
    private EditText verifyCodeInput;
    private EditText teamNameInput;
    private EditText accountInput, passwordInput, confirmPasswordInput;
    private Button getCodeButton, btnOk;
    /**
     * Set to this activity in onCreate and used by the request callbacks for toasts and token
     * lookup.
     */
    private Context context;
    /**
     * Captcha id from the latest getcode response. It stays null until the first response arrives,
     * and both button branches in onClick refuse to proceed while it is empty.
     */
    private String vid;
    /**
     * Replaced on every countdown start because a cancelled java.util.Timer cannot schedule new
     * tasks; it is also cancelled in onDestroy.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        context = this;
        // Created here so startCountdown and onDestroy always have a timer to cancel. This first
        // instance is cancelled and replaced before any task is scheduled.
        timer = new Timer();
        initViews();
        // Runs after initViews because the callback writes the decoded image into checkCodeImage.
        loadCaptcha();
    }

    private void loadCaptcha() {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.sendPost("https://www.attendance.example/account/getcode", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // optString yields an empty string when Vid is absent, which the checks in onClick
                // treat the same as no captcha.
                vid = response.optString("Vid");
                // Code carries the captcha image as base64. When decoding yields null, the
                // previous image is left in place.
                Bitmap bitmap = BitmapUtil.base64ToBitmap(response.optString("Code"));
                if (bitmap != null) {
                    checkCodeImage.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Seconds left before the send button is re-enabled. startCountdown resets it to 60, and only
     * the handler decrements it, on the thread that created the handler.
     */
    int countdown = 60;
    // 每秒刷新获取验证码按钮上的倒计时
    private Handler handler = new Handler() {
        // Timer ticks arrive here as what == 1 from the Timer's background thread, so the button
        // is updated on the handler's thread. Trace: the first tick (delay 0) shows 60 and leaves
        // 59, the 60th tick shows 1 and leaves 0, and the 61st tick, about 60 s after the start,
        // cancels the timer and restores the enabled, styled button.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (countdown <= 0) {
                        timer.cancel();
                        getCodeButton.setEnabled(true);
                        getCodeButton.setText("重新获取");
                        getCodeButton.setTextColor(Color.parseColor("#ffffff"));
                        getCodeButton.setBackgroundResource(R.drawable.btn_register_bg);
                    } else {
                        getCodeButton.setText(countdown + "秒后重新获取");
                        countdown--;
                    }
                    break;
            }
        }
    };

    /**
     * Sends the captcha answer and its vid with the mobile number so the server can text a
     * verification code. The caller has already checked that all three are filled in.
     */
    private void sendVerifyCode() {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        params.put("sndTo", mobileInput.getText().toString());
        params.put("validateCode", checkCodeInput.getText().toString());
        params.put("vid", vid);

        // The countdown and the disabled, greyed button start before the request returns, so
        // repeated taps cannot send a second code while one is pending.
        startCountdown();
        getCodeButton.setEnabled(false);
        getCodeButton.setTextColor(Color.parseColor("#333333"));
        getCodeButton.setBackgroundColor(Color.parseColor("#aaaaaa"));

        AsyncHttpHelper.sendPost("https://www.attendance.example/account/GetVerifyCode", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Only an IsError response undoes the countdown; a success leaves it running until
                // the handler re-enables the button.
                boolean isError = response.optBoolean("IsError");
                if (isError) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                    // Stops the ticks so the handler cannot overwrite the retry label restored
                    // below.
                    timer.cancel();
                    getCodeButton.setEnabled(true);
                    getCodeButton.setText("重新获取");
                    getCodeButton.setTextColor(Color.parseColor("#ffffff"));
                    getCodeButton.setBackgroundResource(R.drawable.btn_register_bg);
                }
            }
        });
    }

    private void startCountdown() {
        // Stops any countdown already running, so a fresh start never leaves two timers
        // decrementing the same counter.
        timer.cancel();
        timer = new Timer();
        countdown = 60;
        // Fires immediately and then every 1000 ms. The task only posts a message because views
        // may not be touched from the Timer thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    /**
     * Binds the layout's views and routes every clickable one to onClick. It must run before any
     * request callback touches the views.
     */
    private void initViews() {

        backIcon = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("注册");

        checkCodeImage = (ImageView) findViewById(R.id.iv_CheckCode);
        checkCodeRefreshIcon = (ImageView) findViewById(R.id.iv_CheckCode_refresh);
        checkCodeInput = (EditText) findViewById(R.id.et_CheckCode);
        mobileInput = (EditText) findViewById(R.id.et_Mobile);
        verifyCodeInput = (EditText) findViewById(R.id.et_VerifyCode);
        teamNameInput = (EditText) findViewById(R.id.et_TeamName);
        accountInput = (EditText) findViewById(R.id.et_Account);
        passwordInput = (EditText) findViewById(R.id.et_Pwd);
        confirmPasswordInput = (EditText) findViewById(R.id.et_ConfirmPwd);
        getCodeButton = (Button) findViewById(R.id.btn_getCode);

        btnOk = (Button) findViewById(R.id.btn_ok);

        backIcon.setOnClickListener(this);
        checkCodeImage.setOnClickListener(this);
        checkCodeRefreshIcon.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_CheckCode:
                loadCaptcha();
                break;
            case R.id.iv_CheckCode_refresh:
                loadCaptcha();
                break;
            case R.id.btn_getCode:
                // The captcha must be loaded (vid set) and answered before a code may be
                // requested. The mobile checks follow in order, and the first failure shows its
                // toast and stops.
                if (TextUtils.isEmpty(vid) || TextUtils.isEmpty(checkCodeInput.getText().toString())) {
                    ToastUtil.show(context, "请输入校验码");
                    break;
                }
                if (TextUtils.isEmpty(mobileInput.getText().toString())) {
                    ToastUtil.show(context, "请输入手机号码");
                    break;
                }
                if (!PhoneUtil.isMobileNumber(mobileInput.getText().toString())) {
                    ToastUtil.show(context, "您输入的不是有效的手机号");
                    break;
                }
                sendVerifyCode();
                break;
            case R.id.btn_ok:
                // Each check stops at the first failing field and shows its toast; nothing is sent
                // until all of them pass.
                if (TextUtils.isEmpty(vid)) {
                    ToastUtil.show(context, "请输入校验码");
                    break;
                }
                if (TextUtils.isEmpty(mobileInput.getText().toString())) {
                    ToastUtil.show(context, "请输入手机号码");
                    break;
                }
                if (!PhoneUtil.isMobileNumber(mobileInput.getText().toString())) {
                    ToastUtil.show(context, "您输入的不是有效的手机号");
                    break;
                }
                if (TextUtils.isEmpty(verifyCodeInput.getText().toString())) {
                    ToastUtil.show(context, "请输入验证码");
                    break;
                }
                if (TextUtils.isEmpty(teamNameInput.getText().toString())) {
                    ToastUtil.show(context, "请输入企业名称");
                    break;
                }
                if (TextUtils.isEmpty(accountInput.getText().toString())) {
                    ToastUtil.show(context, "请输入管理员账号");
                    break;
                }
                // Accepts lengths 2 through 16 inclusive: a 2-character account passes, while a 1-
                // or 17-character one is rejected.
                if (accountInput.getText().toString().length() < 2 || accountInput.getText().toString().length() > 16) {
                    ToastUtil.show(context, "管理员账号必须是大于2个字小于16个字的");
                    break;
                }
                if (TextUtils.isEmpty(passwordInput.getText().toString())) {
                    ToastUtil.show(context, "请输入管理员密码");
                    break;
                }
                if (TextUtils.isEmpty(confirmPasswordInput.getText().toString())) {
                    ToastUtil.show(context, "请输入确认密码");
                    break;
                }
                // Compared as plain text before either value is encrypted below.
                if (!confirmPasswordInput.getText().toString().equals(passwordInput.getText().toString())) {
                    ToastUtil.show(context, "密码和确认密码不一致，请确认！");
                    break;
                }

                RequestParams params = new RequestParams();
                params.put("accesstoken", TokenUtil.getAccessToken(context));
                // Sends the same vid that the verification-code request used, tying this
                // registration to that captcha.
                params.put("vid", vid);
                params.put("TeamName", teamNameInput.getText().toString());
                params.put("LoginName", accountInput.getText().toString());
                // Both password fields go through PasswordUtil.encrypt before they are added to
                // the request.
                params.put("Password", PasswordUtil.encrypt(passwordInput.getText().toString()));
                params.put("ConfirmPassword", PasswordUtil.encrypt(confirmPasswordInput.getText().toString()));
                params.put("Mobile", mobileInput.getText().toString());
                params.put("ValidCode", verifyCodeInput.getText().toString());

                AsyncHttpHelper.sendPost("https://www.attendance.example/account/Register", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        boolean isError = response.optBoolean("IsError");
                        if (isError) {
                            String msg = response.optString("Msg");
                            ToastUtil.show(context, msg);
                        } else {
                            // On success the login screen is started. On error the server's Msg is
                            // shown and the form keeps its contents.
                            startActivity(new Intent(context, LoginActivity.class));
                        }
                    }
                });

                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops the background timer thread so that no ticks reach the handler after
        // the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
    }
}
