/*
 * Pairs a payment provider's name with its token.
 */
package de.rendavia.mticket.model.authorization;

/** One payment authorization of a PaymentGatewayConfig. */
public class PaymentAuthorization {

    private String provider;
    private String token;
}
