/*
 * Shows paged sign-in records in a pull-to-refresh list with three tabs: all records, exception
 * records, and the user's own. Each tab click or pull refresh resets the paging state and calls
 * loadSigns with page 0, which replaces the list. Load-more calls loadSigns with page 1, which
 * appends. The request always sends the pageIndex field, which the response handler advances.
 * Every response path closes the current loading dialog, if one is showing, and ends the list's
 * refresh and load-more indicators through stopLoading.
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
import com.calretor.attendance.adapter.SignAdapter;
import com.calretor.attendance.bean.Sign;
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

public class SignRecordsActivity extends BaseActivity implements XListView.IXListViewListener{
	private Context context;
	private ImageView backButton;
	private TextView titleView;
	private TextView allTab;
	private TextView auditTab;
	private TextView myTab;
	private XListView listView;
	private SignAdapter adapter;
	/**
	 * Backing list for the adapter; a page-0 response replaces it and builds a new adapter over
	 * it, while load-more appends to it in place.
	 */
	private List<Sign> signs = new ArrayList<Sign>();
	/**
	 * Next page number to request. It grows after a first page of exactly 20 items and after each
	 * page loaded more, so it stays 1 while the first page was short; two pages leave it at 3.
	 */
	private int pageIndex = 1;
	/**
	 * Set only by the tab listeners; sent to the server as onlyme only when true.
	 */
	private boolean onlyMine;
	/**
	 * Set to "Exception" by the exception tab and to null by the other two tabs; sent as DataType
	 * only when non-null.
	 */
	private String dataType;

	/**
	 * Each showLoading call creates a new dialog here; the response callbacks dismiss it and null
	 * it, so later pull-refresh responses find no dialog to close.
	 */
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_records);
		this.context = this;
		
		// The dialog is shown before initViews, so it is already up when initViews sends the first
		// request.
		showLoading();
		initViews();
	}
	
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.iv_back);
		titleView = (TextView) findViewById(R.id.tv_title);
		titleView.setText("签到记录");
		allTab = (TextView) findViewById(R.id.tv_all);
		auditTab = (TextView) findViewById(R.id.tv_myaudit);
		auditTab.setText("异常签到");
		myTab = (TextView) findViewById(R.id.tv_my);
		myTab.setText("我的签到");
		listView = (XListView) findViewById(R.id.lv_records);
		listView.setPullRefreshEnable(true);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		adapter = new SignAdapter(signs, context);
		listView.setAdapter(adapter);
		// First load uses onlyMine's default of false and a null dataType, which is the same query
		// as the all tab.
		loadSigns(0, onlyMine);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the list header
				if (position >= 1) {
					Sign sign = (Sign) adapter.getItem(position - 1);
					Intent intent = new Intent(context, SignDetailActivity.class);
					intent.putExtra("sign", sign);
					startActivity(intent);
				}
				
			}
		});
		
		allTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allTab.setTextColor(context.getResources().getColor(R.color.blue_03a));
				auditTab.setTextColor(context.getResources().getColor(R.color.black_5));
				myTab.setTextColor(context.getResources().getColor(R.color.black_5));
				onlyMine = false;
				dataType = null;
				pageIndex = 1;
				// The tab listeners reset pageIndex to 1 so the new query starts from its first
				// page; the page-0 response then replaces the list.
				signs = new ArrayList<Sign>();
				showLoading();
				loadSigns(0, onlyMine);
			}
		});
		
		auditTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allTab.setTextColor(context.getResources().getColor(R.color.black_5));
				auditTab.setTextColor(context.getResources().getColor(R.color.blue_03a));
				myTab.setTextColor(context.getResources().getColor(R.color.black_5));
				onlyMine = false;
				dataType = "Exception";
				pageIndex = 1;
				signs = new ArrayList<Sign>();
				showLoading();
				loadSigns(0, onlyMine);
			}
		});
		
		myTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				allTab.setTextColor(context.getResources().getColor(R.color.black_5));
				auditTab.setTextColor(context.getResources().getColor(R.color.black_5));
				myTab.setTextColor(context.getResources().getColor(R.color.blue_03a));
				onlyMine = true;
				dataType = null;
				pageIndex = 1;
				signs = new ArrayList<Sign>();
				showLoading();
				loadSigns(0, onlyMine);
			}
		});
	}
	
	private void showLoading() {
		progressDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("正在加载中...");
		// Lets a cancelled dialog close itself; touches outside the dialog do not cancel it.
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
			}
		});
		progressDialog.show();
	}
	
	// page 0 replaces the list, any other value appends to it
	private void loadSigns(final int page, boolean onlyMine) {
		RequestParams params = new RequestParams();
		if (onlyMine) {
			params.put("onlyme", onlyMine);
		}
		
		if (dataType != null) {
			params.put("DataType", dataType);
		}
		// The server page is always the pageIndex field; the page argument only chooses between
		// replacing and appending.
		params.put("PageIndex", pageIndex);
		params.put("accesstoken", TokenUtil.getAccessToken(context));
		AsyncHttpHelper.get("https://www.attendance.example/check/list", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				LogUtil.log("cdh", "sign list res==" + response);
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// A reply with IsError set shows its Msg and ends the indicators as failed,
				// leaving the current list unchanged.
				boolean isError = response.optBoolean("IsError");
				if (isError) {
					String msg = response.optString("Msg");
					ToastUtil.show(context, msg);
					stopLoading(false);
				} else {
					stopLoading(true);
					String data = response.optString("Data");
					if (!TextUtils.isEmpty(data)) {
						// Data is a JSON string whose Collection field holds the array of records;
						// if Data or Collection is empty, the list stays as it was.
						String collectionJson = JSON.parseObject(data).getString("Collection");
						if (!TextUtils.isEmpty(collectionJson)) {
							if (page == 0) {
								// For example, 20 records move pageIndex from 1 to 2, so the next
								// load-more asks for page 2; 7 records leave it at 1, and
								// load-more then does nothing.
								signs = com.alibaba.fastjson.JSONObject.parseArray(collectionJson, Sign.class);
								if (signs == null) {
									signs = new ArrayList<Sign>();
								} else if (signs.size() == 20){
									// a full page means there may be more to load
									pageIndex ++;
								}
								// A new adapter is set because the one already on the list still
								// holds the previous list object.
								adapter = new SignAdapter(signs, context);
								listView.setAdapter(adapter);
								
							} else {
								List<Sign> signItems = com.alibaba.fastjson.JSONObject.parseArray(collectionJson, Sign.class);
								// Appending changes the list the adapter already holds, so
								// notifyDataSetChanged is enough to redraw it.
								signs.addAll(signItems);
								pageIndex ++;
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				
			}
			
		// Runs for a failure whose body parsed as JSON; the overload below covers a plain-text
		// body. Both close the dialog and end the indicators as failed.
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable e,
				JSONObject response) {
			super.onFailure(statusCode, headers, e, response);
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			stopLoading(false);
		}

			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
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
		// A pull refresh shows no dialog, because the list header already shows progress.
		pageIndex = 1;
		signs = new ArrayList<Sign>();
		loadSigns(0, onlyMine);
	}

	@Override
	public void onLoadMore() {
		// the first page was not full, so there is nothing more to load
		if (pageIndex == 1) {
			stopLoading(true);
		} else {
			loadSigns(1, onlyMine);
		}
		
	}
	
	/**
	 * Called on every response path and by onLoadMore, so the header and footer spinners never
	 * stay running.
	 */
	private void stopLoading(boolean succeeded) {
        listView.stopRefresh(succeeded);
        listView.stopLoadMore();    
	}
 
}
