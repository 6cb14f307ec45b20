/*
 * Asks the system FingerprintManager whether fingerprint confirmation can be offered on this
 * device.
 */
package de.rendavia.mticket.util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;

public final class FingerprintUtils {

    private FingerprintUtils() {
    }

    /** True when the device has fingerprint hardware and a fingerprint is enrolled. */
    public static boolean isFingerprintAvailable(Context context) {
        FingerprintManager manager = context.getSystemService(FingerprintManager.class);
        // A null manager short-circuits to false before either hardware or enrollment is queried.
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }
}
