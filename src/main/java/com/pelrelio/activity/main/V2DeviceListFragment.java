/*
 * Keeps devices, the adapter's list, in step with the DeviceMonitor registered under
 * TAG_DEV_MONITOR. reload finds the current monitor, moves monitorObserver onto it, redraws
 * through refreshDevices and restarts the LAN search. If no monitor is registered yet, it retries
 * every 500 ms while the tab is resumed. Monitor notices redraw on the handler. Row actions from
 * the adapter arrive at the DeviceActionListener methods, which start activities or call IXmSystem
 * with a loading dialog held until the callback.
 */
package com.pelrelio.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.addDevice.AddDeviceChoiceWayActivity;
import com.pelrelio.activity.addDevice.ResetDeviceActivity;
import com.pelrelio.activity.device.DevCloudActivity;
import com.pelrelio.activity.device.DeviceSettingActivity;
import com.pelrelio.activity.device.ShareDeviceActivity;
import com.pelrelio.activity.photo.GotoUnionActivity;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.base.BaseFragment;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.core.model.XmAccount;
import com.nordaren.core.model.XmAlarmInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Cameras tab: one DeviceListAdapter row per camera of the device monitor, refreshed whenever the monitor
 * reports a change. Showing the tab and pulling the list reload it through the monitor. Row actions open the
 * camera's screens.
 */
public class V2DeviceListFragment extends BaseFragment implements DeviceListAdapter.DeviceActionListener {
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;
    private DeviceListAdapter adapter;
    private final List<CameraItem> devices = new ArrayList<>();
    /**
     * The monitor that monitorObserver is attached to. It is null until one is found and again
     * after onDestroyView.
     */
    private DeviceMonitor deviceMonitor;

