/*
 * Holds the fields a Google Pay request uses: the allowed card networks, the gateway with its
 * merchant id, the currency, and the merchant's id and name. All of them are public and null until
 * filled; the getters return them as stored.
 */
package de.rendavia.mticket.model.payment.googlepay;

import java.util.List;

/** What a Google Pay payment request needs; read from the payment's provider configuration. */
public class GooglePayRequestConfig {

    public List<String> cardNetworks;
    public String gateway;
    public String gatewayMerchantId;
    public String currencyCode;
    public String merchantId;
    public String merchantName;

    public List<String> getCardNetworks() {
        return cardNetworks;
    }

    public String getGateway() {
        return gateway;
    }

    public String getGatewayMerchantId() {
        return gatewayMerchantId;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantName() {
        return merchantName;
    }
}
