/*
 * Lists the user's leave requests and lets each row edit, cancel or delete its leave, depending on
 * the workflow state and the permission flags the Leave carries. getView decides which action
 * links show and colours the state text. Tapping edit opens CreateLeaveActivity with the leave as
 * an extra. Cancel and delete go through showConfirmDialog and, only after OK, post the leave id
 * with the access token to the server. A successful reply changes the shared list in place and
 * redraws it; an IsError reply or a failed request leaves it unchanged and shows a toast.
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

import com.calretor.attendance.CreateLeaveActivity;
import com.calretor.attendance.R;
import com.calretor.attendance.AsyncHttpHelper;
import com.calretor.attendance.bean.Leave;
import com.calretor.attendance.util.DateUtil;
import com.calretor.attendance.util.LogUtil;
import com.calretor.attendance.util.ToastUtil;
import com.calretor.attendance.util.TokenUtil;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.List;

import org.json.JSONObject;

public class LeaveAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference, so the removals and re-adds in deleteLeave and cancelLeave change the
     * caller's list too.
     */
    private List<Leave> leaves;
    private String emptyText = "";

    public LeaveAdapter(List<Leave> leaves, Context context) {
        super();
        this.leaves = leaves;
        this.context = context;
    }

    @Override
    public int getCount() {
        return leaves.size();
    }

    @Override
    public Object getItem(int position) {
        return leaves.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LeaveViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            holder = new LeaveViewHolder();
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
            holder = (LeaveViewHolder) convertView.getTag();
        }
        final Leave leave = leaves.get(position);
        int unit = leave.getUnit();
        double days = leave.getDays();
        String leaveTypes = leave.getLeaveTypes();
        // The name line is member name, leave types, then days with a unit: unit 0 gives 天 (days)
        // and any other value 小时 (hours), so 1.5 with unit 0 ends in "1.5天".
        holder.nameText.setText(leave.getMemberName() + " " + leaveTypes + " " + days + (unit == 0 ? "天" : "小时"));
        holder.startDateText.setText("开始时间：" + DateUtil.formatDate(leave.getDateStart()));
        holder.endDateText.setText("结束时间：" + DateUtil.formatDate(leave.getDateEnd()));
        int workflowProcessState = leave.getWorkflowProcessState();
        // Edit and cancel appear only in states 1 and 2, and then only if the leave's own flag
        // allows it. Every branch sets visibility explicitly so a recycled row does not keep a
        // link from the leave it showed before.
        if (workflowProcessState == 1 || workflowProcessState == 2) {
            if (leave.isCanModify()) {
                holder.modifyText.setVisibility(View.VISIBLE);
            } else {
                holder.modifyText.setVisibility(View.GONE);
            }
        } else {
            holder.modifyText.setVisibility(View.GONE);
        }
        if (workflowProcessState == 1 || workflowProcessState == 2) {
            if (leave.isCanCancel()) {
                holder.cancelText.setVisibility(View.VISIBLE);
            } else {
                holder.cancelText.setVisibility(View.GONE);
            }
        } else {
            holder.cancelText.setVisibility(View.GONE);
        }
        // Delete appears only in state 8, the state cancelLeave sets locally, and only when
        // isCanDelete is true.
        if (workflowProcessState == 8 ) {
            if (leave.isCanDelete()) {
                holder.deleteText.setVisibility(View.VISIBLE);
            }else{
                holder.deleteText.setVisibility(View.GONE);
            }
        }else{
            holder.deleteText.setVisibility(View.GONE);
        }
        // Green is the default for states not listed; states 1 and 2 turn red and 8 grey.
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
        holder.stateText.setText(leave.getWorkflowProcessStateText());
        holder.stateText.setTextColor(Color.parseColor(color));
        // Each bind installs new listeners that capture the final leave, so a reused row acts on
        // the leave it now displays.
        holder.modifyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i =new Intent(context,CreateLeaveActivity.class);
                // putExtra needs the Leave to be Serializable or Parcelable for this to compile.
                i.putExtra("leave",leave);
                context.startActivity(i);
            }
        });

        holder.cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showConfirmDialog(leave,0);
            }
        });
        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showConfirmDialog(leave,1);
            }
        });
        return convertView;
    }
    /**
     * type 0 asks to cancel and any other value asks to delete; nothing is sent unless OK is
     * tapped.
     */
    private void showConfirmDialog(final Leave leave,final int type){
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // show() comes before setContentView because AlertDialog installs its own layout when
        // first shown, which would replace content set earlier.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_cancel_ok);
        TextView messageText = (TextView) window.findViewById(R.id.tv_message);
        TextView cancelText = (TextView) window.findViewById(R.id.tv_cancel);
        TextView okText = (TextView) window.findViewById(R.id.tv_ok);
        if(type==0){
            messageText.setText("确定要取消该请假吗？");
        }else{
            messageText.setText("确定要删除该请假吗？");
        }

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        okText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the request starts; the outcome arrives later in a
                // callback.
                dialog.cancel();
                if(type==0){
                    cancelLeave(leave);
                }else{
                    deleteLeave(leave);
                }

            }
        });
    }
    private void deleteLeave(final Leave leave){
        RequestParams param = new RequestParams();
        param.put("accesstoken", TokenUtil.getAccessToken(context));
        param.put("id", leave.getId());
        AsyncHttpHelper.sendPost("https://www.attendance-app.example/leave/delete", param, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("attendance", "leave res===" + response);
                // A successful HTTP reply can still carry IsError true, in which case the server's
                // Msg is shown and nothing changes. optBoolean gives false when the key is absent,
                // so a reply without IsError counts as success.
                boolean isError = response.optBoolean("IsError");
                if(isError){
                    String msg = response.optString("Msg");
                    ToastUtil.show(context,msg);
                }else{
                    ToastUtil.show(context,"删除成功");
                    // Removes the first entry equal to leave, then redraws so the row disappears.
                    leaves.remove(leave);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("attendance", "leave statusCode===" + statusCode);
                // A failed request leaves the list and the leave as they were.
                LogUtil.log("attendance", "leave responseString===" + responseString);
                ToastUtil.show(context,"删除失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure with a JSON body or with none (no network) arrives here.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }
    private void cancelLeave(final Leave leave){
        RequestParams param = new RequestParams();
        param.put("accesstoken", TokenUtil.getAccessToken(context));
        param.put("id", leave.getId());
        AsyncHttpHelper.sendPost("https://www.attendance-app.example/leave/cancel", param, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                LogUtil.log("attendance", "leave res===" + response);
                boolean isError = response.optBoolean("IsError");
                if(isError){
                    String msg = response.optString("Msg");
                    ToastUtil.show(context,msg);
                }else{
                    ToastUtil.show(context,"取消成功");
                    // Removing and re-adding after the flag changes moves the leave to the end of
                    // the list. It comes back in state 8 with only delete allowed, so its next
                    // bind shows just the delete link and grey state text.
                    leaves.remove(leave);
                    leave.setCanModify(false);
                    leave.setCanCancel(false);
                    leave.setCanDelete(true);
                    leave.setCanReject(false);
                    leave.setCanAuditing(false);
                    leave.setCanUnAuditing(false);
                    leave.setWorkflowProcessStateText("已取消");
                    leave.setWorkflowProcessState(8);
                    leaves.add(leave);
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString,
                                  Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                LogUtil.log("attendance", "leave statusCode===" + statusCode);
                LogUtil.log("attendance", "leave responseString===" + responseString);
                ToastUtil.show(context,"取消失败");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure with a JSON body or with none (no network) arrives here.
                onFailure(statusCode, headers, (String) null, throwable);
            }
        });
    }
    public class LeaveViewHolder {
        TextView nameText;
        TextView stateText;
        TextView startDateText;
        TextView endDateText;
        TextView modifyText;
        TextView cancelText;
        TextView deleteText;
    }
}