    /**
     * Observable may notify from any thread, so the redraw is posted to the handler.
     */
    private final Observer monitorObserver = new Observer() {
        @Override
        public void update(Observable observable, Object o) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshDevices();
                }
            });
        }
    };

    /**
     * Retry for reload while no monitor exists. It does nothing once the fragment is paused or
     * gone, and each reload that still finds no monitor posts it again.
     */
    private final Runnable monitorCheck = new Runnable() {
        @Override
        public void run() {
            if (isAlive() && isResumed()) {
                reload();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_v2_device_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        XmAccount account = xmSystem.xmGetCurAccount();
        if (account == null) {
            activity.finish();
            return;
        }
        ((TextView) view.findViewById(R.id.v2_tv_title)).setText(R.string.my_camera);
        View addButton = view.findViewById(R.id.iv_add_device);
        addButton.setOnClickListener(this);
        // Local accounts get no add-device button.
        if (account.isLocal()) {
            addButton.setVisibility(View.GONE);
        }
        listView = (ListView) view.findViewById(R.id.lv_device_list);
        emptyView = (TextView) view.findViewById(R.id.tv_no_device);
        // devices is handed to the adapter once, and refreshDevices only refills that same list in
        // place.
        adapter = new DeviceListAdapter(getActivity(), devices, false, account.getmUsername());
        adapter.setListener(this);
        listView.setAdapter(adapter);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.srl_device_list);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // reload runs synchronously, so the spinner is cleared right after it.
                reload();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is null when onViewCreated closed the activity for lack of an account.
        if (adapter == null) {
            return;
        }
        reload();
    }

    private void reload() {
        DeviceMonitor monitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        // Compared by identity. When a different monitor is registered, the observer leaves the
        // old one first, so it is never attached to two monitors.
        if (monitor != deviceMonitor) {
            if (deviceMonitor != null) {
                deviceMonitor.deleteObserver(monitorObserver);
            }
            deviceMonitor = monitor;
            if (deviceMonitor != null) {
                deviceMonitor.addObserver(monitorObserver);
            }
        }
        refreshDevices();
        if (deviceMonitor != null) {
            deviceMonitor.restartLanSearch();
        } else {
            // Polls for the monitor. monitorCheck calls reload again, and the polling stops once a
            // monitor is found.
            handler.postDelayed(monitorCheck, 500);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the pending retry and the observer so neither reaches the destroyed view.
        handler.removeCallbacks(monitorCheck);
        if (deviceMonitor != null) {
            deviceMonitor.deleteObserver(monitorObserver);
            deviceMonitor = null;
        }
        super.onDestroyView();
    }

    private void refreshDevices() {
        if (!isAlive() || adapter == null) {
            return;
        }
        // Cleared first, so the tab shows empty when there is no monitor or no device list.
        devices.clear();
        // Also adopts a monitor registered after the last reload, attaching the observer as reload
        // would.
        if (deviceMonitor == null) {
            deviceMonitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
            if (deviceMonitor != null) {
                deviceMonitor.addObserver(monitorObserver);
            }
        }
        if (deviceMonitor != null && deviceMonitor.getDevices() != null) {
            devices.addAll(deviceMonitor.getDevices());
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_add_device) {
            startActivity(new Intent(getActivity(), AddDeviceChoiceWayActivity.class));
            activity.applyEnterAnim();
        }
    }

    /**
     * Used by the cloud, union and settings actions; each target gets the camera id under the
     * extra key device_camera_id.
     */
    private void openWithCameraId(Class<?> cls, int cameraId) {
        Intent intent = new Intent(getActivity(), cls);
        intent.putExtra("device_camera_id", cameraId);
        startActivity(intent);
        activity.applyEnterAnim();
    }

    @Override
    public void onShare(int cameraId, String uuid) {
        Intent intent = new Intent(getActivity(), ShareDeviceActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("cameraid", cameraId);
        bundle.putString("uuid", uuid);
        intent.putExtras(bundle);
        startActivity(intent);
        activity.applyEnterAnim();
    }

    @Override
    public void onResetClick(CameraItem item) {
        startActivity(new Intent(getActivity(), ResetDeviceActivity.class));
        activity.applyEnterAnim();
    }

    @Override
    public void onCloudClick(CameraItem item) {
        openWithCameraId(DevCloudActivity.class, item.getDevice().getmCameraId());
    }

    @Override
    public void onPlayClick(CameraItem item) {
        Intent intent = new Intent(getActivity(), V2DevicePlayActivity.class);
        Bundle bundle = new Bundle();
        // The play screen takes the camera id under the key ID.
        bundle.putInt("ID", item.getDevice().getmCameraId());
        intent.putExtras(bundle);
        startActivity(intent);
        activity.applyEnterAnim();
    }

    @Override
    public void onAnotherServerClick(View view) {
        ToastUtils.showShort(getActivity(), R.string.camera_is_not_online);
    }

    @Override
    public void onShakeClick(CameraItem item) {
        openWithCameraId(GotoUnionActivity.class, item.getDevice().getmCameraId());
    }

    @Override
    public void onDelete(final int cameraId) {
        // The monitor is needed to map the id to the camera's uuid. With no monitor or no match,
        // nothing happens and no dialog shows.
        if (deviceMonitor == null) {
            return;
        }
        final CameraItem item = deviceMonitor.getDeviceByCameraId(cameraId);
        if (item == null) {
            return;
        }
        InfoDialog dialog = new InfoDialog(getActivity());
        dialog.setTitleText(R.string.delete_camera)
                .setContentText(R.string.present_camera_will_be_unbind)
                .setCancelButton(R.string.cancel, null)
                .setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        deleteDevice(cameraId, item.getDevice().getmUuid());
                    }
                });
        dialog.show();
    }

    private void deleteDevice(int cameraId, String uuid) {
        // The loading dialog can't be cancelled and stays until one of the callbacks hides it.
        // Success only hides it, and the list is not reloaded here.
        activity.showLoadingWithoutCancel();
        xmSystem.xmDeleteDevice(cameraId, uuid, new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                activity.hideLoading();
            }

            @Override
            public void onErr(XmErrInfo errInfo) {
                activity.hideLoading();
                // handleError returning false means it did not deal with the error, so the generic
                // failure toast shows.
                if (!activity.handleError(errInfo.errId, errInfo.errCode)) {
                    ToastUtils.showShort(activity, R.string.delete_camera_failed);
                }
            }
        });
    }

    @Override
    public void onSettingClick(CameraItem item) {
        openWithCameraId(DeviceSettingActivity.class, item.getDevice().getmCameraId());
    }

    @Override
    public void onAlarmClick(CameraItem item) {
        final int cameraId = item.getDevice().getmCameraId();
        // Trace: alarm state 1 gives alarmOn false and sends XmAlarmInfo(1). Any other state gives
        // alarmOn true and sends XmAlarmInfo(0).
        boolean alarmOn = item.getAlarmState() != 1;
        activity.showLoadingWithoutCancel();
        xmSystem.xmGetInfoManager(cameraId).xmSetAlarmSwitchState(new XmAlarmInfo(alarmOn ? 0 : 1),
                new OnXmSimpleListener() {
                    @Override
                    public void onSuc() {
                        activity.hideLoading();
                        // Receivers of this action learn which camera changed. This fragment's own
                        // list is not redrawn here.
                        Intent intent = new Intent("com.xm.alarmswitchchange");
                        intent.putExtra("cameraId", cameraId);
                        activity.sendBroadcast(intent);
                    }

                    @Override
                    public void onErr(XmErrInfo errInfo) {
                        activity.hideLoading();
                        if (!activity.handleError(errInfo.errId, errInfo.errCode)) {
                            ToastUtils.showShort(activity, R.string.operate_err);
                        }
                    }
                });
    }
}
