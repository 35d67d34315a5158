/*
 * Stand-in for the bank-gateway host: turns a bank's currency code into its ISO 4217 code. The
 * host keeps a table for each bank version; this stand-in knows the JDK's currency codes only.
 */
package kd.ebg.aqap.common.framework.utils;

import java.util.Currency;

public class CurrencyUtils {
    public static String convert2Iso(String bankCurrency, String bankVersionID, String customerID) {
        return Currency.getInstance(bankCurrency.toUpperCase()).getCurrencyCode();
    }
}
