/*
 * Lets the user file a new overtime request, or edit one passed in as the "overtime" intent extra,
 * and send it to a workflow service. onCreate finds the views and fills them from that record or
 * from defaults. It then fetches the next workflow steps, and the first step becomes the default
 * approval node along with its candidate auditors. Clicks open date, unit, node and auditor
 * pickers, or a contacts screen whose result onActivityResult merges into the auditor list
 * (request 0) or the notifier list (request 1). submit checks the form, shows a progress dialog
 * and posts to an update or create endpoint with the chosen node id and member ids. childNodes and
 * candidateAuditors are shared state: the network callback and the node dialog replace them, and
 * submit reads them.
 */
package com.calretor.attendance;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calretor.attendance.adapter.CandicateAuditorAdapter;
import com.calretor.attendance.adapter.MemberNotifyAdapter;
import com.calretor.attendance.bean.CandicateAuditor;
import com.calretor.attendance.bean.ChildNode;
import com.calretor.attendance.bean.MemberInfo;
import com.calretor.attendance.bean.Overtime;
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

public class CreateOvertimeActivity extends BaseActivity implements
		OnClickListener {

	private TextView titleView, nameView, recordsView, applyDateView, unitView,
			startDateView, endDateView, nodeView,
			customMembersView, membersView;
	/**
	 * Seed for the apply-date picker; month is zero-based as Calendar gives it, so it is shown as
	 * month + 1.
	 */
	private int year, month, day;
	private ImageView backView;
	private Context context;
	/**
	 * Stays -1 until the next-steps response or submit finds a node; it is always sent as
	 * NextActivityId.
	 */
	private int nextActivityId = -1;
	private EditText lengthEdit, remarkEdit;
	private Button submitButton;
	/**
	 * Starts empty so the node dialog and submit can loop over it before the server answers.
	 */
	private List<ChildNode> childNodes = new ArrayList<ChildNode>();
	/**
	 * Sent as CustomMembers; candidateAdapter wraps this same list, so additions and removals show
	 * after notifyDataSetChanged. Picking another node replaces the whole list.
	 */
	private List<CandicateAuditor> candidateAuditors = new ArrayList<CandicateAuditor>();
	/**
	 * Both hold the current time from onCreate and only seed the start and end pickers.
	 */
	private String defaultStartDate, defaultEndDate;
	private CandicateAuditorAdapter candidateAdapter;
	private MyGridView customMemberGrid, notifierGrid;
	/**
	 * selectedNotifiers is the list returned by contacts for request 1, and notifierAdapter wraps
	 * it directly.
	 */
	private ArrayList<MemberInfo> selectedCustomMembers, selectedNotifiers;
	private DateTimePickerDialog dateSelector;
	private String[] customMemberIds, notifierMemberIds;
	DatePickerDialog datePickerDialog;
	private MemberNotifyAdapter notifierAdapter;
	private Overtime overtime;
	private IWXAPI wxApi;
	private ProgressDialog progressDialog;

	/**
	 * Writes the picked date back into the fields so the picker reopens on it; parts are not
	 * zero-padded, so monthOfYear 2 and day 5 show as "-3-5".
	 */
	private OnDateSetListener dateSetListener = new OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			CreateOvertimeActivity.this.year = year;
			CreateOvertimeActivity.this.month = monthOfYear;
			CreateOvertimeActivity.this.day = dayOfMonth;
			applyDateView.setText(CreateOvertimeActivity.this.year + "-"
					+ (CreateOvertimeActivity.this.month + 1) + "-"
					+ CreateOvertimeActivity.this.day);
		}

	};

	/**
	 * initViews must run before bindOvertime, which writes to the views, and loadNextActivities
	 * runs last because its callback fills nodeView and the auditor grid.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_overtime);
		context = this;
		wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		if (getIntent() != null) {
			overtime = (Overtime) getIntent().getSerializableExtra("overtime");
		}
		initViews();
		bindOvertime();
		// The picker seeds come from the clock even when an existing record is being edited.
		Calendar calendar = Calendar.getInstance();
		defaultStartDate = DateUtil.formatDate(calendar.getTimeInMillis(),
				"yyyy年MM月dd日 HH:mm");
		defaultEndDate = DateUtil.formatDate(calendar.getTimeInMillis(),
				"yyyy年MM月dd日 HH:mm");
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		loadNextActivities();
	}

	/**
	 * Requests next steps with type 2 and current 0. If IsError is true, it toasts the server's
	 * Msg. Otherwise it parses Data into childNodes and makes the first node the default: its ID,
	 * its name, and its auditors, which are parsed from the node's own JSON string. An empty Data
	 * leaves the earlier state untouched, and a transport failure is only logged.
	 */
	private void loadNextActivities() {
		RequestParams params = new RequestParams();
		params.put("type", 2);
		params.put("current", 0);
		params.put("accesstoken", TokenUtil.getAccessToken(context));
		AsyncHttpHelper.get("https://www.service.example/workflowapi/GetSysDefNextActivities", params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
							Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						LogUtil.log("cdh", "getReportMember response===" + response);
						boolean isError = response.optBoolean("IsError");
						if (isError) {
							String serverMsg = response.optString("Msg");
							ToastUtil.show(context, serverMsg);
						} else {
							String data = response.optString("Data");
							if(!TextUtils.isEmpty(data)){
								childNodes = JSON.parseArray(data, ChildNode.class);
								// Replaces a null parse result with an empty list so later loops
								// over childNodes need no null check.
								if (childNodes == null) {
									childNodes = new ArrayList<ChildNode>();
								}
								if(childNodes!=null && childNodes.size() > 0){
									nextActivityId = childNodes.get(0).getID();
									nodeView.setText(childNodes.get(0).getName());
									String members = childNodes.get(0).getCandicateAuditor();
									if(!TextUtils.isEmpty(members)){
										// This can leave candidateAuditors null or empty; onClick
										// and submit test for both before using it.
										candidateAuditors = JSON.parseArray(members, CandicateAuditor.class);
										if(candidateAuditors!=null && candidateAuditors.size() > 0){
											candidateAdapter = new CandicateAuditorAdapter(context, candidateAuditors);
											customMemberGrid.setAdapter(candidateAdapter);
										}
									}
								}
							}
						}
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers,
							String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						LogUtil.log("cdh", "leave statusCode===" + statusCode);
						LogUtil.log("cdh", "leave responseString===" + responseString);
					}

				});
	}

	/**
	 * Looks up the form views, hides the records and name views, and routes every clickable field
	 * through onClick.
	 */
	private void initViews() {
		backView = (ImageView) findViewById(R.id.iv_back);
		backView.setVisibility(View.VISIBLE);
		recordsView = (TextView) findViewById(R.id.tv_records);
		recordsView.setVisibility(View.GONE);
		nameView = (TextView) findViewById(R.id.tv_name);
		nameView.setVisibility(View.GONE);
		titleView = (TextView) findViewById(R.id.tv_title);
		applyDateView = (TextView) findViewById(R.id.tv_ApplyDate);
		lengthEdit = (EditText) findViewById(R.id.et_Length);
		unitView = (TextView) findViewById(R.id.tv_Unit);
		startDateView = (TextView) findViewById(R.id.tv_StartDate);
		endDateView = (TextView) findViewById(R.id.tv_EndDate);
		remarkEdit = (EditText) findViewById(R.id.et_description);
		nodeView = (TextView) findViewById(R.id.tv_sltChildNode);
		customMembersView = (TextView) findViewById(R.id.tv_CustomMembers);
		membersView = (TextView) findViewById(R.id.tv_Members);
		customMemberGrid = (MyGridView) findViewById(R.id.gv_CustomMembers);
		notifierGrid = (MyGridView) findViewById(R.id.gv_notifiers);
		submitButton = (Button) findViewById(R.id.btn_ok);
		backView.setOnClickListener(this);
		applyDateView.setOnClickListener(this);
		unitView.setOnClickListener(this);
		startDateView.setOnClickListener(this);
		endDateView.setOnClickListener(this);
		nodeView.setOnClickListener(this);
		customMembersView.setOnClickListener(this);
		membersView.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		customMemberGrid.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes candidateAuditors directly because the adapter wraps that list,
				// so a tap removes that auditor from what submit sends.
				candidateAuditors.remove(position);
				candidateAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Editing fills every field from the record, with unit 0 shown as days and any other value as
	 * hours. A new request gets only today's apply date and the day unit, so submit's checks catch
	 * the fields left empty.
	 */
	private void bindOvertime() {
		if (overtime != null) {
			titleView.setText("修改加班");
			applyDateView.setText(DateUtil.formatDate(overtime.getReqDate(),
					"yyyy-MM-dd"));
			lengthEdit.setText(overtime.getDays() + "");
			unitView.setText(overtime.getUnit() == 0 ? "天" : "小时");
			startDateView.setText(DateUtil.formatDateMinute(overtime
					.getDateStart()));
			endDateView.setText(DateUtil.formatDateMinute(overtime.getDateEnd()));
			remarkEdit.setText(overtime.getReqRemark());
		} else {
			titleView.setText("加班申请");
			applyDateView.setText(DateUtil.formatDate(
					System.currentTimeMillis(), "yyyy-MM-dd"));
			unitView.setText("天");
		}
	}

	/**
	 * Request code 0 (auditors) and 1 (notifiers) tell onActivityResult which list the contacts
	 * result belongs to.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ApplyDate:
			datePickerDialog = new DatePickerDialog(context, dateSetListener,
					year, month, day);
			datePickerDialog.show();
			break;
		case R.id.iv_back:
			finish();
			break;
		case R.id.tv_Unit:
			showUnitDialog();
			break;
		case R.id.tv_StartDate:
			// A new picker is built on each tap, seeded with the default text and given the view
			// it targets.
			dateSelector = new DateTimePickerDialog(this, defaultStartDate);
			dateSelector.show(startDateView);
			break;
		case R.id.tv_EndDate:
			dateSelector = new DateTimePickerDialog(this, defaultEndDate);
			dateSelector.show(endDateView);
			break;
		case R.id.tv_sltChildNode:
			showChildNodeDialog();
			break;
		case R.id.tv_CustomMembers:
			// With candidates loaded, the tap shows them. Otherwise it opens contacts with
			// checkboxes so auditors can be chosen by hand.
			if(candidateAuditors!=null && candidateAuditors.size() > 0){
				showCandidateDialog();
			}else{
				Intent contactsIntent = new Intent(context,
						ContactsActivity.class);
				contactsIntent.putExtra("showCheckBox", true);
				startActivityForResult(contactsIntent, 0);
			}
			break;
		case R.id.tv_Members:
			Intent contactsIntent = new Intent(context, ContactsActivity.class);
			contactsIntent.putExtra("showCheckBox", true);
			startActivityForResult(contactsIntent, 1);
			break;
		case R.id.btn_ok:
			submit();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Lists the candidate auditors' names as radio buttons in a dialog 66% of the screen wide; a
	 * 1080 px display gives (int) 712.8 = 712 px. Picking one closes the dialog and only logs the
	 * name.
	 */
	private void showCandidateDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// The dialog is shown before its window is sized and given the custom layout, which
		// replaces the default alert content.
		dialog.show();
		Window window = dialog.getWindow();
		DisplayMetrics dm = new DisplayMetrics();
		window.getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = (int) (0.66F * dm.widthPixels);
		window.setAttributes(params);
		window.setContentView(R.layout.dialog_leave_type);
		RadioGroup rgGroup = (RadioGroup) window.findViewById(R.id.rg);
		for (int i = 0; i < candidateAuditors.size(); i++) {
			RadioButton rb = new RadioButton(this);
			RadioGroup.LayoutParams buttonParams = new RadioGroup.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.setMargins(DensityUtil.dip2px(context, 20),
					DensityUtil.dip2px(context, 10),
					DensityUtil.dip2px(context, 10),
					DensityUtil.dip2px(context, 10));
			rb.setLayoutParams(buttonParams);
			rb.setText(candidateAuditors.get(i).getName());
			rb.setTextSize(16);
			// A transparent button drawable hides the stock radio circle, and bg_radio is drawn on
			// the left instead; setCompoundDrawables needs the bounds set just above.
			rb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
			rb.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			Drawable drawable = getResources().getDrawable(R.drawable.bg_radio);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			rb.setCompoundDrawables(drawable, null, null, null);
			rb.setCompoundDrawablePadding(10);
			rgGroup.addView(rb);
		}
		rgGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				dialog.cancel();
				RadioButton button = (RadioButton) group
						.findViewById(checkedId);
				LogUtil.log("cdh", button.getText().toString());
			}
		});
		
	}

	/**
	 * Builds the same kind of radio dialog for the workflow nodes and pre-checks the one whose
	 * name matches nodeView. Picking a node shows its name and replaces the auditor list and
	 * adapter with that node's candidates.
	 */
	private void showChildNodeDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		DisplayMetrics dm = new DisplayMetrics();
		window.getWindowManager().getDefaultDisplay().getMetrics(dm);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = (int) (0.66F * dm.widthPixels);
		window.setAttributes(params);
		window.setContentView(R.layout.dialog_leave_type);
		RadioGroup rgGroup = (RadioGroup) window.findViewById(R.id.rg);
		for (int i = 0; i < childNodes.size(); i++) {
			RadioButton rb = new RadioButton(this);
			RadioGroup.LayoutParams buttonParams = new RadioGroup.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			buttonParams.setMargins(DensityUtil.dip2px(context, 20),
					DensityUtil.dip2px(context, 10),
					DensityUtil.dip2px(context, 10),
					DensityUtil.dip2px(context, 10));
			rb.setLayoutParams(buttonParams);
			rb.setText(childNodes.get(i).getName());
			rb.setTextSize(16);
			rb.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
			rb.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			Drawable drawable = getResources().getDrawable(R.drawable.bg_radio);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			rb.setCompoundDrawables(drawable, null, null, null);
			rb.setCompoundDrawablePadding(10);
			// The listener is attached only after this loop, so pre-checking the current node does
			// not close the dialog.
			String text = nodeView.getText().toString();
			if(!TextUtils.isEmpty(text) && text.equals(childNodes.get(i).getName())){
				rb.setChecked(true);
			}
			rgGroup.addView(rb);
		}
		rgGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				dialog.cancel();
				RadioButton button = (RadioButton) group
						.findViewById(checkedId);
                String nodeName = button.getText().toString();
				nodeView.setText(nodeName);
                // Names are the match key, so when names repeat the first node wins. Any auditors
                // added by hand are dropped when the list is replaced.
                for(ChildNode node : childNodes){
                	if(nodeName.equals(node.getName())){
                		String members = node.getCandicateAuditor();
                		candidateAuditors = JSON.parseArray(members, CandicateAuditor.class);
                		if (candidateAuditors == null) {
                			candidateAuditors = new ArrayList<CandicateAuditor>();
                		}
                		candidateAdapter = new CandicateAuditorAdapter(context, candidateAuditors);
						customMemberGrid.setAdapter(candidateAdapter);
						break;
                	}
                }
			}
		});
	}
	
	/**
	 * A new dialog is made on each call and stored in progressDialog, where the response handlers
	 * close it. A touch outside does not cancel it.
	 */
	private void showProgress() {
		progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在保存中...");
		progressDialog.setOnCancelListener(new OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		});
		progressDialog.show();
	}

	/**
	 * Each check toasts and returns before showProgress, so a rejected form never leaves the
	 * dialog open.
	 */
	private void submit() {
		String applyDate = applyDateView.getText().toString();
		if (TextUtils.isEmpty(applyDate)) {
			ToastUtil.show(context, "请选择申请日期");
			return;
		}
		String length = lengthEdit.getText().toString();
		if (TextUtils.isEmpty(length)) {
			ToastUtil.show(context, "请输入请假时长");
			return;
		}
		// "0.5" passes. "0", "-1" and text that parseDouble rejects all fail the check below.
		double days;
		try {
			days = Double.parseDouble(length);
		} catch (NumberFormatException e) {
			// Text that is no number, such as a lone ".", is refused like zero.
			days = 0;
		}
		if (days <= 0) {
			ToastUtil.show(context, "请假时长必须大于0");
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
		// Compares the two displayed texts character by character; equal start and end are
		// refused.
		if (startDate.compareTo(endDate) >= 0) {
			ToastUtil.show(context, "请假结束时间必须大于开始时间！");
			return;
		}
		String remark = remarkEdit.getText().toString();
		if (TextUtils.isEmpty(remark)) {
			ToastUtil.show(context, "请输入申请备注");
			return;
		}
		showProgress();
		String requestApi = null;
		RequestParams params = new RequestParams();
		// Editing sends the record's ID to the update endpoint; a new request goes to create
		// without an ID.
		if (overtime != null) {
			params.put("ID", overtime.getId());
			requestApi = "https://www.service.example/overtime/update";
		} else {
			requestApi = "https://www.service.example/overtime/create";
		}

		params.put("accesstoken", TokenUtil.getAccessToken(context));
		params.put("ReqDate", applyDateView.getText().toString());
		params.put("DateStart", startDateView.getText().toString());
		params.put("DateEnd", endDateView.getText().toString());
		// Days and Unit are sent as the displayed text, for example "1.50" as typed and the unit
		// label rather than a number.
		params.put("Days", lengthEdit.getText().toString());
		params.put("Unit", unitView.getText().toString());
		params.put("ReqRemark", remarkEdit.getText().toString());
		// Looks up the node id from the displayed name. When nothing matches, the earlier
		// nextActivityId, possibly -1, is sent.
		String child = nodeView.getText().toString();
		for(ChildNode node : childNodes){
			if(child.equals(node.getName())){
				nextActivityId = node.getID();
				break;
			}
		}
		params.put("NextActivityId", nextActivityId);
		// Member ids are sent as strings, and each list is left out entirely when it is null or
		// empty.
		if (candidateAuditors != null && candidateAuditors.size() > 0) {
			List<String> tempList = new ArrayList<String>();
			for (CandicateAuditor auditor : candidateAuditors) {
				tempList.add("" + auditor.getID());
			}
			customMemberIds = tempList.toArray(new String[tempList.size()]);
			params.put("CustomMembers", customMemberIds);
		}
		if (selectedNotifiers != null && selectedNotifiers.size() > 0) {
			List<String> tempList = new ArrayList<String>();
			for (MemberInfo member : selectedNotifiers) {
				tempList.add("" + member.getMemberId());
			}
			notifierMemberIds = tempList.toArray(new String[tempList.size()]);
			params.put("NotifierMembers", notifierMemberIds);
		}
		// On an HTTP success the dialog closes either way. IsError shows the server's Msg;
		// otherwise the records screen is opened and this screen stays on the back stack.
		AsyncHttpHelper.sendPost(requestApi, params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
                                           JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						LogUtil.log("cdh", "overtime leave res===" + response);
						if(progressDialog!=null && progressDialog.isShowing()){
							progressDialog.cancel();
						}
						boolean isError = response.optBoolean("IsError");
						if (isError) {
							String serverMsg = response.optString("Msg");
							ToastUtil.show(context, serverMsg);
						} else {
							ToastUtil.show(context, "操作成功");
							startActivity(new Intent(context, OvertimeRecordsActivity.class));
						}
					}

					// Passes a null string on so the single handler below does the logging and
					// closes the dialog.
					@Override
					public void onFailure(int statusCode, Header[] headers,
                                           Throwable throwable, JSONObject errorResponse) {
						// A failure with a JSON body or with none (no network) arrives here.
						onFailure(statusCode, headers, (String) null, throwable);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
                                           String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						LogUtil.log("cdh", "overtime statusCode===" + statusCode);
						LogUtil.log("cdh", "overtime responseString===" + responseString);
						if(progressDialog!=null && progressDialog.isShowing()){
							progressDialog.cancel();
						}
					}

				});
	}

	/**
	 * Acts only on RESULT_OK with data. Request 0 turns each picked contact into an auditor, skips
	 * those already in the list by CandicateAuditor's equals, and creates the grid adapter on the
	 * first addition. Request 1 replaces the notifier list and builds a new adapter, whose tap
	 * removes that notifier.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == 0) {
				selectedCustomMembers = data.getExtras().getParcelableArrayList(
						"selectList");

				for (MemberInfo info : selectedCustomMembers) {
					LogUtil.log("cdh", "info==" + info);
					CandicateAuditor auditor = new CandicateAuditor(
							info.getMemberId(), info.getText());
					if (candidateAuditors.contains(auditor)) {
						continue;
					}
					candidateAuditors.add(auditor);
					if (candidateAdapter == null) {
						candidateAdapter = new CandicateAuditorAdapter(context,
								candidateAuditors);
						customMemberGrid.setAdapter(candidateAdapter);
					} else {
						candidateAdapter.notifyDataSetChanged();
					}
				}
			} else if (requestCode == 1) {
				selectedNotifiers = data.getExtras().getParcelableArrayList(
						"selectList");

				if (selectedNotifiers != null && selectedNotifiers.size() > 0) {
					notifierAdapter = new MemberNotifyAdapter(context,
							selectedNotifiers);
					notifierGrid.setAdapter(notifierAdapter);
					notifierGrid.setOnItemClickListener(new OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							selectedNotifiers.remove(position);
							notifierAdapter.notifyDataSetChanged();
						}

					});
				}
			}
		}
	}

	/**
	 * Offers two rows, day and hour, with a tick on the current one; a tap sets unitView's text
	 * and closes the dialog.
	 */
	private void showUnitDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_leave_unit);
		LinearLayout layout_0 = (LinearLayout) window
				.findViewById(R.id.linear_0);
		LinearLayout layout_1 = (LinearLayout) window
				.findViewById(R.id.linear_1);
		final ImageView iv_0 = (ImageView) window.findViewById(R.id.iv_0);
		final ImageView iv_1 = (ImageView) window.findViewById(R.id.iv_1);
		layout_0.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				iv_0.setVisibility(View.VISIBLE);
				iv_1.setVisibility(View.INVISIBLE);
				unitView.setText("天");
			}
		});
		layout_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.cancel();
				iv_1.setVisibility(View.VISIBLE);
				iv_0.setVisibility(View.INVISIBLE);
				unitView.setText("小时");
			}
		});
		// Trimmed text equal to the day label ticks the first row; any other text ticks hours.
		if (unitView.getText().toString().trim().equals("天")) {
			iv_0.setVisibility(View.VISIBLE);
			iv_1.setVisibility(View.INVISIBLE);
		} else {
			iv_1.setVisibility(View.VISIBLE);
			iv_0.setVisibility(View.INVISIBLE);
		}

	}

}
