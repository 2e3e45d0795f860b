/*
 * Shows one leave request and lets the user act on it. The Leave passed in the intent is drawn at
 * once. Every onResume then refetches the leave record, which redraws it with fresh state and
 * button flags, and its workflow audit history, which fills the list. Cancel and delete go through
 * a confirm dialog that stores the endpoint in requestUrl before sendLeaveAction posts to it.
 * Modify, reject and audit pass the current Leave on to other screens, which are picked up again
 * by the refetch when the user returns.
 */
package com.calretor.attendance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calretor.attendance.adapter.WorkflowInfoAdapter;
import com.calretor.attendance.bean.Leave;
import com.calretor.attendance.bean.WorkflowInfo;
import com.calretor.attendance.util.DateUtil;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.calretor.attendance.widget.MyListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONObject;

public class LeaveDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Starts as the intent extra and is replaced by each successful detail load; action screens
     * receive whichever copy is current when the button is tapped.
     */
    private Leave leave;

    private Context context;

    private TextView titleView;
    private ImageView backView;
    private TextView memberNameView;
    private TextView leaveTypeView;
    private TextView applyDateView;
    private TextView lengthView;
    private TextView unitView;
    private TextView startDateView;
    private TextView endDateView;
    private TextView descriptionView;
    private TextView stateView;
    private TextView cancelView;
    private TextView modifyView;
    private TextView deleteView;
    private TextView rejectView;
    private TextView auditingView;

    /**
     * The audit list is rebuilt with a new adapter each time a non-empty history arrives.
     */
    private MyListView auditListView;
    private WorkflowInfoAdapter auditAdapter;
    private List<WorkflowInfo> workflowInfos;

    /**
     * Written by showConfirmDialog and read by sendLeaveAction, so an action must always be
     * preceded by a confirm dialog that set it.
     */
    private String requestUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave_detail);
        context = this;

        // If the extra is absent, leave stays null and showLeave draws nothing.
        if (getIntent() != null) {
            leave = (Leave) getIntent().getSerializableExtra("leave");
        }
        initViews();
        showLeave(leave);
    }

    @Override
    protected void onResume() {
        // onResume follows onCreate and runs again after every return from another screen, so both
        // requests repeat each time this screen comes back into view.
        super.onResume();
        loadLeaveDetail();
        loadAuditInfos();
    }

    private void loadAuditInfos() {
        RequestParams params = new RequestParams();
        // The audit history is looked up by the leave's workflow id, not by the leave id used for
        // the detail request.
        params.put("id", leave.getWorkflowID());
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get(
                "https://www.attendance.example/workflowapi/getworkflowauditinfos", params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode,
                                             Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        LogUtil.log("cdh", "getWorkflowInfo single res===" + response);
                        // Error responses and failures are ignored here; the list keeps whatever
                        // it showed before.
                        if (!response.optBoolean("IsError")) {
                            String data = response.optString("Data");
                            if (!TextUtils.isEmpty(data)) {
                                workflowInfos = JSON.parseArray(data, WorkflowInfo.class);
                                // An empty array sets no adapter, so a previously shown history
                                // stays on screen.
                                if (workflowInfos != null && workflowInfos.size() > 0) {
                                    auditAdapter = new WorkflowInfoAdapter(context, workflowInfos);
                                    auditListView.setAdapter(auditAdapter);
                                }
                            }
                        }
                    }
                });
    }

    private void loadLeaveDetail() {
        RequestParams params = new RequestParams();
        params.put("id", leave.getId());
        params.put("accesstoken",
                TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.attendance.example/leave/getsingle",
                params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode,
                                           Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        LogUtil.log("cdh", "leave single res===" + response);
                        if (!response.optBoolean("IsError")) {
                            String data = response.optString("Data");
                            if (!TextUtils.isEmpty(data)) {
                                // The field is replaced by the server copy, so later button taps
                                // use the freshly parsed state and permission flags.
                                leave = JSON.parseObject(data, Leave.class);
                                showLeave(leave);
                            }
                        }
                    }
                });
    }

    private void initViews() {
        backView = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        memberNameView = (TextView) findViewById(R.id.tv_MemberName);
        leaveTypeView = (TextView) findViewById(R.id.tv_LeaveType);
        applyDateView = (TextView) findViewById(R.id.tv_ApplyDate);
        lengthView = (TextView) findViewById(R.id.tv_Length);
        unitView = (TextView) findViewById(R.id.tv_Unit);
        startDateView = (TextView) findViewById(R.id.tv_StartDate);
        endDateView = (TextView) findViewById(R.id.tv_EndDate);
        descriptionView = (TextView) findViewById(R.id.tv_description);
        stateView = (TextView) findViewById(R.id.tv_WorkflowProcessStateText);
        cancelView = (TextView) findViewById(R.id.tv_cancle);
        modifyView = (TextView) findViewById(R.id.tv_modify);
        deleteView = (TextView) findViewById(R.id.tv_delete);
        rejectView = (TextView) findViewById(R.id.tv_reject);
        auditingView = (TextView) findViewById(R.id.tv_auditing);
        auditListView = (MyListView) findViewById(R.id.lv_audits);
        // The activity is the single listener for all six views; onClick dispatches on the view
        // id.
        backView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        modifyView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        rejectView.setOnClickListener(this);
        auditingView.setOnClickListener(this);
    }

    private void showLeave(Leave leave) {
        if (leave != null) {
            titleView.setText("请假单");
            memberNameView.setText(leave.getMemberName());
            leaveTypeView.setText(leave.getLeaveTypes());
            applyDateView.setText(DateUtil.formatDate(leave.getReqDate(), "yyyy-MM-dd"));
            // Unit 0 gives the day suffix and any other value gives the hour suffix, e.g. days 2
            // with unit 0 shows "2天", and days 3 with unit 1 shows "3小时".
            lengthView.setText(leave.getDays() + (leave.getUnit() == 0 ? "天" : "小时"));
            startDateView.setText(DateUtil.formatDateMinute(leave.getDateStart()));
            endDateView.setText(DateUtil.formatDateMinute(leave.getDateEnd()));
            descriptionView.setText(leave.getReqRemark());
            // Green is the fallback for every state outside the switch: 1 and 2 turn red, 4 stays
            // green, 8 is grey, and e.g. 16 stays green.
            String stateColor = "#008000";
            switch (leave.getWorkflowProcessState()) {
                case 1:
                    stateColor = "#ff0000";
                    break;
                case 2:
                    stateColor = "#ff0000";
                    break;
                case 4:
                    stateColor = "#008000";
                    break;
                case 8:
                    stateColor = "#999999";
                    break;
            }
            stateView.setText(leave.getWorkflowProcessStateText());
            stateView.setTextColor(Color.parseColor(stateColor));
            stateView.setTextColor(Color.parseColor(stateColor));

            // Each action button is visible only when its matching flag on the Leave is true, so
            // the available actions follow the latest loaded record.
            cancelView.setVisibility(leave.isCanCancel() ? View.VISIBLE : View.GONE);
            modifyView.setVisibility(leave.isCanModify() ? View.VISIBLE : View.GONE);
            deleteView.setVisibility(leave.isCanDelete() ? View.VISIBLE : View.GONE);
            rejectView.setVisibility(leave.isCanReject() ? View.VISIBLE : View.GONE);
            auditingView.setVisibility(leave.isCanAuditing() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_cancle:
                // Type 0 sets up the cancel endpoint and type 1 the delete endpoint in
                // showConfirmDialog.
                showConfirmDialog(leave, 0);
                break;
            case R.id.tv_modify:
                Intent modifyIntent = new Intent(context, CreateLeaveActivity.class);
                // The Leave goes as a Serializable extra under the same "leave" key this activity
                // reads in onCreate.
                modifyIntent.putExtra("leave", leave);
                context.startActivity(modifyIntent);
                break;
            case R.id.tv_delete:
                showConfirmDialog(leave, 1);
                break;
            case R.id.tv_reject:
                Intent rejectIntent = new Intent(context, RejectActivity.class);
                rejectIntent.putExtra("leave", leave);
                context.startActivity(rejectIntent);
                break;
            case R.id.tv_auditing:
                Intent auditIntent = new Intent(context, AuditActivity.class);
                auditIntent.putExtra("leave", leave);
                context.startActivity(auditIntent);
                break;
        }
    }

    /**
     * The parameter shadows the field, so the dialog acts on the Leave captured when it was
     * opened, even if a reload replaces the field meanwhile.
     */
    private void showConfirmDialog(final Leave leave, int type) {
        final AlertDialog alertDialog = new AlertDialog.Builder(context)
                .create();
        // The custom layout is installed on the dialog window after show(), and the message and
        // buttons are then looked up from that window rather than from the activity.
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.dialog_cancel_ok);
        TextView messageView = (TextView) window.findViewById(R.id.tv_message);
        TextView cancelButton = (TextView) window.findViewById(R.id.tv_cancel);
        TextView okButton = (TextView) window.findViewById(R.id.tv_ok);

        // Any type other than 0 or 1 leaves the message blank and requestUrl at its previous
        // value.
        switch (type) {
            case 0:
                messageView.setText("确定要取消该请假吗？");
                requestUrl = "https://www.attendance.example/leave/cancel";
                break;
            case 1:
                messageView.setText("确定要删除该请假吗？");
                requestUrl = "https://www.attendance.example/leave/delete";
                break;
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the request; no progress indicator is shown while the
                // POST runs.
                alertDialog.cancel();
                sendLeaveAction(leave);
            }
        });
    }

    private void sendLeaveAction(Leave leave) {
        RequestParams params = new RequestParams();
        params.put("accesstoken",
                TokenUtil.getAccessToken(context));
        params.put("id", leave.getId());
        // Cancel and delete share this method and differ only in requestUrl, which was chosen by
        // the confirm dialog.
        AsyncHttpHelper.sendPost(requestUrl, params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode,
                                             Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode,
                                headers, response);
                        LogUtil.log("cdh", "leave res===" + response);
                        // On an error only the server's Msg is toasted and the screen stays as it
                        // is.
                        if (response.optBoolean("IsError")) {
                            String msg = response.optString("Msg");
                            ToastUtil.show(context, msg);
                        } else {
                            ToastUtil.show(context, "操作成功");
                            // On success MainActivity is started with refresh=true and item=1;
                            // this activity is not finished by this code.
                            Intent intent = new Intent(context, MainActivity.class);
                            intent.putExtra("refresh", true);
                            intent.putExtra("item", 1);
                            startActivity(intent);
                        }
                    }

                });
    }
}
