/*
 * Lists the current member's red packet logs in a pull-to-refresh XListView, twenty rows per page.
 * onCreate shows a spinner and loads page 1; onRefresh starts over from page 1 and onLoadMore asks
 * for pageIndex, with the success callback in loadLogs replacing the list for a first load or
 * appending to it for more. pageIndex, logs and adapter are shared by these paths: after a first
 * load the adapter holds the same list object that later pages are appended to, so
 * notifyDataSetChanged is enough to show new rows. Every reply ends the list's refresh and
 * load-more states through stopLoading; tapping a row opens RpDetaiActivity with that log.
 */
package com.calretor.attendance;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calretor.attendance.bean.RpLog;
import com.calretor.attendance.util.DateUtil;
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

public class RpLogsActivity extends BaseActivity implements XListView.IXListViewListener{

    private Context activityContext;

    private ImageView ivBack;
    private TextView tvTitle;
    private XListView lvRecords;

    /**
     * Only the spinner from onCreate lives here; the callbacks dismiss and null it, so refreshes
     * and load-mores run without one.
     */
    private ProgressDialog progressDialog;
    private RpLogsAdapter adapter;
    /**
     * After a first load this is the very list the adapter shows; onRefresh swaps in an empty list
     * until the reply replaces it.
     */
    private List<RpLog> logs = new ArrayList<>();
    /**
     * Pages start at 1. This holds the page to request next; it moves forward after a full first
     * page and after each page loaded more.
     */
    private int pageIndex = 1;//当前页数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rp_logs);
        activityContext = this;

        initViews();
        showProgressDialog();
        initListView();
        loadLogs(0);
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("我的红包记录");
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * 显示加载进度条
     */
    private void showProgressDialog(){
        progressDialog = new ProgressDialog(this.activityContext, ProgressDialog.THEME_HOLO_LIGHT);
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
     * 初始化列表视图
     */
    private void initListView() {
        lvRecords = (XListView) findViewById(R.id.lv_records);
        // Both gestures are wired: pulling down calls onRefresh and pulling up calls onLoadMore
        // through the listener set next.
        lvRecords.setPullRefreshEnable(true);
        lvRecords.setPullLoadEnable(true);
        lvRecords.setXListViewListener(this);
        lvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions are one ahead of the adapter's indexes: position 1 opens its item 0,
                // and position 0 opens nothing.
                if (position - 1 >= 0) {
                    RpLog log = (RpLog) adapter.getItem(position - 1);
                    // The RpLog travels as a serializable extra under "info", the key the detail
                    // screen reads back with getSerializableExtra.
                    startActivity(new Intent(activityContext, RpDetaiActivity.class).putExtra("info", log));
                }
            }
        });
    }

    /**
     * 加载我的红包记录
     * @param mode 0--初始化加载页面  1--加载更多
     */
    private void loadLogs(final int mode) {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(this));
        // Same querylog endpoint as the detail screen, but filtered by SearchCurrentMember instead
        // of a SettingId, and paged by PageIndex.
        params.put("SearchCurrentMember", true);
        params.put("PageIndex", pageIndex);

        AsyncHttpHelper.get("https://www.attendance.example/redpackage/querylog", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(i, headers, jsonObject);
                LogUtil.log("dev", "queryLog response==" + jsonObject);
                // Nulled after dismissal so later checks see no dialog; on refresh or load-more
                // the field is already null and this step is skipped.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                if (jsonObject.optBoolean("IsError")) {
                    String message = jsonObject.optString("Msg");
                    ToastUtil.show(activityContext, message);
                    // The flag passed to stopLoading is false on error replies and failures, and
                    // true on any non-error reply, even one holding no rows.
                    stopLoading(false);
                } else {
                    stopLoading(true);
                    String data = jsonObject.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        com.alibaba.fastjson.JSONObject dataObj = JSON.parseObject(data);
                        String collection = dataObj.getString("Collection");
                        if (!TextUtils.isEmpty(collection)) {
                            // A first load replaces logs and builds a new adapter; only a page of
                            // exactly 20 rows moves pageIndex on. Example: 20 rows leave pageIndex
                            // at 2, so load more asks for page 2; 15 rows leave it at 1, and
                            // onLoadMore then stops at once.
                            if (mode == 0) {
                                logs = JSON.parseArray(collection, RpLog.class);
                                if (logs == null) {
                                    logs = new ArrayList<>();
                                } else {
                                    if (logs.size() == 20) {
                                        pageIndex++;//当前获取数据成功后进入下一页
                                    }
                                }
                                adapter = new RpLogsAdapter(activityContext, logs);
                                lvRecords.setAdapter(adapter);
                            } else {
                                // Load more appends to the shared list and always advances
                                // pageIndex: page 2 returning 5 rows still moves it to 3, so the
                                // next load more asks for page 3.
                                List<RpLog> list = JSON.parseArray(collection, RpLog.class);
                                logs.addAll(list);
                                pageIndex++;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(i, headers, throwable, jsonObject);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                stopLoading(false);
            }

            @Override
            public void onFailure(int i, Header[] headers, String s, Throwable throwable) {
                super.onFailure(i, headers, s, throwable);
                LogUtil.log("dev", "queryLog statusCode==" + i);
                LogUtil.log("dev", "queryLog responseString==" + s);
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
        // Resets paging before reloading, so the first-load branch counts rows from page 1 again.
        pageIndex = 1;
        logs = new ArrayList<>();
        loadLogs(0);
    }

    @Override
    public void onLoadMore() {
        // pageIndex still at 1 means no full first page has been seen, so nothing more is
        // requested and the load-more footer is just stopped.
        if (pageIndex == 1) {
            stopLoading(true);
        } else {
            loadLogs(1);
        }
    }

    /**
     * 结束列表的刷新和加载状态
     */
    private void stopLoading(boolean succeeded) {
        // Both states are ended whichever gesture started the request, since one call site serves
        // refresh and load more alike.
        lvRecords.stopRefresh(succeeded);
        lvRecords.stopLoadMore();
    }

    /**
     * Same binding as the detail screen's adapter: name, amount and formatted hand-out time per
     * item_rp_log row, over the list passed in.
     */
    public class RpLogsAdapter extends BaseAdapter{
        private Context activityContext;
        private List<RpLog> logs;

        public RpLogsAdapter(Context context, List<RpLog> logs){
            this.activityContext = context;
            this.logs = logs;
        }

        @Override
        public int getCount() {
            return logs.size();
        }

        @Override
        public Object getItem(int i) {
            return logs.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; the click handler goes by position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            RpLogsViewHolder holder = null;
            // New rows inflate item_rp_log and keep their TextViews in a tagged holder; recycled
            // rows reuse that holder.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(activityContext);
                holder = new RpLogsViewHolder();
                view = inflater.inflate(R.layout.item_rp_log, viewGroup, false);
                holder.nameView = (TextView) view.findViewById(R.id.tv_name);
                holder.moneyView = (TextView) view.findViewById(R.id.tv_money);
                holder.timeView = (TextView) view.findViewById(R.id.tv_time);
                view.setTag(holder);
            } else {
                holder = (RpLogsViewHolder) view.getTag();
            }

            RpLog log = logs.get(i);
            holder.nameView.setText(log.getMemberName());
            holder.moneyView.setText(log.getMoneyString());
            holder.timeView.setText(DateUtil.formatDateTime(log.getHandoutDate()));

            return view;
        }

        public class RpLogsViewHolder {
            TextView nameView;//用户姓名
            TextView moneyView;//领取的金额
            TextView timeView;//领取时间
        }
    }
}
