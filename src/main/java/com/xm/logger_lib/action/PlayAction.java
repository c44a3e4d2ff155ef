/*
 * Extends ErrorStatsAction with play-session fields filled from params. begin stamps beginTime,
 * and each handleParams call reads the identity keys and timing markers, measuring durations
 * against that stamp with one clock reading per call. toJson adds everything, including the error
 * count and per-code percents, to the base JSON. readJson is its inverse, which PlaybackAction and
 * RealplayAction use in fromJson.
 */
package com.xm.logger_lib.action;

import com.xm.logger_lib.LogParam;

import org.json.JSONObject;

/**
 * One play session: camera identity from begin's params, frame counts and the play-success and
 * first-I-frame times measured from begin.
 */
public class PlayAction extends ErrorStatsAction {
    protected int cameraId;
    protected int userId;
    protected String ipcMac = "";
    protected String location = "";
    protected String cameraVersion = "";
    protected long beginTime;
    protected boolean playSuc;
    /**
     * Stays 0 until a playsuc param arrives; stopsuc checks it to tell whether play ever
     * succeeded.
     */
    protected long playSucTimestamp;
    protected long playSucUseTime;
    protected long firstIFrameUseTime;
    protected long totalPlaySucTime;
    protected int iFrameCount;
    protected int pFrameCount;

    @Override
    public void begin(LogParam... params) {
        // Stamped before super.begin handles params, because a playsuc or iframecount given to
        // begin is measured from beginTime; otherwise the durations would be taken from 0.
        beginTime = System.currentTimeMillis();
        super.begin(params);
    }

    @Override
    protected synchronized void handleParams(LogParam... params) {
        super.handleParams(params);
        // One clock reading covers the whole batch, so params in the same call share a timestamp.
        long now = System.currentTimeMillis();
        for (LogParam p : params) {
            switch (p.key.toLowerCase()) {
                case "cameraid":
                    cameraId = parseInt(p.value);
                    break;
                case "userid":
                    userId = parseInt(p.value);
                    break;
                case "mac":
                    ipcMac = p.value;
                    break;
                case "countrycode":
                    location = p.value;
                    break;
                case "playsuc":
                    playSuc = true;
                    playSucTimestamp = now;
                    // A repeated playsuc overwrites both values. For example, begin at 1000 ms and
                    // playsuc at 3500 ms give 2500.
                    playSucUseTime = now - beginTime;
                    break;
                case "iframecount":
                    // Only the first iframecount sets the delay; each such param counts one frame,
                    // and its value is ignored.
                    if (iFrameCount == 0) {
                        firstIFrameUseTime = now - beginTime;
                    }
                    iFrameCount++;
                    break;
                case "pframecount":
                    pFrameCount++;
                    break;
                case "stopsuc":
                    if (playSucTimestamp != 0) {
                        // For example, playsuc at 3500 and stopsuc at 63500 give 60000; a stopsuc
                        // before any playsuc leaves the total at 0.
                        totalPlaySucTime = now - playSucTimestamp;
                    }
                    break;
            }
        }
    }

    /**
     * Null, non-numeric or out-of-range text gives 0. It is package-private, so AddDevAction and
     * PlaybackAction share it.
     */
    static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("cameraId", cameraId);
            json.put("userId", userId);
            json.put("ipcMac", ipcMac);
            json.put("location", location);
            json.put("cameraVersion", cameraVersion);
            json.put("beginTime", beginTime);
            json.put("playSuc", playSuc);
            json.put("playSucTimestamp", playSucTimestamp);
            json.put("playSucUseTime", playSucUseTime);
            json.put("firstIFrameUseTime", firstIFrameUseTime);
            json.put("totalPlaySucTime", totalPlaySucTime);
            json.put("iFrameCount", iFrameCount);
            json.put("pFrameCount", pFrameCount);
            // readJson expects each errs entry to carry errcode and percent.
            json.put("errTimes", errCount);
            json.put("errs", buildErrorsJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Reads the keys that toJson writes, defaulting missing scalars to false, 0 or empty. An errs
     * entry without errcode or percent throws, which the fromJson callers turn into null. The
     * active flag stays unset.
     */
    void readJson(JSONObject json) throws Exception {
        exception = json.optBoolean("exception");
        outOfTime = json.optBoolean("isOutofTimeAction");
        log.append(json.optString("log"));
        cameraId = json.optInt("cameraId");
        userId = json.optInt("userId");
        ipcMac = json.optString("ipcMac");
        location = json.optString("location");
        cameraVersion = json.optString("cameraVersion");
        beginTime = json.optLong("beginTime");
        playSuc = json.optBoolean("playSuc");
        playSucTimestamp = json.optLong("playSucTimestamp");
        playSucUseTime = json.optLong("playSucUseTime");
        firstIFrameUseTime = json.optLong("firstIFrameUseTime");
        totalPlaySucTime = json.optLong("totalPlaySucTime");
        iFrameCount = json.optInt("iFrameCount");
        pFrameCount = json.optInt("pFrameCount");
        errCount = json.optInt("errTimes");
        org.json.JSONArray arr = json.optJSONArray("errs");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // percent is stored as a float, so double values lose precision.
                errPercents.put(o.getInt("errcode"), (float) o.getDouble("percent"));
            }
        }
    }

    public int getCameraId() {
        return cameraId;
    }

    /**
     * cameraVersion is never filled from params, only here or by readJson.
     */
    public void setCameraVersion(String cameraVersion) {
        this.cameraVersion = cameraVersion;
    }

    public String getCameraVersion() {
        return cameraVersion;
    }

    public int getUserId() {
        return userId;
    }

    public String getIpcMac() {
        return ipcMac;
    }

    public String getLocation() {
        return location;
    }

    public boolean isPlaySuc() {
        return playSuc;
    }

    public long getPlaySucTimestamp() {
        return playSucTimestamp;
    }

    public long getPlaySucUseTime() {
        return playSucUseTime;
    }

    public long getFirstIFrameUseTime() {
        return firstIFrameUseTime;
    }

    public long getTotalPlaySucTime() {
        return totalPlaySucTime;
    }

    public int getIFrameCount() {
        return iFrameCount;
    }

    public int getPFrameCount() {
        return pFrameCount;
    }
}
