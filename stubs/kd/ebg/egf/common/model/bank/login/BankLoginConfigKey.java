/*
 * Stand-in for the bank-gateway host: names one setting of one bank login.
 */
package kd.ebg.egf.common.model.bank.login;

public class BankLoginConfigKey {
    private String customID;
    private String bankLoginId;
    private String bankVersionId;
    private String bankConfigId;

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public void setBankLoginId(String bankLoginId) {
        this.bankLoginId = bankLoginId;
    }

    public void setBankVersionId(String bankVersionId) {
        this.bankVersionId = bankVersionId;
    }

    public void setBankConfigId(String bankConfigId) {
        this.bankConfigId = bankConfigId;
    }

    @Override
    public String toString() {
        return customID + "/" + bankLoginId + "/" + bankVersionId + "/" + bankConfigId;
    }
}
