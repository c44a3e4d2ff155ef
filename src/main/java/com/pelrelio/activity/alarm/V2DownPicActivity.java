/*
 * onCreate shows the stored picture, or starts a download to the alarm's stored path. showPicture
 * then decides which readable file, plainPicture, is shown and can later be saved, possibly after
 * a password round trip through askPassword. The three buttons go through onViewClick to saving,
 * deletion and playback.
 */
package com.pelrelio.activity.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrelio.R;
import com.pelrelio.activity.play.V2DevicePlayActivity;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.model.AlarmItem2;
import com.pelrelio.myutil.TimeUtils;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.pelrelio.myutil.image.ImageLoader;
import com.pelrelio.widget.dialog.InfoDialog;
import com.nordaren.core.model.XmAlarm;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmJpgCheckAck;
import com.nordaren.core.sysInterface.IXmFilePlayCtrl;
import com.nordaren.core.sysInterface.OnXmAlarmDownloadListener;
import com.nordaren.utils.FileUtils;
import com.nordaren.utils.GalleryUtil;
import com.nordaren.utils.ToastUtils;

import java.io.File;
import java.util.Collections;

/**
 * One alarm record ("cur_alarm") of the camera "device_camera_id": its picture (downloaded from the camera when
 * not yet here) and time. A protected picture is opened through the SDK's picture security (asking for the custom
 * password where the SDK needs it) and shown and saved as its plain copy. The picture can be saved to the album, the
 * record deleted (result 101, the caller recounts) or its recording played back.
 */
