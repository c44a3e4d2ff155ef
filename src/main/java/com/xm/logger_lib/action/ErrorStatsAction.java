/*
 * Counts how often each error code arrives in params and, on finish, turns the counts into each
 * code's share of all errors, which subclasses write into their JSON and text output.
 */
package com.xm.logger_lib.action;

import com.xm.logger_lib.LogParam;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorStatsAction extends BaseAction {


    protected int errCount;

    protected HashMap<Integer, Integer> errCounts = new HashMap<>(); //key:errcode,value:times

    protected HashMap<Integer, Float> errPercents = new HashMap<>(); //key:errcode,value:percent




    //统计错误数量
    @Override
    protected void handleParams(LogParam... params) {
        super.handleParams(params);
        for (LogParam p : params) {

            // Keys match case-insensitively, and a value that is not an integer is skipped without
            // being counted.
            if (p.key.toLowerCase().equals("errcode")) {
                String sErrcode = p.value;
                int code = 0;
                try {
                    code = Integer.valueOf(sErrcode);
                } catch (Exception e) {
                    continue;
                }

                Integer count = errCounts.get(code);
                if (count == null || count == 0) {
                    errCounts.put(code, 1);
                } else {
                    errCounts.put(code, count + 1);
                }

            }
        }

    }

    @Override
    public boolean finish(boolean finishOuttimeAction, LogParam... params) {
        super.finish(finishOuttimeAction, params);

        // errCount is reset first, so each further finish call recomputes the current totals.
        errCount = 0;
        for (Map.Entry<Integer, Integer> e : errCounts.entrySet()) {
            errCount += e.getValue();
        }

        for (Map.Entry<Integer, Integer> e : errCounts.entrySet()) {
            // Example: counts {101: 2, 205: 1} give errCount 3 and shares 0.667 and 0.333. No
            // division by zero occurs, because the loop only runs when a code was counted and
            // every count is at least 1.
            float p = (e.getValue() * 1.0F) / errCount ;
            errPercents.put(e.getKey(), p);
        }
        return true;
    }

    /**
     * Writes one {errcode, percent} object per entry; if a put fails, the array built so far is
     * returned.
     */
    JSONArray buildErrorsJson () {
        JSONArray json = new JSONArray();
        try {
            int i = 0;
            for (Map.Entry<Integer, Float> entry : errPercents.entrySet()) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("errcode", entry.getKey().intValue());
                jsonItem.put("percent", entry.getValue().floatValue());
                json.put(i++, jsonItem);
            }
        } catch (Exception e) {

        }

        return json;
    }

    public HashMap<Integer, Float> getErrPercents() {
        return errPercents;
    }
}
