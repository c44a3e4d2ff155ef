/*
 * Tracks one add-device attempt on top of BaseAction. begin stamps the start, and every begin,
 * update and finish passes its params through handleParams, which fills the user fields and
 * appends bind records; finish then stamps the end. toJson adds these fields to the base JSON, and
 * fromJson rebuilds an action from that text.
 */
package com.xm.logger_lib.action;

import com.xm.logger_lib.LogParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One add-device attempt. A "canbind" param records a successful bind check, an "otherbind"
 * param a camera already bound to another account.
 */
public class AddDevAction extends BaseAction {

    /**
     * When built from params, abnormal is always the opposite of success; fromJson reads the two
     * separately.
     */
    public static class BindRecord {
        public boolean success;
        public boolean abnormal;
        public long time;
    }

    private long beginTime;
    private long endTime;
    private int userId;
    private String userName = "";
    private String location = "";
    private String wifiName = "";
    /**
     * Holds one record per canbind or otherbind param, in arrival order; getBindRecords hands out
     * this live list.
     */
    private List<BindRecord> bindRecords = new ArrayList<>();

    @Override
    public void begin(LogParam... params) {
        beginTime = System.currentTimeMillis();
        super.begin(params);
    }

    @Override
    public boolean finish(boolean finishOutOfTimeAction, LogParam... params) {
        // super.finish only records the flag, so finish's params are handled here, before endTime
        // is stamped. The result is always true.
        super.finish(finishOutOfTimeAction, params);
        handleParams(params);
        endTime = System.currentTimeMillis();
        return true;
    }

    @Override
    protected synchronized void handleParams(LogParam... params) {
        super.handleParams(params);
        for (LogParam p : params) {
            // Keys are lower-cased, so CanBind and canbind both match. log is handled by super,
            // and unknown keys are ignored.
            switch (p.key.toLowerCase()) {
                case "canbind":
                case "otherbind":
                    BindRecord r = new BindRecord();
                    r.success = p.key.equalsIgnoreCase("canbind");
                    r.abnormal = !r.success;
                    r.time = System.currentTimeMillis();
                    bindRecords.add(r);
                    break;
                case "userid":
                    // A non-numeric user id becomes 0.
                    userId = PlayAction.parseInt(p.value);
                    break;
                case "username":
                    userName = p.value;
                    break;
                case "countrycode":
                    location = p.value;
                    break;
                case "wifiname":
                    wifiName = p.value;
                    break;
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("beginTime", beginTime);
            json.put("endTime", endTime);
            json.put("userId", userId);
            json.put("userName", userName);
            json.put("location", location);
            json.put("wifiName", wifiName);
            JSONArray arr = new JSONArray();
            for (BindRecord r : bindRecords) {
                JSONObject o = new JSONObject();
                o.put("success", r.success);
                o.put("abnormal", r.abnormal);
                o.put("time", r.time);
                arr.put(o);
            }
            json.put("bindRecords", arr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Missing keys fall back to false, 0 or an empty string, and the log is appended as stored.
     * active is not restored, so the rebuilt action reports isActive false. Malformed text, or a
     * bindRecords entry that is not an object, yields null.
     */
    public static AddDevAction fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            AddDevAction a = new AddDevAction();
            a.exception = o.optBoolean("exception");
            a.outOfTime = o.optBoolean("isOutofTimeAction");
            a.log.append(o.optString("log"));
            a.beginTime = o.optLong("beginTime");
            a.endTime = o.optLong("endTime");
            a.userId = o.optInt("userId");
            a.userName = o.optString("userName");
            a.location = o.optString("location");
            a.wifiName = o.optString("wifiName");
            JSONArray arr = o.optJSONArray("bindRecords");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject r = arr.getJSONObject(i);
                    BindRecord b = new BindRecord();
                    b.success = r.optBoolean("success");
                    b.abnormal = r.optBoolean("abnormal");
                    b.time = r.optLong("time");
                    a.bindRecords.add(b);
                }
            }
            return a;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<BindRecord> getBindRecords() {
        return bindRecords;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getLocation() {
        return location;
    }

    public String getWifiName() {
        return wifiName;
    }
}
