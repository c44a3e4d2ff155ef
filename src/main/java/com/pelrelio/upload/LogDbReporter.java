/*
 * Records finished logger actions as database rows for later upload. onActionFinished receives
 * each action. Real-time and playback actions first wait for a camera version lookup through
 * DeviceManager, which reports back through a callback that stores the version on the action.
 * Other types are saved at once. saveLog combines the action's JSON, its type code, a fresh
 * PhoneEnvInfo snapshot and the exception flag into a DbXmLog, then inserts it through the ILogDao
 * obtained in the constructor.
 */
package com.pelrelio.upload;

import android.content.Context;

import com.pelrelio.db.DaoProvider;
import com.pelrelio.db.dao.idao.ILogDao;
import com.pelrelio.db.model.DbXmLog;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.action.Action;
import com.xm.logger_lib.action.PlayAction;
import com.xm.logger_lib.listener.ActionListener;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.sys.DeviceManager;
import com.nordaren.core.sysInterface.OnXmListener;
import com.nordaren.utils.TimeUtil;
import com.nordaren.utils.log.Logger2;

import org.json.JSONObject;

public class LogDbReporter implements ActionListener {
    private Context context;
    private ILogDao logDao;

    public LogDbReporter(Context context) {
        this.context = context;
        logDao = DaoProvider.getLogDao(context);
    }

    @Override
    public void onActionFinished(ActionType actionType, final Action action) {
        // Realplay and Playback actions are cast to PlayAction here, so any action arriving with
        // these types must be a PlayAction or the cast throws.
        if (actionType == ActionType.Realplay || actionType == ActionType.Playback) {
            // play actions are stored once the camera firmware version is known
            DeviceManager.getInstance().xmGetInfoManager(((PlayAction) action).getCameraId()).xmGetCameraVersion(new OnXmListener() {
                public void onVersionReceived(String version) {
                    ((PlayAction) action).setCameraVersion(version);
                    saveLog(actionType, action);
                }

                @Override
                public void onErr(XmErrInfo errInfo) {
                    ((PlayAction) action).setCameraVersion("");
                    saveLog(actionType, action);
                }

                @Override
                public void onSuc(Object result) {
                    onVersionReceived((String) result);
                }
            });
        } else {
            saveLog(actionType, action);
        }
    }

    private void saveLog(ActionType actionType, Action action) {
        long now = TimeUtil.currentTime();
        DbXmLog dbLog = new DbXmLog();
        dbLog.setOccurredTime(now);
        dbLog.setActionJson(action.toJson().toString());
        dbLog.setActionType(actionType.type);
        PhoneEnvInfo envInfo = PhoneEnvInfo.collect(context);
        JSONObject json = envInfo.toJson();
        dbLog.setPhoneEnvJson(json == null ? "" : json.toString());
        dbLog.setExceptionOption(action.getExceptionOption());
        logDao.insertLog(dbLog);
        Logger2.debug("UploadJsonLog", " mDao.insertLog:" + action.toJson().toString());
    }
}
