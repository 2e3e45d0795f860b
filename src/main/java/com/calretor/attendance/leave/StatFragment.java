/*
 * Shows the signed-in member's yearly attendance statistics: a year label, the member's name, and
 * a set of count and day totals. The chosen year is kept as an offset back from the current
 * calendar year. Either picking a year in the dialog or showing the fragment again fetches that
 * year's figures over HTTP and writes them into the text views. onActivityCreated must run before
 * any load, because it reads the current year and looks up the views the response handler fills.
 * The response is a JSON envelope whose Data field is read as text and parsed again.
 */
package com.calretor.attendance.leave;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calretor.attendance.AsyncHttpHelper;
import com.calretor.attendance.R;
import com.calretor.attendance.SettingActivity;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.Calendar;

import org.json.JSONObject;

public class StatFragment extends Fragment {
	private TextView yearView;
	private TextView nameView, titleView, recordsView;
	private TextView annualLeaveView, normalView, comeLateView, leaveEarlyView,
			comeAndLateView, totalView, absenceView, leaveView,
			businessOfficeView, goOutView, overTimeView;

	/**
	 * Set when the view is created; onStop logs the time elapsed since then.
	 */
	long startTime;
	private int currentYear;// 当前年份
	/**
	 * Years back from currentYear, 0 to 7 as set by the dialog. A reload on reshow fetches
	 * currentYear minus this value.
	 */
	private int selectedYearOffset = 0;// 选中年份与当前年份相差的年数

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Only the change to visible reloads. It uses the stored offset, so a year picked earlier
		// is fetched again, and nothing is requested while hidden.
		if (!hidden) {
			LogUtil.log("cdh", "stat hidden==" + hidden);
			loadData(currentYear - selectedYearOffset);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtil.log("cdh", "stat onCreateView==");
		startTime = System.currentTimeMillis();
		return inflater.inflate(R.layout.fragment_stat, container, false);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e("cdh", "stat time = " + (System.currentTimeMillis() - startTime));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Read first, because the label shows this year and selectedYearOffset is measured from
		// it. initViews must also run before the label update, since yearView is assigned there.
		currentYear = Calendar.getInstance().get(Calendar.YEAR);
		initViews();
		// No request is made here. The statistics load on the first onHiddenChanged(false) or when
		// a year is picked.
		yearView.setText("" + currentYear);
	}

