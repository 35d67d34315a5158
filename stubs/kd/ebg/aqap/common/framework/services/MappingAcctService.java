/*
 * Stand-in for the bank-gateway host: maps an account to the bank account that serves a currency.
 * The host keeps a mapping table; this stand-in has none, so every account maps to itself.
 */
package kd.ebg.aqap.common.framework.services;

public class MappingAcctService {
    private static final MappingAcctService INSTANCE = new MappingAcctService();

    public static MappingAcctService getInstance() {
        return INSTANCE;
    }

    public String mapping(String accNo, String currency) {
        return accNo;
    }
}
