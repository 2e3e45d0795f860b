/*
 * Builds and submits a leave request, either new or editing a Leave passed in the intent under
 * "leave". On start it fills the form, then fetches the workflow's next steps. The first step and
 * its candidate auditors become the defaults, and choosing another step swaps the auditor list.
 * Auditors and notifiers can be added from ContactsActivity results (request codes 0 and 1) and
 * removed by tapping their grid items, while choosing annual leave or 调休 fetches and shows a
 * remaining balance. submit checks the fields in order, then posts to the create or the update
 * endpoint, showing a blocking progress dialog that either outcome closes.
 */
package com.calretor.attendance;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calretor.attendance.adapter.CandicateAuditorAdapter;
import com.calretor.attendance.adapter.MemberNotifyAdapter;
import com.calretor.attendance.bean.CandicateAuditor;
import com.calretor.attendance.bean.ChildNode;
import com.calretor.attendance.bean.Leave;
import com.calretor.attendance.bean.MemberInfo;
import com.calretor.attendance.util.DateTimePickerDialog;
import com.calretor.attendance.util.DateUtil;
import com.calretor.attendance.util.DensityUtil;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.calretor.attendance.widget.MyGridView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

public class CreateLeaveActivity extends BaseActivity implements View.OnClickListener {
    private TextView tv_LeaveType;
    private TextView tv_available;
    private TextView tv_ApplyDate;
    private TextView tv_Unit;
    private TextView tv_StartDate;
    private TextView tv_EndDate;
    private TextView tv_sltChildNode;
    private TextView tv_CustomMembers;
    private TextView tv_Members;
    private EditText et_description;
    private Button btn_ok;
    private Context context;
    private ImageView iv_back;
    private TextView tv_records;
    private TextView tv_name;
    private TextView tv_title;
    /**
     * Stays -1 until loadNextActivities stores the first step's ID; submit then re-resolves it
     * from the step name shown, so -1 is what gets sent if no step was ever loaded.
     */
    private int nextActivityId = -1;
    /**日期选择器***/
    DatePickerDialog datePickerDialog;
    private DateTimePickerDialog dateTimePickerDialog;
    /**
     * Initial value handed to DateTimePickerDialog for the start time; it is set once in onCreate
     * and is not updated after a pick.
     */
    private String startDate;
    private String endDate;
    /**微信服务***/
    private IWXAPI wxApi;
    /**
     * 请假类型 (LeaveType) 0 病假 1 事假 2 出差 3 年休假 4 婚假 5 产假 6 其它 7 调休
     * 13 外出办公 14 陪产假 15 丧假
     ***/
    private int leaveTypeCode;
    /**
     * Rebuilt from auditors on every submit and sent as CustomMembers; it holds IDs as strings.
     */
    private String[] customMemberIds;//自定义审核人
    /**
     * Rebuilt from notifiers on every submit and sent as NotifierMembers.
     */
    private String[] notifierMemberIds;//自定义通知人
    private MyGridView gv_CustomMembers;//审核人自定义
    private MyGridView gv_notifiers;//抄送人自定义
    private CandicateAuditorAdapter auditorAdapter;
    private MemberNotifyAdapter notifierAdapter;
    /**
     * Starts empty so the step dialog and submit's name lookup work before the server responds; it
     * is replaced wholesale by the parsed response.
     */
    private List<ChildNode> childNodes = new ArrayList<>();//下一步流程
    /**
     * The auditors sent with the request; filled from the chosen step's candidates, extended by
     * contact picks (request code 0), shrunk by grid taps.
     */
    private List<CandicateAuditor> auditors = new ArrayList<>();//审核人

