/*
 * Stand-in for the bank-gateway host: finds a country of the ISO 3166 table by its English name or
 * by its two- or three-letter code, from the JDK's locale data. Gives null when none fits.
 */
package kd.ebg.aqap.common.utils;

import java.util.Locale;

import kd.ebg.egf.common.framework.bank.info.CountryISOCode;

public class ISOCountryUtils {
    private static final ISOCountryUtils INSTANCE = new ISOCountryUtils();

    public static ISOCountryUtils getInstance() {
        return INSTANCE;
    }

    public CountryISOCode getCountryInfoByName(String name) {
        for (String code : Locale.getISOCountries()) {
            if (new Locale("", code).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(name)) {
                return new CountryISOCode(code);
            }
        }
        return null;
    }

    public CountryISOCode getCountryInfo(String code) {
        for (String iso2 : Locale.getISOCountries()) {
            if (iso2.equalsIgnoreCase(code) || new Locale("", iso2).getISO3Country().equalsIgnoreCase(code)) {
                return new CountryISOCode(iso2);
            }
        }
        return null;
    }
}
