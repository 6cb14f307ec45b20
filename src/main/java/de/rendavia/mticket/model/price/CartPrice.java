/*
 * An amount with its currency. BigDecimal keeps decimal amounts exact, with no floating-point
 * rounding.
 */
package de.rendavia.mticket.model.price;

import java.math.BigDecimal;

public class CartPrice {

    public BigDecimal amount;
    public String currency;

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
