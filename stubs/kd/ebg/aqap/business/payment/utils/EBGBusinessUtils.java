/*
 * Stand-in for the bank-gateway host: sets a payment's state, its message, and the bank's status
 * and message.
 */
package kd.ebg.aqap.business.payment.utils;

import java.util.Arrays;
import java.util.List;

import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;

public class EBGBusinessUtils {
    public static void setPaymentState(PaymentInfo paymentInfo, PaymentState state, String message,
            String bankStatus, String bankMessage) {
        paymentInfo.setState(state);
        paymentInfo.setStateMsg(message);
        paymentInfo.setBankStatus(bankStatus);
        paymentInfo.setBankMsg(bankMessage);
    }

    public static void setPaymentState(List<PaymentInfo> paymentInfos, PaymentState state, String message,
            String bankStatus, String bankMessage) {
        for (PaymentInfo paymentInfo : paymentInfos) {
            setPaymentState(paymentInfo, state, message, bankStatus, bankMessage);
        }
    }

    public static void setPaymentState(PaymentInfo[] paymentInfos, PaymentState state, String message,
            String bankStatus, String bankMessage) {
        setPaymentState(Arrays.asList(paymentInfos), state, message, bankStatus, bankMessage);
    }
}
