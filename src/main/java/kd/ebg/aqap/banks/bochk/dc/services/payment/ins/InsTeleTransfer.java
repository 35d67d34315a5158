/*
 * Builds and reads the bank's single-payment InsTeleTransferREQ request for a tele transfer,
 * shaped like InsTransfer. pack stamps the payment's bank reference with the biz code, which
 * InsTransferEnquiry sends back as TransType, takes the login access and releases it on every
 * exit. The payer and payee countries are required. parse hands the reply to InsUtils.parsePay
 * under InsTeleTransferRLY.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.ins;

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
 * Only the first payment of a request is packed, which fits its batch size of 1.
 */
public class InsTeleTransfer extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return InsTransferEnquiry.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        // The access is taken before the try block, so only an access that was obtained gets
        // released. From then on, the finally block releases it on success and on every exception,
        // including the country checks.
        PayLoginAccess la = PayLoginAccessManager.searchLock();
        PaymentInfo payment = request.getPaymentInfos().get(0);
        // The bank reference is set before packing starts, so it stays set even when packing later
        // throws.
        payment.setBankRefID(getBizCode());
        try {
            la.getToken();
            Element root = BOCHK_DC_Packer.createRootWithHead(payment.getPackageId());
            Element Tx = JDomUtils.addChild(root, "Tx");
            Element InsTeleTransferREQ = JDomUtils.addChild(Tx, "InsTeleTransferREQ");

            // An empty or unknown country throws with the given message. The value is looked up
            // first as a name and then as a code.
            CountryISOCode DebitRegion = InsUtils.getOrThrow(payment.getAccCountry(), ResManager.loadKDString("付款方账户国家地区必填。", "InsTeleTransfer_0", "ebg-aqap-banks-bochk-dc", new Object[0]));
            JDomUtils.addChild(InsTeleTransferREQ, "DebitRegion", DebitRegion.geteChart2());
            JDomUtils.addChild(InsTeleTransferREQ, "DebitAcctNo", payment.getAccNo());
            // A cross-currency transfer debits the account's currency with an empty DebitAmt and
            // sends the amount as EquvAmt below.
            if (payment.isDiffCurrency()) {
                // A cross-currency payment debits the currency of the request's account, not the
                // payment's currency.
                JDomUtils.addChild(InsTeleTransferREQ, "DebitCur", request.getAcnt().getCurrency());
                JDomUtils.addChild(InsTeleTransferREQ, "DebitAmt", "");
            } else {
                JDomUtils.addChild(InsTeleTransferREQ, "DebitCur", payment.getCurrency());
                // toPlainString keeps the amount's own scale, unlike the setScale(2) of the
                // TransferREQ classes. For example, 100 gives "100" and 1E+2 gives "100".
                JDomUtils.addChild(InsTeleTransferREQ, "DebitAmt", payment.getAmount().toPlainString());
            }

            JDomUtils.addChild(InsTeleTransferREQ, "BeneType", "N");
            CountryISOCode BeneRegion = InsUtils.getOrThrow(payment.getIncomeCountry(), ResManager.loadKDString("收款方国家地区(incomeCountry)必填。", "InsTeleTransfer_1", "ebg-aqap-banks-bochk-dc", new Object[0]));
            JDomUtils.addChild(InsTeleTransferREQ, "BeneRegion", BeneRegion.geteChart2());
            JDomUtils.addChild(InsTeleTransferREQ, "BeneAcctNo", payment.getIncomeAccNo());
            JDomUtils.addChild(InsTeleTransferREQ, "BeneAcctName", payment.getIncomeAccName());
            Element BeneAddr = JDomUtils.addChild(InsTeleTransferREQ, "BeneAddr");
            // The payee address is passed to MultiLinesUtils.build with 3, and each string it
            // returns becomes a Line.
            for (String line : MultiLinesUtils.build(payment.getIncomeAddress(), 3)) {
                JDomUtils.addChild(BeneAddr, "Line", line);
            }
            JDomUtils.addChild(InsTeleTransferREQ, "BeneBankCode", payment.getPayeeBankCode());

            JDomUtils.addChild(InsTeleTransferREQ, "PaymentCur", payment.getCurrency());
            JDomUtils.addChild(InsTeleTransferREQ, "EquvAmt", payment.isDiffCurrency() ? payment.getAmount().toPlainString() : "");

            // 01-OUR 02-BEN 其他-SHA, as in InsRTGS.
            String chargesOption = "01".equals(payment.getPayerFeeType()) ? "OUR" : "02".equals(payment.getPayerFeeType()) ? "BEN" : "SHA";
            // Under BEN the charge account and charge currency are written empty. Under OUR and
            // SHA they are the payer's fee account and fee currency.
            JDomUtils.addChild(InsTeleTransferREQ, "ChargesOption", chargesOption);
            JDomUtils.addChild(InsTeleTransferREQ, "ChargeAcctNo", "BEN".equals(chargesOption) ? "" : payment.getPayerFeeAccNo());
            JDomUtils.addChild(InsTeleTransferREQ, "ChargeCur", "BEN".equals(chargesOption) ? "" : payment.getPayerFeeCurrency());

            Element PaymentDetail = JDomUtils.addChild(InsTeleTransferREQ, "PaymentDetail");
            for (String line : MultiLinesUtils.build(payment.getExplanation(), 4)) {
                JDomUtils.addChild(PaymentDetail, "Line", line);
            }
            // CustRef is left empty here, unlike the TransferREQ pay classes, where it carries the
            // bankDetailSeqId.
            JDomUtils.addChild(InsTeleTransferREQ, "CustRef", "");
            // The contract number is sent only for a cross-currency payment, and it is taken from
            // getContractNo rather than getExContract.
            JDomUtils.addChild(InsTeleTransferREQ, "ExContract", payment.isDiffCurrency() ? payment.getContractNo() : "");
            JDomUtils.addChild(InsTeleTransferREQ, "ValueDate", BOCHK_DC_Packer.valueDate(payment.getBookingTime()));
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());
        } finally {
            // An exception thrown while releasing replaces both the packed result and any
            // exception already thrown in the try block.
            try {
                la.unavailableRelease();
            } catch (Exception e) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("释放访问票", "TeleTransferPayImpl_0", "ebg-aqap-banks-bochk-dc", new Object[0]), e);
            }
        }
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String payResponse) {
        List<PaymentInfo> payments = request.getPaymentInfos();
        // The reply record is looked up under Tx/InsTeleTransferRLY, so the states depend on that
        // name appearing in the bank's reply.
        InsUtils.parsePay(payments, payResponse, "InsTeleTransferRLY");
        return new EBBankPayResponse(payments);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "InsTeleTransfer";
    }

    @Override
    public String getBizDesc() {
        // The description equals the biz code "InsTeleTransfer", the string that match compares
        // useCN against.
        return BOCHK_DC_Constants.InsTT();
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // An exact useCN matches ignoring case; any useCN starting with "InsTeleTransfer", such as
        // "InsTeleTransfer2", matches only with that case. useCN must not be null, because
        // startsWith is called on it whenever the first test fails.
        return BOCHK_DC_Constants.InsTT().equalsIgnoreCase(paymentInfo.getUseCN()) || paymentInfo.getUseCN().startsWith(getBizCode());
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        // Same bank URL and Content-Type as the other pay classes, so every Ins request goes to
        // the one endpoint.
        ConnectionFactory factory = super.getConnectionFactory();
        factory.setUri(RequestContextUtils.getBankParameterValue("bankUrl"));
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils.getCharset());
        return factory;
    }
}
