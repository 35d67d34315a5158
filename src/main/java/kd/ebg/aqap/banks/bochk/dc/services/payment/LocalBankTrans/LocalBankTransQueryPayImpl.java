/*
 * Asks the bank for the status of payments sent in a TransferREQ. pack builds a
 * Tx/TransferEnquiryREQ under a new package id, with one Record per payment that names it by the
 * CustRef its pay class sent (the bankDetailSeqId). parse hands the reply to
 * QueryPay_Parser.parserTransferEnquiryREQ, which sets the states on the same payments.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.LocalBankTrans;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_BankBatchSeqIdCreator;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Packer;
import kd.ebg.aqap.banks.bochk.dc.services.QueryPay_Parser;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Its subclasses change only the batch size; the enquiry message and the parsing stay shared.
 */
public class LocalBankTransQueryPayImpl extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        // Subclasses raise this to 50 for BOCRemitPlus and faster payments.
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // The enquiry is headed by a new package id from the static creator, not by the payments'
        // stored package ids, so its head differs from the TransferREQ being queried.
        Element root = BOCHK_DC_Packer.createRootWithHead(BOCHK_DC_BankBatchSeqIdCreator.getPackageId());
        Element Tx = JDomUtils.addChild(root, "Tx");
        Element TransferEnquiryREQ = JDomUtils.addChild(Tx, "TransferEnquiryREQ");
        Element Requests = JDomUtils.addChild(TransferEnquiryREQ, "Requests");
        Requests.setAttribute("noOfRecord", Integer.toString(paymentInfos.length));
        for (PaymentInfo paymentInfo : paymentInfos) {
            Element Record = JDomUtils.addChild(Requests, "Record");
            // Each record holds only the CustRef. The order of records follows the request's
            // payment order.
            JDomUtils.addChild(Record, "CustRef", paymentInfo.getBankDetailSeqId());
        }
        return JDomUtils.root2String(root, RequestContextUtils.getCharset());
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String response) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // The parser writes the states into the request's array, and Arrays.asList wraps that same
        // array, so the response holds the very objects that were queried.
        QueryPay_Parser.parserTransferEnquiryREQ(paymentInfos, response);
        return new EBBankPayResponse(Arrays.asList(paymentInfos));
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = super.getConnectionFactory();
        // The URL and Content-Type are set the same way as in the TransferREQ pay classes, so an
        // enquiry goes to the same endpoint.
        factory.setUri(RequestContextUtils.getBankParameterValue("bankUrl"));
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils.getCharset());
        return factory;
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "TransferEnquiryREQ";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("转账查询", "LocalBankTransQueryPayImpl_0", "ebg-aqap-banks-bochk-dc", new Object[0]);
    }
}
