/*
 * Stand-in for the bank-gateway host: a pay class of a bank plug-in. The host checks match, packs
 * each batch, sends it through the connection factory and hands the reply to parse.
 */
package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public interface IPay {
    boolean match(PaymentInfo paymentInfo);

    int getBatchSize();

    Class<? extends IQueryPay> defaultQueryClass();

    String pack(BankPayRequest request);

    EBBankPayResponse parse(BankPayRequest request, String response);

    ConnectionFactory getConnectionFactory();

    String getDeveloper();

    String getBizCode();

    String getBizDesc();
}
