/*
 * Each start reads all stored logs on a new thread, builds the upload JSON from the cursor, logs
 * the JSON's length and then stops the service.
 */
package com.pelrelio.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.pelrelio.db.DaoProvider;
import com.pelrelio.myutil.log.AppLog;
import com.pelrelio.upload.UploadJsonBuilder;

/** Builds the upload JSON from the stored action logs. No upload endpoint exists here, so it stops there. */
public class XmLogUploadService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The query and the JSON build run off the main thread, which is the thread that calls
        // onStartCommand.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = DaoProvider.getLogDao(getApplicationContext()).queryAllLogs();
                try {
                    String json = UploadJsonBuilder.buildUploadJson(cursor, getApplicationContext());
                    AppLog.log("log upload json length:{}", json == null ? 0 : json.length());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }
}
