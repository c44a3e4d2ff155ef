/*
 * Shows the storage state of one camera's memory card and lets the user format it. onCreate looks
 * up the camera's info manager and device and derives deviceType. cancelLoading then binds the
 * views and requests the partition list. Each reply becomes a message for DeviceTfInfoHandler,
 * which alone writes the partition values, toggles the format button and shows or hides the
 * picture zone. A separate version request may hide the format button. Formatting goes through a
 * confirm dialog, and a successful format stamps the device monitor and closes the screen with
 * result code 4.
 */
package com.pelrelio.activity.device;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.error.ErrorCallback;
import com.pelrelio.monitor.DeviceMonitor;
import com.pelrelio.monitor.MonitorFactory;
import com.pelrelio.myutil.VersionUtils;
import com.pelrelio.myview.AutoFitTextView;
import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmTFCard;
import com.nordaren.core.sysInterface.IXmInfoManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtils;

import java.lang.ref.WeakReference;
import java.util.List;

public class DeviceTfInfoActivity extends BaseActivity  implements ErrorCallback {

    /**
     * Read from the "device_camera_id" extra with a default of 0, and used for every info manager
     * lookup and for the device monitor timestamp.
     */
    private int cameraId;
    /**
     * When this is null, neither the version request nor the card read is sent.
     */
    private IXmInfoManager infoManager;


    // 由 parseDeviceType 得出，为2时隐藏图片分区
    private int deviceType;



    private XmDevice device;
    /**
     * Set true only after a format call succeeds, and cleared on every successful read or failed
     * format. The refresh action passes it to refreshTfCardInfo to choose between comparing and
     * recording free space.
     */
    private boolean isFormatting;

    private TextView videoStateText ;
    private TextView videoTotalText ;
    private TextView videoLeftText ;
    private TextView picStateText ;
    private TextView picTotalText ;
    private TextView picLeftText ;
    private Button formatButton;
    private AutoFitTextView refreshTitleText;

    private TextView videoZoneLabel;
    private TextView imageZoneLabel;

    private LinearLayout imgZoneLayout;
    private FrameLayout remainingCapacityFrame;
    private RelativeLayout remainingCapacityLayout;

    /**
     * Free space of partition 0 from the last read made with checkResult false; a later checking
     * read compares against this baseline.
     */
    private int previousRemainSpace;
    private DeviceTfInfoHandler uiHandler;
    private InfoDialog confirmDialog;

    @Override
    public void onClick(View v) {
        // The back button finishes before playing the exit animation; the format button only opens
        // the confirmation dialog.
        switch (v.getId()) {
            case R.id.btn_bar_back:
                finish();
                applyExitAnim();
                break;
            case R.id.tf_formate:
                showFormatConfirm();
                break;
        }
    }

    /**
     * Static so it holds no implicit reference to the activity, which it reaches only through the
     * weak reference. Message what 0 carries a partition list, 1 fills every value with the
     * formatting text and 2 marks a failed read.
     */
    private static class DeviceTfInfoHandler extends Handler {

        WeakReference<DeviceTfInfoActivity> activityRef;


