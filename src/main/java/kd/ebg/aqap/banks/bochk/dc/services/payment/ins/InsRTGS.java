/*
 * Builds the XML request for a single RTGS funds transfer and reads the bank's reply. pack
 * acquires a login ticket from PayLoginAccessManager, fills an InsRTGSREQ element from the first
 * PaymentInfo, and releases the ticket in a finally block. parse hands the reply to
 * InsUtils.parsePay under the InsRTGSRLY tag. match picks payments by their use text,
 * getConnectionFactory points requests at the configured bank URL with an XML content type, and
 * payment status is queried through InsTransferEnquiry.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.ins;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bochk.dc.BOCHK_DC_Constants;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Packer;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ticket.PayLoginAccess;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ticket.PayLoginAccessManager;
import kd.ebg.aqap.banks.bochk.dc.utils.MultiLinesUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.CountryISOCode;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * Funds transfer through RTGS.
 */
public class InsRTGS extends AbstractPayImpl implements IPay {
    @Override
    public int getBatchSize() {
        // One payment per request: pack reads only the first PaymentInfo and declares noOfRecord
        // as 1.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return InsTransferEnquiry.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {

        // The ticket is taken before the try, so the finally below releases it on every exit from
        // the try, including when a required country is missing and getOrThrow throws.
        PayLoginAccess payLoginAccess = PayLoginAccessManager.searchLock();

        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        PaymentInfo paymentInfo = paymentInfos.get(0);

        // Set before the try, so the reference is already "InsRTGS" even if building the request
        // fails later.
        paymentInfo.setBankRefID(getBizCode());

        try {

            payLoginAccess.getToken();

            Element root = BOCHK_DC_Packer.createRootWithHead(paymentInfo.getPackageId());

            Element tx = new Element("Tx");
            Element InsRTGSREQ = JDomUtils.addChild(tx, "InsRTGSREQ");
            // 付款方账户国家地区
            CountryISOCode payerCountry = InsUtils
                    .getOrThrow(paymentInfo.getAccCountry(), ResManager.loadKDString("付款方账户国家地区必填。", "InsTeleTransfer_0", "ebg-aqap-banks-bochk-dc", new Object[0]));
            // getOrThrow raises the localized "required" message when the payer country is absent;
            // otherwise its two-letter code is sent here and reused for the charge account region.
            JDomUtils.addChild(InsRTGSREQ, "DebitRegion", payerCountry.geteChart2());

            JDomUtils.addChild(InsRTGSREQ, "DebitAcctNo", paymentInfo.getAccNo());

            // Cross-currency payments take the debit currency from the account and leave DebitAmt
            // empty, sending the amount as EquvAmt in the payment currency further down. For
            // example, an HKD account paying USD 100 gives DebitCur HKD, an empty DebitAmt,
            // PaymentCur USD and EquvAmt 100.
            if (paymentInfo.isDiffCurrency()) {
                JDomUtils.addChild(InsRTGSREQ, "DebitCur", bankPayRequest.getAcnt().getCurrency());
                JDomUtils.addChild(InsRTGSREQ, "DebitAmt", "");
            } else {
                JDomUtils.addChild(InsRTGSREQ, "DebitCur", paymentInfo.getCurrency());
                JDomUtils.addChild(InsRTGSREQ, "DebitAmt", paymentInfo.getAmount().toPlainString());
            }

            JDomUtils.addChild(InsRTGSREQ, "BeneType", "N");
            JDomUtils.addChild(InsRTGSREQ, "BeneBankCode", paymentInfo.getIncomeBankLocalClearingCode());
            JDomUtils.addChild(InsRTGSREQ, "BeneAcctNo", paymentInfo.getIncomeAccNo());
            JDomUtils.addChild(InsRTGSREQ, "BeneAcctName", paymentInfo.getIncomeAccName());

            Element BeneAddr = JDomUtils.addChild(InsRTGSREQ, "BeneAddr");

            // 对于印度尼西亚
            if (!"ID".equalsIgnoreCase(payerCountry.geteChart2())) {
                JDomUtils.addChild(BeneAddr, "Line", "");
                JDomUtils.addChild(BeneAddr, "Line", "");
                JDomUtils.addChild(BeneAddr, "Line", "");
            } else {
                // 收款人姓名长度
                int payeeNameLen = MultiLinesUtils.computeLength(paymentInfo.getIncomeAccName());
                // The payee name and address share a budget of 133. The address may use only what
                // the name leaves: a name of length 40 gives a limit of 93.
                int limit = 133 - payeeNameLen;

                List<String> addrLines;
                String payeeAddress = paymentInfo.getIncomeAddress();
                // Name-length bands choose the address line widths. Up to 35 gives 31, 35 and 32.
                // From 36 to 70 gives 31 and 32. From 71 to 105 gives 28. At 106 or more, no
                // address lines are sent. A name of length 70 therefore falls in the second band
                // and 71 in the third.
                if (payeeNameLen > 35 && payeeNameLen < 71) {
                    addrLines = InsUtils.splitBy(payeeAddress, Lists.newArrayList(31, 32), limit);
                } else if (payeeNameLen > 70 && payeeNameLen < 106) {
                    addrLines = InsUtils.splitBy(payeeAddress, Lists.newArrayList(28), limit);
                } else if (payeeNameLen > 105) {
                    addrLines = new ArrayList<>(0);
                } else {
                    addrLines = InsUtils.splitBy(payeeAddress, Lists.newArrayList(31, 35, 32), limit);
                }

                for (String addrLine : addrLines) {
                    JDomUtils.addChild(BeneAddr, "Line", addrLine);
                }

            }

            // BeneCity is always present but empty, and is filled just below only for region ID.
            // getChild finds the element added here.
            JDomUtils.addChild(InsRTGSREQ, "BeneCity", "");
            // 对于印度尼西亚
            if ("ID".equalsIgnoreCase(payerCountry.geteChart2())) {
                InsRTGSREQ.getChild("BeneCity").setText(paymentInfo.getIncomeCity());
            }

            // The payee country is required in the same way as the payer country, and its
            // two-letter code becomes BeneRegion.
            CountryISOCode payeeCountry = InsUtils
                    .getOrThrow(paymentInfo.getIncomeCountry(), ResManager.loadKDString("收款方国家地区(incomeCountry)必填。", "InsTeleTransfer_1", "ebg-aqap-banks-bochk-dc", new Object[0]));
            JDomUtils.addChild(InsRTGSREQ, "BeneRegion", payeeCountry.geteChart2());
            JDomUtils.addChild(InsRTGSREQ, "BeneBankName", "");

            // 同币种 等值币种
            if (paymentInfo.isDiffCurrency()) {
                JDomUtils.addChild(InsRTGSREQ, "PaymentCur", paymentInfo.getCurrency());
                JDomUtils.addChild(InsRTGSREQ, "EquvAmt", paymentInfo.getAmount().toPlainString());
            } else {
                JDomUtils.addChild(InsRTGSREQ, "PaymentCur", paymentInfo.getCurrency());
                JDomUtils.addChild(InsRTGSREQ, "EquvAmt", "");
            }

            // ChargesOption(手续费选项)
            // 01-OUR(手续费由我方承担) 02-BEN(手续费由收款方承担) 其他-SHA(共享费用)
            if ("01".equalsIgnoreCase(paymentInfo.getPayerFeeType())) {
                JDomUtils.addChild(InsRTGSREQ, "ChargesOption", "OUR");
                JDomUtils.addChild(InsRTGSREQ, "ChargeAcctRegion", payerCountry.geteChart2());
                JDomUtils.addChild(InsRTGSREQ, "ChargeAcctNo", paymentInfo.getPayerFeeAccNo());
                JDomUtils.addChild(InsRTGSREQ, "ChargeCur", paymentInfo.getPayerFeeCurrency());
            } else if ("02".equalsIgnoreCase(paymentInfo.getPayerFeeType())) {
                JDomUtils.addChild(InsRTGSREQ, "ChargesOption", "BEN");
                JDomUtils.addChild(InsRTGSREQ, "ChargeAcctRegion", "");
                JDomUtils.addChild(InsRTGSREQ, "ChargeAcctNo", "");
                JDomUtils.addChild(InsRTGSREQ, "ChargeCur", "");
            } else {
                JDomUtils.addChild(InsRTGSREQ, "ChargesOption", "SHA");
                JDomUtils.addChild(InsRTGSREQ, "ChargeAcctRegion", payerCountry.geteChart2());
                JDomUtils.addChild(InsRTGSREQ, "ChargeAcctNo", paymentInfo.getPayerFeeAccNo());
                JDomUtils.addChild(InsRTGSREQ, "ChargeCur", paymentInfo.getPayerFeeCurrency());
            }

            // 付款目的
            JDomUtils.addChild(InsRTGSREQ, "PayPurpose", "");
            JDomUtils.addChild(InsRTGSREQ, "PayPurposeOths1", "");
            JDomUtils.addChild(InsRTGSREQ, "PayPurposeOths2", "");

            Element PaymentDetail = JDomUtils.addChild(InsRTGSREQ, "PaymentDetail");
            // 收款人附言,最多4行
            List<String> explanations = MultiLinesUtils.build(paymentInfo.getExplanation(), 4);
            for (String line : explanations) {
                JDomUtils.addChild(PaymentDetail, "Line", line);
            }

            Element PaymentMemo = JDomUtils.addChild(InsRTGSREQ, "PaymentMemo");

            // The memo always carries exactly five empty lines.
            for (int i = 0; i < 5; i++) {
                JDomUtils.addChild(PaymentMemo, "Line", "");
            }

            JDomUtils.addChild(InsRTGSREQ, "CustRef", "");
            JDomUtils.addChild(InsRTGSREQ, "ExContract", "");
            // The value date comes from the payment's booking time, formatted by
            // BOCHK_DC_Packer.valueDate.
            JDomUtils.addChild(InsRTGSREQ, "ValueDate", BOCHK_DC_Packer.valueDate(paymentInfo.getBookingTime()));

            Element Requests = JDomUtils.addChild(InsRTGSREQ, "Requests");
            // Kept at 1 to match getBatchSize and the single Record below.
            Requests.setAttribute("noOfRecord", "1");

            Element Record = JDomUtils.addChild(Requests, "Record");
            JDomUtils.addChild(Record, "SupplePackageId", "");

            // The remaining fields are sent as empty elements. Elements appear in the request in
            // the order of these addChild calls.
            JDomUtils.addChild(InsRTGSREQ, "BeneEmailBit", "");
            JDomUtils.addChild(InsRTGSREQ, "BeneEmail1", "");
            JDomUtils.addChild(InsRTGSREQ, "BeneEmail2", "");
            JDomUtils.addChild(InsRTGSREQ, "BeneEmail3", "");
            JDomUtils.addChild(InsRTGSREQ, "BeneEmail4", "");
            JDomUtils.addChild(InsRTGSREQ, "BeneEmail5", "");
            JDomUtils.addChild(InsRTGSREQ, "BeneEmail6", "");
            JDomUtils.addChild(InsRTGSREQ, "BeneEmail7", "");
            JDomUtils.addChild(InsRTGSREQ, "BeneEmail8", "");
            JDomUtils.addChild(InsRTGSREQ, "BeneEmail9", "");
            JDomUtils.addChild(InsRTGSREQ, "BeneEmail10", "");
            JDomUtils.addChild(InsRTGSREQ, "CarbonToMyEmail", "");
            JDomUtils.addChild(InsRTGSREQ, "InstrName", "");
            JDomUtils.addChild(InsRTGSREQ, "SiCycle", "");
            JDomUtils.addChild(InsRTGSREQ, "SiCycleStartDate", "");
            JDomUtils.addChild(InsRTGSREQ, "SiEndType", "");
            JDomUtils.addChild(InsRTGSREQ, "SiCycleEndDate", "");
            JDomUtils.addChild(InsRTGSREQ, "CycleCnt", "");
            JDomUtils.addChild(InsRTGSREQ, "HoldFromDate", "");
            JDomUtils.addChild(InsRTGSREQ, "HoldToDate", "");
            JDomUtils.addChild(InsRTGSREQ, "RateType", "");
            JDomUtils.addChild(InsRTGSREQ, "RateSet", "");

            // tx is attached to the root that carries the head only after it is fully built. It is
            // serialized with the request charset, the same charset that getConnectionFactory
            // declares in the Content-Type header.
            JDomUtils.addChild(root, tx);

            return JDomUtils.root2String(root, RequestContextUtils.getCharset());
        }finally {
            try {
                // A failed release is wrapped in a service exception. If the try block had already
                // thrown, this exception replaces the earlier one.
                payLoginAccess.unavailableRelease();
            } catch (Exception e) {
                throw EBExceiptionUtil
                        .serviceException(ResManager.loadKDString("释放访问票", "TeleTransferPayImpl_0", "ebg-aqap-banks-bochk-dc", new Object[0]), e);
            }
        }
    }


    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // InsUtils.parsePay receives the same list that is then wrapped in the returned response,
        // reading the reply under the InsRTGSRLY element name.
        InsUtils.parsePay(paymentInfos, response, "InsRTGSRLY");
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "InsRTGS";
    }

    @Override
    public String getBizDesc() {
        return BOCHK_DC_Constants.InsRTGS();
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Matches when the use text equals the InsRTGS description, ignoring case, or starts with
        // "InsRTGS". The prefix check is case-sensitive.
        return BOCHK_DC_Constants.InsRTGS().equalsIgnoreCase(paymentInfo.getUseCN()) || paymentInfo.getUseCN().startsWith(getBizCode());
    }


    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = super.getConnectionFactory();
        // The endpoint comes from the bankUrl bank parameter of the current request context,
        // overriding whatever the parent factory set.
        factory.setUri(RequestContextUtils.getBankParameterValue("bankUrl"));
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils.getCharset());
        return factory;
    }
}
