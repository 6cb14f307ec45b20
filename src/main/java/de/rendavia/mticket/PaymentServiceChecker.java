/*
 * Decides whether a payment provider can be used here and returns a ConnectionResult code. A
 * missing or empty configuration fails before Play services are asked, and otherwise the result is
 * Google Play services' own availability code.
 */
package de.rendavia.mticket;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.JsonObject;

/**
 * Checks that a payment provider's service can be used on this device: its configuration is
 * present and the Google Play services its client runs on are available.
 */
public class PaymentServiceChecker {

    private final Context context;

    public PaymentServiceChecker(Context context) {
        this.context = context;
    }

    /** {@link ConnectionResult#SUCCESS} (0) when usable, else the reason as a ConnectionResult code. */
    public int checkAvailability(JsonObject providerConfig) {
        // Null and an empty object both count as missing and give SERVICE_INVALID without a Play
        // services check.
        if (providerConfig == null || providerConfig.size() == 0) {
            return ConnectionResult.SERVICE_INVALID;
        }
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }
}
