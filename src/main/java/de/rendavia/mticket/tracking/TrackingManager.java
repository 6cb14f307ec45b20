/*
 * A single shared instance turns button, page and error events into info log lines tagged
 * TrackingManager; nothing else is done with them.
 */
package de.rendavia.mticket.tracking;

import android.app.Activity;

import de.rendavia.mticket.common.LogCat;

/** Analytics is an outside service: the events are only written to the log. */
public final class TrackingManager {

    private static final TrackingManager INSTANCE = new TrackingManager();

    public static TrackingManager getInstance() {
        return INSTANCE;
    }

    public void trackButtonEvent(String button) {
        LogCat.i("TrackingManager", "button " + button);
    }

    public void trackPageEvent(Activity activity, String page) {
        LogCat.i("TrackingManager", "page " + page);
    }

    public void trackErrorEvent(String category, String message) {
        // For example, category payment with message timeout logs "error payment: timeout".
        LogCat.i("TrackingManager", "error " + category + ": " + message);
    }
}
