/*
 * Lists overtime requests in the leave row layout and offers edit, cancel and delete links
 * according to workflow state and per-item flags. Edit opens CreateOvertimeActivity with the
 * overtime as an extra. Cancel and delete are confirmed in a dialog, then share one request method
 * that picks the endpoint from the type. On success a cancel updates the item in place and keeps
 * its position, while a delete removes it from the caller's list; an IsError reply shows the
 * server message and changes nothing.
 */
package com.calretor.attendance.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretor.attendance.AsyncHttpHelper;
import com.calretor.attendance.CreateOvertimeActivity;
import com.calretor.attendance.R;
import com.calretor.attendance.bean.Overtime;
import com.calretor.attendance.util.DateUtil;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.ToastUtil;
import com.calretor.attendance.util.TokenUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONObject;

public class OvertimeAdapter extends BaseAdapter {
    private Context context;
    private List<Overtime> overtimes;

    public OvertimeAdapter(List<Overtime> overtimes, Context context) {
        super();
        this.overtimes = overtimes;
        this.context = context;
    }

    @Override
    public int getCount() {
        return overtimes.size();
    }

    @Override
    public Object getItem(int position) {
        return overtimes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OvertimeViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            holder = new OvertimeViewHolder();
            // Reuses item_leave, so the view ids, such as tv_cancle, come from that layout.
            convertView = layoutInflater.inflate(R.layout.item_leave, parent, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.stateText = (TextView) convertView.findViewById(R.id.tv_state);
            holder.startDateText = (TextView) convertView.findViewById(R.id.tv_startdate);
            holder.endDateText = (TextView) convertView.findViewById(R.id.tv_enddate);
            holder.modifyText = (TextView) convertView.findViewById(R.id.tv_modify);
            holder.cancelText = (TextView) convertView.findViewById(R.id.tv_cancle);
            holder.deleteText = (TextView) convertView.findViewById(R.id.tv_delete);
            convertView.setTag(holder);
        } else {
            holder = (OvertimeViewHolder) convertView.getTag();
        }
        final Overtime overtime = overtimes.get(position);
        int unit = overtime.getUnit();
        double days = overtime.getDays();
        // Two spaces separate the name from the amount and no type is shown; unit 0 gives 天, any
        // other value 小时, so 3.0 with unit 1 ends in "3.0小时".
        holder.nameText.setText(overtime.getMemberName() + "  " + days + (unit == 0 ? "天" : "小时"));
        holder.startDateText.setText("开始时间：" + DateUtil.formatDate(overtime.getDateStart()));
        holder.endDateText.setText("结束时间：" + DateUtil.formatDate(overtime.getDateEnd()));
        int workflowProcessState = overtime.getWorkflowProcessState();
        // Edit and cancel appear only in states 1 and 2, and then only if the item's flag allows
        // it; each branch sets visibility so recycled rows keep nothing from earlier binds.
        if (workflowProcessState == 1 || workflowProcessState == 2) {
            if (overtime.isCanModify()) {
                holder.modifyText.setVisibility(View.VISIBLE);
            } else {
                holder.modifyText.setVisibility(View.GONE);
            }
        } else {
            holder.modifyText.setVisibility(View.GONE);
        }
        if (workflowProcessState == 1 || workflowProcessState == 2) {
            if (overtime.isCanCancel()) {
                holder.cancelText.setVisibility(View.VISIBLE);
            } else {
                holder.cancelText.setVisibility(View.GONE);
            }
        } else {
            holder.cancelText.setVisibility(View.GONE);
        }
        // Delete appears only in state 8, the state a successful cancel sets locally, and only
        // when isCanDelete is true.
        if (workflowProcessState == 8) {
            if (overtime.isCanDelete()) {
                holder.deleteText.setVisibility(View.VISIBLE);
            } else {
                holder.deleteText.setVisibility(View.GONE);
            }
        } else {
            holder.deleteText.setVisibility(View.GONE);
        }
        // Green is the default for unlisted states; 1 and 2 are red and 8 grey.
        String color = "#008000";
        switch (workflowProcessState) {
            case 1:
                color = "#ff0000";
                break;
            case 2:
                color = "#ff0000";
                break;
            case 4:
                color = "#008000";
                break;
            case 8:
                color = "#999999";
                break;
        }
        holder.stateText.setText(overtime.getWorkflowProcessStateText());
        holder.stateText.setTextColor(Color.parseColor(color));
        // Listeners are reset on every bind so a recycled row acts on the overtime it now shows.
        holder.modifyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, CreateOvertimeActivity.class);
                // putExtra needs the Overtime to be Serializable or Parcelable for this to
                // compile.
                intent.putExtra("overtime", overtime);
                context.startActivity(intent);
            }
        });
        holder.cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog(overtime, 0);
            }
        });
        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmDialog(overtime, 1);
            }
        });
        return convertView;

    }

    /**
     * type 0 asks to cancel the overtime and type 1 asks to delete it; the request is sent only
     * after OK is tapped.
     */
    private void showConfirmDialog(final Overtime overtime, final int type) {
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // show() must come before setContentView, since AlertDialog installs its own layout when
        // first shown.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_cancel_ok);
        TextView messageText = (TextView) window.findViewById(R.id.tv_message);
        TextView cancelText = (TextView) window.findViewById(R.id.tv_cancel);
        TextView okText = (TextView) window.findViewById(R.id.tv_ok);
        messageText.setText(type == 0 ? "确定要取消该加班吗？" : "确定要删除该加班吗？");
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first; the request result comes back later through the
                // handler.
                dialog.cancel();
                cancelOrDelete(overtime, type);
            }
        });
    }

    private void cancelOrDelete(final Overtime overtime, final int type) {
        RequestParams param = new RequestParams();
        param.put("accesstoken", TokenUtil.getAccessToken(context));
        param.put("id", overtime.getId());
        // type 0 posts to the cancel endpoint, any other value to the delete endpoint.
        String url = type == 0 ? "https://www.attendance-api.example/overtime/cancel"
                : "https://www.attendance-api.example/overtime/delete";
        AsyncHttpHelper.sendPost(url, param, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("attendance", "overtime res===" + response);
                // optBoolean yields false when IsError is missing, so such a reply is treated as
                // success.
                if (response.optBoolean("IsError")) {
                    ToastUtil.show(context, response.optString("Msg"));
                } else if (type == 0) {
                    ToastUtil.show(context, "取消成功");
                    // Set locally to match a cancelled overtime, so the row redraws with only
                    // delete available.
                    overtime.setCanModify(false);
                    overtime.setCanCancel(false);
                    overtime.setCanDelete(true);
                    overtime.setCanReject(false);
                    overtime.setCanAuditing(false);
                    overtime.setWorkflowProcessStateText("已取消");
                    overtime.setWorkflowProcessState(8);
                    notifyDataSetChanged();
                } else {
                    ToastUtil.show(context, "删除成功");
                    // Removes the first entry equal to overtime from the caller's list, then
                    // redraws.
                    overtimes.remove(overtime);
                    notifyDataSetChanged();
                }
            }

            // A failure with a text body is only logged: no toast is shown and the list stays
            // unchanged.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("attendance", "overtime statusCode===" + statusCode);
                LogUtil.log("attendance", "overtime responseString===" + responseString);
            }
        });
    }

    public class OvertimeViewHolder {
        TextView nameText;
        TextView stateText;
        TextView startDateText;
        TextView endDateText;
        TextView modifyText;
        TextView cancelText;
        TextView deleteText;
    }
}
