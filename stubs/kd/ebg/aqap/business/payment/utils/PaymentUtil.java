/*
 * Stand-in for the bank-gateway host: marks a payment with a booking time as a booked payment.
 */
package kd.ebg.aqap.business.payment.utils;

import kd.ebg.aqap.common.model.PaymentInfo;

public class PaymentUtil {
    public static void setBookPayFlag(PaymentInfo paymentInfo) {
        paymentInfo.setBookPay(paymentInfo.getBookingTime() != null);
    }
}
