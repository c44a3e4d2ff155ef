/*
 * Lets the user choose where a camera records: the TF card (mode 0) or the cloud (mode 1).
 * onCreate reads the camera id and current mode from the intent, binds the views, marks the
 * current choice, then queries the cloud order to decide whether the cloud row may be picked. Done
 * writes the chosen mode to the device and, on success, returns it to the caller.
 */
package com.pelrelio.activity.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.myview.AutoFitTextView;
import com.nordaren.core.model.XmCloudeOrderInfo;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmRecordStorageLocation;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.core.sysInterface.OnXmSimpleListener;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.log.Logger2;

//存储位置
public class DeviceStorageLocationSettingActivity extends BaseActivity {
    private int cameraId;
    private RelativeLayout tfLayout;
    private RelativeLayout cloudLayout;
    private ImageView tfIcon;
    private ImageView cloudIcon;
    private AutoFitTextView doneText;
    /**
     * 0 selects TF and 1 selects cloud. Any other value is drawn like 0 but kept in the field and
     * saved unchanged; for example, an intent mode of 2 shows the TF tick and sends 2.
     */
    private int mode;

    /**
     * Stays false until the order query succeeds with a nonzero provider id, so cloud taps before
     * then only show the not-bought toast.
     */
    private boolean isCloudOpened = false;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            // Sends the mode held in the field, which the lay_tf and lay_cloud taps update.
            case R.id.btn_common_title_next:
                saveStorageLocation(mode);
                break;
            case R.id.lay_cloud:
                if(isCloudOpened){
                    updateStorageView(1);
                }else{
                    ToastUtils.showLong(this, R.string.dev_not_buy_cloud);
                }
                break;
            case R.id.lay_tf:
                updateStorageView(0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_storage_location_setting);
        cameraId = getIntent().getIntExtra("device_camera_id", 0);
        mode = getIntent().getIntExtra("mode", 0);
        cancelLoading();
        registerAlarmReceiver();
    }

    /**
     * Binds the rows and the title button, then draws the incoming mode. The icons must be found
     * here before updateStorageView first runs.
     */
    private void cancelLoading() {
        setBarTitle(R.string.dev_record_storagelocation);

        tfLayout = (RelativeLayout) findAndBindClick(R.id.lay_tf);
        cloudLayout = (RelativeLayout) findAndBindClick(R.id.lay_cloud);

        tfIcon = (ImageView) findViewById(R.id.iv_tf);
        cloudIcon = (ImageView) findViewById(R.id.iv_cloud);

        doneText = (AutoFitTextView) findAndBindClick(R.id.btn_common_title_next);
        doneText.setText(R.string.done);
        doneText.setVisibility(View.VISIBLE);

        updateStorageView(mode);
    }

    private void updateStorageView(int m) {
        mode = m;
        switch (mode) {
            case 0:
                tfIcon.setVisibility(View.VISIBLE);
                cloudIcon.setVisibility(View.INVISIBLE);
                break;
            case 1:
                tfIcon.setVisibility(View.INVISIBLE);
                cloudIcon.setVisibility(View.VISIBLE);
                break;
            default:
                tfIcon.setVisibility(View.VISIBLE);
                cloudIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The loader cannot be cancelled while the device answers. On failure only the loader closes,
     * and the screen stays open with the selection kept.
     */
    private void saveStorageLocation(final int mode) {
        showLoadingWithoutCancel();
        XmRecordStorageLocation recordStorageLocation = new XmRecordStorageLocation();
        recordStorageLocation.setMode(mode);
        xmSystem.xmGetInfoManager(cameraId).xmSetRecordStorageLocation(recordStorageLocation, new OnXmSimpleListener() {

            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                Logger2.log("AAAAA", "onErr  xmSetRecordStorageLocation:" + cameraId);

            }

            @Override
            public void onSuc() {
                hideLoading();
                Intent intent = new Intent();
                intent.putExtra("mode", mode);
                // Returns the saved mode under result code 5 with the extra "mode" before the
                // screen closes.
                setResult(5, intent);
                onBackPressed();
                Logger2.log("AAAAA", "onSuc  xmSetRecordStorageLocation:" + cameraId);
            }
        });
    }

    //查询云存储订单
    private void registerAlarmReceiver() {
        this.showLoadingWithoutCancel();
        xmSystem.xmGetInfoManager(cameraId).xmGetCloudOrderIndo(new OnXmListener() {
            @Override
            public void onErr(XmErrInfo errInfo) {
                hideLoading();
                //云服务没买
                isCloudOpened = false;
            }

            @Override
            public void onSuc(Object o) {
                XmCloudeOrderInfo xmCloudeOrderInfo = (XmCloudeOrderInfo) o;
                XmCloudeOrderInfo tmp = xmCloudeOrderInfo;

                hideLoading();

                Logger2.log("AAAAAEEEEE", "XmCloudeOrderInfo:" + tmp.getCloud_provider_id() + "," +
                        tmp.getOrder_end_time() + "," + tmp.getOrder_end_time() + "," + tmp.getStorage_mode() + ",userid:" + tmp.getUser_id() + ",devicesid:" + tmp.getDevice_id() + ",mCameraId:" + cameraId);

                // A nonzero cloud provider id counts as a bought plan and unlocks the cloud row;
                // zero keeps it locked.
                if (xmCloudeOrderInfo.getCloud_provider_id() != 0) {
                    //已经买到
                    isCloudOpened = true;
                } else {
                    //没有买
                    isCloudOpened = false;
                }

            }
        });
    }
}
