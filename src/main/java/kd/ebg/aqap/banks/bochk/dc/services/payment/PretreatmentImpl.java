/*
 * Chooses the payment implementation class for each payment from its bank version, sub business
 * type and useCN value, and records the choice on the PaymentInfo through setImplClassName.
 * getBusiImplInfo tries the routes in a fixed order, and the first one that matches wins. The
 * order is: the BOCVN_DC Ins routes, the special salary and overseas types, faster payment, tele
 * transfer, the Ins routes, and finally a same-bank or other-bank transfer. appendData runs the
 * routing before it sets the route trace.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment;

import kd.ebg.aqap.banks.bochk.dc.BOCHK_DC_Constants;
import kd.ebg.aqap.banks.bochk.dc.services.payment.BOCRemitPlus.OverSeaPayImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.InternalTrans.InternalTransPayImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.LocalBankTrans.LocalBankTransPayImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.TeleTransfer.TeleTransferPayImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.fasterPayment.FastPayImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ins.InsFPS;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ins.InsRTGS;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ins.InsTeleTransfer;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ins.InsTransfer;
import kd.ebg.aqap.business.payment.atomic.BusiImplInfo;
import kd.ebg.aqap.business.payment.atomic.IPretreat;
import kd.ebg.aqap.business.payment.atomic.PretreatmentTrace;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.business.payment.bank.EBBankPayResponse;
import kd.ebg.aqap.common.model.PaymentInfo;

public class PretreatmentImpl extends PretreatmentTrace implements IPretreat {
    /**
     * The returned BusiImplInfo is discarded here. The routing decision lives only on paymentInfo,
     * so it must be made before setPayRouteTrace runs.
     */
    public void appendData(PaymentInfo paymentInfo) {
        getBusiImplInfo(paymentInfo);
        setPayRouteTrace(paymentInfo);
    }

    public BusiImplInfo getBusiImplInfo(PaymentInfo paymentInfo) {
        BusiImplInfo busiImplInfo = new BusiImplInfo();
        // The package key is always empty, and every branch returns this same object. The chosen
        // class reaches callers only through setImplClassName.
        busiImplInfo.setPackageKey("");

        // BOCVN_DC payments use only the Ins routes. If none of them matches, no class name is set
        // and the method still returns.
        if ("BOCVN_DC".equalsIgnoreCase(paymentInfo.getBankVersionID())) {
            setInsRoute(paymentInfo);
            return busiImplInfo;
        }

        // Salary and overseas payments go to a special type when their useCN names one. Otherwise
        // they fall through to the same checks as all other payments.
        if (isPayForSalaryOrOverseaPay(paymentInfo)) {
            if (handleSpecialPaymentTypes(paymentInfo)) {
                return busiImplInfo;
            }
        }

        // Faster payment is checked before tele transfer and the Ins routes, and it ignores case.
        // handleSpecialPaymentTypes matches exactly instead.
        if (BOCHK_DC_Constants.getFASTER_PAYMENT().equalsIgnoreCase(paymentInfo.getUseCN())) {
            setImplClassName(paymentInfo, FastPayImpl.class.getName());
            return busiImplInfo;
        }

        if (BOCHK_DC_Constants.getTELE_TRANSFER().equalsIgnoreCase(paymentInfo.getUseCN())) {
            setImplClassName(paymentInfo, TeleTransferPayImpl.class.getName());
            return busiImplInfo;
        }

        if (setInsRoute(paymentInfo)) {
            return busiImplInfo;
        }

        // Fallback when nothing above matched. The payment goes to InternalTransPayImpl when
        // isSameBank is true, and to LocalBankTransPayImpl otherwise.
        handleBankTransfer(paymentInfo);
        return busiImplInfo;
    }

    // 检查是否为工资支付或海外支付
    public boolean isPayForSalaryOrOverseaPay(PaymentInfo paymentInfo) {
        return isPay_for_salary(paymentInfo) || isPay_for_overseaPay(paymentInfo);
    }

    // 处理特殊支付类型
    public boolean handleSpecialPaymentTypes(PaymentInfo paymentInfo) {
        // Comparisons here are exact and case-sensitive. A true result stops any further routing
        // in getBusiImplInfo.
        if (BOCHK_DC_Constants.getBOC_REMIT_PLUS().equals(paymentInfo.getUseCN())) {
            setImplClassName(paymentInfo, OverSeaPayImpl.class.getName());
            return true;
        }
        if (BOCHK_DC_Constants.getINTERNAL_TRANS().equals(paymentInfo.getUseCN())) {
            setImplClassName(paymentInfo, InternalTransPayImpl.class.getName());
            return true;
        }
        if (BOCHK_DC_Constants.getLOCAL_BANK_TRANS().equals(paymentInfo.getUseCN())) {
            setImplClassName(paymentInfo, LocalBankTransPayImpl.class.getName());
            return true;
        }
        return false;
    }

    // 处理银行转账逻辑
    public void handleBankTransfer(PaymentInfo paymentInfo) {
        if (isSameBank(paymentInfo)) {
            setImplClassName(paymentInfo, InternalTransPayImpl.class.getName());
        } else {
            setImplClassName(paymentInfo, LocalBankTransPayImpl.class.getName());
        }
    }

    // 按用途路由到Ins实现类，已匹配时返回true
    public boolean setInsRoute(PaymentInfo paymentInfo) {
        // A route matches either its constant, ignoring case, or a useCN that starts with the
        // prefix; for example, "InsFPS_HK" routes to InsFPS. A null useCN matches no route.
        if (paymentInfo.getUseCN() == null) {
            return false;
        }
        if(BOCHK_DC_Constants.InsFPS().equalsIgnoreCase(paymentInfo.getUseCN()) || paymentInfo.getUseCN().startsWith("InsFPS")) {
            setImplClassName(paymentInfo, InsFPS.class.getName());
            return true;
        }

        if(BOCHK_DC_Constants.InsRTGS().equalsIgnoreCase(paymentInfo.getUseCN()) || paymentInfo.getUseCN().startsWith("InsRTGS")) {
            setImplClassName(paymentInfo, InsRTGS.class.getName());
            return true;
        }

        if(BOCHK_DC_Constants.InsTT().equalsIgnoreCase(paymentInfo.getUseCN()) || paymentInfo.getUseCN().startsWith("InsTeleTransfer")) {
            setImplClassName(paymentInfo, InsTeleTransfer.class.getName());
            return true;
        }

        if(BOCHK_DC_Constants.InsTransfer().equalsIgnoreCase(paymentInfo.getUseCN()) || paymentInfo.getUseCN().startsWith("InsTransfer")) {
            setImplClassName(paymentInfo, InsTransfer.class.getName());
            return true;
        }

        return false;
    }

    @Override
    public EBBankPayResponse doBiz(BankPayRequest bankPayRequest) {
        return null;
    }

    public String getDeveloper() {
        return null;
    }

    public String getBizCode() {
        return null;
    }

    public String getBizDesc() {
        return null;
    }

    @Override
    public boolean match(PaymentInfo paymentInfo) {
        // Accepts every payment.
        return true;
    }
}
