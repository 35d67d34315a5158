/*
 * Stand-in for the bank-gateway host: the plug-in step that runs on each payment before it is
 * paid, and names the pay class that takes it.
 */
package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public interface IPretreat {
    void appendData(PaymentInfo paymentInfo);

    EBBankPayResponse doBiz(BankPayRequest bankPayRequest);

    boolean match(PaymentInfo paymentInfo);
}
