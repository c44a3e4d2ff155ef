/*
 * Lets the user choose how a camera is mounted and writes that choice to the device as an angle of
 * 0, 90, 180 or 270. onCreate reads the camera id and device param from the Intent, creates
 * ActivityHandler and then calls registerAlarmReceiver. That method shows or hides the option rows
 * by device type and feature checks, fetching the firmware version first for types 1 and 3. It
 * then reads the current install state and hands the angle to the handler, which marks the
 * matching row. Row clicks move a single check mark, and the done button (cancelLoading) turns the
 * marked row into an angle, writes it, broadcasts "com.installset" and, on success, returns the
 * angle as the activity result and closes.
 */
package com.pelrelio.activity.device;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.myview.AutoFitTextView;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmFeatureAction;
import com.nordaren.core.model.XmInstallState;
import com.nordaren.core.settings.FirmwareVersionChecker;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.log.Logger2;

import java.lang.ref.WeakReference;

/**
 * 设置摄像机安装方式，挂件还是墙面
 */
public class DeviceViewSettingActivity extends BaseActivity implements View.OnClickListener,ErrorCallback {

    /**
     * Kept as a field so the toast inside the anonymous OnXmSimpleListener in cancelLoading gets
     * the activity, since "this" there would be the listener.
     */
    private Context activityContext = this;
    /**
     * What code 0 carries is the angle read from the device, used to preselect a row; code 1
     * carries the angle just written and ends the screen with a result.
     */
    private static final int FLAG_MSG_INSTALL_STATE = 0;
    private static final int FLAG_MSG_UPDATE_VIEW = 1;

    /**
     * Check-mark images, one per row. onClick leaves exactly one of these five visible, and
     * cancelLoading reads which one is visible to pick the angle.
     */
    private ImageView wallImage, topImage, bottomImage,straightImage,reverseImage;
    private RelativeLayout wallLayout, topLayout, bottomLayout,cardStraightLayout,cardReverseLayout;
    private TextView topText, bottomText,wallText;
    private AutoFitTextView nextButton;

    /**
     * Read from the "device_camera_id" extra, defaulting to 0; every xmSystem lookup in this class
     * is keyed by it.
     */
    private int cameraId;
    private ActivityHandler handler;
    private String devParam;
    /**
     * Stays empty until a version reply arrives, which only types 1 and 3 request; the handler
     * tests it for emptiness before trusting it.
     */
    private String firmwareVersion = "";

