/*
 * Shows the user's feedback topics in a paged pull-to-refresh list and opens a topic's detail or
 * the add-feedback screen. onCreate builds the title bar, shows a spinner and wires up the list.
 * The first fetch happens in onResume, which resets to page 1, so the list reloads whenever the
 * screen returns to the foreground. loadTopics fetches one page: loadType 0 replaces the list and
 * adapter, and 1 appends to it. pageIndex is the shared cursor for the next page to request, and
 * onLoadMore treats a value of 1 as having nothing further to append.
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
import com.calretor.attendance.adapter.TopicAdapter;
import com.calretor.attendance.bean.Topic;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.calretor.attendance.xlistview.XListView;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements XListView.IXListViewListener {

    private Context context;
    private ImageView ivBack;
    private ImageView ivAdd;
    private TextView tvTitle;

    private XListView listView;
    private TopicAdapter adapter;
    /**
     * Replaced wholesale on a full reload and appended to on load-more; the adapter shows this
     * list.
     */
    private List<Topic> topics = new ArrayList<>();
    /**
     * A 1-based page number. It stays 1 after a first page with fewer than 20 items.
     */
    private int pageIndex = 1;


    /**
     * Set to null once the first response dismisses it, so later loads show no dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        context = this;
        initTitleBar();
        showLoadingDialog();
        initListView();
    }

    private void initListView() {
        listView = (XListView) findViewById(R.id.lv_records);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are offset by one against the adapter: position 0 is ignored and
                // position n maps to adapter item n-1.
                if (position >= 1) {
                    Topic topic = (Topic) adapter.getItem(position - 1);
                    Intent intent = new Intent(context, FeedbackDetailActivity.class);
                    // The keys "title" and "content" must match those FeedbackDetailActivity
                    // reads.
                    intent.putExtra("title", topic.Title);
                    intent.putExtra("content", topic.Content);
                    startActivity(intent);
                }
            }
        });
    }

    private void showLoadingDialog() {
        progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在加载中...");
        // The back key cancels and dismisses the spinner, while setCanceledOnTouchOutside(false)
        // keeps outside taps from closing it.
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

    @Override
    protected void onResume() {
        super.onResume();
        // onResume follows onCreate and every return from another screen, such as adding feedback.
        // A reset page with loadType 0 therefore rebuilds the whole list.
        pageIndex = 1;
        loadTopics(0);//加载发表的论题列表
    }

    private void initTitleBar() {

        ivBack = (ImageView) findViewById(R.id.iv_back);
        ivAdd = (ImageView) findViewById(R.id.iv_add);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("意见反馈");

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, AddFeedbackActivity.class));
            }
        });
    }

    /**
     * 加载反馈列表
     */
    private void loadTopics(final int loadType) {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        params.put("PageIndex", pageIndex);
        AsyncHttpHelper.get("https://www.service.example/topic/list", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Whichever callback arrives first dismisses the spinner shown in onCreate.
                // Nulling it makes later responses skip this block.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // When IsError is true, the server's Msg is shown and the list indicators end as
                // failed.
                if (response.optBoolean("IsError")) {
                    String msg = response.optString("Msg");
                    ToastUtil.show(context, msg);
                    stopLoading(false);
                } else {
                    // Indicators are stopped before parsing, so they end even when Data or
                    // Collection is empty and the list is left unchanged.
                    stopLoading(true);
                    String data = response.optString("Data");
                    if (!TextUtils.isEmpty(data)) {
                        // Data is itself a JSON object whose Collection field holds the topic
                        // array.
                        String collection = JSON.parseObject(data).getString("Collection");
                        if (!TextUtils.isEmpty(collection)) {
                            if (loadType == 0) {
                                topics = JSON.parseArray(collection, Topic.class);
                                if (topics == null) {
                                    topics = new ArrayList<>();
                                } else {
                                    // A full page means another may exist. For example, 20 items
                                    // move pageIndex to 2 so the next load-more asks for page 2.
                                    // With 7 items it stays 1, and load-more only resets the
                                    // footer.
                                    if (topics.size() == 20) {//可以上拉加载更多
                                        pageIndex++;
                                    }
                                }
                                // A new adapter is needed because topics now refers to a new list
                                // object.
                                adapter = new TopicAdapter(context, topics);
                                listView.setAdapter(adapter);
                            } else {//向上滑动，list数据追加
                                // The cursor advances after every appended page, whatever its
                                // size.
                                List<Topic> list = JSON.parseArray(collection, Topic.class);
                                topics.addAll(list);
                                pageIndex++;
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }
                }
            }

            // This overload is used for a JSON error body, and the next one for a plain-text body.
            // Both end the spinner and the indicators.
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
        //下拉刷新，从第一页开始
        pageIndex = 1;
        // The adapter keeps showing the old list until the response builds a new adapter.
        topics = new ArrayList<>();
        loadTopics(0);
    }

    @Override
    public void onLoadMore() {
        // A value of 1 means no full page of 20 has been received, so there is nothing to append
        // and the footer is simply reset.
        if (pageIndex == 1) {
            stopLoading(true);
        } else {
            loadTopics(1);
        }
    }

    /**
     * 结束列表的刷新和加载状态
     */
    private void stopLoading(boolean succeeded) {
        // Both indicators are ended whichever gesture started the load.
        listView.stopLoadMore(succeeded);
        listView.stopRefresh();
    }

}
