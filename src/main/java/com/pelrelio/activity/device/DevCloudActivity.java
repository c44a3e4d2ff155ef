/*
 * Shows the cloud storage state for the camera whose id comes in the "device_camera_id" extra, and
 * lets the user turn cloud recording on or off, open cloud playback, buy or view orders and read
 * the terms. When the camera is online, queryCloudOrder asks the info manager first and falls back
 * to queryPublishOrder, which refreshes from the server and then pushes the order to the device;
 * when it is offline, cancelLoading refreshes from the server only. Each path ends in
 * sendStateMessage, after which CloudStateHandler fills the views and enables or disables the
 * switch and the playback row. A non-zero cloud provider id is treated throughout as an existing
 * order.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.pelrelio.R;
import com.pelrelio.activity.login.AgreementTextActivity;
import com.pelrelio.activity.more.ActivityCloudStoragePurchase;
import com.pelrelio.activity.play.CloudPlayBackActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.model.CameraItem;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.image.ImageLoader;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.myutil.permission.PermissionCallback;
import com.pelrelio.myutil.permission.PermissionHelper;
import com.pelrelio.widget.img.RoundImgView;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmInfoCacheState;
import com.nordaren.core.settings.VersionPrefs;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.handler.WeakHandler;
import com.nordaren.utils.log.Logger2;

import java.io.File;

public class DevCloudActivity extends BaseActivity implements ErrorCallback, PermissionCallback {
    @ViewInject(R.id.dev_img)
    private FrameLayout devImgContainer;
    @ViewInject(R.id.tv_name)
    private TextView nameText;
    @ViewInject(R.id.tv_content)
    private TextView contentText;
    @ViewInject(R.id.tv_buy)
    private TextView buyText;

    @ViewInject(R.id.cloud_switch)
    private PwSwitch cloudSwitch;
    @ViewInject(R.id.cloud_zone_state)
    private TextView zoneStateText;
    @ViewInject(R.id.rev_gotoPlayback)
    private RelativeLayout gotoPlaybackLayout;

    /**
     * Read from the "device_camera_id" extra with default 0; used for every info manager lookup
     * and forwarded to the playback and purchase screens.
     */
    private int cameraId;
    private DeviceMonitor deviceMonitor;
    private CameraItem cameraInfo;
    private IXmInfoManager infoManager;
    private CloudStateHandler stateHandler;
    /**
     * Set true by the MSG_HAS_ORDER case and false by the MSG_NEED_QUERY_ORDER_FROM_SERVER case of
     * CloudStateHandler.
     */
    private boolean hasCloudOrder = false;

    private int loadingCount2 = 0;

    // Sets up the views, the cloud switch and loads the current cloud state
    private void registerAlarmReceiver() {
        setBarTitleText(getResources().getString(R.string.cloud_main));

        findAndBindClick(R.id.rev_order_form);
        findAndBindClick(R.id.btn_bar_back);
        findAndBindClick(R.id.rev_gotoPlayback);
        findAndBindClick(R.id.rev_buy);
        findAndBindClick(R.id.rev_introduce);

        // A non-empty path whose file does not exist adds nothing, leaving the image container
        // empty; only an empty path gets the default icon, tinted with the primary colour through
        // SRC_IN.
        if (!TextUtils.isEmpty(cameraInfo.getThumbnailPath())) {
            File file = new File(cameraInfo.getThumbnailPath());
            RoundImgView cover = new RoundImgView(this);
            if (file.exists()) {
                ImageLoader.with(this)
                        .load(file)
                        .into(cover);

                devImgContainer.addView(cover);
            }
        } else {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.camera_online_default);
            imageView.setColorFilter(getResources().getColor(R.color.color_primary), PorterDuff.Mode.SRC_IN);
            devImgContainer.addView(imageView);
        }

        nameText.setText(cameraInfo.getDevice().getmName());
        cloudSwitch.setIsDrawText(false);
        // Every failing branch calls setState(!enabled) to put the switch back to where it was
        // before the toggle; the new state is sent to the device only when the camera is online
        // and the fetched order info has a non-zero provider id.
        cloudSwitch.setOnStateChangeListener(new PwSwitch.OnStateChangeListener() {
            @Override
            public void onStateChanged(final boolean enabled) {
                //判断设备是否在线
                if (!cameraInfo.isOnline()) {
                    //离线不能够操作
                    cloudSwitch.setState(!enabled);
                    ToastUtils.showShort(DevCloudActivity.this, R.string.camera_is_not_online);
                } else {
                    infoManager.xmGetCloudOrderIndo(new OnXmListener<XmCloudeOrderInfo>() {
                        @Override
                        public void onSuc(XmCloudeOrderInfo data) {
                            // A zero provider id means there is no order, so the toggle is
                            // reverted without any message to the user.
                            if (data.getCloud_provider_id() != 0) {
                                showLoadingWithoutCancel();
                                //已经存在订单信息, 设置云存储的开关
                                if (infoManager != null) {
                                    infoManager.xmSetCloudState(new OnXmSimpleListener() {
                                        @Override
                                        public void onErr(XmErrInfo err) {
                                            hideLoading();
                                            // The qualified super call reaches BaseActivity's
                                            // error handling from inside the anonymous listener,
                                            // bypassing this class's own handleError, which
                                            // returns false.
                                            DevCloudActivity.super.handleError(err.errId, err.errCode);
                                            cloudSwitch.setState(!enabled);
                                        }

                                        @Override
                                        public void onSuc() {
                                            // After a successful change the cached order is marked
                                            // stale so the next read picks up the new enable
                                            // state.
                                            infoManager.xmResetCacheState(XmInfoCacheState.CloudOrder);
                                            hideLoading();
                                        }
                                    }, enabled);
                                } else {
                                    //没有获取到信息管理器， 恢复原来的状态
                                    cloudSwitch.setState(!enabled);
                                    ToastUtils.showShort(DevCloudActivity.this, R.string.cloud_tip_not_have);
                                }
                            } else {
                                cloudSwitch.setState(!enabled);
                            }
                        }

                        @Override
                        public void onErr(XmErrInfo err) {
                            cloudSwitch.setState(!enabled);
                            DevCloudActivity.super.handleError(err.errId, err.errCode);
                        }
                    });
                }
            }
        });
        //判断IPC是否在线
        if (cameraInfo.isOnline()) {
            // Marks the cached order as stale before queryCloudOrder reads it.
            infoManager.xmResetCacheState(XmInfoCacheState.CloudOrder);
            //获取设备云存储的状态
            queryCloudOrder();
        } else {
            // Offline cameras skip the device query and take the server-only refresh in
            // cancelLoading.
            cancelLoading();
        }
    }

    private void sendStateMessage(int state, Object data) {
        // The message is handled by stateHandler, so stateHandler must exist before any query
        // starts; onCreate creates it before calling the setup method.
        Message message = stateHandler.obtainMessage();
        message.what = state;
        message.obj = data;
        message.sendToTarget();
    }

    /**
     * data is an end time in seconds, multiplied by 1000 where milliseconds are needed.
     */
    private void showExpireTime(long data) {
        Time time = new Time();
        time.set(data * 1000);
        long nowTime = System.currentTimeMillis();
        // Nothing is updated once the end time has passed, so both texts keep whatever they showed
        // before.
        if (nowTime / 1000 <= data) {
            //显示配置的云存储日期
            buyText.setText(getString(R.string.cloud_term_of_validity) + TimeUtils.formatDateTime(data * 1000));
            //显示剩余日期
            long leftTime = data - (nowTime / 1000);
            long dayTime = 24 * 60 * 60;
            // Example: 200000 seconds left gives day = 200000 / 86400 = 2 and hour = (200000 /
            // 3600) % 24 = 55 % 24 = 7, the hours beyond whole days.
            long day = leftTime / dayTime;
            long hourTime = 60 * 60;
            long hour = (leftTime / hourTime) % 24;
            contentText.setText(String.format(getString(R.string.cloud_limit_time), day, hour));
        }
    }

    // Refreshes the cloud order info from the server
    private void cancelLoading() {
        showLoadingWithoutCancel();

        // Looks the info manager up again by cameraId instead of using the infoManager field;
        // loading is hidden on both outcomes before the result is handed on.
        xmSystem.xmGetInfoManager(cameraId).xmUpdateCloudInfoFromServer(new OnXmListener<XmCloudeOrderInfo>() {
            @Override
            public void onSuc(final XmCloudeOrderInfo data) {
                hideLoading();
                if (data.getCloud_provider_id() != 0) {
                    sendStateMessage(CloudStateHandler.MSG_HAS_ORDER, data);
                } else {
                    sendStateMessage(CloudStateHandler.MSG_NEED_QUERY_ORDER_FROM_SERVER, data);
                }
            }

            @Override
            public void onErr(XmErrInfo err) {
                hideLoading();
                DevCloudActivity.super.handleError(err.errId, err.errCode);
            }
        });

    }

    //查询云订单信息
    private void queryCloudOrder() {
        //显示loading Dialog
        showLoadingWithoutCancel();

        if (infoManager != null) {
            infoManager.xmGetCloudOrderIndo(new OnXmListener<XmCloudeOrderInfo>() {
                @Override
                public void onSuc(XmCloudeOrderInfo data) {
                    AppLog.log("===DevCloudActivityAAAAA=== xmGetCloudOrderIndo suc");
                    Log.e("xmGetCloudOrderIndo", "onSuc:providerid " +
                            data.getCloud_provider_id() + "cloundenalbe "
                            + data.getCloud_enable_state() + "start time" + data.getOrder_start_time());
                    // On the zero-provider path loading stays visible, because queryPublishOrder
                    // hides it when it finishes.
                    if (data.getCloud_provider_id() != 0) {
                        hideLoading();
                        sendStateMessage(CloudStateHandler.MSG_HAS_ORDER, data);
                    } else {
                        queryPublishOrder();
                    }
                }

                @Override
                public void onErr(XmErrInfo err) {
                    hideLoading();
                    DevCloudActivity.super.handleError(err.errId, err.errCode);
                    Logger2.debug("AAAAA", "xmGetCloudOrderIndo:" + err.errCode);
                    AppLog.log("===DevCloudActivityAAAAA=== xmGetCloudOrderIndo err:{}", err.errCode);
                }
            });
        }
    }

    private void queryPublishOrder() {
        // Two steps: refresh the order from the server, then, if it has a provider id, publish it
        // to the camera; the state shown comes from the second step's data.
        xmSystem.xmGetInfoManager(cameraId).xmUpdateCloudInfoFromServer(new OnXmListener<XmCloudeOrderInfo>() {
            @Override
            public void onSuc(XmCloudeOrderInfo data) {
                AppLog.log("===DevCloudActivityAAAAA=== xmUpdateCloudInfoFromServer suc");
                if (data.getCloud_provider_id() != 0) {
                    //通知设备更新状态
                    xmSystem.xmGetInfoManager(cameraId).xmMakeSeverPublishOrderToIPC(new OnXmListener<XmCloudeOrderInfo>() {
                        @Override
                        public void onSuc(final XmCloudeOrderInfo data) {
                            AppLog.log("===DevCloudActivityAAAAA=== xmMakeSeverPublishOrderToIPC suc");
                            if (data.getCloud_provider_id() != 0) {
                                // The publish success branches post to handler before sending the
                                // state message, while the error branches send it directly; either
                                // way stateHandler handles it.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        sendStateMessage(CloudStateHandler.MSG_HAS_ORDER, data);
                                    }
                                });
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideLoading();
                                        sendStateMessage(CloudStateHandler.MSG_NEED_QUERY_ORDER_FROM_SERVER, data);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onErr(XmErrInfo err) {
                            Logger2.debug("AAAAA", "xmMakeSeverPublishOrderToIPC:" + err.errCode);
                            hideLoading();
                            // A failed publish is shown as no order; null is passed because the
                            // no-order case never reads msg.obj.
                            sendStateMessage(CloudStateHandler.MSG_NEED_QUERY_ORDER_FROM_SERVER, null);
                            AppLog.log("===DevCloudActivityAAAAA=== xmMakeSeverPublishOrderToIPC err:{}", err.errCode);
                        }
                    });
                } else {
                    //不存在云订单
                    hideLoading();
                    sendStateMessage(CloudStateHandler.MSG_NEED_QUERY_ORDER_FROM_SERVER, null);
                }
            }

            @Override
            public void onErr(XmErrInfo err) {
                Logger2.debug("AAAAA", "xmUpdateCloudInfoFromServer:" + err.errCode);
                hideLoading();
                // A failed server refresh both marks the screen as having no order and reports the
                // error through the base class.
                sendStateMessage(CloudStateHandler.MSG_NEED_QUERY_ORDER_FROM_SERVER, null);
                DevCloudActivity.super.handleError(err.errId, err.errCode);
                AppLog.log("===DevCloudActivityAAAAA=== xmUpdateCloudInfoFromServer err:{}", err.errCode);
            }
        });
    }

    private void gotoPlayback() {
        // Without storage permission the request uses code 109, and onPermissionResult calls this
        // method again once it is granted, so playback opens only with the permission.
        if (!PermissionHelper.hasPermission(this, PermissionHelper.PermissionType.Storage)) {
            requestPermission(this, PermissionHelper.PermissionType.Storage, 109);
        } else {
            Intent intent = new Intent(DevCloudActivity.this, CloudPlayBackActivity.class);
            intent.putExtra("ID", this.cameraId);
            // "playid" is passed through from this screen's own intent, default 0.
            intent.putExtra("playid",getIntent().getIntExtra("playid",0));
            intent.putExtra("NeedPlayCloud", true);
            intent.putExtra("CloudPlayBackActivity", true);
            startActivity(intent);

            applyEnterAnim();
        }
    }

    private void checkBuyFirstToday() {
        Logger2.debug("AAAAA", "checkIsBuyCloudToday=====is_buy_first_" + DeviceManager.getInstance().xmGetCurAccount().getmUserId() + "_" + cameraId + ",===" + VersionPrefs.getBoolean("is_buy_first_" + cameraId));
        // The flag key is "is_buy_first_" + user id + "_" + camera id, for example user 5 and
        // camera 12 give "is_buy_first_5_12"; the check call is made only while that flag is
        // false.
        if (!VersionPrefs.getBoolean("is_buy_first_" + DeviceManager.getInstance().xmGetCurAccount().getmUserId() + "_" + cameraId)) {
            xmSystem.xmGetInfoManager(cameraId).xmCheckIsBuyCloudToday(70);
        }
    }

    @Override
    public void onPermissionResult(boolean success, int code) {
        switch (code) {
            case 109:
                if (success) {
                    gotoPlayback();
                }
                break;
        }
    }

    @Override
    public boolean handleError(int errorId, int errorCode) {
        // Returns false for every error; the listeners in this class reach the base class's
        // handling explicitly through DevCloudActivity.super.handleError instead.
        return false;
    }


    /**
     * As a static nested class it holds no implicit reference to the activity and reaches it
     * through activityRef.
     */
    private static class CloudStateHandler extends WeakHandler<DevCloudActivity> {

        /**
         * The only two what codes sent by sendStateMessage; any other code falls through the
         * switch untouched.
         */
        private static final int MSG_NEED_QUERY_ORDER_FROM_SERVER = 1001;
        private static final int MSG_HAS_ORDER = 1003;


        public CloudStateHandler(DevCloudActivity activity) {
            super(activity);
        }

        @Override
        public void handleMessage(DevCloudActivity activity, Message msg) {
            super.handleMessage(activity, msg);
            switch (msg.what) {
                case MSG_HAS_ORDER: {
                    // msg.obj is non-null order data here, because every MSG_HAS_ORDER send passes
                    // the XmCloudeOrderInfo it received.
                    activityRef.get().hasCloudOrder = true;
                    XmCloudeOrderInfo data = (XmCloudeOrderInfo) msg.obj;
                    // The order end time is cast to long and treated as seconds by showExpireTime.
                    activityRef.get().showExpireTime((long) data.getOrder_end_time());
                    //设置云服务的开关状态
                    activityRef.get().cloudSwitch.setState(data.getCloud_enable_state());
                    activityRef.get().zoneStateText.setText(R.string.cloud_zone_using);
                    // The playback row and the switch are enabled only on this path and disabled
                    // on the no-order path.
                    activityRef.get().gotoPlaybackLayout.setEnabled(true);
                    //激活云存储开关的使能作用
                    activityRef.get().cloudSwitch.setEnabled(true);
                    break;
                }
                case MSG_NEED_QUERY_ORDER_FROM_SERVER: {
                    // This case never reads msg.obj, which is why its senders may pass null; it
                    // also hides the remaining-time text.
                    activityRef.get().hasCloudOrder = false;
                    //不知道是没有订单还是订单需要刷新才可以获取到
                    activityRef.get().contentText.setVisibility(View.GONE);
                    activityRef.get().buyText.setText(R.string.cloud_tip_not_have);
                    activityRef.get().zoneStateText.setText(R.string.cloud_zone_unusing);
                    activityRef.get().gotoPlaybackLayout.setEnabled(false);
                    activityRef.get().cloudSwitch.setEnabled(false);
                    break;
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 is used by both purchase launches in onClick; only result code 1
        // triggers a reload.
        if (requestCode == 100) {
            switch (resultCode) {
                case 1: {
                    //设置云存储状态需要将已经获取的数据状态设置为失效
                    Logger2.info("AAAAAEEEEE", "onActivityResult");
                    // The stale cache is cleared before re-querying so the new order is fetched,
                    // then the purchase-day check runs.
                    infoManager.xmResetCacheState(XmInfoCacheState.CloudOrder);
                    queryCloudOrder();
                    checkBuyFirstToday();
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rev_gotoPlayback: {
                gotoPlayback();
                break;
            }
            case R.id.rev_buy: {

                // rev_buy and rev_order_form open the same purchase screen and differ only in
                // "sp_key_cloud_sign", 0 here and 2 below; both start for result 100 so a returned
                // result code 1 refreshes this screen.
                Intent intent = new Intent(this,
                        ActivityCloudStoragePurchase.class);
                intent.putExtra("device_camera_id", cameraId);
                intent.putExtra("sp_key_cloud_sign", 0);
                startActivityForResult(intent, 100);
                applyEnterAnim();
                break;
            }
            case R.id.rev_order_form: {
                Intent intent = new Intent(this,
                        ActivityCloudStoragePurchase.class);
                intent.putExtra("device_camera_id", cameraId);
                intent.putExtra("sp_key_cloud_sign", 2);
                startActivityForResult(intent, 100);
                applyEnterAnim();
                break;
            }
            case R.id.rev_introduce: {
                Intent intent = new Intent(this,
                        AgreementTextActivity.class);
                intent.putExtra("from_key", "cloudterms");
                startActivity(intent);
                applyEnterAnim();
                break;
            }
            case R.id.btn_bar_back: {
                finish();
                applyExitAnim();
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_cloud);
        // Binds the @ViewInject fields, so it has to run before any of those views is touched.
        ViewUtils.inject(this);
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        deviceMonitor = (DeviceMonitor) MonitorFactory
                .getMonitor("TAG_DEV_MONITOR");
        // A missing monitor or camera closes the screen before infoManager and stateHandler are
        // created, so no query is started.
        if (deviceMonitor == null) {
            finish();
            applyExitAnim();
            return;
        }
        //设备是否为空
        cameraInfo = deviceMonitor.getDeviceByCameraId(cameraId);
        if (cameraInfo == null) {
            finish();
            applyExitAnim();
            return;
        }
        // infoManager and stateHandler are set before the setup call because it may start
        // queryCloudOrder, which uses both.
        infoManager = xmSystem.xmGetInfoManager(cameraId);
        stateHandler = new CloudStateHandler(this);

        registerAlarmReceiver();
    }
}
