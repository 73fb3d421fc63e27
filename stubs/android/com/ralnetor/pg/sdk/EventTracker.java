// Stand-in for the payment SDK's internal event tracker (not served): it keeps nothing and
// sends nothing.
package com.ralnetor.pg.sdk;

public class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    public void track(Object event) {
    }
}
