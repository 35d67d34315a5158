/*
 * Builds and reads the bank's single-payment InsTransferREQ request for a cross-border transfer.
 * pack takes a login access from PayLoginAccessManager, calls getToken, builds a Head-plus-Tx XML
 * document for the one payment in the request, and releases the access whether packing succeeds or
 * throws. It also stamps the payment's bank reference with the business code, which
 * InsTransferEnquiry later sends back as TransType and uses as an element name in its reply. parse
 * hands the reply text to InsUtils.parsePay under the InsTransferRLY element, and
 * getConnectionFactory points each call at the bankUrl parameter with an XML content type in the
 * context charset.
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
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

/**
 * 境外汇款服务
 */
public class InsTransfer extends AbstractPayImpl implements IPay {

    @Override
    public int getBatchSize() {
        // pack reads only the first payment of the list, so each request must carry exactly one.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Sent payments are polled through InsTransferEnquiry, which relies on the bank reference
        // and package id set by pack.
        return InsTransferEnquiry.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        // The access is taken before any field is read, and every exit below, normal or
        // exceptional, goes through unavailableRelease.
        PayLoginAccess la = PayLoginAccessManager.searchLock();

        List<PaymentInfo> payments = request.getPaymentInfos();
        PaymentInfo payment = payments.get(0);
        // Set before packing so the enquiry can send it back as TransType; for this class the
        // value is always InsTransfer.
        payment.setBankRefID(this.getBizCode());
        String xml;
        try {

            // The token is fetched inside the try, so a failure here still releases the access in
            // the catch block.
            la.getToken();

            Element root = BOCHK_DC_Packer.createRootWithHead(payment.getPackageId());
            Element Tx = new Element("Tx");
            //<InsTransferREQ>
            Element InsTransferREQ = JDomUtils.addChild(Tx, "InsTransferREQ");

            //DebitRegion/DebitAcctNo
            CountryISOCode DebitRegion = InsUtils.getOrThrow(payment.getAccCountry(), ResManager.loadKDString("付款方账户国家地区必填。", "InsTeleTransfer_0", "ebg-aqap-banks-bochk-dc", new Object[0]));
            // getOrThrow fails with the localized message when the account country is absent;
            // otherwise the region is written as its geteChart2 value.
            JDomUtils.addChild(InsTransferREQ, "DebitRegion", DebitRegion.geteChart2());
            JDomUtils.addChild(InsTransferREQ, "DebitAcctNo", payment.getAccNo());

            // For a cross-currency transfer the debit side carries the account currency with an
            // empty DebitAmt, and the amount moves to EquvAmt below. With the same currency the
            // amount sits in DebitAmt and EquvAmt stays empty. Example: 100.50 in a currency other
            // than the account's gives DebitAmt empty and EquvAmt 100.50.
            if (payment.isDiffCurrency()) {
                //如果是异币种转账，此处填入付款方币种
                JDomUtils.addChild(InsTransferREQ, "DebitCur", request.getAcnt().getCurrency());
                JDomUtils.addChild(InsTransferREQ, "DebitAmt", "");
            } else {
                JDomUtils.addChild(InsTransferREQ, "DebitCur", payment.getCurrency());
                // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 is sent as 1000.
                JDomUtils.addChild(InsTransferREQ, "DebitAmt", payment.getAmount().toPlainString());
            }

            //收款方类型
            JDomUtils.addChild(InsTransferREQ, "BeneType", "N");

            //BeneRegion/BeneAcctNo
            CountryISOCode BeneRegion = InsUtils.getOrThrow(payment.getIncomeCountry(), ResManager.loadKDString("收款方国家地区(incomeCountry)必填。", "InsTeleTransfer_1", "ebg-aqap-banks-bochk-dc", new Object[0]));
            JDomUtils.addChild(InsTransferREQ, "BeneRegion", BeneRegion.geteChart2());
            JDomUtils.addChild(InsTransferREQ, "BeneAcctNo", payment.getIncomeAccNo());
            JDomUtils.addChild(InsTransferREQ, "BeneAcctName", payment.getIncomeAccName());

            if (payment.isDiffCurrency()) {
                // PaymentCur is the payment currency in both branches; only EquvAmt differs.
                JDomUtils.addChild(InsTransferREQ, "PaymentCur", payment.getCurrency());
                JDomUtils.addChild(InsTransferREQ, "EquvAmt", payment.getAmount().toPlainString());
            } else {
                JDomUtils.addChild(InsTransferREQ, "PaymentCur", payment.getCurrency());
                JDomUtils.addChild(InsTransferREQ, "EquvAmt", "");
            }

            // These optional fields are sent as empty elements rather than left out.
            JDomUtils.addChild(InsTransferREQ, "PayPurposeCode", "");
            JDomUtils.addChild(InsTransferREQ, "OtherPayPurpose1", "");
            JDomUtils.addChild(InsTransferREQ, "OtherPayPurpose2", "");
            JDomUtils.addChild(InsTransferREQ, "Priority", "");
            JDomUtils.addChild(InsTransferREQ, "PaymentType", "");

            //两个空“Line”元素
            Element MsgToBene = JDomUtils.addChild(InsTransferREQ, "MsgToBene");
            // MsgToBene always holds exactly two empty Line children.
            JDomUtils.addChild(MsgToBene, "Line", "");
            JDomUtils.addChild(MsgToBene, "Line", "");

            //转账用途
            List<String> PaymentMemo = MultiLinesUtils.build(payment.getExplanation(), 5);
            Element PaymentMemo_node = JDomUtils.addChild(InsTransferREQ, "PaymentMemo");
            // Each string from MultiLinesUtils.build, called with 5 as its limit, becomes one
            // Line; an empty list leaves PaymentMemo with no children.
            for (String line : PaymentMemo) {
                JDomUtils.addChild(PaymentMemo_node, "Line", line);
            }

            JDomUtils.addChild(InsTransferREQ, "CustRef", "");
            // The exchange contract number is sent only for cross-currency transfers.
            if (payment.isDiffCurrency()) {
                JDomUtils.addChild(InsTransferREQ, "ExContract", payment.getContractNo());
            } else {
                JDomUtils.addChild(InsTransferREQ, "ExContract", "");
            }

            JDomUtils.addChild(InsTransferREQ, "ValueDate", BOCHK_DC_Packer.valueDate(payment.getBookingTime()));

            //Requests，记录数为0
            Element Requests = JDomUtils.addChild(InsTransferREQ, "Requests");
            // No sub-records are attached, so Requests goes out empty with a count of 0.
            Requests.setAttribute("noOfRecord", "0");

            //<BeneEmail1>
            if (StringUtils.isNotEmpty(payment.getBeneEmail())) {
                // The email pair is added only when an address is present, so BeneEmailBit is
                // never sent with any value other than Y.
                JDomUtils.addChild(InsTransferREQ, "BeneEmailBit", "Y");
                JDomUtils.addChild(InsTransferREQ, "BeneEmail1", payment.getBeneEmail());
            }

            // Tx is attached only after all its children are built, and then the whole tree is
            // serialized in the context charset.
            JDomUtils.addChild(root, Tx);
            xml = JDomUtils.root2String(root, RequestContextUtils.getCharset());
        } catch (Throwable e) {
            try {
                // If releasing fails here, the release error is thrown as a service exception;
                // otherwise the original packing error is rethrown.
                la.unavailableRelease();
            } catch (Exception e1) {
                throw EBExceiptionUtil.serviceException(ResManager.loadKDString("释放访问票", "TeleTransferPayImpl_0", "ebg-aqap-banks-bochk-dc", new Object[0]), e1);
            }
            throw e;
        }

        try {
            // The access is released on the success path too.
            la.unavailableRelease();
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("释放访问票", "TeleTransferPayImpl_0", "ebg-aqap-banks-bochk-dc", new Object[0]), e);
        }

        return xml;
    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String payResponse) {
        List<PaymentInfo> payments = request.getPaymentInfos();
        // parsePay receives the same payment list and the reply element name; that list is then
        // wrapped in the response.
        InsUtils.parsePay(payments, payResponse, "InsTransferRLY");
        return new EBBankPayResponse(payments);
    }

    @Override
    public String getDeveloper() {
        return "";
    }

    @Override
    public String getBizCode() {
        return "InsTransfer";
    }

    @Override
    public String getBizDesc() {
        return BOCHK_DC_Constants.InsTransfer();
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // A payment is handled here when its use text equals the InsTransfer description, ignoring
        // case, or starts with the business code, case-sensitive. For example, a use of
        // InsTransfer-01 matches the second test.
        return BOCHK_DC_Constants.InsTransfer().equalsIgnoreCase(paymentInfo.getUseCN()) || paymentInfo.getUseCN().startsWith(getBizCode());
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = super.getConnectionFactory();
        // The URL and charset are read from the current request context on every call.
        factory.setUri(RequestContextUtils.getBankParameterValue("bankUrl"));
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils.getCharset());
        return factory;
    }


}
