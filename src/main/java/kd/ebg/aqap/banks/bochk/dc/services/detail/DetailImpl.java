/*
 * Builds and reads the bank's XML account-activity (transaction detail) messages for one account,
 * currency and date range. pack maps the account for the request currency, fills an
 * AcctActivityREQ under a standard head, and stores "account_mappedAccount" in the request context
 * under the raw account number. parse reads that value back, so pack must run first in the same
 * request context. parse checks the head status, account and currency, then turns each Record into
 * a DetailInfo with a receipt number. getConnectionFactory sends to the configured bankUrl with
 * the same charset used to serialise and parse.
 */
package kd.ebg.aqap.banks.bochk.dc.services.detail;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.aqap.banks.bochk.dc.BankBusinessConfig;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_BankBatchSeqIdCreator;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Packer;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_Parser;
import kd.ebg.aqap.business.detail.atomic.AbstractDetailImpl;
import kd.ebg.aqap.business.detail.atomic.IDetail;
import kd.ebg.aqap.business.detail.atomic.IHisDetail;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.detail.bank.EBBankDetailResponse;
import kd.ebg.aqap.common.framework.match.MatchRule;
import kd.ebg.aqap.common.framework.services.MappingAcctService;
import kd.ebg.aqap.common.framework.utils.CurrencyUtils;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.utils.ISOCountryUtils;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.framework.bank.info.BankResponse;
import kd.ebg.egf.common.framework.bank.info.CountryISOCode;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.utils.string.StringUtils;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;

public class DetailImpl extends AbstractDetailImpl implements IDetail, IHisDetail {
    private static final EBGLogger log = EBGLogger.getInstance().getLogger(DetailImpl.class);