        DeviceTfInfoHandler(DeviceTfInfoActivity activity){
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Messages that arrive after the activity has been collected are dropped, so
            // handleMessage runs only when the reference was set at dispatch.
            if (activityRef.get() != null) {
                super.dispatchMessage(msg);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 0:
                    List<XmTFCard> obj = (List<XmTFCard>)msg.obj;
                    // Partition 0 fills the video row and partition 1 the picture row; entries
                    // with any other part number are skipped. Sizes get an "M" suffix, so a total
                    // of 3800 appears as "3800M".
                    for(int i=0;i<obj.size();i++){
                        if(obj.get(i).getPartNum() ==0){
                            activityRef.get().videoStateText.setText(activityRef.get().getStatusText(obj.get(i).getStatus()));
                            activityRef.get().videoTotalText.setText(obj.get(i).getTotalSpace()+"M");
                            activityRef.get().videoLeftText.setText(obj.get(i).getRemainSpace()+"M");
                        }else if(obj.get(i).getPartNum()==1){
                            activityRef.get().picStateText.setText(activityRef.get().getStatusText(obj.get(i).getStatus()));
                            activityRef.get().picTotalText.setText(obj.get(i).getTotalSpace()+"M");
                            activityRef.get().picLeftText.setText(obj.get(i).getRemainSpace()+"M");
                        }
                    }
                    // A successful read re-enables the format button and hides the refresh action,
                    // undoing what case 2 set.
                    activityRef.get().formatButton.setEnabled(true);
                    activityRef.get().formatButton.setBackgroundColor(activityRef.get().getResources().getColor(R.color.color_primary));
                    activityRef.get().refreshTitleText.setVisibility(View.GONE);

                    if(activityRef.get().deviceType == 2){
                        activityRef.get().imgZoneLayout.setVisibility(View.GONE);
                        activityRef.get().remainingCapacityLayout.setVisibility(View.GONE);
                        activityRef.get().remainingCapacityFrame.setVisibility(View.GONE);
                    }else{
                        activityRef.get().imgZoneLayout.setVisibility(View.VISIBLE);
                        activityRef.get().remainingCapacityLayout.setVisibility(View.VISIBLE);
                        activityRef.get().remainingCapacityFrame.setVisibility(View.VISIBLE);
                    }
                    break;
                // Every value becomes the formatting text and the button is greyed out and
                // disabled.
                case 1:
                    activityRef.get().videoStateText.setText(activityRef.get().getResources().getString(R.string.tf_card_formmatting));
                    activityRef.get().videoTotalText.setText(activityRef.get().getResources().getString(R.string.tf_card_formmatting));
                    activityRef.get().videoLeftText.setText(activityRef.get().getResources().getString(R.string.tf_card_formmatting));
                    activityRef.get().picStateText.setText(activityRef.get().getResources().getString(R.string.tf_card_formmatting));
                    activityRef.get().picTotalText.setText(activityRef.get().getResources().getString(R.string.tf_card_formmatting));
                    activityRef.get().picLeftText.setText(activityRef.get().getResources().getString(R.string.tf_card_formmatting));
                    activityRef.get().formatButton.setEnabled(false);
                    activityRef.get().formatButton.setBackgroundColor(activityRef.get().getResources().getColor(R.color.color_secondary_grey));
                    break;
                // On a failed read all six values show the exception text, and the refresh action
                // is shown so the user can retry.
                case 2:
                    activityRef.get().videoStateText.setText(activityRef.get().getResources().getString(R.string.exception));
                    activityRef.get().videoTotalText.setText(activityRef.get().getResources().getString(R.string.exception));
                    activityRef.get().videoLeftText.setText(activityRef.get().getResources().getString(R.string.exception));
                    activityRef.get().picStateText.setText(activityRef.get().getResources().getString(R.string.exception));
                    activityRef.get().picTotalText.setText(activityRef.get().getResources().getString(R.string.exception));
                    activityRef.get().picLeftText.setText(activityRef.get().getResources().getString(R.string.exception));
                    activityRef.get().formatButton.setEnabled(false);
                    activityRef.get().formatButton.setBackgroundColor(activityRef.get().getResources().getColor(R.color.color_secondary_grey));
                    activityRef.get().refreshTitleText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }



    /**
     * 解析机器类型
     *
     * @param dev
     * @return 0、1 或 2（pw开头或型号第3位为“2”时为2）
     */
    private int parseDeviceType(XmDevice dev) {
        // A null device yields 0. An optional leading "00000" or "01111" is stripped. The first
        // two remaining characters are then the product code and the third is the type key. For
        // example "01111pw3" becomes "pw3" and gives 2 from the product, while "xx1yyy" keeps its
        // text because it has no such prefix, so its key is "1" and it gives 1.
        int type = 0;
        if (dev != null) {
            String para = dev.getmDevPara();
            // A parameter of five characters or fewer gives 1 without further parsing.
            if (para.length() < 5) {
                return 1;
            }
            if (para.length() == 5) {
                return 1;
            } else {
                String strTag = para.substring(0, 5);
                if (strTag.equals("00000") || strTag.equals("01111")) {
                    // After stripping, the rest may be shorter than three characters; product and
                    // typeKey then fall back to the whole string and an empty key, which gives 0
                    // unless the product is "pw".
                    para = para.substring(5);
                }

                String product = para.length() >= 2 ? para.substring(0, 2) : para;
                String typeKey = para.length() >= 3 ? para.substring(2, 3) : "";

                // The "pw" check ignores case and takes precedence over the key; keys "1" and "3"
                // both map to 1, and any other key maps to 0.
                if (product.toLowerCase().equals("pw")) {
                    type = 2;
                } else if (typeKey.equals("2")) {
                    type = 2;
                } else if (typeKey.equals("1")) {
                    type = 1;
                } else if (typeKey.equals("3")) {
                    type = 1;
                } else {
                    type = 0;
                }
            }

        }
        return type;
    }

    /**
     * Requests the firmware version once, from onCreate. Both callbacks post a runnable to the
     * inherited handler instead of changing the button inside the listener. A version for which
     * VersionUtils.isSupportedVersion(2, ...) is false leaves the button unchanged.
     */
    private void registerAlarmReceiver() {
        if (infoManager == null) return;
        // 获取固件版本，符合条件或出错时隐藏格式化按钮
        infoManager.xmGetCameraVersion(new OnXmListener<String>() {
            @Override
            public void onErr(XmErrInfo obj) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        formatButton.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onSuc(String obj) {
                if(VersionUtils.isSupportedVersion(2, obj)){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            formatButton.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    /**
     * Binds every view that DeviceTfInfoHandler writes and starts the first read, so it must run
     * after uiHandler exists. Each zone label is the zone text joined with the video or image
     * text.
     */
    private void cancelLoading() {
        setBarTitle(R.string.micro_sd_card_information);
        findAndBindClick(R.id.btn_bar_back);

        imgZoneLayout = (LinearLayout)findViewById(R.id.ll_img_zone);
        remainingCapacityLayout = (RelativeLayout)findViewById(R.id.rl_remaining_capacity);
        remainingCapacityFrame = (FrameLayout)findViewById(R.id.fl_remaining_capacity);
        videoZoneLabel = (TextView)findViewById(R.id.device_tf_video_zone);
        imageZoneLabel = (TextView)findViewById(R.id.device_tf_img_zone);
        videoZoneLabel.setText(getText(R.string.zone).toString() + getText(R.string.video).toString());
        imageZoneLabel.setText(getText(R.string.zone).toString() + getText(R.string.image).toString());

        //从布局总加载控件
        videoStateText = (TextView)findViewById(R.id.tv_video_state);
        videoTotalText = (TextView)findViewById(R.id.tv_video_all_zone);
        videoLeftText = (TextView)findViewById(R.id.tv_video_left_zone);
        picStateText = (TextView)findViewById(R.id.tv_pic_state);
        picTotalText = (TextView)findViewById(R.id.tv_pic_all_zone);
        picLeftText = (TextView)findViewById(R.id.tv_pic_left_zone);
        formatButton = (Button)findAndBindClick(R.id.tf_formate);
        refreshTitleText = (AutoFitTextView)findViewById(R.id.btn_common_title_next);
        refreshTitleText.setText(getResources().getText(R.string.refresh));
        // The refresh action passes isFormatting through. After a successful format it asks for a
        // comparison against the saved baseline; otherwise it records a new baseline.
        refreshTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isFormatting){//格式化过
                    refreshTfCardInfo(true);
                }else{
                    refreshTfCardInfo(false);
                }
            }});
        // The first read passes false so it records the baseline free space.
        refreshTfCardInfo(false);

    }

    /**
     * Shows a non-cancellable loading state and reads the partition list. A failure sends message
     * 2; a success clears isFormatting and sends message 0 with the list.
     */
    private void refreshTfCardInfo(final boolean checkResult){
        if(infoManager != null) {
            showLoadingWithoutCancel();
            infoManager.xmGetTFCard(new OnXmListener<List<XmTFCard>>() {
                @Override
                public void onErr(XmErrInfo obj) {
                    // handleError here always returns false, so the result is ignored and the
                    // screen switches to the exception state either way.
                    handleError(obj.errId, obj.errCode);
                    hideLoading();
                    Message msg = uiHandler.obtainMessage(2);
                    msg.obj = obj;
                    uiHandler.sendMessage(msg);
                }

                @Override
                public void onSuc(List<XmTFCard> tfcards) {
                    hideLoading();
                    isFormatting = false;
                    //格式化后强制刷新
                    if(checkResult || tfcards.size()<=0){
                        for(int i=0;i<tfcards.size();i++){
                            if(tfcards.get(i).getPartNum() == 0){
                                if(tfcards.get(i).getRemainSpace() > previousRemainSpace){
                                    ToastUtils.showShort(DeviceTfInfoActivity.this, R.string.dev_tfcard_format_suc);
                                }else{
                                    ToastUtils.showShort(DeviceTfInfoActivity.this, R.string.dev_tfcard_format_fail);
                                }
                            }
                        }

                    }else{
                        // Otherwise partition 0's free space becomes the new baseline; if several
                        // entries have part number 0, the last one wins.
                        for(int i=0;i<tfcards.size();i++){
                            if(tfcards.get(i).getPartNum() == 0){
                                previousRemainSpace = tfcards.get(i).getRemainSpace();
                            }
                        }
                    }
                    Message msg = uiHandler.obtainMessage(0);
                    msg.obj = tfcards;
                    uiHandler.sendMessage(msg);
                }
            });
        }

    }

    /**
     * The dialog is built on first use and reused afterwards, so its confirm listener is attached
     * only once.
     */
    private void showFormatConfirm() {
        if (confirmDialog == null) {
            confirmDialog = new InfoDialog(this);
            confirmDialog.setContentText(R.string.tf_card_format_tip);
            confirmDialog.setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    showLoadingWithoutCancel();
                    // The info manager is looked up again by cameraId here instead of using the
                    // infoManager field.
                    xmSystem.xmGetInfoManager(cameraId).xmFormatTfCard(new OnXmSimpleListener() {
                        @Override
                        public void onErr(XmErrInfo obj) {
                           isFormatting = false;
                            // Because handleError always returns false, every failed format shows
                            // the generic operation error toast.
                            if (!handleError(obj.errId, obj.errCode)) {
                                ToastUtils.showShort(DeviceTfInfoActivity.this, R.string.operate_err);
                            }
                            hideLoading();
                        }

                        @Override
                        public void onSuc() {
                            // On success the flag is set and closing the screen is posted to the
                            // inherited handler; no new read of the card is made here.
                            isFormatting = true;
                            hideLoading();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    finishWithResult();
                                }
                            });
                        }
                    });
                }
            });
        }
        confirmDialog.show();
    }

    /**
     * 带结果返回关闭该界面
     */
    private void finishWithResult() {
        // The monitor is looked up by the key "TAG_DEV_MONITOR" and may be absent, in which case
        // only the result is set.
        DeviceMonitor deviceMonitor = (DeviceMonitor) MonitorFactory.getMonitor("TAG_DEV_MONITOR");
        if (deviceMonitor != null) {
            deviceMonitor.updateDeviceTime(cameraId, System.currentTimeMillis());
        }
        // The caller receives result code 4, and onBackPressed then closes the screen.
        setResult(4);
        onBackPressed();
    }

    /**
     * Status 0 maps to the normal text and 1 to the exception text; any other status yields null.
     */
    private String getStatusText(int index){
        if(index==0) return this.getResources().getString(R.string.normal);
        else if(index==1) return this.getResources().getString(R.string.exception);
        else return null;
    }


    @Override
    public boolean handleError(int errId, int errCode) {
        return false;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_tf_info);

        // Without a current account the screen closes at once, and no field is set up and no
        // request is sent.
        if (xmSystem.xmGetCurAccount() == null) {
            finish();
            return;
        }
        uiHandler = new DeviceTfInfoHandler(this);
        registerErrorCallback(this);
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        infoManager = xmSystem.xmGetInfoManager(cameraId);
        device = xmSystem.xmFindDevice(cameraId);
        // If no device is found, parseDeviceType returns 0 and the picture zone stays visible.
        deviceType = parseDeviceType(device);
        cancelLoading();
        // Runs after cancelLoading, so formatButton is already bound when a callback hides it.
        registerAlarmReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
