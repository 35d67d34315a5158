/*
 * Builds the bank's XML transfer request for a batch of faster payments and reads back the bank's
 * reply. pack first takes a login access ticket from PayLoginAccessManager and calls getToken on
 * it. It then checks the currency of every payment and writes one Record/FasterPayment element per
 * payment under Tx/TransferREQ/Requests. The ticket is released in finally, whether packing
 * succeeds or fails. parse passes the raw response and the same PaymentInfo list to
 * BOCHK_DC_Parser.overseaParsePay, then wraps that list in the response. Status queries use
 * QueryFasterPayImpl.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.fasterPayment;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bochk.dc.BOCHK_DC_Constants;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Packer;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Parser;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ticket.PayLoginAccess;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ticket.PayLoginAccessManager;
import kd.ebg.aqap.banks.bochk.dc.utils.MultiLinesUtils;
import kd.ebg.aqap.business.payment.atomic.AbstractPayImpl;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.business.payment.utils.PaymentInfoSysFiled;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class FastPayImpl extends AbstractPayImpl implements IPay {

    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = super.getConnectionFactory();
        // The endpoint comes from the bank parameter "bankUrl". The charset in the header is the
        // same one root2String uses to encode the body, so the declared encoding matches the bytes
        // sent.
        factory.setUri(RequestContextUtils.getBankParameterValue("bankUrl"));
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils.getCharset());
        return factory;
    }

    @Override
    public int getBatchSize() {
        // Each request holds at most 50 payments, and the noOfRecord attribute reports the real
        // count.
        return 50;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        return QueryFasterPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest bankPayRequest) {
        // The ticket is taken before the try block so that finally can always release it.
        PayLoginAccess payLoginAccess = PayLoginAccessManager.searchLock();
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        try {
            payLoginAccess.getToken();
            for (int i = 0; i < paymentInfos.size(); i++) {
                PaymentInfo payment=paymentInfos.get(i);
                String cur = payment.getPayCurrency();
                // Every payment is checked before any XML is built, so one payment whose pay
                // currency is neither CNY nor HKD rejects the whole batch.
                if(!("CNY".equals(cur)||"HKD".equals(cur))){
                    throw EBExceiptionUtil
                            .serviceException(ResManager.loadKDString("--<轉數快 >付款只支持【港币或人民币】币种--请检查收款币种","FastPayImpl_0",
                                    "ebg-aqap-banks-bochk-dc", new Object[0]));
                }

            }
            // The header uses the package id of the first payment. An empty list passes the
            // currency loop but makes get(0) throw IndexOutOfBoundsException here.
            Element root = BOCHK_DC_Packer.createRootWithHead(paymentInfos.get(0).getPackageId());
            Element tx = new Element("Tx");
            Element TransferREQ = JDomUtils.addChild(tx, "TransferREQ");
            Element Requests = new Element("Requests");
            // For example, three payments give noOfRecord="3".
            Requests.setAttribute("noOfRecord", Integer.toString(paymentInfos.size()));
            for (PaymentInfo paymentInfo : paymentInfos) {
                Element Record = new Element("Record");
                Element FPS = new Element("FasterPayment");
                JDomUtils.addChild(Record, FPS);
                JDomUtils.addChild(Requests, Record);
                JDomUtils.addChild(FPS, "DDebitAcctNo", paymentInfo.getAccNo());
                JDomUtils.addChild(FPS, "DDebitCur", paymentInfo.getCurrency());
                // When isBelowZero reports true for the actual amount, DebitAmt is sent as an
                // empty element instead of a number.
                if (!BOCHK_DC_Packer.isBelowZero(paymentInfo.getActualAmount())) {
                    JDomUtils.addChild(FPS, "DebitAmt", paymentInfo.getActualAmount().toString());
                } else {
                    JDomUtils.addChild(FPS, "DebitAmt", "");
                }
                //收款人行号
                String bankCode = paymentInfo.getPayeeBankCode();
                // A non-empty local clearing code replaces the payee bank code and is used both
                // for BeneBankCode and for the prefix check below.
                if(StringUtils.isNotEmpty(paymentInfo.getIncomeBankLocalClearingCode())) bankCode=paymentInfo.getIncomeBankLocalClearingCode();
                JDomUtils.addChild(FPS, "BeneBankCode",bankCode);
                //收款人账号
                String incomeAcntNO=paymentInfo.getIncomeAccNo();
                if(!StringUtils.isEmpty(incomeAcntNO)) {
                	// A leading three-character bank code is removed from the account. For
                	// example, bank code "012" and account "012345678" send "345678". An empty
                	// account leaves BeneAcctNo out entirely. A non-empty account shorter than
                	// three characters makes substring throw.
                	if(!StringUtils.isEmpty(bankCode) && bankCode.equals(incomeAcntNO.substring(0, 3))) incomeAcntNO = incomeAcntNO.substring(3);
                    JDomUtils.addChild(FPS, "BeneAcctNo", incomeAcntNO);
                }
                JDomUtils.addChild(FPS, "BeneCountryCode", PaymentInfoSysFiled.get(paymentInfo,"beneCountryCode"));
                JDomUtils.addChild(FPS, "BeneTel", paymentInfo.getMobiles());
                //收款人Email
                JDomUtils.addChild(FPS, "BeneEmail", paymentInfo.getEmails());
                //收款人FPS转数快ID
                JDomUtils.addChild(FPS, "BeneFPSId", paymentInfo.getBeneFPSId());
                //收款人姓名
                JDomUtils.addChild(FPS, "BeneName", paymentInfo.getIncomeAccName());
                //付款币种
                JDomUtils.addChild(FPS, "PaymentCur", paymentInfo.getPayCurrency());
                //折算金额
                JDomUtils.addChild(FPS, "EquvAmt", "");
                //付款人手续费账号
                JDomUtils.addChild(FPS, "ChargeAcctNo", paymentInfo.getPayerFeeAccNo());
                //付款人手续费币种
                JDomUtils.addChild(FPS, "ChargeCur", paymentInfo.getPayerFeeCurrency());
                //付款信息
                Element PaymentDetail = JDomUtils.addChild(FPS, "PaymentDetail");
                // Each string that MultiLinesUtils.buildFPS returns for the explanation, called
                // with a limit of 5, becomes one Line child.
                List<String> paymentDetailLines = MultiLinesUtils.buildFPS(paymentInfo.getExplanation(), 5);
                for (String paymentDetailLine : paymentDetailLines) {
                    JDomUtils.addChild(PaymentDetail, "Line", paymentDetailLine);
                }
                //客户备注
                JDomUtils.addChild(FPS, "CustRef", paymentInfo.getBankDetailSeqId());
                //中行实际支付的日期
                JDomUtils.addChild(FPS, "ValueDate", BOCHK_DC_Packer.valueDate(paymentInfo.getBookingTime()));
                //设置付款的标识
                PaymentUtil.setBookPayFlag(paymentInfo);
                
               
                //设置收款人是否收到邮件提醒
                String isNotify=PaymentInfoSysFiled.get(paymentInfo,"isNotify");
                // Boolean.parseBoolean is true only for "true" in any letter case, so a null or
                // any other value sends no notification fields.
                if(Boolean.parseBoolean(isNotify)){
                	 JDomUtils.addChild(FPS, "NotifyPayee", "Y");
                     // The beneEmail field is split on ";" and the parts are numbered from 1. For
                     // example, "a@x;b@y" gives NotifyEmail1 and NotifyEmail2. The loop stops
                     // after index 5, so at most NotifyEmail1 to NotifyEmail6 are written.
                     String[] emails=PaymentInfoSysFiled.get(paymentInfo,"beneEmail").split(";");
                     for (int i=0;i<emails.length;i++) {
                    	 int n=i+1;
                    	 String name="NotifyEmail"+n;
                    	 JDomUtils.addChild(FPS, name, emails[i]);
                    	 if(i==5) break;
                     }
                     
                }
                // This runs after all the standard fields exist, so modifyDiffCurPayInfo sees the
                // complete FasterPayment element for this payment.
                BOCHK_DC_Packer.modifyDiffCurPayInfo(paymentInfo, FPS, "R1");
            }
            JDomUtils.addChild(TransferREQ, Requests);
            JDomUtils.addChild(root, tx);
            return JDomUtils.root2String(root, RequestContextUtils.getCharset());

        } finally {
			try
			{
				// If the release throws, its service exception replaces both the return value and
				// any exception from the try block.
				payLoginAccess.unavailableRelease();
			}catch (Exception e)
			{
				throw EBExceiptionUtil
						.serviceException(ResManager.loadKDString("释放访问票", "FastPayImpl_1",
								"ebg-aqap-banks-bochk-dc", new Object[0]), e);
			}
        }

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
        List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
        // The Tx block of the response is read under the "FasterPayment" name.
        BOCHK_DC_Parser.overseaParsePay(paymentInfos, response, "FasterPayment");
        return new EBBankPayResponse(paymentInfos);
    }

    @Override
    public String getDeveloper() {
        // No developer, business code or description is reported for this class.
        return null;
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // The usage text is trimmed and compared ignoring case. A null or empty usage never
        // matches.
        if (StringUtils.isNotEmpty(paymentInfo.getUseCN()) &&
                BOCHK_DC_Constants.getFASTER_PAYMENT().equalsIgnoreCase(paymentInfo.getUseCN().trim())) {
            return true;
        }
        return false;
    }
}
