/*
 * Turns BigDecimal amounts into strings, either fixed to two decimals or in the default locale's
 * currency format.
 */
package de.rendavia.mticket.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.Currency;

/** Prices as shown to the user (with currency) and as handed to payment providers (plain). */
public final class PriceFormatter {

    private PriceFormatter() {
    }

    /** Two decimals with a point, as in 12.50. */
    public static String format(BigDecimal amount) {
        // HALF_UP rounds 12.345 to 12.35 and pads 12.5 to 12.50, and toPlainString avoids exponent
        // notation.
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** In the user's locale with the currency's symbol, as in €12.50. */
    public static String format(BigDecimal amount, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        // Currency.getInstance throws IllegalArgumentException for an unknown currency code.
        format.setCurrency(Currency.getInstance(currency));
        return format.format(amount);
    }
}
