/*
 * Lets an approver send a leave request's workflow back to an earlier step. It loads the steps
 * that can be rejected to for the leave's workflow, preselects the first one, and fills a grid
 * with that step's candidate auditors. The user can switch the target step in a radio dialog,
 * which reloads the candidate list from the chosen step. When no candidates exist, the user can
 * instead pick members from the contacts screen, and tapping a grid item removes that member.
 * Submitting resolves the target step id from the shown step name and posts the current id, the
 * target id, the message and the remaining candidate ids. The leave object, the node list and the
 * candidate list are shared state read by every step.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calretor.attendance.adapter.CandicateAuditorAdapter;
import com.calretor.attendance.bean.CandicateAuditor;
import com.calretor.attendance.bean.ChildNode;
import com.calretor.attendance.bean.Leave;
import com.calretor.attendance.bean.MemberInfo;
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
 * 驳回请假单
 */
public class RejectActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backIcon;
    private TextView titleView;
    private TextView childNodeView, customMembersView;
    private MyGridView customMembersGrid;
    private Button okButton;
    private EditText descriptionInput;
    private CandicateAuditorAdapter candidateAdapter;
    private Context context;
    private Leave leave;
    /**
     * Filled only while building the submit request, from the candidateAuditors ids in list order.
     */
    private String[] memberIds;
    /**
     * Steps the workflow can be returned to, taken from PreviousActivities. They are matched by
     * name when the user picks a step and again on submit.
     */
    private List<ChildNode> previousNodes = new ArrayList<ChildNode>();
    /**
     * Candidate auditors shown in the grid and sent as CustomMembers. The grid adapter wraps this
     * list object, so every reassignment of the field is followed by a new adapter.
     */
    private List<CandicateAuditor> candidateAuditors = new ArrayList<CandicateAuditor>();
    /**
     * Target step id. It is -1 until a previous step is loaded, and submit updates it whenever it
     * finds a node whose name matches the label.
     */
    private int previousActivityId = -1;
    /**
     * Members returned by the contacts screen; they are only used to feed candidateAuditors.
     */
    private ArrayList<MemberInfo> selectedMembers = new ArrayList<MemberInfo>();
    /**
     * Step the workflow is at now, from CurrentActivityID. It is 0 until the load response sets
     * it.
     */
    private int currentActivityId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reject);
        context = this;

        // Views are bound first because the load callback writes into childNodeView and the grid.
        initViews();

        if (getIntent() != null) {
            // The Leave passed by the caller under the key leave. Its workflow id keys both the
            // load request and the submit request.
            leave = (Leave) getIntent().getSerializableExtra("leave");
        }

        loadRejectActivities();

    }

    /**
     * Fetches the steps that can be rejected to. Data arrives as a JSON string and is parsed a
     * second time with fastjson.
     */
    private void loadRejectActivities() {
        RequestParams params = new RequestParams();
        params.put("id", leave.getWorkflowID());
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.attendance.example/workflowapi/getRejectActivities", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("dev", "reject single res===" + response);
                boolean isError = response.optBoolean("IsError");
                if (!isError) {
                    String data = response.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(data);
                        currentActivityId = jsonObject.getIntValue("CurrentActivityID");
                        String preActivities = jsonObject.getString("PreviousActivities");
                        if (!TextUtils.isEmpty(preActivities)) {
                            previousNodes = JSON.parseArray(preActivities, ChildNode.class);
                            if (previousNodes != null && previousNodes.size() > 0) {
                                // Only the first step is preselected: its id, name and candidate
                                // auditors become the defaults, so submitting without opening the
                                // dialog rejects to that step.
                                previousActivityId = previousNodes.get(0).getID();
                                childNodeView.setText(previousNodes.get(0).getName());
                                String candicate = previousNodes.get(0).getCandicateAuditor();
                                if (!TextUtils.isEmpty(candicate)) {
                                    // Each node's CandicateAuditor field is itself a JSON array
                                    // string, parsed into the grid's list. When it is empty the
                                    // list keeps its initial empty value and the grid gets no
                                    // adapter.
                                    candidateAuditors = JSON.parseArray(candicate, CandicateAuditor.class);
                                    if (candidateAuditors != null && candidateAuditors.size() > 0) {
                                        candidateAdapter = new CandicateAuditorAdapter(context, candidateAuditors);
                                        customMembersGrid.setAdapter(candidateAdapter);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    private void initViews() {

        backIcon = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("驳回请假单");
        childNodeView = (TextView) findViewById(R.id.tv_sltChildNode);
        customMembersView = (TextView) findViewById(R.id.tv_CustomMembers);
        customMembersGrid = (MyGridView) findViewById(R.id.gv_CustomMembers);
        descriptionInput = (EditText) findViewById(R.id.et_description);
        okButton = (Button) findViewById(R.id.btn_ok);

        backIcon.setOnClickListener(this);
        childNodeView.setOnClickListener(this);
        customMembersView.setOnClickListener(this);
        okButton.setOnClickListener(this);

        // Tapping a member drops it from candidateAuditors, so it is left out of CustomMembers on
        // submit. The adapter exists whenever the grid shows items.
        customMembersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                candidateAuditors.remove(position);
                candidateAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.tv_sltChildNode:
                showChildNodeDialog();
                break;
            case R.id.tv_CustomMembers:
                // With no candidates, the contacts picker opens in multi-select mode under request
                // code 0; otherwise the candidate dialog is shown.
                if (candidateAuditors == null || candidateAuditors.size() <= 0) {
                    Intent intent = new Intent(context, ContactsActivity.class);
                    intent.putExtra("showCheckBox", true);
                    startActivityForResult(intent, 0);
                } else {
                    showCandidateDialog();
                }
                break;
            case R.id.btn_ok:
                RequestParams params = new RequestParams();
                params.put("accesstoken", TokenUtil.getAccessToken(context));
                params.put("WorkflowID", leave.getWorkflowID());
                params.put("CurrentActivityID", currentActivityId);
                params.put("Message", descriptionInput.getText().toString());

                // 按所选节点名称查找要驳回到的节点ID
                String childName = childNodeView.getText().toString();
                // The label is matched against node names to get the target id. For the 开始 label
                // the search is skipped and previousActivityId keeps its current value. Example:
                // with nodes A (id 5) and B (id 8) and the label reading B, 8 is sent; if no name
                // matches, the earlier id is sent.
                if (!"开始".equals(childName)) {
                    for (ChildNode node :
                            previousNodes) {
                        if (childName.equals(node.getName())) {
                            previousActivityId = node.getID();
                            break;
                        }
                    }
                }
                params.put("PreviousActivityID", previousActivityId);

                // CustomMembers is sent only when at least one candidate remains. The ids are
                // converted to strings, so ids 3 and 7 become ["3","7"].
                if (candidateAuditors != null && candidateAuditors.size() > 0) {
                    List<String> lists = new ArrayList<String>();
                    for (CandicateAuditor candicateAuditor :
                            candidateAuditors) {
                        lists.add("" + candicateAuditor.getID());
                    }
                    memberIds = lists.toArray(new String[lists.size()]);
                    params.put("CustomMembers", memberIds);
                }

                AsyncHttpHelper.sendPost("https://www.attendance.example/workflowapi/rejectActivity", params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        LogUtil.log("dev", "create leave res===" + response);
                        boolean isError = response.optBoolean("IsError");
                        if (isError) {
                            String msg = response.optString("Msg");
                            ToastUtil.show(context, msg);
                        } else {
                            ToastUtil.show(context, "驳回成功");
                            // On success the leave's detail screen opens with the same Leave
                            // object. On error the server's Msg is shown and the form stays as it
                            // is.
                            startActivity(new Intent(context, LeaveDetailActivity.class).putExtra("leave", leave));
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful returns are handled; request code 0 is the contacts picker started from
        // onClick.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    if (data != null) {
                        // selectList holds the picked MemberInfo entries. Each entry becomes a
                        // CandicateAuditor built from its member id and display text.
                        selectedMembers = data.getExtras().getParcelableArrayList("selectList");
                        for (MemberInfo info : selectedMembers) {
                            CandicateAuditor candicateAuditor = new CandicateAuditor(info.getMemberId(), info.getText());
                            // Members already in the list, as judged by CandicateAuditor.equals,
                            // are skipped, so picking the same member again adds no duplicate.
                            if (!candidateAuditors.contains(candicateAuditor)) {
                                candidateAuditors.add(candicateAuditor);
                                // The adapter is created lazily because the grid has none when the
                                // loaded step had no candidates.
                                if (candidateAdapter == null) {
                                    candidateAdapter = new CandicateAuditorAdapter(context, candidateAuditors);
                                    customMembersGrid.setAdapter(candidateAdapter);
                                }
                                candidateAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Lists the candidate auditor names as radio buttons. Choosing one only closes the dialog and
     * logs the name; candidateAuditors is left unchanged.
     */
    private void showCandidateDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // The dialog is shown before its window is configured, so the content set below replaces
        // the default alert layout.
        dialog.show();
        Window window = dialog.getWindow();
        //获得屏幕的宽高
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams params = window.getAttributes();
        // Width is two thirds of the screen, truncated: on a 1080-pixel-wide display, 1080 × 0.66
        // = 712.8 gives 712.
        params.width = (int) (dm.widthPixels * 0.66f);
        window.setAttributes(params);

        //设置窗口布局文件
        window.setContentView(R.layout.dialog_leave_type);
        //获得放置选项的单选组
        RadioGroup typeGroup = (RadioGroup) window.findViewById(R.id.rg);
        for (int i = 0; i < candidateAuditors.size(); i++) {
            RadioButton radioButton = new RadioButton(this);
            RadioGroup.LayoutParams buttonParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.setMargins(20, 10, 10, 10);
            radioButton.setLayoutParams(buttonParams);
            radioButton.setText(candidateAuditors.get(i).getName());
            radioButton.setTextSize(16);
            // The default radio circle is hidden and bg_radio is drawn at the left instead.
            // setCompoundDrawables needs the explicit bounds set two lines below, here the
            // drawable's minimum size.
            radioButton.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            radioButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            Drawable drawable = getResources().getDrawable(R.drawable.bg_radio);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            radioButton.setCompoundDrawables(drawable, null, null, null);
            radioButton.setCompoundDrawablePadding(10);
            typeGroup.addView(radioButton);
        }
        // Registered after the buttons are added, so no initial check can fire it.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                dialog.cancel();
                RadioButton rdo = (RadioButton) group.findViewById(checkedId);
                LogUtil.log("dev", rdo.getText().toString());
            }
        });
    }

    /**
     * Lets the user choose the target step. Picking one updates the label and replaces the
     * candidate list with that step's auditors.
     */
    private void showChildNodeDialog() {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        //获得屏幕的宽高
        DisplayMetrics dm = new DisplayMetrics();
        window.getWindowManager().getDefaultDisplay().getMetrics(dm);

        WindowManager.LayoutParams params = window.getAttributes();
        params.width = (int) (dm.widthPixels * 0.66f);
        window.setAttributes(params);

        //设置窗口布局文件
        window.setContentView(R.layout.dialog_leave_type);
        //获得放置选项的单选组
        RadioGroup typeGroup = (RadioGroup) window.findViewById(R.id.rg);
        for (int i = 0; i < previousNodes.size(); i++) {
            RadioButton radioButton = new RadioButton(this);
            RadioGroup.LayoutParams buttonParams = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.setMargins(20, 10, 10, 10);
            radioButton.setLayoutParams(buttonParams);
            radioButton.setText(previousNodes.get(i).getName());
            radioButton.setTextSize(16);
            radioButton.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
            radioButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            Drawable drawable = getResources().getDrawable(R.drawable.bg_radio);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            radioButton.setCompoundDrawables(drawable, null, null, null);
            radioButton.setCompoundDrawablePadding(10);

            // The button whose name equals the current label starts checked. Because the listener
            // is attached after the loop, this preselection does not trigger a reload.
            String childName = childNodeView.getText().toString();
            if (!TextUtils.isEmpty(childName)) {
                if (childName.equals(previousNodes.get(i).getName())) {
                    radioButton.setChecked(true);
                }
            }
            typeGroup.addView(radioButton);
        }
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                dialog.cancel();
                RadioButton rdo = (RadioButton) group.findViewById(checkedId);
                String selectedNode = rdo.getText().toString();
                childNodeView.setText(selectedNode);
                // Nodes are matched by name, so with duplicate names the first node wins. The
                // node's candidate string replaces any members that were added by hand or removed
                // from the grid.
                for (ChildNode node : previousNodes) {
                    if (selectedNode.equals(node.getName())) {
                        String candicate = node.getCandicateAuditor();
                        candidateAuditors = JSON.parseArray(candicate, CandicateAuditor.class);
                        // When parseArray yields null, an empty list stands in so the size checks
                        // in onClick and the grid adapter keep working.
                        if (candidateAuditors == null) {
                            candidateAuditors = new ArrayList<CandicateAuditor>();
                        }
                        // A new adapter is needed because candidateAuditors now refers to a
                        // different list from the one the old adapter wraps.
                        candidateAdapter = new CandicateAuditorAdapter(context, candidateAuditors);
                        customMembersGrid.setAdapter(candidateAdapter);
                        break;
                    }
                }
            }
        });
    }
}
