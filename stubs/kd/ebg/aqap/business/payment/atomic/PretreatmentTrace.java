/*
 * Stand-in for the bank-gateway host: the base of the pretreatment step. It records the chosen pay
 * class on the payment and reads the payment's sub business type and same-bank flag.
 */
package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.common.framework.biz.BizName;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.log.EBGLogger;

public abstract class PretreatmentTrace {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(PretreatmentTrace.class);

    public void setImplClassName(PaymentInfo paymentInfo, String implClassName) {
        paymentInfo.setImplClassName(implClassName);
    }

    /** Logs the route taken by the payment. */
    public void setPayRouteTrace(PaymentInfo paymentInfo) {
        log.info("payment {} routed to {}", paymentInfo.getBankDetailSeqId(), paymentInfo.getImplClassName());
    }

    public boolean isPay_for_salary(PaymentInfo paymentInfo) {
        return BizName.QueryPay.PAY_FOR_SALARY.name().equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    public boolean isPay_for_overseaPay(PaymentInfo paymentInfo) {
        return BizName.OVERSEAPAY.name().equalsIgnoreCase(paymentInfo.getSubBizType());
    }

    public boolean isSameBank(PaymentInfo paymentInfo) {
        return paymentInfo.is2SameBank();
    }
}
