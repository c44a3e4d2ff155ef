/*
 * Turns stored log rows into one upload JSON document. buildUploadJson writes common app and
 * device fields into an outer object, then walks the cursor. For each supported row it decodes the
 * stored action and PhoneEnvInfo JSON and hands them to a type-specific add method, which fills
 * one item and reports whether it should be kept. Login, real-time play, playback and add-device
 * rows each have their own builder, and the first three share mapErrorCode to turn the action's
 * error scores into a reason code. Kept items go into the data_list array.
 */
package com.pelrelio.upload;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.action.Action;
import com.xm.logger_lib.action.AddDevAction;
import com.xm.logger_lib.action.LoginAction;
import com.xm.logger_lib.action.PlaybackAction;
import com.xm.logger_lib.action.RealplayAction;
import com.nordaren.utils.AppFlags;
import com.nordaren.utils.StringUtil;
import com.nordaren.utils.TimeUtil;
import com.nordaren.utils.log.Logger2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadJsonBuilder {

    /**
     * Returns null when the cursor is null or empty, when no row has a supported type, or when an
     * exception escapes; otherwise it returns the outer JSON string. validData turns true as soon
     * as a supported row is seen, even if its item is later rejected. So a batch whose rows are
     * all rejected still yields a document with an empty data_list.
     */
    public static String buildUploadJson(Cursor cursor, Context context) {
        try {
            JSONObject outerJson = new JSONObject();
            putDeviceInfo(outerJson, context);
            boolean validData = false;
            // moveToFirst positions the cursor on the first row whatever its earlier position, and
            // the do-while reads that row before advancing.
            if (cursor != null && cursor.moveToFirst()) {
                Logger2.debug("UploadJsonLogbuild", "====move to first===");
                JSONArray jsonArray = new JSONArray();
                do {
                    int colActionJson = cursor.getColumnIndex("actionJson");
                    int colPhoneEnvJson = cursor.getColumnIndex("phoneEnvJson");
                    int colActionType = cursor.getColumnIndex("actionType");
                    int colOccurredTime = cursor.getColumnIndex("occurredTime");
                    int isExceptionOption = cursor.getColumnIndex("isExceptionOption");
                    String actionJson = cursor.getString(colActionJson);
                    String phoneEnvJson = cursor.getString(colPhoneEnvJson);
                    int actionType = cursor.getInt(colActionType);
                    int exceptionOption = cursor.getInt(isExceptionOption);
                    long occurredTime = cursor.getLong(colOccurredTime);
                    JSONObject upLoadItemJs = null;
                    Logger2.debug("UploadJsonLogbuild", "======fromJson " + actionType + " " + ActionType.Login.type + " isExceptionOp:" + exceptionOption);
                    boolean addSuc = false;
                    // Each supported type follows the same pattern: decode the stored action and
                    // environment JSON, and build the item only if both decode to non-null.
                    if (actionType == ActionType.Login.type) {
                        validData = true;
                        upLoadItemJs = new JSONObject();
                        LoginAction loginAction = LoginAction.fromJson(actionJson);
                        PhoneEnvInfo envInfo = PhoneEnvInfo.fromJson(phoneEnvJson);
                        if (loginAction != null && envInfo != null) {
                            addSuc = addLoginItem(upLoadItemJs, loginAction, envInfo, occurredTime);
                        }
                    } else if (actionType == ActionType.Realplay.type && exceptionOption != 0) {
                        validData = true;
                        upLoadItemJs = new JSONObject();
                        RealplayAction realplayAction = RealplayAction.fromJson(actionJson);
                        PhoneEnvInfo envInfo = PhoneEnvInfo.fromJson(phoneEnvJson);
                        Logger2.debug("UploadJsonLogbuild", "LogAction.Realplay.type " + realplayAction + " " + envInfo);
                        if (realplayAction != null && envInfo != null) {
                            addSuc = addRealplayItem(upLoadItemJs, realplayAction, envInfo, occurredTime);
                        }
                    } else if (actionType == ActionType.Playback.type && exceptionOption != 0) {
                        validData = true;
                        upLoadItemJs = new JSONObject();
                        PlaybackAction playbackAction = PlaybackAction.fromJson(actionJson);
                        PhoneEnvInfo envInfo = PhoneEnvInfo.fromJson(phoneEnvJson);
                        if (playbackAction != null && envInfo != null) {
                            addSuc = addPlaybackItem(upLoadItemJs, playbackAction, envInfo, occurredTime);
                        }
                    } else if (actionType == ActionType.AddDev.type) {
                        validData = true;
                        upLoadItemJs = new JSONObject();
                        AddDevAction addDevAction = AddDevAction.fromJson(actionJson);
                        PhoneEnvInfo envInfo = PhoneEnvInfo.fromJson(phoneEnvJson);
                        if (addDevAction != null && envInfo != null) {
                            addSuc = addBindItem(upLoadItemJs, addDevAction, envInfo, occurredTime);
                        }
                    }

                    // An item is added only if its builder returned true; upLoadItemJs stays null
                    // for unsupported types.
                    if (upLoadItemJs != null && addSuc) {
                        jsonArray.put(upLoadItemJs);
                    }
                } while (cursor.moveToNext());
                // data_list is written only when the cursor had at least one row.
                outerJson.put("data_list", jsonArray);
            }

            if (validData) {
                return outerJson.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fills the fields shared by the whole batch; udid is always empty and ver is fixed at 1. A
     * failing put is printed and the remaining fields are skipped.
     */
    private static void putDeviceInfo(JSONObject outJson, Context c) {
        try {
            outJson.put("ver", 1);
            outJson.put("platform", "android");
            outJson.put("model", AppFlags.getModel());
            outJson.put("udid", "");
            outJson.put("appid", AppFlags.getPackageName(c));
            outJson.put("arch", AppFlags.getArch());
            outJson.put("build_code", AppFlags.getBuildCode(c));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a type 4 item for an add-device action and returns false when it must be dropped:
     * when the bind took under 15 seconds or when any step throws. user_id is the numeric id, or
     * the user name when the id is 0.
     */
    private static boolean addBindItem(JSONObject upLoadItemJs, AddDevAction addDevAction, PhoneEnvInfo envInfo, long occurredTime) {
        boolean addRes = true;
        try {
            if (upLoadItemJs != null) {
                upLoadItemJs.put("type", 4);
                upLoadItemJs.put("ip", envInfo.getIp());
                upLoadItemJs.put("app_ver", envInfo.getAppVersion());
                upLoadItemJs.put("apn", envInfo.getApn());
                upLoadItemJs.put("rssi", envInfo.getRssi());
                upLoadItemJs.put("os", envInfo.getOsVersion());
                // time is the row's stored occurred time formatted by TimeUtil, not the time of
                // the upload.
                upLoadItemJs.put("time", TimeUtil.formatTime(occurredTime));
                Object userId = addDevAction.getUserId() == 0 ? addDevAction.getUserName() : addDevAction.getUserId();
                upLoadItemJs.put("user_id", userId);
                upLoadItemJs.put("location", addDevAction.getLocation());

                upLoadItemJs.put("reason_ver", 1);

                // beginTime is the start of the bind; endTime starts at 0 and is set by one of the
                // rules below.
                long beginTime = addDevAction.getBeginTime();
                List<AddDevAction.BindRecord> theNearlist = addDevAction.getBindRecords();
                long endTime = 0L;
                // 40 is the default failure code; 0 means a successful record was found
                long errCode = 40L;
                // The first record marked success sets code 0 and takes its time as the end time;
                // later records are not examined.
                for (AddDevAction.BindRecord model : theNearlist) {
                    if (model.success) {
                        errCode = 0L;
                        endTime = model.time;
                        break;
                    }
                }

                // A single abnormal record overrides the loop result with 45, even if that record
                // was also marked success.
                if (theNearlist.size() == 1 && theNearlist.get(0).abnormal) {
                    endTime = theNearlist.get(0).time;
                    errCode = 45L;
                }

                // With no success, the end time comes from the action itself, and the Wi-Fi name
                // refines 40. A name containing 5g in any case gives 42, and this is checked
                // before special characters, which give 41. For example, a name with both gives
                // 42.
                if (errCode == 40L) {
                    endTime = addDevAction.getEndTime();
                }
                if (errCode == 40L && addDevAction.getWifiName().toLowerCase().contains("5g")) {
                    errCode = 42L;
                }
                if (errCode == 40L && StringUtil.containsSpecialChar(addDevAction.getWifiName())) {
                    errCode = 41L;
                }

                upLoadItemJs.put("reason_code", errCode);

                Logger2.debug("bindbinddev", "=====bindbinddev " + envInfo.getIp() + " beginbindtime:" + beginTime + " endbindsuctime:" + endTime + " usetime " + (endTime - beginTime) + " resoncode " + errCode);
                // Items whose bind took under 15000 ms are dropped. For example, begin 1000 and
                // end 13000 give 12000, so false is returned even though the fields are already
                // filled.
                long useTime = endTime - beginTime;
                if (useTime < 15 * 1000) {
                    return false;
                }
                // On success log holds the duration in milliseconds; otherwise it holds the fixed
                // text addErr.
                if (errCode == 0L) {
                    upLoadItemJs.put("log", useTime);
                } else {
                    String param1 = "**" + useTime + "**" + addDevAction.getLog();
                    upLoadItemJs.put("log", "addErr");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            addRes = false;
        }
        return addRes;
    }

    /**
     * Builds a type 1 item for a login action. addRes starts false and only becomes true after the
     * checks below, so an exception also drops the item.
     */
    private static boolean addLoginItem(JSONObject upLoadItemJs, LoginAction loginAction, PhoneEnvInfo envInfo, long occurredTime) {
        boolean addRes = false;
        try {
            if (upLoadItemJs != null) {
                upLoadItemJs.put("type", 1);
                upLoadItemJs.put("ip", envInfo.getIp());
                upLoadItemJs.put("app_ver", envInfo.getAppVersion());
                upLoadItemJs.put("apn", envInfo.getApn());
                upLoadItemJs.put("rssi", envInfo.getRssi());
                upLoadItemJs.put("os", envInfo.getOsVersion());
                upLoadItemJs.put("time", TimeUtil.formatTime(occurredTime));
                upLoadItemJs.put("location", loginAction.getCountryCode());
                upLoadItemJs.put("user_id", loginAction.getUsername());
                upLoadItemJs.put("reason_ver", 1);
                // A code of 0 means no positive error score matched a known code. The log then
                // holds the login duration; otherwise it holds the fixed text LoginErr.
                int code = mapErrorCode(loginAction.getErrPercents(), loginAction, ActionType.Login);
                upLoadItemJs.put("reason_code", code);
                if (code == 0) {
                    upLoadItemJs.put("log", loginAction.getEndTime() - loginAction.getBeginTime());
                } else {
                    String logValue = "**" + (loginAction.getEndTime() - loginAction.getBeginTime()) + "**" + loginAction.getLog();
                    upLoadItemJs.put("log", "LoginErr");
                }

                Logger2.debug("UploadLog", "addLoginItemToArr ip:" + envInfo.getIp() + " location:" + loginAction.getCountryCode() + " usetime:" + (loginAction.getEndTime() - loginAction.getBeginTime()));
            }
            // The item is dropped when the IP, country code or user name is empty, or when the
            // login took more than 30000 ms; exactly 30000 is kept. The fields are written before
            // this check, but the caller discards the item on false.
            if (TextUtils.isEmpty(envInfo.getIp()) || TextUtils.isEmpty(loginAction.getCountryCode())
                    || TextUtils.isEmpty(loginAction.getUsername())
                    || loginAction.getEndTime() - loginAction.getBeginTime() > 30*1000) {
                return false;
            }
            addRes = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addRes;
    }

    /**
     * Builds a type 3 item for a playback action. Unlike the other builders it returns true when
     * upLoadItemJs is null, and false only when an exception is thrown or the first I-frame time
     * is out of range.
     */
    private static boolean addPlaybackItem(JSONObject upLoadItemJs, PlaybackAction playbackAction, PhoneEnvInfo envInfo, long occurredTime) {
        boolean addRes = false;
        if (upLoadItemJs != null) {
            try {
                upLoadItemJs.put("type", 3);
                upLoadItemJs.put("ip", envInfo.getIp());
                upLoadItemJs.put("app_ver", envInfo.getAppVersion());
                upLoadItemJs.put("apn", envInfo.getApn());
                upLoadItemJs.put("rssi", envInfo.getRssi());
                upLoadItemJs.put("os", envInfo.getOsVersion());
                upLoadItemJs.put("time", TimeUtil.formatTime(occurredTime));
                upLoadItemJs.put("location", playbackAction.getLocation());
                upLoadItemJs.put("user_id", playbackAction.getUserId());
                upLoadItemJs.put("log", playbackAction.getLog());
                upLoadItemJs.put("reason_ver", 1);
                int reason_code = mapErrorCode(playbackAction.getErrPercents(), playbackAction, ActionType.Playback);

                upLoadItemJs.put("reason_code", reason_code);
                String logValue;
                if (reason_code == 0) {
                    logValue = "playBackSuc";
                } else {
                    logValue = "playBackFail";
                }
                // This put replaces the log value written above, so the item carries only
                // playBackSuc or playBackFail.
                upLoadItemJs.put("log", logValue);
                // Reason code 31 replaces the mapped code when playback reports success with a
                // non-zero success timestamp but received no I-frames.
                if (playbackAction.getPlaySucTimestamp() != 0 && playbackAction.isPlaySuc() && playbackAction.getIFrameCount() == 0) {
                    upLoadItemJs.put("reason_code", 31);
                }

                upLoadItemJs.put("ipc_mac", playbackAction.getIpcMac());
                upLoadItemJs.put("file", playbackAction.getFileName());
                // pos is sent as text; for example, 25 becomes 25%.
                upLoadItemJs.put("pos", playbackAction.getPosPercent() + "%");
                upLoadItemJs.put("ipc_rmware", playbackAction.getCameraVersion());
                upLoadItemJs.put("iframe", playbackAction.getIFrameCount());
                upLoadItemJs.put("pframe", playbackAction.getPFrameCount());
                upLoadItemJs.put("play_suc_use_time", playbackAction.getPlaySucUseTime());
                upLoadItemJs.put("first_iframe_use_time", playbackAction.getFirstIFrameUseTime());
                upLoadItemJs.put("total_play_suc_time", playbackAction.getTotalPlaySucTime());
                // Items with a negative first I-frame time, or one above 100000 ms, are dropped;
                // exactly 100000 passes.
                if (playbackAction.getFirstIFrameUseTime() < 0 || playbackAction.getFirstIFrameUseTime() > 100 * 1000) {
                    return addRes;
                }

                Logger2.debug("UploadLog", "2ipc_rmware:" + playbackAction.getCameraVersion() + " location:" + playbackAction.getLocation());
            } catch (Exception e) {
                e.printStackTrace();
                return addRes;
            }
        }
        return true;
    }

    /**
     * Builds a type 2 item for a real-time play action. It returns false only when an exception is
     * thrown, and has no range checks like the playback builder's.
     */
    private static boolean addRealplayItem(JSONObject upLoadItemJs, RealplayAction realplayAction, PhoneEnvInfo envInfo, long occurredTime) {
        boolean addRes = true;
        try {
            if (upLoadItemJs != null) {
                upLoadItemJs.put("type", 2);
                upLoadItemJs.put("ip", envInfo.getIp());
                upLoadItemJs.put("app_ver", envInfo.getAppVersion());
                upLoadItemJs.put("apn", envInfo.getApn());
                upLoadItemJs.put("rssi", envInfo.getRssi());
                upLoadItemJs.put("os", envInfo.getOsVersion());
                upLoadItemJs.put("time", TimeUtil.formatTime(occurredTime));
                upLoadItemJs.put("location", realplayAction.getLocation());
                upLoadItemJs.put("user_id", realplayAction.getUserId());
                upLoadItemJs.put("reason_ver", 1);
                int reason_code = mapErrorCode(realplayAction.getErrPercents(), realplayAction, ActionType.Realplay);
                upLoadItemJs.put("reason_code", reason_code);
                String logValue;
                if (reason_code == 0) {
                    logValue = "realplaySuc";
                } else {
                    logValue = "realplayFail";

                }
                upLoadItemJs.put("log", logValue);

                // As in playback, a reported success with a non-zero timestamp and zero I-frames
                // replaces the mapped code, here with 21.
                if (realplayAction.getPlaySucTimestamp() != 0 && realplayAction.isPlaySuc() && realplayAction.getIFrameCount() == 0) {
                    upLoadItemJs.put("reason_code", 21);
                }
                upLoadItemJs.put("ipc_mac", realplayAction.getIpcMac());
                upLoadItemJs.put("ipc_rmware", realplayAction.getCameraVersion());
                upLoadItemJs.put("iframe", realplayAction.getIFrameCount());
                upLoadItemJs.put("pframe", realplayAction.getPFrameCount());
                upLoadItemJs.put("play_suc_use_time", realplayAction.getPlaySucUseTime());
                upLoadItemJs.put("first_iframe_use_time", realplayAction.getFirstIFrameUseTime());
                upLoadItemJs.put("total_play_suc_time", realplayAction.getTotalPlaySucTime());

                Logger2.debug("UploadLog", "1ipc_rmware:" + realplayAction.getCameraVersion() + " location:" + realplayAction.getLocation());
            }
        } catch (Exception e) {
            e.printStackTrace();
            addRes = false;
        }
        return addRes;
    }

    // picks the error with the highest score and maps it to an upload reason code
    private static int mapErrorCode(HashMap<Integer, Float> errorMap, Action topLoadAction, ActionType actionType) {
        // Only scores strictly above 0 count, so an empty map, or one with no positive score,
        // returns 0. The strict comparison keeps the first of equal top scores in HashMap
        // iteration order, which is not defined. A null map throws, and each caller catches it.
        int topLogCode = 0;
        int maxCode = 0;
        float maxSource = 0;
        for (Map.Entry<Integer, Float> en :
                errorMap.entrySet()) {
            if (en.getValue() > maxSource) {
                maxSource = en.getValue();
                maxCode = en.getKey();

            }
        }
        // The winning key is looked up in the switch, and keys without a case return 0. For
        // example, scores {102: 0.3, 12001: 0.7} pick 12001 and give 104.
        if (maxSource != 0) {
            switch (maxCode) {
                case 102:
                    topLogCode = 11;
                    break;
                case 104:
                    topLogCode = 12;
                    break;
                case 802:
                    topLogCode = 100;
                    break;
                case 1201:
                    topLogCode = 13;
                    break;
                case 11501:
                case 11502:
                case 11503:
                case 11507:
                    topLogCode = 101;
                    break;
                case 11509:
                    topLogCode = 102;
                    break;
                case 12000:
                case 12001:
                case 12002:
                    topLogCode = 104;
                    break;
                case 12005:
                    topLogCode = 106;
                    break;
                case 14000:
                    topLogCode = 108;
                    break;
                case 15000:
                    // 15000 is the only key whose code depends on the action type; any other type
                    // leaves 0.
                    if (actionType == ActionType.Login) {
                        topLogCode = 10;
                    } else if (actionType == ActionType.Realplay) {
                        topLogCode = 20;
                    } else if (actionType == ActionType.Playback) {
                        topLogCode = 30;
                    }
                    break;
                case 40002:
                    topLogCode = 103;
                    break;
                case 40003:
                    topLogCode = 105;
                    break;
                case 500002:
                    topLogCode = 1;
                    break;
                case 500005:
                    topLogCode = 109;
                    break;
                case 500010:
                    topLogCode = 43;
                    break;
                case 600010:
                    topLogCode = 111;
                    break;
                case 5000010:
                    topLogCode = 110;
                    break;
                default:
                    break;
            }
        }
        return topLogCode;
    }


}
