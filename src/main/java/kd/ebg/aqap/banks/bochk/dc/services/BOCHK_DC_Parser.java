/*
 * Turns BOCHK transfer response XML into payment states. parseHead reads Head/TxStatus into a
 * BankResponse with a readable message. overseaParsePay uses it to choose a branch. F or R hands
 * off to trySetErrMsg, which marks every payment FAIL and adds per-record details. Any other non-S
 * code marks every payment UNKNOWN with the Head error. S sets UNKNOWN as the default and then
 * updates each payment from its matching record. Any exception during parsing is logged and
 * rethrown as a service exception.
 */
package kd.ebg.aqap.banks.bochk.dc.services;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BOCHK_DC_Parser {
  private static EBGLogger logger = EBGLogger.getInstance().getLogger(BOCHK_DC_Parser.class);

  public static BankResponse parseHead(Element root) {

    BankResponse rsp = new BankResponse();
    Element head = root.getChild("Head");
    String TxStatus = head.getChildTextTrim("TxStatus");
    // The response code is the raw TxStatus text. An unknown code still gets a message that quotes
    // the code, so callers always receive a response.
    rsp.setResponseCode(TxStatus);
    TxStatusType txStatusType = TxStatusType.getTxStatusTypeById(TxStatus);
    String TxStatusMsg;
    if (txStatusType != null) {
      // 返回码在枚举中存在
      TxStatusMsg = txStatusType.getTypeMsg();
    } else {
      TxStatusMsg =
          String.format(ResManager.loadKDString("返回非正常响应码%s。", "BOCHK_DC_Parser_7", "ebg-aqap-banks-bochk-dc", new Object[0]),
              TxStatus);
    }
    rsp.setResponseMessage(TxStatusMsg);
    return rsp;
  }

  /**
   * 解析外币付款，转账
   */
  public static void overseaParsePay(List<PaymentInfo> paymentInfos, String rspStr,
      String transCode) {
    try {
      Element root = JDomUtils.string2Root(rspStr, RequestContextUtils.getCharset());
      BankResponse bankRsp = BOCHK_DC_Parser.parseHead(root);
      // F/R系统拒绝的错误
      if ("F".equals(bankRsp.getResponseCode()) || "R".equals(bankRsp.getResponseCode())) {
        trySetErrMsg(root, paymentInfos, transCode);
        return;
      }
      // 非成功情况
      if (!"S".equals(bankRsp.getResponseCode())) {
        String ErrorCode = root.getChild("Head").getChild("ErrorCode").getTextTrim();
        String ErrorDesc = root.getChild("Head").getChild("ErrorDesc").getTextTrim();
        EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
            ResManager.loadKDString("交易未确认", "BOCHK_DC_Parser_1", "ebg-aqap-banks-bochk-dc",
                new Object[0]),
            ErrorCode, ErrorDesc);
        return;
      }
      // head成功的处理逻辑
      EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN,
          ResManager.loadKDString("交易未确认", "BOCHK_DC_Parser_1", "ebg-aqap-banks-bochk-dc",
              new Object[0]),
          "", ResManager.loadKDString("银行未返回该笔交易状态，请稍后进行付款状态同步操作。", "BOCHK_DC_Parser_2",
              "ebg-aqap-banks-bochk-dc", new Object[0]));

      List<Element> requestList = root.getChild("Tx").getChild("TransferRLY").getChild("Requests")
          .getChildren();

      // Records match payments by position, so record i updates paymentInfos[i]. This relies on
      // the bank returning records in request order.
      for (int i = 0; i < requestList.size(); i++) {
        Element record = requestList.get(i);
        // The status sits in the child named by transCode, and records without that child are
        // skipped.
        Element trans = record.getChild(transCode);
        if (null != trans) {
          PaymentInfo info = paymentInfos.get(i);
          String RecordStatus = trans.getChildTextTrim("RecordStatus");
          // A RecordStatus of S means only that the bank accepted the record, so the payment
          // becomes SUBMITED. Any other status becomes UNKNOWN with the record's error code and
          // description.
          if ("S".equals(RecordStatus)) {
            EBGBusinessUtils.setPaymentState(info, PaymentState.SUBMITED,
                ResManager.loadKDString("银行处理中", "BOCHK_DC_Parser_3", "ebg-aqap-banks-bochk-dc",
                    new Object[0]),
                RecordStatus,
                ResManager.loadKDString("银行处理中", "BOCHK_DC_Parser_3", "ebg-aqap-banks-bochk-dc",
                    new Object[0]));
          } else {
            String RecordErrorCode = trans.getChildTextTrim("RecordErrorCode");
            String RecordErrorDesc = trans.getChildTextTrim("RecordErrorDesc");
            EBGBusinessUtils.setPaymentState(info, PaymentState.UNKNOWN,
                ResManager.loadKDString("交易结果未知", "BOCHK_DC_Parser_4", "ebg-aqap-banks-bochk-dc",
                    new Object[0]),
                RecordErrorCode, RecordErrorDesc);
          }
        }
      }

    } catch (Exception e) {
      // Everything is caught, including missing-element errors. The original exception is logged,
      // but only a fixed message is rethrown.
      logger.error("解析返回报文发生异常", e);
      throw EBExceiptionUtil
          .serviceException(ResManager.loadKDString("解析返回报文发生异常。", "BOCHK_DC_Parser_5",
              "ebg-aqap-banks-bochk-dc", new Object[0]));
    }
  }

  /**
   * 报文解析系统拒绝的错误
   */
  public static void trySetErrMsg(Element root, List<PaymentInfo> paymentInfos, String transCode) {

    String ErrorCode = root.getChild("Head").getChild("ErrorCode").getTextTrim();
    String ErrorDesc = root.getChild("Head").getChild("ErrorDesc").getTextTrim();
    // Every payment is first marked FAIL with the Head error, so this state stands even when Tx is
    // absent or a record has no transCode child.
    EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL,
        ResManager.loadKDString("交易失败", "BOCHK_DC_Parser_6", "ebg-aqap-banks-bochk-dc",
            new Object[0]),
        ErrorCode, ErrorDesc);
    Element Tx = root.getChild("Tx");

    if (Tx != null) {
      Element Requests = Tx.getChild("TransferRLY").getChild("Requests");
      List<Element> requestList = Requests.getChildren();
      // Looping to the shorter length ignores extra records or payments. Unmatched payments keep
      // the Head-level message.
      int min = Math.min(requestList.size(), paymentInfos.size());
      for (int i = 0; i < min; i++) {
        Element record = requestList.get(i);
        Element trans = record.getChild(transCode);
        if (null != trans) {
          String RecordStatus = trans.getChildTextTrim("RecordStatus");
          String RecordErrorDesc = trans.getChildTextTrim("RecordErrorDesc");
          // 这些的错误码和错误描述显示交易返回信息头部的错误
          paymentInfos.get(i).setBankStatus(RecordStatus);
          // For example, Head desc "X", record status "F" and record desc "Y" give "X-F：Y", using
          // a full-width colon.
          paymentInfos.get(i).setBankMsg(ErrorDesc + "-" + RecordStatus + "：" + RecordErrorDesc);
        }
      }
    }
  }
}
