/*
 * Stand-in for the bank-gateway host: a country of the ISO 3166 table.
 */
package kd.ebg.egf.common.framework.bank.info;

public class CountryISOCode {
    private final String eChart2;

    public CountryISOCode(String eChart2) {
        this.eChart2 = eChart2;
    }

    /** The two-letter code. */
    public String geteChart2() {
        return eChart2;
    }
}
