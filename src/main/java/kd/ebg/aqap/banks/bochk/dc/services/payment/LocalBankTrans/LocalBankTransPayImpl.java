/*
 * Turns payment requests into BOCHK XML transfer messages and maps the bank's XML reply back onto
 * the same PaymentInfo objects. pack takes a login access and a token first, builds a TransferREQ
 * tree with one LocalBankTrans record per payment, and always releases the access in a finally
 * block. parse reads the head response code to choose between whole-batch failure, whole-batch
 * unknown, or per-record status. Per-record status is matched through CustRef, which pack fills
 * from bankDetailSeqId. getConnectionFactory uses the same context charset as pack and parse, and
 * match decides which payments are routed here.
 */
package kd.ebg.aqap.banks.bochk.dc.services.payment.LocalBankTrans;

import java.math.BigDecimal;
import java.util.Arrays;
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
import kd.ebg.aqap.business.payment.utils.EBGBusinessUtils;
import kd.ebg.aqap.business.payment.utils.PaymentUtil;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.framework.biz.BizName;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class LocalBankTransPayImpl extends AbstractPayImpl implements IPay {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(LocalBankTransPayImpl.class);

    @Override
    public int getBatchSize() {
        // One payment per batch, so in practice paymentInfos has a single element; the header's
        // packageId is taken from element 0 even though the loop below could handle more.
        return 1;
    }

    @Override
    public Class<? extends IQueryPay> defaultQueryClass() {
        // Payments that parse leaves UNKNOWN are resolved later through this query implementation.
        return LocalBankTransQueryPayImpl.class;
    }

    @Override
    public String pack(BankPayRequest request) {
        // The access returned here must be released in the finally block below on every path,
        // including an exception while building the message.
        PayLoginAccess la = PayLoginAccessManager.searchLock();
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        try {
            /**
             * 1、获取令牌
             */
            la.getToken();

            /**
             * 2、构建报文头
             */
            Element BOCHKE2B = BOCHK_DC_Packer.createRootWithHead(paymentInfos[0].getPackageId());

            /**
             * 3、构建交易报文
             */

            Element Tx = new Element("Tx");
            Element TransferREQ = new Element("TransferREQ");
            Element Requests = new Element("Requests");
            // noOfRecord always equals the number of Record elements appended in the loop, one per
            // payment in input order.
            int num = paymentInfos.length;
            Requests.setAttribute("noOfRecord", Integer.toString(num));
            for (int j = 0; j < num; j++) {
                Element Record = new Element("Record");
                // Amounts are written with setScale(2) and no rounding mode, so 100 becomes
                // "100.00" and 12.5 becomes "12.50". An amount such as 12.345 makes setScale
                // throw, and the exception leaves pack after the access is released.
                Element LocalBankTrans = new Element("LocalBankTrans");

                //付款账号
                JDomUtils.addChild(LocalBankTrans, "DDebitAcctNo", paymentInfos[j].getAccNo());
                //付款币种
                JDomUtils.addChild(LocalBankTrans, "DDebitCur", paymentInfos[j].getCurrency());
                //付款金额
                JDomUtils.addChild(LocalBankTrans, "DebitAmt", paymentInfos[j].getAmount().setScale(2).toString());
                //境外/外币付款取收款行代码（优先本地清算代码），否则取联行号
                if("overseaPay".equals(paymentInfos[j].getSubBizType()) || "foreignPay".equals(paymentInfos[j].getSubBizType())) {
                    // For overseaPay and foreignPay the payee bank code is the default, replaced
                    // by the local clearing code when that is non-empty. For example, payee code
                    // "X1" with clearing code "004" sends "004". Every other sub-type sends the
                    // CNAPS number instead.
                    String bankCode = paymentInfos[j].getPayeeBankCode();
                    if(StringUtils.isNotEmpty(paymentInfos[j].getIncomeBankLocalClearingCode())){
                        bankCode = paymentInfos[j].getIncomeBankLocalClearingCode();
                    }
                    JDomUtils.addChild(LocalBankTrans, "BeneBankCode", bankCode);
                }else {
                    JDomUtils.addChild(LocalBankTrans, "BeneBankCode", paymentInfos[j].getIncomeCnaps());
                }
                //收款分行代码
                JDomUtils.addChild(LocalBankTrans, "BeneBranchCode", paymentInfos[j].getIncomeBankLocalClearingBranchCode());
                //收款账号
                JDomUtils.addChild(LocalBankTrans, "BeneAcctNo", paymentInfos[j].getIncomeAccNo());
                // Each string returned by MultiLinesUtils.build for the payee name becomes one
                // Line child, in the order returned.
                Element BeneNameAddr = new Element("BeneNameAddr");
                //收款户名
                List<String> incomeAccNames = MultiLinesUtils.build(paymentInfos[j].getIncomeAccName(),4);
                for (String line : incomeAccNames) {
                    JDomUtils.addChild(BeneNameAddr,"Line",line);
                }
                JDomUtils.addChild(LocalBankTrans, BeneNameAddr);
                //兑付币种
                JDomUtils.addChild(LocalBankTrans, "PaymentCur", paymentInfos[j].getPayCurrency());
                //兑付金额
                JDomUtils.addChild(LocalBankTrans, "EquvAmt", "");

                //费用承担方式
                Element chargeFrom = JDomUtils.addChild(LocalBankTrans, "ChargeFrom");
                //是否收款人支付-标志：是
                if ("02".equals(paymentInfos[j].getPayerFeeType())) {
                    // Fee type "02" emits an empty ChargeFromBene and no charge account. Any other
                    // type gets ChargeFromAcct with account and currency. "01" then adds
                    // ChargeBorneBy "A" and "03" adds "B", while any other value, null included,
                    // omits ChargeBorneBy.
                    JDomUtils.addChild(chargeFrom, "ChargeFromBene");
                } else {
                    Element chargeFromAcct = JDomUtils.addChild(chargeFrom, "ChargeFromAcct");

                    //收费账号
                    JDomUtils.addChild(chargeFromAcct, "ChargeAcctNo", paymentInfos[j].getPayerFeeAccNo());
                    //收费账号币种
                    JDomUtils.addChild(chargeFromAcct, "ChargeCur", paymentInfos[j].getPayerFeeCurrency());
                    //费用由谁承担
                    if ("01".equals(paymentInfos[j].getPayerFeeType())) {
                        JDomUtils.addChild(chargeFromAcct, "ChargeBorneBy", "A");
                    } else if ("03".equals(paymentInfos[j].getPayerFeeType())) {
                        JDomUtils.addChild(chargeFromAcct, "ChargeBorneBy", "B");
                    }
                }
                //付款附言
                Element PaymentDetail = new Element("PaymentDetail");
                //附言
                List<String> explanations = MultiLinesUtils.build(paymentInfos[j].getExplanation(), 4);
                // The remark is split the same way as the payee name, one Line element per
                // returned string.
                for (String line : explanations) {
                    JDomUtils.addChild(PaymentDetail, "Line", line);
                }
                JDomUtils.addChild(LocalBankTrans, PaymentDetail);
                //客户参考号
                JDomUtils.addChild(LocalBankTrans, "CustRef", paymentInfos[j].getBankDetailSeqId());
                //合约号码
                JDomUtils.addChild(LocalBankTrans, "ExContract", paymentInfos[j].getExContract());
                //价值日期
                JDomUtils.addChild(LocalBankTrans, "ValueDate", BOCHK_DC_Packer.valueDate(paymentInfos[j].getBookingTime()));
                //是否预约支付
                PaymentUtil.setBookPayFlag(paymentInfos[j]);

                // Runs after every standard child has been added, so it receives the finished
                // LocalBankTrans element for this payment together with the "R1" argument.
                BOCHK_DC_Packer.modifyDiffCurPayInfo(paymentInfos[j], LocalBankTrans, "R1");

                // Record order matters: trySetErrMsg pairs reply records with payments by
                // position, while parse pairs them by CustRef.
                JDomUtils.addChild(Record, LocalBankTrans);
                JDomUtils.addChild(Requests,Record);
            }
            // Final nesting is root > Tx > TransferREQ > Requests > Record > LocalBankTrans.
            JDomUtils.addChild(TransferREQ,Requests);
            JDomUtils.addChild(Tx,TransferREQ);
            JDomUtils.addChild(BOCHKE2B,Tx);

            // Serialised with the context charset, the same one declared in the Content-Type
            // header and used by parse to read the reply.
            String requestMessage = JDomUtils.root2String(BOCHKE2B, RequestContextUtils.getCharset());
            log.info("【本地銀行轉賬】请求报文：" + requestMessage);
            return requestMessage;
        } finally {
            try {
                // An EBServiceException from the release is only logged, so it never replaces the
                // returned message or an exception already leaving the try block.
                la.unavailableRelease();
            } catch (EBServiceException e) {
                log.info("【本地銀行轉賬】出错：%s",e.getLocalizedMessage());
            }
        }

    }

    @Override
    public EBBankPayResponse parse(BankPayRequest request, String responseStr) {
        // parse updates the request's own PaymentInfo objects and returns them wrapped, so the
        // caller sees every state change made here.
        PaymentInfo[] paymentInfos = request.getPaymentInfoAsArray();
        try {
            Element root = JDomUtils.string2Root(responseStr, RequestContextUtils.getCharset());

            //解析报文头数据
            BankResponse bankRsp = BOCHK_DC_Parser.parseHead(root);

            // Head code "F" or "R" fails the whole batch, and "S" goes on to per-record handling.
            // Any other code marks the batch UNKNOWN with the head error and returns at once.
            if("F".equals(bankRsp.getResponseCode()) || "R".equals(bankRsp.getResponseCode())){
                trySetErrMsg(root, paymentInfos);
                return new EBBankPayResponse(Arrays.asList(paymentInfos));
            }else if("S".equals(bankRsp.getResponseCode())){
                // Every payment is preset to UNKNOWN, so one with no matching reply record keeps
                // that state and can later be synced through the query class.
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认","LocalBankTransPayImpl_0","ebg-aqap-banks-bochk-dc"),"", ResManager.loadKDString("银行未返回该笔交易状态，请稍后进行付款状态同步操作。","LocalBankTransPayImpl_1","ebg-aqap-banks-bochk-dc"));
            }else {
                // If Head, ErrorCode or ErrorDesc is missing, getChild returns null and the
                // NullPointerException is turned into UNKNOWN by the catch below.
                String ErrorCode = root.getChild("Head").getChild("ErrorCode").getTextTrim();
                String ErrorDesc = root.getChild("Head").getChild("ErrorDesc").getTextTrim();
                EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易未确认","LocalBankTransPayImpl_0","ebg-aqap-banks-bochk-dc"), ErrorCode, ErrorDesc);
                return new EBBankPayResponse(Arrays.asList(paymentInfos));
            }
            Element Tx = root.getChild("Tx");
            Element transferRLY = Tx.getChild("TransferRLY");
            Element Requests = transferRLY.getChild("Requests");
            //未使用
            transferRLY.getChild("DebitAcctNo");

            List<Element> requestList = Requests.getChildren();
            for(int i = 0; i < requestList.size(); i++){
                Element record = requestList.get(i);
                Element localBankTrans = record.getChild("LocalBankTrans");

                // Records without a LocalBankTrans child carry no payment status and are skipped.
                if (null==localBankTrans){
                    continue;
                }

                // A record without CustRef gives null here, and the resulting exception marks the
                // whole batch UNKNOWN through the catch.
                String CustRef = localBankTrans.getChildTextTrim("CustRef");
                for (int j = 0;j<paymentInfos.length;j++){
                    if(CustRef.equals(paymentInfos[j].getBankDetailSeqId())){
                        //付款金额
                        String amountStr =JDomUtils.getChildText(localBankTrans,"DebitAmt");
                        // Non-empty amounts from the bank overwrite the stored values. Non-numeric
                        // text throws NumberFormatException, which the catch handles.
                        if(!StringUtils.isEmpty(amountStr)){
                            paymentInfos[j].setAmount(new BigDecimal(amountStr));
                        }

                        String actualAmountStr = JDomUtils.getChildText(localBankTrans,"EquvAmt");
                        if(!StringUtils.isEmpty(actualAmountStr)){
                            paymentInfos[j].setActualAmount(new BigDecimal(actualAmountStr));
                        }

                        String RecordStatus = localBankTrans.getChildTextTrim("RecordStatus");

                        // Record status "S" means accepted (SUBMITED, not yet final), "F" means
                        // FAIL with the record's error code, and anything else, including a
                        // missing status, means UNKNOWN. The break means only the first payment
                        // with a matching bankDetailSeqId is updated.
                        if("S".equals(RecordStatus)){
                            EBGBusinessUtils.setPaymentState(paymentInfos[j], PaymentState.SUBMITED, ResManager.loadKDString("银行已接收","LocalBankTransPayImpl_2","ebg-aqap-banks-bochk-dc"), "", "");
                            break;
                        }else if("F".equals(RecordStatus)){
                            String RecordErrorCode = localBankTrans.getChildTextTrim("RecordErrorCode");
                            String RecordErrorDesc = localBankTrans.getChildTextTrim("RecordErrorDesc");
                            EBGBusinessUtils.setPaymentState(paymentInfos[j], PaymentState.FAIL, ResManager.loadKDString("交易失败","LocalBankTransPayImpl_3","ebg-aqap-banks-bochk-dc"), RecordErrorCode, RecordErrorDesc);
                            break;
                        }else{
                            String RecordErrorCode = localBankTrans.getChildTextTrim("RecordErrorCode");
                            String RecordErrorDesc = localBankTrans.getChildTextTrim("RecordErrorDesc");
                            EBGBusinessUtils.setPaymentState(paymentInfos[j], PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","LocalBankTransPayImpl_4","ebg-aqap-banks-bochk-dc"), RecordErrorCode, RecordErrorDesc);
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception overwrites every payment, including those already set by the loop,
            // with UNKNOWN and the exception message.
            EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.UNKNOWN, ResManager.loadKDString("交易结果未知","LocalBankTransPayImpl_4","ebg-aqap-banks-bochk-dc"), ResManager.loadKDString("解析付款报文过程中出现异常。","LocalBankTransPayImpl_5","ebg-aqap-banks-bochk-dc"), e.getMessage());
        }

        return new EBBankPayResponse(Arrays.asList(paymentInfos));
    }

    /**
     * Marks all payments FAIL with the head error, then pairs reply records with payments by
     * position up to the shorter length. With 3 records and 1 payment, only record 0 is used. If
     * Tx, TransferRLY or Requests is missing, the resulting exception reaches parse's catch, which
     * replaces FAIL with UNKNOWN.
     */
    public static void trySetErrMsg(Element root, PaymentInfo[] paymentInfos) {
        String ErrorCode = root.getChild("Head").getChild("ErrorCode").getTextTrim();
        String ErrorDesc = root.getChild("Head").getChild("ErrorDesc").getTextTrim();
        EBGBusinessUtils.setPaymentState(paymentInfos, PaymentState.FAIL, ResManager.loadKDString("交易失败","LocalBankTransPayImpl_3","ebg-aqap-banks-bochk-dc"), ErrorCode, ErrorDesc);
        Element Tx = root.getChild("Tx");
        Element transferRLY = Tx.getChild("TransferRLY");
        Element Requests = transferRLY.getChild("Requests");

        List<Element> requestList = Requests.getChildren();
        int min = requestList.size()<=paymentInfos.length?requestList.size():paymentInfos.length;
        for(int i = 0;i<min;i++){
            Element record = requestList.get(i);
            Element LocalBankTrans = record.getChild("LocalBankTrans");
            if (null==LocalBankTrans){
                continue;
            }

            String RecordStatus = LocalBankTrans.getChildTextTrim("RecordStatus");
            String RecordErrorDesc = LocalBankTrans.getChildTextTrim("RecordErrorDesc");
            // An empty record description falls back to the head description. Status "F" with no
            // record description and head description "D" gives bank message "F-D".
            RecordErrorDesc = StringUtils.isEmpty(RecordErrorDesc)?ErrorDesc:RecordErrorDesc;
            paymentInfos[i].setBankStatus(RecordStatus);
            paymentInfos[i].setBankMsg(RecordStatus + "-" + RecordErrorDesc);
        }
    }

    @Override
    public ConnectionFactory getConnectionFactory() {
        // Starts from the base factory, then overrides the URI with the bankUrl bank parameter and
        // sets a Content-Type whose charset matches the one used for packing and parsing.
        ConnectionFactory factory = super.getConnectionFactory();
        factory.setUri(RequestContextUtils.getBankParameterValue("bankUrl"));
        factory.setHttpHeader("Content-Type", "application/xml;charset=" + RequestContextUtils.getCharset());
        return factory;
    }

    @Override
    public String getDeveloper() {
        return "cqc";
    }

    @Override
    public String getBizCode() {
        // Names the request element and record element that pack builds.
        return "TransferREQ - LocalBankTrans";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("本地行转账","LocalBankTransPayImpl_6","ebg-aqap-banks-bochk-dc");
    }

    /**
     * Salary and overseas sub-types match only when useCN equals the local-transfer constant. Any
     * other sub-type matches whenever the payee is not at the same bank, so same-bank payments of
     * those types always return false.
     */
    @Override
    public boolean match(PaymentInfo paymentInfo) {
        //薪资或境外付款：仅在指定本地转账渠道时匹配
        if(BizName.QueryPay.PAY_FOR_SALARY.name().equalsIgnoreCase(paymentInfo.getSubBizType())
                || BizName.OVERSEAPAY.name().equalsIgnoreCase(paymentInfo.getSubBizType())){
            return BOCHK_DC_Constants.getLOCAL_BANK_TRANS().equals(paymentInfo.getUseCN());
        } else if( !paymentInfo.is2SameBank()){
            //非同行逻辑
            return true;
        }

        return false;
    }
}