    /**
     * Non-null only when editing; this switches the title, the prefilled fields and the submit
     * endpoint to update.
     */
    private Leave leave;
    /**
     * Zero-based month, as Calendar and DatePickerDialog use it; one is added only for display.
     */
    private int applyMonth;//月
    private int applyDay;//日
    /**
     * Last list returned by ContactsActivity for request code 0; its members are merged into
     * auditors rather than kept as the source.
     */
    private ArrayList<MemberInfo> selectedMembers;//自定义审核人集合
    /**
     * Replaced wholesale by each request-code-1 result, so a new pick drops earlier notifiers.
     */
    private ArrayList<MemberInfo> notifiers;//自定义通知人集合

    private int applyYear;//年

    /**
     * fillForm runs before the date fields are set, so in edit mode setLeaveType may already start
     * a balance request here. The step request runs last because its response needs the views from
     * initViews.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leave);
        context = this;
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
        wxApi.registerApp("YOUR_WX_APP_ID");
        // Without a "leave" extra the cast yields null and the form opens in create mode.
        if (getIntent() != null) {
            leave = (Leave) getIntent().getSerializableExtra("leave");
        }
        initViews();
        fillForm();
        Calendar calendar = Calendar.getInstance();
        // Start and end both begin at the current minute in this pattern; they only seed the
        // pickers and are not written into the text views.
        startDate = DateUtil.formatDate(calendar.getTimeInMillis(), "yyyy年MM月dd日 HH:mm");
        endDate = DateUtil.formatDate(calendar.getTimeInMillis(), "yyyy年MM月dd日 HH:mm");
        applyYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, matching what DatePickerDialog expects on the first open.
        applyMonth = calendar.get(Calendar.MONTH);
        applyDay = calendar.get(Calendar.DAY_OF_MONTH);
        loadNextActivities();
    }

    /**
     * 获取下一个审核节点
     ***/
    private void loadNextActivities() {
        // Requests the step list with type 1 and current 0; the response's Data is a JSON array of
        // ChildNode.
        RequestParams params = new RequestParams();
        params.put("type", 1);
        params.put("current", 0);
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.leave-app.example/workflowapi/GetSysDefNextActivities", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("cdh", "getReportMember response===" + response);
                // The server reports errors inside a successful HTTP response through IsError,
                // with Msg shown as a toast.
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    String data = response.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        // parseArray can yield null, hence the reset to an empty list so later
                        // loops over childNodes don't fail.
                        childNodes = JSON.parseArray(data, ChildNode.class);
                        if (childNodes == null) {
                            childNodes = new ArrayList<>();
                        }
                        if (childNodes != null && childNodes.size() > 0) {
                            // The first step is the default: its ID, its name in the label and its
                            // candidate auditors in the grid. The dialog and submit later match
                            // steps by this name.
                            nextActivityId = childNodes.get(0).getID();
                            tv_sltChildNode.setText(childNodes.get(0).getName());
                            String candicateAuditor = childNodes.get(0).getCandicateAuditor();
                            if (!TextUtils.isEmpty(candicateAuditor)) {
                                // The step carries its candidates as a nested JSON string, parsed
                                // separately; if that string is empty, auditors keeps its previous
                                // contents.
                                auditors = JSON.parseArray(candicateAuditor, CandicateAuditor.class);
                                if (auditors != null && auditors.size() > 0) {
                                    auditorAdapter = new CandicateAuditorAdapter(context, auditors);
                                    gv_CustomMembers.setAdapter(auditorAdapter);
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("cdh", "leave statusCode===" + statusCode);
                LogUtil.log("cdh", "leave responseString===" + responseString);
            }
        });
    }

