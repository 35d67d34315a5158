/*
 * Asks the bank for the outcome of a payment sent by InsTransfer and maps the reply onto payment
 * states. pack uses the same acquire, token and release pattern on PayLoginAccess to build an
 * InsTransEnquiryREQ whose TransType is the payment's bank reference and whose EnqPackageId is the
 * original payment package id. parse first checks the response head; on success it reads TxStatus
 * and RejectReason under Tx/InsTransEnquiryRLY/<TransType> and translates the status text through
 * the TxStatus table. Every path writes the resulting state to all payments in the request through
 * EBGBusinessUtils.setPaymentState.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.ins;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bochk.dc.BOCHK_DC_Constants;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_BankBatchSeqIdCreator;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Packer;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Parser;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ticket.PayLoginAccess;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ticket.PayLoginAccessManager;
import kd.ebg.aqap.business.bankstatus.IBankStatus;
import kd.ebg.aqap.business.bankstatus.Status;
import kd.ebg.aqap.business.payment.atomic.AbstractQueryPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class InsTransferEnquiry extends AbstractQueryPayImpl implements IQueryPay {
    @Override
    public int getBatchSize() {
        // pack and parse both read only the first payment.
        return 1;
    }

    @Override
    public String pack(BankPayRequest request) {

        // The access is taken before packing and released on every exit below.
        PayLoginAccess la = PayLoginAccessManager.searchLock();
        List<PaymentInfo> payments = request.getPaymentInfos();
        PaymentInfo payment = payments.get(0);

        String xml;
        try {
            la.getToken();

            // The enquiry packet gets a newly created id of its own, while the payment's original
            // id goes into EnqPackageId.
            Element root = BOCHK_DC_Packer.createRootWithHead(BOCHK_DC_BankBatchSeqIdCreator.getPackageId());
            Element Tx = new Element("Tx");

            Element InsTransEnquiryREQ = JDomUtils.addChild(Tx, "InsTransEnquiryREQ");

            // TransType carries the reference stored by InsTransfer.pack, that is InsTransfer, and
            // parse reuses the same value as an element name.
            JDomUtils.addChild(InsTransEnquiryREQ, "TransType", payment.getBankRefID());
            // IGTBRef and FileRefNo are sent empty, so the payment is identified by TransType and
            // EnqPackageId.
            JDomUtils.addChild(InsTransEnquiryREQ, "IGTBRef", "");
            JDomUtils.addChild(InsTransEnquiryREQ, "EnqPackageId", payment.getPackageId());//原支付包ID
            JDomUtils.addChild(InsTransEnquiryREQ, "FileRefNo", "");

            JDomUtils.addChild(root, Tx);

            xml = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        } catch (Throwable e) {
            try {
                // A release failure replaces the original error with a service exception;
                // otherwise the original error is rethrown.
                la.unavailableRelease();
            } catch (Exception e1) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("释放访问票", "TeleTransferPayImpl_0", "ebg-aqap-banks-bochk-dc", new Object[0]), e1);
            }
            throw e;
        }

        try {
            // The access is released on success as well.
            la.unavailableRelease();
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("释放访问票", "TeleTransferPayImpl_0", "ebg-aqap-banks-bochk-dc", new Object[0]), e);
        }

        return xml;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String payResponse) {
        List<PaymentInfo> payments = request.getPaymentInfos();
        PaymentInfo payment = payments.get(0);
        //先解析响应头
        Element root = JDomUtils.string2Root(payResponse, RequestContextUtils.getCharset());
        // The head's response code decides between the error branch and the TxStatus branch.
        BankResponse bankRsp = BOCHK_DC_Parser.parseHead(root);
        //响应码不为“S”时状态置为未知
        if (!"S".equals(bankRsp.getResponseCode())) {
            // Any code other than S marks every payment UNKNOWN, not FAIL, with the head's
            // ErrorCode and ErrorDesc. Head, ErrorCode and ErrorDesc must be present, because JDOM
            // getChild returns null for a missing child.
            String ErrorCode = root.getChild("Head").getChild("ErrorCode").getTextTrim();
            String ErrorDesc = root.getChild("Head").getChild("ErrorDesc").getTextTrim();
            EBGBusinessUtils.setPaymentState(payments, PaymentState.UNKNOWN, "", ErrorCode, ErrorDesc);

        } else {
            String transType = payment.getBankRefID();
            // For TransType InsTransfer the path read is
            // Tx/InsTransEnquiryRLY/InsTransfer/TxStatus.
            Element txStatusElement = InsUtils.getTarget(root, Lists.newArrayList("Tx", "InsTransEnquiryRLY", transType, "TxStatus"));

            // RejectReason is read here but used only for FAIL or UNKNOWN states.
            Element rejectReasonElement = InsUtils.getTarget(root, Lists.newArrayList("Tx", "InsTransEnquiryRLY", transType, "RejectReason"));

            TxStatus intoEBGTxStatus = new TxStatus();
            // The lookup uses the trimmed status text.
            Status status = intoEBGTxStatus.get(txStatusElement.getTextTrim());

            if (status == null) {//直接用交易状态
                // Text not in the table becomes its own status, with the raw text as both code and
                // description and the state UNKNOWN; for example On Hold gives code and
                // description On Hold.
                status = Status.newStatus(txStatusElement.getTextTrim(), txStatusElement.getTextTrim(), PaymentState.UNKNOWN);
            }

            // Example: Rejected with an empty RejectReason yields FAIL with error text Rejected,
            // taken from the table description.
            if (status.getEbgState() == PaymentState.FAIL || status.getEbgState() == PaymentState.UNKNOWN) {
                //优先使用银行返回的拒绝原因，为空时用状态描述
                String error = rejectReasonElement.getTextTrim();
                if (StringUtils.isEmpty(error))
                    error = status.getStatusDesc();

                EBGBusinessUtils.setPaymentState(payments, status.getEbgState(), "", status.getStatusCode(), error);

            } else {
                // SUCCESS and SUBMITED states take the table description, which is empty for
                // Completed and the numbered Pending entries.
                EBGBusinessUtils.setPaymentState(payments, status.getEbgState(), "", status.getStatusCode(), status.getStatusDesc());
            }
        }

        // The response wraps the same list whose states were just set.
        return new EBBankPayResponse(payments);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "InsTransferEnquiry";
    }

    @Override
    public String getBizDesc() {
        return BOCHK_DC_Constants.InsInquiry();
    }


    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = super.getConnectionFactory();
        factory.setUri(RequestContextUtils.getBankParameterValue("bankUrl"));
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils.getCharset());
        return factory;
    }


    /**
     * Maps bank TxStatus text to EBG states. Completed maps to SUCCESS and Rejected to FAIL; the
     * approval, retry and processing stages map to SUBMITED; Deleted, Draft and the unnumbered
     * Pending entries map to UNKNOWN.
     */
    public static class TxStatus implements IBankStatus {
        @Override
        public List<Status> getStatusList() {
            // The numbered Pending entries are SUBMITED, while the unnumbered Pending Check and
            // Pending Authorisation are UNKNOWN. Both Rejected-Pending retry states stay SUBMITED
            // rather than FAIL, several entries share the Awaiting description, and the last entry
            // pairs an empty code with Unknown TxStatus.
            return Lists.newArrayList(
                    Status.newStatus("Completed", "", PaymentState.SUCCESS),
                    Status.newStatus("Rejected", "Rejected", PaymentState.FAIL),

                    //SUBMITED
                    Status.newStatus("Pending 1st Authorisation", "", PaymentState.SUBMITED),
                    Status.newStatus("Pending 2nd Authorisation", "", PaymentState.SUBMITED),
                    Status.newStatus("Pending 3rd Authorisation", "", PaymentState.SUBMITED),
                    Status.newStatus("Pending 1st Check", "", PaymentState.SUBMITED),
                    Status.newStatus("Pending 2nd Check", "", PaymentState.SUBMITED),

                    Status.newStatus("Returned to Maker", "Returned to Maker", PaymentState.SUBMITED),
                    Status.newStatus("Awaiting for Customer's Instruction", "Awaiting for Customer's Instruction", PaymentState.SUBMITED),
                    Status.newStatus("Application is sent", "Awaiting for Customer's Instruction", PaymentState.SUBMITED),
                    Status.newStatus("Forward-dated", "Awaiting for Customer's Instruction", PaymentState.SUBMITED),
                    Status.newStatus("Rejected-Pending AutoRetry", "Rejected-Pending AutoRetry", PaymentState.SUBMITED),
                    Status.newStatus("Rejected-Pending for Manual-Retry", "Rejected-Pending for Manual-Retry", PaymentState.SUBMITED),


                    Status.newStatus("Received by Bank", "Received by Bank", PaymentState.SUBMITED),
                    Status.newStatus("Processing", "Awaiting for Customer's Instruction", PaymentState.SUBMITED),

                    //UNKNOWN
                    Status.newStatus("Deleted", "Deleted", PaymentState.UNKNOWN),
                    Status.newStatus("Draft", "Draft", PaymentState.UNKNOWN),
                    Status.newStatus("Pending Check", "Pending Check", PaymentState.UNKNOWN),
                    Status.newStatus("Pending Authorisation", "Pending Authorisation", PaymentState.UNKNOWN),
                    Status.newStatus("", "Unknown TxStatus", PaymentState.UNKNOWN));
        }
    }
}
