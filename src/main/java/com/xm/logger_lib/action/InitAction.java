/*
 * Records the timing of an init phase and a location phase, plus location, server code and manager
 * IP values, from the params passed to begin, update and finish. Error codes are counted by the
 * parent class. finish returns true only after both an 'initend' and a 'locationend' param have
 * been seen, so until then LoginTracker keeps the action and its countdown alive.
 */
package com.xm.logger_lib.action;

import com.xm.logger_lib.LogParam;
import com.nordaren.utils.TimeUtils;
import com.nordaren.utils.log.Logger2;

import java.util.Map;

import org.json.JSONObject;

public class InitAction extends ErrorStatsAction {

    private long initBeginTime;

    private long initEndTime;

    private long locationBeginTime;

    private long locationEndTime;

    private String lastLocation = "";
    private String curLocation = "";

    private String serverCode = "";

    private String mgrIp = "";

    /**
     * Set by an 'initend' param and never cleared; together with located it decides what finish
     * returns.
     */
    private boolean inited;

    private boolean located;


    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();


        try {
            // Times are epoch milliseconds and stay 0 when the matching param never arrived,
            // except InitBeginTime, which begin sets.
            json.put("InitBeginTime", this.initBeginTime);
            json.put("InitEndTime", this.initEndTime);
            json.put("LocationBeginTime", this.locationBeginTime);
            json.put("LocationEndTime", this.locationEndTime);
            json.put("InitLastLocation", this.lastLocation);
            json.put("InitCurLocation", this.curLocation);
            json.put("InitServercode", this.serverCode);
            json.put("InitMgrIp", this.mgrIp);



            json.put("isInited", inited);
            json.put("isLocationed", located);


            json.put("errTimes", this.errCount);
            json.put("errs", buildErrorsJson());
            json.put("exception", exception);
            json.put("log", getLog());
            json.put("isOutofTimeAction",outOfTime);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;

    }

    @Override
    protected synchronized void handleParams(LogParam... params) {
        super.handleParams(params);

        for (LogParam p : params) {

            switch (p.key.toLowerCase()) {
                case "initbegin":
                    initBeginTime = System.currentTimeMillis();
                    break;
                case "initend":
                    initEndTime = System.currentTimeMillis();
                    inited = true;
                    break;
                case "locationbegin":
                    Logger2.log("initloger","locationbegin---- " );
                    locationBeginTime = System.currentTimeMillis();
                    break;
                case "locationend":
                    Logger2.log("initloger","locationend---- " );
                    locationEndTime = System.currentTimeMillis();
                    located = true;
                    break;
                case "lastlocation":
                    lastLocation = p.value;
                    break;
                case "curlocation":
                    curLocation = p.value;
                    break;

                case "servercode":
                    serverCode = p.value;
                    break;
                case "mgrip":
                    mgrIp = p.value;
                    break;

            }
        }
    }



    @Override
    public synchronized boolean finish(boolean finishOuttimeAction, LogParam... params) {
        super.finish(finishOuttimeAction,params);

        Logger2.log("initloger","logFinish " + inited + " " + located );
        // Returning false makes LoginTracker keep this action, so an 'initend' without a
        // 'locationend', or the reverse, leaves it open to a later finish or to the timeout.
        return inited && located;
    }

    @Override
    public void begin(LogParam... params) {
        Logger2.log("initloger","logBegin---- " );
        super.begin(params);
        // Stamped after the parent's begin, as the start time used when no 'initbegin' param
        // follows.
        initBeginTime = System.currentTimeMillis();

    }


    @Override
    public boolean isOutofTimeAction() {
        return outOfTime;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("init action " ).append("InitBeginTime:").append(TimeUtils.formatTime(this.initBeginTime)).append("\r\n");
        b.append("InitEndTime:").append(TimeUtils.formatTime(this.initEndTime)).append("\r\n");
        b.append("LocationBeginTime:").append(TimeUtils.formatTime(this.locationBeginTime)).append("\r\n");
        b.append("LocationEndTime:").append(TimeUtils.formatTime(this.locationEndTime)).append("\r\n");


        b.append("InitLastLocation:").append(this.lastLocation).append("\r\n");
        b.append("InitCurLocation:").append(this.curLocation).append("\r\n");
        b.append("InitServercode:").append(this.serverCode).append("\r\n");
        b.append("InitMgrIp:").append(this.mgrIp).append("\r\n");


        // Shares come from the last finish; before any finish this map is empty.
        for (Map.Entry<Integer, Float> entry : errPercents.entrySet()) {
            b.append("errcode:").append(entry.getKey()).append("--");
            b.append("percent:").append(entry.getValue()).append("\r\n");
        }

        b.append("log:").append(getLog());

        return b.toString();

    }

}
