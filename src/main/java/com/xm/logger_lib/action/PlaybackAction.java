/*
 * Adds recorded-file details to PlayAction. handleParams reads filename, filelen and playpos after
 * the play keys, toJson appends them, and fromJson rebuilds the whole action.
 */
package com.xm.logger_lib.action;

import com.xm.logger_lib.LogParam;

import org.json.JSONObject;

public class PlaybackAction extends PlayAction {
    private String fileName = "";
    private long fileLen;
    private long playPos;

    @Override
    protected synchronized void handleParams(LogParam... params) {
        super.handleParams(params);
        for (LogParam p : params) {
            switch (p.key.toLowerCase()) {
                case "filename":
                    fileName = p.value;
                    break;
                case "filelen":
                    // parseInt limits these values to int range before widening them to long; bad
                    // text gives 0.
                    fileLen = parseInt(p.value);
                    break;
                case "playpos":
                    playPos = parseInt(p.value);
                    break;
            }
        }
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = super.toJson();
        try {
            json.put("fileName", fileName);
            json.put("fileLen", fileLen);
            json.put("playPos", playPos);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public static PlaybackAction fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            PlaybackAction a = new PlaybackAction();
            // readJson first restores the base and play fields; any failure returns null.
            a.readJson(o);
            a.fileName = o.optString("fileName");
            a.fileLen = o.optLong("fileLen");
            a.playPos = o.optLong("playPos");
            return a;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getFileName() {
        return fileName;
    }

    public long getPosPercent() {
        // Integer percent, truncated: playPos 250 of fileLen 1000 gives 25. A fileLen of 0 or less
        // gives 0 instead of dividing.
        return fileLen > 0 ? playPos * 100 / fileLen : 0;
    }
}
