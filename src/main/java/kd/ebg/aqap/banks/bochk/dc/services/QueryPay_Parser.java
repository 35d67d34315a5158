/*
 * Parses a transfer-enquiry response and updates the PaymentInfo array in place.
 * BOCHK_DC_Parser.parseHead reads the Head. A non-S result is a definite FAIL only for code F with
 * error SP0400; every other non-success becomes UNKNOWN. On S, each payment defaults to UNKNOWN.
 * Each returned record is then matched to a payment by CustRef, which supplies the actual amount,
 * the exchange rate and a state mapped from TxStatus. Parsing exceptions are rethrown as service
 * exceptions that keep the cause.
 */
package kd.ebg.aqap.banks.bochk.dc.services;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bochk.dc.services.payment.BOCRemitPlus.OverSeaPayImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.TeleTransfer.TeleTransferPayImpl;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class QueryPay_Parser {
  private static final EBGLogger log = EBGLogger.getInstance().getLogger(QueryPay_Parser.class);

  public static void parserTransferEnquiryREQ(PaymentInfo[] paymentInfos, String rspStr) {
    try {
      Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
      BankResponse bankRsp = BOCHK_DC_Parser.parseHead(root);
      // 非成功情况 P/F
      if (!"S".equals(bankRsp.getResponseCode())) {
        String ErrorCode = root.getChild("Head").getChild("ErrorCode").getTextTrim();
        String ErrorDesc = root.getChild("Head").getChild("ErrorDesc").getTextTrim();
        // Only this pair of code and error counts as a certain failure. Other non-success heads,
        // such as P, stay UNKNOWN so that a later query can settle them.
        if ("F".equals(bankRsp.getResponseCode()) && "SP0400".equals(ErrorCode)) {
          EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
              ResManager.loadKDString("交易失败", "QueryPay_Parser_0", "ebg-aqap-banks-bochk-dc",
                  new Object[0]),
              ErrorCode, ErrorDesc);
        } else {
          // 其他错误
          EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
              ResManager.loadKDString("交易未确认", "QueryPay_Parser_1", "ebg-aqap-banks-bochk-dc",
                  new Object[0]),
              ErrorCode, ErrorDesc);
        }
        return;
      }
      // 业务处理
      EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
          ResManager.loadKDString("交易未确认", "QueryPay_Parser_1", "ebg-aqap-banks-bochk-dc",
              new Object[0]),
          "", ResManager.loadKDString("银行未返回该笔交易状态，请稍后进行付款状态同步操作。", "QueryPay_Parser_2",
              "ebg-aqap-banks-bochk-dc", new Object[0]));

      Element TransferEnquiryRLY = root.getChild("Tx").getChild("TransferEnquiryRLY");
      Element Requests = TransferEnquiryRLY.getChild("Requests");
      List<Element> records = Requests.getChildren();
      for (Element record : records) {
        // The first child of each record is taken as the transaction element that holds CustRef,
        // the amounts and the status.
        Element bankTrans = record.getChildren().get(0);
        String CustRef = bankTrans.getChildTextTrim("CustRef");
        for (PaymentInfo paymentInfo : paymentInfos) {
          // CustRef is compared case-insensitively with bankDetailSeqId. Every branch below
          // breaks, so a record updates only the first payment that matches.
          if (CustRef.equalsIgnoreCase(paymentInfo.getBankDetailSeqId())) {
            String actualAmountStr = JDomUtils.getChildText(bankTrans, "DebitAmt");
            String implClassName = paymentInfo.getImplClassName();
            // The actual amount normally comes from DebitAmt, but for OverSeaPayImpl and
            // TeleTransferPayImpl payments it comes from EquvAmt. An empty value leaves the
            // existing amount untouched, and a non-numeric one throws into the catch below.
            if (OverSeaPayImpl.class.getName().equals(implClassName) || TeleTransferPayImpl.class.getName().equals(implClassName)) {
              // 这两类付款的实付金额取EquvAmt
              actualAmountStr = JDomUtils.getChildText(bankTrans, "EquvAmt");
            }
            if (!StringUtils.isEmpty(actualAmountStr)) {
              paymentInfo.setActualAmount(new BigDecimal(actualAmountStr));
              paymentInfo.setPayActualAmount(actualAmountStr);
            }
            // ExRate is copied whatever its value, including empty.
            paymentInfo.setExchangeRate(JDomUtils.getChildText(bankTrans, "ExRate"));
            String TxStatus = bankTrans.getChildTextTrim("TxStatus");
            Element RejectReason = bankTrans.getChild("RejectReason");
            String error =
                ResManager.loadKDString("银行返回的状态描述未知。", "QueryPay_Parser_5", "ebg-aqap-banks-bochk-dc",
                    new Object[0]);
            // The default "unknown description" text is replaced by the untrimmed RejectReason
            // when present. It is reported only in the FAIL and UNKNOWN branches.
            if (null != RejectReason) {
              error = RejectReason.getText();
            }
            // Status mapping: SUCCESS becomes SUCCESS, REJECTED becomes FAIL with the reason,
            // PROCESSING or SUBMITED becomes SUBMITED, and anything else becomes UNKNOWN with the
            // raw status and reason.
            if (TxStatusType.SUCCESS.getTypeID().equals(TxStatus)) {
              EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUCCESS,
                  ResManager.loadKDString("交易成功", "QueryPay_Parser_6", "ebg-aqap-banks-bochk-dc",
                      new Object[0]),
                  TxStatus, "");
              break;
            } else if (TxStatusType.REJECTED.getTypeID().equals(TxStatus)) {
              EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.FAIL,
                  ResManager.loadKDString("交易失败", "QueryPay_Parser_0", "ebg-aqap-banks-bochk-dc",
                      new Object[0]),
                  TxStatus, error);
              break;
            } else if (TxStatusType.PROCESSING.getTypeID().equals(TxStatus)
                || TxStatusType.SUBMITED.getTypeID().equals(TxStatus)) {
              EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.SUBMITED,
                  ResManager.loadKDString("银行处理中", "QueryPay_Parser_7", "ebg-aqap-banks-bochk-dc",
                      new Object[0]),
                  TxStatus, "");
              break;
            } else {
              EBGBusinessUtils.setPaymentState(paymentInfo, PaymentState.UNKNOWN,
                  ResManager.loadKDString("交易结果未知", "QueryPay_Parser_8", "ebg-aqap-banks-bochk-dc",
                      new Object[0]),
                  TxStatus, error);
              break;
            }
          }
        }
      }
    } catch (Exception e) {
      log.error("解析<查询转账>报文过程中出现异常", e);
      throw EBExceiptionUtil.serviceException(
          ResManager.loadKDString("解析<查询转账>报文过程中出现异常。", "QueryPay_Parser_9", "ebg-aqap-banks-bochk-dc",
              new Object[0]),
          e);
    }
  }
}
