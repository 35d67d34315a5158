/*
 * Helpers of the Ins pay classes. getOrThrow finds a country by name and then by code, as
 * DetailImpl does, and throws the caller's message when none fits. splitBy cuts a text to a limit
 * and splits it into one line for each width. getTarget walks down an XML tree by child names.
 * parsePay reads an Ins reply, shaped like BOCHK_DC_Parser.overseaParsePay: a head of F or R fails
 * every payment, another non-S head leaves them unknown, and on S a reply under Tx/<rlyName> means
 * the bank accepted them, so they are SUBMITED until InsTransferEnquiry settles them.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.ins;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Parser;
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.aqap.common.utils.ISOCountryUtils;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.bank.info.CountryISOCode;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class InsUtils {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(InsUtils.class);

    public static CountryISOCode getOrThrow(String country, String message) {
        CountryISOCode code = null;
        if (!StringUtils.isEmpty(country)) {
            code = ISOCountryUtils.getInstance().getCountryInfoByName(country);
            if (code == null) {
                code = ISOCountryUtils.getInstance().getCountryInfo(country);
            }
        }
        if (code == null) {
            throw EBExceiptionUtil.serviceException(message);
        }
        return code;
    }

    /**
     * For example, "abcdefgh" with widths 3 and 3 and limit 7 gives "abc" and "def". A text that
     * runs out gives empty lines, so there is always one line for each width.
     */
    public static List<String> splitBy(String text, List<Integer> widths, int limit) {
        String rest = text == null ? "" : text.substring(0, Math.min(limit, text.length()));
        List<String> lines = new ArrayList<>(widths.size());
        for (int width : widths) {
            int end = Math.min(width, rest.length());
            lines.add(rest.substring(0, end));
            rest = rest.substring(end);
        }
        return lines;
    }

    /** The element at the end of the path below root, or null when a step is missing. */
    public static Element getTarget(Element root, List<String> path) {
        Element target = root;
        for (int i = 0; i < path.size() && target != null; i++) {
            target = target.getChild(path.get(i));
        }
        return target;
    }

    public static void parsePay(List<PaymentInfo> payments, String reply, String rlyName) {
        try {
            Element root = JDomUtils.string2Root(reply, RequestContextUtils.getCharset());
            BankResponse bankRsp = BOCHK_DC_Parser.parseHead(root);
            String code = bankRsp.getResponseCode();
            if (!"S".equals(code)) {
                String ErrorCode = root.getChild("Head").getChildTextTrim("ErrorCode");
                String ErrorDesc = root.getChild("Head").getChildTextTrim("ErrorDesc");
                if ("F".equals(code) || "R".equals(code)) {
                    EBGBusinessUtils.setPaymentState(payments, PaymentState.FAIL, ResManager.loadKDString("交易失败",
                            "InsUtils_0", "ebg-aqap-banks-bochk-dc", new Object[0]), ErrorCode, ErrorDesc);
                } else {
                    EBGBusinessUtils.setPaymentState(payments, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认",
                            "InsUtils_1", "ebg-aqap-banks-bochk-dc", new Object[0]), ErrorCode, ErrorDesc);
                }
                return;
            }
            if (getTarget(root, List.of("Tx", rlyName)) == null) {
                EBGBusinessUtils.setPaymentState(payments, PaymentState.UNKNOWN,
                        ResManager.loadKDString("交易未确认", "InsUtils_1", "ebg-aqap-banks-bochk-dc", new Object[0]),
                        "", ResManager.loadKDString("银行未返回该笔交易状态，请稍后进行付款状态同步操作。", "InsUtils_2",
                                "ebg-aqap-banks-bochk-dc", new Object[0]));
                return;
            }
            EBGBusinessUtils.setPaymentState(payments, PaymentState.SUBMITED,
                    ResManager.loadKDString("银行处理中", "InsUtils_3", "ebg-aqap-banks-bochk-dc", new Object[0]),
                    code, bankRsp.getResponseMessage());
        } catch (Exception e) {
            log.error("解析返回报文发生异常", e);
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("解析返回报文发生异常。", "InsUtils_4",
                    "ebg-aqap-banks-bochk-dc", new Object[0]), e);
        }
    }
}
