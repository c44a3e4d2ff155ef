/*
 * Lists the cameras the user owns and opens ActivityCloudStoragePurchase for the one chosen.
 * onCreate calls registerAlarmReceiver to fill cameraList from the device monitor, then
 * cancelLoading to bind the list and its click handler. A click checks that the camera is online
 * and then, asynchronously, its firmware version before starting the purchase page with request
 * code 100. When that page returns, a listener chain runs: refreshCloudInfo, then fetchCloudOrder,
 * then createCloudOrder when there is no provider, then checkFirstBuyToday.
 */
package com.pelrelio.activity.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.settings.FirmwareVersionChecker;
import com.nordaren.core.settings.VersionPrefs;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.log.Logger2;

import java.util.ArrayList;
import java.util.List;

public class BuyCloudListActivity extends BaseActivity {
    private ListView listView;

    /**
     * A snapshot of the owned devices, taken once in onCreate and shared with the adapter; it is
     * not refreshed while the activity lives.
     */
    private List<CameraItem> cameraList;

    private DeviceMonitor cameraManager;
    private CloudDeviceAdapter adapter;
    /**
     * Stays 0 until a purchase page has actually been opened; onActivityResult treats 0 as nothing
     * selected.
     */
    private int selectedCameraId;

    private void registerAlarmReceiver() {
        cameraList = new ArrayList<CameraItem>();
        cameraManager = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        // The cast requires getDevices to return an ArrayList.
        ArrayList<CameraItem> devices = (ArrayList<CameraItem>) cameraManager.getDevices();
        for (int i = 0; i < devices.size(); i++) {
            // Only devices with owner type 0 are listed; all other owner types are left out.
            if (devices.get(i).getDevice().getmOwnerType() == 0) {
                cameraList.add(devices.get(i));
            }
        }
    }

    private void cancelLoading() {
        setBarTitle(R.string.cloud_buy);
        findAndBindClick(R.id.btn_bar_back);

        // Must run after registerAlarmReceiver, because the adapter and the click handler both
        // read cameraList.
        listView = (ListView) findViewById(R.id.listview);
        adapter = new CloudDeviceAdapter(this, cameraList);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                final CameraItem deviceItem = cameraList.get(position);
                final int cameraId = deviceItem.getDevice().getmCameraId();

                // Offline cameras are rejected with a toast, without any query to the camera.
                if (!deviceItem.isOnline()) {
                    ToastUtils.showLong(
                            BuyCloudListActivity.this,
                            R.string.camera_is_not_online);
                } else {
                    // The firmware version is requested asynchronously; passing 4 and the reported
                    // version to isFirmwareSupported decides whether the purchase page may open.
                    xmSystem.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener() {
                        public void handleVersion(String versionInfo) {
                            if (!FirmwareVersionChecker.isFirmwareSupported(4, versionInfo)) {
                                ToastUtils.showLong(BuyCloudListActivity.this, R.string.this_device_does_not_support_this_feature);
                            } else {
                                // Recorded only when the purchase page is actually started, so
                                // onActivityResult refreshes the camera that was bought for.
                                selectedCameraId = cameraId;
                                Intent intent = new Intent(BuyCloudListActivity.this,
                                        ActivityCloudStoragePurchase.class);
                                intent.putExtra("device_camera_id", cameraId);
                                intent.putExtra("sp_key_cloud_sign", 0);
                                // Request code 100 is the value onActivityResult checks for.
                                startActivityForResult(intent, 100);
                                applyEnterAnim();
                            }
                        }

                        @Override
                        public void onSuc(Object obj) {
                            handleVersion((String) obj);
                        }

                        @Override
                        public void onErr(XmErrInfo err) {
                            // Every error from the version query is shown as a connection timeout.
                            ToastUtils.showLong(BuyCloudListActivity.this, R.string.connect_timeout);
                        }
                    });
                }

            }
        });

        checkEmptyList();
    }

    private void checkEmptyList() {
        // An empty list only produces a toast; the activity stays open on the empty list.
        if (cameraList.size() == 0) {
            ToastUtils.showLong(this, R.string.no_camera);
        }
    }

    /**
     * Refreshes cloud info from the server for a nonzero camera id. A nonzero provider id
     * continues the chain to fetchCloudOrder, while provider 0 and errors end it silently.
     */
    private void refreshCloudInfo(final int cameraId) {
        if (cameraId != 0) {
            xmSystem.xmGetInfoManager(cameraId).xmUpdateCloudInfoFromServer(new OnXmListener() {
                public void handleOrderInfo(XmCloudeOrderInfo orderInfo) {
                    if (orderInfo.getCloud_provider_id() != 0) {
                        fetchCloudOrder(cameraId);
                    }
                }

                @Override
                public void onSuc(Object obj) {
                    handleOrderInfo((XmCloudeOrderInfo) obj);
                }

                @Override
                public void onErr(XmErrInfo err) {

                }
            });
        }
    }

    private void fetchCloudOrder(final int cameraId) {
        xmSystem.xmGetInfoManager(cameraId).xmGetCloudOrderIndo(new OnXmListener() {
            public void handleOrderInfo(XmCloudeOrderInfo orderInfo) {
                // With a provider id the chain goes straight to the first-buy check; without one,
                // createCloudOrder runs first.
                if (orderInfo.getCloud_provider_id() != 0) {
                    checkFirstBuyToday(cameraId);
                } else {
                    createCloudOrder(cameraId);
                }
            }

            @Override
            public void onSuc(Object obj) {
                handleOrderInfo((XmCloudeOrderInfo) obj);
            }

            @Override
            public void onErr(XmErrInfo err) {

            }
        });
    }

    private void createCloudOrder(final int cameraId) {
        // On success, checkFirstBuyToday always follows, whatever order info comes back; errors
        // end the chain.
        xmSystem.xmGetInfoManager(cameraId).xmMakeSeverPublishOrderToIPC(new OnXmListener() {
            public void handleOrderInfo(XmCloudeOrderInfo orderInfo) {
                checkFirstBuyToday(cameraId);
            }

            @Override
            public void onSuc(Object obj) {
                handleOrderInfo((XmCloudeOrderInfo) obj);
            }

            @Override
            public void onErr(XmErrInfo err) {

            }
        });
    }

    private void checkFirstBuyToday(final int cameraId) {
        if (cameraId != 0) {
            // The preference key joins the user id and camera id, e.g. user 7 and camera 12 give
            // "is_buy_first_7_12". Only when that flag is false is xmCheckIsBuyCloudToday called.
            boolean buyFirst = VersionPrefs.getBoolean("is_buy_first_" + DeviceManager.getInstance().xmGetCurAccount().getmUserId() + "_" + cameraId);

            if (buyFirst == false) {
                Logger2.info("AAAAAEEEEE", "checkIsBuyCloudToday=====is_buy_first_" + DeviceManager.getInstance()
                        .xmGetCurAccount()
                        .getmUserId() + "_" + cameraId);

                xmSystem.xmGetInfoManager(cameraId).xmCheckIsBuyCloudToday(0x64);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored. Any return from request 100 after a camera was selected
        // triggers the refresh chain for that camera.
        if (requestCode == 100 && selectedCameraId != 0) {
            refreshCloudInfo(selectedCameraId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_cloud_list);

        registerAlarmReceiver();
        cancelLoading();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

}
