/*
 * Builds each alarm row from an AlarmItem2: a thumbnail from the alarm's picture file, the alarm's
 * begin time, and the camera's name looked up through IXmSystem. The owner configures the adapter
 * through setters for the system, the time window, edit mode and the data, and reads nothing back.
 * Each setter only stores its value, so rows change only after the caller calls
 * notifyDataSetChanged. The selected list is shared with the caller and is only read here.
 */
package com.pelrelio.activity.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.model.AlarmItem2;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.image.ImageLoader;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.sysInterface.IXmSystem;

import java.io.File;
import java.util.ArrayList;

/**
 * One row per alarm record: picture, camera name and time. A window of a single day shows the time of day only.
 * In edit mode the row carries a check mark for the records in the selected list.
 */
public class AlarmListAdapter extends BaseAdapter {
    /**
     * 86400. beginTime and endTime are compared against it directly, so they must be in seconds
     * for the one-day test to mean one day.
     */
    private static final long ONE_DAY_SECONDS = 24 * 60 * 60;
    private ArrayList<AlarmItem2> items;
    private final ArrayList<AlarmItem2> selected;
    private final Context context;
    private final int userId;
    private IXmSystem xmSystem;
    private long beginTime;
    private long endTime;
    private boolean editMode;

    public AlarmListAdapter(ArrayList<AlarmItem2> items, ArrayList<AlarmItem2> selected, Context context, int userId) {
        this.items = items;
        this.selected = selected;
        this.context = context;
        this.userId = userId;
    }

    public void setXmSystem(IXmSystem xmSystem) {
        this.xmSystem = xmSystem;
    }

    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setData(ArrayList<AlarmItem2> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows show before setData.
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
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm_list, parent, false);
        }
        AlarmItem2 item = items.get(position);
        DbXmAlarm alarm = item.getAlarm();
        ImageView thumb = (ImageView) convertView.findViewById(R.id.iv_alarm_thumb);
        ImageView check = (ImageView) convertView.findViewById(R.id.iv_alarm_check);
        TextView timeText = (TextView) convertView.findViewById(R.id.tv_alarm_time);
        TextView nameText = (TextView) convertView.findViewById(R.id.tv_alarm_dev_name);

        String path = alarm.getPath();
        // Encrypted records fall back to the offline placeholder, and so do records whose picture
        // path is null or missing on disk.
        if (!item.isEncrypted() && path != null && new File(path).exists()) {
            ImageLoader.with(context).load(new File(path)).centerCrop().into(thumb);
        } else {
            ImageLoader.with(context).load(R.drawable.camera_offline_default).into(thumb);
        }

        long beginMs = TimeUtils.alarmTimeMillis(alarm.getBeginTime());
        // Trace: begin 1000 and end 87400 differ by 86400, which counts as one day, so only the
        // time of day shows. The defaults of 0 and 0 fail end > begin and show date and time.
        boolean singleDay = endTime > beginTime && endTime - beginTime <= ONE_DAY_SECONDS;
        timeText.setText(singleDay ? TimeUtils.formatTime(beginMs) : TimeUtils.formatDateTime(beginMs));

        // The camera is looked up only for alarms of the adapter's user, and only after
        // setXmSystem. Otherwise, or when no device matches, the name is blank.
        XmDevice device = xmSystem == null || alarm.getUserId() != userId ? null : xmSystem.xmFindDevice(alarm.getCameraId());
        nameText.setText(device == null ? "" : device.getmName());

        // Rows are recycled, so every row sets the mark's visibility on both branches.
        if (editMode) {
            check.setVisibility(View.VISIBLE);
            check.setImageResource(selected.contains(item) ? R.drawable.checked : R.drawable.nocheck);
        } else {
            check.setVisibility(View.GONE);
        }
        return convertView;
    }
}
