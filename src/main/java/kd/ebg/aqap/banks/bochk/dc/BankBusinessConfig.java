/*
 * The bank's business settings for the current request, read from its bank parameters as
 * BOCHK_DC_Packer reads the login fields. getBicCode gives the BIC set for an account under
 * "BicCode_<accNo>"; getBOC_HK_OTHER_OR_SELF_QRY is on only when "BOC_HK_OTHER_OR_SELF_QRY" is
 * set to true.
 */
package kd.ebg.aqap.banks.bochk.dc;

import kd.ebg.egf.common.context.RequestContextUtils;

public class BankBusinessConfig {
    public static String getBicCode(String accNo) {
        return RequestContextUtils.getBankParameterValue("BicCode_" + accNo);
    }

    public static boolean getBOC_HK_OTHER_OR_SELF_QRY() {
        return Boolean.parseBoolean(RequestContextUtils.getBankParameterValue("BOC_HK_OTHER_OR_SELF_QRY"));
    }
}
