/*
 * Pays same-bank transfers. pack writes one TransferREQ with a Record/InternalTrans per payment,
 * holding what LocalBankTransPayImpl sends without the other bank's fields; CustRef is the
 * payment's bankDetailSeqId, by which the status query finds it later. parse hands the reply to
 * BOCHK_DC_Parser.overseaParsePay under the record's name. TeleTransferPayImpl reuses the envelope
 * with records of its own.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.InternalTrans;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bochk.dc.BOCHK_DC_Constants;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Packer;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Parser;
import kd.ebg.aqap.banks.bochk.dc.services.payment.LocalBankTrans.LocalBankTransQueryPayImpl;
import kd.ebg.aqap.banks.bochk.dc.utils.MultiLinesUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.framework.biz.BizName;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Subclasses change only getTransCode and packRecord. The envelope, the shared helpers, parse and
 * the status query stay here, so a change to them also changes TeleTransferPayImpl.
 */
public class InternalTransPayImpl extends AbstractPayImpl implements IPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(InternalTransPayImpl.class);

    @Override
    public int getBatchSize() {
        // With a batch size of 1, each TransferREQ carries one payment, although pack would loop
        // over more and count them in noOfRecord.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // The query class finds each payment by the CustRef that addTail writes.
        return LocalBankTransQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // The head takes the first payment's package id, which must be set before pack is called.
        Element root = BOCHK_DC_Packer.createRootWithHead(paymentInfos[0].getPackageId());
        Element Tx = JDomUtils.addChild(root, "Tx");
        Element TransferREQ = JDomUtils.addChild(Tx, "TransferREQ");
        Element Requests = JDomUtils.addChild(TransferREQ, "Requests");
        // noOfRecord always equals the number of Record elements added below.
        Requests.setAttribute("noOfRecord", Integer.toString(paymentInfos.length));
        for (PaymentInfo paymentInfo : paymentInfos) {
            Element Record = JDomUtils.addChild(Requests, "Record");
            Element trans = JDomUtils.addChild(Record, getTransCode());
            packRecord(trans, paymentInfo);
            PaymentUtil.setBookPayFlag(paymentInfo);
        }
        // The request is serialized in the context charset, the same charset that
        // getConnectionFactory names in Content-Type.
        String requestMessage = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        log.info("【" + getTransCode() + "】请求报文：" + requestMessage);
        return requestMessage;
    }

    /** The name of each record's element, and of the reply record that parse reads. */
    protected String getTransCode() {
        // The same code names each record element and the reply record that parse reads, so
        // overriding it changes both together.
        return "InternalTrans";
    }

    /** Fills one record's element from its payment. */
    protected void packRecord(Element InternalTrans, PaymentInfo paymentInfo) {
        // The debit fields here are named DDebitAcctNo and DDebitCur, while TeleTransferPayImpl
        // writes DebitAcctNo and DebitCur.
        JDomUtils.addChild(InternalTrans, "DDebitAcctNo", paymentInfo.getAccNo());
        JDomUtils.addChild(InternalTrans, "DDebitCur", paymentInfo.getCurrency());
        // setScale(2) without a rounding mode pads but never rounds. For example, 12.5 gives
        // "12.50", and 12.345 throws ArithmeticException.
        JDomUtils.addChild(InternalTrans, "DebitAmt", paymentInfo.getAmount().setScale(2).toString());
        JDomUtils.addChild(InternalTrans, "BeneAcctNo", paymentInfo.getIncomeAccNo());
        // The payee name is passed to MultiLinesUtils.build with 4, and each string it returns
        // becomes a Line.
        addLines(JDomUtils.addChild(InternalTrans, "BeneNameAddr"), MultiLinesUtils.build(paymentInfo.getIncomeAccName(), 4));
        JDomUtils.addChild(InternalTrans, "PaymentCur", paymentInfo.getPayCurrency());
        // EquvAmt is written empty. The cross-currency rule applied at the end of the record
        // receives the finished element, with DebitAmt and EquvAmt already in it.
        JDomUtils.addChild(InternalTrans, "EquvAmt", "");
        addChargeFrom(InternalTrans, paymentInfo);
        addTail(InternalTrans, paymentInfo);
        // Rule R1 is applied last, after every child of the record exists.
        BOCHK_DC_Packer.modifyDiffCurPayInfo(paymentInfo, InternalTrans, "R1");
    }

    /**
     * An empty list adds no Line and leaves the parent element empty.
     */
    protected static void addLines(Element parent, List<String> lines) {
        for (String line : lines) {
            JDomUtils.addChild(parent, "Line", line);
        }
    }

    /**
     * Fee type "02" charges the payee. Any other type charges the payer's fee account, borne by
     * "A" for "01" and "B" for "03".
     */
    protected static void addChargeFrom(Element trans, PaymentInfo paymentInfo) {
        // ChargeFrom is always written. For example, "03" gives ChargeFromAcct with ChargeBorneBy
        // "B", while null or "04" gives ChargeFromAcct with no ChargeBorneBy.
        Element chargeFrom = JDomUtils.addChild(trans, "ChargeFrom");
        if ("02".equals(paymentInfo.getPayerFeeType())) {
            JDomUtils.addChild(chargeFrom, "ChargeFromBene");
            return;
        }
        Element chargeFromAcct = JDomUtils.addChild(chargeFrom, "ChargeFromAcct");
        JDomUtils.addChild(chargeFromAcct, "ChargeAcctNo", paymentInfo.getPayerFeeAccNo());
        JDomUtils.addChild(chargeFromAcct, "ChargeCur", paymentInfo.getPayerFeeCurrency());
        if ("01".equals(paymentInfo.getPayerFeeType())) {
            JDomUtils.addChild(chargeFromAcct, "ChargeBorneBy", "A");
        } else if ("03".equals(paymentInfo.getPayerFeeType())) {
            JDomUtils.addChild(chargeFromAcct, "ChargeBorneBy", "B");
        }
    }

    /** The remark lines, CustRef, contract and value date that end every record. */
    protected static void addTail(Element trans, PaymentInfo paymentInfo) {
        addLines(JDomUtils.addChild(trans, "PaymentDetail"), MultiLinesUtils.build(paymentInfo.getExplanation(), 4));
        JDomUtils.addChild(trans, "CustRef", paymentInfo.getBankDetailSeqId());
        JDomUtils.addChild(trans, "ExContract", paymentInfo.getExContract());
        // The value date is derived from the payment's booking time by BOCHK_DC_Packer.valueDate.
        JDomUtils.addChild(trans, "ValueDate", BOCHK_DC_Packer.valueDate(paymentInfo.getBookingTime()));
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String response) {
        // The states are set on the request's own PaymentInfo objects, and the same list is
        // returned wrapped.
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        BOCHK_DC_Parser.overseaParsePay(paymentInfos, response, getTransCode());
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        // The bank URL is read from the bank parameters each time a factory is made.
        ConnectionFactory factory = super.getConnectionFactory();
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
        return "TransferREQ - InternalTrans";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("行内转账", "InternalTransPayImpl_0", "ebg-aqap-banks-bochk-dc", new Object[0]);
    }

    /**
     * Salary and overseas payments match only when useCN equals the internal-transfer constant;
     * any other payment matches when the payee is at the same bank.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The sub-business type is compared ignoring case. For example, subBizType "overseapay"
        // matches with useCN "InternalTrans" but not with "TeleTransfer", however the payee bank
        // is set.
        if (BizName.QueryPay.PAY_FOR_SALARY.name().equalsIgnoreCase(paymentInfo.getSubBizType())
                || BizName.OVERSEAPAY.name().equalsIgnoreCase(paymentInfo.getSubBizType())) {
            return BOCHK_DC_Constants.getINTERNAL_TRANS().equals(paymentInfo.getUseCN());
        }
        return paymentInfo.is2SameBank();
    }
}
