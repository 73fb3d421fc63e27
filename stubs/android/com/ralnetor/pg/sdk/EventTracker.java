// Stand-in for the payment SDK's internal event tracker (not served): it keeps the tracked
// request builders in memory and sends nothing.
package com.ralnetor.pg.sdk;

import java.util.ArrayList;
import java.util.List;

public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();
    private final List<Object> events = new ArrayList<>();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void track(Object event) {
        events.add(event);
    }
}
