/*
 * Overtime-request form shown as a fragment. It binds the form views once the host activity
 * exists, and it reloads the workflow's approval nodes from the server each time the fragment is
 * un-hidden. The user picks dates, a unit, an approval node, approvers and notifiers; approvers
 * come either from the selected node's auditor list or from a contacts picker whose result returns
 * through onActivityResult. Submitting checks the fields in a fixed order, posts them with the
 * access token and, on success, offers to share a link to the new record through the WeChat SDK.
 * The lists childNodes, candidateAuditors and notifiers are shared by the load callback, the
 * dialogs, the picker results and the submit step.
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
import com.calretor.attendance.OvertimeRecordsActivity;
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
 * Serves as the click listener for every tappable form view, and onClick dispatches by view id.
 */
public class OvertimeFragment extends Fragment implements View.OnClickListener {

    private TextView applyDateView;
    private EditText lengthEdit;
    private TextView startDateView;
    private TextView endDateView;
    private TextView childNodeView;
    private TextView customMembersView;
    private TextView membersView;
    private Button okButton;
    private EditText descriptionEdit;
    private MyGridView notifiersGrid;
    private MyGridView customMembersGrid;
    /**
     * Last contacts-picker result for request code 0; its members are merged into
     * candidateAuditors rather than used directly.
     */
    private ArrayList<MemberInfo> selectedMembers;
    /**
     * Notifiers from the latest request-code-1 picker result. The list is replaced wholesale on
     * each pick, shrinks when grid items are tapped, and is sent as NotifierMembers ids when
     * non-empty.
     */
    private ArrayList<MemberInfo> notifiers;
    private CandicateAuditorAdapter auditorAdapter;
    private MemberNotifyAdapter notifierAdapter;
    /**
     * Progress dialog of the most recent submit; each submit creates a new one, and both response
     * callbacks cancel whatever this field holds.
     */
    private ProgressDialog saveDialog;
    private CustomScrollView scrollView;
    private Context context;
    private TextView unitView;

    /**
     * Date last chosen in the apply-date picker, with a zero-based month as Calendar and
     * DatePickerDialog use; it seeds that picker the next time it opens.
     */
    private int year;
    private int month;
    private int dayOfMonth;
    private TextView recordsView;
    private TextView titleView;
    private TextView nameView;
    DatePickerDialog datePicker;
    /**
     * Workflow node id sent as NextActivityId. It stays -1 until loadChildNodes succeeds with at
     * least one node, then takes the first node's id, and it is looked up again by name at submit.
     */
    private int nextActivityId = -1;

    /**
     * Approval nodes from the last successful load; never null, because a null parse result is
     * replaced by an empty list.
     */
    private List<ChildNode> childNodes = new ArrayList<>();
    /**
     * Approvers sent as CustomMembers. They are filled from the chosen node's auditor JSON or by
     * the contacts picker, and shown in customMembersGrid through auditorAdapter, which is rebuilt
     * whenever this list is replaced.
     */
    private List<CandicateAuditor> candidateAuditors = new ArrayList<>();

    private DateTimePickerDialog dateHelper;

    /**
     * Formatted current time captured in onActivityCreated; it is only passed to
     * DateTimePickerDialog as the initial value and is not written into the start or end views
     * here.
     */
    private String defaultStartDate;
    private String defaultEndDate;

    private IWXAPI wxApi;
    /**
     * Id arrays built at submit time from candidateAuditors and notifiers; they keep the last
     * submitted values between submits.
     */
    private String[] customMemberIds;
    private String[] notifierIds;
    /**
     * Set in onCreateView and read in onResume to log how long the view took to become visible.
     */
    long openTime;

    /**
     * Caches the host activity as context early; onActivityCreated assigns it again before any
     * view work.
     */
    @Override
    public void onAttach(Context cxt) {
        super.onAttach(cxt);
        context = getActivity();
    }

