/*
 * Drives a sign-in screen. Each time the fragment becomes visible it runs a single-shot AMap
 * location fix. A fix that has an address is posted to the check-config endpoint, whose reply sets
 * whether a face photo is required, the candidate positions and the workday text. The chosen
 * position's coordinates, error scope and outside-scope flag are compared with the fix in
 * updateRangeHint, which gates the sign button. Signing either uploads a thumbnail of the captured
 * photo first or submits at once. A reply carrying a Guid opens a red packet dialog whose button
 * posts a grab request.
 */
package com.calretor.attendance.leave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.calretor.attendance.AsyncHttpHelper;
import com.calretor.attendance.CreateOvertimeActivity;
import com.calretor.attendance.GrabActivity;
import com.calretor.attendance.R;
import com.calretor.attendance.RpDetaiActivity;
import com.calretor.attendance.SelectPositionActivity;
import com.calretor.attendance.SettingActivity;
import com.calretor.attendance.SignPostionsActivity;
import com.calretor.attendance.SignRecordsActivity;
import com.calretor.attendance.bean.SignPositionCorrect;
import com.calretor.attendance.util.DistanceUtil;
import com.calretor.attendance.util.BitmapUtil;
import com.calretor.attendance.util.FileUtil;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.PrefUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.platformtools.MMApplicationContext;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Listener callbacks, HTTP callbacks and click handlers all read and write the same fields. The
 * order matters: a sign needs a successful fix (address) and, for position checks, a config reply
 * that has already filled the position fields.
 */
public class SignFragment extends Fragment implements View.OnClickListener {
    private TextView nameView;
    private TextView titleView;
    private TextView recordsView;
    private ImageView captureView;
    private TextView locationView;
    private TextView signPosView;
    private TextView correctPosView;
    private Button signButton;
    private TextView workTimeView;
    /**
     * Holds only the check-config request, because loadCheckSetting is the one caller that keeps
     * the returned handle. Sign, upload and grab requests go through sendPost and are never
     * cancelled here.
     */
    private RequestHandle requestHandle;
    /**
     * Read once from preferences in onActivityCreated. bindViews uses it to decide whether the
     * correct-position entry is visible.
     */
    private boolean isTeamManager;

