/*
 * Signs the user in and opens the main screen. All clickable views share one onClick that
 * dispatches on view id. login checks the fields and restarts the push service so a device token
 * can be read. It then posts the account, the password run through PasswordUtil.encrypt, and that
 * token. On a success reply the returned LoginInfo is written to preferences and MainActivity
 * replaces this screen. The register and forget links open their screens on top and leave this one
 * on the back stack.
 */
package com.calretor.attendance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calretor.attendance.bean.LoginInfo;
import com.calretor.attendance.util.PasswordUtil;
import com.calretor.attendance.util.PrefUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private Context context;
    private EditText etAccount, etPwd;
    private Button btnOk;
    private TextView tvRegister, tvForget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        initViews();
    }

    private void initViews() {
        etAccount = (EditText) findViewById(R.id.et_Account);
        etPwd = (EditText) findViewById(R.id.et_Pwd);
        btnOk = (Button) findViewById(R.id.btn_ok);
        tvRegister = (TextView) findViewById(R.id.tv_register);
        tvForget = (TextView) findViewById(R.id.tv_forget);

        btnOk.setOnClickListener(this);
        tvRegister.setOnClickListener(this);
        tvForget.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_ok:
                login();
                break;
            case R.id.tv_register:
                startActivity(new Intent(context, RegisterActivity.class));
                break;
            case R.id.tv_forget:
                startActivity(new Intent(context, ForgetPwdActivity.class));
                break;
            default:
                break;
        }
    }

    private void login() {
        String account = etAccount.getText().toString().trim();
        // The password is not trimmed, unlike the account, so leading or trailing spaces are sent
        // as typed, and a password of only spaces still passes the empty check.
        String password = etPwd.getText().toString();
        if (TextUtils.isEmpty(account)) {
            ToastUtil.show(context, "请输入账号");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtil.show(context, "请输入密码");
            return;
        }

        // 退出登录或重置密码时推送服务被停止，这里重新启动，才能拿到设备号
        PushManager.getInstance().initialize(getApplicationContext());
        String deviceToken = TokenUtil.getDeviceToken(context);

        RequestParams params = new RequestParams();
        params.put("LoginName", account);
        params.put("Password", PasswordUtil.encrypt(password));
        params.put("deviceToken", deviceToken);
        AsyncHttpHelper.sendPost("https://www.attendance.example/account/Login", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // A reply with IsError set shows the server's Msg and keeps the user on this
                // screen; a reply without the flag is handled as success.
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    // Data arrives as a JSON string inside the reply; when it cannot be turned
                    // into a LoginInfo and null comes back, the user gets a failure toast and
                    // stays here.
                    LoginInfo info = JSON.parseObject(response.optString("Data"), LoginInfo.class);
                    if (info == null) {
                        ToastUtil.show(context, "登录失败");
                        return;
                    }
                    // 与启动页保存的一致
                    PrefUtil.saveBoolean(context, "IsTeamManager", info.isIsTeamManager());
                    PrefUtil.saveString(context, "membername", info.getMemberName());
                    PrefUtil.saveString(context, "token", info.getToken());
                    PrefUtil.saveBoolean(context, "CanSwitchAccount", info.isDeviceSwitchAccount());

                    // Finishing after the start removes the login screen from the back stack, so
                    // Back from MainActivity does not return here.
                    startActivity(new Intent(context, MainActivity.class));
                    finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Neither failure overload looks at the status code or body, so a server error
                // also reads to the user as a network problem.
                ToastUtil.show(context, "登录失败，请检查网络");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                ToastUtil.show(context, "登录失败，请检查网络");
            }
        });
    }
}
