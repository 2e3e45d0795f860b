/*
 * Shows one overtime request and lets the user act on it. onCreate binds the Overtime passed in
 * the "overtime" intent extra at once, then sends two independent GET requests: one reloads the
 * same record by id and rebinds the views with the server copy, and the other fetches the audit
 * trail by workflow id and fills the audit list. The record's Can* flags decide which action
 * buttons appear. Tapping one opens a confirm dialog that stores the endpoint in requestUrl, and
 * confirming posts the record id there. initViews must run before any bind, because bindOvertime
 * and the callbacks write to the view fields it fills.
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
import com.calretor.attendance.bean.Overtime;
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

public class OvertimeDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created only once audit data arrives, so until then the audit list has no adapter and shows
     * nothing.
     */
    private WorkflowInfoAdapter auditAdapter;
    private List<WorkflowInfo> workflowInfos;
    private ImageView backView;
    private TextView memberNameView;
    private TextView applyDateView;
    private TextView unitView;
    private TextView lengthView;
    private TextView startDateView;
    private TextView endDateView;
    private TextView descriptionView;
    private MyListView auditListView;
    private TextView processStateView;
    private TextView cancelView;
    private TextView modifyView;
    private TextView deleteView;
    /**
     * Starts as the intent's copy and is replaced by the server copy in loadOvertime; button
     * actions use whichever copy is current when they are tapped.
     */
    private Overtime overtime;
    private TextView rightView;
    private TextView titleView;
    private TextView rejectView;
    private TextView auditingView;
    private Context context;
    /**
     * Shared by showConfirmDialog, which sets it when the dialog is built, and submitOperation,
     * which reads it when OK is pressed. The last dialog opened therefore decides the endpoint.
     */
    private String requestUrl = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overtime_detail);

        context = this;
        // Both load methods call getters on overtime right after this, so callers must pass the
        // "overtime" extra; bindOvertime alone ignores a null.
        if (getIntent() != null) {
            overtime = (Overtime) getIntent().getSerializableExtra("overtime");
        }
        //找到控件
        initViews();
        // Binding the passed record first fills the screen while the requests are in flight;
        // loadOvertime later overwrites the same views.
        bindOvertime(overtime);
        loadOvertime();
        loadWorkflowInfos();
    }

    /**
     * Sends the workflow id and access token. Only a response whose IsError is false and whose
     * Data is non-empty is parsed, as a JSON array of WorkflowInfo. A null or empty array leaves
     * the list without an adapter. There is no failure override, so a failed request leaves the
     * list blank with nothing logged here.
     */
    private void loadWorkflowInfos() {
        RequestParams params = new RequestParams();
        params.put("id", overtime.getWorkflowID());
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.attendance-api.example/workflowapi/getworkflowauditinfos", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("attendance", "getWorkflowInfo single res===" + response);
                // optBoolean yields false when IsError is absent, so a response without that key
                // is handled as a success.
                if (!response.optBoolean("IsError")) {
                    String data = response.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        workflowInfos = JSON.parseArray(data, WorkflowInfo.class);
                        if (workflowInfos != null && workflowInfos.size() > 0) {
                            auditAdapter = new WorkflowInfoAdapter(context, workflowInfos);
                            auditListView.setAdapter(auditAdapter);
                        }
                    }
                }
            }
        });
    }

    /**
     * Refetches the record by id. On success it replaces the field and rebinds. Failures are only
     * logged, so the screen keeps showing the intent's copy.
     */
    private void loadOvertime() {
        RequestParams params = new RequestParams();
        params.put("id", overtime.getId());
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.attendance-api.example/overtime/getsingle", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("attendance", "overtime single res===" + response);
                if (!response.optBoolean("IsError")) {
                    String data = response.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        // Replacing the field means later actions and the modify screen receive
                        // the server copy, not the one from the intent.
                        overtime = JSON.parseObject(data, Overtime.class);
                        bindOvertime(overtime);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("attendance", "overtime statusCode===" + statusCode);
                LogUtil.log("attendance", "overtime responseString===" + responseString);
            }
        });
    }

    /**
     * Shows the back arrow, hides the header's right button, and registers this activity as the
     * click listener for back and the five action buttons. onClick then tells them apart by view
     * id.
     */
    private void initViews() {
        backView = ((ImageView) findViewById(R.id.iv_back));
        backView.setVisibility(View.VISIBLE);
        rightView = (TextView) findViewById(R.id.tv_right);
        rightView.setVisibility(View.GONE);
        titleView = (TextView) findViewById(R.id.tv_title);

        memberNameView = (TextView) findViewById(R.id.tv_MemberName);
        applyDateView = (TextView) findViewById(R.id.tv_ApplyDate);
        lengthView = (TextView) findViewById(R.id.tv_Length);
        unitView = (TextView) findViewById(R.id.tv_Unit);
        startDateView = (TextView) findViewById(R.id.tv_StartDate);
        endDateView = (TextView) findViewById(R.id.tv_EndDate);
        descriptionView = (TextView) findViewById(R.id.tv_description);
        processStateView = ((TextView) findViewById(R.id.tv_WorkflowProcessStateText));
        cancelView = (TextView) findViewById(R.id.tv_cancle);
        modifyView = (TextView) findViewById(R.id.tv_modify);
        deleteView = (TextView) findViewById(R.id.tv_delete);
        rejectView = (TextView) findViewById(R.id.tv_reject);
        auditingView = (TextView) findViewById(R.id.tv_auditing);

        auditListView = ((MyListView) findViewById(R.id.lv_audits));
        backView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        modifyView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        rejectView.setOnClickListener(this);
        auditingView.setOnClickListener(this);
    }

    /**
     * Does nothing for null. Otherwise it fills every detail view and reapplies colour and button
     * visibility, so it is safe to call again with a newer record.
     */
    private void bindOvertime(Overtime overtime) {
        if (overtime != null) {
            titleView.setText("加班单");
            memberNameView.setText(overtime.getMemberName());
            applyDateView.setText(DateUtil.formatDate(overtime.getReqDate(), "yyyy-MM-dd"));
            // Unit 0 appends the day suffix and any other unit appends the hour suffix; e.g. a
            // value of 2 with unit 0 reads "2天", and with unit 1 it reads "2小时".
            lengthView.setText(overtime.getDays() + (overtime.getUnit() == 0 ? "天" : "小时"));
            startDateView.setText(DateUtil.formatDateMinute(overtime.getDateStart()));
            endDateView.setText(DateUtil.formatDateMinute(overtime.getDateEnd()));
            descriptionView.setText(overtime.getReqRemark());

            // The colour starts at the default. States 1 and 2 switch it to red and 8 to grey,
            // while 0, 4 and any unlisted state keep the default.
            String workflowProcessStateColor = "#008000";
            switch (overtime.getWorkflowProcessState()) {
                case 0: {
                    break;
                }
                case 1: {
                    workflowProcessStateColor = "#ff0000";
                    break;
                }
                case 2: {
                    workflowProcessStateColor = "#ff0000";
                    break;
                }
                case 4: {
                    workflowProcessStateColor = "#008000";
                    break;
                }
                case 8: {
                    workflowProcessStateColor = "#999999";
                    break;
                }
            }

            // The label text comes from the server, while its colour is derived only from the
            // numeric state above.
            processStateView.setText(overtime.getWorkflowProcessStateText());
            processStateView.setTextColor(Color.parseColor(workflowProcessStateColor));
            processStateView.setTextColor(Color.parseColor(workflowProcessStateColor));

            // Each action button is shown only when its matching flag is true. GONE also removes
            // its space from the layout.
            cancelView.setVisibility((overtime.isCanCancel() ? View.VISIBLE : View.GONE));
            modifyView.setVisibility((overtime.isCanModify() ? View.VISIBLE : View.GONE));
            deleteView.setVisibility((overtime.isCanDelete() ? View.VISIBLE : View.GONE));
            rejectView.setVisibility((overtime.isCanReject() ? View.VISIBLE : View.GONE));
            auditingView.setVisibility((overtime.isCanAuditing() ? View.VISIBLE : View.GONE));
        }
    }

    /**
     * Cancel, delete, reject and audit all go through the confirm dialog with type codes 0 to 3.
     * Modify opens CreateOvertimeActivity directly with the current record and no confirmation.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.tv_cancle:
                showConfirmDialog(overtime, 0);
                break;
            case R.id.tv_modify:
                Intent intent = new Intent(context, CreateOvertimeActivity.class);
                intent.putExtra("overtime", overtime);
                context.startActivity(intent);
                break;
            case R.id.tv_delete:
                showConfirmDialog(overtime, 1);
                break;
            case R.id.tv_reject:
                showConfirmDialog(overtime, 2);
                break;
            case R.id.tv_auditing:
                showConfirmDialog(overtime, 3);
                break;
        }
    }

    /**
     * The dialog is shown first so it builds its own window before setContentView swaps in the
     * custom layout. The views are looked up through the window because they live in the dialog's
     * layout, not the activity's. The type picks both the message and the endpoint; a type outside
     * 0 to 4 leaves the message empty and requestUrl at its previous value.
     */
    private void showConfirmDialog(final Overtime overtime, int type) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_cancel_ok);
        TextView messageView = (TextView) window.findViewById(R.id.tv_message);
        TextView cancelButton = (TextView) window.findViewById(R.id.tv_cancel);
        TextView okButton = (TextView) window.findViewById(R.id.tv_ok);
        switch (type) {
            case 0:
                messageView.setText("确定要取消该加班吗？");
                requestUrl = "https://www.attendance-api.example/overtime/cancel";
                break;
            case 1:
                messageView.setText("确定要删除该加班吗？");
                requestUrl = "https://www.attendance-api.example/overtime/delete";
                break;
            case 2:
                messageView.setText("确定要驳回该加班吗？");
                requestUrl = "https://www.attendance-api.example/overtime/reject";
                break;
            case 3:
                messageView.setText("确定要审批该加班吗？");
                requestUrl = "https://www.attendance-api.example/overtime/auditing";
                break;
            case 4:
                messageView.setText("确定要反审批该加班吗？");
                requestUrl = "https://www.attendance-api.example/overtime/unauditing";
                break;
        }
        // Closing without confirming sends no request and leaves requestUrl set for the next
        // dialog to overwrite.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is closed before the request starts, and the record submitted is the
                // one captured when the dialog opened.
                dialog.cancel();
                submitOperation(overtime);
            }
        });
    }

    /**
     * Posts the access token and record id to whatever requestUrl holds. If the reply has IsError
     * set, the server's Msg is toasted and the screen stays. Otherwise it toasts success and
     * starts MainActivity with refresh true and item 1; this activity itself is not finished here.
     * Network failures are only logged and show no toast.
     */
    private void submitOperation(Overtime overtime) {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        params.put("id", overtime.getId());
        AsyncHttpHelper.sendPost(requestUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("attendance", "overtime res===" + response);
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    ToastUtil.show(context, "操作成功");
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("refresh", true);
                    intent.putExtra("item", 1);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("attendance", "overtime statusCode===" + statusCode);
                LogUtil.log("attendance", "overtime responseString===" + responseString);
            }
        });

    }


}