    /**
     * Inflates without attaching to the container, because the fragment manager adds the returned
     * view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtil.log("attendance", " overtime onCreateView==");
        openTime = System.currentTimeMillis();
        return inflater.inflate(R.layout.activity_overtime, container, false);
    }

    // Logs the time elapsed since the view was created
    @Override
    public void onResume() {
        super.onResume();
        Log.e("attendance", "overtime time = " + (System.currentTimeMillis() - openTime));
    }

    // Reloads the approval nodes when shown, hides the keyboard when hidden
    @Override
    public void onHiddenChanged(boolean hidden) {
        // onHiddenChanged is not called for the first add, so the node list is fetched only when
        // the host un-hides this fragment.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            LogUtil.log("attendance", "overtime hidden==" + hidden);
            loadChildNodes();
        } else {
            // getActivity can be null once the fragment is detached, so the keyboard is left alone
            // in that case.
            if (getActivity() != null) {
                Log.e("attendance", "overtime 不可见 hidden==" + hidden);
                hideKeyboard(getActivity());
            }
        }
    }

    /**
     * Posts to the UI thread, so it may be called from any thread. It acts only when some view has
     * focus: it dismisses the keyboard using that view's window token and also marks the window's
     * soft-input state as hidden.
     */
    public void hideKeyboard(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) activity
                        .getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (activity.getCurrentFocus() != null) {
                    imm.hideSoftInputFromWindow(activity
                                    .getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    activity.getWindow()
                            .setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so getView() is non-null for bindViews; the views must be bound
        // before setDefaultValues writes into them.
        super.onActivityCreated(savedInstanceState);
        context = getActivity();

        // Registers the app with the share SDK on each activity creation; shareToWeChat relies on
        // wxApi being set here.
        wxApi = WXAPIFactory.createWXAPI(context, "WECHAT_APP_ID", true);
        wxApi.registerApp("WECHAT_APP_ID");

        bindViews();
        setDefaultValues();

        // One Calendar reading seeds both default picker texts and the apply-date picker's year,
        // month and day.
        Calendar calendar = Calendar.getInstance();
        defaultStartDate = DateUtil.formatDate(calendar.getTimeInMillis(), "yyyy年MM月dd日 HH:mm");
        defaultEndDate = DateUtil.formatDate(calendar.getTimeInMillis(), "yyyy年MM月dd日 HH:mm");

        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

    }

    /**
     * Builds a web-page message whose link embeds recordId in the redirect path, with a
     * description made from the member name and the current length, unit, start and end texts.
     * Those views are read at share time, so the text reflects whatever the form holds then; the
     * request targets a chat session scene.
     */
    private void shareToWeChat(int recordId) {
        //初始化一个WXWebpageObject，填写url
        WXWebpageObject webpageObj = new WXWebpageObject();
        String url = "https://open.weixin.qq.com/connect/oauth2/authorize?appid=WECHAT_OAUTH_APP_ID&redirect_uri=http%3A%2F%2Fwww.attendance-host.example%2Fmobile%2Fmanage%2F%23attendance%2Fovertime%2Fview%2F" + recordId +
                "&response_type=code&scope=snsapi_base&state=0#wechat_redirect";
        webpageObj.webpageUrl = url;

        //用WXWebpageObj初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpageObj);
        msg.title = "示例考勤";
        msg.description = TokenUtil.getMemberName(context) +
                "申请了" + lengthEdit.getText().toString() + unitView.getText().toString()+ "的加班，开始时间：" + startDateView.getText().toString() +
                "，结束时间：" + endDateView.getText().toString();

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = makeTransactionId("text");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;

        wxApi.sendReq(req);
    }

    /**
     * A null type yields only the millisecond count; otherwise the type is prefixed, so "text"
     * becomes "text" followed by the clock digits.
     */
    private String makeTransactionId(String type) {
        if (type == null) {
            return String.valueOf(System.currentTimeMillis());
        } else {
            return type + System.currentTimeMillis();
        }
    }

    /**
     * Requests the workflow's next activities (type 2, current 0) with the access token. On
     * IsError the server's Msg is shown as a toast. Otherwise Data is parsed into childNodes, and
     * the first node becomes the default selection: its id goes to nextActivityId and its name to
     * childNodeView. Its auditor JSON, when non-empty, replaces candidateAuditors and the grid
     * adapter. An empty Data or an empty auditor string leaves the previous lists as they were.
     */
    private void loadChildNodes() {
        RequestParams params = new RequestParams();
        params.put("type", 2);
        params.put("current", 0);
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.attendance-host.example/workflowapi/GetSysDefNextActivities", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("attendance", "overtime getReportMember res===" + response);
                boolean isError = response.optBoolean("IsError");
                if (isError) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    String data = response.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        childNodes = JSON.parseArray(data, ChildNode.class);
                        if (childNodes == null) {
                            childNodes = new ArrayList<>();
                        }
                        if (childNodes != null && childNodes.size() > 0) {
                            nextActivityId = childNodes.get(0).getID();
                            childNodeView.setText(childNodes.get(0).getName());
                            String candicateAuditor = childNodes.get(0).getCandicateAuditor();
                            if (!TextUtils.isEmpty(candicateAuditor)) {
                                candidateAuditors = JSON.parseArray(candicateAuditor, CandicateAuditor.class);

                                if (candidateAuditors != null) {
                                    auditorAdapter = new CandicateAuditorAdapter(context, candidateAuditors);
                                    customMembersGrid.setAdapter(auditorAdapter);
                                }
                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * Looks up every form view in the inflated layout and routes taps to onClick; the name header
     * opens settings and the records label opens the record list.
     */
    private void bindViews() {
        nameView = (TextView) getView().findViewById(R.id.tv_name);
        nameView.setText(TokenUtil.getMemberName(getActivity()));

        titleView = (TextView) getView().findViewById(R.id.tv_title);
        titleView.setText("加班申请");

        recordsView = (TextView) getView().findViewById(R.id.tv_records);
        recordsView.setText("加班记录");

        scrollView = (CustomScrollView) getView().findViewById(R.id.scrollView);
        applyDateView = (TextView) getView().findViewById(R.id.tv_ApplyDate);
        lengthEdit = (EditText) getView().findViewById(R.id.et_Length);
        unitView = (TextView) getView().findViewById(R.id.tv_Unit);
        startDateView = (TextView) getView().findViewById(R.id.tv_StartDate);
        endDateView = (TextView) getView().findViewById(R.id.tv_EndDate);
        descriptionEdit = (EditText) getView().findViewById(R.id.et_description);
        childNodeView = (TextView) getView().findViewById(R.id.tv_sltChildNode);
        customMembersView = (TextView) getView().findViewById(R.id.tv_CustomMembers);
        customMembersGrid = (MyGridView) getView().findViewById(R.id.gv_CustomMembers);
        membersView = (TextView) getView().findViewById(R.id.tv_Members);
        notifiersGrid = (MyGridView) getView().findViewById(R.id.gv_notifiers);
        okButton = (Button) getView().findViewById(R.id.btn_ok);

        recordsView.setOnClickListener(this);
        applyDateView.setOnClickListener(this);
        unitView.setOnClickListener(this);
        startDateView.setOnClickListener(this);
        endDateView.setOnClickListener(this);
        childNodeView.setOnClickListener(this);
        customMembersView.setOnClickListener(this);
        membersView.setOnClickListener(this);
        okButton.setOnClickListener(this);
        nameView.setOnClickListener(this);

        // Tapping an approver tile removes it; auditorAdapter is the only adapter ever set on this
        // grid, so it exists whenever a tile can be tapped.
        customMembersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                candidateAuditors.remove(position);
                auditorAdapter.notifyDataSetChanged();
            }
        });

        // Returning true consumes the touch, so the EditText never handles it itself. Instead, 50
        // ms later the runnable scrolls the form to its bottom, focuses the description field and
        // opens the keyboard. Every event of a gesture (down, moves, up) posts another such
        // runnable.
        descriptionEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        descriptionEdit.setFocusable(true);
                        descriptionEdit.setFocusableInTouchMode(true);
                        descriptionEdit.requestFocus();
                        InputMethodManager imm = (InputMethodManager) descriptionEdit.getContext().
                                getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(descriptionEdit, 0);
                    }
                }, 50);
                return true;
            }
        });
    }

    /**
     * Stores the picked date and shows it as year-month-day with the month shifted to one-based
     * and no zero padding; for example, month 2 and day 5 end in "-3-5".
     */
    private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            OvertimeFragment.this.year = year;
            OvertimeFragment.this.month = month;
            OvertimeFragment.this.dayOfMonth = dayOfMonth;
            applyDateView.setText(OvertimeFragment.this.year + "-" + (OvertimeFragment.this.month + 1) + "-" + OvertimeFragment.this.dayOfMonth);
        }
    };

    /**
     * Sets today's date as the apply date (zero-padded yyyy-MM-dd) and the first unit option as
     * the default unit; showUnitDialog later compares against that same unit text.
     */
    private void setDefaultValues() {
        applyDateView.setText(DateUtil.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
        unitView.setText("天");
    }

    /**
     * Request code 0 marks a contacts-picker result for approvers and 1 for notifiers, matching
     * the branches in onActivityResult.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_name:
                startActivity(new Intent(context, SettingActivity.class));
                break;
            case R.id.tv_sltChildNode:
                showChildNodeDialog();
                break;
            case R.id.tv_CustomMembers:
                // With approvers already present, the tap opens a chooser over them; only an empty
                // list sends the user to the contacts picker. The break in each branch ends the
                // case, so control never falls into tv_Members.
                if (candidateAuditors != null && candidateAuditors.size() > 0) {
                    showCustomMembersDialog();
                    break;
                } else {
                    Intent intent = new Intent(context, ContactsActivity.class);
                    intent.putExtra("showCheckBox", true);
                    startActivityForResult(intent, 0);
                    break;
                }
            case R.id.tv_Members:
                Intent intent = new Intent(context, ContactsActivity.class);
                intent.putExtra("showCheckBox", true);
                startActivityForResult(intent, 1);
                break;
            case R.id.btn_ok:
                submitOvertime();
                break;
            case R.id.tv_ApplyDate:
                // A fresh dialog is built on each tap, seeded with the last chosen date.
                datePicker = new DatePickerDialog(context, dateSetListener, year, month, dayOfMonth);
                datePicker.show();
                break;
            case R.id.tv_Unit:
                showUnitDialog();
                break;
            case R.id.tv_StartDate:
                // Each tap builds a new picker seeded with the default captured in
                // onActivityCreated, and show is given the view it works on.
                dateHelper = new DateTimePickerDialog(getActivity(), defaultStartDate);
                dateHelper.show(startDateView);
                break;
            case R.id.tv_EndDate:
                dateHelper = new DateTimePickerDialog(getActivity(), defaultEndDate);
                dateHelper.show(endDateView);
                break;
            case R.id.tv_records:
                startActivity(new Intent(context, OvertimeRecordsActivity.class));
                break;
        }
    }

    /**
     * Lists the current approvers as radio rows in a dialog two-thirds of the screen wide; for
     * example, 1080 px gives (int) 712.8 = 712 px. Choosing a row only closes the dialog and logs
     * the name, and candidateAuditors is not changed.
     */
    @SuppressWarnings("deprecation")
    private void showCustomMembersDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        // show() runs before setContentView so that the custom layout replaces the content the
        // AlertDialog installs when first shown; the width is applied to the window that now
        // exists.
        dialog.show();
        Window window = dialog.getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (dm.widthPixels * 0.66f);
        window.setAttributes(params);
        window.setContentView(R.layout.dialog_leave_type);

        RadioGroup group = (RadioGroup) window.findViewById(R.id.rg);

        for (int i = 0; i < candidateAuditors.size(); i++) {
            RadioButton rb = new RadioButton(getActivity());
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            // Margins of 20 dp on the left and 10 dp on the other sides, converted to pixels for
            // the device density.
            lp.setMargins(DensityUtil.dip2px(context, 20), DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10));
            rb.setLayoutParams(lp);
            rb.setText(candidateAuditors.get(i).getName());
            rb.setTextSize(16);
            // The radio marker comes from bg_radio drawn at the left instead. It is bounded to its
            // minimum size because setCompoundDrawables draws only drawables with bounds set.
            rb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));//去除默认的选择按钮
            rb.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            Drawable drawable = getResources().getDrawable(R.drawable.bg_radio);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            rb.setCompoundDrawables(drawable, null, null, null);
            rb.setCompoundDrawablePadding(10);
            group.addView(rb);
        }

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                dialog.cancel();
                LogUtil.log("attendance", ((RadioButton) group.findViewById(checkedId)).getText().toString());
            }
        });
    }


    /**
     * Same two-thirds-width radio dialog, listing childNodes and pre-checking the row whose name
     * matches childNodeView. Picking a row writes its name back, finds the first node with that
     * name, and rebuilds candidateAuditors and the grid adapter from its auditor JSON, so
     * approvers added by hand for another node are discarded.
     */
    private void showChildNodeDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.show();
        Window window = dialog.getWindow();
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (dm.widthPixels * 0.66f);
        window.setAttributes(params);
        window.setContentView(R.layout.dialog_leave_type);

        RadioGroup group = (RadioGroup) window.findViewById(R.id.rg);

        for (int i = 0; i < childNodes.size(); i++) {
            RadioButton rb = new RadioButton(getActivity());
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(DensityUtil.dip2px(context, 20), DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10), DensityUtil.dip2px(context, 10));
            rb.setLayoutParams(lp);
            rb.setText(childNodes.get(i).getName());
            rb.setTextSize(16);
            rb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));//去除默认的选择按钮
            rb.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            Drawable drawable = getResources().getDrawable(R.drawable.bg_radio);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            rb.setCompoundDrawables(drawable, null, null, null);
            rb.setCompoundDrawablePadding(10);
            String nodeName = childNodeView.getText().toString();
            // The pre-check happens before the change listener is attached below, so it neither
            // closes the dialog nor reloads the approvers.
            if (!TextUtils.isEmpty(nodeName) && nodeName.equals(childNodes.get(i).getName())) {
                rb.setChecked(true);
            }
            group.addView(rb);
        }

        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                dialog.cancel();
                // RadioGroup gives added buttons an id when they lack one, so checkedId finds the
                // tapped button here.
                String name = ((RadioButton) group.findViewById(checkedId)).getText().toString();
                childNodeView.setText(name);
                for (ChildNode childNode : childNodes) {
                    if (name.equals(childNode.getName())) {
                        String candicateAuditor = childNode.getCandicateAuditor();
                        candidateAuditors = JSON.parseArray(candicateAuditor, CandicateAuditor.class);
                        // A null parse result becomes an empty list, so the grid clears and submit
                        // then sends no CustomMembers.
                        if (candidateAuditors == null) {
                            candidateAuditors = new ArrayList<>();
                        }
                        auditorAdapter = new CandicateAuditorAdapter(context, candidateAuditors);
                        customMembersGrid.setAdapter(auditorAdapter);
                        break;
                    }
                }
            }
        });
    }


    /**
     * Creates a new spinner dialog for each submit. Outside taps do not cancel it, but the back
     * key still can, and the cancel listener then dismisses it if it is still showing; the request
     * keeps running either way.
     */
    private void showSaveProgress() {
        saveDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        saveDialog.setCanceledOnTouchOutside(false);//点击外部不可取消
        saveDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        saveDialog.setMessage("正在保存中...");
        saveDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (saveDialog.isShowing()) {
                    saveDialog.dismiss();
                }
            }
        });
        saveDialog.show();
    }

    /**
     * Checks, in order, the apply date, length, start, end, start-before-end and remark, shows the
     * first problem as a toast and returns before any dialog or request. Only then does it show
     * progress and post the form with the access token, the node id and optional approver and
     * notifier id arrays.
     */
    private void submitOvertime() {
        String applyDate = applyDateView.getText().toString();
        if (TextUtils.isEmpty(applyDate)) {
            ToastUtil.show(context, "请选择申请日期");
            return;
        }
        String length = lengthEdit.getText().toString();
        double days;
        try {
            // Parsing serves only the check; the raw text is what gets sent as Days. For example,
            // "1.5" passes; "abc" or "." become 0, and "0" or "-2" fail the greater-than-zero
            // check. Empty text also ends up as 0, but the empty check below reports it first.
            days = Double.parseDouble(length);
        } catch (NumberFormatException e) {
            days = 0;//空或不是数字（如只有一个小数点）按0处理
        }
        if (TextUtils.isEmpty(length)) {
            ToastUtil.show(context, "请输入加班时长");
            return;
        } else if (days <= 0) {
            ToastUtil.show(context, "加班时长必须大于0");
            return;
        }
        String startDate = startDateView.getText().toString();
        if (TextUtils.isEmpty(startDate)) {
            ToastUtil.show(context, "请选择开始时间");
            return;
        }
        String endDate = endDateView.getText().toString();
        if (TextUtils.isEmpty(endDate)) {
            ToastUtil.show(context, "请选择结束时间");
            return;
        }

        // Compares the texts character by character, so the order is right only for texts in the
        // same fixed-width, zero-padded layout; for example, "09:30" sorts before "18:00". Equal
        // texts are rejected too.
        if (startDate.compareTo(endDate) >= 0) {
            ToastUtil.show(context, "加班结束时间必须大于开始时间！");
            return;
        }

        String remark = descriptionEdit.getText().toString();
        if (TextUtils.isEmpty(remark)) {
            ToastUtil.show(context, "请输入申请备注");
            return;
        }
        showSaveProgress();
        RequestParams requestParams = new RequestParams();
        requestParams.put("accesstoken", TokenUtil.getAccessToken(context));
        requestParams.put("ReqDate", applyDateView.getText().toString());
        requestParams.put("DateStart", startDateView.getText().toString());
        requestParams.put("DateEnd", endDateView.getText().toString());
        requestParams.put("Days", lengthEdit.getText().toString());
        requestParams.put("Unit", unitView.getText().toString());
        requestParams.put("ReqRemark", descriptionEdit.getText().toString());

        // Looks up the node id again from the displayed name; if no loaded node matches, the value
        // from the last load, or -1, is sent.
        String name = childNodeView.getText().toString();
        for (ChildNode childNode : childNodes) {
            if (name.equals(childNode.getName())) {
                nextActivityId = childNode.getID();
                break;
            }
        }
        requestParams.put("NextActivityId", nextActivityId);
        // The key is omitted entirely when the list is empty rather than sent as an empty array.
        if (candidateAuditors != null && candidateAuditors.size() > 0) {
            List<String> customMemberIdList = new ArrayList<>();
            for (CandicateAuditor auditor : candidateAuditors) {
                customMemberIdList.add(auditor.getID() + "");
            }
            customMemberIds = customMemberIdList.toArray(new String[customMemberIdList.size()]);
            requestParams.put("CustomMembers", customMemberIds);
        }

        if (notifiers != null && notifiers.size() > 0) {
            List<String> notifierIdList = new ArrayList<>();
            for (MemberInfo notifier : notifiers) {
                notifierIdList.add(notifier.getMemberId() + "");
            }
            notifierIds = notifierIdList.toArray(new String[notifierIdList.size()]);
            requestParams.put("NotifierMembers", notifierIds);
        }

        AsyncHttpHelper.sendPost("https://www.attendance-host.example/overtime/create", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("attendance", "overtime leave res===" + response);
                if (saveDialog != null && saveDialog.isShowing()) {
                    saveDialog.cancel();
                }
                // If IsError is true, the server's Msg is shown as a toast. Otherwise Data is read
                // as the new record id (optInt gives 0 when it is absent) and passed to the
                // success dialog.
                boolean isError = response.optBoolean("IsError");
                if (isError) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                } else {
                    final int id = response.optInt("Data");
                    LogUtil.log("attendance", "id===" + id);
                    showSuccessDialog(id);
                }
            }

            // Forwards to the String overload with a null body, so both failure kinds share one
            // logging, dialog-cancel and toast path; the cast selects that overload.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure with a JSON body or with none (no network) arrives here.
                onFailure(statusCode, headers, (String) null, throwable);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("attendance", "overtime statusCode===" + statusCode);
                LogUtil.log("attendance", "overtime responseString===" + responseString);
                if (saveDialog != null && saveDialog.isShowing()) {
                    saveDialog.cancel();
                }
                ToastUtil.show(context, "提交失败");
            }
        });

    }

    /**
     * Reuses a cancel/ok layout: the ok label closes the dialog and the cancel label becomes the
     * share action. Both close the dialog, and sharing then calls shareToWeChat with the record id
     * returned by the server.
     */
    @SuppressWarnings("deprecation")
    private void showSuccessDialog(final int id) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_cancel_ok);
        TextView textView_message = (TextView) window.findViewById(R.id.tv_message);
        TextView textView_cancel = (TextView) window.findViewById(R.id.tv_cancel);
        TextView textView_ok = (TextView) window.findViewById(R.id.tv_ok);

        textView_ok.setText("关闭");
        textView_cancel.setText("分享到朋友圈");

        textView_message.setText("加班申请成功，等待审批中...");
        textView_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                shareToWeChat(id);
            }
        });
        textView_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /**
     * Ignores cancelled results and null data. Code 0 merges the picked contacts into
     * candidateAuditors as id/name pairs and creates the grid adapter the first time. Code 1
     * replaces notifiers and rebuilds that grid with a tap-to-remove listener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 0) {
                selectedMembers = data.getExtras().getParcelableArrayList("selectList");
                for (MemberInfo info : selectedMembers) {
                    LogUtil.log("attendance", "info==" + info);
                    CandicateAuditor candicateAuditor = new CandicateAuditor(info.getMemberId(), info.getText());
                    // contains relies on CandicateAuditor.equals, so duplicates are skipped only
                    // as far as that class defines equality.
                    if (!candidateAuditors.contains(candicateAuditor)){
                        candidateAuditors.add(candicateAuditor);
                        if (auditorAdapter == null) {
                            auditorAdapter = new CandicateAuditorAdapter(context, candidateAuditors);
                            customMembersGrid.setAdapter(auditorAdapter);
                        } else {
                            auditorAdapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if (requestCode == 1) {
                notifiers = data.getExtras().getParcelableArrayList("selectList");
                if (notifiers != null && notifiers.size() > 0) {
                    notifierAdapter = new MemberNotifyAdapter(context, notifiers);
                    notifiersGrid.setAdapter(notifierAdapter);
                    notifiersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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

    /**
     * Two-row unit chooser. Opening it marks the row matching the current unit text, and tapping a
     * row closes the dialog and writes that row's unit into unitView, which submit sends as Unit
     * and the share text repeats.
     */
    @SuppressWarnings("deprecation")
    private void showUnitDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_leave_unit);

        LinearLayout linear1 = (LinearLayout) window.findViewById(R.id.linear_0);
        LinearLayout linear2 = (LinearLayout) window.findViewById(R.id.linear_1);

        final ImageView iv1 = (ImageView) window.findViewById(R.id.iv_0);
        final ImageView iv2 = (ImageView) window.findViewById(R.id.iv_1);

        linear1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                iv1.setVisibility(View.VISIBLE);
                iv2.setVisibility(View.INVISIBLE);
                unitView.setText("天");
            }
        });

        linear2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                iv2.setVisibility(View.VISIBLE);
                iv1.setVisibility(View.INVISIBLE);
                unitView.setText("小时");
            }
        });

        // Any text other than the default unit marks the second row.
        if (unitView.getText().toString().trim().equals("天")) {
            iv1.setVisibility(View.VISIBLE);
            iv2.setVisibility(View.INVISIBLE);
        } else {
            iv2.setVisibility(View.VISIBLE);
            iv1.setVisibility(View.INVISIBLE);
        }
    }
}
