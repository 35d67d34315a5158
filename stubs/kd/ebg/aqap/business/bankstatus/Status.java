/*
 * Stand-in for the bank-gateway host: a bank's status code, its description and the payment state
 * it stands for.
 */
package kd.ebg.aqap.business.bankstatus;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;

public class Status {
    private final String statusCode;
    private final String statusDesc;
    private final PaymentState ebgState;

    private Status(String statusCode, String statusDesc, PaymentState ebgState) {
        this.statusCode = statusCode;
        this.statusDesc = statusDesc;
        this.ebgState = ebgState;
    }

    public static Status newStatus(String statusCode, String statusDesc, PaymentState ebgState) {
        return new Status(statusCode, statusDesc, ebgState);
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public PaymentState getEbgState() {
        return ebgState;
    }
}
