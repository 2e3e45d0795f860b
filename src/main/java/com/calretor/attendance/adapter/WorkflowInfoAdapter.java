/*
 * Shows a workflow's audit history, one read-only row per step: the auditing member's name, the
 * step's creation time, the activity name and, when present, the next activity. The adapter reads
 * the caller's list directly and never changes it, so the code that changes the list must call
 * notifyDataSetChanged.
 */
package com.calretor.attendance.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretor.attendance.R;
import com.calretor.attendance.bean.WorkflowInfo;
import com.calretor.attendance.util.DateUtil;

import java.util.List;

public class WorkflowInfoAdapter extends BaseAdapter {
    private Context context;
    private List<WorkflowInfo> workflows;

    public WorkflowInfoAdapter(Context context, List<WorkflowInfo> workflows) {
        super();
        this.workflows = workflows;
        this.context = context;
    }

    @Override
    public int getCount() {
        return workflows.size();
    }

    @Override
    public Object getItem(int position) {
        return workflows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WorkflowViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            holder = new WorkflowViewHolder();
            // Inflated only when there is no view to reuse; the holder kept as the tag spares
            // later binds the four lookups.
            convertView = layoutInflater.inflate(R.layout.item_workflow, parent, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
            holder.activityNameText = (TextView) convertView.findViewById(R.id.tv_ActivityName);
            holder.nextActivityNameText = (TextView) convertView.findViewById(R.id.tv_NextActivityName);
            convertView.setTag(holder);
        } else {
            holder = (WorkflowViewHolder) convertView.getTag();
        }
        WorkflowInfo workflowInfo = workflows.get(position);
        // getAuditMember is read with no null check, so each entry must carry an audit member or
        // this line throws.
        holder.nameText.setText(workflowInfo.getAuditMember().getName());
        // The creation time is passed to DateUtil.formatUtcTime, which produces the displayed date
        // text.
        holder.dateText.setText(DateUtil.formatUtcTime(workflowInfo.getCreateTimeUtc()));
        // The activity name is set on every bind, so a reused row never shows an earlier step's
        // name.
        holder.activityNameText.setText(workflowInfo.getActivityName());
        // The "到" (to) line is written only when a next activity name exists, else cleared.
        if (!TextUtils.isEmpty(workflowInfo.getNextActivityName()))
            holder.nextActivityNameText.setText("到" + workflowInfo.getNextActivityName());
        else
            holder.nextActivityNameText.setText("");
        return convertView;

    }

    public class WorkflowViewHolder {
        TextView nameText;
        TextView dateText;
        TextView activityNameText;
        TextView nextActivityNameText;
    }
}
