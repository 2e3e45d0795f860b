/*
 * Supplies a list view with one item_topic row per Topic, reusing recycled rows through a
 * ViewHolder kept in the view tag and reading each topic's public fields directly for the title,
 * creator, view count and reply count.
 */
package com.calretor.attendance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretor.attendance.R;
import com.calretor.attendance.bean.Topic;

import java.util.List;

public class TopicAdapter extends BaseAdapter {

    private Context context;
    private List<Topic> topics;

    /**
     * Takes the context first and the list second.
     */
    public TopicAdapter(Context context, List<Topic> topics) {
        this.topics = topics;
        this.context = context;
    }

    @Override
    public int getCount() {
        return topics.size();
    }

    @Override
    public Object getItem(int position) {
        return topics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Child views are found once per inflated row and then served from the tag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_topic, parent, false);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.creatorName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.clickCount = (TextView) convertView.findViewById(R.id.tv_ClickCount);
            holder.replyCount = (TextView) convertView.findViewById(R.id.tv_ReplyCount);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Topic topic = topics.get(position);
        holder.title.setText(topic.Title);
        holder.creatorName.setText(topic.CreateMemberName);
        // Counts are joined into fixed labels: a ClickCount of 12 shows 浏览(12) and a ReplyCount of
        // 3 shows 回复(3).
        holder.clickCount.setText("浏览(" + topic.ClickCount + ")");
        holder.replyCount.setText("回复(" + topic.ReplyCount + ")");

        return convertView;
    }

    /**
     * Caches the four text views of one row.
     */
    public class ViewHolder {
        TextView title;
        TextView creatorName;
        TextView clickCount;
        TextView replyCount;
    }

}
