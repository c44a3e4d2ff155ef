/*
 * A BaseAdapter over the given list, used as is. getView fills a recycled or newly inflated row
 * from one AlarmItem.
 */
package com.pelrelio.activity.alarm;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.model.AlarmItem;
import com.pelrelio.myutil.image.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * One row per camera with alarms: picture, name, count of new alarms and the last alarm's time (highlighted when
 * it is today).
 */
public class AlarmAdapter extends BaseAdapter {
    private final Context context;
    private final List<AlarmItem> items;

    public AlarmAdapter(Context context, List<AlarmItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list shows as empty; getItem and getView assume the list is not null.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are reused, so every view below is set on each call, not only on the first inflate.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm, parent, false);
        }
        AlarmItem item = items.get(position);
        ImageView picView = (ImageView) convertView.findViewById(R.id.iv_alarm_pic);
        TextView nameText = (TextView) convertView.findViewById(R.id.tv_alarm_dev_name);
        TextView countText = (TextView) convertView.findViewById(R.id.tv_alarm_count);
        TextView timeText = (TextView) convertView.findViewById(R.id.tv_alarm_time);

        String picPath = item.getPicPath();
        // An empty path or a missing file shows the offline placeholder instead.
        if (!TextUtils.isEmpty(picPath) && new File(picPath).exists()) {
            ImageLoader.with(context).load(new File(picPath)).centerCrop().into(picView);
        } else {
            ImageLoader.with(context).load(R.drawable.camera_offline_default).into(picView);
        }
        nameText.setText(item.getName());
        // A count of zero or less hides the badge but keeps its space (INVISIBLE), so the row
        // layout does not shift.
        if (item.getCount() > 0) {
            countText.setVisibility(View.VISIBLE);
            countText.setText(String.valueOf(item.getCount()));
        } else {
            countText.setVisibility(View.INVISIBLE);
        }
        timeText.setText(item.getTime());
        // The color is set in both cases; otherwise a recycled row from today would keep its
        // highlight.
        timeText.setTextColor(context.getResources().getColor(item.isToday() ? R.color.color_primary : R.color.color_primary_grey));
        return convertView;
    }
}
