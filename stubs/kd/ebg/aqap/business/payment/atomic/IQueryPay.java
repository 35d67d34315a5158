/*
 * Stand-in for the bank-gateway host: a payment status query of a bank plug-in, called like a pay
 * class on payments the host has already sent.
 */
package kd.ebg.aqap.business.payment.atomic;

import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public interface IQueryPay {
    int getBatchSize();

    String pack(BankPayRequest request);

    EBBankPayResponse parse(BankPayRequest request, String response);

    ConnectionFactory getConnectionFactory();

    String getDeveloper();

    String getBizCode();

    String getBizDesc();
}
