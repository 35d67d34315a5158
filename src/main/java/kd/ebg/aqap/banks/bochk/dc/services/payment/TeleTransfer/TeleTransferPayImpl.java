/*
 * Pays tele transfers. The TransferREQ envelope, charges, parse and status query are those of
 * InternalTransPayImpl; each Record/TeleTransfer carries the payee bank and the beneficiary's name
 * and address lines. A payment in another currency moves its amount into EquvAmt (rule R3), from
 * which QueryPay_Parser later reads the actual amount.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.TeleTransfer;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bochk.dc.BOCHK_DC_Constants;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Packer;
import kd.ebg.aqap.banks.bochk.dc.services.payment.InternalTrans.InternalTransPayImpl;
import kd.ebg.aqap.banks.bochk.dc.utils.MultiLinesUtils;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class TeleTransferPayImpl extends InternalTransPayImpl {
    @Override
    protected String getTransCode() {
        return "TeleTransfer";
    }

    @Override
    protected void packRecord(Element TeleTransfer, PaymentInfo paymentInfo) {
        JDomUtils.addChild(TeleTransfer, "DebitAcctNo", paymentInfo.getAccNo());
        JDomUtils.addChild(TeleTransfer, "DebitCur", paymentInfo.getCurrency());
        JDomUtils.addChild(TeleTransfer, "DebitAmt", paymentInfo.getAmount().setScale(2).toString());
        JDomUtils.addChild(TeleTransfer, "BeneBankCode", paymentInfo.getPayeeBankCode());
        JDomUtils.addChild(TeleTransfer, "BeneAcctNo", paymentInfo.getIncomeAccNo());
        // Two lines for the name, then two for the address.
        Element BeneNameAddr = JDomUtils.addChild(TeleTransfer, "BeneNameAddr");
        addLines(BeneNameAddr, MultiLinesUtils.build(paymentInfo.getIncomeAccName(), 2));
        addLines(BeneNameAddr, MultiLinesUtils.build(paymentInfo.getIncomeAddress(), 2));
        JDomUtils.addChild(TeleTransfer, "PaymentCur", paymentInfo.getPayCurrency());
        JDomUtils.addChild(TeleTransfer, "EquvAmt", "");
        addChargeFrom(TeleTransfer, paymentInfo);
        addTail(TeleTransfer, paymentInfo);
        BOCHK_DC_Packer.modifyDiffCurPayInfo(paymentInfo, TeleTransfer, "R3");
    }

    @Override
    public String getBizCode() {
        return "TransferREQ - TeleTransfer";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("电汇", "TeleTransferPayImpl_1", "ebg-aqap-banks-bochk-dc", new Object[0]);
    }

    /** Matches the useCN that PretreatmentImpl routes here, ignoring case. */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        return BOCHK_DC_Constants.getTELE_TRANSFER().equalsIgnoreCase(paymentInfo.getUseCN());
    }
}
