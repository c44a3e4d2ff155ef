/*
 * Collects a problem description and an optional subject and mails them with log and database
 * attachments. onCreate sets the layout and calls registerAlarmReceiver, which binds the title,
 * the send button and the two text fields. On send, onClick checks that the description is not
 * empty and hands the mail task to PelrelioApplication to run on a new thread. It then finishes at
 * once, so the success or failure toast appears after the activity has closed.
 */
package com.pelrelio.activity.more;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.pelrelio.R;
import com.pelrelio.base.BaseActivity;
import com.pelrelio.base.PelrelioApplication;
import com.pelrelio.myutil.mail.FeedbackMailer;
import com.pelrelio.myutil.cache.CacheDirUtil;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.ToastUtils;
import com.nordaren.utils.log.Logger2;

import java.io.File;

/**
 * 问题或建议反馈
 */
public class ActivityProblemFeedback extends BaseActivity {

    /**
     * Holds the optional subject line; it is appended to the mail subject even when empty.
     */
    private EditText subjectEdit;
    /**
     * Holds the description; it is the only required input and is appended last in the mail body.
     */
    private EditText contentEdit;

    private void registerAlarmReceiver() {
        // Sets the title, makes the send button report clicks to onClick and caches the two text
        // fields, so it must run after setContentView.
        setBarTitleWithBackRes(R.string.feedback);
        findAndBindClick(R.id.problem_btn_send);
        subjectEdit = (EditText) findViewById(R.id.problem_feed_back);
        contentEdit = (EditText) findViewById(R.id.problem_describ);
    }


    @Override
    public void onClick(final View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.problem_btn_send:
                // Only the description must be non-empty; an empty subject still sends.
                if (StringUtil.isNotEmpty(contentEdit.getText().toString())) {
                    Runnable sendTask = new Runnable() {
                        @Override
                        public void run() {
                            // Example subject: " Platform:Android App:<package> Version:<version
                            // name>  Username:<user> subject:<typed subject>". The Username part
                            // is added only while an account is logged in.
                            String subject = " Platform:" + "Android" + " App:" + ActivityProblemFeedback.this
                                    .getUiContext().getPackageName() + " Version:" + AppFlags.getVersionName
                                    (ActivityProblemFeedback.this.getUiContext());
                            if (xmSystem.xmGetCurAccount() != null) {
                                subject = subject + "  Username:" + xmSystem.xmGetCurAccount().getmUsername();
                                subject = subject + " subject:" + subjectEdit.getText().toString();
                            } else {
                                subject = subject + " subject:" + subjectEdit.getText().toString();
                            }

                            // The body records the phone model and API level, then the Wi-Fi SSID,
                            // IP address, MAC, link speed and RSSI, and finally the description.
                            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

                            StringBuilder builder = new StringBuilder();
                            builder.append(" phone_model:").append(Build.MODEL);
                            builder.append(" phone_api:").append(Build.VERSION.SDK_INT);
                            // getIpAddress returns the IPv4 address packed into an int, and it is
                            // appended here as that raw number.
                            builder.append(" phone_wifi:").append(wifiInfo.getSSID()).append(" phone_ip:").append(wifiInfo.getIpAddress()).append(" phone_mac:").append(wifiInfo.getMacAddress()).append(" phone_linkspeed:").append(wifiInfo.getLinkSpeed()).append(" phone_rssi:").append(wifiInfo.getRssi());

                            builder.append(" content:").append(contentEdit.getText().toString());
                            String body = builder.toString();

                            // The attachments are the two log files in the CacheDirUtil cache
                            // directory plus the "data.db" database; this code does not check that
                            // they exist.
                            String appLoggerFilename = CacheDirUtil.getCacheDir() + File.separator + "applog.log";
                            String sdkLoggerFilename = CacheDirUtil.getCacheDir() + File.separator + "nordaren.log";
                            String dbfilename = getDatabasePath("data.db").getAbsolutePath();
                            Logger2.info("AAAAAEEEEE", "appLoggerFilename:" + appLoggerFilename + ", sdkLoggerFilename:" + sdkLoggerFilename + ", dbfilename:" + dbfilename);
                            String attachs[] = {appLoggerFilename, sdkLoggerFilename, dbfilename};
                            // FeedbackMailer.send returns whether the mail went out, and that
                            // result picks the toast. The fields are read on this worker thread,
                            // after finish() may already have run.
                            if (FeedbackMailer.send(getUiContext(), subject, body, "developer@support.example", attachs)) {
                                ToastUtils.showShort(ActivityProblemFeedback.this, R.string.thanks_for_your_proposal);
                            } else {
                                ToastUtils.showShort(ActivityProblemFeedback.this, R.string.failed_to_send_message);
                            }
                        }
                    };

                    // The task keeps references to this activity and its fields, so the fields can
                    // still be read after finish().
                    PelrelioApplication.getInstance().runOnNewThread(sendTask);
                    finish();
                    applyExitAnim();
                } else {
                    ToastUtils.showShort(this, R.string.problem_or_proposal);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_problem_feedback);

        registerAlarmReceiver();
    }


}
