/*
 * Shows and edits a camera's sound settings: a video-stream switch, a network-tone switch and
 * three 0–100 volume sliders, plus a microphone row that may be hidden. onCreate finds the views
 * and starts two device queries for the camera id taken from the intent. Their callbacks post
 * messages to SoundHandler, which writes flags (what 0) and volumes (what 1) into the views or
 * hides the microphone row (what 2). Tapping done reads the switches and sliders back into two
 * maps and sends both to the device in one call, then closes without waiting for the reply.
 * videoSwitchOn and netVolumeSwitchOn keep the last states loaded from the device, so a failed
 * save can put the switches back.
 */
package com.pelrelio.activity.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.myutil.VersionUtils;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.switchbtn.PwSwitch;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmVolume;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.core.sysInterface.OnXmVolumeSwitchListener;
import com.nordaren.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DeviceSoundControlActivity extends BaseActivity implements ErrorCallback {
    private PwSwitch videoSwitch;
    private PwSwitch netVolumeSwitch;
    private SeekBar talkSeekBar;
    private SeekBar broadcastSeekBar;
    private SeekBar micSeekBar;

    /**
     * Passed to every xmGetInfoManager call; it is 0 when the intent carries no device_camera_id
     * extra.
     */
    private int cameraId;
    private SoundHandler soundHandler;
    private TextView micTextView;
    private RelativeLayout micRelativeLayout;
    private FrameLayout micFrameLayout;
    /**
     * Written by message 0 from the device's reply, not by user taps, so they stay the baseline
     * that a failed save restores.
     */
    private boolean videoSwitchOn;
    private boolean netVolumeSwitchOn;


    /**
     * Holds the activity only through a WeakReference, so queued messages do not keep a finished
     * activity alive.
     */
    private static class SoundHandler extends Handler{

        WeakReference<DeviceSoundControlActivity> activityRef;

        SoundHandler(DeviceSoundControlActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Skips handleMessage entirely when the referenced activity has already been collected,
         * instead of letting the activityRef.get() calls below run on a null reference.
         */
        @Override
        public void dispatchMessage(Message msg) {
            if (activityRef.get() != null) {
                super.dispatchMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {

            // what 0 carries a TipVolumeType-to-Boolean map, what 1 a VolumeValueType-to-Integer
            // map, and what 2 has no payload.
            switch(msg.what){
                case 0:
                    boolean isNetworkVaule =false;
                    boolean isErrVaule =  false;
                    HashMap<XmVolume.TipVolumeType, Boolean> map = (HashMap<XmVolume.TipVolumeType, Boolean>)msg.obj;
                    Set<XmVolume.TipVolumeType> keys = map.keySet();
                    Iterator<XmVolume.TipVolumeType> iterator = keys.iterator();
                    while(iterator.hasNext()){
                        XmVolume.TipVolumeType key = iterator.next();
                        switch(key){
                            case DingDong:
                                isErrVaule = !map.get(key) ? isErrVaule : true;
                                break;
                            // NetConnect and NetConnectErr feed one flag that only moves from
                            // false to true, so the result is their OR in any iteration order; for
                            // example NetConnect=false and NetConnectErr=true gives true.
                            case NetConnect:
                                isNetworkVaule = map.get(key) ? true :isNetworkVaule;
                                break;
                            case UpgradeStart:
                                isErrVaule = !map.get(key) ? isErrVaule : true;
                                break;
                            // The field is read back from the switch after setState, so the saved
                            // baseline matches what the switch shows.
                            case StreamType:
                                activityRef.get().videoSwitch.setState(map.get(key));
                                activityRef.get().videoSwitchOn = activityRef.get().videoSwitch.getState();
                                break;
                            case NetConnectErr:
                                isNetworkVaule = map.get(key) ? true :isNetworkVaule;
                                break;
                            case SsidInput:
                                isErrVaule = !map.get(key) ? isErrVaule : true;
                                break;
                            case PswErr:
                                isErrVaule = !map.get(key) ? isErrVaule : true;
                                break;
                            case UpgradeSuc:
                                isErrVaule = !map.get(key) ? isErrVaule : true;
                                break;
                            // Welcome is ignored on read; collectTipVolumes always sends it as
                            // true.
                            case Welcome:
                                break;
                        }
                        // Runs after every key with the running flag, so the write after the last
                        // key holds the final OR. A map with no network keys turns the switch off,
                        // while an empty map leaves it untouched.
                        activityRef.get().netVolumeSwitch.setState(isNetworkVaule);

                        activityRef.get().netVolumeSwitchOn = isNetworkVaule;
                    }
                    break;
                case 1:
                    HashMap<XmVolume.VolumeValueType,Integer> map2 = (HashMap<XmVolume.VolumeValueType,Integer>)msg.obj;
                    Set<XmVolume.VolumeValueType> keys2 = map2.keySet();
                    Iterator<XmVolume.VolumeValueType> iterator2 = keys2.iterator();
                    // Each level goes straight to its slider. The sliders' max is 100, so SeekBar
                    // clamps larger values to full.
                    while(iterator2.hasNext()){
                        XmVolume.VolumeValueType key = iterator2.next();
                        switch(key){
                            case IntercomVolume:
                                activityRef.get().talkSeekBar.setProgress(map2.get(key));
                                break;
                            case TipVolume:
                                activityRef.get().broadcastSeekBar.setProgress(map2.get(key));
                                break;
                            case MicVolume:
                                activityRef.get().micSeekBar.setProgress(map2.get(key));
                                break;
                        }
                    }
                    break;
                case 2://隐藏麦克风相关控件
                    activityRef.get().micTextView.setVisibility(View.GONE);
                    activityRef.get().micRelativeLayout.setVisibility(View.GONE);
                    activityRef.get().micFrameLayout.setVisibility(View.GONE);
                    break;
            }

        }
    }
    /**
     * Registered as this activity's ErrorCallback. It returns false for every error, so any caller
     * that checks the result treats the error as unhandled.
     */
    @Override
    public boolean handleError(int errType, int errCode) {
        return false;
    }

    /**
     * Done starts the save and finishes at once, so the save callback arrives after finish has
     * been called.
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.btn_bar_back:
                this.finish();
                applyExitAnim();
                break;
            case R.id.btn_common_title_next:
                saveSoundSettings();
                this.finish();
                applyExitAnim();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_sound_control);
        // Without a current account the activity closes before soundHandler exists, so none of the
        // device queries run.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
        } else {
            soundHandler = new SoundHandler(this);
            cameraId = getIntent().getIntExtra("device_camera_id",0);
            registerAlarmReceiver();
            registerErrorCallback(this);
        }

    }

    /**
     * Binds the title button and every control and caps the three sliders at 100. It then asks the
     * device for its current switches and volumes. cancelLoading's version query is started right
     * after, without waiting for this reply.
     */
    private void registerAlarmReceiver() {
        setBarTitle(R.string.sound_setting);
        findAndBindClick(R.id.btn_common_title_next);
        AutoFitTextView autoFitTextView = (AutoFitTextView) findViewById(R.id.btn_common_title_next);
        autoFitTextView.setVisibility(View.VISIBLE);
        autoFitTextView.setText(getResources().getString(R.string.done));
        micTextView = (TextView) findViewById(R.id.tv_microphone);
        micRelativeLayout = (RelativeLayout) findViewById(R.id.rv_microphone);
        micFrameLayout = (FrameLayout) findViewById(R.id.sep_micro);
        videoSwitch = (PwSwitch) findViewById(R.id.video_switch_btn);
        netVolumeSwitch = (PwSwitch) findViewById(R.id.device_connect_net_volume_switch);
        talkSeekBar = (SeekBar) findViewById(R.id.ctrl_talk_seekBar);
        broadcastSeekBar = (SeekBar) findViewById(R.id.ctrl_broadcast_seekBar);
        micSeekBar = (SeekBar) findViewById(R.id.ctrl_mic_seekBar);

        talkSeekBar.setMax(100);
        broadcastSeekBar.setMax(100);
        micSeekBar.setMax(100);

        xmSystem.xmGetInfoManager(cameraId).xmGetVolumeState(new OnXmVolumeSwitchListener() {
            @Override
            public void onErr(XmErrInfo errInfo) {
                // The return value is ignored here, so a failed read leaves the controls as they
                // were.
                handleError(errInfo.errId,errInfo.errCode);
            }

            @Override
            public void onSuc(HashMap<XmVolume.TipVolumeType, Boolean> hashMap,HashMap<XmVolume.VolumeValueType, Integer> hashMap2) {
                // Posting to soundHandler, which was created in onCreate, runs the view updates on
                // that handler's looper whatever thread calls onSuc. Flags are sent before
                // volumes, and the handler processes them in that order.
                Message msg = soundHandler.obtainMessage(0);
                msg.obj = hashMap;
                soundHandler.sendMessage(msg);

                Message msg2 = soundHandler.obtainMessage(1);
                msg2.obj = hashMap2;
                soundHandler.sendMessage(msg2);
            }
        });
        cancelLoading();
    }

    /**
     * Hides the microphone row when the version query fails, or when
     * VersionUtils.isSupportedVersion(2, version) is true for the returned version string. In any
     * other case the row stays visible.
     */
    private void cancelLoading() {
        xmSystem.xmGetInfoManager(cameraId).xmGetCameraVersion(new OnXmListener() {
            @Override
            public void onErr(XmErrInfo errInfo) {
                soundHandler.sendMessage(soundHandler.obtainMessage(2));
            }

            @Override
            public void onSuc(Object o) {
                if (VersionUtils.isSupportedVersion(2,(String)o)){
                    soundHandler.sendMessage(soundHandler.obtainMessage(2));
                }
            }
        });
    }

    /**
     * Builds the complete tip map sent on save. StreamType comes from the video switch, and
     * NetConnect and NetConnectErr both come from the single network switch. Every other tone is
     * sent as true on every save, whatever the device reported.
     */
    private HashMap<XmVolume.TipVolumeType, Boolean> collectTipVolumes(){
        HashMap<XmVolume.TipVolumeType, Boolean> tipVolumes = new HashMap<>();

        tipVolumes.put(XmVolume.TipVolumeType.StreamType, videoSwitch.getState());  // 视频流切换
        tipVolumes.put(XmVolume.TipVolumeType.Welcome, true);                         //   开机欢迎语

        tipVolumes.put(XmVolume.TipVolumeType.NetConnect, netVolumeSwitch.getState());   //  连接成功提示音
        tipVolumes.put(XmVolume.TipVolumeType.NetConnectErr, netVolumeSwitch.getState());  // 连接错误提示音

        tipVolumes.put(XmVolume.TipVolumeType.UpgradeStart, true);	// 升级开始提示音
        tipVolumes.put(XmVolume.TipVolumeType.UpgradeSuc, true);		// 升级成功提示音

        tipVolumes.put(XmVolume.TipVolumeType.SsidInput, true);		// 音频输入SSID和密码提示音
        tipVolumes.put(XmVolume.TipVolumeType.DingDong, true);   	// 叮咚声提示
        tipVolumes.put(XmVolume.TipVolumeType.PswErr, true);  		// 密码错误提示音
        return tipVolumes;
    }
    /**
     * The slider positions, 0 to 100, are sent together with collectTipVolumes in one call. onSuc
     * does nothing because the activity is already finishing.
     */
    private void saveSoundSettings(){
        HashMap<XmVolume.VolumeValueType,Integer> volumes = new HashMap<>();
        volumes.put(XmVolume.VolumeValueType.TipVolume,broadcastSeekBar.getProgress());
        volumes.put(XmVolume.VolumeValueType.IntercomVolume,talkSeekBar.getProgress());
        volumes.put(XmVolume.VolumeValueType.MicVolume,micSeekBar.getProgress());
        xmSystem.xmGetInfoManager(cameraId).xmSetVolumeSwitchAndValues(new OnXmSimpleListener() {

            @Override
            public void onErr(XmErrInfo errInfo) {
                // handleError returns false, so the operate_err toast always shows. The switches
                // are then set back to the states last read from the device.
                if (!handleError(errInfo.errId, errInfo.errCode)) {
                    ToastUtils.showShort(DeviceSoundControlActivity.this, R.string.operate_err);
                }
                videoSwitch.setState(videoSwitchOn);
                netVolumeSwitch.setState(netVolumeSwitchOn);
            }

            @Override
            public void onSuc() {
            }
        },volumes,collectTipVolumes());
    }
}
