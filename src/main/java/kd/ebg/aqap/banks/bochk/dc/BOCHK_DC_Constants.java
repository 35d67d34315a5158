/*
 * The useCN values that pick a payment's channel in PretreatmentImpl and in the pay classes'
 * match. They are distinct, so every route can be reached. The Ins values are also the Ins
 * classes' getBizDesc.
 */
package kd.ebg.aqap.banks.bochk.dc;

public class BOCHK_DC_Constants {
    public static String getFASTER_PAYMENT() {
        return "FasterPayment";
    }

    public static String getTELE_TRANSFER() {
        return "TeleTransfer";
    }

    public static String getBOC_REMIT_PLUS() {
        return "BOCRemitPlus";
    }

    public static String getINTERNAL_TRANS() {
        return "InternalTrans";
    }

    public static String getLOCAL_BANK_TRANS() {
        return "LocalBankTrans";
    }

    public static String InsFPS() {
        return "InsFPS";
    }

    public static String InsRTGS() {
        return "InsRTGS";
    }

    public static String InsTT() {
        return "InsTeleTransfer";
    }

    public static String InsTransfer() {
        return "InsTransfer";
    }

    public static String InsInquiry() {
        return "InsTransEnquiry";
    }
}
