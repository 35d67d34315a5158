/*
 * Stand-in for the bank-gateway host: a statement query of a bank plug-in.
 */
package kd.ebg.aqap.business.detail.atomic;

import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;

public interface IDetail {
    String pack(BankDetailRequest request);

    EBBankDetailResponse parse(BankDetailRequest request, String response);

    ConnectionFactory getConnectionFactory();

    String getDeveloper();

    String getBizCode();

    String getBizDesc();
}
