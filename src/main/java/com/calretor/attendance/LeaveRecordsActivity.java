/*
 * Shows a paged list of leave records under three filter tabs. The fields pageIndex, onlyMine,
 * dataType and leaves are shared by every path into loadLeaves. onResume, the tab clicks and
 * pull-to-refresh reset to page 1 and reload with loadType 0, which builds a new adapter; pull-up
 * calls loadType 1 to append the page in pageIndex. pageIndex holds the next page to ask for. It
 * advances on a reload only when a full page of 20 came back, and after every appended page. Every
 * response closes the loading dialog and ends the list's refresh and load-more state through
 * stopLoading.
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
import com.calretor.attendance.adapter.LeaveAdapter;
import com.calretor.attendance.bean.Leave;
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

public class LeaveRecordsActivity extends BaseActivity implements XListView.IXListViewListener {

    private Context context;

    private XListView listView;
    private LeaveAdapter leaveAdapter;
    /**
     * Replaced by each reload and by each tab or refresh reset; appended to when more pages load.
     */
    private List<Leave> leaves = new ArrayList<Leave>();

    /**
     * Next page to request; a value of 1 after a reload means no further page is expected, which
     * onLoadMore uses to skip the request.
     */
    private int pageIndex = 1;
    /**
     * Starts false with dataType null, matching the all tab, for the first load from onResume.
     */
    private boolean onlyMine;
    /**
     * Null omits the DataType parameter; only the audit tab sets it.
     */
    private String dataType;

    private ImageView backView;
    private TextView titleView;

    private ProgressDialog progressDialog;

    private TextView allTab;
    private TextView myAuditTab;
    private TextView myTab;
    private View allIndicator;
    private View myAuditIndicator;
    private View myIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_records);

        context = this;
        // The first request comes from onResume, which runs after onCreate, so its response closes
        // this dialog.
        showLoadingDialog();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume, including coming back from a detail screen, reloads page 1 so changes made
        // there appear.
        pageIndex = 1;
        loadLeaves(0, onlyMine);
    }

    private void initViews() {
        backView = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText("请假记录");
        allTab = (TextView) findViewById(R.id.tv_all);
        myAuditTab = (TextView) findViewById(R.id.tv_myaudit);
        myAuditTab.setText("待我审批");
        myTab = (TextView) findViewById(R.id.tv_my);
        myTab.setText("我的请假");
        allIndicator = findViewById(R.id.view_all);
        myAuditIndicator = findViewById(R.id.view_myaudit);
        myIndicator = findViewById(R.id.view_my);
        listView = (XListView) findViewById(R.id.lv_records);
        // 设置刷新功能
        listView.setPullRefreshEnable(true);
        // 设置加载功能
        listView.setPullLoadEnable(true);
        // 设置监听
        listView.setXListViewListener(this);
        // 点击返回，结束本activity
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 当点击listview item的时候
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                    long arg3) {
                // List positions are one ahead of leaves: position 0 is ignored and position 3
                // opens leaves.get(2). The size check also drops taps while leaves has just been
                // emptied for a reload.
                if (arg2 < 1 || leaves.size() == 0)
                    return;
                Leave leave = leaves.get(arg2 - 1);

                Intent intent = new Intent(context, LeaveDetailActivity.class);
                intent.putExtra("leave", leave);
                startActivity(intent);
            }
        });

        allTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allTab.setTextColor(context.getResources().getColor(R.color.blue_03a));
                myAuditTab.setTextColor(context.getResources().getColor(R.color.black_5));
                myTab.setTextColor(context.getResources().getColor(R.color.black_5));
                allIndicator.setVisibility(View.VISIBLE);
                myAuditIndicator.setVisibility(View.INVISIBLE);
                myIndicator.setVisibility(View.INVISIBLE);
                // The all tab sends neither onlyme nor DataType.
                onlyMine = false;
                dataType = null;
                //重置
                pageIndex = 1;
                // Until the reload response arrives the visible adapter still shows the old list,
                // while leaves is already empty.
                leaves = new ArrayList<Leave>();
                showLoadingDialog();
                loadLeaves(0, onlyMine);
            }
        });
        myAuditTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allTab.setTextColor(context.getResources().getColor(R.color.black_5));
                myAuditTab.setTextColor(context.getResources().getColor(R.color.blue_03a));
                myTab.setTextColor(context.getResources().getColor(R.color.black_5));
                allIndicator.setVisibility(View.INVISIBLE);
                myAuditIndicator.setVisibility(View.VISIBLE);
                myIndicator.setVisibility(View.INVISIBLE);
                // The audit tab sends onlyme=true with DataType=MyAudit; the my tab below sends
                // onlyme=true alone.
                onlyMine = true;
                dataType = "MyAudit";
                //重置
                pageIndex = 1;
                leaves = new ArrayList<Leave>();
                showLoadingDialog();
                loadLeaves(0, onlyMine);
            }
        });
        myTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allTab.setTextColor(context.getResources().getColor(R.color.black_5));
                myAuditTab.setTextColor(context.getResources().getColor(R.color.black_5));
                myTab.setTextColor(context.getResources().getColor(R.color.blue_03a));
                allIndicator.setVisibility(View.INVISIBLE);
                myAuditIndicator.setVisibility(View.INVISIBLE);
                myIndicator.setVisibility(View.VISIBLE);
                onlyMine = true;
                dataType = null;
                //重置
                pageIndex = 1;
                leaves = new ArrayList<Leave>();
                showLoadingDialog();
                loadLeaves(0, onlyMine);
            }
        });
    }

    private void showLoadingDialog() {
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在加载中...");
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

    /**
     * 加载请假数据
     *
     * @param loadType 0 为重新加载，1 为加载下一页
     * @param onlyMine 是否只看自己的
     */
    private void loadLeaves(final int loadType, boolean onlyMine) {
        RequestParams params = new RequestParams();
        // onlyme is only ever sent as true; false is expressed by leaving it out.
        if (onlyMine) {
            params.put("onlyme", onlyMine);
        }
        if (dataType != null) {
            params.put("DataType", dataType);
        }
        // This value is sent unchanged on every request, whatever the tab.
        params.put("WorkflowProcessState", 64);
        params.put("PageIndex", pageIndex);
        params.put("accesstoken",
                TokenUtil.getAccessToken(context));
        AsyncHttpHelper.get("https://www.attendance.example/leave/list", params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode,
                                             Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        LogUtil.log("cdh", "leave list res==" + response);
                        // Pull-to-refresh and load-more create no dialog, so after the first
                        // response the field is null and the null check prevents a failure.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // optBoolean yields false when IsError is absent, so such a response
                        // counts as a success.
                        if (response.optBoolean("IsError")) {
                            String msg = response.optString("Msg");
                            ToastUtil.show(context, msg);
                            stopLoading(false);
                        } else {
                            // The list's loading state is ended before parsing, so it stops even
                            // when Data or Collection is empty.
                            stopLoading(true);
                            String data = response.optString("Data");
                            if (!TextUtils.isEmpty(data)) {
                                com.alibaba.fastjson.JSONObject dataObject = JSON.parseObject(data);
                                String collection = dataObject.getString("Collection");
                                // An empty Collection leaves the list and adapter as they were.
                                if (!TextUtils.isEmpty(collection)) {
                                    if (loadType == 0) {
                                        // 下拉刷新的时候
                                        leaves = com.alibaba.fastjson.JSONObject.parseArray(collection, Leave.class);
                                        if (leaves == null) {
                                            leaves = new ArrayList<Leave>();
                                        } else if (leaves.size() == 20) {
                                            pageIndex++;
                                        }
                                        // Each reload builds a new adapter over the new list.
                                        leaveAdapter = new LeaveAdapter(leaves, context);
                                        listView.setAdapter(leaveAdapter);
                                    } else {
                                        // Appending always advances pageIndex, even if fewer than
                                        // 20 came back, so the next pull-up asks for the following
                                        // page.
                                        List<Leave> tempLeaves = com.alibaba.fastjson.JSONObject.parseArray(collection, Leave.class);
                                        leaves.addAll(tempLeaves);
                                        pageIndex++;
                                        leaveAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode,
                                          Header[] headers, Throwable throwable,
                                          JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        // Failures only close the dialog and report an unsuccessful load to the
                        // list; the user gets no message.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // 加载完成
                        stopLoading(false);
                    }

                    @Override
                    public void onFailure(int statusCode,
                                           Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // 加载完成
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
        // 刷新
        pageIndex = 1;
        leaves = new ArrayList<Leave>();
        loadLeaves(0, onlyMine);
    }

    @Override
    public void onLoadMore() {
        // 加载
        if (pageIndex == 1) {
            // 只有一页的时候
            stopLoading(true);
        } else {
            loadLeaves(1, onlyMine);
        }
    }

    /**
     * Both states are ended on every call, whichever gesture started the load; succeeded is passed
     * only to stopLoadMore.
     */
    private void stopLoading(boolean succeeded) {
        // 加载完成
        listView.stopLoadMore(succeeded);
        listView.stopRefresh();
    }
}
