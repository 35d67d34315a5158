/*
 * Stand-in for the bank-gateway host: one setting of a bank login.
 */
package kd.ebg.egf.common.model.bank.login;

public class BankLoginConfig {
    private final String bankConfigValue;

    public BankLoginConfig(String bankConfigValue) {
        this.bankConfigValue = bankConfigValue;
    }

    public String getBankConfigValue() {
        return bankConfigValue;
    }
}
