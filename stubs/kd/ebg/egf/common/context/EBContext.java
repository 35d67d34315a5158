/*
 * Stand-in for the bank-gateway host: the current request's identity (customer, bank login and
 * bank version), held per thread. The host fills it before it calls the plug-in.
 */
package kd.ebg.egf.common.context;

public class EBContext {
    private static final ThreadLocal<EBContext> CURRENT = ThreadLocal.withInitial(EBContext::new);
    private String customID;
    private String bankLoginID;
    private String bankVersionID;

    public static EBContext getContext() {
        return CURRENT.get();
    }

    public String getCustomID() {
        return customID;
    }

    public void setCustomID(String customID) {
        this.customID = customID;
    }

    public String getBankLoginID() {
        return bankLoginID;
    }

    public void setBankLoginID(String bankLoginID) {
        this.bankLoginID = bankLoginID;
    }

    public String getBankVersionID() {
        return bankVersionID;
    }

    public void setBankVersionID(String bankVersionID) {
        this.bankVersionID = bankVersionID;
    }
}
