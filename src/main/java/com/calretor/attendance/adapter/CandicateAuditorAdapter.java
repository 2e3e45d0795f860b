/*
 * Shows candidate auditors as single name rows and lets the user drop one by tapping its name. The
 * adapter works on the caller's list directly rather than a copy, so each removal is seen by the
 * code that passed the list in, and notifyDataSetChanged makes the list view redraw from it.
 */
package com.calretor.attendance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretor.attendance.R;
import com.calretor.attendance.bean.CandicateAuditor;

import java.util.List;

public class CandicateAuditorAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held by reference: the click handler in getView removes entries from this same list.
     */
    private List<CandicateAuditor> auditors;

    public CandicateAuditorAdapter(Context context, List<CandicateAuditor> auditors) {
        super();
        this.auditors = auditors;
        this.context = context;
    }

    @Override
    public int getCount() {
        return auditors.size();
    }

    @Override
    public Object getItem(int position) {
        return auditors.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart and callers must go by position.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CandicateViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            holder = new CandicateViewHolder();
            // Reuses the item_notifies row layout; only tv_name is looked up and kept in the
            // holder.
            convertView = layoutInflater.inflate(R.layout.item_notifies, parent, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (CandicateViewHolder) convertView.getTag();
        }
        CandicateAuditor auditor = auditors.get(position);
        holder.nameText.setText(auditor.getName());
        // The listener is replaced on every bind with that bind's position, so after a removal the
        // redraw from notifyDataSetChanged gives each row its new index; e.g. removing row 1 of
        // three makes the old row 2 bind again as position 1.
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                auditors.remove(position);
                CandicateAuditorAdapter.this.notifyDataSetChanged();
            }
        });
        return convertView;

    }

    public class CandicateViewHolder {
        TextView nameText;
    }
}
