/*
 * Carries the payment choice as public fields, with a getter for each one. The provider
 * configuration is kept as a raw JSON object for a provider-specific reader. The fee is optional,
 * and present is not the same as active.
 */
package de.rendavia.mticket.model.payment;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

/** The payment chosen for a cart: its method, provider and the provider's configuration. */
public class Payment {

    public String method;
    public String provider;
    public JsonObject providerConfig;
    public boolean billingAgreement;
    public boolean confirmOnly;
    public Fee fee;

    /** A fee charged for this payment; while active, its total is what the buyer pays. */
    public static class Fee {
        public boolean active;
        public BigDecimal total;

        public boolean isActive() {
            return active;
        }

        public BigDecimal getTotal() {
            return total;
        }
    }

    public String getMethod() {
        return method;
    }

    public String getProvider() {
        return provider;
    }

    public JsonObject getProviderConfig() {
        return providerConfig;
    }

    public boolean isBillingAgreement() {
        return billingAgreement;
    }

    public boolean isConfirmOnly() {
        return confirmOnly;
    }

    public boolean hasFee() {
        // A fee object can be present yet inactive, so callers also need to check isActive.
        return fee != null;
    }

    public Fee getFee() {
        return fee;
    }
}
