/*
 * getView binds one AlarmDevice per row and sets fresh click handlers that pass the row's camera
 * id to the OnAlarmItemListener. The adapter itself changes no state.
 */
package com.pelrelio.activity.alarm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.model.AlarmDevice;

import java.util.List;

/**
 * One row per camera: name, online state and alarm switch. Tapping the switch while on turns the alarm off;
 * while off it opens the alarm settings (owner only). The setting icon opens the alarm type settings.
 */
public class AlarmDeviceAdapter extends BaseAdapter {
    private final Context context;
    private final List<AlarmDevice> devices;
    /**
     * Receives every click and must not be null, since the handlers call it without a check.
     */
    private final OnAlarmItemListener listener;

    public interface OnAlarmItemListener {
        void toggleAlarmSwitch(View v, int cameraId);

        void openAlarmTypeSettings(View v, int cameraId);

        void openSettingsIfOwner(View v, int cameraId);
    }

    public AlarmDeviceAdapter(Context context, List<AlarmDevice> devices, OnAlarmItemListener listener) {
        this.context = context;
        this.devices = devices;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list shows as empty; getItem and getView assume the list is not null.
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_alarm_device, parent, false);
        }
        final AlarmDevice device = devices.get(position);
        // Captured as final for the click handlers, so each handler reports the id of the row it
        // was bound for.
        final int cameraId = device.getDevice().getmCameraId();
        ((TextView) convertView.findViewById(R.id.tv_alarm_dev_name)).setText(device.getDevice().getmName());
        ((TextView) convertView.findViewById(R.id.tv_alarm_dev_online))
                .setText(device.isOnline() ? R.string.equipment_online : R.string.equipment_offline);
        ImageView switchView = (ImageView) convertView.findViewById(R.id.iv_alarm_switch);
        // The icon shows the state at bind time and changes only when the list is redrawn.
        switchView.setImageResource(device.isAlarmOn() ? R.drawable.alarm_switch_on : R.drawable.alarm_switch_off);
        // Listeners are replaced on every bind; otherwise a recycled row would report the previous
        // device.
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is read when tapped, not when bound. If on, toggleAlarmSwitch turns
                // the alarm off; if off, the tap goes to openSettingsIfOwner.
                if (device.isAlarmOn()) {
                    listener.toggleAlarmSwitch(v, cameraId);
                } else {
                    listener.openSettingsIfOwner(v, cameraId);
                }
            }
        });
        convertView.findViewById(R.id.iv_alarm_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openAlarmTypeSettings(v, cameraId);
            }
        });
        return convertView;
    }
}
