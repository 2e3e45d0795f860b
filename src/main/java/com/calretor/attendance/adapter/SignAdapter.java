/*
 * Supplies a list view with one item_sign row per Sign, reusing recycled rows through a ViewHolder
 * in the view tag. Each bind writes the member name and weekday date, then parses the record's
 * check-detail JSON with fastjson into CheckDetail objects. Only the first of these feeds the
 * shift, the in and out times, the doubt label and the status label and colour. A leave label is
 * added from the leave type when the record has a positive leave workflow id.
 */
package com.calretor.attendance.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calretor.attendance.R;
import com.calretor.attendance.bean.CheckDetail;
import com.calretor.attendance.bean.Sign;
import com.calretor.attendance.util.DateUtil;

import java.util.List;

public class SignAdapter extends BaseAdapter {

    private Context context;
    /**
     * The caller's list; getCount, getItem and getView read it by position.
     */
    private List<Sign> signs;

    public SignAdapter(List<Sign> signs, Context context) {
        this.signs = signs;
        this.context = context;
    }

    @Override
    public int getCount() {
        return signs.size();
    }

    @Override
    public Object getItem(int position) {
        return signs.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflation and child lookup happen only for a new row; a recycled row gives its holder
        // back through getTag.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_sign, parent, false);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.date = (TextView) convertView.findViewById(R.id.tv_date);
            holder.state = (TextView) convertView.findViewById(R.id.tv_state);
            holder.stateType = (TextView) convertView.findViewById(R.id.tv_state_type);
            holder.shift = (TextView) convertView.findViewById(R.id.tv_shfit);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.doubtLabel = (TextView) convertView.findViewById(R.id.tv_zhiyi);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Sign sign = signs.get(position);
        holder.name.setText(sign.getMemberName());
        holder.date.setText(DateUtil.formatDateWithWeekday(sign.getCheckDate()));

        // The JSON is parsed again on every bind; the result must hold at least one entry for
        // get(0), and entries after the first are not shown.
        List<CheckDetail> details = JSONObject.parseArray(sign.getCheckDeatils(), CheckDetail.class);
        CheckDetail detail = details.get(0);
        // Any positive overtime id replaces the shift name with the overtime label, so an id of 3
        // shows 加班.
        if (detail.getOverTimeId() > 0) {
            holder.shift.setText("加班");
        } else {
            holder.shift.setText(detail.getWorkShiftName());
        }
        // Both times go through DateUtil.formatTime, giving one line of the form 上班：<in> 下班：<out>.
        holder.time.setText("上班：" + DateUtil.formatTime(detail.getInTime()) + " 下班：" + DateUtil.formatTime(detail.getOutTime()));
        // Only a current status of 0 counts as normal; any other value, negative ones included,
        // gives the doubt label.
        if(detail.getCurStatus() == 0){
            //正常
            holder.doubtLabel.setTextColor(context.getResources().getColor(R.color.statue_green));
            holder.doubtLabel.setText("正常");
        } else {
            //置疑
            holder.doubtLabel.setTextColor(context.getResources().getColor(R.color.statue_7));
            holder.doubtLabel.setText("置疑");
        }

        // The defaults before the switch cover codes with no case, such as 4, 5 or 8: a status of
        // 5 matches no case and shows 考勤中 in the statue_0 colour, exactly like 0.
        int state = detail.getCheckStatus();
        String stateString = "考勤中";
        int stateColor = context.getResources().getColor(R.color.statue_0);
        switch (state) {
            // 考勤中
            case 0:
                stateColor =  context.getResources().getColor(R.color.statue_0);
                stateString = "考勤中";
                break;
            // 迟到
            case 1:
                stateColor =  context.getResources().getColor(R.color.statue_1);
                stateString = "迟到";
                break;
            // 早退
            case 2:
                stateColor =  context.getResources().getColor(R.color.statue_2);
                stateString = "早退";
                break;
            // 迟到早退
            case 3:
                stateColor =  context.getResources().getColor(R.color.statue_3);
                stateString = "迟到早退";
                break;
            // 正常
            case 6:
                stateColor =  context.getResources().getColor(R.color.statue_green);
                stateString = "正常";
                break;
            // 缺勤
            case 7:
                stateColor =  context.getResources().getColor(R.color.statue_7);
                stateString = "缺勤";
                break;
        }
        // Text and colour are both set on each bind so a recycled row never keeps the previous
        // record's colour.
        holder.state.setText(stateString);
        holder.state.setTextColor(stateColor);

        // The leave label is written only when the leave workflow id is positive, else cleared.
        // Leave types without a case, such as 8 to 12, give an empty label in the fixed blue colour.
        if(sign.getLeaveWorkflowId() > 0){
            int type = sign.getLeaveType();
            String stateTypeString = "";
            switch (type){
                case 0:
                    stateTypeString = "病假";
                    break;
                case 1:
                    stateTypeString = "事假";
                    break;
                case 2:
                    stateTypeString = "出差";
                    break;
                case 3:
                    stateTypeString = "年休假";
                    break;
                case 4:
                    stateTypeString = "婚假";
                    break;
                case 5:
                    stateTypeString = "产假";
                    break;
                case 6:
                    stateTypeString = "其它假";
                    break;
                case 7:
                    stateTypeString = "调休假";
                    break;
                case 13:
                    stateTypeString = "外出办公";
                    break;
                case 14:
                    stateTypeString = "陪产假";
                    break;
                case 15:
                    stateTypeString = "丧假";
                    break;
            }
            // The colour is set only on this branch; the else branch clears the text and leaves
            // the colour as it was, which shows nothing since the label is empty.
            holder.stateType.setText(stateTypeString);
            holder.stateType.setTextColor(Color.parseColor("#3e89e5"));
        } else {
            holder.stateType.setText("");
        }

        return convertView;
    }

    /**
     * Holds the seven child views of one row, looked up once at inflation.
     */
    public class ViewHolder {
        TextView name;
        TextView date;
        TextView state;
        TextView stateType;
        TextView shift;
        TextView time;
        TextView doubtLabel;
    }

}
