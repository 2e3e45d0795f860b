/*
 * Lists overtime records in a pull-to-refresh, paged list with three filter tabs: all, awaiting my
 * approval, and mine. Tabs and pull-to-refresh reset pageIndex to 1 and call loadRecords with
 * loadType 0, which replaces the list and its adapter. Load-more calls it with loadType 1, which
 * appends. pageIndex, onlyMe and dataType are shared state read by every request, so each tab sets
 * them before loading. onResume reloads the first page whenever the screen returns, and tapping a
 * row opens OvertimeDetailActivity with that record.
 */
package com.calretor.attendance;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calretor.attendance.adapter.OvertimeAdapter;
import com.calretor.attendance.bean.Overtime;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.calretor.attendance.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 加班记录
 *
 */
public class OvertimeRecordsActivity extends BaseActivity implements XListView.IXListViewListener {

    /**
     * The data the adapter shows. First-page loads replace it and build a new adapter, while
     * load-more appends to it in place.
     */
    private List<Overtime> overtimes = new ArrayList<>();
    private Context context;
    private ImageView backView;
    private TextView myTab;
    private TextView auditTab;
    private TextView titleView;
    private TextView allTab;
    private XListView listView;
    private OvertimeAdapter adapter;
    /**
     * onlyMe is sent as onlyme only when true, and dataType is sent as DataType only when
     * non-null; together they encode the selected tab.
     */
    private boolean onlyMe;
    private String dataType;
    /**
     * Set to null after every dismissal in the callbacks, so a later response does not touch a
     * dialog that is already closed.
     */
    private ProgressDialog progressDialog;
    /**
     * The page the next request asks for. A value of 1 after a load means no further page is
     * expected, which onLoadMore relies on.
     */
    private int pageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_records);
        context = this;
        // No request is sent here; the first load comes from onResume, which always follows
        // onCreate, and closes this spinner.
        showLoading();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resetting here means returning from the detail screen always reloads page 1 with the
        // current tab's filter.
        pageIndex = 1;
        loadRecords(0, onlyMe);
    }

    /**
     * 找到各个控件，并设置点击事件
     */
    private void initViews() {
        backView = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("加班记录");
        allTab = (TextView) findViewById(R.id.tv_all);
        auditTab = (TextView) findViewById(R.id.tv_myaudit);
        auditTab.setText("待我审批");
        myTab = (TextView) findViewById(R.id.tv_my);
        myTab.setText("我的加班");
        listView = ((XListView) findViewById(R.id.lv_records));

        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        adapter = new OvertimeAdapter(overtimes, context);
        listView.setAdapter(adapter);

        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OvertimeRecordsActivity.this.finish();
            }
        });

        //给listview每行设置点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is taken by the list's header, so rows start at 1 and map to index i
                // - 1; e.g. a tap at position 3 opens overtimes.get(2).
                if (i >= 1) {
                    // Stops taps that land on the list while it holds no records.
                    if (overtimes.size() == 0) {
                        return;
                    }
                    Overtime overtime = overtimes.get(i - 1);
                    Intent intent = new Intent(context, OvertimeDetailActivity.class);
                    intent.putExtra("overtime", overtime);
                    startActivity(intent);
                }
            }
        });

        // Each tab highlights itself, dims the other two, sets the filter fields, resets paging,
        // shows the spinner and loads page 1.
        allTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allTab.setTextColor(context.getResources().getColor(R.color.blue_03a));
                auditTab.setTextColor(context.getResources().getColor(R.color.black_5));
                myTab.setTextColor(context.getResources().getColor(R.color.black_5));
                onlyMe = false;
                dataType = null;
                pageIndex = 1;
                overtimes = new ArrayList<>();
                showLoading();
                loadRecords(0, onlyMe);
            }
        });

        auditTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allTab.setTextColor(context.getResources().getColor(R.color.black_5));
                auditTab.setTextColor(context.getResources().getColor(R.color.blue_03a));
                myTab.setTextColor(context.getResources().getColor(R.color.black_5));
                onlyMe = false;
                dataType = "MyAudit";
                pageIndex = 1;
                overtimes = new ArrayList<>();
                showLoading();
                loadRecords(0, onlyMe);
            }
        });

        myTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allTab.setTextColor(context.getResources().getColor(R.color.black_5));
                auditTab.setTextColor(context.getResources().getColor(R.color.black_5));
                myTab.setTextColor(context.getResources().getColor(R.color.blue_03a));
                onlyMe = true;
                dataType = null;
                pageIndex = 1;
                overtimes = new ArrayList<>();
                showLoading();
                loadRecords(0, onlyMe);
            }
        });
    }

    /**
     * Builds a new spinner on each call. Outside touches don't cancel it, but the back key can,
     * and the cancel listener then dismisses it.
     */
    private void showLoading() {
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在加载中...");
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
        progressDialog.show();
    }

    /**
     * Builds the query from the shared filter and page fields plus the access token. The spinner
     * is closed on every outcome, and the list's refresh or load-more state is always ended
     * through stopLoading.
     */
    private void loadRecords(final int loadType, boolean onlyMe) {
        RequestParams params = new RequestParams();
        if (onlyMe) {
            params.put("onlyme", onlyMe);
        }
        if (dataType != null) {
            params.put("DataType", dataType);
        }
        // Sent unchanged on every request, whatever tab is selected.
        params.put("WorkflowProcessState", 64);
        params.put("PageIndex", pageIndex);
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.attendance-api.example/overtime/list", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("attendance", "overtime list res==" + response);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // A server-side error is toasted and ends the refresh state as failed, leaving the
                // current list unchanged.
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                    stopLoading(false);
                } else {
                    // Data is an object whose Collection field holds the items. An empty Data or
                    // Collection leaves the list as it was.
                    stopLoading(true);
                    String data = response.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        String itemsJson = JSON.parseObject(data).getString("Collection");
                        if (!TextUtils.isEmpty(itemsJson)) {

                            // loadType 0 replaces the list. pageIndex advances only when exactly
                            // 20 items came back, so a full page of 20 moves it to 2 and enables
                            // load-more, while 19 items leave it at 1.
                            if (loadType == 0) {
                                overtimes = com.alibaba.fastjson.JSONObject.parseArray(itemsJson, Overtime.class);
                                if(overtimes == null){
                                    overtimes = new ArrayList<>();
                                }else if (overtimes.size() == 20) {
                                    pageIndex++;
                                }
                                adapter = new OvertimeAdapter(overtimes, context);
                                listView.setAdapter(adapter);
                            } else {
                                // Load-more appends to the same list and always advances
                                // pageIndex. The existing adapter is notified because the list it
                                // holds was changed in place.
                                List<Overtime> more = com.alibaba.fastjson.JSONObject.parseArray(itemsJson, Overtime.class);
                                overtimes.addAll(more);
                                pageIndex++;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }

            // Failures with a JSON body and with a string body are both handled the same way:
            // close the spinner and end refresh and load-more as failed.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                stopLoading(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                stopLoading(false);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onRefresh() {
        pageIndex = 1;
        overtimes = new ArrayList<>();
        loadRecords(0, onlyMe);
    }

    @Override
    public void onLoadMore() {
        // pageIndex still 1 means the first page was not full, so there is nothing more to fetch
        // and the footer is simply stopped.
        if (pageIndex == 1) {
            stopLoading(true);
        } else {
            loadRecords(1, onlyMe);
        }
    }

    // 结束列表的下拉刷新和上拉加载状态
    private void stopLoading(boolean succeeded) {
        listView.stopRefresh(succeeded);
        listView.stopLoadMore();
    }

}
