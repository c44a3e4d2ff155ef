/*
 * Shows one row per device that had alarms within a time range passed in as the "alarm_begin_time"
 * and "alarm_end_time" extras, and opens a per-device alarm list for the same range when a row is
 * tapped. The rows live in alarmItems, which backs the adapter and is also indexed by the click
 * listener to find the camera id. The list is rebuilt when the new-alarm store reports a deletion
 * or when a broadcast with the new-alarm action arrives; both paths post refreshAlarmList to
 * handler.
 */
package com.pelrelio.activity.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.dao.idao.INewAlarmDao;
import com.pelrelio.model.AlarmItem;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.TimeUtils;
import com.nordaren.utils.TimeFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class V2DeviceAlarmActivity extends BaseActivity implements INewAlarmDao.OnDataDeletedListener {
    private ListView alarmListView;
    /**
     * The same instance is handed to the adapter and read by row position in the click listener,
     * so rows are cleared and re-added in place rather than the field being replaced.
     */
    private List<AlarmItem> alarmItems = new ArrayList<>();
    private AlarmAdapter alarmAdapter;
    private IAlarmDao alarmDao;
    private INewAlarmDao newAlarmDao;
    private List<CameraItem> devices;
    private DeviceMonitor deviceMonitor;
    private long beginTime;
    private long endTime;
    private int userId;
    /**
     * Only ever set to true, by cancelLoading, and copied into every AlarmItem built afterwards,
     * so it has to be computed before the list is built.
     */
    private boolean isToday = false;
    private NewAlarmReceiver newAlarmReceiver;

    // Builds one list entry per device that has alarms within the selected time range
    private void registerAlarmReceiver() {
        if (devices != null && devices.size() > 0) {
            for (CameraItem item : devices) {
                int cameraId = item.getDevice().getmCameraId();
                AlarmItem alarmItem = new AlarmItem();
                alarmItem.setName(item.getDevice().getmName());
                alarmItem.setPicPath(item.getThumbnailPath());
                alarmItem.setCount(newAlarmDao.queryAllCountByCameraIdAndTime(userId, cameraId, (int) beginTime, (int) endTime));
                // Formats the latest alarm time in the range and keeps the second space-separated
                // token of the result as the row's time text.
                alarmItem.setTime(TimeFormat.format(alarmDao.queryLatestTimeByCameraId(userId, cameraId, beginTime, endTime)).split(" ")[1]);
                alarmItem.setCameraId(item.getDevice().getmCameraId());
                alarmItem.setToday(isToday);

                // Whether a row is listed depends on the alarm store's count, while the count
                // shown on the row comes from the new-alarm store query above.
                if (alarmDao.queryCountByCameraIdAndTime(userId, cameraId, beginTime, endTime) > 0) {
                    alarmItems.add(alarmItem);
                }
            }
        }
    }

    private void unregisterAlarmReceiver(BroadcastReceiver receiver) {
        unregisterReceiver(receiver);
    }

    private void registerAlarmReceiver(BroadcastReceiver receiver, String action) {
        registerReceiver(receiver, new IntentFilter(action));
    }

    // Marks the list as "today" when the requested range matches the first range of the time table
    private void cancelLoading() {
        try {
            // The range counts as today only when beginTime equals element [0][0] and endTime
            // equals [1][0] of the returned table; on ParseException isToday keeps its current
            // value.
            if (beginTime == TimeUtils.getWeekRanges()[0][0] && endTime == TimeUtils.getWeekRanges()[1][0]) {
                isToday = true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void initListView() {

        setBarTitle(R.string.alarm);
        alarmListView = (ListView) findViewById(R.id.lv_alarm_device);
        alarmAdapter = new AlarmAdapter(this, alarmItems);
        alarmListView.setAdapter(alarmAdapter);

        alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(V2DeviceAlarmActivity.this, V2AlarmDeviceListActivity.class);
                intent.putExtra("alarm_begin_time", beginTime);
                intent.putExtra("alarm_end_time", endTime);
                intent.putExtra("device_camera_id", alarmItems.get(position).getCameraId());
                startActivity(intent);
                applyEnterAnim();
            }
        });
    }

    private void refreshAlarmList() {
        // Clearing first is required because registerAlarmReceiver() only appends, so without it
        // every refresh would duplicate the existing rows.
        alarmItems.clear();
        registerAlarmReceiver();
        // Only this refresh path closes the screen when no row is left, returning result 1001; the
        // first build in onCreate leaves an empty list open.
        if (alarmItems.size() <= 0) {
            //如果该界面当前的部件提示列表为空的话，则返回上个界面
            setResult(1001);
            finish();
            applyExitAnim();
        }
        alarmAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back: {
                finish();
                applyExitAnim();
                break;
            }
            default:
                break;
        }
        super.onClick(v);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_device_alarm);
        Intent intent = getIntent();
        //判断是否存在账户
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        userId = xmSystem.xmGetCurAccount().getmUserId();
        beginTime = intent.getLongExtra("alarm_begin_time", 0);
        endTime = intent.getLongExtra("alarm_end_time", 0);
        deviceMonitor = (DeviceMonitor) MonitorFactory
                .getMonitor("TAG_DEV_MONITOR");
        // Runs before the first list build so isToday is already set when the rows are created.
        cancelLoading();
        newAlarmDao = DaoProvider.getNewAlarmDao(this);
        alarmDao = DaoProvider.getAlarmDao(this);
        if (deviceMonitor != null) {
            devices = deviceMonitor.getDevices();
            registerAlarmReceiver();
        }
        initListView();

        newAlarmDao.registerOnDataDeleteListener(this);
        newAlarmReceiver = new NewAlarmReceiver();
        registerAlarmReceiver(newAlarmReceiver, "com.xm.NewAlarmAction");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null checks cover the early return in onCreate, where neither the receiver nor the
        // DAO listener was set up; the try absorbs any exception from unregisterReceiver.
        if (newAlarmReceiver != null) {
            try {
                unregisterAlarmReceiver(newAlarmReceiver);
            } catch (Exception e) {
            }
        }
        if (newAlarmDao != null) {
            newAlarmDao.unregisterOnDataDeleteListener(this);
        }
    }

    @Override
    public void onNewAlarmDbDeleted(int count) {
        // Posting hands the rebuild to handler instead of running it inside the DAO callback.
        handler.post(new Runnable() {
            @Override
            public void run() {
                refreshAlarmList();
            }
        });
    }

    private class NewAlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction().equals("com.xm.NewAlarmAction")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshAlarmList();
                    }
                });
            }
        }
    }
}
