/*
 * Builds batch sequence IDs for BOCHK requests as a date part, an HHmmss time and a three-digit
 * counter. getBankBatchSeqID delegates to getPackageId, which is synchronized on the class, so
 * concurrent callers in one JVM take counters one at a time. The counter comes from
 * BankIncreasingSequenceUtil, keyed by "BOCHK", the custom ID and the date-time string, so each
 * key has its own sequence. If the counter passes 999, the method waits 1.5 s so that the time
 * part moves on, then draws once from the new key.
 */
package kd.ebg.aqap.banks.bochk.dc.services;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.exception.EBExceiptionUtil;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.framework.bank.api.IBankBatchSeqIDCreator;
import kd.ebg.egf.common.framework.service.BankLoginConfigService;
import kd.ebg.egf.common.log.EBGLogger;
import kd.ebg.egf.common.model.bank.login.BankLoginConfig;
import kd.ebg.egf.common.model.bank.login.BankLoginConfigKey;
import kd.ebg.egf.common.utils.BankIncreasingSequenceUtil;
import kd.ebg.egf.common.utils.datetime.DateTimeUtils;
import kd.ebg.egf.common.utils.string.StringUtils;

public class BOCHK_DC_BankBatchSeqIdCreator implements IBankBatchSeqIDCreator {
    private static EBGLogger logger = EBGLogger.getInstance().getLogger(BOCHK_DC_BankBatchSeqIdCreator.class);
    /**
     * Upper bound for the counter so that it fits the three digits written by the "%03d" format
     * below.
     */
    private static long MAX_VALUE = 999;

    public static synchronized String getPackageId() {
        String dateTime = getCurrentDateTime();
        EBContext context = EBContext.getContext();
        String customID = context.getCustomID();
        String prefix = "BOCHK" + customID;
        long result = BankIncreasingSequenceUtil.getIncreasingSequence(prefix + dateTime);
        // A counter above 999 would add a fourth digit. Sleeping 1500 ms makes sure the HHmmss
        // part changes by at least one second, which gives a different sequence key. The retry is
        // done once and is not checked against the limit again.
        if (result > MAX_VALUE) {
            sleep(1500);
            dateTime = getCurrentDateTime();
            result = BankIncreasingSequenceUtil.getIncreasingSequence(prefix + dateTime);
        }
        // For example, dateTime "20130101235959" with counter 7 gives "20130101235959007".
        String seqNo3 = String.format("%03d", result);
        return dateTime + seqNo3;
    }

    private static String getCurrentDateTime() {
        Date now = new Date();
        String date = DateTimeUtils.format(now, "yyyyMMdd");// 20130101
        String time = DateTimeUtils.format(now, "HHmmss");// 235959
        try {
            EBContext context = EBContext.getContext();
            BankLoginConfigKey key = new BankLoginConfigKey();
            key.setBankLoginId(context.getBankLoginID());
            key.setBankVersionId(context.getBankVersionID());
            key.setCustomID(context.getCustomID());
            // If this bank login has a non-empty "packageIDPrefix" setting, its value replaces the
            // yyyyMMdd part. If the lookup fails with either caught exception type, the error is
            // logged and the current date is kept.
            key.setBankConfigId("packageIDPrefix");
            BankLoginConfig bankLoginConfig = BankLoginConfigService.getInstance().getBankLoginConfig(key);
            if (bankLoginConfig != null && !StringUtils.isEmpty(bankLoginConfig.getBankConfigValue())) {
                date = bankLoginConfig.getBankConfigValue();
            }
        } catch (EBServiceException | IllegalArgumentException e) {
            logger.error("", e);
        }
        return date + time;
    }

    private static void sleep(long time) {
        // A negative duration returns without sleeping. An interrupt or any other failure is
        // logged and rethrown as a service exception, so getPackageId aborts instead of reusing a
        // full counter.
        if (time < 0) {
            return;
        }
        try {
            Thread.sleep(time);
        } catch (Exception t) {
            // 记录中断异常
            logger.error("", t);
            throw EBExceiptionUtil.serviceException(t);
        }
    }

    @Override
    public String getDeveloper() {
        return "devuser";
    }

    @Override
    public String getBizCode() {
        return null;
    }

    @Override
    public String getBizDesc() {
        return ResManager.loadKDString("生成批次号BatchSeqID", "BOCHK_DC_BankBatchSeqIdCreator_0",
                "ebg-aqap-banks-bochk-dc",
                new Object[0]);
    }

    @Override
    public String getBankBatchSeqID() {
        return getPackageId();
    }
}
