/*
 * Runs a leave-request form as a fragment: the user picks a leave type, unit, dates, duration, an
 * approval node with its auditors, and notifiers, then submits everything in one POST. Approval
 * nodes are fetched each time the fragment becomes visible; choosing a node swaps the auditor
 * list, which the custom-members grid adapter shares by reference. Contact picks come back through
 * onActivityResult with request code 0 for auditors and 1 for notifiers. A successful create
 * returns a leave id, which the success dialog can share as a WeChat message built from the
 * current form fields.
 */
package com.calretor.attendance.leave;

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
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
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
import com.calretor.attendance.AsyncHttpHelper;
import com.calretor.attendance.ContactsActivity;
import com.calretor.attendance.LeaveRecordsActivity;
import com.calretor.attendance.R;
import com.calretor.attendance.SettingActivity;
import com.calretor.attendance.adapter.CandicateAuditorAdapter;
import com.calretor.attendance.adapter.MemberNotifyAdapter;
import com.calretor.attendance.bean.CandicateAuditor;
import com.calretor.attendance.bean.ChildNode;
import com.calretor.attendance.bean.MemberInfo;
import com.calretor.attendance.util.DateTimePickerDialog;
import com.calretor.attendance.util.DateUtil;
import com.calretor.attendance.util.DensityUtil;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.calretor.attendance.widget.CustomScrollView;
import com.calretor.attendance.widget.MyGridView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * 简介：请假申请
 */
public class LeaveFragment extends Fragment implements View.OnClickListener {
    private TextView nameView;
    private TextView titleView;
    private TextView recordsView;
    private CustomScrollView scrollView;
    private TextView leaveTypeView;
    private TextView availableView;
    private TextView applyDateView;
    private EditText lengthEdit;
    private TextView unitView;
    private TextView startDateView;
    private TextView endDateView;
    private TextView membersView;
    private EditText descriptionEdit;
    private Button okButton;
    private MyGridView customMembersGrid;
    private MyGridView notifiersGrid;
    /**
     * Approval node id sent as NextActivityId; stays -1 until loadChildNodes sees at least one
     * node or submitLeave matches the displayed node name.
     */
    private int nextActivityId = -1;
    /**
     * Approval nodes from the last successful node fetch; showChildNodeDialog lists them and
     * submitLeave resolves the displayed name against them. Never null: a null parse result is
     * replaced with an empty list.
     */
    private List<ChildNode> childNodes = new ArrayList<>();

