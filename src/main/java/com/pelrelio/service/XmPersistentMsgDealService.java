/*
 * Each start handles one intent on the main thread. Both database inserts finish before the
 * broadcast goes out, so receivers can already read the new rows.
 */
package com.pelrelio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelrelio.base.PelrelioApplication;
import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.model.DbXmAlarm;
import com.pelrelio.db.model.DbXmNewAlarm;
import com.pelrelio.myutil.log.AppLog;

/**
 * Stores an alarm message (extra "ActionData", a DbXmAlarm) as an alarm row and an unread marker,
 * keeps a call's (type 40) camera for the main screen's call dialog, then tells the screens
 * through the "com.xm.NewAlarmAction" broadcast.
 */
public class XmPersistentMsgDealService extends Service {
    public static final String ACTION_NEW_ALARM = "com.xm.NewAlarmAction";
    public static final String EXTRA_ALARM = "ActionData";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an intent without the extra, skips all work. The cast fails if the
        // extra holds another serializable type.
        DbXmAlarm alarm = intent == null ? null : (DbXmAlarm) intent.getSerializableExtra(EXTRA_ALARM);
        if (alarm != null) {
            DaoProvider.getAlarmDao(this).insertAlarm(alarm);
            // The unread marker copies the user, camera and record ids, and the begin time
            // narrowed to int.
            DaoProvider.getNewAlarmDao(this).insertNewAlarm(new DbXmNewAlarm(alarm.getUserId(),
                    alarm.getCameraId(), alarm.getRecordId(), (int) alarm.getBeginTime()));
            AppLog.log("new alarm camera:{} type:{}", alarm.getCameraId(), alarm.getAlarmType());
            if (alarm.getAlarmType() == 40) {
                ((PelrelioApplication) getApplication()).setCallCameraId(alarm.getCameraId());
            }
            Intent broadcast = new Intent(ACTION_NEW_ALARM);
            // Setting the package limits delivery to receivers in this app.
            broadcast.setPackage(getPackageName());
            broadcast.putExtra(EXTRA_ALARM, alarm);
            sendBroadcast(broadcast);
        }
        return START_NOT_STICKY;
    }
}
