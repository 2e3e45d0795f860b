/*
 * Screen for creating or editing an attendance location: a name, a coordinate pair, an error-scope
 * distance and three toggles (mobile sign-in, fingerprint, allowed outside scope). When an
 * existing SignPositionCorrect arrives in the intent extra "correctpos", its fields are shown at
 * once and then refreshed from the server's single-position query; otherwise the form starts
 * empty. The coordinates come either from that record or from a one-shot AMap location fix the
 * user triggers, and they are held in fields that the location listener, fillFields and
 * submitPosition share. The OK button validates the form and posts it to a create or update
 * endpoint depending on whether a position id was set, closing the screen on success.
 */
package com.calretor.attendance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.calretor.attendance.bean.SignPositionCorrect;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class CorrectSignActivity extends CheckPermissionsActivity implements View.OnClickListener {

    private Context context;
    private ImageView ivBack;
    private TextView titleView;
    private EditText nameEdit, distanceEdit;
    private TextView locationView, getPositionsView;
    private Button okButton;
    private ImageView ivMobileNormal, ivMobilePressed;
    private ImageView ivFingerNormal, ivFingerPressed;
    private ImageView ivZyNormal, ivZyPressed;
    private LinearLayout mobileSignLayout, fingerLayout, zyLayout;
    private String accessToken;
    /**
     * Toggle states sent on submit; each one mirrors which image of its normal/pressed pair is
     * visible, and fillFields and the layout click listeners keep the two in step.
     */
    private boolean isMobile, isFingerprint, isAllowedOutsideScope;
    private SignPositionCorrect position;
    /**
     * Coordinates that submitPosition sends as "longitude,latitude"; they stay 0.0 until they are
     * set from the loaded position or from a location fix.
     */
    private double longitude, latitude;
    private String address;
    private AMapLocationClient locationClient = null;
    /**
     * Starts as a default option, but initLocationClient replaces it with the one from
     * createLocationOption before the first start.
     */
    private AMapLocationClientOption locationOption = new AMapLocationClientOption();
    private String name;
    /**
     * Zero for a new position, which makes submitPosition use the create endpoint; a positive id
     * selects update instead.
     */
    private long positionId;
    private int errorScope;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_correct_pos);

        context = this;
        accessToken = TokenUtil.getAccessToken(this);
        Intent intent = getIntent();
        if (intent != null) {
            position = (SignPositionCorrect) intent.getSerializableExtra("correctpos");
        }

        initViews();

        if (position == null) {
            titleView.setText("新建考勤地点");
        } else {
            titleView.setText("修改考勤地点");
            positionId = position.getId();
            // The request is asynchronous, so fillFields below shows the intent's copy first and
            // the server reply overwrites it later through the same method.
            loadPosition(positionId);
            fillFields(position);
        }

    }

    private void fillFields(SignPositionCorrect position) {
        name = position.getName();
        nameEdit.setText(name);
        locationView.setText(position.getPositions());
        // Positions is expected as "longitude,latitude": for "120.15,30.28" the split gives two
        // parts, so longitude becomes 120.15 and latitude 30.28. Any other part count leaves the
        // coordinate fields unchanged, although the raw text is still shown.
        String[] lglt = TextUtils.isEmpty(position.getPositions()) ? new String[0] : position.getPositions().split(",");
        if (lglt.length == 2) {
            longitude = Double.parseDouble(lglt[0]);
            latitude = Double.parseDouble(lglt[1]);
        }
        // Concatenating an empty string turns the int scope into text, so 200 becomes "200".
        distanceEdit.setText(position.getErrorScope() + "");
        isMobile = position.isIsMobile();
        if (isMobile) {
            ivMobileNormal.setVisibility(View.GONE);
            ivMobilePressed.setVisibility(View.VISIBLE);
        } else {
            ivMobileNormal.setVisibility(View.VISIBLE);
            ivMobilePressed.setVisibility(View.GONE);
        }
        isFingerprint = position.isIsFingerprint();
        if (isFingerprint) {
            ivFingerNormal.setVisibility(View.GONE);
            ivFingerPressed.setVisibility(View.VISIBLE);
        } else {
            ivFingerNormal.setVisibility(View.VISIBLE);
            ivFingerPressed.setVisibility(View.GONE);
        }
        isAllowedOutsideScope = position.isAllowedOutsideScope();
        if (isAllowedOutsideScope) {
            ivZyNormal.setVisibility(View.GONE);
            ivZyPressed.setVisibility(View.VISIBLE);
        } else {
            ivZyNormal.setVisibility(View.VISIBLE);
            ivZyPressed.setVisibility(View.GONE);
        }
    }

    private void locate() {
        // The client is created lazily on the first request and reused for later ones until
        // onDestroy releases it.
        if (locationClient == null) {
            initLocationClient();
        }
        startLocation();
    }

    private void initLocationClient() {
        locationClient = new AMapLocationClient(getApplicationContext());
        //设置定位参数
        locationOption = createLocationOption();
        locationClient.setLocationOption(locationOption);
        // 设置定位监听
        locationClient.setLocationListener(locationListener);
    }

    private void startLocation() {
        // 设置定位参数
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
    }

    private void stopLocation() {
        // 停止定位
        locationClient.stopLocation();
    }

    /**
     * 销毁定位
     */
    private void destroyLocation() {
        if (null != locationClient) {
            /**
             * 如果AMapLocationClient是在当前Activity实例化的，
             * 在Activity的onDestroy中一定要执行AMapLocationClient的onDestroy
             */
            locationClient.onDestroy();
            // Nulling both lets a later locate call build a fresh client and option.
            locationClient = null;
            locationOption = null;
        }
    }

    /**
     * 声明定位回调监听器
     */
    AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                // An error code of 0 marks a usable fix. The coordinates are stored for submit and
                // shown with spaces around the comma, while the address is only kept in its field.
                if (amapLocation.getErrorCode() == 0) {
                    longitude = amapLocation.getLongitude();
                    latitude = amapLocation.getLatitude();
                    address = amapLocation.getAddress();
                    locationView.setText(longitude + " , " + latitude);
                    // Even with one-shot mode set in createLocationOption, the client is stopped
                    // explicitly after the single result.
                    stopLocation();
                } else {
                    // A failed result or a missing one restarts location with the same option.
                    retryLocation();
                }

            } else {
                retryLocation();
            }
        }
    };

    private AMapLocationClientOption createLocationOption() {
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        // Network-based battery-saving mode with no GPS priority, a 30 second request timeout,
        // address lookup, and a single fix that waits for the latest result.
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        locationOption.setGpsFirst(false);
        locationOption.setHttpTimeOut(30000);
        locationOption.setNeedAddress(true);
        locationOption.setOnceLocation(true);
        locationOption.setOnceLocationLatest(true);
        // This setter is static, so the HTTP protocol applies to the location library as a whole,
        // not only to this option object.
        AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTP);
        return locationOption;
    }

    private void loadPosition(long positionId) {
        RequestParams params = new RequestParams();
        params.put("id", positionId);
        params.put("accesstoken", accessToken);

        AsyncHttpHelper.get("https://www.attendance.example/check/position/getsingle", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("dev", "考勤位置详情 res==" + response);
                // The server wraps replies as IsError, Msg and Data. On error only the message is
                // shown, and the form keeps what the intent supplied.
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    String data = response.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        // Data holds the position as a JSON string, which fastjson maps onto
                        // SignPositionCorrect before it refills the form and the shared fields.
                        SignPositionCorrect jsonPosition = JSON.parseObject(data, SignPositionCorrect.class);
                        fillFields(jsonPosition);
                    }
                }
            }
        });
    }

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        nameEdit = (EditText) findViewById(R.id.et_name);
        distanceEdit = (EditText) findViewById(R.id.et_distance);
        locationView = (TextView) findViewById(R.id.tv_location);
        getPositionsView = (TextView) findViewById(R.id.tv_get_positions);
        ivMobileNormal = (ImageView) findViewById(R.id.iv_mobile_normal);
        ivMobilePressed = (ImageView) findViewById(R.id.iv_mobile_pressed);
        ivFingerNormal = (ImageView) findViewById(R.id.iv_finger_normal);
        ivFingerPressed = (ImageView) findViewById(R.id.iv_finger_pressed);
        ivZyNormal = (ImageView) findViewById(R.id.iv_zy_normal);
        ivZyPressed = (ImageView) findViewById(R.id.iv_zy_pressed);
        mobileSignLayout = (LinearLayout) findViewById(R.id.ll_mobile_sign);
        fingerLayout = (LinearLayout) findViewById(R.id.ll_finger);
        zyLayout = (LinearLayout) findViewById(R.id.ll_zy);
        okButton = (Button) findViewById(R.id.btn_ok);

        ivBack.setOnClickListener(this);
        okButton.setOnClickListener(this);
        getPositionsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint shows while the fix is pending; the listener replaces it with the
                // coordinates on success.
                locationView.setHint("正在获取中...");
                locate();
            }
        });
        mobileSignLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the three toggles flips its flag and swaps which image of its pair is
                // visible, using the same mapping as fillFields.
                if (isMobile) {
                    isMobile = false;
                    ivMobileNormal.setVisibility(View.VISIBLE);
                    ivMobilePressed.setVisibility(View.GONE);
                } else {
                    isMobile = true;
                    ivMobileNormal.setVisibility(View.GONE);
                    ivMobilePressed.setVisibility(View.VISIBLE);
                }
            }
        });
        fingerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFingerprint) {
                    isFingerprint = false;
                    ivFingerNormal.setVisibility(View.VISIBLE);
                    ivFingerPressed.setVisibility(View.GONE);
                } else {
                    isFingerprint = true;
                    ivFingerNormal.setVisibility(View.GONE);
                    ivFingerPressed.setVisibility(View.VISIBLE);
                }
            }
        });
        zyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAllowedOutsideScope) {
                    isAllowedOutsideScope = false;
                    ivZyNormal.setVisibility(View.VISIBLE);
                    ivZyPressed.setVisibility(View.GONE);
                } else {
                    isAllowedOutsideScope = true;
                    ivZyNormal.setVisibility(View.GONE);
                    ivZyPressed.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_ok:
                // The entered name is stored in the field because submitPosition reads it from
                // there rather than from a parameter.
                name = nameEdit.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    ToastUtil.show(context, "请输入位置名称");
                    return;
                }
                // At least one sign-in method must be chosen; allowing sign-in outside the scope
                // is not enough by itself.
                if (!isMobile && !isFingerprint) {
                    ToastUtil.show(context, "请勾选考勤方式");
                    return;
                }
                String distance = distanceEdit.getText().toString();
                // An empty distance field is sent as a scope of 0.
                if (TextUtils.isEmpty(distance)) errorScope = 0;
                else errorScope = Integer.parseInt(distance);
                submitPosition(errorScope);
                break;
        }
    }

    private void submitPosition(int distance) {
        RequestParams params = new RequestParams();
        params.put("accesstoken", accessToken);
        params.put("Name", name);
        params.put("IsMobile", isMobile);
        params.put("IsFingerprint", isFingerprint);
        params.put("AllowedOutsideScope", isAllowedOutsideScope);// 范围外是否允许考勤
        params.put("ErrorScope", distance);
        // Sent without spaces, unlike the text shown in locationView after a fix.
        params.put("Positions", longitude + "," + latitude);
        String uri = "https://www.attendance.example/check/position/create";
        // Only an edit carries Id and goes to the update endpoint; every other submit creates a
        // new position.
        if (positionId > 0) {
            params.put("Id", positionId);
            uri = "https://www.attendance.example/check/position/update";
        }

        AsyncHttpHelper.sendPost(uri, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("dev", "correct res==" + response);
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    ToastUtil.show(context, "校正成功");
                    // Success closes the screen with a toast and no result intent.
                    finish();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                super.onSuccess(statusCode, headers, responseString);
                ToastUtil.show(context, "位置校正失败，请重新校正");
            }
        });
    }


    private void retryLocation() {
        // A retry reuses the existing client and its current option.
        startLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The client is released here because this activity built it and its listener refers to
        // this activity's views.
        destroyLocation();
    }
}