    private void initViews() {
        iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setVisibility(View.VISIBLE);
        tv_records = (TextView) findViewById(R.id.tv_records);
        // The shared header shows only the back button and title on this screen.
        tv_records.setVisibility(View.GONE);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_name.setVisibility(View.GONE);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_LeaveType = (TextView) findViewById(R.id.tv_LeaveType);//请假类型
        tv_available = (TextView) findViewById(R.id.tv_available);//可用天数/小时数
        tv_ApplyDate = (TextView) findViewById(R.id.tv_ApplyDate);//申请日期
        // et_Length is declared lower in the class but assigned here with the other views.
        et_Length = (EditText) findViewById(R.id.et_Length);//请假时长
        tv_Unit = (TextView) findViewById(R.id.tv_Unit);//单位:天/小时
        tv_StartDate = (TextView) findViewById(R.id.tv_StartDate);//开始时间
        tv_EndDate = (TextView) findViewById(R.id.tv_EndDate);//结束时间
        et_description = (EditText) findViewById(R.id.et_description);
        tv_sltChildNode = (TextView) findViewById(R.id.tv_sltChildNode);
        tv_CustomMembers = (TextView) findViewById(R.id.tv_CustomMembers);
        tv_Members = (TextView) findViewById(R.id.tv_Members);
        gv_CustomMembers = (MyGridView) findViewById(R.id.gv_CustomMembers);
        gv_notifiers = (MyGridView) findViewById(R.id.gv_notifiers);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        iv_back.setOnClickListener(this);
        tv_LeaveType.setOnClickListener(this);
        tv_ApplyDate.setOnClickListener(this);
        tv_Unit.setOnClickListener(this);
        tv_StartDate.setOnClickListener(this);
        tv_EndDate.setOnClickListener(this);

        tv_sltChildNode.setOnClickListener(this);
        tv_CustomMembers.setOnClickListener(this);
        tv_Members.setOnClickListener(this);
        btn_ok.setOnClickListener(this);
        // A tap removes that auditor from the list the adapter wraps, so the grid and the IDs
        // submit will send shrink together. The adapter exists whenever the grid has items to tap.
        gv_CustomMembers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                auditors.remove(position);
                auditorAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * In edit mode setLeaveType maps the stored type name to leaveTypeCode and leaveTypeIndex;
     * Unit 0 displays as days, any other value as hours.
     */
    private void fillForm() {
        if (leave != null) {
            tv_title.setText("修改请假");
            tv_LeaveType.setText(leave.getLeaveTypes());
            setLeaveType(leave.getLeaveTypes());
            tv_ApplyDate.setText(DateUtil.formatDate(leave.getReqDate(), "yyyy-MM-dd"));
            et_Length.setText(leave.getDays() + "");
            tv_Unit.setText(leave.getUnit() == 0 ? "天" : "小时");
            tv_StartDate.setText(DateUtil.formatDateMinute(leave.getDateStart()));
            tv_EndDate.setText(DateUtil.formatDateMinute(leave.getDateEnd()));
            et_description.setText(leave.getReqRemark());
        } else {
            tv_title.setText("请假申请");
            tv_LeaveType.setText("事假");
            // Code 1 with the default leaveTypeIndex of 0 matches the 事假 row, so the type dialog
            // opens with it checked.
            leaveTypeCode = 1;
            tv_ApplyDate.setText(DateUtil.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
            tv_Unit.setText("天");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sltChildNode://下个环节
                showChildNodeDialog();
                break;
            case R.id.tv_CustomMembers://自定义审批人
                // With candidates already present this opens a list of them; with none it goes
                // straight to the contact picker, whose result arrives under request code 0.
                if (auditors != null && auditors.size() > 0) {
                    showCustomMembersDialog();
                } else {
                    Intent intent = new Intent(context, ContactsActivity.class);
                    intent.putExtra("showCheckBox", true);
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.tv_Members://选择抄送人
                Intent contactsIntent = new Intent(context, ContactsActivity.class);
                contactsIntent.putExtra("showCheckBox", true);
                // Request code 1 routes the contact result into notifiers in onActivityResult.
                startActivityForResult(contactsIntent, 1);
                break;
            case R.id.btn_ok:
                submit();
                break;
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_ApplyDate:
                // Opens at the last date picked, or today on the first open, since
                // onDateSetListener stores each pick back into these fields.
                datePickerDialog = new DatePickerDialog(context, onDateSetListener, applyYear, applyMonth, applyDay);
                datePickerDialog.show();
                break;
            case R.id.tv_LeaveType:
                showLeaveTypeDialog();
                break;
            case R.id.tv_Unit:
                showUnitDialog();
                break;
            case R.id.tv_StartDate:
                // The picker writes its result into tv_StartDate itself; submit reads the times
                // from the text views, not from startDate or endDate.
                dateTimePickerDialog = new DateTimePickerDialog(this, startDate);
                dateTimePickerDialog.show(tv_StartDate);
                break;
            case R.id.tv_EndDate:
                dateTimePickerDialog = new DateTimePickerDialog(this, endDate);
                dateTimePickerDialog.show(tv_EndDate);
                break;
        }
    }

    private void showCustomMembersDialog() {
        // show() runs before the window is configured so the dialog's own content is in place
        // before the custom layout replaces it; the width is then set to two thirds of the screen.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (dm.widthPixels * 0.66F);
        window.setAttributes(lp);
        window.setContentView(R.layout.dialog_leave_type);
        RadioGroup radioGroup = (RadioGroup) window.findViewById(R.id.rg);
        for (int i = 0; i < auditors.size(); i++) {
            RadioButton radioButton = new RadioButton(this);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(DensityUtil.dip2px(context, 20), DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10));
            radioButton.setLayoutParams(params);
            radioButton.setText(auditors.get(i).getName());
            radioButton.setTextSize(16);
            // A transparent button drawable hides the standard radio circle; bg_radio is drawn on
            // the left instead. setCompoundDrawables needs the bounds set beforehand, hence
            // setBounds with the drawable's minimum size.
            radioButton.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            radioButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            Drawable drawable = getResources().getDrawable(R.drawable.bg_radio);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            radioButton.setCompoundDrawables(drawable, null, null, null);
            radioButton.setCompoundDrawablePadding(10);
            radioGroup.addView(radioButton);
        }
        // The listener is attached after the rows are added, and selecting a row closes the
        // dialog.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                dialog.cancel();
                RadioButton bt = (RadioButton) group.findViewById(checkedId);
                LogUtil.log("cdh", bt.getText().toString());
            }
        });
    }

    /**
     * Lists each step by name in a radio list built like the other dialogs, with the row whose
     * name equals the current label pre-checked.
     */
    private void showChildNodeDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (dm.widthPixels * 0.66F);
        window.setAttributes(lp);
        window.setContentView(R.layout.dialog_leave_type);
        RadioGroup radioGroup = (RadioGroup) window.findViewById(R.id.rg);
        for (int i = 0; i < childNodes.size(); i++) {
            RadioButton radioButton = new RadioButton(this);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(DensityUtil.dip2px(context, 20), DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10));
            radioButton.setLayoutParams(params);
            radioButton.setText(childNodes.get(i).getName());
            radioButton.setTextSize(16);
            radioButton.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            radioButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            Drawable drawable = getResources().getDrawable(R.drawable.bg_radio);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            radioButton.setCompoundDrawables(drawable, null, null, null);
            radioButton.setCompoundDrawablePadding(10);
            String text = tv_sltChildNode.getText().toString();
            // Checking the row before the listener is attached means this pre-selection does not
            // count as a user choice.
            if(!TextUtils.isEmpty(text) && text.equals(childNodes.get(i).getName())){
                radioButton.setChecked(true);
            }
            radioGroup.addView(radioButton);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                dialog.cancel();
                RadioButton bt = (RadioButton) group.findViewById(checkedId);
                String s = bt.getText().toString();
                tv_sltChildNode.setText(s);
                // Steps are matched by name, so with duplicate names the first one wins. The
                // chosen step's candidates replace any auditors added by hand, and a step without
                // candidates leaves an empty list. nextActivityId is not touched here; submit
                // resolves it from the label.
                for(ChildNode childNode:childNodes){
                    if(s.equals(childNode.getName())){
                        String candicateAuditor = childNode.getCandicateAuditor();
                        auditors = JSON.parseArray(candicateAuditor, CandicateAuditor.class);
                        if (auditors == null) {
                            auditors = new ArrayList<>();
                        }
                        auditorAdapter = new CandicateAuditorAdapter(context, auditors);
                        gv_CustomMembers.setAdapter(auditorAdapter);
                        break;
                    }
                }
            }
        });
    }

    private ProgressDialog progressDialog;

    /**
     * Touching outside does not close it; back cancels it, and the cancel listener dismisses it.
     * Both response paths of submit close it.
     */
    private void showSavingDialog() {
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在保存中...");
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (progressDialog.isShowing()) progressDialog.dismiss();
            }
        });
        progressDialog.show();
    }

    private EditText et_Length;//请假时长

    /**
     * Checks run in screen order and the first failure shows a toast and returns, so nothing is
     * sent and no progress dialog appears until all pass.
     */
    private void submit() {
        /**检查申请日期****/
        if (TextUtils.isEmpty(tv_ApplyDate.getText().toString())) {
            ToastUtil.show(context, "请选择申请日期");
            return;
        }
        /***检查请假时长***/
        if (TextUtils.isEmpty(et_Length.getText().toString())) {
            ToastUtil.show(context, "请输入请假时长");
            return;
        } else {
            // Zero and negative lengths are rejected, and so is text that is no number (such as a
            // lone "."). Fractions such as 0.5 are accepted and sent as typed, in whichever unit
            // tv_Unit shows.
            double dayNumbers;
            try {
                // For example, "0.5" passes, while "0", "-1" or "." end up at zero or below and
                // are rejected.
                dayNumbers = Double.parseDouble(et_Length.getText().toString());
            } catch (NumberFormatException e) {
                dayNumbers = 0;
            }
            if (dayNumbers <= 0) {
                ToastUtil.show(context, "请假时长必须大于0");
                return;
            }
        }
        /**检查开始时间***/
        String startDate = tv_StartDate.getText().toString();
        if (TextUtils.isEmpty(startDate)) {
            ToastUtil.show(context, "请选择开始时间");
            return;
        }
        /***检查结束时间***/
        String endDate = tv_EndDate.getText().toString();
        if (TextUtils.isEmpty(endDate)) {
            ToastUtil.show(context, "请选择结束时间");
            return;
        }
        /***检查起始时间***/
        int result = startDate.compareTo(endDate);
        if (result >= 0) {
            ToastUtil.show(context, "请假结束时间必须大于开始时间！");
            return;
        }
        /***检查请假备注***/
        if (TextUtils.isEmpty(et_description.getText().toString())) {
            ToastUtil.show(context, "请输入申请备注");
            return;
        }
        showSavingDialog();
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        // Sent exactly as displayed: yyyy-MM-dd from fillForm, or the unpadded year-month-day text
        // after a pick in the date dialog.
        params.put("ReqDate", tv_ApplyDate.getText().toString());
        params.put("LeaveType", leaveTypeCode);
        params.put("DateStart", tv_StartDate.getText().toString());
        params.put("DateEnd", tv_EndDate.getText().toString());
        // Days and Unit go out as the typed text and the displayed label (天 or 小时), not as the
        // parsed number or a unit code.
        params.put("Days", et_Length.getText().toString());
        params.put("Unit", tv_Unit.getText().toString());
        params.put("ReqRemark", et_description.getText().toString());
        /**下一个审核节点名称与ID****/
        String nextActivityName = tv_sltChildNode.getText().toString();
        // The label is the source of truth for the step; if no loaded step has that name, the last
        // stored ID is sent.
        for(ChildNode childNode:childNodes){
            if(nextActivityName.equals(childNode.getName())){
                nextActivityId = childNode.getID();
                break;
            }
        }
        params.put("NextActivityId", nextActivityId);
        /**自定义审批人**/
        if (auditors != null && auditors.size() > 0) {
            List<String> customMemberIdList = new ArrayList<>();
            for (CandicateAuditor candicateAuditor : auditors) {
                customMemberIdList.add(candicateAuditor.getID() + "");
            }
            customMemberIds = customMemberIdList.toArray(new String[customMemberIdList.size()]);
            params.put("CustomMembers", customMemberIds);
        }
        /**自定义抄送人**/
        if (notifiers != null && notifiers.size() > 0) {
            List<String> notifierIdList = new ArrayList<>();
            for (MemberInfo info : notifiers) {
                notifierIdList.add(info.getMemberId() + "");
            }
            notifierMemberIds = notifierIdList.toArray(new String[notifierIdList.size()]);
            params.put("NotifierMembers", notifierMemberIds);
        }
        // 修改假单时提交到更新接口
        String url = "https://www.leave-app.example/leave/create";
        // Edit mode posts the same fields to the update endpoint plus the leave's ID.
        if (leave != null) {
            url = "https://www.leave-app.example/leave/update";
            params.put("ID", leave.getId());
        }
        AsyncHttpHelper.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("cdh", "create leave res===" + response);
                // The progress dialog closes before the result is read, so an IsError response
                // leaves the form open for another try.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    // On success the records screen is opened on top; this activity is not
                    // finished.
                    startActivity(new Intent(context, LeaveRecordsActivity.class));
                }


            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure with a JSON body or with none (no network) arrives here.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Both failure variants end here, so the progress dialog is closed whatever form
                // the failure takes; the failure itself is only logged.
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("cdh", "node statusCode===" + statusCode);
                LogUtil.log("cdh", "node responseString===" + responseString);
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
            }
        });

    }

    /**
     * Cancelled pickers or missing data leave the lists unchanged; request code 0 merges into
     * auditors and request code 1 replaces notifiers.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (requestCode == 0) {
                    selectedMembers = data.getExtras().getParcelableArrayList("selectList");
                    for (MemberInfo info : selectedMembers) {
                        LogUtil.log("cdh", "info==" + info);
                        // Each contact becomes an auditor from its member ID and text; contains()
                        // relies on CandicateAuditor's equals, so a contact it judges present is
                        // not added twice.
                        CandicateAuditor auditor = new CandicateAuditor(info.getMemberId(), info.getText());
                        if (!auditors.contains(auditor)) {
                            auditors.add(auditor);
                            // The adapter is created on the first addition when no step supplied
                            // candidates; after that a refresh is enough because it wraps the same
                            // list.
                            if (auditorAdapter == null) {
                                auditorAdapter = new CandicateAuditorAdapter(context, auditors);
                                gv_CustomMembers.setAdapter(auditorAdapter);
                            } else {
                                auditorAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else if (requestCode == 1) {
                    notifiers = data.getExtras().getParcelableArrayList("selectList");
                    // Adapter and tap-to-remove listener are set only for a non-empty result; taps
                    // remove from notifiers, which submit reads.
                    if (notifiers != null && notifiers.size() > 0) {
                        notifierAdapter = new MemberNotifyAdapter(context, notifiers);
                        gv_notifiers.setAdapter(notifierAdapter);
                        gv_notifiers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                notifiers.remove(position);
                                notifierAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Two fixed rows, days and hours. The tick follows the current label, and any text other than
     * 天 ticks the hours row.
     */
    private void showUnitDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_leave_unit);
        LinearLayout linear_0 = (LinearLayout) window.findViewById(R.id.linear_0);
        LinearLayout linear_1 = (LinearLayout) window.findViewById(R.id.linear_1);
        final ImageView iv_0 = (ImageView) window.findViewById(R.id.iv_0);
        final ImageView iv_1 = (ImageView) window.findViewById(R.id.iv_1);
        linear_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking a row closes the dialog and writes the unit label that submit sends as
                // Unit.
                dialog.cancel();
                iv_0.setVisibility(View.VISIBLE);
                iv_1.setVisibility(View.INVISIBLE);
                tv_Unit.setText("天");
            }
        });
        linear_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                iv_1.setVisibility(View.VISIBLE);
                iv_0.setVisibility(View.INVISIBLE);
                tv_Unit.setText("小时");
            }
        });
        String unit = tv_Unit.getText().toString().trim();
        if (unit.equals("天")) {
            iv_0.setVisibility(View.VISIBLE);
            iv_1.setVisibility(View.INVISIBLE);
        } else {
            iv_1.setVisibility(View.VISIBLE);
            iv_0.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 选择请假类型
     ***/
    private void showLeaveTypeDialog() {
        // When editing, the type name shown sets leaveTypeCode and leaveTypeIndex before the rows
        // are built, so the shown type is pre-checked and closing the dialog without a tap keeps
        // it. For annual leave or "调休", this also starts the balance request.
        if (leave != null) {
            // This call also hides tv_available before the dialog is shown.
            setLeaveType(tv_LeaveType.getText().toString());
        }
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (dm.widthPixels * 0.66F);
        // Unlike the other list dialogs this one also caps the height at two thirds of the screen,
        // since it holds eleven rows.
        lp.height = (int) (dm.heightPixels * 0.66F);
        window.setAttributes(lp);
        window.setContentView(R.layout.dialog_leave_type);
        RadioGroup radioGroup = (RadioGroup) window.findViewById(R.id.rg);
        // Eleven rows, one for each index that leaveTypeName knows; the order here is the one
        // leaveTypeIndex refers to.
        int leaveTypeNumbers = 11;
        for (int i = 0; i < leaveTypeNumbers; i++) {
            RadioButton radioButton = new RadioButton(context);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(DensityUtil.dip2px(context, 20), DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10));
            radioButton.setLayoutParams(params);
            String leaveType = leaveTypeName(i);
            radioButton.setText(leaveType);
            radioButton.setTextSize(16);
            radioButton.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            radioButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            Drawable drawable = getResources().getDrawable(R.drawable.bg_radio);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            radioButton.setCompoundDrawables(drawable, null, null, null);
            radioButton.setCompoundDrawablePadding(10);
            // Pre-checks the row at leaveTypeIndex before the listener is attached, so the
            // pre-selection does not trigger setLeaveType.
            if ((i == 0 && leaveTypeIndex == 0) || i == leaveTypeIndex) radioButton.setChecked(true);
            radioGroup.addView(radioButton);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                dialog.cancel();
                RadioButton bt = (RadioButton) group.findViewById(checkedId);
                String s = bt.getText().toString();
                // The row text is both displayed and mapped to the code by setLeaveType, so the
                // names here and in setLeaveType must match exactly.
                tv_LeaveType.setText(s);
                setLeaveType(s);
            }
        });
    }


    /**当前选中的请假类型在列表中的序号***/
    private int leaveTypeIndex = 0;

    /**
     * Maps a displayed type name to leaveTypeCode, the value sent as LeaveType, and to
     * leaveTypeIndex, its row in the dialog. The two differ, so 病假 gives code 0 but row 1, and
     * 外出办公 gives code 13 but row 3. The balance line is hidden first and only the annual leave and
     * 调休 cases start a request that shows it again. An unknown name leaves both fields unchanged.
     */
    private void setLeaveType(String leaveType) {
        tv_available.setVisibility(View.GONE);
        switch (leaveType) {
            case "病假":
                leaveTypeCode = 0;
                leaveTypeIndex = 1;
                break;
            case "事假":
                leaveTypeCode = 1;
                leaveTypeIndex = 0;
                break;
            case "出差":
                leaveTypeCode = 2;
                leaveTypeIndex = 2;
                break;
            case "外出办公":
                leaveTypeCode = 13;
                leaveTypeIndex = 3;
                break;
            case "年休假":
                leaveTypeCode = 3;
                leaveTypeIndex = 4;
                loadAnnualLeave();
                break;
            case "婚假":
                leaveTypeCode = 4;
                leaveTypeIndex = 5;
                break;
            case "产假":
                leaveTypeCode = 5;
                leaveTypeIndex = 6;
                break;
            case "陪产假":
                leaveTypeCode = 14;
                leaveTypeIndex = 7;
                break;
            case "丧假":
                leaveTypeCode = 15;
                leaveTypeIndex = 8;
                break;
            case "调休":
                leaveTypeCode = 7;
                leaveTypeIndex = 9;
                loadOvertime();
                break;
            case "其它":
                leaveTypeCode = 6;
                leaveTypeIndex = 10;
                break;
        }
    }

    /**
     * Inverse of the leaveTypeIndex mapping in setLeaveType: it gives the row text for each index
     * from 0 to 10 and an empty string for any other index.
     */
    private String leaveTypeName(int index) {
        String leaveType = "";
        switch (index) {
            case 0:
                leaveType = "事假";
                break;
            case 1:
                leaveType = "病假";
                break;
            case 2:
                leaveType = "出差";
                break;
            case 3:
                leaveType = "外出办公";
                break;
            case 4:
                leaveType = "年休假";
                break;
            case 5:
                leaveType = "婚假";
                break;
            case 6:
                leaveType = "产假";
                break;
            case 7:
                leaveType = "陪产假";
                break;
            case 8:
                leaveType = "丧假";
                break;
            case 9:
                leaveType = "调休";
                break;
            case 10:
                leaveType = "其它";
                break;
        }
        return leaveType;
    }

    /**
     * Fetches the annual leave balance. DaysTotal is read from the Data object, and a missing
     * value reads as 0, which shows the "none available" text. For example, 2.5 shows as 可用年休2.5天.
     */
    private void loadAnnualLeave() {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.leave-app.example/check/annualleave/getuseannunalleave", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("cdh", "年休 res===" + response);
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    String data = response.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        // Anything above zero is shown with its number, and zero or less shows the
                        // no-balance text.
                        double daysTotal = JSON.parseObject(data).getDoubleValue("DaysTotal");
                        tv_available.setVisibility(View.VISIBLE);
                        if (daysTotal > 0) {
                            tv_available.setText("可用年休" + daysTotal + "天");
                        } else {
                            tv_available.setText("无可用年休");
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("cdh", "node statusCode===" + statusCode);
                LogUtil.log("cdh", "node responseString===" + responseString);
            }
        });
    }

    /**
     * Same flow as loadAnnualLeave, but for the 调休 balance; DaysTotal is shown in days whatever
     * unit the form uses.
     */
    private void loadOvertime() {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.leave-app.example/overtime/getuseovertime", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("cdh", "调休 res===" + response);
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    String data = response.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        // For example, a DaysTotal of 1.5 shows 可用加班1.5天, and 0 or below shows
                        // 无可用加班.
                        double daysTotal = JSON.parseObject(data).getDoubleValue("DaysTotal");
                        tv_available.setVisibility(View.VISIBLE);
                        if (daysTotal > 0) {
                            tv_available.setText("可用加班" + daysTotal + "天");
                        } else {
                            tv_available.setText("无可用加班");
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("cdh", "node statusCode===" + statusCode);
                LogUtil.log("cdh", "node responseString===" + responseString);
            }
        });
    }
    /**
     * 申请日期选择回调，将所选日期显示在申请日期上
     */
    private DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
            // Storing the pick means the next date dialog opens on this date instead of today.
            applyYear = year;
            applyMonth = month;
            applyDay = dayOfMonth;
            // 月份从0开始，显示时加1
            tv_ApplyDate.setText(applyYear + "-" + (applyMonth + 1) + "-" + applyDay);
        }
    };
}
