/*
 * Attendance-record detail screen. It shows a record in two stages. First, bindDetail fills name,
 * date, shift, times and status at once from the Sign object passed in the intent. Then loadDetail
 * asks the server for the first check detail by its id and adds the remark and punch list when the
 * response arrives. The bind step uses only the first element of the Sign's embedded check-detail
 * array; that element's id is the key for the request.
 */
package com.calretor.attendance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calretor.attendance.adapter.CheckInfoAdapter;
import com.calretor.attendance.bean.CheckDetail;
import com.calretor.attendance.bean.CheckInfo;
import com.calretor.attendance.bean.Sign;
import com.calretor.attendance.bean.SignDetail;
import com.calretor.attendance.util.DateUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

public class SignDetailActivity extends BaseActivity {

    private ImageView backButton;
    private TextView nameText;
    private TextView dateText;
    private TextView stateText;
    private TextView shiftText;
    private TextView curStatusText;
    private TextView leaveTypeText;
    private TextView timeText;
    private LinearLayout remarkLayout;
    private LinearLayout punchLayout;
    private TextView remarkText;
    private ListView punchList;

    /**
     * The id of the first CheckDetail in the passed Sign, used as the ID parameter of the detail
     * request.
     */
    private long detailId;

    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_detail);
        context=this;
        // Views must be bound before bindDetail writes to them, so initViews runs first.
        initViews();
        Intent intent=getIntent();
        if(intent!=null){
            Sign sign= (Sign) intent.getSerializableExtra("sign");
            // getCheckDeatils holds a JSON array string that fastjson parses into CheckDetail
            // objects. The code expects a "sign" extra and at least one element, since it reads
            // the first without checks.
            List<CheckDetail> details=JSONObject.parseArray(sign.getCheckDeatils(),CheckDetail.class);
            CheckDetail detail=details.get(0);
            detailId=detail.getId();
            bindDetail(sign,detail);
            loadDetail(detailId);
        }
    }

    private void bindDetail(Sign sign,CheckDetail detail) {
        nameText.setText(sign.getMemberName());
        dateText.setText(DateUtil.formatDateWithWeekday(sign.getCheckDate()));
        // A positive overtime id replaces the shift name with the overtime label.
        if(detail.getOverTimeId()>0){
            shiftText.setText("加班");
        }else{
            shiftText.setText(detail.getWorkShiftName());
        }
        // Both times go through DateUtil.formatTime and are joined into a single "in / out" line.
        timeText.setText("上班："+DateUtil.formatTime(detail.getInTime())+" 下班："+DateUtil.formatTime(detail.getOutTime()));
        // Only curStatus 0 counts as normal, shown in green. Any other value gets the statue_7
        // colour and the suspect label.
        if(detail.getCurStatus()==0){
            curStatusText.setTextColor(context.getResources().getColor(R.color.statue_green));
            curStatusText.setText("正常");
        }else{
            curStatusText.setTextColor(context.getResources().getColor(R.color.statue_7));
            curStatusText.setText("置疑");
        }
        int status = detail.getCheckStatus();
        // The defaults equal case 0, so codes with no case (for example 4 or 5) display the same
        // as 0. For example, status 3 gives statue_3's colour and the combined late-and-early
        // label.
        int color=context.getResources().getColor(R.color.statue_0);
        String statusStr="考勤中";
        switch (status){
            case 0:
                color=context.getResources().getColor(R.color.statue_0);
                statusStr="考勤中";
                break;
            case 1:
                color=context.getResources().getColor(R.color.statue_1);
                statusStr ="迟到";
                break;
            case 2:
                color=context.getResources().getColor(R.color.statue_2);
                statusStr ="早退";
                break;
            case 3:
                color=context.getResources().getColor(R.color.statue_3);
                statusStr ="迟到早退";
                break;
            case 6:
                color=context.getResources().getColor(R.color.statue_green);
                statusStr ="正常";
                break;
            case 7:
                color=context.getResources().getColor(R.color.statue_7);
                statusStr ="缺勤";
                break;
            default:
                color=context.getResources().getColor(R.color.statue_0);
                statusStr="考勤中";
                break;
        }
        stateText.setText(statusStr);
        stateText.setTextColor(color);
        // Leave text is written only when the Sign has a positive leave workflow id. A leave type
        // with no case leaves the text empty, but the blue colour is still applied.
        if(sign.getLeaveWorkflowId()>0){
            int type=sign.getLeaveType();
            String typeStr="";
            switch (type){
                case 0:
                    typeStr="病假";
                    break;
                case 1:
                    typeStr="事假";
                    break;
                case 2:
                    typeStr="出差";
                    break;
                case 3:
                    typeStr="年休假";
                    break;
                case 4:
                    typeStr="婚假";
                    break;
                case 5:
                    typeStr="产假";
                    break;
                case 6:
                    typeStr="其它假";
                    break;
                case 7:
                    typeStr="调休假";
                    break;
                case 13:
                    typeStr="外出办公";
                    break;
                case 14:
                    typeStr="陪产假";
                    break;
                case 15:
                    typeStr="丧假";
                    break;
                default:
                    break;
            }
            leaveTypeText.setText(typeStr);
            leaveTypeText.setTextColor(Color.parseColor("#3e89e5"));
        }

    }

    private void loadDetail(long checkId) {
        RequestParams params=new RequestParams();
        // Requests the detail by the first check detail's id, together with the stored access
        // token.
        params.put("ID",checkId);
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        String url= "https://www.server.example/check/GetDetail";
        // Only success is handled, so a network failure leaves the remark and punch areas as the
        // layout set them.
        AsyncHttpHelper.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, org.json.JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The response is an envelope: IsError true means Msg holds a message to toast;
                // otherwise Data holds the detail JSON.
                if (response.optBoolean("IsError")) {
                    String message = response.optString("Msg");
                    ToastUtil.show(context, message);
                } else {
                    String dataStr = response.optString("Data");
                    if (!TextUtils.isEmpty(dataStr)) {
                        SignDetail detail= JSONObject.parseObject(dataStr,SignDetail.class);
                        String remark=detail.getRemark();
                        // The remark row is hidden when the server gives no remark text, so an
                        // empty row never shows.
                        if(TextUtils.isEmpty(remark)){
                            remarkLayout.setVisibility(View.GONE);
                        }else{
                            remarkLayout.setVisibility(View.VISIBLE);
                            remarkText.setText(remark);
                        }
                        String infoStr= detail.getCheckInfos();
                        // When CheckInfos is empty the punch area is not touched; it is hidden
                        // only when the string parses to a null or empty list.
                        if(!TextUtils.isEmpty(infoStr)){
                            List<CheckInfo> infos= JSONArray.parseArray(infoStr,CheckInfo.class);
                            if(infos!=null&&infos.size()>0){
                                punchLayout.setVisibility(View.VISIBLE);
                                CheckInfoAdapter adapter=new CheckInfoAdapter(infos,context);
                                punchList.setAdapter(adapter);
                            }else{
                                punchLayout.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        });
    }


    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        nameText = (TextView) findViewById(R.id.tv_name);
        dateText = (TextView) findViewById(R.id.tv_date);
        stateText = (TextView) findViewById(R.id.tv_state);
        shiftText = (TextView) findViewById(R.id.tv_shfit);
        curStatusText = (TextView) findViewById(R.id.tv_zhiyi);
        leaveTypeText = (TextView) findViewById(R.id.tv_state_type);
        timeText = (TextView) findViewById(R.id.tv_time);
        punchList = (ListView) findViewById(R.id.lv_punch);
        punchLayout= (LinearLayout) findViewById(R.id.ll_punch);
        remarkLayout= (LinearLayout) findViewById(R.id.ll_remark);
        remarkText= (TextView) findViewById(R.id.tv_remark);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
