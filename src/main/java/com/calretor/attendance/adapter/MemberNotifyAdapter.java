/*
 * Shows chosen members as name rows and removes a member from the caller's list when its name is
 * tapped, then redraws. The list is held, not copied, so the code that passed it in sees each
 * removal.
 */
package com.calretor.attendance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretor.attendance.R;
import com.calretor.attendance.bean.MemberInfo;

import java.util.List;

public class MemberNotifyAdapter extends BaseAdapter {
    private Context context;
    private List<MemberInfo> members;

    public MemberNotifyAdapter(Context context, List<MemberInfo> members) {
        super();
        this.members = members;
        this.context = context;
    }

    @Override
    public int getCount() {
        return members.size();
    }

    @Override
    public Object getItem(int position) {
        return members.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MemberNotifyViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            holder = new MemberNotifyViewHolder();
            // Shares the item_notifies row layout; only tv_name is looked up and kept in the
            // holder.
            convertView = layoutInflater.inflate(R.layout.item_notifies, parent, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (MemberNotifyViewHolder) convertView.getTag();
        }
        MemberInfo info = members.get(position);
        // Shows the member's getText value as the row label.
        holder.nameText.setText(info.getText());
        // Each bind replaces the listener with the current position, and the redraw after a
        // removal rebinds rows with their new indexes, so a tap always removes the row that was
        // tapped.
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                members.remove(position);
                MemberNotifyAdapter.this.notifyDataSetChanged();
            }
        });
        return convertView;

    }

    public class MemberNotifyViewHolder {
        TextView nameText;
    }
}