    /**
     * Auditors shown in customMembersGrid. The adapter holds this same list, so in-place add and
     * remove need only notifyDataSetChanged. Replacing the list needs a new adapter, which every
     * replacing path creates.
     */
    private List<CandicateAuditor> candidateAuditors = new ArrayList<>();
    /**
     * Last contact selections returned for request codes 0 and 1. Only selectedNotifiers is read
     * at submit time; auditor picks are merged into candidateAuditors.
     */
    private ArrayList<MemberInfo> selectedMembers;
    private ArrayList<MemberInfo> selectedNotifiers;
    /**
     * Spinner shown while the create request runs; both success and failure callbacks cancel it.
     */
    private ProgressDialog progressDialog;
    /**
     * Built fresh in submitLeave from the current auditor and notifier lists as decimal-string ids
     * for the request.
     */
    private String[] customMemberIds;
    private String[] notifierMemberIds;
    private CandicateAuditorAdapter customMembersAdapter;
    private MemberNotifyAdapter notifiersAdapter;
    /**
     * Numeric code sent to the server as LeaveType. It differs from leaveTypeIndex, the position
     * in the type dialog: for "外出办公" the index is 3 and the code is 13.
     */
    private int leaveType;
    private Context context;
    /**
     * Position of the chosen type in the 11-row type dialog and the key passed to leaveTypeName; 0
     * matches the "事假" default set in initDefaults.
     */
    private int leaveTypeIndex = 0;
    private TextView childNodeView;
    private TextView customMembersView;
    private DateTimePickerDialog datePopup;
    private IWXAPI wxApi;
    /**
     * Seed for the apply-date DatePickerDialog, updated after each pick. month is zero-based, as
     * Calendar and DatePicker use it.
     */
    private int year;
    private int month;
    private int day;
    /**
     * Initial value text given to DateTimePickerDialog for start and end; both hold the same
     * current time, formatted when the activity is created.
     */
    private String startDateDefault;
    private String endDateDefault;
    DatePickerDialog datePickerDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the host activity rather than the parameter, so toasts, dialogs and HTTP helpers
        // use an activity context.
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogUtil.log("LeaveFragment", " leave onCreateView==");
        // Start of a timing measure that onResume logs as the time from view creation to resume.
        startTime = System.currentTimeMillis();
        return inflater.inflate(R.layout.activity_leave, container, false);
    }
    long startTime ;
    @Override
    public void onResume() {
        super.onResume();
        // Logs milliseconds elapsed since onCreateView. On a later resume without a new view, this
        // is measured from the last onCreateView.
        Log.e("LeaveFragment","leave time = "+(System.currentTimeMillis()-startTime));
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The fragment is shown and hidden rather than recreated, so approval nodes are reloaded
        // every time it becomes visible again.
        if (!hidden) {
            LogUtil.log("LeaveFragment", "leave hidden==" + hidden);
            loadChildNodes();
        } else {
            if (getActivity() != null) {
                LogUtil.log("LeaveFragment", "leave 不可见 hidden==" + hidden);
                // Hidden case: the keyboard is closed only while attached to an activity, since
                // hideKeyboard needs one for its focus and window token.
                hideKeyboard(getActivity());
            }
        }
    }

    /**
     * Posts to the UI thread, then closes the soft keyboard using the focused view's window token;
     * if nothing has focus, nothing happens.
     */
    public void hideKeyboard(final Activity act) {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) act
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (act.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(act
                                    .getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Creates the WeChat API handle and registers the app id before any share; shareToWeChat
        // relies on wxApi being set here.
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WX_APP_ID", true);
        wxApi.registerApp("YOUR_WX_APP_ID");
        // bindViews must run first, because initDefaults writes into the views it looks up;
        // getView() is non-null here, as onCreateView has already returned the layout.
        bindViews();
        initDefaults();
        // One Calendar snapshot seeds both default texts for the date-time picker and the year,
        // month and day for the apply-date picker.
        Calendar c = Calendar.getInstance();
        startDateDefault = DateUtil.formatDate(c.getTimeInMillis(), "yyyy年MM月dd日 HH:mm");
        endDateDefault = DateUtil.formatDate(c.getTimeInMillis(), "yyyy年MM月dd日 HH:mm");
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 分享到微信
     *
     * @param leaveId
     */
    private void shareToWeChat(int leaveId) {
        // The leave id is placed in the URL-encoded redirect, so opening the shared link leads to
        // that leave's view page. The description is read from the form at share time, so edits
        // made after submitting show up in it; for example, length 2 with unit "天" and index 0
        // gives "…申请了2天事假开始时间：…".
        WXWebpageObject webPage = new WXWebpageObject();
        String url = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=YOUR_WX_OAUTH_APP_ID"
                + "&redirect_uri=http%3A%2F%2Fwww.attendance.example%2Fmobile%2Fmanage%2F%23attendance%2Fleave%2Fview%2F"
                + leaveId + "&response_type=code&scope=snsapi_base&state=0#wechat_redirect";
        Log.e("LeaveFragment", "url==" + url);
        webPage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webPage);
        msg.title = "考勤助手";
        msg.description = TokenUtil.getMemberName(context) + "申请了" +
                lengthEdit.getText().toString() + unitView.getText().toString()
                + leaveTypeName(leaveTypeIndex) + "开始时间：" +
                startDateView.getText().toString() + "，结束时间：" +
                endDateView.getText().toString();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("text");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);

    }

    /**
     * Makes the request transaction tag from the prefix plus current epoch millis; with prefix
     * "text" and millis 123 the result is "text123", and with a null prefix just "123".
     */
    private String buildTransactionId(final String prefix) {
        return ((prefix == null) ? String.valueOf(System.currentTimeMillis()) : (prefix + System
                .currentTimeMillis()));
    }

    /**
     * 加载审批节点
     */
    private void loadChildNodes() {
        // Fetches the approval nodes for request type 1 at position 0; the first node returned
        // becomes the default node and supplies the initial auditor list.
        RequestParams params = new RequestParams();
        params.put("type", 1);
        params.put("current", 0);
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.attendance.example/workflowapi/GetSysDefNextActivities", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("LeaveFragment", "getReportMember response===" + response);
                // The server reports logical errors in the body with IsError and Msg, even on HTTP
                // success, so that flag is checked before Data.
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    String data = response.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        // Data is a JSON array text; a null parse result is replaced with an empty
                        // list so later loops over childNodes never see null.
                        childNodes = JSON.parseArray(data, ChildNode.class);
                        if (childNodes == null) {
                            childNodes = new ArrayList<>();
                        }
                        // Defaults come from the first node: its ID, its name in the node field,
                        // and its auditor JSON. When that JSON is empty, the existing auditor list
                        // and grid are kept as they were.
                        if (childNodes!=null&&childNodes.size()>0) {
                            nextActivityId = childNodes.get(0).getID();
                            childNodeView.setText(childNodes.get(0).getName());
                            String candicateAuditor = childNodes.get(0).getCandicateAuditor();
                            if (!TextUtils.isEmpty(candicateAuditor)) {
                                candidateAuditors = JSON.parseArray(candicateAuditor, CandicateAuditor.class);
                                if (candidateAuditors != null) {
                                    customMembersAdapter = new CandicateAuditorAdapter(context,candidateAuditors);
                                    customMembersGrid.setAdapter(customMembersAdapter);
                                }
                            }
                        }
                    }
                }

            }

            // Only the string-body failure overload is overridden here; failures are logged and
            // the form keeps its previous nodes.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("LeaveFragment", "leave statusCode===" + statusCode);
                LogUtil.log("LeaveFragment", "leave responseString===" + responseString);
            }
        });

    }

    /**
     * Looks up every form view from the inflated layout, sets the fixed titles, and routes all
     * tappable fields to onClick through this fragment.
     */
    private void bindViews() {
        nameView = (TextView) getView().findViewById(R.id.tv_name);
        nameView.setText(TokenUtil.getMemberName(getActivity()));
        titleView = (TextView) getView().findViewById(R.id.tv_title);
        titleView.setText("请假申请");
        recordsView = (TextView) getView().findViewById(R.id.tv_records);
        recordsView.setText("请假记录");
        scrollView = (CustomScrollView) getView().findViewById(R.id.scrollView);
        leaveTypeView = (TextView) getView().findViewById(R.id.tv_LeaveType);
        availableView = (TextView) getView().findViewById(R.id.tv_available);
        applyDateView = (TextView) getView().findViewById(R.id.tv_ApplyDate);
        lengthEdit = (EditText)  getView().findViewById(R.id.et_Length);
        unitView = (TextView)  getView().findViewById(R.id.tv_Unit);
        startDateView = (TextView)  getView().findViewById(R.id.tv_StartDate);
        endDateView = (TextView)  getView().findViewById(R.id.tv_EndDate);
        descriptionEdit = (EditText)  getView().findViewById(R.id.et_description);
        childNodeView = (TextView)  getView().findViewById(R.id.tv_sltChildNode);
        customMembersView = (TextView)  getView().findViewById(R.id.tv_CustomMembers);
        membersView = (TextView)  getView().findViewById(R.id.tv_Members);
        customMembersGrid = (MyGridView)  getView().findViewById(R.id.gv_CustomMembers);
        notifiersGrid = (MyGridView)  getView().findViewById(R.id.gv_notifiers);
        okButton  = (Button)  getView().findViewById(R.id.btn_ok);
        recordsView.setOnClickListener(this);
        leaveTypeView.setOnClickListener(this);
        applyDateView.setOnClickListener(this);
        unitView.setOnClickListener(this);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
        childNodeView.setOnClickListener(this);
        customMembersView.setOnClickListener(this);
        membersView.setOnClickListener(this);
        okButton.setOnClickListener(this);
        nameView.setOnClickListener(this);
        // Tapping an auditor tile removes that auditor; the adapter wraps the same list, so
        // notifyDataSetChanged is enough to redraw.
        customMembersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                candidateAuditors.remove(position);
                customMembersAdapter.notifyDataSetChanged();
            }
        });
        // The touch is consumed by returning true, so focus and the keyboard are handled by hand.
        // The 50 ms delay lets the scroll view reach the bottom before the field takes focus. The
        // runnable is posted on every touch event of a gesture, down and up alike.
        descriptionEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        //点击显示软键盘，需要先获取焦点，点击隐藏软键盘则不需要
                        descriptionEdit.setFocusable(true);
                        descriptionEdit.setFocusableInTouchMode(true);
                        descriptionEdit.requestFocus();
                        InputMethodManager imm = (InputMethodManager) descriptionEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        //参数二指定只显示软键盘
                        imm.showSoftInput(descriptionEdit, 0);
                    }
                }, 50);
                return true;
            }
        });
    }

    /**
     * Form defaults: type "事假" with code 1, today's date as the apply date in yyyy-MM-dd form, and
     * day units.
     */
    private void initDefaults() {
        leaveTypeView.setText("事假");
        leaveType = 1;
        applyDateView.setText(DateUtil.formatDate(System.currentTimeMillis(),"yyyy-MM-dd"));
        unitView.setText("天");
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id for every view that bindViews wired to this listener.
        switch (view.getId()) {
            case R.id.tv_LeaveType:
                showLeaveTypeDialog();
                break;
            case R.id.tv_Unit:
                showUnitDialog();
                break;
            case R.id.tv_ApplyDate:
               // A new picker is built per tap and seeded from the last chosen date;
               // dateSetListener writes the pick back.
               datePickerDialog = new DatePickerDialog(context,dateSetListener,year,month,day);
                datePickerDialog.show();
                break;
            case R.id.btn_ok:
                submitLeave();
                break;
            case R.id.tv_StartDate:
                 // The picker receives the target TextView and the initial default text; start and
                 // end each get their own instance in the shared datePopup field.
                 datePopup = new DateTimePickerDialog(getActivity(),startDateDefault);
                datePopup.show(startDateView);
                break;
            case R.id.tv_EndDate:
                datePopup = new DateTimePickerDialog(getActivity(),endDateDefault);
                datePopup.show(endDateView);
                break;
            case R.id.tv_records:
                // Request code 0 is also the code onActivityResult uses for auditor picks from the
                // contacts screen.
                startActivityForResult(new Intent(context, LeaveRecordsActivity.class), 0);
                break;
            case R.id.tv_sltChildNode:
                showChildNodeDialog();
                break;
            case R.id.tv_CustomMembers:
                // With known auditors the list dialog is shown; with none, the contacts picker
                // opens in checkbox mode and its result is merged under request code 0.
                if (candidateAuditors!=null&&candidateAuditors.size()>0){
                    showCustomMembersDialog();
                }else {
                    Intent intent = new Intent(context, ContactsActivity.class);
                    intent.putExtra("showCheckBox", true);
                    startActivityForResult(intent, 0);
                }
                break;
            case R.id.tv_Members:
                // Notifiers always come from the contacts picker; request code 1 sends the result
                // to the notifier branch of onActivityResult.
                Intent intent = new Intent(context, ContactsActivity.class);
                intent.putExtra("showCheckBox", true);
                startActivityForResult(intent, 1);
                break;
            case R.id.tv_name:
                startActivity(new Intent(context, SettingActivity.class));
                break;
        }
    }

    /**
     * Shows the current auditors as a single-choice list. Picking one closes the dialog and logs
     * the name; the form state is left as it was.
     */
    private void showCustomMembersDialog() {
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity()).create();
        dialog.show();
        Window window = dialog.getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams wlp = window.getAttributes();
        // Dialog width is two thirds of the screen; on a 1080-pixel-wide display that is (int)
        // 712.8 = 712 pixels.
        wlp.width = (int) (dm.widthPixels * 0.66F); // 宽度
        window.setAttributes(wlp);
        window.setContentView(R.layout.dialog_leave_type);
        RadioGroup radioGroup = (RadioGroup) window.findViewById(R.id.rg);
        // Each row gets 20/10/10/10 dp margins, a transparent button with the bg_radio drawable on
        // its left as the check mark, and left-centered 16sp text.
        for (int i = 0; i < candidateAuditors.size(); i++) {
            RadioButton radioButton = new RadioButton(getActivity());
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(DensityUtil.dip2px(context, 20),
                    DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10),
                    DensityUtil.dip2px(context, 10));
            radioButton.setLayoutParams(lp);
            radioButton.setText(candidateAuditors.get(i).getName());
            radioButton.setTextSize(16);
            radioButton.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            radioButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            Drawable drawable = getResources().getDrawable(
                    R.drawable.bg_radio);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            radioButton.setCompoundDrawables(drawable, null, null, null);
            radioButton.setCompoundDrawablePadding(10);
            radioGroup.addView(radioButton);
        }

        // RadioGroup gives each added child an id, and checkedId is that id, so findViewById
        // recovers the tapped button.
        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        dialog.cancel();
                        RadioButton rb = (RadioButton) group.findViewById(checkedId);
                        String checkedName = rb.getText().toString();
                        LogUtil.log("LeaveFragment",checkedName);
                    }
                });
    }

    /**
     * Lists the approval nodes with the current one pre-checked; picking a node shows its name and
     * replaces the auditor list with that node's candidates.
     */
    private void showChildNodeDialog() {
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity()).create();
        dialog.show();
        Window window = dialog.getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = (int) (dm.widthPixels * 0.66F); // 宽度
        window.setAttributes(wlp);
        window.setContentView(R.layout.dialog_leave_type);
        RadioGroup radioGroup = (RadioGroup) window.findViewById(R.id.rg);
        for (int i = 0; i < childNodes.size(); i++) {
            RadioButton radioButton = new RadioButton(getActivity());
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(DensityUtil.dip2px(context, 20),
                    DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10),
                    DensityUtil.dip2px(context, 10));
            radioButton.setLayoutParams(lp);
            radioButton.setText(childNodes.get(i).getName());
            radioButton.setTextSize(16);
            radioButton.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            radioButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            Drawable drawable = getResources().getDrawable(
                    R.drawable.bg_radio);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            radioButton.setCompoundDrawables(drawable, null, null, null);
            radioButton.setCompoundDrawablePadding(10);
            // A row is pre-checked when its name equals the node text; the change listener is set
            // only after the loop, so this pre-check fires no callback.
            String childNode = childNodeView.getText().toString();
            if (!TextUtils.isEmpty(childNode) && childNode.equals(childNodes.get(i).getName())) {
                radioButton.setChecked(true);
            }
            radioGroup.addView(radioButton);
        }

        // Tapping the already-checked row is not a change and fires nothing, so the dialog stays
        // open until dismissed.
        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        dialog.cancel();
                        RadioButton rb = (RadioButton) group.findViewById(checkedId);
                        String checkedName = rb.getText().toString();
                        childNodeView.setText(checkedName);
                        // The first node with a matching name wins. Its candidates replace the
                        // whole list, dropping auditors added from contacts, and an empty or
                        // unparsable candidate text yields an empty list and an empty grid.
                        for (ChildNode childNode : childNodes) {
                            if (checkedName.equals(childNode.getName())) {
                                String candicateAuditor = childNode.getCandicateAuditor();
                                candidateAuditors = JSON.parseArray(candicateAuditor, CandicateAuditor.class);
                                if (candidateAuditors == null) {
                                    candidateAuditors = new ArrayList<>();
                                }
                                customMembersAdapter = new CandicateAuditorAdapter(context, candidateAuditors);
                                customMembersGrid.setAdapter(customMembersAdapter);
                                break;
                            }
                        }

                    }
                });
    }

    /**
     * Builds a new non-cancelable-on-outside-touch spinner each time; the back key can still
     * cancel it, and the cancel listener then dismisses it.
     */
    private void showSavingDialog() {
        //保存中
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在保存中...");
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

    private void submitLeave() {
        // Validation runs top to bottom and stops at the first failure, showing one toast and
        // sending nothing.
        if (TextUtils.isEmpty(applyDateView.getText().toString())){
            ToastUtil.show(context,"请选择申请日期");
            return;
        }
        if(TextUtils.isEmpty(lengthEdit.getText().toString())){
            ToastUtil.show(context,"请输入请假时长");
            return;
        }else {
            // Non-numeric text such as a lone "." counts as 0, so it fails the greater-than-zero
            // check; "0.5" passes. The raw text, not the parsed number, is what gets sent as Days.
            double lengthDouble;
            try {
                lengthDouble=Double.parseDouble(lengthEdit.getText().toString());
            } catch (NumberFormatException e) {
                lengthDouble=0;//不是数字（如只有一个小数点）按0处理
            }
            if (lengthDouble<=0){
                ToastUtil.show(context,"请假时长必须大于0");
                return;
            }

        }
        String dateStart = startDateView.getText().toString();
        if(TextUtils.isEmpty(dateStart)){
            ToastUtil.show(context,"请选择开始时间");
            return;
        }
        String dateEnd = endDateView.getText().toString();
        if(TextUtils.isEmpty(dateEnd)){
            ToastUtil.show(context,"请选择结束时间");
            return;
        }else {
            // Start and end are compared as strings, so identical texts are rejected as well as an
            // end that sorts before the start.
            if (dateStart.compareTo(dateEnd)>=0){
                ToastUtil.show(context,"请假结束时间必须大于开始时间！");
                return;
            }
        }
        if(TextUtils.isEmpty(descriptionEdit.getText().toString())){
            ToastUtil.show(context,"请输入申请备注");
            return;
        }
        // The spinner is shown before the request is built and sent, and each response path
        // cancels it.
        showSavingDialog();
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        params.put("ReqDate", applyDateView.getText().toString());
        params.put("LeaveType", leaveType);
        params.put("DateStart", startDateView.getText().toString());
        params.put("DateEnd", endDateView.getText().toString());
        params.put("Days", lengthEdit.getText().toString());
        params.put("Unit", unitView.getText().toString());
        params.put("ReqRemark", descriptionEdit.getText().toString());
        // NextActivityId follows the node name currently displayed. If no node matches, the value
        // from the last node fetch, or -1, is sent.
        String childNodeStr = childNodeView.getText().toString();
        for (ChildNode childNode : childNodes){
            if (childNodeStr.equals(childNode.getName()))
            {
                nextActivityId = childNode.getID();
                break;
            }
        }
        params.put("NextActivityId", nextActivityId);
        // CustomMembers and NotifierMembers are included only when their lists are non-empty; ids
        // are sent as decimal strings.
        if (candidateAuditors != null && candidateAuditors.size() > 0) {
            List<String> list = new ArrayList<>();
            for (CandicateAuditor data : candidateAuditors) {
                list.add(data.getID() + "");
            }
            customMemberIds = list.toArray(new String[list.size()]);
            params.put("CustomMembers", customMemberIds);
        }
        if (selectedNotifiers != null && selectedNotifiers.size() > 0) {
            List<String> list = new ArrayList<>();
            for (MemberInfo data : selectedNotifiers) {
                list.add(data.getMemberId() + "");
            }
            notifierMemberIds = list.toArray(new String[list.size()]);
            params.put("NotifierMembers", notifierMemberIds);
        }

        AsyncHttpHelper.sendPost("https://www.attendance.example/leave/create", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("LeaveFragment", "create leave res===" + response);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                // IsError is checked on the body even though the HTTP call succeeded; only a clean
                // response reaches the success dialog.
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    // Data holds the new leave id; optInt yields 0 when it is missing or not a
                    // number.
                    int id = response.optInt("Data");
                    LogUtil.log("LeaveFragment", "id===" + id);
                    showSubmitSuccessDialog(id);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure with a JSON body or with none (no network) arrives here.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            // Shared failure path: logs the status and body, cancels the spinner, and shows a
            // generic submit-failed toast.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("LeaveFragment", "node statusCode===" + statusCode);
                LogUtil.log("LeaveFragment", "node responseString===" + responseString);

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                ToastUtil.show(context, "提交失败");
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and null intents are ignored; only RESULT_OK with data changes the
        // member lists.
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Code 0 merges contact picks into the auditor list; the adapter is created on the
            // first add if none exists yet, otherwise it is notified.
            if (requestCode == 0) {
                selectedMembers = data.getExtras().getParcelableArrayList("selectList");
                for (MemberInfo info : selectedMembers) {
                    LogUtil.log("LeaveFragment", "info==" + info);
                    CandicateAuditor candicateAuditor = new CandicateAuditor(info.getMemberId(),info.getText());
                    // Deduplication uses List.contains and therefore CandicateAuditor.equals; the
                    // new auditor is built from the contact's member id and text.
                    if (!candidateAuditors.contains(candicateAuditor))
                    {
                        candidateAuditors.add(candicateAuditor);
                        if(customMembersAdapter == null){
                            customMembersAdapter = new CandicateAuditorAdapter(context, candidateAuditors);
                            customMembersGrid.setAdapter(customMembersAdapter);
                        }else {
                            customMembersAdapter.notifyDataSetChanged();
                        }

                    }

                }

            } else if (requestCode == 1) {
                // Code 1 replaces the notifier list outright. An empty result leaves the grid
                // bound to the previous adapter and list, while selectedNotifiers, which
                // submitLeave reads, becomes the new empty list.
                selectedNotifiers = data.getExtras().getParcelableArrayList("selectList");
                if (selectedNotifiers != null && selectedNotifiers.size() > 0) {
                    notifiersAdapter = new MemberNotifyAdapter(context, selectedNotifiers);
                    notifiersGrid.setAdapter(notifiersAdapter);
                    // Tapping a notifier tile removes it from the shared list, so it is also left
                    // out of NotifierMembers on submit.
                    notifiersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            selectedNotifiers.remove(position);
                            notifiersAdapter.notifyDataSetChanged();
                        }
                    });
                }

            }

        }
    }
   /**
    * Receives the picked apply date and stores it as the seed for the next picker.
    */
   private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){

       @Override
       public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
           year = i;
           month = i1;
           day = i2;
           // DatePicker months are zero-based, hence month + 1: picking index 2 displays 3. Parts
           // are not zero-padded, so the text can differ in form from the yyyy-MM-dd default.
           applyDateView.setText(year+"-"+(month+1)+"-"+day);
       }
   };
    /**
     * Post-submit dialog that reuses the cancel/ok layout: the left button shares the leave by its
     * server id through shareToWeChat, and the right one only closes.
     */
    private void showSubmitSuccessDialog(final int leaveId) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_cancel_ok);
        TextView tvMessage = (TextView) window.findViewById(R.id.tv_message);
        TextView tvCancel = (TextView) window.findViewById(R.id.tv_cancel);
        TextView tvOK = (TextView) window.findViewById(R.id.tv_ok);
        tvOK.setText("关闭");
        tvCancel.setText("分享到朋友圈");
        tvMessage.setText("请假申请成功，等待审批中...");

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                shareToWeChat(leaveId);
            }
        });

        tvOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    /**
     * Two-row unit picker; tapping a row closes the dialog, sets "天" or "小时", and moves the tick
     * mark. The unit text is sent as Unit on submit.
     */
    private void showUnitDialog() {
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity()).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_leave_unit);
        LinearLayout linear_0 = (LinearLayout) window.findViewById(R.id.linear_0);
        LinearLayout linear_1 = (LinearLayout) window.findViewById(R.id.linear_1);

        final ImageView iv_0 = (ImageView) window.findViewById(R.id.iv_0);
        final ImageView iv_1 = (ImageView) window.findViewById(R.id.iv_1);
        linear_0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                iv_0.setVisibility(View.VISIBLE);
                iv_1.setVisibility(View.INVISIBLE);
                unitView.setText("天");
            }
        });
        linear_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                iv_1.setVisibility(View.VISIBLE);
                iv_0.setVisibility(View.INVISIBLE);
                unitView.setText("小时");
            }
        });
        // The tick is preset from the current unit text; any text other than "天" marks the hours
        // row.
        if (unitView.getText().toString().trim().equals("天")) {
            iv_0.setVisibility(View.VISIBLE);
            iv_1.setVisibility(View.INVISIBLE);
        } else {
            iv_1.setVisibility(View.VISIBLE);
            iv_0.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 选择请假类型
     */
    private void showLeaveTypeDialog() {
        // Shows the 11 leave types as a single-choice list at two thirds of screen width and
        // height, then applies the pick by name.
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(getActivity()).create();
        dialog.show();
        Window window = dialog.getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = (int) (dm.widthPixels * 0.66F); // 宽度
        wlp.height = (int) (dm.heightPixels * 0.66F); // 高度
        window.setAttributes(wlp);
        window.setContentView(R.layout.dialog_leave_type);
        RadioGroup radioGroup = (RadioGroup) window.findViewById(R.id.rg);
        // The 11 rows match the indexes 0 to 10 that leaveTypeName maps; a row added here needs a
        // name there and a case in applyLeaveType.
        for (int i = 0; i < 11; i++) {
            RadioButton radioButton = new RadioButton(getActivity());
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(DensityUtil.dip2px(context, 20),
                    DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10),
                    DensityUtil.dip2px(context, 10));
            radioButton.setLayoutParams(lp);
            radioButton.setText(leaveTypeName(i));
            radioButton.setTextSize(16);
            radioButton.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            radioButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            Drawable drawable = getResources().getDrawable(
                    R.drawable.bg_radio);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            radioButton.setCompoundDrawables(drawable, null, null, null);
            radioButton.setCompoundDrawablePadding(10);
            // Pre-checks the row at leaveTypeIndex; because the listener is added after the loop,
            // this does not trigger applyLeaveType.
            if (i == 0 && leaveTypeIndex == 0 || i == leaveTypeIndex) {
                radioButton.setChecked(true);
            }
            radioGroup.addView(radioButton);
        }

        radioGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        dialog.cancel();
                        RadioButton rb = (RadioButton) group.findViewById(checkedId);
                        String checkedName = rb.getText().toString();
                        leaveTypeView.setText(checkedName);
                        applyLeaveType(checkedName);
                    }
                });

    }

    /**
     * Maps a displayed type name to its server code and dialog index. Every call hides the balance
     * line, and only "年休假" and "调休" fetch a balance, which shows it again. An unknown name leaves
     * both values unchanged.
     */
    private void applyLeaveType(String leaveName) {
        availableView.setVisibility(View.GONE);
        switch (leaveName) {
            case "事假":
                leaveType = 1;
                leaveTypeIndex = 0;
                break;
            case "病假":
                leaveType = 0;
                leaveTypeIndex = 1;
                break;
            case "出差":
                leaveType = 2;
                leaveTypeIndex = 2;
                break;
            case "外出办公":
                leaveType = 13;
                leaveTypeIndex = 3;
                break;
            case "年休假":
                leaveType = 3;
                leaveTypeIndex = 4;
                loadAnnualLeave();
                break;
            case "婚假":
                leaveType = 4;
                leaveTypeIndex = 5;
                break;
            case "产假":
                leaveType = 5;
                leaveTypeIndex = 6;
                break;
            case "陪产假":
                leaveType = 14;
                leaveTypeIndex = 7;
                break;
            case "丧假":
                leaveType = 15;
                leaveTypeIndex = 8;
                break;
            case "调休":
                leaveType = 7;
                leaveTypeIndex = 9;
                loadOvertimeBalance();
                break;
            case "其它":
                leaveType = 6;
                leaveTypeIndex = 10;
                break;
        }
    }

    /**
     * Maps a dialog position to its display name; any index outside 0 to 10 returns an empty
     * string.
     */
    private String leaveTypeName(int index) {
        String leaveTypeName = "";
        switch (index) {
            case 0:
                leaveTypeName = "事假";
                break;
            case 1:
                leaveTypeName = "病假";
                break;
            case 2:
                leaveTypeName = "出差";
                break;
            case 3:
                leaveTypeName = "外出办公";
                break;
            case 4:
                leaveTypeName = "年休假";
                break;
            case 5:
                leaveTypeName = "婚假";
                break;
            case 6:
                leaveTypeName = "产假";
                break;
            case 7:
                leaveTypeName = "陪产假";
                break;
            case 8:
                leaveTypeName = "丧假";
                break;
            case 9:
                leaveTypeName = "调休";
                break;
            case 10:
                leaveTypeName = "其它";
                break;
        }
        return leaveTypeName;
    }

    /**
     * Fetches the annual-leave balance and shows it in the availability line; errors in the body
     * become a toast, and network failures are only logged.
     */
    private void loadAnnualLeave() {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.attendance.example/check/annualleave/getuseannunalleave", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("LeaveFragment", "年休 res===" + response);
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    String data = response.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        // Data is a JSON object text; getDoubleValue gives 0 when DaysTotal is
                        // absent, which shows the no-balance text.
                        com.alibaba.fastjson.JSONObject obj = JSON.parseObject(data);
                        double availableCount = obj.getDoubleValue("DaysTotal");
                        availableView.setVisibility(View.VISIBLE);
                        // A positive total is shown with its decimal form, for example 5.0 gives
                        // "可用年休5.0天"; zero or less shows the no-balance text.
                        if (availableCount>0){
                            availableView.setText("可用年休" + availableCount + "天");
                        }else {
                            availableView.setText("无可用年休" );
                        }

                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("LeaveFragment", "node statusCode===" + statusCode);
                LogUtil.log("LeaveFragment", "node responseString===" + responseString);
            }
        });
    }

    /**
     * Same flow as loadAnnualLeave, but for the overtime balance that "调休" draws on, shown with
     * its own labels.
     */
    private void loadOvertimeBalance() {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.attendance.example/overtime/getuseovertime", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("LeaveFragment", "调休 res===" + response);
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    String data = response.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        com.alibaba.fastjson.JSONObject obj = JSON.parseObject(data);
                        // DaysTotal is read the same way; for example 1.5 shows "可用加班1.5天", and a
                        // missing or zero total shows the no-balance text.
                        double availableCount = obj.getDoubleValue("DaysTotal");
                        availableView.setVisibility(View.VISIBLE);
                        if (availableCount>0){
                            availableView.setText("可用加班" + availableCount + "天");
                        }else {
                            availableView.setText("无可用加班" );
                        }

                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("LeaveFragment", "node statusCode===" + statusCode);
                LogUtil.log("LeaveFragment", "node responseString===" + responseString);
            }
        });
    }
}
