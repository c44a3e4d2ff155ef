/*
 * Lists today's alarms per camera. refreshList computes today's range, queries the alarm tables on
 * a worker thread through loadAlarms, then refills alarmItems on the handler and redraws. It runs
 * on every resume, after a launched alarm list returns code 101, and whenever the host calls it
 * through AlarmTabCallback. The same range is saved in todayRange and passed to the screens opened
 * from this tab.
 */
package com.pelrelio.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.alarm.AlarmAdapter;
import com.pelrelio.activity.alarm.V2AlarmDeviceListActivity;
import com.pelrelio.activity.alarm.V2DeviceAlarmActivity;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.IAlarmDao;
import com.pelrelio.db.dao.idao.INewAlarmDao;
import com.pelrelio.model.AlarmItem;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.TimeUtils;
import com.nordaren.core.model.XmAccount;

import java.text.ParseException;
import java.util.ArrayList;

/**
 * Alarms tab: the account's own cameras that had alarms today, each with its count of unread alarms from the
 * database. A camera opens its alarm list (V2AlarmDeviceListActivity); the title button opens the per-camera
 * summary (V2DeviceAlarmActivity).
 */
public class V2AlarmFragment extends BaseFragment implements AlarmTabCallback {
    private final ArrayList<AlarmItem> alarmItems = new ArrayList<>();
    private AlarmAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    /**
     * Start and end of today from TimeUtils.getTodayRange, at index 0 and 1. It stays null until
     * refreshList first succeeds, which is why onClick checks it.
     */
    private long[] todayRange;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_v2_alarm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        XmAccount account = xmSystem.xmGetCurAccount();
        // Without a logged-in account the activity closes and adapter stays null, so refreshList
        // returns early.
        if (account == null) {
            activity.finish();
            return;
        }
        ((TextView) view.findViewById(R.id.v2_tv_title)).setText(R.string.alarm);
        view.findViewById(R.id.iv_alarm_devices).setOnClickListener(this);
        emptyView = (TextView) view.findViewById(R.id.tv_no_alarm);
        listView = (ListView) view.findViewById(R.id.lv_alarm);
        adapter = new AlarmAdapter(getActivity(), alarmItems);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                AlarmItem item = (AlarmItem) adapter.getItem(position);
                Intent intent = new Intent(getActivity(), V2AlarmDeviceListActivity.class);
                intent.putExtra("device_camera_id", item.getCameraId());
                // Rows exist only after a refresh has set todayRange, so it is not null here.
                intent.putExtra("alarm_begin_time", todayRange[0]);
                intent.putExtra("alarm_end_time", todayRange[1]);
                startActivityForResult(intent, 0);
                activity.applyEnterAnim();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshList(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 101 reloads here; onResume reloads on return as well.
        if (resultCode == 101) {
            refreshList(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_alarm_devices && todayRange != null) {
            Intent intent = new Intent(getActivity(), V2DeviceAlarmActivity.class);
            intent.putExtra("alarm_begin_time", todayRange[0]);
            intent.putExtra("alarm_end_time", todayRange[1]);
            startActivity(intent);
            activity.applyEnterAnim();
        }
    }

    @Override
    public void refreshList(final boolean hasNewAlarm) {
        final XmAccount account = xmSystem.xmGetCurAccount();
        // adapter is null before onViewCreated has run, or when it returned early.
        if (adapter == null || account == null) {
            return;
        }
        try {
            // If today's range can't be parsed, the refresh is dropped and the old rows stay.
            todayRange = TimeUtils.getTodayRange();
        } catch (ParseException e) {
            return;
        }
        // Copied into finals so the worker uses this call's range even if a later refresh replaces
        // todayRange.
        final long begin = todayRange[0];
        final long end = todayRange[1];
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AlarmItem> loaded = loadAlarms(account.getmUserId(), begin, end);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may be gone when the worker ends, and then the post changes
                        // nothing. The list given to the adapter at creation is refilled in place,
                        // never replaced.
                        if (!isAlive() || adapter == null) {
                            return;
                        }
                        alarmItems.clear();
                        alarmItems.addAll(loaded);
                        adapter.notifyDataSetChanged();
                        emptyView.setVisibility(alarmItems.isEmpty() ? View.VISIBLE : View.GONE);
                        // With hasNewAlarm the list jumps to the first row.
                        if (hasNewAlarm && !alarmItems.isEmpty()) {
                            listView.setSelection(0);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the worker thread. It returns an empty list when the device monitor isn't registered
     * or has no devices yet.
     */
    private ArrayList<AlarmItem> loadAlarms(int userId, long begin, long end) {
        ArrayList<AlarmItem> result = new ArrayList<>();
        DeviceMonitor monitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        if (monitor == null || monitor.getDevices() == null) {
            return result;
        }
        IAlarmDao alarmDao = DaoProvider.getAlarmDao(application);
        INewAlarmDao newAlarmDao = DaoProvider.getNewAlarmDao(application);
        // Iterates a copy so the monitor's list may change while the database queries run.
        for (CameraItem camera : new ArrayList<>(monitor.getDevices())) {
            int cameraId = camera.getDevice().getmCameraId();
            // Cameras of owner type 1, and cameras with no alarm between begin and end, get no
            // row.
            if (camera.getDevice().getmOwnerType() == 1
                    || alarmDao.queryCountByCameraIdAndTime(userId, cameraId, begin, end) <= 0) {
                continue;
            }
            AlarmItem item = new AlarmItem();
            item.setName(camera.getDevice().getmName());
            item.setPicPath(camera.getThumbnailPath());
            // The row's count comes from the new-alarm table. The shown time is that of the
            // camera's latest alarm in the window from the alarm table.
            item.setCount(newAlarmDao.queryAllCountByCameraIdAndTime(userId, cameraId, (int) begin, (int) end));
            item.setTime(TimeUtils.formatTime(alarmDao.queryLatestTimeByCameraId(userId, cameraId, begin, end)));
            item.setCameraId(cameraId);
            item.setToday(true);
            result.add(item);
        }
        return result;
    }
}