    /**
     * Taken from getActivity() rather than from the onAttach argument. It is used for toasts,
     * dialogs, preferences and intents throughout.
     */
    private Context context;
    /**
     * Shared by every guarded button, so an accepted click on one view blocks clicks on all the
     * others for the next 2 seconds.
     */
    private long lastClickTime;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("SignDebug", "onResume");
        // signStartTime is stamped in onCreateView, so this logs the milliseconds elapsed since
        // the view was created.
        Log.e("SignDebug", "sign time = " + (System.currentTimeMillis() - signStartTime));
        // onActivityResult runs before onResume and clears locateOnResume. Returning from the
        // camera or the position picker therefore skips this relocation, and the flag is set back
        // to true just below for the next resume.
        if (!hidden && locateOnResume) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    restartLocating();
                }
            }, 100);
        }
        locateOnResume = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.log("SignDebug", "sign onStop");
        // The request is cancelled only while it is still running, so an already finished or
        // cancelled handle is left alone.
        if (requestHandle != null) {
            if (!requestHandle.isCancelled() && !requestHandle.isFinished()) {
                requestHandle.cancel(true);
            }
        }
        // Locating is stopped but the client is kept. It is only destroyed when
        // createLocationClient calls releaseLocation before building a new one.
        stopLocating();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("SignDebug", "sign onDestroy");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("SignDebug", "sign onDestroyView");
    }

    /**
     * Mirrors the last onHiddenChanged value and starts false. The listener and the config
     * callback read it to suppress dialogs and the location_time write while the fragment is
     * hidden.
     */
    private boolean hidden;

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.e("SignDebug", "sign onHiddenChanged");
        this.hidden = hidden;
        if (!hidden) {
            if (getActivity() != null) {
                // With a valid previous fix, a new fix is taken only if the stored location_time
                // is more than 60 s old. For example, showing the fragment 45 s after the last fix
                // keeps the old coordinates. After the listener has cleared locationValid, every
                // show relocates.
                if (locationValid) {
                    long lastTime = PrefUtil.getLong(getActivity(), "location_time", 0);
                    if (System.currentTimeMillis() - lastTime > 60 * 1000) {
                        Log.e("SignDebug", "initGD=====");
                        restartLocating();
                    }
                } else {
                    restartLocating();
                }
            }
        } else {
            // Hiding does the same teardown as onStop: it cancels a pending config request and
            // stops the location client.
            if (requestHandle != null) {
                if (!requestHandle.isCancelled() && !requestHandle.isFinished()) {
                    requestHandle.cancel(true);
                }
            }
            stopLocating();
        }
    }

    long signStartTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        signStartTime = System.currentTimeMillis();
        return inflater.inflate(R.layout.activity_sign, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before bindViews, which reads isTeamManager to set the correct-position
        // visibility.
        isTeamManager = PrefUtil.getBoolean(context, "IsTeamManager", false);
        bindViews();
    }
    /**
     * Used only to format the fix time in the debug log.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    // 声明AMapLocationClient类对象
    private AMapLocationClient locationClient = null;
    private AMapLocationClientOption locationOption = new AMapLocationClientOption();
    /**
     * Time of the last location callback that was acted on; the listener uses it to drop callbacks
     * that arrive too quickly.
     */
    private long lastLocateTime;

    /**
     * Cleared by onActivityResult and restored at the end of onResume, so it suppresses exactly
     * one resume-triggered relocation.
     */
    private boolean locateOnResume = true;

    /**
     * Handles every fix. Error codes 12 and 13 stop locating and ask for settings. A successful
     * fix with an address stops locating and loads the config. Any other outcome, including a null
     * location, stops and retries after 2 s.
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                LogUtil.log("SignDebug", "getErrorCode==" + amapLocation.getErrorCode());
                // A callback arriving within 3 s of the last handled one is discarded entirely,
                // with no retry scheduled from it.
                if (System.currentTimeMillis() - lastLocateTime >= 3 * 1000) {
                    lastLocateTime = System.currentTimeMillis();
                    // For codes 12 or 13, locationValid becomes false so the next
                    // onHiddenChanged(false) always relocates. The dialog is shown only while the
                    // fragment is visible.
                    int errCode = amapLocation.getErrorCode();
                    // 这两种错误需要用户到设置中处理
                    if (errCode == 12 || errCode == 13) {
                        locationValid = false;
                        stopLocating();
                        if (!hidden) {
                            showLocationSettingDialog();
                        }
                        return;
                    }
                    if (amapLocation.getErrorCode() == 0) {
                        longitude = amapLocation.getLongitude();//获取经度
                        latitude = amapLocation.getLatitude();//获取纬度
                        address = amapLocation.getAddress();

                        LogUtil.log("SignDebug", "定位时间: " + timeFormat.format(amapLocation.getTime()) + " ,lon==" + longitude + " ,lat==" + latitude + " ,adr==" + address);

                        // An empty address counts as a failed fix, because the sign click later
                        // rejects an empty address.
                        if (TextUtils.isEmpty(address)) {
                            retryLocatingLater();
                        } else {
                            stopLocating();
                            if (!hidden) {
                                // location_time feeds the 60-second freshness check in
                                // onHiddenChanged. It and the config request are skipped while
                                // hidden, although the coordinates are still stored.
                                PrefUtil.putLong(getActivity(), "location_time", System.currentTimeMillis());
                                // Sent as "longitude,latitude", the same order in which position
                                // strings are parsed elsewhere (index 0 is longitude, index 1 is
                                // latitude).
                                loadCheckSetting(longitude + "," + latitude);
                            }
                        }
                    } else {
                        retryLocatingLater();
                    }
                }
            } else {
                retryLocatingLater();
            }
        }
    };

    /**
     * Set only by updateRangeHint and reset when a position is picked by hand. The sign click
     * refuses while it is true, in addition to the disabled button.
     */
    private boolean outOfRange = false;
    /**
     * Starts true, is cleared only by the 12/13 error branch, and is read only by onHiddenChanged.
     */
    private boolean locationValid = true;

    /**
     * Posts to a Handler on the calling thread's looper. On each restart the old client is
     * destroyed, a fresh one is built with new options, and then it is started.
     */
    private void restartLocating() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                createLocationClient();
                startLocating();
            }
        });
    }

    /**
     * Uses getActivity(), so it must run while the fragment is attached. The listener is the
     * shared locationListener field.
     */
    private void createLocationClient() {
        releaseLocation();
        locationClient = new AMapLocationClient(getActivity().getApplicationContext());
        locationClient.setLocationOption(createLocationOption());
        locationClient.setLocationListener(locationListener);
    }

    /**
     * With no client it only creates one without starting it, so a later call is needed before any
     * fix arrives.
     */
    private void startLocating() {
        if (locationClient != null) {
            locationClient.startLocation();
        }else {
            createLocationClient();
        }
    }

    /**
     * Stopping keeps the client and its listener, which lets retryLocatingLater start it again.
     */
    private void stopLocating() {
        if (locationClient != null) {
            locationClient.stopLocation();
        }
    }

    /**
     * Destroys the client and nulls it, together with locationOption. A later startLocating then
     * only creates a client.
     */
    public void releaseLocation(){
        if (locationClient != null) {
            locationClient.onDestroy();
            locationClient = null;
            locationOption = null;
        }
    }

    /**
     * Each call builds new options for a high-accuracy, single-shot, latest fix with the address
     * included and mock locations disabled. The network timeout is 30000 ms.
     */
    private AMapLocationClientOption createLocationOption() {
        AMapLocationClientOption option = new AMapLocationClientOption();
//设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
//设置是否优先返回GPS定位结果
        option.setGpsFirst(false);
//设置网络请求超时时间
        option.setHttpTimeOut(30000);

        option.setNeedAddress(true);
        // Because the fix is single-shot, each startLocation yields one result. That is why
        // retries restart the client instead of waiting for further updates.
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        option.setWifiActiveScan(true);
//设置是否允许模拟位置
        option.setMockEnable(false);
        // This setter is static, so it applies to every location client in the process, not only
        // to this option object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        return option;
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch. Cancel finishes the host
     * activity, and the other button opens this app's details page in system settings.
     */
    private void showLocationSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.notifyTitle);
        builder.setMessage(R.string.notifyMsg);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        builder.setPositiveButton(R.string.setting, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * The URI is built from a fixed package string. The package name that is logged is not used to
     * build it.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Log.e("SignDebug", "getPackageName()==" + MMApplicationContext.getPackageName());
        intent.setData(Uri.parse("package:com.calretor.attendance"));
        startActivity(intent);
    }

    // 停止定位，2秒后重新定位
    private void retryLocatingLater() {
        // Stopping first keeps the single-shot client idle until the delayed start 2000 ms later.
        stopLocating();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startLocating();
            }
        }, 2000);
    }

    /**
     * Needs the inflated view, so it runs from onActivityCreated. Every view here routes to
     * onClick, and the title is set to fixed text.
     */
    private void bindViews() {
        nameView = (TextView) getView().findViewById(R.id.tv_name);
        nameView.setText(TokenUtil.getMemberName(getActivity()));

        titleView = (TextView) getView().findViewById(R.id.tv_title);
        titleView.setText("签到");
        recordsView = (TextView) getView().findViewById(R.id.tv_records);
        captureView = (ImageView) getView().findViewById(R.id.iv_capture);
        locationView = (TextView) getView().findViewById(R.id.tv_location);
        workTimeView = (TextView) getView().findViewById(R.id.tv_workday_times);
        signPosView = (TextView) getView().findViewById(R.id.tv_sgin_pos);
        correctPosView = (TextView) getView().findViewById(R.id.tv_correct_pos);
        // Only team managers see the entry that opens SignPostionsActivity.
        if (isTeamManager) {
            correctPosView.setVisibility(View.VISIBLE);
        } else {
            correctPosView.setVisibility(View.GONE);
        }
        signButton = (Button) getView().findViewById(R.id.btn_sign);

        locationView.setOnClickListener(this);
        recordsView.setOnClickListener(this);
        captureView.setOnClickListener(this);
        signPosView.setOnClickListener(this);
        correctPosView.setOnClickListener(this);
        signButton.setOnClickListener(this);
        nameView.setOnClickListener(this);
    }

    /**
     * A new dialog is created on each call and replaces the field. The callbacks cancel whichever
     * dialog the field holds last.
     */
    private void showProgress(String message) {
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * The timestamp is updated only on accepted clicks. With a click at 0 ms, one at 1500 ms is
     * rejected and one at 2100 ms is accepted.
     */
    private boolean isClickTooFrequent() {
        long nowTime = System.currentTimeMillis();
        // 两次点击间隔小于2秒视为频繁点击
        if ((nowTime - lastClickTime) < 2000) {
            return true;
        } else {
            lastClickTime = nowTime;
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Every case except tv_name goes through the shared 2-second guard.
        switch (v.getId()) {
            case R.id.tv_name:
                startActivity(new Intent(context, SettingActivity.class));
                break;
            // Tapping the location text calls startLocating on the existing client. It does not
            // build a new client as restartLocating does.
            case R.id.tv_location:
                if (!isClickTooFrequent()) {
                    startLocating();
                }
                break;
            case R.id.iv_capture:
                // capture_time is read back in onActivityResult for the 180-second check. The
                // camera writes its full image to the temporary file passed through EXTRA_OUTPUT,
                // and request code 1 routes the result.
                if (!isClickTooFrequent()) {
                    PrefUtil.putLong(context, "capture_time", System.currentTimeMillis());
                    photoFile = FileUtil.getTempImageFile(context);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.tv_sgin_pos:
                if (!isClickTooFrequent()) {
                    // positionsJson stays null until a config reply has arrived, so the picker
                    // cannot open before then.
                    if (TextUtils.isEmpty(positionsJson)) {
                        ToastUtil.show(context, "没有可选择的考勤位置");
                        return;
                    }
                    Intent intent = new Intent(context, SelectPositionActivity.class);
                    // The extra key is "postions" as written; SelectPositionActivity must read
                    // that exact key. Request code 2 routes the result.
                    intent.putExtra("postions", positionsJson);
                    startActivityForResult(intent, 2);
                }
                break;
            case R.id.tv_correct_pos:
                if (!isClickTooFrequent()) {
                    startActivity(new Intent(context, SignPostionsActivity.class));
                }
                break;
            // The checks run in this order: a fix with an address, then a photo if faceRequired is
            // set, then the range. The first failure shows a toast and stops.
            case R.id.btn_sign:
                if (!isClickTooFrequent()) {
                    if (TextUtils.isEmpty(address)) {
                        ToastUtil.show(context, "请先获取位置");
                        return;
                    }
                    if (faceRequired && photo == null) {
                        ToastUtil.show(context, "请先拍照后签到");
                        return;
                    }
                    if (outOfRange) {
                        ToastUtil.show(context, "不在指定考勤范围内");
                        return;
                    }

                    // A photo taken voluntarily is uploaded even when faceRequired is false. On
                    // the upload path the progress dialog appears in its onStart; on the direct
                    // path it is shown here before submitSign, which shows none itself.
                    if (faceRequired || photo != null) {
                        uploadPhoto();
                    } else {
                        showProgress("正在努力保存中，请稍后...");
                        submitSign();
                    }
                }
                break;
            case R.id.tv_records:
                if (!isClickTooFrequent()) {
                    startActivity(new Intent(context, SignRecordsActivity.class));
                }
                break;
        }
    }

    /**
     * Reused as the camera target and later overwritten with the 120x120 thumbnail by uploadPhoto.
     */
    private File photoFile;
    private Bitmap photo;
    /**
     * longitude, latitude and address are from the last fix with a non-empty address. They are
     * zero and null until one arrives.
     */
    private double longitude;
    private double latitude;
    private String address;
    /**
     * Zero means no position has been chosen, and submitSign then leaves out PositionId.
     */
    private int positionId;
    /**
     * Compared against DistanceUtil.calculateDistance results in the unit that the hint text
     * labels as metres.
     */
    private double errorScope;
    /**
     * A "longitude,latitude" string for the chosen position; an empty value makes distanceTo
     * return 0.
     */
    private String positions;
    private boolean allowedOutsideScope;

    /**
     * Only RESULT_OK is handled, so a cancelled camera or picker leaves the previous photo and
     * position in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.log("SignDebug", "onActivityResult");
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // Check if an image was returned.
                    // If an image was returned, display it.
                    locateOnResume = false;
                    // Resume relocation is suppressed, but a fresh fix is taken if the camera was
                    // opened more than 180 s ago. A tap at 10:00:00 with a return at 10:03:30
                    // gives 210 s, so the fragment relocates.
                    long captureTime = PrefUtil.getLong(context, "capture_time", 0);
                    if ((System.currentTimeMillis() - captureTime) > 180 * 1000) {
                        restartLocating();
                    }
                    try {
                        // If the camera wrote nothing, photo keeps its previous value. A decode
                        // exception clears it and resets the placeholder image.
                        if (photoFile != null && photoFile.exists() && photoFile.length() > 0) {
                            photo = BitmapUtil.loadBitmap(getActivity(), photoFile.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        photo = null;
                        LogUtil.log("SignDebug", "myBitmap==null");
                    }
                    LogUtil.log("SignDebug", "myBitmap==" + photo);
                    if (photo != null) {
                        captureView.setImageBitmap(photo);
                    } else {
                        captureView.setImageResource(R.drawable.sign_image);
                    }
                    break;
                case 2:
                    locateOnResume = false;
                    // A hand-picked position replaces the config default. outOfRange is cleared
                    // and then recomputed against the current coordinates. data must carry a
                    // SerializableExtra "Position".
                    outOfRange = false;
                    SignPositionCorrect signPostion = (SignPositionCorrect) data.getSerializableExtra("Position");
                    positionId = signPostion.getId();
                    String signPostionName = signPostion.getName();
                    signPosView.setText(signPostionName);

                    positions = signPostion.getPositions();
                    allowedOutsideScope = signPostion.isAllowedOutsideScope();
                    errorScope = signPostion.getErrorScope();
                    updateRangeHint(signPostionName);
                    break;
            }
        }
    }

    /**
     * Filled by a successful upload and sent as FacePic. It becomes "" after every sign reply and
     * null after a failed upload.
     */
    private String photoUrl;
    private ProgressDialog progressDialog;

    /**
     * Posts token, photo URL, "longitude,latitude", address and the mobile flag. PositionId is
     * added only when it is above 0.
     */
    private void submitSign() {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        params.put("FacePic", photoUrl);
        params.put("Positions", longitude + "," + latitude);
        params.put("Address", address);
        params.put("IsMobile", true);

        if (positionId > 0) {
            params.put("PositionId", positionId);
        }

        AsyncHttpHelper.sendPost("https://www.attendance.example/check/signin", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("SignDebug", "sign res==" + response);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                // An error shows the server's Msg. An empty Data, or Data without a Guid, counts
                // as plain success and opens the records. A Guid opens the red packet dialog with
                // Remark and RedPackageId.
                boolean isError = response.optBoolean("IsError");
                if (isError) {
                    String errMsg = response.optString("Msg");
                    ToastUtil.show(context, errMsg);
                } else {
                    String data = response.optString("Data");
                    if (TextUtils.isEmpty(data)) {
                        ToastUtil.show(context, "签到成功");
                        startActivity(new Intent(context, SignRecordsActivity.class));
                    } else {
                        com.alibaba.fastjson.JSONObject obj = JSON.parseObject(data);
                        String guid = obj.getString("Guid");
                        if (TextUtils.isEmpty(guid)) {
                            ToastUtil.show(context, "签到成功");
                            startActivity(new Intent(context, SignRecordsActivity.class));
                        } else {
                            String greeting = obj.getString("Remark");
                            int redPackageId = obj.getIntValue("RedPackageId");
                            showRedPacketDialog(greeting, guid, redPackageId);
                        }
                    }
                }
                // The photo is reset after every reply that reaches onSuccess and after both
                // failure forms. When faceRequired is set, each sign attempt therefore needs a new
                // photo.
                resetPhoto();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                ToastUtil.show(context, "签到失败");
                resetPhoto();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("SignDebug", "attendance statusCode==" + statusCode);
                LogUtil.log("SignDebug", "attendance responseString==" + responseString);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                ToastUtil.show(context, "签到失败");
                resetPhoto();
            }
        });
    }

    /**
     * The dialog is shown before its window content is replaced, and every view is then looked up
     * through that window.
     */
    private void showRedPacketDialog(String greeting, String grabId, int redPackageId) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_rp);
        RelativeLayout unOpenRedPacketView = (RelativeLayout) window.findViewById(R.id.rl_closed);
        TextView greetingView = (TextView) window.findViewById(R.id.tv_greeting);
        final Button openMoneyView = (Button) window.findViewById(R.id.btn_open_money);
        final ImageView openMoneyImage = (ImageView) window.findViewById(R.id.iv_open_money);
        final TextView checkLuckyView = (TextView) window.findViewById(R.id.tv_check_lucky);

        dialog.setCanceledOnTouchOutside(false);

        greetingView.setText(greeting);

        LogUtil.log("SignDebug", "showRpDialog redPackageId==" + redPackageId);

        // The check-lucky link appears only when the sign reply carried a positive RedPackageId,
        // which it passes to RpDetaiActivity.
        if (redPackageId > 0) {
            checkLuckyView.setVisibility(View.VISIBLE);
        } else {
            checkLuckyView.setVisibility(View.GONE);
        }

        unOpenRedPacketView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // The image's background in dialog_rp must be an AnimationDrawable, or this cast throws
        // ClassCastException.
        final AnimationDrawable animation = (AnimationDrawable) openMoneyImage.getBackground();

        // The open button is swapped for the animated image before the grab request. The grab
        // callbacks stop the animation, but the button is never shown again.
        openMoneyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMoneyView.setVisibility(View.GONE);
                openMoneyImage.setVisibility(View.VISIBLE);
                animation.start();

                grabRedPacket(dialog, grabId, animation);
            }
        });
        checkLuckyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                LogUtil.log("SignDebug", "redPackageId==" + redPackageId);
                startActivity(new Intent(getActivity(), RpDetaiActivity.class).putExtra("id", redPackageId));
            }
        });
    }

    /**
     * Posts the token to the grab path with the Guid appended. The dialog closes on a successful
     * grab, or on a failed grab whose reply names a positive RedPackageId. Otherwise it stays
     * open.
     */
    private void grabRedPacket(final AlertDialog dialog, String grabId, final AnimationDrawable animation) {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.sendPost("https://www.attendance.example/redpackage/grab/" + grabId, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("SignDebug", "response==" + response);

                animation.stop();

                boolean isError = response.optBoolean("IsError");
                if (isError) {
                    String errMsg = response.optString("Msg");
                    ToastUtil.show(context, errMsg);
                } else {
                    String data = response.optString("Data");
                    if (TextUtils.isEmpty(data)) return;

                    com.alibaba.fastjson.JSONObject rp = JSON.parseObject(data);
                    int redPackageId = rp.getIntValue("RedPackageId");
                    LogUtil.log("SignDebug", "grab redPackageId==" + redPackageId);
                    boolean isSuccess = rp.getBooleanValue("IsGrabSuccess");
                    if (isSuccess) {
                        dialog.cancel();
                        String money = rp.getString("Money");
                        // The Money string is stored under the key "redPackageId" as written and
                        // also passed to GrabActivity.
                        PrefUtil.saveString(context, "redPackageId", money);
                        startActivity(new Intent(getActivity(), GrabActivity.class).putExtra("money", money));
                    } else {
                        String message = rp.getString("Message");
                        ToastUtil.show(getActivity(), message);

                        // A failed grab still opens the detail page when the reply names a packet.
                        // Otherwise only the server message is shown.
                        if (redPackageId > 0) {
                            dialog.cancel();
                            LogUtil.log("SignDebug", "redPackageId==" + redPackageId);
                            startActivity(new Intent(getActivity(), RpDetaiActivity.class).putExtra("id", redPackageId));
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("SignDebug", "responseString==" + responseString);

                // A failure only stops the animation and leaves the dialog open.
                animation.stop();
            }
        });
    }

    /**
     * Clears the uploaded URL and recycles the bitmap once, as the isRecycled check guards. The
     * temporary file is kept.
     */
    private void resetPhoto() {
        photoUrl = "";
        if (photo != null && !photo.isRecycled()) {
            photo.recycle();
            photo = null;
        }
        captureView.setImageResource(R.drawable.sign_image);
    }

    /**
     * Only reached from the sign click with photo non-null. If writing the thumbnail throws, the
     * request is still sent without the profile_picture file.
     */
    private void uploadPhoto() {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        // The field is replaced by a 120x120 centre-cropped thumbnail, which is what gets saved,
        // uploaded and later recycled.
        photo = ThumbnailUtils.extractThumbnail(photo, 120, 120);
        try {
            String filePath = photoFile.getAbsolutePath();
            FileUtil.saveBitmap(photo, filePath);
            params.put("profile_picture", new File(filePath));
        } catch (Exception e) {
            e.printStackTrace();
        }
        AsyncHttpHelper.sendPost("https://www.attendance.example/handlers/fileuploader.ashx", params, new JsonHttpResponseHandler() {
            // The progress dialog is shown only when the request actually starts. On success it
            // stays up until submitSign's callbacks cancel it.
            @Override
            public void onStart() {
                super.onStart();
                showProgress("正在努力保存中，请稍后...");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("SignDebug", "res===" + response);
                boolean isError = response.optBoolean("IsError");
                if (isError) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.cancel();
                    }
                    String errMsg = response.optString("Msg");
                    ToastUtil.show(context, errMsg);
                } else {
                    // Data is a JSON array of uploaded files. Only the first entry's DownloadUrl
                    // is used, and signing is chained from here. The error and empty paths close
                    // the dialog but keep the thumbnail, so a later tap uploads it again.
                    String data = response.optString("Data");
                    if (TextUtils.isEmpty(data)) {
                        photoUrl = null;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        return;
                    }

                    JSONArray filesJson = JSONArray.parseArray(data);
                    if (filesJson != null && filesJson.size() > 0) {
                        com.alibaba.fastjson.JSONObject file = filesJson.getJSONObject(0);
                        photoUrl = file.getString("DownloadUrl");
                        submitSign();
                        LogUtil.log("SignDebug", "imgUrl==" + photoUrl);
                    } else {
                        photoUrl = null;
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.cancel();
                        }
                        LogUtil.log("SignDebug", "图片上传失败==");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                LogUtil.log("SignDebug", "upload statusCode===" + statusCode);
                LogUtil.log("SignDebug", "upload responseString===" + responseString);
            }
        });
    }

    /**
     * positionsJson and faceRequired are both set from the config reply. faceRequired stays false
     * until a reply arrives.
     */
    private String positionsJson;
    private boolean faceRequired;

    /**
     * location is "longitude,latitude". This is the only request kept in requestHandle, so it is
     * the only one that hide or onStop cancels.
     */
    private void loadCheckSetting(String location) {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        params.put("positions", location);
        params.put("IsMobile", true);

        requestHandle = AsyncHttpHelper.post("https://www.attendance.example/check/GetCheckCfg", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.e("SignDebug", "getCheckSetting res==" + response);
                boolean isError = response.optBoolean("IsError");
                if (isError) {
                    int errCode = response.optInt("ErrorCode");
                    String errMsg = response.optString("Msg");
                    // Error code 20001 opens the dialog that offers CreateOvertimeActivity, and
                    // only while the fragment is visible. Every other error is a toast.
                    if (errCode == 20001) {
                        if (!hidden) {
                            showOvertimeDialog(errMsg);
                        }
                    } else {
                        ToastUtil.show(context, errMsg);
                    }
                } else {
                    String data = response.optString("Data");
                    if (TextUtils.isEmpty(data)) return;

                    // Data is a JSON object string. Its Positions member is itself a JSON array
                    // string parsed into SignPositionCorrect entries.
                    com.alibaba.fastjson.JSONObject result = com.alibaba.fastjson.JSONObject.parseObject(data);
                    faceRequired = result.getBooleanValue("SignInNeedFace");
                    positionsJson = result.getString("Positions");
                    // With no positions, only the label is cleared. The previously chosen position
                    // fields and outOfRange keep their values.
                    if (TextUtils.isEmpty(positionsJson)) {
                        signPosView.setText("");
                    } else {
                        List<SignPositionCorrect> signPostions = JSONArray.parseArray(positionsJson, SignPositionCorrect.class);
                        if (signPostions != null && signPostions.size() > 0) {
                            SignPositionCorrect defaultPostion;
                            // A single position is used as is. With several, the nearest one by
                            // pickNearestPosition becomes the default.
                            if (signPostions.size() == 1) {
                                defaultPostion = signPostions.get(0);
                            } else {
                                defaultPostion = pickNearestPosition(signPostions);
                            }
                            // errorScope, positions and allowedOutsideScope must be assigned
                            // before updateRangeHint, because it reads these fields rather than
                            // arguments.
                            errorScope = defaultPostion.getErrorScope();
                            positions = defaultPostion.getPositions();
                            allowedOutsideScope = defaultPostion.isAllowedOutsideScope();
                            String signPositionName = defaultPostion.getName();
                            updateRangeHint(signPositionName);
                            signPosView.setText(signPositionName);

                            positionId = defaultPostion.getId();
                        }
                    }
                    // Missing names become empty strings, so the view shows at least a single
                    // space.
                    String workDayName = result.getString("WorkDayName");
                    if (TextUtils.isEmpty(workDayName)) {
                        workDayName = "";
                    }
                    String workShiftName = result.getString("WorkShiftName");
                    if (TextUtils.isEmpty(workShiftName)) {
                        workShiftName = "";
                    }
                    workTimeView.setText(workDayName + " " + workShiftName);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("SignDebug", "statusCode==" + statusCode);
                LogUtil.log("SignDebug", "responseString==" + responseString);
            }
        });
    }

    // 在多个考勤位置中选出距离当前位置最近的一个
    private SignPositionCorrect pickNearestPosition(List<SignPositionCorrect> signPostions) {
        // Entries are ranked by the absolute value of distance minus errorScope. For example, A at
        // 300 with scope 100 gives 200, and B at 150 with scope 200 gives 50, so B wins. Ties go
        // to the later entry.
        SignPositionCorrect defaultPostion = signPostions.get(0);
        // Stays at MAX_VALUE if entry 0 is skipped, so the first later entry with coordinates then
        // wins. If no entry has usable coordinates, entry 0 is returned.
        int shorestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < signPostions.size(); i++) {
            if (TextUtils.isEmpty(signPostions.get(i).getPositions())) {
                continue;
            }
            String[] lglt = signPostions.get(i).getPositions().split(",");
            if (lglt.length != 2) continue;
            double lg = Double.parseDouble(lglt[0]);
            double lt = Double.parseDouble(lglt[1]);

            // DistanceUtil.calculateDistance takes (latitude, longitude) pairs, so index 1 of the
            // string is passed as latitude. The result and the error scope are ints here.
            int dis = DistanceUtil.calculateDistance(latitude, longitude, lt, lg) - signPostions.get(i).getErrorScope();
            if (i == 0) {
                defaultPostion = signPostions.get(0);
                shorestDistance = Math.abs(dis);
            } else {
                if (dis < 0) {
                    dis = -dis;
                }
                if (dis > shorestDistance) {
                    continue;
                } else {
                    shorestDistance = dis;
                    defaultPostion = signPostions.get(i);
                }
            }
        }
        return defaultPostion;
    }

    /**
     * Three outcomes. Distance within errorScope shows a green "reached" text. Distance beyond it
     * with allowedOutsideScope shows red distance text and still allows signing. Otherwise grey
     * text, a disabled button and outOfRange set. For example, scope 200 with distance 350 takes
     * the second or third branch.
     */
    private void updateRangeHint(String signPositionName) {
        double errorRange = distanceTo(latitude, longitude, positions);
        LogUtil.log("SignDebug", "位置偏差==" + errorRange);
        // distanceTo returns 0 for a position without coordinates, so such a position is always in
        // range when its scope is not negative.
        if (errorScope >= errorRange) {
            outOfRange = false;
            locationView.setText("已到达" + signPositionName + "，可以签到");
            locationView.setTextColor(Color.parseColor("#008000"));
            signButton.setEnabled(true);
        } else {
            // errorRange is a double built from an int distance, so the text shows values such as
            // 350.0.
            if (allowedOutsideScope) {
                outOfRange = false;
                String rangeMsg = "距离" + signPositionName + " " + errorRange + "米，签到将被置疑";
                locationView.setText(rangeMsg);
                locationView.setTextColor(Color.parseColor("#ff0000"));
                signButton.setEnabled(true);
            } else {
                String rangeMsg = "距离" + signPositionName + " " + errorRange + "米，不在指定范围内";
                outOfRange = true;
                locationView.setText(rangeMsg);
                locationView.setTextColor(Color.parseColor("#777777"));
                signButton.setEnabled(false);
            }
        }
    }

    /**
     * Parses targetPosition as "longitude,latitude" and measures from the current fix with the
     * argument order of DistanceUtil.calculateDistance.
     */
    private double distanceTo(double latitude, double longitude, String targetPosition) {
        // 没有坐标的考勤位置不判断距离
        if (TextUtils.isEmpty(targetPosition)) {
            return 0;
        }
        // A non-empty string with no comma leaves no index 1, and that access throws.
        String[] strs = targetPosition.split(",");
        double targetLatitude = Double.parseDouble(strs[1]);
        double targetLongitude = Double.parseDouble(strs[0]);
        return DistanceUtil.calculateDistance(latitude, longitude, targetLatitude, targetLongitude);
    }

    /**
     * Shows the server message in orange. The left button only closes the dialog; the right one,
     * relabelled, closes it and opens CreateOvertimeActivity.
     */
    private void showOvertimeDialog(String overtimeEorr) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_cancel_ok);
        TextView messageView = (TextView) window.findViewById(R.id.tv_message);
        TextView leftView = (TextView) window.findViewById(R.id.tv_cancel);
        TextView rightView = (TextView) window.findViewById(R.id.tv_ok);

        messageView.setText(overtimeEorr);
        messageView.setTextColor(Color.parseColor("#f48813"));

        rightView.setText("加班申请");
        dialog.setCanceledOnTouchOutside(false);

        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                startActivity(new Intent(context, CreateOvertimeActivity.class));
            }
        });
    }
}
