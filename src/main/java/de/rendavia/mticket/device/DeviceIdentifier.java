/*
 * Returns a random UUID for this install, creating it on the first call and reading it back from
 * private preferences afterwards.
 */
package de.rendavia.mticket.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** A stable id of this install, made once and kept in the app's preferences. */
public final class DeviceIdentifier {

    private DeviceIdentifier() {
    }

    /**
     * Synchronized so that two first calls cannot create and store two different ids.
     */
    public static synchronized String get(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_identifier", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply() writes in the background, but the preferences return the new id at once, so
            // later calls see it.
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }
}
