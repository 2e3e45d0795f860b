/*
 * Screen for position correction entries, shown in a paged pull-to-refresh XListView.
 * loadPositions fetches one page at a time from the position list endpoint. It works in two modes:
 * LOAD_POSTIONS rebuilds the list from the first page, and LOAD_PREVIOUS_POSTIONS appends the next
 * page. pageIndex holds the next page to request, and onLoadMore reads it to decide whether
 * another page exists. onResume, refresh and load-more all go through loadPositions. Every
 * response, success or failure, ends the list's refresh and load-more indicators through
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
import android.widget.ListView;

import com.calretor.attendance.adapter.PositionAdapter;
import com.calretor.attendance.bean.SignPositionCorrect;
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

public class SignPostionsActivity extends BaseActivity implements XListView.IXListViewListener {
    private ImageView backButton;
    private ImageView addButton;
    /**
     * The layout has a plain ListView too, but it is hidden in initViews and never filled.
     */
    private ListView positionListView;
    private XListView correctPositionList;
    private PositionAdapter adapter;
    /**
     * Null until the first successful load. It is replaced on each first-page load and grown on
     * each appended page.
     */
    private List<SignPositionCorrect> positions;
    private Context context;
    private ProgressDialog progressDialog;
    /**
     * Next page to request. It stays 1 after a first page with fewer than 20 entries, which
     * onLoadMore treats as "nothing more".
     */
    private int pageIndex=1;
    private static final int LOAD_POSTIONS=0;
    private static final int LOAD_PREVIOUS_POSTIONS=1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_pos);
        context = this;
        // The spinner is shown here, but the first request is sent from onResume, which runs after
        // onCreate.
        showLoadingDialog();
        initViews();
        initListeners();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returning from CorrectSignActivity lands here, so the list is rebuilt from page 1 and
        // shows edits made there.
        pageIndex=1;
        loadPositions(LOAD_POSTIONS);
    }

    private void initListeners(){
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context,CorrectSignActivity.class));
            }
        });
        correctPositionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the list header
                if(position>=1){
                    Intent intent=new Intent(context, CorrectSignActivity.class);
                    // Passes the tapped SignPositionCorrect as the "correctpos" extra so
                    // CorrectSignActivity opens it for editing rather than as a new entry.
                    intent.putExtra("correctpos",positions.get(position-1));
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

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        addButton= (ImageView) findViewById(R.id.iv_add);
        positionListView= (ListView) findViewById(R.id.lv_positions);
        positionListView.setVisibility(View.GONE);
        correctPositionList = (XListView) findViewById(R.id.lv_correct_positions);
        correctPositionList.setVisibility(View.VISIBLE);
        correctPositionList.setPullRefreshEnable(true);
        correctPositionList.setPullLoadEnable(true);
        correctPositionList.setXListViewListener(this);
    }

    private void loadPositions(final int loadType) {
        RequestParams params = new RequestParams();
        params.put("PageIndex", pageIndex);
        params.put("accesstoken", TokenUtil.getAccessToken(context));
        String url = "https://www.server.example/check/position/list";
        AsyncHttpHelper.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("cdh", "sign positons res===" + response);
                // The spinner is dismissed on every success, whether or not the body reports an
                // error.
                if (!isFinishing() && progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (response.optBoolean("IsError")) {
                    String message = response.optString("Msg");
                    ToastUtil.show(context, message);
                    stopLoading(false);
                } else {
                    // The list indicators stop before the body is parsed, so an empty Collection
                    // still ends the pull animation.
                    stopLoading(true);
                    String dataStr = response.optString("Data");
                    if (!TextUtils.isEmpty(dataStr)) {
                        com.alibaba.fastjson.JSONObject dataObject = com.alibaba.fastjson.JSONObject.parseObject(dataStr);
                        String collectionStr = dataObject.getString("Collection");
                        // An empty Collection shows the no-more-data toast and leaves the list and
                        // pageIndex unchanged.
                        if (TextUtils.isEmpty(collectionStr)) {
                            ToastUtil.show(context, getString(R.string.no_more_data));
                        } else {
                            if (loadType == LOAD_POSTIONS) {
                                // The first page replaces the list and builds a new adapter. For
                                // example, with 20 entries pageIndex goes from 1 to 2; with 12 it
                                // stays 1.
                                positions = com.alibaba.fastjson.JSONObject.parseArray(dataObject.getString("Collection"), SignPositionCorrect.class);
                                if (positions == null) {
                                    positions = new ArrayList<>();
                                } else if (positions.size() == 20) {
                                    // a full page means more may follow
                                    pageIndex++;
                                }
                                adapter = new PositionAdapter(positions, context);
                                correctPositionList.setAdapter(adapter);
                            } else {
                                // Appended pages always advance pageIndex, whatever their size.
                                // For example, page 2 with 20 items moves it to 3, and page 2 with
                                // 5 items also moves it to 3.
                                List<SignPositionCorrect> temp = com.alibaba.fastjson.JSONObject.parseArray(dataObject.getString("Collection"), SignPositionCorrect.class);
                                positions.addAll(temp);
                                pageIndex++;
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // This overload also clears the field, so later null checks skip the dialog;
                    // the String overload below only dismisses it.
                    progressDialog = null;
                }
                stopLoading(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isFinishing() && progressDialog != null) {
                    progressDialog.dismiss();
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
        pageIndex=1;
        loadPositions(LOAD_POSTIONS);
    }

    @Override
    public void onLoadMore() {
        // A pageIndex of 1 means the last first-page load was not full (or none succeeded), so no
        // request is sent and only the footer stops.
        if(pageIndex==1){
            stopLoading(true);
        }else{
            loadPositions(LOAD_PREVIOUS_POSTIONS);
        }
    }

    /**
     * Ends the XListView's refresh and load-more states; succeeded tells whether the load succeeded.
     */
    private void stopLoading(boolean succeeded) {
        correctPositionList.stopRefresh(succeeded);
        correctPositionList.stopLoadMore();
    }
}
