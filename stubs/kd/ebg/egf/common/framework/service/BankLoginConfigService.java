/*
 * Stand-in for the bank-gateway host: the settings of each bank login, keyed by customer, bank
 * login, bank version and setting id. The host reads them from its database; here they are put in
 * by the caller.
 */
package kd.ebg.egf.common.framework.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.egf.common.model.bank.login.BankLoginConfigKey;

public class BankLoginConfigService {
    private static final BankLoginConfigService INSTANCE = new BankLoginConfigService();
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static BankLoginConfigService getInstance() {
        return INSTANCE;
    }

    public void setBankConfigValue(BankLoginConfigKey key, String value) {
        values.put(key.toString(), value);
    }

    /** Gives null when the login has no such setting. */
    public BankLoginConfig getBankLoginConfig(BankLoginConfigKey key) {
        String value = values.get(key.toString());
        return value == null ? null : new BankLoginConfig(value);
    }
}
