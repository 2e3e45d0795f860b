/*
 * Sends the user from the launch screen to the main screen or the login screen, based on the
 * server's answer for this device. Each onResume reads the device token. While the token is empty,
 * it polls every 500 ms through the shared Handler, then posts the token to the registration
 * check. A success reply stores the manager flag, the member name, the token if one is returned,
 * and the switch-account flag in preferences, then opens the next screen. A failed request is
 * retried every 3 seconds through the same Handler, which onPause clears.
 */
package com.calretor.attendance;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.NetworkUtil;
import com.calretor.attendance.util.PrefUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class SplashActivity extends Activity {
	private Context context;
	private String deviceToken;
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		this.context = this;
		// With no network, only a toast is shown; onResume still starts the token polling and the
		// check.
		if (!NetworkUtil.isNetworkAvailable(context)){
			ToastUtil.show(context, getString(R.string.no_network));
		} else {
			NotificationManager notificationManager =(NotificationManager)getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so returning to this screen starts a new check.
		deviceToken = TokenUtil.getDeviceToken(context);
		LogUtil.log("cdh", "splash deviceToken empty==" + TextUtils.isEmpty(deviceToken));
		if (TextUtils.isEmpty(deviceToken)) {
			retryDeviceToken();
		} else {
			checkDeviceRegistration();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// onResume starts the polling and the check again.
		handler.removeCallbacksAndMessages(null);
	}
	
	// polls every 500 ms until a device token is available
	private void retryDeviceToken() {
		// Each run schedules one check on the main thread; an empty token schedules the next, with
		// no retry limit while the screen is in front.
		handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	deviceToken = TokenUtil.getDeviceToken(context);
            	if (TextUtils.isEmpty(deviceToken)) {
            		retryDeviceToken();
            	} else {
            		checkDeviceRegistration();
            	}
            	
            }
		}, 500);
	}

	private void checkDeviceRegistration() {
		RequestParams params = new RequestParams();
		// With an empty token, no request is sent and no retry is scheduled.
		if (!TextUtils.isEmpty(deviceToken)) {
			params.put("deviceToken", deviceToken);
			AsyncHttpHelper.sendPost("https://www.attendance.example/device/CheckDeviceIsRegistered", params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					LogUtil.log("cdh", "response statusCode==" + statusCode);
					boolean isError = response.optBoolean("IsError");
					// On an error response the splash screen stays open and nothing retries; a failed
					// request is tried again after 3 seconds.
					if (isError) {
						String msg = response.optString("Msg");
						ToastUtil.show(context, msg);
					} else {
						// Data is parsed again with fastjson; missing boolean fields read as
						// false, so CheckResult then leads to the login screen.
						com.alibaba.fastjson.JSONObject resultJSON = com.alibaba.fastjson.JSONObject.parseObject(response.optString("Data"));
						boolean checkResult = resultJSON.getBooleanValue("CheckResult");
						boolean canSwitchAccount = resultJSON.getBooleanValue("CanSwitchAccount");
						boolean isTeamManager = resultJSON.getBooleanValue("IsTeamManager");
						PrefUtil.saveBoolean(context, "IsTeamManager", isTeamManager);
						String memberName = resultJSON.getString("MemberName");
						PrefUtil.saveString(context, "membername", memberName);
						String token = resultJSON.getString("Token");
						// A returned empty token leaves any token saved earlier in place.
						if (!TextUtils.isEmpty(token)) {
							PrefUtil.saveString(context, "token", token);
						}
						PrefUtil.saveBoolean(context, "CanSwitchAccount", canSwitchAccount);
						
						if (checkResult) {
							goToMain();
						} else {
							goToLogin();
						}
					}
					
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
					super.onFailure(statusCode, headers, e, response);
					retryCheckLater();
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					LogUtil.log("cdh", "checkDevice statusCode==" + statusCode);
					LogUtil.log("cdh", "checkDevice responseString==" + responseString);
					retryCheckLater();
				}
				
				
			});
			
		}
		
		
	}
	
	/**
	 * Each failure shows a toast and schedules one new check, with no retry limit.
	 */
	private void retryCheckLater() {
		ToastUtil.show(context, "连接服务器失败，稍后重试");
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				checkDeviceRegistration();
			}
		}, 3000);
	}

	private void goToLogin() {
		// finish removes the launch screen, so pressing back on the next screen does not return to
		// it.
		startActivity(new Intent(context, LoginActivity.class));
		finish();
	}
	
	private void goToMain() {
		startActivity(new Intent(context, MainActivity.class));
		finish();
	}

}
