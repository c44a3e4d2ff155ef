/*
 * Builds and finishes a LoginAction directly, hands it to LogDbReporter.onActionFinished, then
 * reads all log rows into upload JSON. It finds the entry whose user_id is the logged username and
 * expects type 1 and a location taken from the countrycode param.
 */
package com.pelrelio.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.database.Cursor;

import com.pelrelio.AppSdk;
import com.pelrelio.db.DaoProvider;
import com.xm.logger_lib.ActionType;
import com.xm.logger_lib.LogParam;
import com.xm.logger_lib.action.LoginAction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogDbReporterTest {
    @Test
    public void aStoredLoginActionIsReadBackIntoTheUploadJson() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AppSdk.init(app);
        LoginAction action = new LoginAction();
        action.begin(new LogParam("username", "reporter@example.com"), new LogParam("countrycode", "US"));
        // The action is finished before it is reported, so the reporter receives a completed
        // action.
        action.finish(false);

        new LogDbReporter(app).onActionFinished(ActionType.Login, action);

        Cursor cursor = DaoProvider.getLogDao(app).queryAllLogs();
        String json;
        // finally closes the cursor even when building the JSON throws.
        try {
            json = UploadJsonBuilder.buildUploadJson(cursor, app);
        } finally {
            cursor.close();
        }
        assertNotNull(json);
        JSONArray items = new JSONObject(json).getJSONArray("data_list");
        JSONObject item = null;
        // The table is not cleared first, so the entry is found by matching user_id, not by
        // position; the last match is kept.
        for (int i = 0; i < items.length(); i++) {
            if ("reporter@example.com".equals(items.getJSONObject(i).optString("user_id"))) {
                item = items.getJSONObject(i);
            }
        }
        assertNotNull(item);
        assertEquals(1, item.getInt("type"));
        assertEquals("US", item.getString("location"));
    }
}
