/*
 * Wraps DeviceIdentifier in an instance bound to the application context, so holding it does not
 * keep an activity alive. Each getInstance makes a new object, and nothing is cached.
 */
package de.rendavia.mticket.identity;

import android.content.Context;

import de.rendavia.mticket.device.DeviceIdentifier;

/** The device identity for backends that enable it: the stable id of this install. */
public final class DeviceIdentityAccessor {

    private final Context context;

    private DeviceIdentityAccessor(Context context) {
        this.context = context;
    }

    public static DeviceIdentityAccessor getInstance(Context context) {
        return new DeviceIdentityAccessor(context.getApplicationContext());
    }

    public boolean isAvailable() {
        // Asks for the identifier on every call; null means it is not available.
        return getDeviceIdentifier() != null;
    }

    public String getDeviceIdentifier() {
        return DeviceIdentifier.get(context);
    }
}
