/*
 * Settings screen: it shows the app version and opens the about, feedback, log, password, invite
 * and version-check screens. For a logged-in user it also offers logout. Logout runs in a fixed
 * order: a confirm dialog, then a spinner and an asynchronous unbind request that sends the device
 * token, then, once the server answers, local teardown and a jump to login. The progressDialog
 * field is shared between the spinner setup and the request callbacks, which dismiss it. A failed
 * request leaves the session in place and only shows a toast.
 */
package com.calretor.attendance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretor.attendance.bean.MemberInfo;
import com.calretor.attendance.util.AppManager;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.calretor.attendance.util.VersionUpdater;
import com.igexin.sdk.PushManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xiaomi.mipush.sdk.MiPushClient;

import cz.msebera.android.httpclient.Header;


import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleText;
    private TextView versionText;
    private TextView pwdText;
    private TextView aboutUsText;
    private LinearLayout versionLayout;
    private Button logoutButton;
    private Context context;
    private TextView feedbackText;
    private TextView inviteText;
    private TextView rpLogText;
    /**
     * Read once in onCreate. It decides whether the logout button exists for this screen's
     * lifetime.
     */
    private boolean loggedIn;
    /**
     * Created by showLogoutProgress and dismissed by the unbind callbacks. It stays null until the
     * user confirms logout.
     */
    private ProgressDialog progressDialog;


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setting);
        context = this;
        // Login state is sampled only here, so logging in or out elsewhere while this screen stays
        // open does not change the button.
        loggedIn= TokenUtil.isLoggedIn(context);
        initViews();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setText("设置");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        versionText = (TextView) findViewById(R.id.tv_version);
        try {
            // Looks up this package's own PackageInfo by its literal name. If the lookup throws
            // NameNotFoundException, the version text keeps whatever the layout gave it.
            PackageInfo packageInfo = getPackageManager().getPackageInfo("com.calretor.attendance", PackageManager.GET_CONFIGURATIONS);
            String versionName = packageInfo.versionName;
            versionText.setText("V" + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        versionLayout = (LinearLayout) findViewById(R.id.linear_version);
        aboutUsText = (TextView) findViewById(R.id.tv_aboutus);
        feedbackText = (TextView) findViewById(R.id.tv_feedback);
        rpLogText = (TextView) findViewById(R.id.tv_rp_log);
        pwdText = (TextView) findViewById(R.id.tv_pwd);
        inviteText = (TextView) findViewById(R.id.tv_invite);
        logoutButton = (Button) findViewById(R.id.btn_out);

        // Every clickable row routes to this activity's onClick, which dispatches on the view id.
        versionLayout.setOnClickListener(this);
        aboutUsText.setOnClickListener(this);
        feedbackText.setOnClickListener(this);
        rpLogText.setOnClickListener(this);
        pwdText.setOnClickListener(this);
        inviteText.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
        // GONE rather than INVISIBLE, so the layout closes the gap when no user is logged in.
        if(loggedIn){
            logoutButton.setVisibility(View.VISIBLE);
        }else{
            logoutButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linear_version:
                // Version checking is handed entirely to VersionUpdater; the argument is passed
                // through unchanged.
                VersionUpdater updater = new VersionUpdater(this);
                updater.show(1);
                break;
            case R.id.tv_aboutus:
                Intent intent = new Intent(context, AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_feedback:
                Intent feedbackIntent = new Intent(context, FeedbackActivity.class);
                startActivity(feedbackIntent);
                break;
            case R.id.tv_rp_log:
                Intent rpLogIntent= new Intent(context, RpLogsActivity.class);
                startActivity(rpLogIntent);
                break;
            case R.id.tv_pwd:
                Intent pwdIntent= new Intent(context, ResetPwdActivity.class);
                startActivity(pwdIntent);
                break;
            case R.id.tv_invite:
                Intent inviteIntent= new Intent(context, InviteActivity.class);
                startActivity(inviteIntent);
                break;
            // Logout is never immediate: it always goes through the confirm dialog first.
            case R.id.btn_out:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }

    private void showLogoutDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // show() comes before setContentView because AlertDialog installs its own content when it
        // is shown, which would replace a layout set earlier. The three views are then found in
        // the dialog's window, not in the activity.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_cancel_ok);
        TextView messageText = (TextView) window.findViewById(R.id.tv_message);
        TextView cancel = (TextView) window.findViewById(R.id.tv_cancel);
        TextView ok = (TextView) window.findViewById(R.id.tv_ok);

        messageText.setText("退出后您将收不到新消息通知，确定退出？");

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirm dialog closes first, so only the progress spinner is visible while
                // the request runs.
                dialog.cancel();
                logout();
            }
        });
    }

    private void logout() {
        // The spinner appears before the request is sent. All later steps happen in the network
        // callbacks, not in this method.
        showLogoutProgress();
        unbindDevice();
    }

    private void showLogoutProgress() {
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        // Touching outside cannot close the spinner, but the back key can. Cancelling only hides
        // the dialog: the request keeps running, and a success still tears down the session.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在退出...");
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

    /**
     * Runs once the server has answered the unbind (its IsError is not read). The steps clear
     * notifications, finish screens, drop local member data, stop push, and then open login.
     */
    private void clearSessionAndExit() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app has posted, so none stay on the shade after logout.
        manager.cancelAll();

        // The top activity comes off the AppManager stack before finishAllActivity. This
        // activity then calls finish() itself, after it has started LoginActivity.
        Activity topActivity = AppManager.getInstance().currentActivity();
        if (topActivity != null) {
            AppManager.activityStack.remove(topActivity);
        }
        // MainActivity is looked up and finished on its own, and finishAllActivity then clears
        // whatever else is left on the stack.
        Activity mainActivity = AppManager.getActivity(MainActivity.class);
        if (mainActivity != null && !mainActivity.isFinishing()) {
            mainActivity.finish();
        }
        AppManager.getInstance().finishAllActivity();
        // Deletes every MemberInfo row from the LitePal database and nulls the application's
        // in-memory member list, so neither store keeps the old user's members.
        DataSupport.deleteAll(MemberInfo.class);
        DFApplication.getInstance().setMemberList(null);
        String manufacturer = android.os.Build.MANUFACTURER;
        // Manufacturer can be null, and the match ignores case. MiPushClient is unregistered only
        // on matching devices, while the PushManager service below is stopped on every device.
        if (manufacturer != null && manufacturer.toLowerCase().contains("xiaomi")) {
            MiPushClient.unregisterPush(context);
        }
        PushManager.getInstance().stopService(context);
        // The intent is built on the application instance and carries type=1 for LoginActivity.
        // This activity finishes right after starting it, so it is not left behind the login
        // screen.
        Intent loginIntent = new Intent(DFApplication.getInstance(), LoginActivity.class);
        loginIntent.putExtra("type", 1);
        startActivity(loginIntent);
        finish();
    }

    private void unbindDevice(){
        RequestParams params=new RequestParams();
        // Only the device token is sent. No access token is attached to this request.
        params.put("deviceToken",TokenUtil.getDeviceToken(context));
        String url= "https://www.server.example/device/UnRegisterDevice";
        AsyncHttpHelper.sendPost(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("cdh","unbind response=="+response);
                // The isFinishing check avoids dismissing a dialog whose activity is already going
                // away.
                if(!isFinishing()&&progressDialog!=null){
                    progressDialog.dismiss();
                }
                // Teardown follows any successful HTTP response, whatever its body says.
                clearSessionAndExit();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if(!isFinishing()&&progressDialog!=null){
                    progressDialog.dismiss();
                }
                // On failure nothing is cleared: the user stays logged in on this screen and sees
                // a toast.
                ToastUtil.show(context,"退出失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Routes the JSON-body failure into the String overload, so both failure kinds
                // share one path. The (String) cast is needed to select that overload with a null
                // argument.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }

}
