/*
 * Records one login attempt: user name, user id, country and server codes, begin and end times,
 * and the error-code shares from its parent. toJson and fromJson use the same keys, so a saved
 * login can be rebuilt, but the raw per-code counts are not part of the JSON. finish always
 * returns true, so LoginTracker ends a login on its first finish call.
 */
package com.xm.logger_lib.action;

import com.xm.logger_lib.LogParam;
import com.nordaren.utils.TimeUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginAction extends ErrorStatsAction {

    String username = "";

    long userId = 0;

    String countryCode = "";

    String serverCode = "";

    /**
     * Epoch milliseconds set by begin and finish; 0 until then.
     */
    long beginTime;
    long endTime;


    @Override
    public JSONObject toJson () {
        JSONObject json = new JSONObject();


        try {
            json.put("username", this.username);
            json.put("countryCode", this.countryCode);
            json.put("serverCode", this.serverCode);
            // Times are written as raw milliseconds under the 'ms' keys that fromJson reads back.
            json.put("endTimems", this.endTime);
            json.put("beginTimems", this.beginTime);
            json.put("errTimes", this.errCount);



            json.put("errs",buildErrorsJson());
            json.put("exception", exception);
            json.put("log", getLog());
            json.put("exception", exception);
            json.put("isOutofTimeAction",outOfTime);
            json.put("userid", userId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    @Override
    protected void handleParams(LogParam... params) {
        super.handleParams(params);
        // Keys compare in lower case, so 'UserName' and 'username' both set the name; other keys
        // are ignored here.
        for (LogParam p : params) {
            if (p.key.toLowerCase().equals("username")) {
                this.username = p.value;
            } else if(p.key.toLowerCase().equals("countrycode")) {
                this.countryCode = p.value;

            } else if (p.key.toLowerCase().equals("servercode")) {
                this.serverCode = p.value;
            } else if (p.key.toLowerCase().equals("userid")) {
                try {
                    // Parsed as long, so an id outside the int range, such as
                    // "4294967296", is kept; a non-number is stored as 0.
                    userId = Long.parseLong(p.value);
                } catch (Exception e ) {
                    userId = 0;
                }
            }
        }
    }


    @Override
    public boolean finish(boolean finishOuttimeAction,LogParam... params) {
        // The parent computes errCount and the shares first. The end time is stamped next, and the
        // finish params are then read for login fields, so fields passed only at finish still
        // appear in toJson.
        super.finish(finishOuttimeAction, params);
        this.endTime = System.currentTimeMillis();
        handleParams(params);
        return true;
    }

    @Override
    public void begin(LogParam... params) {
        super.begin(params);
        this.beginTime = System.currentTimeMillis();
    }

    @Override
    public void update(LogParam... params) {
        super.update(params);
    }


    public String getUsername() {
        return username;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    @Override
    public boolean isOutofTimeAction() {
        return outOfTime;
    }

    @Override
    public String toString() {

        StringBuilder b = new StringBuilder();
        b.append("login action ").append("username:").append(this.username).append("\r\n");
        b.append("countryCode: ").append(this.countryCode).append("\r\n");
        b.append("serverCode: ").append(this.serverCode).append("\r\n");
        b.append("endTime: ").append(TimeUtils.formatTime(this.endTime)).append("\r\n");
        b.append("beginTime: ").append(TimeUtils.formatTime(this.beginTime)).append("\r\n");
        b.append("endTimems: ").append(this.endTime).append("\r\n");
        b.append("beginTimems: ").append(this.beginTime).append("\r\n");
        b.append("errtimes: ").append(this.errCount).append("\r\n");

        for (Map.Entry<Integer, Float> entry : errPercents.entrySet()) {
            b.append("errcode:").append(entry.getKey()).append("--");
            b.append("percent:").append(entry.getValue()).append("\r\n");
        }
        b.append("log: ").append(getLog()).append("\r\n");
        // Printed as true when no exception was recorded.
        b.append("login res:").append(!exception);

        return b.toString();
    }


    /**
     * Rebuilds a LoginAction from toJson output, with missing keys falling back to empty strings,
     * 0 and false. Only the shares are restored, so errCounts stays empty, and a later finish sets
     * errCount to 0 without touching the loaded shares. Invalid JSON makes it return null.
     */
    public static LoginAction fromJson (String json) {
        try {
            JSONObject jsonRoot = new JSONObject(json);
            LoginAction result = new LoginAction();

            result.username = jsonRoot.optString("username");
            result.countryCode = jsonRoot.optString("countryCode");
            result.serverCode = jsonRoot.optString("serverCode");
            result.beginTime = jsonRoot.optLong("beginTimems");
            result.endTime = jsonRoot.optLong("endTimems");
            result.errCount = jsonRoot.optInt("errTimes");
            result.username = jsonRoot.optString("username");


            JSONArray arr = jsonRoot.optJSONArray("errs");
            if (arr != null) {
                for (int i = 0 ; i < arr.length(); i++) {
                    JSONObject jobj = arr.optJSONObject(i);
                    if (jobj != null) {
                        // Unlike the opt calls, getDouble throws when 'percent' is missing or not
                        // a number, which ends the whole parse in the catch and returns null.
                        result.errPercents.put(jobj.optInt("errcode"), (float)jobj.getDouble("percent"));
                    }
                }
            }

            // The stored log text is appended to whatever the new action's log already holds.
            result.log.append(jsonRoot.optString("log"));
            result.exception = jsonRoot.optBoolean("exception");
            result.outOfTime = jsonRoot.optBoolean("isOutofTimeAction");
            result.userId = jsonRoot.optLong("userid");

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
