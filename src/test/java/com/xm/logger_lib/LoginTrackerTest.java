/*
 * Checks the LoginTracker life cycle through one static listener that queues each finished action
 * with its type. The first test starts, updates and finishes a Login action, then inspects its
 * JSON, error counts, log, timeout flags and fromJson round trip. The second leaves an Init action
 * pending and waits until the tracker reports it as out of time. Both tests share the queue, so
 * each clears it first.
 */
package com.xm.logger_lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.xm.logger_lib.action.Action;
import com.xm.logger_lib.action.InitAction;
import com.xm.logger_lib.action.LoginAction;
import com.xm.logger_lib.listener.ActionListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginTrackerTest {
    /**
     * Static so the listener, added once in the static initializer when the class loads, feeds
     * both tests.
     */
    private static final BlockingQueue<Object[]> finished = new LinkedBlockingQueue<>();

    static {
        LoginTracker.addListener(new ActionListener() {
            @Override
            public void onActionFinished(ActionType type, Action action) {
                finished.add(new Object[]{type, action});
            }
        });
    }

    @Test
    public void finishedLoginReachesTheListenerWithItsParams() throws Exception {
        finished.clear();
        LoginTracker.startTimeout(ActionType.Login, new LogParam("username", "alice"), new LogParam("log", "#begin"));
        // Three errcode params, two of them 102 and one 104: errTimes becomes 3 and the share of
        // 102 is 2/3, about 0.6667, so repeats are counted each time.
        LoginTracker.updateAction(ActionType.Login, new LogParam("errcode", "102"), new LogParam("errcode", "102"),
                new LogParam("errcode", "104"), new LogParam("countryCode", "SE"));
        LoginTracker.finishAction(ActionType.Login, false, new LogParam("userid", "42"));

        Object[] got = finished.poll(1, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals(ActionType.Login, got[0]);
        LoginAction action = (LoginAction) got[1];
        JSONObject json = action.toJson();
        assertEquals("alice", json.getString("username"));
        assertEquals("SE", json.getString("countryCode"));
        // The userid passed as the string "42" comes back from the JSON as the long 42.
        assertEquals(42, json.getLong("userid"));
        assertEquals(3, json.getInt("errTimes"));
        assertEquals(2f / 3, action.getErrPercents().get(102), 1e-4);
        assertTrue(action.getLog().contains("#begin"));
        // Finished in time, so it is not out of time and its exception option is 0, unlike the 1
        // of a timed-out action.
        assertFalse(action.isOutofTimeAction());
        assertEquals(0, action.getExceptionOption());

        // The JSON round trip must keep the username and the whole error share map.
        LoginAction back = LoginAction.fromJson(json.toString());
        assertEquals("alice", back.getUsername());
        assertEquals(action.getErrPercents(), back.getErrPercents());

        // the action is gone once finished: a further finish reports nothing
        LoginTracker.finishAction(ActionType.Login, true);
        // A 200 ms wait shows that the second finish produces no report.
        assertEquals(null, finished.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void unfinishedActionIsReportedOutOfTimeAfterFifteenTicks() throws Exception {
        finished.clear();
        LoginTracker.startTimeout(ActionType.Init, new LogParam("initbegin", ""));
        // InitAction only finishes once both phases ended, so this finish keeps it pending
        LoginTracker.updateAction(ActionType.Init, new LogParam("initend", ""));
        LoginTracker.finishAction(ActionType.Init, true);
        // Nothing within 13 s and then a report within the next 6 s puts the timeout between 13
        // and 19 s after the start.
        assertEquals(null, finished.poll(13, TimeUnit.SECONDS));

        Object[] got = finished.poll(6, TimeUnit.SECONDS);
        assertNotNull(got);
        assertEquals(ActionType.Init, got[0]);
        InitAction action = (InitAction) got[1];
        assertTrue(action.isOutofTimeAction());
        // The timed-out JSON has isInited true and isLocationed false, and the timeout sets
        // exception option 1.
        assertTrue(action.toJson().getBoolean("isInited"));
        assertFalse(action.toJson().getBoolean("isLocationed"));
        assertEquals(1, action.getExceptionOption());
    }
}
