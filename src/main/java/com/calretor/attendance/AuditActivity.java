/*
 * Shows the approval form for the leave request passed in the intent, loads the workflow's current
 * step and possible next steps from the server, and posts the approver's decision. onCreate builds
 * the views and then calls loadAuditInfo, whose response fills currentActivityId, isEndActivity,
 * nextNodes and the auditors list shown in customMembersGrid. Picking another next step in
 * showNextNodeDialog swaps auditors for that step's candidates. Contact picks come back through
 * onActivityResult with request code 0 (extra approvers) or 1 (notifiers). The OK button reads all
 * of this shared state and posts to the end-step endpoint when isEndActivity is true, otherwise to
 * the audit endpoint.
 */
package com.calretor.attendance;

import android.app.AlertDialog;
import android.content.Context;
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
import com.calretor.attendance.bean.WorkflowAuditInfo;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.calretor.attendance.widget.MyGridView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 审批页
 */
public class AuditActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set to this in onCreate; used by the requests, toasts and adapters created inside the HTTP
     * callbacks.
     */
    private Context context;
    private ImageView backButton;
    private TextView titleView;
    private TextView nextNodeView;
    private TextView customMembersView;
    private TextView membersView;
    private MyGridView customMembersGrid;
    private MyGridView notifiersGrid;
    private EditText descriptionEdit;
    private Button okButton;
    /**
     * Last list returned by the contact picker with request code 0; its entries are turned into
     * CandicateAuditor objects and merged into auditors, so this list itself is never submitted.
     */
    private ArrayList<MemberInfo> customMembers;
    /**
     * Null until the picker returns with request code 1; each return replaces the whole selection,
     * and the member IDs in it become NotifierMembers on submit.
     */
    private ArrayList<MemberInfo> notifiers;
    private MemberNotifyAdapter notifierAdapter;

    /**
     * Read from the "leave" extra; its workflow ID keys both the info request and the submission,
     * and after success it is forwarded unchanged to LeaveDetailActivity.
     */
    private Leave leave;
    /**
     * Candidate next steps parsed from the NextActivity JSON string; empty until the info response
     * arrives, and matched by display name at submit time.
     */
    private List<ChildNode> nextNodes = new ArrayList<>();
    /**
     * Approvers sent as CustomMembers: starts as the first next step's candidates, is replaced
     * when another step is chosen, grows with contact picks and shrinks on grid taps.
     */
    private List<CandicateAuditor> auditors = new ArrayList<>();
    private LinearLayout nextStepContainer;
    private LinearLayout notifierContainer;
    /**
     * -1 means no step was ever resolved; set to the first node's ID on load and re-resolved from
     * the label text on submit.
     */
    private int nextActivityId = -1;//下个节点
    /**
     * Sent as CurrentActivityID; stays 0 if the info request fails or returns an error.
     */
    private int currentActivityId;//当前节点
    /**
     * Decides both which section is visible and which endpoint the OK button posts to.
     */
    boolean isEndActivity;//当前节点是否结束节点
    /**
     * Rebuilt from the lists on every submit and used only as request parameters.
     */
    private String[] customMemberIds;//自定义审批人ID
    private String[] notifierMemberIds;//自定义抄送人ID
    /**
     * Bound to customMembersGrid over auditors; rebuilt whenever auditors points to a new list,
     * while edits to the same list only call notifyDataSetChanged.
     */
    private CandicateAuditorAdapter auditorAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audit);
        context = this;
        // Views must exist before loadAuditInfo, because its response handler writes to the
        // containers, nextNodeView and customMembersGrid.
        initViews();
        if(getIntent() != null){
            // The request under review; loadAuditInfo reads its workflow ID immediately
            // afterwards.
            leave = (Leave) getIntent().getSerializableExtra("leave");
        }
        loadAuditInfo();
    }

    //该请求返回下个节点对象，自定义处理人，自定义抄送人
    private void loadAuditInfo() {
        // GET with the workflow ID and access token; the response carries the current step,
        // whether it is the last one, and the next steps with their candidate approvers.
        RequestParams params = new RequestParams();
        params.put("id",leave.getWorkflowID());
        params.put("accesstoken",TokenUtil.getAccessToken(context));

        AsyncHttpHelper.get("https://www.attendance.example/workflowapi/getworkflowauditinfo", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("attendance","single res==="+response);
                // When IsError is true or Data is empty, all state keeps its defaults and neither
                // container's visibility is changed.
                boolean isError = response.optBoolean("IsError");
                if(!isError){
                    String data = response.optString("Data");
                    if(!TextUtils.isEmpty(data)){
                        WorkflowAuditInfo workflowAuditInfo = JSON.parseObject(data,WorkflowAuditInfo.class);
                        currentActivityId = workflowAuditInfo.getCurrentActivityID();
                        isEndActivity = workflowAuditInfo.isIsEndActivity();
                        // On the final step there is no next step to choose, so only the notifier
                        // section is shown; otherwise only the next-step section is.
                        if(isEndActivity){
                            nextStepContainer.setVisibility(View.GONE);
                            notifierContainer.setVisibility(View.VISIBLE);
                        } else {
                            nextStepContainer.setVisibility(View.VISIBLE);
                            notifierContainer.setVisibility(View.GONE);
                            // NextActivity is a JSON array held as a string inside Data, so it is
                            // parsed a second time.
                            String nextNode = workflowAuditInfo.getNextActivity();
                            if(!TextUtils.isEmpty(nextNode)){
                                    nextNodes = JSON.parseArray(nextNode,ChildNode.class);
                                if(nextNodes != null && nextNodes.size()>0){
                                    // The first node is preselected: e.g. nodes A (ID 5) and B (ID
                                    // 7) give nextActivityId 5 and the label "A", and A's own
                                    // CandicateAuditor string (a third nested JSON) fills
                                    // auditors.
                                    nextActivityId = nextNodes.get(0).getID();
                                        nextNodeView.setText(nextNodes.get(0).getName());
                                        String candidateAuditor = nextNodes.get(0).getCandicateAuditor();
                                        if(!TextUtils.isEmpty(candidateAuditor)){
                                            auditors = JSON.parseArray(candidateAuditor,CandicateAuditor.class);
                                            // With no candidates, no adapter is bound and
                                            // auditorAdapter stays null until a contact pick or a
                                            // step choice creates one.
                                            if(auditors != null && auditors.size()>0){
                                                auditorAdapter = new CandicateAuditorAdapter(context,auditors);
                                                customMembersGrid.setAdapter(auditorAdapter);
                                            }
                                        }
                                    }
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Transport failures are only logged; the screen keeps its layout defaults.
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("attendance"," statusCode==="+statusCode);
                LogUtil.log("attendance"," responseString==="+responseString);
            }
        });

    }

    private void initViews() {
        backButton = (ImageView)findViewById(R.id.iv_back);
        titleView = (TextView)findViewById(R.id.tv_title);
        titleView.setText("审批请假单");
        nextNodeView = (TextView)findViewById(R.id.tv_sltChildNode);
        customMembersView = (TextView)findViewById(R.id.tv_CustomMembers);
        membersView = (TextView)findViewById(R.id.tv_Members);
        customMembersGrid = (MyGridView)findViewById(R.id.gv_CustomMembers);
        notifiersGrid = (MyGridView)findViewById(R.id.gv_notifiers);
        descriptionEdit = (EditText)findViewById(R.id.et_description);
        nextStepContainer = (LinearLayout) findViewById(R.id.ll_isend);
        notifierContainer = (LinearLayout) findViewById(R.id.ll_isNotifer);
        okButton = (Button)findViewById(R.id.btn_ok);
        // Every button and label routes to this activity's onClick, which dispatches by view ID.
        backButton.setOnClickListener(this);
        nextNodeView.setOnClickListener(this);
        customMembersView.setOnClickListener(this);
        membersView.setOnClickListener(this);
        okButton.setOnClickListener(this);
        //自定义审批人点击删除
        customMembersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a cell removes that approver from auditors, the same list that is
                // submitted as CustomMembers, so it also leaves the request.
                auditors.remove(i);
                auditorAdapter.notifyDataSetChanged();
            }
        });
        //自定义抄送人点击删除
        notifiersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Removes the tapped notifier from notifiers, which is the list read for
                // NotifierMembers on submit.
                notifiers.remove(i);
                notifierAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_sltChildNode:
                showNextNodeDialog();
                break;
            case R.id.tv_CustomMembers:
                // With candidates present the label lists them in a dialog; with none it opens the
                // multi-select contact picker under request code 0.
                if(auditors != null && auditors.size() > 0){
                    showAuditorDialog();
                } else {
                    Intent contactsIntent = new Intent(context,ContactsActivity.class);
                    contactsIntent.putExtra("showCheckBox",true);
                    startActivityForResult(contactsIntent,0);
                }

                break;
            case R.id.tv_Members:
                Intent contactsIntent = new Intent(context,ContactsActivity.class);
                contactsIntent.putExtra("showCheckBox",true);
                // Notifiers are always picked from contacts, under request code 1.
                startActivityForResult(contactsIntent,1);
                break;
            case R.id.btn_ok:
                //提交本次审批内容到下个节点
                RequestParams params = new RequestParams();
                params.put("accesstoken",TokenUtil.getAccessToken(context));
                params.put("WorkflowID",leave.getWorkflowID());
                params.put("CurrentActivityID",currentActivityId);
                params.put("Message",descriptionEdit.getText().toString());
                // The step is resolved by matching the label text against node names; the first
                // match wins, and with no match nextActivityId keeps its previous value, -1 if
                // nothing was loaded.
                String cur = nextNodeView.getText().toString();
                for (ChildNode childNode : nextNodes) {
                    if(cur.equals(childNode.getName())){
                        nextActivityId = childNode.getID();
                        break;
                    }
                }
                params.put("NextActivityId",nextActivityId);
                // CustomMembers is only sent when at least one approver remains; e.g. approvers
                // with IDs 3 and 8 give the array {"3","8"}.
                if(auditors != null && auditors.size() > 0){
                    List<String> customMembersList = new ArrayList<>();
                    for (CandicateAuditor candicateAuditor : auditors) {
                        customMembersList.add(candicateAuditor.getID()+"");
                    }
                    customMemberIds = customMembersList.toArray(new String[customMembersList.size()]);
                    params.put("CustomMembers",customMemberIds );
                }
                // NotifierMembers is sent only after a non-empty pick, built from member IDs as
                // strings.
                if(notifiers != null && notifiers.size() > 0 ){
                    List<String> notifierIdList = new ArrayList<>();
                    for (MemberInfo member : notifiers) {
                        notifierIdList.add(member.getMemberId()+"");
                    }
                    notifierMemberIds = notifierIdList.toArray(new String[notifierIdList.size()]);
                    params.put("NotifierMembers",notifierMemberIds );
                }

                // The final step posts to the end endpoint, any other step to the audit endpoint,
                // with the same parameters.
                String url = isEndActivity ? "https://www.attendance.example/workflowapi/endActivity"
                        : "https://www.attendance.example/workflowapi/auditActivity";
                AsyncHttpHelper.sendPost(url, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        LogUtil.log("attendance","create leave res==="+response);

                        boolean isError = response.optBoolean("IsError");
                        // A server-side error shows the returned Msg; success toasts and opens
                        // LeaveDetailActivity with the same leave, leaving this screen on the back
                        // stack.
                        if(isError){
                            String msg = response.optString("Msg");
                            ToastUtil.show(context,msg);
                        } else {
                            ToastUtil.show(context,"审批成功");
                            startActivity(new Intent(context,LeaveDetailActivity.class).putExtra("leave", leave));
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        // Network or HTTP failures are only logged, with no message to the user.
                        super.onFailure(statusCode, headers, responseString, throwable);
                        LogUtil.log("attendance","node statusCode==="+statusCode);
                        LogUtil.log("attendance","node responseString==="+responseString);
                    }
                });

                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without data are ignored.
        if (resultCode == RESULT_OK) {
            if(null != data) {
                if(requestCode == 0){//自定义审批人
                    // "selectList" is the key ContactsActivity uses when it returns the ticked
                    // members.
                    customMembers = data.getExtras().getParcelableArrayList("selectList");
                    for (MemberInfo info : customMembers) {
                        LogUtil.log("attendance","info=="+info);
                        // Each picked member becomes a CandicateAuditor from its ID and text and
                        // is added only if auditors does not already hold an equal one, as judged
                        // by CandicateAuditor's equals.
                        CandicateAuditor auditor = new CandicateAuditor(info.getMemberId(),info.getText());
                        if(!auditors.contains(auditor)){
                            auditors.add(auditor);
                            // Creates the adapter on first use, when the info response bound none.
                            if(auditorAdapter == null){
                                auditorAdapter = new CandicateAuditorAdapter(context,auditors);
                                customMembersGrid.setAdapter(auditorAdapter);
                            } else {
                                auditorAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                } else if(requestCode == 1){//自定义抄送人
                    // Replaces the previous notifier selection outright; the adapter is only
                    // rebuilt when the returned list is non-empty.
                    notifiers = data.getExtras().getParcelableArrayList("selectList");
                    if(notifiers != null && notifiers.size() > 0){
                        notifierAdapter = new MemberNotifyAdapter(context,notifiers);
                        notifiersGrid.setAdapter(notifierAdapter);
                    }
                }
            }
        }
    }

    /**
     * Lists the current approvers as radio buttons in a dialog 66% of the screen wide, e.g. 712 px
     * on a 1080 px display after truncation.
     */
    private void showAuditorDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(AuditActivity.this).create();
        // show() runs first so the dialog's window exists before its width is set and its content
        // is replaced with the shared radio layout.
        dialog.show();
        Window window = dialog.getWindow();
        DisplayMetrics metrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (metrics.widthPixels * 0.66f);
        window.setAttributes(lp);
        window.setContentView(R.layout.dialog_leave_type);
        RadioGroup rg = (RadioGroup) window.findViewById(R.id.rg);
        for (int i = 0; i < auditors.size(); i++) {
            RadioButton radio = new RadioButton(this);
            RadioGroup.LayoutParams lparams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            lparams.setMargins(20, 10, 10, 10);
            radio.setLayoutParams(lparams);
            radio.setText(auditors.get(i).getName());
            radio.setTextSize(16);
            // A transparent button drawable hides the default radio circle; bg_radio is drawn on
            // the left instead and needs explicit bounds because setCompoundDrawables does not
            // size it.
            radio.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            radio.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            Drawable d = getResources().getDrawable(R.drawable.bg_radio);
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            radio.setCompoundDrawables(d, null, null, null);
            radio.setCompoundDrawablePadding(10);
            rg.addView(radio);
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Choosing an entry only closes the dialog and logs the name; auditors is not
                // changed.
                dialog.cancel();
                String content = ((RadioButton) radioGroup.findViewById(i)).getText().toString();
                LogUtil.log("attendance",content);

            }
        });
    }


    /**
     * Same dialog layout, listing the next steps so the approver can route the request to another
     * one.
     */
    private void showNextNodeDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(AuditActivity.this).create();
        dialog.show();
        Window window = dialog.getWindow();
        DisplayMetrics metrics = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (metrics.widthPixels * 0.66f);
        window.setAttributes(lp);
        window.setContentView(R.layout.dialog_leave_type);
        RadioGroup rg = (RadioGroup) window.findViewById(R.id.rg);
        for (int i = 0; i < nextNodes.size(); i++) {
            RadioButton radio = new RadioButton(this);
            RadioGroup.LayoutParams lparams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            lparams.setMargins(20, 10, 10, 10);
            radio.setLayoutParams(lparams);
            radio.setText(nextNodes.get(i).getName());

            radio.setTextSize(16);
            radio.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            radio.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            Drawable d = getResources().getDrawable(R.drawable.bg_radio);
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
            radio.setCompoundDrawables(d, null, null, null);
            radio.setCompoundDrawablePadding(10);
            // Pre-checks the step whose name equals the current label; the listener is attached
            // after the loop, so this pre-check does not fire it.
            String cur = nextNodeView.getText().toString();
            if(!TextUtils.isEmpty(cur) && cur.equals(nextNodes.get(i).getName())){
                radio.setChecked(true);
            }
            rg.addView(radio);
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // On a pick the label changes and auditors is replaced by that step's candidate
                // list, discarding earlier contact picks.
                dialog.cancel();
                String content = ((RadioButton) radioGroup.findViewById(i)).getText().toString();
                nextNodeView.setText(content);
                for (ChildNode childNode : nextNodes) {
                    if(content.equals(childNode.getName())){
                        String candidateAuditor = childNode.getCandicateAuditor();
                        auditors = JSON.parseArray(candidateAuditor,CandicateAuditor.class);
                        // A missing or empty candidate string parses to null, so an empty list
                        // keeps later size checks and the grid working.
                        if(auditors == null){
                            auditors = new ArrayList<>();
                        }
                        // A new adapter is needed because auditors now refers to a different list.
                        auditorAdapter = new CandicateAuditorAdapter(context,auditors);
                        customMembersGrid.setAdapter(auditorAdapter);
                        break;
                    }
                }
            }
        });
    }

}
