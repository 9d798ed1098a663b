package de.rendavia.mticket.common;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;

/**
 * Formats prices in the device's locale, e.g. 2.5 EUR as "2,50 €" in German.
 */
public final class PriceFormatter {

    private PriceFormatter() {
    }

    /**
     * @param currency ISO 4217 code; an unknown code is appended to the plain amount
     */
    public static String format(BigDecimal price, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        try {
            format.setCurrency(Currency.getInstance(currency));
        } catch (IllegalArgumentException e) {
            return price.toPlainString() + " " + currency;
        }
        return format.format(price);
    }
}
