/*
 * Builds a single-payment InsFPS transfer request as XML and parses the matching InsFPSRLY reply.
 * pack tags the payment with the bank reference "InsFPS", takes a login access ticket and calls
 * getToken, then writes one flat InsFPSREQ element. Cross-currency payments move the amount from
 * DebitAmt to EquvAmt. Most optional fields, such as the memo, the email list, recurring-payment
 * fields and rate fields, are written as empty elements. The ticket is released in finally.
 * Replies are handled by InsUtils.parsePay, and status queries use InsTransferEnquiry.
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
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class InsFPS extends AbstractPayImpl implements IPay {

	
	@Override
	public int getBatchSize() {
		// One payment per request is why pack only reads get(0).
		return 1;
	}

	@Override
	public Class<? extends IQueryPay> defaultQueryClass() {
		return InsTransferEnquiry.class;
	}

	@Override
	public String pack(BankPayRequest bankPayRequest) {
		PayLoginAccess payLoginAccess = PayLoginAccessManager.searchLock();

		List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
		PaymentInfo paymentInfo = paymentInfos.get(0);
		// The bank reference is set to the biz code "InsFPS" before the ticket is taken, so it
		// stays set even if packing later fails.
		paymentInfo.setBankRefID(getBizCode());
		try {
			payLoginAccess.getToken();
			Element root = BOCHK_DC_Packer.createRootWithHead(paymentInfo.getPackageId());
			Element tx = new Element("Tx");
			Element InsFPSREQ = JDomUtils.addChild(tx, "InsFPSREQ");
			
			JDomUtils.addChild(InsFPSREQ, "DebitAcctNo", paymentInfo.getAccNo());
	         /*  
	            假如是跨币种的,那么debitCur等于支付账号的币种,debistAmt部填,即空字符串,例如，
                A 账号是HKD账号,A账号给B账号（CNY）付款,那么debitCur = HKD,debitAmt=""  
	         */
	        if(paymentInfo.isDiffCurrency()){
	        	// For cross-currency payments, the debit side uses the currency of the request's
	        	// account and leaves the amount empty. For example, an HKD account paying 100 CNY
	        	// sends DebitCur HKD and an empty DebitAmt, and below it PaymentCur CNY with
	        	// EquvAmt "100".
	        	JDomUtils.addChild(InsFPSREQ, "DebitCur", bankPayRequest.getAcnt().getCurrency());
				JDomUtils.addChild(InsFPSREQ, "DebitAmt", "");	
	        }else{
	        	JDomUtils.addChild(InsFPSREQ, "DebitCur", paymentInfo.getCurrency());
				// toPlainString avoids exponent notation, so 1E+3 is sent as "1000".
				JDomUtils.addChild(InsFPSREQ, "DebitAmt", paymentInfo.getAmount().toPlainString());	
	        }
			
			// BeneType is always sent as "N".
			JDomUtils.addChild(InsFPSREQ, "BeneType", "N");

			String incomeAccNo = paymentInfo.getIncomeAccNo();

			if (!StringUtils.isEmpty(incomeAccNo)) {
				// Here the three-character prefix is compared only with the local clearing code,
				// which is also what BeneBankCode carries below.
				if (!StringUtils.isEmpty(paymentInfo.getIncomeBankLocalClearingCode())
						&& paymentInfo.getIncomeBankLocalClearingCode().equals(incomeAccNo.substring(0, 3))) {
					incomeAccNo = incomeAccNo.substring(3);
				}
				JDomUtils.addChild(InsFPSREQ, "BeneAcctNo", incomeAccNo);
			}
            //收款人国家码
			JDomUtils.addChild(InsFPSREQ, "BeneCountryCode", "");
			// The country code, phone, email, FPS id and HK id of the payee are always sent empty.
			JDomUtils.addChild(InsFPSREQ, "BeneTel", "");
			//收款人Email
			JDomUtils.addChild(InsFPSREQ, "BeneEmail", "");
			//收款人FPS转数快ID
			JDomUtils.addChild(InsFPSREQ, "BeneFPSId", "");
			//收款人HK ID
			JDomUtils.addChild(InsFPSREQ, "BeneHKId", "");
			//收款人的姓名
			JDomUtils.addChild(InsFPSREQ, "BeneName", paymentInfo.getIncomeAccName());
			//收款人的开户行
			JDomUtils.addChild(InsFPSREQ, "BeneBankCode", paymentInfo.getIncomeBankLocalClearingCode());
			
			// PaymentCur is the payment's currency in both branches. Only EquvAmt differs: it
			// holds the amount for cross-currency payments and is empty otherwise.
			if(paymentInfo.isDiffCurrency()){
				JDomUtils.addChild(InsFPSREQ, "PaymentCur", paymentInfo.getCurrency());
				JDomUtils.addChild(InsFPSREQ, "EquvAmt", paymentInfo.getAmount().toPlainString());
			}else{
				//付款币种
				JDomUtils.addChild(InsFPSREQ, "PaymentCur", paymentInfo.getCurrency());
			    //折算金额
				JDomUtils.addChild(InsFPSREQ, "EquvAmt", "");
			}
			 
			//手续费承担方式
			JDomUtils.addChild(InsFPSREQ, "ChargesOption", "SHA");
			//付款人手续费账号
			JDomUtils.addChild(InsFPSREQ, "ChargeAcctNo", paymentInfo.getPayerFeeAccNo());
			//付款人手续费币种
			JDomUtils.addChild(InsFPSREQ, "ChargeCur", paymentInfo.getPayerFeeCurrency());
			//账单号
			JDomUtils.addChild(InsFPSREQ, "BillNo", "");
			//付款信息,
			
			Element PaymentDetail = JDomUtils.addChild(InsFPSREQ, "PaymentDetail");
			// Each string that MultiLinesUtils.buildFPS returns for the explanation, called with
			// 5, becomes one Line.
			List<String> paymentDetailLines = MultiLinesUtils.buildFPS(paymentInfo.getExplanation(), 5);
			for (String paymentDetailLine : paymentDetailLines) {
			   JDomUtils.addChild(PaymentDetail, "Line", paymentDetailLine);
			}
			
			//付款信息,附言
			Element PaymentMemo = JDomUtils.addChild(InsFPSREQ, "PaymentMemo");
			// The memo always carries five empty Line elements.
			JDomUtils.addChild(PaymentMemo, "Line", "");
			JDomUtils.addChild(PaymentMemo, "Line", "");
			JDomUtils.addChild(PaymentMemo, "Line", "");
			JDomUtils.addChild(PaymentMemo, "Line", "");
			JDomUtils.addChild(PaymentMemo, "Line", "");
			
			//客户的参考号
			JDomUtils.addChild(InsFPSREQ, "CustRef", "");
			
			//合同编号
			JDomUtils.addChild(InsFPSREQ, "ExContract", paymentInfo.getContractNo());
			//中行实际支付的日期
			JDomUtils.addChild(InsFPSREQ, "ValueDate", BOCHK_DC_Packer.valueDate(paymentInfo.getBookingTime()));
			//是否发送邮件提醒
			JDomUtils.addChild(InsFPSREQ, "SendEmail", "N");
			//邮件提醒的收件人
			JDomUtils.addChild(InsFPSREQ, "Email1", "");
			// No notification is requested (SendEmail is "N"), so all five recipient slots stay
			// empty.
			JDomUtils.addChild(InsFPSREQ, "Email2", "");
			JDomUtils.addChild(InsFPSREQ, "Email3", "");
			JDomUtils.addChild(InsFPSREQ, "Email4", "");
			JDomUtils.addChild(InsFPSREQ, "Email5", "");
			//邮件提醒抄送给自己
			JDomUtils.addChild(InsFPSREQ, "CarbonToMyEmail", "");
			
			//循环付款控制位
			JDomUtils.addChild(InsFPSREQ, "SiControlBit", "");
			//循环付款名
			JDomUtils.addChild(InsFPSREQ, "InstrName", "");
			//循环周期
			JDomUtils.addChild(InsFPSREQ, "SiCycle", "");
			//循环付款开始的日期
			JDomUtils.addChild(InsFPSREQ, "SiCycleStartDate", "");
			//循环付款结束的方式
			JDomUtils.addChild(InsFPSREQ, "SiEndType", "");
			
			// The remaining recurring-payment and rate fields are present but empty.
			JDomUtils.addChild(InsFPSREQ, "SiCycleEndDate", "");
			JDomUtils.addChild(InsFPSREQ, "CycleCnt", "");
			JDomUtils.addChild(InsFPSREQ, "HoldFromDate", "");
			JDomUtils.addChild(InsFPSREQ, "HoldToDate", "");
			JDomUtils.addChild(InsFPSREQ, "RateType", "");
			JDomUtils.addChild(InsFPSREQ, "RateSet", "");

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
						.serviceException(ResManager.loadKDString("释放访问票", "TeleTransferPayImpl_0",
								"ebg-aqap-banks-bochk-dc", new Object[0]), e);
			}
		}
	}

	@Override
	public EBBankPayResponse parse(BankPayRequest bankPayRequest, String response) {
		List<PaymentInfo> paymentInfos = bankPayRequest.getPaymentInfos();
		// Results are written back into the same PaymentInfo list, which is then wrapped in the
		// response.
		InsUtils.parsePay(paymentInfos, response, "InsFPSRLY");
		return new EBBankPayResponse(paymentInfos);
	}

	@Override
	public String getDeveloper() {
		return "";
	}

	@Override
	public String getBizCode() {
		return "InsFPS";
	}

	@Override
	public String getBizDesc() {
		return BOCHK_DC_Constants.InsFPS();
	}

	@Override
	public boolean match(PaymentInfo paymentInfo) {
		// Either the usage equals the InsFPS constant, ignoring case, or it starts with "InsFPS"
		// case-sensitively, so "InsFPS-01" matches. A null usage fails both tests.
		return BOCHK_DC_Constants.InsFPS().equalsIgnoreCase(paymentInfo.getUseCN())
				|| (paymentInfo.getUseCN() != null && paymentInfo.getUseCN().startsWith(getBizCode()));
	}

    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = super.getConnectionFactory();
        // The endpoint comes from the bank parameter "bankUrl", and the header charset matches the
        // one root2String encodes with.
        factory.setUri(RequestContextUtils.getBankParameterValue("bankUrl"));
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils.getCharset());
        return factory;
    }
}
