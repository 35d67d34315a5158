/*
 * Stand-in for the bank-gateway host: reads one of a payment's system fields by name; null when
 * the payment has none.
 */
package kd.ebg.aqap.business.payment.utils;

import kd.ebg.aqap.common.model.PaymentInfo;

public class PaymentInfoSysFiled {
    public static String get(PaymentInfo paymentInfo, String name) {
        return paymentInfo.getSysFields().get(name);
    }
}
