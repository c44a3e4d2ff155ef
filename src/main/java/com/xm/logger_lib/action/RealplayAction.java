/*
 * A PlayAction with no extra fields; fromJson rebuilds it through readJson and returns null on
 * malformed text.
 */
package com.xm.logger_lib.action;

import org.json.JSONObject;

public class RealplayAction extends PlayAction {

    public static RealplayAction fromJson(String json) {
        try {
            RealplayAction a = new RealplayAction();
            a.readJson(new JSONObject(json));
            return a;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
