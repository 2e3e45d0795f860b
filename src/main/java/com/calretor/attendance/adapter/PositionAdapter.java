/*
 * Supplies a list view with one item_position row per SignPositionCorrect, reusing recycled rows
 * through a ViewHolder kept in the view tag and writing each record's name into its row.
 */
package com.calretor.attendance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretor.attendance.R;
import com.calretor.attendance.bean.SignPositionCorrect;

import java.util.List;

public class PositionAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list as passed in; its size is the row count.
     */
    private List<SignPositionCorrect> corrections;

    public PositionAdapter(List<SignPositionCorrect> corrections, Context context) {
        this.corrections = corrections;
        this.context = context;
    }

    @Override
    public int getCount() {
        return corrections.size();
    }

    @Override
    public Object getItem(int position) {
        return corrections.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Children are looked up only when a row is first inflated; recycled rows get them back
        // from the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_position, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.positionIcon = (ImageView) convertView.findViewById(R.id.iv_pos);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SignPositionCorrect correct = corrections.get(position);
        // The name is the single value written on each bind.
        holder.name.setText(correct.getName());

        return convertView;
    }

    /**
     * Caches the views of one row for reuse.
     */
    public class ViewHolder {
        TextView name;
        ImageView positionIcon;
    }

}
