/*
 * Holds the list of payment authorizations. The getter returns that list itself, which is null
 * when it was never set.
 */
package de.rendavia.mticket.model.authorization;

import java.util.List;

/** The payment gateway's configuration that the login-done URL carries, Base64-encoded JSON. */
public class PaymentGatewayConfig {

    private List<PaymentAuthorization> authorizations;

    public List<PaymentAuthorization> getAuthorizations() {
        return authorizations;
    }
}