    /**
     * Returns the serialised request; the only side effect besides the string is the running
     * parameter set near the end, which parse depends on.
     */
    @Override
    public String pack(BankDetailRequest request) {
        //报文公共开头部分,报文头信息
        MappingAcctService service = MappingAcctService.getInstance();
        BankAcnt acnt = request.getAcnt();
        String swiftCode = BankBusinessConfig.getBicCode(acnt.getAccNo());
        Element BOCHKE2B = BOCHK_DC_Packer.createRootWithHead(BOCHK_DC_BankBatchSeqIdCreator.getPackageId());
        Element Tx = new Element("Tx");
        Element AcctActivityREQ = new Element("AcctActivityREQ");
        // The ISO currency drives the account mapping, so the same raw account can map to
        // different bank accounts per currency.
        String iso = CurrencyUtils.convert2Iso(request.getBankCurrency(),request.getHeader().getBankVersionID(),request.getHeader().getCustomerID());
        String accNo = service.mapping(acnt.getAccNo(),iso);//映射后的银行账号
        JDomUtils.addChild(AcctActivityREQ, "AcctNo", accNo);//账号
        // When the config flag is on, the bank is identified by the BIC looked up for the account;
        // otherwise by a region value derived from the account's country.
        if (BankBusinessConfig.getBOC_HK_OTHER_OR_SELF_QRY()) {
            JDomUtils.addChild(AcctActivityREQ, "BicCode", swiftCode);//SWIFT代码
        }else{
            String country = acnt.getCountry();//国家码
            // Lookup by country name comes first and lookup by code is the fallback; a country
            // matching neither stops packing with a service exception before any request is sent.
            CountryISOCode code = ISOCountryUtils.getInstance().getCountryInfoByName(country);//规范化国家名称
            if(null == code){
                code = ISOCountryUtils.getInstance().getCountryInfo(country);//规范化国家代码
                if(code == null){//数据库中也没有查出结果
                    throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("国家码：%s格式不对，或未能从国家代码表中匹配。", "DBS_DC_Packer_0", "ebg-aqap-banks-dbs-hkn", new Object[0]), country));
                }
            }
            JDomUtils.addChild(AcctActivityREQ, "Region", code.geteChart2());//国家代码
        }
        // Both dates are sent as yyyy/MM/dd; the range is passed through unchecked.
        JDomUtils.addChild(AcctActivityREQ, "StartDate", request.getStartDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));//起始日期
        JDomUtils.addChild(AcctActivityREQ, "EndDate", request.getEndDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));//终止日期
        JDomUtils.addChild(AcctActivityREQ, "TransCur", request.getBankCurrency().toUpperCase());//交易币种
        JDomUtils.addChild(Tx, AcctActivityREQ);
        JDomUtils.addChild(BOCHKE2B,Tx);

        // The value keeps both the raw and mapped numbers joined by "_", e.g. "123_456", so parse
        // can accept either form echoed back by the bank.
        RequestContextUtils.setRunningParam(acnt.getAccNo(),acnt.getAccNo()+"_"+accNo);//为了解析时判断银行返回的账号和请求的账号是否一致
        String encoding = RequestContextUtils.getCharset();
        return JDomUtils.root2String(BOCHKE2B, encoding);
    }

    /**
     * Returns an empty list rather than failing for the bank's "no data" answers, and for a reply
     * with no TransRecord or Result element.
     */
    @Override
    public EBBankDetailResponse parse(BankDetailRequest request, String response) {
        MappingAcctService service = MappingAcctService.getInstance();
        List<DetailInfo> detailList = new ArrayList<>();
        BankAcnt acnt = request.getAcnt();
        String currency = request.getBankCurrency();
        String qryAcc = (String)RequestContextUtils.getRunningParam(acnt.getAccNo());//记录的是请求的账号
        log.info("qryAcc >{}",qryAcc);
        Element root = JDomUtils.string2Root(response, RequestContextUtils.getCharset());
        BankResponse bankRsp = BOCHK_DC_Parser.parseHead(root);
        // Any status other than "S" is an error unless it is one of the no-activity cases below.
        if (!"S".equals(bankRsp.getResponseCode())) {
            String ErrorCode = root.getChild("Head").getChild("ErrorCode").getTextTrim();
            String ErrorDesc = root.getChild("Head").getChild("ErrorDesc").getTextTrim();
            // SP0400, E11071 or a description starting "NO ACTIVITY FOUND" mean no transactions in
            // range, so an empty response is returned instead of an exception.
            if(ErrorCode.equals("SP0400") || ErrorCode.equals("E11071") || (ErrorDesc!=null &&ErrorDesc.startsWith("NO ACTIVITY FOUND")) ){
                return new EBBankDetailResponse(detailList);
            }else {
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("返回结果为(%1$s，%2$s);错误码：%3$s，错误说明：%4$s。", "DetailImpl_10", "ebg-aqap-banks-bochk-dc", new Object[0]), bankRsp.getResponseCode(),bankRsp.getResponseMessage(),ErrorCode,ErrorDesc));
            }
        }
        // Every failure inside this block, including the mismatch exceptions thrown here, is
        // rethrown wrapped in one general "query detail error" exception with the original as
        // cause.
        try {
            Element AcctActivityRLY = root.getChild("Tx").getChild("AcctActivityRLY");
            String AcctNo = AcctActivityRLY.getChildTextTrim("AcctNo");//请求或检索的帐号
            String TransCur = AcctActivityRLY.getChildTextTrim("TransCur");//交易货币
            // A substring check against the stored "raw_mapped" value: with "123_456", a returned
            // AcctNo of "456" or "123" passes.
            if(!qryAcc.contains(AcctNo.trim())){//记录的请求账号中包含银行返回的账号即视为一致
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的账号(%1$s)和请求的账号(%2$s)不一致，无法获取明细记录。", "DetailImpl_11", "ebg-aqap-banks-bochk-dc", new Object[0]),AcctNo,acnt.getAccNo()));
            }
            // The reply's TransCur must equal the request currency, ignoring case, since pack sends it upper-cased.
            if(!currency.equalsIgnoreCase(TransCur)){
                throw EBExceiptionUtil.serviceException(String.format(ResManager.loadKDString("银行返回的币种(%1$s)和请求的币种(%2$s)不一致,无法获取明细记录", "DetailImpl_12", "ebg-aqap-banks-bochk-dc", new Object[0]),TransCur,currency));
            }
            Element TransRecord = AcctActivityRLY.getChild("TransRecord");
            if(TransRecord==null){
                return new EBBankDetailResponse(detailList);
            }
            Element result = TransRecord.getChild("Result");
            if(result==null){
                return new EBBankDetailResponse(detailList);
            }
            List<Element> recordList = result.getChildren("Record");
            // Mapped with the account's own currency, unlike pack which maps with the ISO form of
            // the bank currency; the result is only stored as the extra account number.
            String mappingAcc = service.mapping(acnt.getAccNo(),acnt.getCurrency());//映射后的账号
            log.info("主账户"+acnt.getAccNo()+",币种"+acnt.getCurrency()+",银行币种"+request.getBankCurrency()+",查询出的代理账号为"+mappingAcc);
            // Counts receipt numbers seen within this reply so repeated ones can be made unique.
            Map<String, Integer> countMap = Maps.newHashMapWithExpectedSize(1);
            for (int i = 0; i < recordList.size(); i++) {
                Element record = recordList.get(i);
                String amt = record.getChildTextTrim("Amt");//trans amount
                String cur = record.getChildTextTrim("Cur");//交易货币
                // Keeps the first 16 characters, the yyyy/MM/dd HH:mm part used by the parsers
                // below; a shorter value throws and ends in the wrapped exception.
                String transDate = record.getChildTextTrim("TransDate").substring(0,16);//交易日期
                String particular = record.getChildTextTrim("Particular");//交易描述
                String payerOrPayeeNam =  record.getChildTextTrim("PayerOrPayeeName");//转帐双方帐户名称
                String payerOrPayeeAcctNo =  record.getChildTextTrim("PayerOrPayeeAcctNo");//转帐双方帐户号码
                String transFlag =  record.getChildTextTrim("TransFlag");//TransFlag
                String ref =  record.getChildTextTrim("TransRef");//交易参考号
                //没有TransRef时取TransId，且不生成回单号
                boolean exist = true;
                // Without TransRef the record falls back to TransId and gets no receipt number.
                if(StringUtils.isEmpty(ref)){
                    ref = record.getChildTextTrim("TransId");
                    exist = false;
                }
                DetailInfo detailInfo = new DetailInfo();
                detailInfo.setAccNo(acnt.getAccNo());  //实际查询的账户号 主账户
                detailInfo.setExtraAccNo(mappingAcc);  //映射后的账号
                detailInfo.setAccName(acnt.getAccName());
                detailInfo.setBankName(acnt.getBankName());
                detailInfo.setOppAccName(payerOrPayeeNam);
                detailInfo.setOppAccNo(payerOrPayeeAcctNo);
                detailInfo.setCurrency(cur);
                // Date and time come from the same truncated text, so seconds are never kept.
                detailInfo.setTransDate(LocalDate.parse(transDate,DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")));
                detailInfo.setTransTime(LocalDateTime.parse(transDate,DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")));
                // Only "DR" (any case) is a debit; any other flag, including empty, is treated as
                // a credit, and the unused side is set to 0.00.
                if ("DR".equalsIgnoreCase(transFlag)) {
                    detailInfo.setDebitAmount(new BigDecimal(amt));
                    detailInfo.setCreditAmount(new BigDecimal("0.00"));
                } else {
                    detailInfo.setDebitAmount(new BigDecimal("0.00"));
                    detailInfo.setCreditAmount(new BigDecimal(amt));
                }
                detailInfo.setExplanation(particular);
                String  bustype =  record.getChildTextTrim("BusType");
                // BusType 0023 or 7501 calls markTransUp and 0024 or 7502 calls markTransDown;
                // other or empty codes leave the record unmarked.
                if(!(StringUtils.isEmpty(bustype))){
                    if("0023".equals(bustype)||"7501".equals(bustype)){
                        detailInfo.markTransUp(); //--存款
                    }else if("0024".equals(bustype)||"7502".equals(bustype)){
                        detailInfo.markTransDown();//--支取
                    }
                }
                // The key uses the full TransDate text, not the truncated one, together with
                // reference, flag and amount; it is also stored as the record's JSON map.
                JSONObject uniqueKey = new JSONObject();
                uniqueKey.put("TransDate",record.getChildTextTrim("TransDate"));
                uniqueKey.put("TransRef",ref);
                uniqueKey.put("TransFlag",transFlag);
                uniqueKey.put("Amt",amt);
                if(exist){
                    // The receipt number is derived from the account, the transaction date in
                    // yyyyMMdd form and the key JSON.
                    String receiptNo = MatchRule.getInstance().getReceiptNo(detailInfo.getAccNo(), detailInfo.getTransDate().format(DateTimeFormatter.BASIC_ISO_DATE),uniqueKey.toJSONString());
                    // The first occurrence keeps the plain number with count 0; the second becomes
                    // "-0001", the third "-0002", so identical records in one reply stay distinct.
                    if(countMap.containsKey(receiptNo)) {
                        int count = countMap.get(receiptNo).intValue() + 1;//如果出现重复的
                        countMap.put(receiptNo, count);
                        receiptNo = receiptNo +"-"+ String.format("%04d",count);
                    } else {
                        countMap.put(receiptNo, 0);
                    }
                    detailInfo.setReceiptNo(receiptNo);
                }
                detailInfo.setJsonMap(uniqueKey.toJSONString());
                detailList.add(detailInfo);
            }
            return new EBBankDetailResponse(detailList);
        } catch (Exception e) {
            throw EBExceiptionUtil.serviceException(ResManager.loadKDString("查询明细出错", "DetailImpl_13", "ebg-aqap-banks-bochk-dc", new Object[0]),e);
        }
    }

    @Override
    public String getDeveloper() {
        return "dev01";
    }

    @Override
    public String getBizCode() {
        return "AcctActivityREQ";
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("明细查询", "DetailImpl_9", "ebg-aqap-banks-bochk-dc", new Object[0]);
    }

    /**
     * Takes the base factory and overrides its target with the bankUrl bank parameter and an XML
     * content type whose charset matches the one used by pack and parse.
     */
    @Override
    public ConnectionFactory getConnectionFactory() {
        ConnectionFactory factory = super.getConnectionFactory();
        factory.setUri(RequestContextUtils.getBankParameterValue("bankUrl"));
        factory.setHttpHeader("Content-Type","application/xml;charset="+RequestContextUtils.getCharset());
        return factory;
    }
}