	private void initViews() {
		// getView() returns the layout inflated in onCreateView, which is available by
		// onActivityCreated, so these lookups must not move earlier.
		nameView = (TextView) getView().findViewById(R.id.tv_name);
		nameView.setText(TokenUtil.getMemberName(getActivity()));
		titleView = (TextView) getView().findViewById(R.id.tv_title);
		titleView.setText("我的考勤统计");
		recordsView = (TextView) getView().findViewById(R.id.tv_records);
		recordsView.setVisibility(View.GONE);

		yearView = (TextView) getView().findViewById(R.id.tv_currentyear);

		annualLeaveView = (TextView) getView().findViewById(R.id.tv_AnnunalLeaveDays);
		normalView = (TextView) getView().findViewById(R.id.tv_NormalDays);
		comeLateView = (TextView) getView().findViewById(R.id.tv_ComeLateDays);
		leaveEarlyView = (TextView) getView().findViewById(R.id.tv_LateDays);
		comeAndLateView = (TextView) getView().findViewById(R.id.tv_ComeAndLateDays);
		totalView = (TextView) getView().findViewById(R.id.tv_Total);

		leaveView = (TextView) getView().findViewById(R.id.tv_LeaveDays);
		businessOfficeView = (TextView) getView().findViewById(R.id.tv_BusinessOfficeDays);
		goOutView = (TextView) getView().findViewById(R.id.tv_GoOutToWorkDays);
		overTimeView = (TextView) getView().findViewById(R.id.tv_OverTimeDays);
		absenceView = (TextView) getView().findViewById(R.id.tv_AbsenteeismDays);

		yearView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showYearPicker();
			}
		});

		nameView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), SettingActivity.class);
				startActivity(intent);
			}
		});
	}

	private void showYearPicker() {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
		// show() comes first so the dialog window exists. The custom layout is then set on that
		// window, replacing the AlertDialog's default content.
		dialog.show();
		final Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_stat_year);

		final RadioGroup radioGroup = (RadioGroup) window.findViewById(R.id.rg);
		// Builds eight buttons for offsets 0 to 7, labelled currentYear down to currentYear-7. The
		// label text is the only place each year is kept, and the listener parses it back.
		for (int i = 0; i <= 7; i++) {
			RadioButton radioButton = new RadioButton(getActivity());
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.WRAP_CONTENT, 50);
			params.setMargins(10, 10, 10, 10);
			params.gravity = Gravity.CENTER;//按钮的为居中
			radioButton.setLayoutParams(params);

			radioButton.setText(currentYear - i + "");
			radioButton.setTextSize(14);
			// A transparent button drawable hides the radio circle; the bg_radio drawable is drawn
			// on the left instead.
			radioButton.setButtonDrawable(new ColorDrawable(Color.TRANSPARENT));
			radioButton.setGravity(Gravity.CENTER);
			Drawable drawable = getResources().getDrawable(R.drawable.bg_radio);
			// setCompoundDrawables uses the drawable's existing bounds, so they are set to its
			// minimum size first; with empty bounds nothing would be drawn.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			radioButton.setCompoundDrawables(drawable, null, null, null);
			radioButton.setCompoundDrawablePadding(10);
			radioButton.setChecked(false);
			// Checks the button whose index equals selectedYearOffset; for example, offset 2
			// checks the button for currentYear-2. This runs before the listener below is
			// attached, so it triggers no load.
			if ((i == 0 && selectedYearOffset == 0) || i == selectedYearOffset) {
				radioButton.setChecked(true);
			}
			radioGroup.addView(radioButton);
		}

		// Fires only when the selection changes. Tapping the year already checked does nothing and
		// leaves the dialog open.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// This will get the radiobutton that has changed in its check state
				RadioButton checkedRadioButton = (RadioButton) group.findViewById(checkedId);
				// Turns the label back into an offset. With currentYear Y and the button labelled
				// Y-3, the offset becomes 3, which onHiddenChanged later reuses.
				selectedYearOffset = currentYear - Integer.parseInt(checkedRadioButton.getText().toString());

				yearView.setText(checkedRadioButton.getText().toString());
				dialog.cancel();

				loadData(Integer.parseInt(checkedRadioButton.getText().toString()));
			}
		});
	}

	private void loadData(final int year) {
		LogUtil.log("cdh", "getData currentyear===" + year);

		RequestParams params = new RequestParams();
		// Covers the whole calendar year as inclusive date strings; for year Y the range is
		// Y-01-01 to Y-12-31.
		params.put("CheckDateStart", year + "-01-01");
		params.put("CheckDateEnd", year + "-12-31");
		params.put("accesstoken", TokenUtil.getAccessToken(getActivity()));
		AsyncHttpHelper.get("https://www.checkin.example/check/stat/personalyear", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				LogUtil.log("cdh", "stat response==" + response);
				// A server-side error arrives as IsError with its text in Msg and is shown as a
				// toast; the views keep their previous values.
				boolean isError = response.optBoolean("IsError");
				if (isError) {
					String msg = response.optString("Msg");
					ToastUtil.show(getActivity(), msg);
				} else {
					String json = response.optString("Data");
					// A missing or empty Data also leaves every view unchanged.
					if (TextUtils.isEmpty(json)) {
						return;
					}

					// fastjson's getIntValue and getDoubleValue return 0 for absent keys, so any
					// figure missing from Data shows as 0.
					com.alibaba.fastjson.JSONObject data = JSON.parseObject(json);
					double daysTotal = data.getDoubleValue("DaysTotal");
					double daysPass = data.getDoubleValue("DaysPass");
					double occupyDays = data.getDoubleValue("OccupyDays");
					// Remaining days are total minus taken minus occupied. With DaysTotal 10,
					// DaysPass 3 and OccupyDays 2, the text reads 共10.0 天,已休3.0天,剩余5.0天, because
					// the doubles print with a decimal.
					annualLeaveView.setText("共" + daysTotal + " 天,已休" + daysPass + "天,剩余"
							+ (daysTotal - daysPass - occupyDays) + "天");

					int normal = data.getIntValue("Normal");
					int normalRanking = data.getIntValue("NormalRanking");
					normalView.setText(normal + "次，在公司排名第" + normalRanking + "位");

					int late = data.getIntValue("Late");
					comeLateView.setText(late + "次");

					int leaveEarly = data.getIntValue("LeaveEarly");
					leaveEarlyView.setText(leaveEarly + "次");

					int lateLeaveEarly = data.getIntValue("LateLeaveEarly");
					comeAndLateView.setText(lateLeaveEarly + "次");

					// Computed here from the three lateness counts, not read from the server. For
					// example, Late 2, LeaveEarly 1 and LateLeaveEarly 1 give 4次.
					int total = late + leaveEarly + lateLeaveEarly;
					totalView.setText(total + "次");

					int absence = data.getIntValue("Absence");
					int absenceRanking = data.getIntValue("AbsenceRanking");
					absenceView.setText(absence + "次，在公司排名第" + absenceRanking);

					double affairLeaveDays = data.getDoubleValue("AffairLeaveDays");
					double sickLeaveDays = data.getDoubleValue("SickLeaveDays");
					double annualLeaveDays = data.getDoubleValue("AnnualLeaveDays");
					double maritalLeaveDays = data.getDoubleValue("MaritalLeaveDays");
					double accompanyMaternityLeaveDays = data.getDoubleValue("AccompanyMaternityLeaveDays");
					double funeralDays = data.getDoubleValue("FuneralLeaveDays");
					double otherDays = data.getDoubleValue("OtherLeaveDays");
					double maternityDays = data.getDoubleValue("MaternityLeaveDays");
					double compTimeDays = data.getDoubleValue("CompTimeDays");
					// Sum of the nine leave categories read above. BusinessOfficeDays,
					// GoOutToWorkDays and OverTimeDays are shown separately and are not included.
					double leaveTotal = affairLeaveDays + sickLeaveDays + annualLeaveDays
							+ maritalLeaveDays
							+ accompanyMaternityLeaveDays
							+ funeralDays
							+ otherDays
							+ maternityDays + compTimeDays;
					leaveView.setText(leaveTotal + "天");

					double businessOfficeDays = data.getDoubleValue("BusinessOfficeDays");
					businessOfficeView.setText(businessOfficeDays + "天");

					double goOutToWorkDays = data.getDoubleValue("GoOutToWorkDays");
					goOutView.setText(goOutToWorkDays + "天");

					double overTimeDays = data.getDoubleValue("OverTimeDays");
					overTimeView.setText(overTimeDays + "天");
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Failures are only logged, so the views keep whatever they showed before.
				super.onFailure(statusCode, headers, responseString, throwable);
				LogUtil.log("cdh", "stat statusCode==" + statusCode);
				LogUtil.log("cdh", "stat responseString==" + responseString);
			}
		});
	}
}
