/*
 * Helpers for building and adjusting BOCHK request XML. createRootWithHead builds the BOCHKE2B
 * root with a Head whose login fields come from the current request's bank parameters; callers add
 * the body to the returned root. isBelowZero checks an amount's sign. valueDate formats a value
 * date, with a test-parameter override. modifyDiffCurPayInfo rewrites the currency and amount
 * elements of an already built payment detail according to a rule code.
 */
package kd.ebg.aqap.banks.bochk.dc.services;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class BOCHK_DC_Packer {
  public static Element createRootWithHead(String packageId) {
    String CBSAcctNo = RequestContextUtils.getBankParameterValue("CBSAcctNo");
    String UserId = RequestContextUtils.getBankParameterValue("UserId");
    String Password = RequestContextUtils.getBankParameterValue("Password");
    String ECertName = RequestContextUtils.getBankParameterValue("ECertName");
    String ECertPwd = RequestContextUtils.getBankParameterValue("ECertPwd");

    Element root = new Element("BOCHKE2B");
    Element Head = JDomUtils.addChild(root, "Head");
    JDomUtils.addChild(Head, "PackageId", packageId);
    JDomUtils.addChild(Head, "CBSAcctNo", CBSAcctNo);
    JDomUtils.addChild(Head, "UserId", UserId);
    JDomUtils.addChild(Head, "Password", Password);
    // The password-change fields are always sent empty.
    JDomUtils.addChild(Head, "NewPwd", "");
    JDomUtils.addChild(Head, "ConfirmNewPwd", "");
    JDomUtils.addChild(Head, "ECertName", ECertName);
    JDomUtils.addChild(Head, "ECertPwd", ECertPwd);
    return root;
  }

  /**
   * Returns true for null or negative amounts. Zero is not below zero: 0.00 gives false, -0.01
   * gives true, and null gives true.
   */
  public static boolean isBelowZero(BigDecimal amount) {
    boolean flag = true;
    if (null != amount && amount.compareTo(new BigDecimal("0.00")) >= 0) {
      flag = false;
    }
    return flag;
  }

  public static String valueDate(LocalDateTime vd) {
    // A non-empty testServerDate, read as yyyyMMdd, takes precedence over vd and is rewritten as
    // yyyy/MM/dd. The special value 19111010 returns an empty string instead. A value that does
    // not parse throws DateTimeParseException.
    String testServerDate = RequestContextUtils.getBankParameterValue("testServerDate");
    // 测试环节可以指定日期修改Valuedate
    if (!StringUtils.isEmpty(testServerDate)) {
      if (testServerDate.equalsIgnoreCase("19111010")) {
        return "";
      }
      LocalDate parseDate = LocalDate.parse(testServerDate, DateTimeFormatter.BASIC_ISO_DATE);
      testServerDate = parseDate.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
      return testServerDate;
    }
    // Without an override, vd is formatted as yyyy/MM/dd, and a null vd gives an empty string.
    if (Objects.nonNull(vd)) {
      return vd.format(DateTimeFormatter.ofPattern("yyyy/MM/dd"));
    }
    return "";
  }

  /**
   * 针对币种转换情况，按规则特殊处理报文。
   *
   * */
  public static void modifyDiffCurPayInfo(PaymentInfo paymentInfo, Element payDetail, String rule){
    // Only payments in a different currency are changed. The rule is matched case-insensitively,
    // and an unknown rule leaves payDetail untouched. The named child elements must already exist.
    if (!paymentInfo.isDiffCurrency()) {
      return;
    }

    String exchangeCurrency = paymentInfo.getExchangeCurrency();
    BigDecimal actualAmount = paymentInfo.getActualAmount();
    // R1 and R3 differ only in the debit-currency element they set, DDebitCur or DebitCur. Both
    // move the actual amount into EquvAmt and clear DebitAmt.
    if ("R1".equalsIgnoreCase(rule)) {
      payDetail.getChild("DDebitCur").setText(exchangeCurrency);
      payDetail.getChild("PaymentCur").setText(paymentInfo.getPayCurrency());
      payDetail.getChild("EquvAmt").setText(actualAmount.toPlainString());
      payDetail.getChild("DebitAmt").setText("");
    }
    // R2 fills the remittance currency and amount and leaves DebitAmt as built.
    if ("R2".equalsIgnoreCase(rule)) {
      payDetail.getChild("DDebitCur").setText(exchangeCurrency);
      payDetail.getChild("RemitCur").setText(paymentInfo.getPayCurrency());
      payDetail.getChild("RemitAmt").setText(actualAmount.toPlainString());
    }
    if ("R3".equalsIgnoreCase(rule)) {
      payDetail.getChild("DebitCur").setText(exchangeCurrency);
      payDetail.getChild("PaymentCur").setText(paymentInfo.getPayCurrency());
      payDetail.getChild("EquvAmt").setText(actualAmount.toPlainString());
      payDetail.getChild("DebitAmt").setText("");
    }
  }
}
