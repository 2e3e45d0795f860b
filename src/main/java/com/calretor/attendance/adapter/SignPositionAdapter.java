/*
 * Shows sign-position corrections as rows with only the name filled in. The adapter reads the
 * caller's list directly and never changes it, so the code that changes the list must call
 * notifyDataSetChanged itself.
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

public class SignPositionAdapter extends BaseAdapter {
    private Context context;
    private List<SignPositionCorrect> corrections;

    public SignPositionAdapter(List<SignPositionCorrect> corrections, Context context) {
        super();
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SignPositionViewHolder holder;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            holder = new SignPositionViewHolder();
            // The holder is stored as the row's tag, so a recycled row skips the findViewById
            // lookups.
            convertView = layoutInflater.inflate(R.layout.item_position, parent, false);
            holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
            holder.positionImage= (ImageView) convertView.findViewById(R.id.iv_pos);
            convertView.setTag(holder);
        } else {
            holder = (SignPositionViewHolder) convertView.getTag();
        }
        final SignPositionCorrect correct = corrections.get(position);
        // Only the name is bound, so it is the one field refreshed when a row is reused.
        holder.nameText.setText(correct.getName());
        return convertView;

    }

    public class SignPositionViewHolder {
        TextView nameText;
        ImageView positionImage;
    }
}