    /**
     * Builds the whole screen. cameraId, devParam and handler must already be set, because the
     * device callbacks below post to handler and read devParam.
     */
    private void registerAlarmReceiver() {
        setBarTitle(R.string.perspective);

        nextButton = (AutoFitTextView)findViewById(R.id.btn_common_title_next);
        nextButton.setText(R.string.done);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setOnClickListener(this);

        topImage = (ImageView) findViewById(R.id.iv_top);
        wallImage = (ImageView) findViewById(R.id.iv_wall);
        bottomImage = (ImageView) findViewById(R.id.iv_bottom);
        reverseImage = (ImageView) findViewById(R.id.iv_wall_reverse);
        straightImage = (ImageView) findViewById(R.id.iv_wall_straight);


        wallLayout = (RelativeLayout) findViewById(R.id.lay_wall);
        topLayout = (RelativeLayout) findViewById(R.id.lay_top);
        bottomLayout = (RelativeLayout) findViewById(R.id.lay_bottom);
        cardStraightLayout = (RelativeLayout) findViewById(R.id.lay_card_straight);
        cardReverseLayout = (RelativeLayout) findViewById(R.id.lay_card_reverse);

        topText = (TextView) findViewById(R.id.tv_top);
        bottomText = (TextView) findViewById(R.id.tv_bottom);
        wallText = (TextView) findViewById(R.id.tv_wall);

        Logger2.info("DeviceViewSettingActivity", "pelrelioSystem.xmFindDevice(cameraid).getmDevType:" + xmSystem.xmFindDevice(cameraId).getmDevType());
        // Type -1 gets a fixed set of rows: straight, reverse, top and bottom, with wall hidden.
        // No version request and no feature checks apply to it, since both sit in the else branch.
        if(xmSystem.xmFindDevice(cameraId).getmDevType() == -1){
            //下面是进行壁装和挂装的模式才这样处理
            wallLayout.setVisibility(View.GONE);
            cardStraightLayout.setVisibility(View.VISIBLE);
            ((FrameLayout) findViewById(R.id.seperate_card_straight)).setVisibility(View.VISIBLE);
            cardReverseLayout.setVisibility(View.VISIBLE);
            ((FrameLayout) findViewById(R.id.seperate_card_reverse)).setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            TextView textStraight = (TextView) findViewById(R.id.tv_card_straight);
            TextView textReverse = (TextView) findViewById(R.id.tv_wall_reverse);
        }else {
            // Type 2 reuses the top and bottom rows under other labels; cancelLoading and the
            // handler swap 90 and 270 for this type to match.
            if(xmSystem.xmFindDevice(cameraId).getmDevType() == 2){
                topText.setText(R.string.wall_straight);
                bottomText.setText(R.string.wall_reverse);
            }

            // Type 1 hides the wall row and its separator at once, and only shows the card rows
            // once the firmware version is known. The non-cancellable loading indicator blocks the
            // screen meanwhile.
            if(xmSystem.xmFindDevice(cameraId).getmDevType() == 1){
                showLoadingWithoutCancel();
                wallLayout.setVisibility(View.GONE);
                ((FrameLayout) findViewById(R.id.seperate)).setVisibility(View.GONE);
                xmSystem.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener() {
                    @Override
                    public void onSuc(Object result) {
                        handleVersion((String) result);
                    }
                    private void handleVersion(String version){
                        firmwareVersion = version;

                        hideLoading();
                        Logger2.info("AAAAA", ":"+xmSystem.xmFindDevice(cameraId).getmDevType()+","+devParam+","+version);
                        // Both card rows appear only when the version passes
                        // FirmwareVersionChecker with argument 3 and devParam does not contain
                        // "XD". Otherwise only the straight row is shown, relabelled as wall, so
                        // only angle 0 is offered by it.
                        if(FirmwareVersionChecker.isFirmwareSupported(3,version) && devParam.indexOf("XD") == -1) {
                            // View changes go through handler.post, so they run on the thread that
                            // created the handler, which is the main thread because it is built in
                            // onCreate.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    cardReverseLayout.setVisibility(View.VISIBLE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_reverse)).setVisibility(View.VISIBLE);
                                    cardStraightLayout.setVisibility(View.VISIBLE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_straight)).setVisibility(View.VISIBLE);
                                }
                            });
                        }else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ((TextView) findViewById(R.id.tv_card_straight)).setText(R.string.wall);
                                    cardStraightLayout.setVisibility(View.VISIBLE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_straight)).setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }

                    @Override
                    public void onErr(XmErrInfo xmErr) {
                        hideLoading();
                        ToastUtils.showLong(DeviceViewSettingActivity.this, R.string.connect_timeout);
                        finish();
                        applyExitAnim();
                    }
                });
            }

            // Type 3 follows the same pattern as type 1 but has no devParam test, and its else
            // branch also hides the reverse row and separator explicitly.
            if(xmSystem.xmFindDevice(cameraId).getmDevType() == 3){
                showLoadingWithoutCancel();
                xmSystem.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener() {
                    @Override
                    public void onSuc(Object result) {
                        handleVersion((String) result);
                    }
                    private void handleVersion(String version){
                        hideLoading();
                        firmwareVersion = version;
                        // Example: a supported version shows straight and reverse, which map to 0
                        // and 180. An unsupported one shows only the straight row, relabelled
                        // wall, so 0 is the only angle left.
                        if(FirmwareVersionChecker.isFirmwareSupported(3,version)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    wallLayout.setVisibility(View.GONE);
                                    ((FrameLayout) findViewById(R.id.seperate)).setVisibility(View.GONE);
                                    cardStraightLayout.setVisibility(View.VISIBLE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_straight)).setVisibility(View.VISIBLE);
                                    cardReverseLayout.setVisibility(View.VISIBLE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_reverse)).setVisibility(View.VISIBLE);
                                }
                            });
                        }else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    wallLayout.setVisibility(View.GONE);
                                    ((FrameLayout) findViewById(R.id.seperate)).setVisibility(View.GONE);
                                    ((TextView) findViewById(R.id.tv_card_straight)).setText(R.string.wall);
                                    cardStraightLayout.setVisibility(View.VISIBLE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_straight)).setVisibility(View.VISIBLE);
                                    cardReverseLayout.setVisibility(View.GONE);
                                    ((FrameLayout) findViewById(R.id.seperate_card_reverse)).setVisibility(View.GONE);

                                }
                            });
                        }
                    }

                    @Override
                    public void onErr(XmErrInfo xmErr) {
                        hideLoading();
                        ToastUtils.showLong(DeviceViewSettingActivity.this, R.string.connect_timeout);
                        finish();
                        applyExitAnim();
                    }
                });

            }

            // 不同机型是否可以选择装载模式，不是所有设备都统一的
            if(!xmSystem.xmCheckFeature(XmFeatureAction.Feature_perspectLookup, cameraId)){
                // The feature checks run right after the version requests are issued, before any
                // posted runnable. They only hide the top, bottom and wall rows, which those
                // runnables never show again, so these hides persist.
                Logger2.debug("CheckFeatureSys", "perspectLookup:"+XmFeatureAction.Feature_perspectLookup);
                // Hiding the bottom row also hides the separator "seperate", which type 1 and type
                // 3 may already hide.
                bottomLayout.setVisibility(View.GONE);
                //不仰视的情况下，三个去掉两个
                ((FrameLayout) findViewById(R.id.seperate)).setVisibility(View.GONE);
            }
            if(!xmSystem.xmCheckFeature(XmFeatureAction.Feature_perspectOverlooking, cameraId)){
                Logger2.debug("CheckFeatureSys", "perspectOverlooking:"+XmFeatureAction.Feature_perspectOverlooking);
                topLayout.setVisibility(View.GONE);

            }
            if(!xmSystem.xmCheckFeature(XmFeatureAction.Feature_perspectSidelook, cameraId)){
                // Without the side-look feature the wall row is hidden, so it cannot be selected
                // or saved as angle 0 through it.
                Logger2.debug("CheckFeatureSys", "Sidelook:"+XmFeatureAction.Feature_perspectSidelook);
                wallLayout.setVisibility(View.GONE);
            }
        }


        // The done button was bound directly earlier; these bind the five option rows and the back
        // button to onClick.
        findAndBindClick(R.id.lay_wall);
        findAndBindClick(R.id.lay_top);
        findAndBindClick(R.id.lay_bottom);
        findAndBindClick(R.id.btn_bar_back);
        findAndBindClick(R.id.lay_card_straight);
        findAndBindClick(R.id.lay_card_reverse);

        // This request runs alongside the version request for types 1 and 3, and the order of
        // their replies is not fixed by this code.
        showLoadingWithoutCancel();
        xmSystem.xmGetInfoManager(cameraId).xmGetInstallState(new OnXmListener() {
            @Override
            public void onSuc(Object result) {
                handleInstallState((XmInstallState) result);
            }
            private void handleInstallState(XmInstallState installState) {
                hideLoading();

                // The angle travels in a message so the check mark is set on the handler's thread,
                // not in the callback.
                Message msg = handler.obtainMessage(FLAG_MSG_INSTALL_STATE);
                msg.obj = installState.getmAngle();
                handler.sendMessage(msg);
            }
            @Override
            public void onErr(XmErrInfo xmErr) {
                // On a read error no row is preselected; handleError returns false here, so
                // nothing else reacts beyond hiding the loading indicator.
                handleError(xmErr.errId, xmErr.errCode);
                hideLoading();
            }
        });
    }

    @Override
    public boolean handleError(int errId, int errCode) {
        return false;
    }

    /**
     * Turns the visible mark into an angle and writes it to the device. It checks the marks in a
     * fixed order: wall, top, bottom, straight, reverse. Example: type 2 with the top mark gives
     * 270, while type 0 with the top mark gives 90; the reverse mark always gives 180.
     */
    private void cancelLoading() {
        int type = 0;
        if (wallImage.getVisibility() == View.VISIBLE) {
            type = 0;
        } else if (topImage.getVisibility() == View.VISIBLE) {
            if(xmSystem.xmFindDevice(cameraId).getmDevType() == 2){//正置，做反置
                type = 270;
            }else{//其他的都做正置
                type = 90;
            }
        } else if (bottomImage.getVisibility() == View.VISIBLE) {
            if(xmSystem.xmFindDevice(cameraId).getmDevType() == 2){//反置，做正置
                type = 90;
            }else {
                type = 270;
            }
        }else if(straightImage.getVisibility() == View.VISIBLE) {
            type = 0;
        }else if(reverseImage.getVisibility() == View.VISIBLE) {
            type = 180;
        } else {
            // No mark is visible, so there is nothing to save; the screen closes with
            // RESULT_CANCELED and sends no broadcast.
            setResult(Activity.RESULT_CANCELED);
            finish();
            applyExitAnim();
            return;
        }
        // onSuc reads the same object's angle back, so the result matches exactly what was sent.
        final XmInstallState installState = new XmInstallState(type);
        xmSystem.xmGetInfoManager(cameraId).xmSetInstallState(new OnXmSimpleListener() {
            @Override
            public void onSuc() {
                Message msg = handler.obtainMessage(FLAG_MSG_UPDATE_VIEW);
                msg.obj = installState.getmAngle();
                handler.sendMessage(msg);
            }

            @Override
            public void onErr(XmErrInfo xmErr) {
                // Because handleError returns false, every write failure shows this toast, and the
                // screen stays open so the user can try again.
                if (!handleError(xmErr.errId, xmErr.errCode))
                    ToastUtils.showShort(activityContext, R.string.operate_err);
            }
        }, installState);

        // The broadcast is sent as soon as the write is issued, without waiting for its reply, so
        // it goes out even if the write later fails.
        Intent intent = new Intent("com.installset");
        sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        // Each row case sets its own mark VISIBLE and the other four INVISIBLE, which keeps the
        // one-mark rule cancelLoading depends on.
        switch (v.getId()) {
            case R.id.lay_wall:
                wallImage.setVisibility(View.VISIBLE);
                topImage.setVisibility(View.INVISIBLE);
                bottomImage.setVisibility(View.INVISIBLE);
                straightImage.setVisibility(View.INVISIBLE);
                reverseImage.setVisibility(View.INVISIBLE);
                break;
            case R.id.lay_card_straight:
                wallImage.setVisibility(View.INVISIBLE);
                straightImage.setVisibility(View.VISIBLE);
                reverseImage.setVisibility(View.INVISIBLE);
                topImage.setVisibility(View.INVISIBLE);
                bottomImage.setVisibility(View.INVISIBLE);
                break;
            case R.id.lay_card_reverse:
                wallImage.setVisibility(View.INVISIBLE);
                reverseImage.setVisibility(View.VISIBLE);
                straightImage.setVisibility(View.INVISIBLE);
                topImage.setVisibility(View.INVISIBLE);
                bottomImage.setVisibility(View.INVISIBLE);
                break;
            case R.id.lay_top:
                topImage.setVisibility(View.VISIBLE);
                wallImage.setVisibility(View.INVISIBLE);
                bottomImage.setVisibility(View.INVISIBLE);
                straightImage.setVisibility(View.INVISIBLE);
                reverseImage.setVisibility(View.INVISIBLE);
                break;
            case R.id.lay_bottom:
                wallImage.setVisibility(View.INVISIBLE);
                topImage.setVisibility(View.INVISIBLE);
                bottomImage.setVisibility(View.VISIBLE);
                straightImage.setVisibility(View.INVISIBLE);
                reverseImage.setVisibility(View.INVISIBLE);
                break;
            case R.id.btn_bar_back:
                // Back closes without calling setResult, so the caller gets Android's default
                // RESULT_CANCELED.
                finish();
                applyExitAnim();
                break;
            case R.id.btn_common_title_next:
                cancelLoading();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_view_setting);
        // Without a current account the screen closes before reading extras or contacting the
        // device.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        cameraId = this.getIntent().getIntExtra("device_camera_id", 0);
        devParam = this.getIntent().getStringExtra("device_param");

        Logger2.info("DeviceViewSettingActivity", "mDevPara:"+ devParam);

        // Must exist before registerAlarmReceiver, whose callbacks post runnables and messages to
        // it.
        handler = new ActivityHandler(this);

        registerAlarmReceiver();
    }

    /**
     * A static class with a weak reference, so queued messages and runnables do not keep a
     * finished activity alive.
     */
    private static class ActivityHandler extends Handler{
        WeakReference<DeviceViewSettingActivity> activityRef;

        ActivityHandler(DeviceViewSettingActivity activity){
            activityRef = new WeakReference<DeviceViewSettingActivity>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Drops messages once the activity is gone; handleMessage calls activityRef.get()
            // repeatedly without null checks and depends on this guard.
            if(activityRef.get() == null)
                return;

            super.dispatchMessage(msg);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case FLAG_MSG_INSTALL_STATE:
                    // Maps the angle read from the device to a mark for each device type. Type 1
                    // has no default case, so an angle other than 0, 90, 180 or 270 leaves the
                    // marks as they were.
                    if(activityRef.get().xmSystem.xmFindDevice(activityRef.get().cameraId).getmDevType() == 1) {
                        //因特殊机型数值为：0，90，180，270
                        switch ((Integer) msg.obj) {
                            case 0:
                                activityRef.get().straightImage.setVisibility(View.VISIBLE);
                                break;
                            case 90:
                                activityRef.get().topImage.setVisibility(View.VISIBLE);
                                break;
                            case 180:
                                activityRef.get().reverseImage.setVisibility(View.VISIBLE);
                                break;
                            case 270:
                                activityRef.get().bottomImage.setVisibility(View.VISIBLE);
                                break;
                        }
                    }else if(activityRef.get().xmSystem.xmFindDevice(activityRef.get().cameraId).getmDevType() == 3) {
                        // For type 3 with a known but unsupported version, only the straight mark
                        // is set, whatever the angle. If the version reply has not arrived yet,
                        // firmwareVersion is still empty and the angle switch below decides
                        // instead.
                        if(StringUtil.isNotEmpty(activityRef.get().firmwareVersion)
                                && !FirmwareVersionChecker.isFirmwareSupported(3, activityRef.get().firmwareVersion)){
                            activityRef.get().straightImage.setVisibility(View.VISIBLE);
                            return;
                        }
                        //主要的机型数值为：0，180
                        switch ((Integer) msg.obj) {
                            case 0:
                                activityRef.get().straightImage.setVisibility(View.VISIBLE);
                                break;
                            case 180:
                                activityRef.get().reverseImage.setVisibility(View.VISIBLE);
                                break;
                            default:
                                activityRef.get().straightImage.setVisibility(View.VISIBLE);
                                break;
                        }
                    }else if(activityRef.get().xmSystem.xmFindDevice(activityRef.get().cameraId).getmDevType() == 2) {
                        // Type 2 reverses cancelLoading's mapping: 90 marks bottom and 270 marks
                        // top, and anything else marks top. Example: saving with the bottom mark
                        // writes 90, and reading 90 back marks bottom again.
                        switch ((Integer) msg.obj) {
                            case 90:
                                activityRef.get().bottomImage.setVisibility(View.VISIBLE);
                                break;
                            case 270:
                                activityRef.get().topImage.setVisibility(View.VISIBLE);
                                break;
                            default:
                                activityRef.get().topImage.setVisibility(View.VISIBLE);
                                break;
                        }

                    }else if(activityRef.get().xmSystem.xmFindDevice(activityRef.get().cameraId).getmDevType() == 0) {
                        // Type 0: 0 marks wall, 90 marks top, 270 marks bottom, and any other
                        // angle falls back to wall.
                        switch ((Integer) msg.obj) {
                            case 0:
                                activityRef.get().wallImage.setVisibility(View.VISIBLE);
                                break;
                            case 90:
                                activityRef.get().topImage.setVisibility(View.VISIBLE);
                                break;
                            case 270:
                                activityRef.get().bottomImage.setVisibility(View.VISIBLE);
                                break;
                            default:
                                activityRef.get().wallImage.setVisibility(View.VISIBLE);
                                break;
                        }
                    }else if(activityRef.get().xmSystem.xmFindDevice(activityRef.get().cameraId).getmDevType() == -1){
                        //需要经过特殊处理的的机型数值为：0，90，180，270
                        switch ((Integer) msg.obj){
                            case 0:
                                activityRef.get().straightImage.setVisibility(View.VISIBLE);
                                break;
                            case 90:
                                activityRef.get().topImage.setVisibility(View.VISIBLE);
                                break;
                            case 180:
                                activityRef.get().reverseImage.setVisibility(View.VISIBLE);
                                break;
                            case 270:
                                activityRef.get().bottomImage.setVisibility(View.VISIBLE);
                                break;
                            default:
                                activityRef.get().straightImage.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                    break;
                case FLAG_MSG_UPDATE_VIEW:
                    // The class on the Intent is never started; the Intent only carries the
                    // "DATA_RESULT_VIEW" angle back through setResult with result code 1.
                    Intent data = new Intent(activityRef.get(), DeviceSettingActivity.class);
                    data.putExtra("DATA_RESULT_VIEW", (int)msg.obj);
                    activityRef.get().setResult(1, data);
                    activityRef.get().finish();
                    activityRef.get().applyExitAnim();
                    break;
            }
        }
    }
}
