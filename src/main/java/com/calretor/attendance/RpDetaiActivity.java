/*
 * Shows who received a given red packet: onCreate takes the packet from the launching intent, then
 * asks the querylog endpoint for that packet's receipts by SettingId and binds them to the list
 * through RpDetailAdapter. The amount row at the top is shown only when the packet's money string
 * is non-empty. The receipts arrive asynchronously, parsed with fastjson from the reply's
 * Data.Collection; until then the list stays empty.
 */
package com.calretor.attendance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.calretor.attendance.bean.RpLog;
import com.calretor.attendance.util.DateUtil;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.TokenUtil;
import com.calretor.attendance.util.ToastUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONObject;

public class RpDetaiActivity extends RedPackageActivity {
    private Context activityContext;
    /**
     * Taken from the RpLog's setting id; 0 when the intent carries neither "info" nor "id".
     */
    private long redPackageId;

    private ImageView ivBack;
    private TextView tvTitle;
    private TextView tvMoney;//金额
    private ListView lvRedPackets;//红包领取记录列表
    /**
     * Row that holds tvMoney; hidden as a whole when there is no amount to show.
     */
    private LinearLayout llMoney;
    private RpDetailAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rp_detail);
        activityContext = this;

        // initViews must run before the intent is read, because the branches below set text and
        // visibility on the views it looks up.
        initViews();
        Intent intent = getIntent();
        if (intent != null) {
            // RpLogsActivity puts a serializable RpLog under "info"; the sign screen passes only
            // the red packet's id under "id".
            RpLog rpLog = (RpLog) intent.getSerializableExtra("info");
            if (rpLog == null) {
                rpLog = new RpLog();
                // With no "id" extra this yields 0, and that 0 is still sent as SettingId.
                rpLog.setSettingId(intent.getIntExtra("id", 0));
            }
            redPackageId = rpLog.getSettingId();
            LogUtil.log("dev", "redPackageId====" + redPackageId);
            loadRedPackageLogs(redPackageId);
            String money = rpLog.getMoneyString();
            // isEmpty covers both null and "", so either one hides the amount row.
            if (TextUtils.isEmpty(money)) {
                llMoney.setVisibility(View.GONE);
            } else {
                llMoney.setVisibility(View.VISIBLE);
                tvMoney.setText(money);
            }
        }
    }

    /**
     * 加载红包领取记录
     * @param redPackageId 红包id
     */
    private void loadRedPackageLogs(long redPackageId) {
        RequestParams params = new RequestParams();
        params.put("accesstoken", TokenUtil.getAccessToken(activityContext));
        params.put("SettingId", redPackageId);

        AsyncHttpHelper.get("https://www.attendance.example/redpackage/querylog", params, new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int i, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(i, headers, jsonObject);
                LogUtil.log("dev", "queryLog response==" + jsonObject);

                // IsError true shows the server's Msg and leaves the list as it was.
                if (jsonObject.optBoolean("IsError")) {
                    String message = jsonObject.optString("Msg");
                    ToastUtil.show(activityContext, message);
                } else {
                    String data = jsonObject.optString("Data");
                    // An empty Data leaves no adapter set, so the list stays blank; each
                    // successful reply builds a new adapter over the parsed list rather than
                    // updating an old one.
                    if (!TextUtils.isEmpty(data)) {
                        com.alibaba.fastjson.JSONObject dataObj = JSON.parseObject(data);
                        // Data is itself a JSON string here; it is parsed again with fastjson to
                        // reach its Collection array, which maps onto RpLog objects.
                        String collection = dataObj.getString("Collection");
                        List<RpLog> logs = JSON.parseArray(collection, RpLog.class);

                        adapter = new RpDetailAdapter(activityContext, logs);
                        lvRedPackets.setAdapter(adapter);
                    }
                }
            }
        });
    }

    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText("红包领取记录");
        tvMoney = (TextView) findViewById(R.id.tv_money_amount);
        llMoney = (LinearLayout) findViewById(R.id.ll_money);
        lvRedPackets = (ListView) findViewById(R.id.lv_rp);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Binds each RpLog to an item_rp_log row showing member name, amount and hand-out time,
     * reading from the list passed in.
     */
    public class RpDetailAdapter extends BaseAdapter{
        private Context activityContext;
        private List<RpLog> logs;

        public RpDetailAdapter(Context context, List<RpLog> logs){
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
            // Every row reports id 0, so item ids cannot tell rows apart.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            RpDetailViewHolder holder = null;
            // Only new rows inflate the layout and cache their three TextViews in a holder;
            // recycled rows take the holder from their tag and skip findViewById.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(activityContext);
                holder = new RpDetailViewHolder();
                view = inflater.inflate(R.layout.item_rp_log, viewGroup, false);
                holder.nameView = (TextView) view.findViewById(R.id.tv_name);
                holder.moneyView = (TextView) view.findViewById(R.id.tv_money);
                holder.timeView = (TextView) view.findViewById(R.id.tv_time);
                view.setTag(holder);
            } else {
                holder = (RpDetailViewHolder) view.getTag();
            }

            RpLog log = logs.get(i);
            holder.nameView.setText(log.getMemberName());
            holder.moneyView.setText(log.getMoneyString());
            holder.timeView.setText(DateUtil.formatDateTime(log.getHandoutDate()));

            return view;
        }

        public class RpDetailViewHolder {
            TextView nameView;//用户姓名
            TextView moneyView;//领取的金额
            TextView timeView;//领取时间
        }
    }
}