public class V2DownPicActivity extends BaseActivity {
    private AlarmItem2 alarmItem;
    /**
     * Taken from the device_camera_id extra, defaulting to the camera id stored in the alarm; it
     * is used for the download, the security check and playback.
     */
    private int cameraId;
    private ImageView picView;
    private IXmFilePlayCtrl filePlayCtrl;
    /**
     * The readable file behind the shown image, either the original or its decrypted copy. It is
     * null while nothing readable is shown, which makes saving fail.
     */
    private File plainPicture;
    /**
     * Built on the first password request and reused after that.
     */
    private InfoDialog pswDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alarmItem = (AlarmItem2) getIntent().getSerializableExtra("cur_alarm");
        // A missing account or a missing alarm closes the screen before any layout is set.
        if (xmSystem.xmGetCurAccount() == null || alarmItem == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_v2_down_pic);
        setBarTitle(R.string.alarm);
        cameraId = getIntent().getIntExtra("device_camera_id", alarmItem.getAlarm().getCameraId());
        DbXmAlarm alarm = alarmItem.getAlarm();
        picView = (ImageView) findViewById(R.id.iv_alarm_pic);
        filePlayCtrl = xmSystem.xmGetFilePlayController();
        // Three cases: an existing file is shown; a known path with a missing file is downloaded
        // there; no path at all leaves the placeholder.
        if (hasPicture()) {
            showPicture(new File(alarm.getPath()));
        } else {
            ImageLoader.with(this).load(R.drawable.camera_offline_default).into(picView);
            if (!TextUtils.isEmpty(alarm.getPath())) {
                downloadPicture(new File(alarm.getPath()));
            }
        }
        ((TextView) findViewById(R.id.tv_alarm_time)).setText(TimeUtils.formatDateTime(TimeUtils.alarmTimeMillis(alarm.getBeginTime())));
        findAndBindClick(R.id.btn_save_alarm_pic);
        findAndBindClick(R.id.btn_delete_alarm);
        findAndBindClick(R.id.btn_alarm_playback);
    }

    private void downloadPicture(final File file) {
        showLoadingWithoutCancel();
        // The download targets the alarm's own path, split into folder and file name, so a success
        // makes hasPicture true on the next visit.
        xmSystem.xmGetInfoManager(cameraId).xmDownloadAlarmPic(file.getParent(), file.getName(), new XmAlarm(),
                new OnXmAlarmDownloadListener() {
                    @Override
                    public void onSuccess() {
                        hideLoading();
                        // showPicture sets the image view, so it is posted through handler instead
                        // of running inside the download callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showPicture(file);
                            }
                        });
                    }

                    @Override
                    public void onPicNotExist() {
                        // Each failure only hides the loading view and shows a toast; the
                        // placeholder stays.
                        hideLoading();
                        ToastUtils.showShort(V2DownPicActivity.this, R.string.file_notexit);
                    }

                    @Override
                    public void onTfCardNotExist() {
                        hideLoading();
                        ToastUtils.showShort(V2DownPicActivity.this, R.string.no_tf_card_was_detected);
                    }

                    @Override
                    public void onErr(XmErrInfo info) {
                        hideLoading();
                        ToastUtils.showShort(V2DownPicActivity.this, R.string.operate_err);
                    }
                });
    }

    private boolean hasPicture() {
        String path = alarmItem.getAlarm().getPath();
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Shows the picture, or for a protected one its copy decrypted into the decrypt folder. */
    private void showPicture(File file) {
        // Reset first so a failed or pending decryption never leaves an older readable file in
        // place.
        plainPicture = null;
        int type = filePlayCtrl.getJpgSecurityType(file.getPath());
        // Only security types 1 and 2 go through the check; any other type is shown as is.
        if (type != 1 && type != 2) {
            plainPicture = file;
        } else {
            XmJpgCheckAck ack = filePlayCtrl.checkAlarmJpg(cameraId, file.getPath());
            // The plain copy keeps the original file name inside the decrypt folder.
            File plain = new File(CacheDirUtil.getDecryptDir(), file.getName());
            // Because of the short-circuit &&, decryption is tried only after the check passes.
            if (ack.isCheckRet() && filePlayCtrl.decryptionJpg(file.getPath(), plain.getPath())) {
                plainPicture = plain;
            } else if (ack.getDecriptErrCode() == 100003 || ack.getDecriptErrCode() == 100004) {
                askPassword(file, ack.getDecriptErrCode() == 100004);
            }
        }
        // While the dialog waits, the placeholder is shown; a confirm runs showPicture again.
        if (plainPicture != null) {
            ImageLoader.with(this).load(plainPicture).into(picView);
        } else {
            ImageLoader.with(this).load(R.drawable.camera_offline_default).into(picView);
        }
    }

    private void askPassword(final File file, boolean wrong) {
        // The confirm handler keeps the file from the first call. Every call here passes the same
        // alarm picture path, so that file is the one retried.
        if (pswDialog == null) {
            pswDialog = new InfoDialog(this);
            pswDialog.setOkButton(R.string.confirm, new InfoDialog.ConfirmListener() {
                @Override
                public void onConfirm() {
                    // The typed text becomes the security password, and then the whole check
                    // repeats. A wrong entry brings a new prompt, and cancel leaves the
                    // placeholder.
                    filePlayCtrl.setSecurityPsw(pswDialog.getInputText());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPicture(file);
                        }
                    });
                }
            }).setCancelButton(R.string.cancel, null);
        }
        // Cleared each time so the previous attempt's text is not shown again.
        pswDialog.setInputText("");
        pswDialog.setInput(true, wrong ? R.string.incorrect_password : R.string.device_encryption_enter_psw);
        pswDialog.show();
    }

    @Override
    protected void onViewClick(int id) {
        switch (id) {
            case R.id.btn_bar_back:
                onBackPressed();
                break;
            case R.id.btn_save_alarm_pic:
                savePicture();
                break;
            case R.id.btn_delete_alarm:
                deleteAlarm();
                break;
            case R.id.btn_alarm_playback:
                DbXmAlarm alarm = alarmItem.getAlarm();
                Intent intent = new Intent(this, V2DevicePlayActivity.class);
                intent.putExtra("ID", cameraId);
                intent.putExtra("NeedPlayBack", true);
                // Begin and end go through the same TimeUtils.alarmTimeMillis conversion used for
                // the time label.
                intent.putExtra("RemoteBeginTime", TimeUtils.alarmTimeMillis(alarm.getBeginTime()));
                intent.putExtra("RemoteEndTime", TimeUtils.alarmTimeMillis(alarm.getEndTime()));
                startActivity(intent);
                applyEnterAnim();
                break;
        }
    }

    private void savePicture() {
        // Requires a readable file still on disk. A protected picture is saved as its decrypted
        // copy, never as the protected original.
        if (plainPicture == null || !plainPicture.exists()) {
            ToastUtils.showShort(this, R.string.save_picture_failed);
            return;
        }
        File src = plainPicture;
        // The copy goes into the signed-in account's capture folder under the same file name.
        String dst = CacheDirUtil.getCaptureDir(xmSystem.xmGetCurAccount().getmUsername()) + File.separator + src.getName();
        if (FileUtils.copyFile(src.getAbsolutePath(), dst)) {
            // After a successful copy, the file is added to the gallery and announced by a
            // broadcast carrying its path.
            GalleryUtil.addToGallery(this, dst);
            Intent intent = new Intent("com.SIGHTLIGHT.new_capture");
            intent.putExtra("camera_capture_path", dst);
            sendBroadcast(intent);
            ToastUtils.showShort(this, R.string.save_picture_success);
        } else {
            ToastUtils.showShort(this, R.string.save_picture_failed);
        }
    }

    private void deleteAlarm() {
        DbXmAlarm alarm = alarmItem.getAlarm();
        // The record is removed through both DAOs, the alarm list and the new-alarm entries by
        // record id, before the picture file is deleted. The result of the delete is not checked.
        DaoProvider.getAlarmDao(this).remove(Collections.singletonList(alarm));
        DaoProvider.getNewAlarmDao(this).deleteByRecord(alarm.getRecordId());
        if (!TextUtils.isEmpty(alarm.getPath())) {
            new File(alarm.getPath()).delete();
        }
        sendBroadcast(new Intent("ALARM_DELETE_ACTION"));
        // setResult comes before onBackPressed so 101 reaches the caller.
        setResult(101);
        onBackPressed();
    }
}
