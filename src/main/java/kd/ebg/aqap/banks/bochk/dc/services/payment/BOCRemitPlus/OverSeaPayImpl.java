/*
 * Sends a batch of BOCRemitPlus overseas remittances to the bank as one XML TransferREQ message
 * and reads back the result for each payment. match takes only salary or overseas payments whose
 * useCN is BOC_REMIT_PLUS. pack writes one Record per payment under a shared message head, and
 * parse passes the response and the same payment list to BOCHK_DC_Parser. getConnectionFactory
 * sends the request to the configured bank URL as XML, in the charset pack uses to serialize it.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.BOCRemitPlus;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bochk.dc.BOCHK_DC_Constants;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Packer;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Parser;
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
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class OverSeaPayImpl extends AbstractPayImpl implements IPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(OverSeaPayImpl.class);

    /**
     * Batch size of 50, reported to the payment framework. pack writes every payment in a request
     * as its own Record.
     */
    public int getBatchSize() {
        return 50;
    }

    public Class<? extends IQueryPay> defaultQueryClass() {
        // Status queries for these payments go through OverSeaQueryPayImpl.
        return OverSeaQueryPayImpl.class;

    }

    public String getDeveloper() {
        return "ebg-dev";
    }


    public String getBizCode() {
        return "(TransferREQ - BOCRemitPlus)";
    }

    public String getBizDesc() {
        return ResManager.loadKDString("6.2.11 【海外 中銀快匯】(TransferREQ - BOCRemitPlus)", "OverSeaPayImpl_0", "ebg-aqap-banks-bochk-dc",
                new Object[0]);
    }

    public Set<String> getSupportCurrency() {
        return Sets.newHashSet("CNY", "HKD", "USD");
    }


    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Both conditions must hold. The sub business type must be PAY_FOR_SALARY or OVERSEAPAY,
        // ignoring case, and useCN must equal BOC_REMIT_PLUS exactly, matching the routing in
        // PretreatmentImpl.handleSpecialPaymentTypes.
        if (!BizName.QueryPay.PAY_FOR_SALARY.name().equalsIgnoreCase(paymentInfo.getSubBizType()) &&
                !BizName.OVERSEAPAY.name().equalsIgnoreCase(paymentInfo.getSubBizType())) {
            return false;
        }
        if (!BOCHK_DC_Constants.getBOC_REMIT_PLUS().equals(paymentInfo.getUseCN())) {
            return false;
        }
        return true;

    }


    public String pack(BankPayRequest request) {
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        // The head uses the first payment's package id. The request must therefore hold at least
        // one payment, and all of its payments go out under that id.
        Element root = BOCHK_DC_Packer.createRootWithHead(paymentInfos[0].getPackageId());
        Element tx = new Element("Tx");
        Element transferReq = JDomUtils.addChild(tx, "TransferREQ");
        Element requests = new Element("Requests");
        int num = paymentInfos.length;
        // noOfRecord equals the number of payments; for example, 3 payments give noOfRecord="3"
        // and three Record elements.
        requests.setAttribute("noOfRecord", Integer.toString(num));
        for (PaymentInfo paymentInfo : paymentInfos) {
            Element record = new Element("Record");
            Element RemitPlus = new Element("BOCRemitPlus");
            // Record is attached to Requests before its fields are filled. JDOM keeps the element
            // reference, so the children added later still appear in the output.
            JDomUtils.addChild(record, RemitPlus);
            JDomUtils.addChild(requests, record);
            JDomUtils.addChild(RemitPlus, "DDebitAcctNo", paymentInfo.getAccNo());
            JDomUtils.addChild(RemitPlus, "DDebitCur", paymentInfo.getCurrency());
            JDomUtils.addChild(RemitPlus, "RemitCur", paymentInfo.getPayCurrency());
            // Unless isBelowZero is true for the amount, its string form is sent; otherwise
            // RemitAmt is empty. EquvAmt is always empty.
            if (!BOCHK_DC_Packer.isBelowZero(paymentInfo.getActualAmount())) {
                JDomUtils.addChild(RemitPlus, "RemitAmt", paymentInfo.getActualAmount().toString());
            } else {
                JDomUtils.addChild(RemitPlus, "RemitAmt", "");
            }
            JDomUtils.addChild(RemitPlus, "EquvAmt", "");
            Element chargeFrom = JDomUtils.addChild(RemitPlus, "ChargeFrom");
            Element chargeFromAcct = JDomUtils.addChild(chargeFrom, "ChargeFromAcct");
            JDomUtils.addChild(chargeFromAcct, "ChargeAcctNo", paymentInfo.getPayerFeeAccNo());
            JDomUtils.addChild(chargeFromAcct, "ChargeCur", paymentInfo.getPayerFeeCurrency());
            // Only payer fee type "01" gives ChargeBorneBy A. Any other value, including null,
            // gives B.
            if ("01".equals(paymentInfo.getPayerFeeType())) {
                JDomUtils.addChild(chargeFromAcct, "ChargeBorneBy", "A");
            } else {
                JDomUtils.addChild(chargeFromAcct, "ChargeBorneBy", "B");
            }
            String bankCode = paymentInfo.getPayeeBankCode();
            // A non-empty local clearing code for the payee bank replaces the payee bank code.
            if (StringUtils.isNotEmpty(paymentInfo.getIncomeBankLocalClearingCode())) {
                bankCode = paymentInfo.getIncomeBankLocalClearingCode();
            }
            JDomUtils.addChild(RemitPlus, "BeneBankerCode", bankCode);
            JDomUtils.addChild(RemitPlus, "RemitBeneAcctNo", paymentInfo.getIncomeAccNo());
            Element remitBeneName = JDomUtils.addChild(RemitPlus, "RemitBeneName");
            // The payee name is passed to MultiLinesUtils.build with 4, and the explanation below
            // with 2. Each returned string becomes a Line element.
            List<String> incomeAccNames = MultiLinesUtils.build(paymentInfo.getIncomeAccName(), 4);
            for (String line : incomeAccNames) {
                JDomUtils.addChild(remitBeneName, "Line", line);
            }
            Element paymentDetail = JDomUtils.addChild(RemitPlus, "PaymentDetail");
            List<String> explanations = MultiLinesUtils.build(paymentInfo.getExplanation(), 2);
            for (String line : explanations) {
                JDomUtils.addChild(paymentDetail, "Line", line);
            }
            JDomUtils.addChild(RemitPlus, "CustRef", paymentInfo.getBankDetailSeqId());
            JDomUtils.addChild(RemitPlus, "ExContract", paymentInfo.getExContract());
            JDomUtils.addChild(RemitPlus, "ValueDate", BOCHK_DC_Packer.valueDate(paymentInfo.getBookingTime()));
            // These two calls run last for each payment, after all the fields above are in place.
            // modifyDiffCurPayInfo receives the BOCRemitPlus element and the code "R2".
            PaymentUtil.setBookPayFlag(paymentInfo);
            BOCHK_DC_Packer.modifyDiffCurPayInfo(paymentInfo, RemitPlus, "R2");
        }
        // Requests joins TransferREQ only after the loop, and Tx joins the root last. The tree is
        // then serialized in the request context charset.
        JDomUtils.addChild(transferReq, requests);
        JDomUtils.addChild(root, tx);
        String requestMessage = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        log.info("【中银快汇】请求报文：" + requestMessage);
        return requestMessage;
    }

    public EBBankPayResponse parse(BankPayRequest request, String responseMessage) {
        List<PaymentInfo> paymentInfos = request.getPaymentInfos();
        // The same PaymentInfo list goes to the parser and into the response. Whatever the parser
        // sets on those objects is therefore what the caller receives.
        BOCHK_DC_Parser.overseaParsePay(paymentInfos, responseMessage, "BOCRemitPlus");
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        // Starts from the inherited factory, then points it at the bankUrl bank parameter. It
        // declares an XML body in the same charset pack uses for serialization.
        ConnectionFactory factory = super.getConnectionFactory();
        factory.setUri(RequestContextUtils.getBankParameterValue("bankUrl"));
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils.getCharset());
        return factory;
    }
}
