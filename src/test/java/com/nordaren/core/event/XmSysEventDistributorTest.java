/*
 * Tests XmSysEventDistributor dispatch: listeners registered per event kind receive decoded
 * payloads, a duplicate registration is delivered once, and unregistering stops delivery. The
 * distributor is built with null, and calls are recorded as strings in order.
 */
package com.nordaren.core.event;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class XmSysEventDistributorTest {
    private final XmSysEventDistributor distributor = new XmSysEventDistributor(null);
    private final List<String> calls = new ArrayList<>();

    private static XmSysEventDistributor.EventInfo event(int id, Object data) {
        XmSysEventDistributor.EventInfo event = new XmSysEventDistributor.EventInfo();
        event.eventId = id;
        event.eventData = data;
        return event;
    }

    @Test
    public void everyRegisteredListenerIsReachedUntilUnregistered() {
        XmSysEvent.OnLogoutedListener first = (user, reason) -> calls.add("a:" + user + "/" + reason);
        XmSysEvent.OnLogoutedListener second = (user, reason) -> calls.add("b:" + user + "/" + reason);
        distributor.registerOnLogoutedListener(first);
        distributor.registerOnLogoutedListener(second);
        // Registering first again adds no second delivery, as the expected list shows one a entry
        // per event.
        distributor.registerOnLogoutedListener(first);

        distributor.dispatch(event(XmSysEventDistributor.EVENT_LOGOUTED, new String[]{"ann", "kicked"}));
        // Raw id 20018 with a plain string reaches the logout listeners, with that string as user
        // and a null reason.
        distributor.dispatch(event(20018, "_local_"));
        distributor.unregisterOnLogoutedListener(first);
        distributor.dispatch(event(XmSysEventDistributor.EVENT_LOGOUTED, new String[]{"ann", "again"}));

        // Listeners fire in registration order, and after first is unregistered only b remains.
        assertEquals("[a:ann/kicked, b:ann/kicked, a:_local_/null, b:_local_/null, b:ann/again]", calls.toString());
    }

    @Test
    public void eventsReachOnlyTheListenersOfTheirKind() {
        XmSysEvent.OnDevDeleteListener delete = cameraId -> calls.add("delete:" + cameraId);
        distributor.registerOnDevDeleteListener(delete);
        distributor.registerOnLoginedListener((user, key) -> calls.add("login:" + user + "/" + key));
        distributor.registerOnDevOnlineStateListener((cameraId, online) -> calls.add("online:" + cameraId + "/" + online));

        // Raw id 20017 with a string reaches only the login listener, with a null key.
        distributor.dispatch(event(20017, "_local_"));
        distributor.dispatch(event(XmSysEventDistributor.EVENT_DEV_DELETE, 5));
        // An online flag of 1 arrives as true.
        distributor.dispatch(event(XmSysEventDistributor.EVENT_DEV_ONLINE, new int[]{5, 1}));
        // EVENT_INITED has no registered listener here, so it adds nothing.
        distributor.dispatch(event(XmSysEventDistributor.EVENT_INITED, null));
        distributor.unregisterOnDevDeleteListener(delete);
        distributor.dispatch(event(XmSysEventDistributor.EVENT_DEV_DELETE, 6));

        assertEquals("[login:_local_/null, delete:5, online:5/true]", calls.toString());
    }
}
