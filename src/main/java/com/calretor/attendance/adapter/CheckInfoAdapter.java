/*
 * Supplies a list view with one row per CheckInfo record, inflating item_sign_detail only when no
 * recycled row is passed in and caching its child views in a ViewHolder kept in the row's tag.
 * Each bind writes the date and time line, the check type label and the attendance place. It then
 * sets the photo, location, distance and IP lines to VISIBLE or GONE by check type, so a recycled
 * row never keeps lines from its previous record. Tapping the photo starts ShowImageActivity with
 * the picture address under the "url" extra.
 */
package com.calretor.attendance.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calretor.attendance.DFApplication;
import com.calretor.attendance.R;
import com.calretor.attendance.ShowImageActivity;
import com.calretor.attendance.bean.CheckInfo;
import com.calretor.attendance.util.DateUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CheckInfoAdapter extends BaseAdapter {

    /**
     * Used both to inflate rows and to start the image activity from a photo tap.
     */
    private Context context;
    /**
     * Holds the caller's list as passed in; getCount, getItem and getView all read it by position.
     */
    private List<CheckInfo> checkInfos;

    // 图片加载配置
    private DisplayImageOptions displayOptions = DFApplication.defaultDisplayOptions();
    // ImageLoader
    private ImageLoader imageLoader = ImageLoader.getInstance();

    public CheckInfoAdapter(List<CheckInfo> checkInfos, Context context) {
        this.checkInfos = checkInfos;
        this.context = context;
    }

    @Override
    public int getCount() {
        return checkInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return checkInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no row can be recycled: inflate one, look up its children once
        // and store them in the tag so later binds skip findViewById.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_sign_detail, parent, false);
            holder.punchTime = (TextView) convertView.findViewById(R.id.tv_punchTime);
            holder.type = (TextView) convertView.findViewById(R.id.tv_punchModeType);
            holder.photo = (ImageView) convertView.findViewById(R.id.iv_photo);
            holder.address = (TextView) convertView.findViewById(R.id.tv_Address);
            holder.errorScope = (TextView) convertView.findViewById(R.id.tv_ErrorScope);
            holder.positionName = (TextView) convertView.findViewById(R.id.tv_positionName);
            holder.ipAddress = (TextView) convertView.findViewById(R.id.tv_ipAddress);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CheckInfo checkInfo = checkInfos.get(position);

        // Date and time come from the same millisecond timestamp, and the sign-in type text is
        // appended straight after the time with no separator.
        String time = DateUtil.formatTime(checkInfo.getCheckTime());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd",
                Locale.CHINA);
        String date = sdf.format(new Date(checkInfo.getCheckTime()));
        holder.punchTime.setText(date + "  " + time + checkInfo.getSignInType());

        int type = checkInfo.getCheckType();
        String typeName = "未知方式";
        // Any type other than 0, 1 or 2 keeps the default label, and the visibility set in cases 0
        // and 1 is overwritten by the photo and IP blocks below, which decide the final state.
        switch (type) {
            case 0:
                typeName = "网页签到";
                holder.ipAddress.setVisibility(View.VISIBLE);
                break;
            case 1:
                typeName = "手机";
                holder.photo.setVisibility(View.VISIBLE);
                break;
            case 2:
                typeName = "指纹";
                break;
        }
        holder.type.setText(typeName);

        final String facePic = checkInfo.getFacePic();
        // The photo shows only for type 1 with a non-empty picture address; every other row hides
        // it, so an image from an earlier record stays out of sight when the view is recycled.
        if (checkInfo.getCheckType() == 1 && !TextUtils.isEmpty(facePic)) {
            holder.photo.setVisibility(View.VISIBLE);
            imageLoader.displayImage(facePic, holder.photo, displayOptions, null);
        } else {
            holder.photo.setVisibility(View.GONE);
        }

        // A new listener is set on each bind so the tap opens this row's facePic, captured as a
        // final local, not the one from the row's previous use.
        holder.photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, ShowImageActivity.class).putExtra("url", facePic));
            }
        });

        // Location and distance lines belong to type 1 only; a distance of 35 reads 距离签到地点：35米.
        if (checkInfo.getCheckType() == 1) {
            holder.address.setVisibility(View.VISIBLE);
            holder.errorScope.setVisibility(View.VISIBLE);
            holder.address.setText("定位地点：" + checkInfo.getAddress());
            holder.errorScope.setText("距离签到地点：" + checkInfo.getErrorScope() + "米");
        } else {
            holder.address.setVisibility(View.GONE);
            holder.errorScope.setVisibility(View.GONE);
        }

        holder.positionName.setText("考勤地点：" + checkInfo.getPositionName());

        // The IP line shows only for type 0.
        if (checkInfo.getCheckType() == 0) {
            holder.ipAddress.setVisibility(View.VISIBLE);
            holder.ipAddress.setText("IP地址：" + checkInfo.getIpAdr());
        } else {
            holder.ipAddress.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Holds the child views of one inflated row, read back through getTag when the row is reused.
     */
    public class ViewHolder {
        TextView punchTime;
        TextView type;
        TextView positionName;
        TextView errorScope;
        TextView address;
        ImageView photo;
        TextView ipAddress;
    }

}
