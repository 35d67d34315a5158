/*
 * Stand-in for the bank-gateway host: what the pretreatment step tells about a payment's package.
 */
package kd.ebg.aqap.business.payment.atomic;

public class BusiImplInfo {
    private String packageKey;

    public void setPackageKey(String packageKey) {
        this.packageKey = packageKey;
    }
}
