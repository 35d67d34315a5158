/*
 * Tests the package ids (J1), the routing of payments (J2) and the rules they and the pay classes
 * rest on: the counter's wait past 999, the packageIDPrefix override, every route of
 * PretreatmentImpl, message line splitting and the login access.
 */
package kd.ebg.aqap.banks.bochk.dc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson2.JSONObject;

import example.HostExample;
import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_BankBatchSeqIdCreator;
import kd.ebg.aqap.banks.bochk.dc.services.payment.BOCRemitPlus.OverSeaPayImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.InternalTrans.InternalTransPayImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.LocalBankTrans.LocalBankTransPayImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.TeleTransfer.TeleTransferPayImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.fasterPayment.FastPayImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ins.InsFPS;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ins.InsRTGS;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ins.InsTeleTransfer;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ins.InsTransfer;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ticket.PayLoginAccess;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ticket.PayLoginAccessManager;
import kd.ebg.aqap.banks.bochk.dc.utils.MultiLinesUtils;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.BankIncreasingSequenceUtil;

class JobsRulesTest {
    /**
     * Builds the smallest host input these tests need and runs begin on it. The login is always
     * L1, and each test picks its own customID. That keeps its package counter and login-access
     * key apart from other tests; the access key is customID, an underscore, then the login.
     */
    private static JSONObject input(String customID, String prefix, JSONObject... payments) {
        JSONObject input = new JSONObject();
        input.put("bankParameters", new JSONObject().fluentPut("bankUrl", "http://localhost:8443/BOCHKE2B"));
        input.put("charset", "UTF-8");
        input.put("customID", customID);
        input.put("bankLoginID", "L1");
        input.put("bankVersionID", "BOCHK_DC");
        input.put("loginConfigs", new JSONObject().fluentPut("packageIDPrefix", prefix));
        input.put("payments", Arrays.asList(payments));
        HostExample.begin(input);
        return input;
    }

    private static JSONObject payment(String version, String subBizType, String useCN, boolean sameBank) {
        return new JSONObject().fluentPut("bankDetailSeqId", "P1").fluentPut("bankVersionID", version)
                .fluentPut("subBizType", subBizType).fluentPut("useCN", useCN).fluentPut("sameBank", sameBank);
    }

    /**
     * Runs PretreatmentImpl.appendData on one payment and returns the class name it set. The
     * result is null when no route matches.
     */
    private static String route(String version, String subBizType, String useCN, boolean sameBank) {
        PaymentInfo payment = HostExample.payments(input("C1", "", payment(version, subBizType, useCN, sameBank))).get(0);
        new PretreatmentImpl().appendData(payment);
        return payment.getImplClassName();
    }

    @Test
    void batchSeqIdIsDateTimeAndCounter() {
        input("J1", "");
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String first = new BOCHK_DC_BankBatchSeqIdCreator().getBankBatchSeqID();
        String second = new BOCHK_DC_BankBatchSeqIdCreator().getBankBatchSeqID();
        // The id is yyyyMMdd plus nine digits, 17 characters in all. Because both ids have the
        // same length, string order matches numeric order, so compareTo shows the second id is
        // later.
        assertTrue(first.matches(day + "\\d{9}"), first);
        assertTrue(second.compareTo(first) > 0, first + " " + second);
    }

    @Test
    void packageIdPrefixReplacesTheDate() {
        // A non-empty packageIDPrefix takes the place of the eight date digits, giving PK plus
        // nine digits. After begin with an empty prefix, the date returns.
        input("PREFIX", "PK");
        assertTrue(new BOCHK_DC_BankBatchSeqIdCreator().getBankBatchSeqID().matches("PK\\d{9}"));
        input("PREFIX", "");
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(new BOCHK_DC_BankBatchSeqIdCreator().getBankBatchSeqID().startsWith(day));
    }

    @Test
    void counterPast999WaitsForTheNextSecond() throws Exception {
        input("WAIT", "");
        // The test waits until the first 200 ms of a second, so the counter of the second stamped
        // next is filled before that second ends. The counter key is BOCHK, the customID (WAIT)
        // and yyyyMMddHHmmss.
        while (System.currentTimeMillis() % 1000 > 200) {
            Thread.sleep(20);
        }
        String dateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        while (BankIncreasingSequenceUtil.getIncreasingSequence("BOCHKWAIT" + dateTime) < 999) {
            // fills the counter of this second
        }
        long start = System.currentTimeMillis();
        String id = BOCHK_DC_BankBatchSeqIdCreator.getPackageId();
        // Once the second's counter has reached 999, getPackageId takes at least 1.5 s. The id it
        // returns carries a later second, and its counter restarts at 001: 14 date-time digits
        // plus 3, which is 17.
        assertTrue(System.currentTimeMillis() - start >= 1500);
        assertEquals(17, id.length(), id);
        assertFalse(id.startsWith(dateTime), id);
        assertTrue(id.endsWith("001"), id);
    }

    @Test
    void paymentIsRoutedToAMatchingPayClass() throws Exception {
        JSONObject input = input("C1", "", payment("BOCHK_DC", "", "FasterPayment", false));
        List<PaymentInfo> payments = HostExample.payments(input);
        IPay pay = HostExample.route(payments, true);
        assertEquals(FastPayImpl.class, pay.getClass());
        assertEquals(FastPayImpl.class.getName(), payments.get(0).getImplClassName());
        // Routing also gives the payment a package id of 17 digits.
        assertTrue(payments.get(0).getPackageId().matches("\\d{17}"));
    }

    @Test
    void everyRouteOfPretreatment() {
        // BOCVN_DC takes only the Ins routes
        assertEquals(InsFPS.class.getName(), route("BOCVN_DC", "", "InsFPS", false));
        // The version matches ignoring case. A BOCVN login with a non-Ins useCN gets no class,
        // even with sameBank true; it does not fall back to the same-bank route.
        assertNull(route("bocvn_dc", "", "FasterPayment", true));
        // salary and overseas special types match exactly, else fall through
        assertEquals(OverSeaPayImpl.class.getName(), route("BOCHK_DC", "overseaPay", "BOCRemitPlus", false));
        assertEquals(InternalTransPayImpl.class.getName(), route("BOCHK_DC", "pay_for_salary", "InternalTrans", false));
        // A matching useCN wins over the sameBank flag.
        assertEquals(LocalBankTransPayImpl.class.getName(), route("BOCHK_DC", "overseaPay", "LocalBankTrans", true));
        assertEquals(FastPayImpl.class.getName(), route("BOCHK_DC", "pay_for_salary", "fasterpayment", true));
        // BOCRemitPlus without the overseaPay subtype matches nothing, so it falls to the
        // other-bank route because sameBank is false.
        assertEquals(LocalBankTransPayImpl.class.getName(), route("BOCHK_DC", "", "BOCRemitPlus", false));
        // faster payment and tele transfer ignore case
        assertEquals(TeleTransferPayImpl.class.getName(), route("BOCHK_DC", "", "TELETRANSFER", false));
        // Ins routes by value or prefix
        assertEquals(InsFPS.class.getName(), route("BOCHK_DC", "", "InsFPS_HK", false));
        assertEquals(InsRTGS.class.getName(), route("BOCHK_DC", "", "insrtgs", false));
        assertEquals(InsTeleTransfer.class.getName(), route("BOCHK_DC", "", "InsTeleTransfer_ID", false));
        assertEquals(InsTransfer.class.getName(), route("BOCHK_DC", "", "InsTransfer", false));
        // same bank or other bank
        assertEquals(InternalTransPayImpl.class.getName(), route("BOCHK_DC", "", "", true));
        assertEquals(LocalBankTransPayImpl.class.getName(), route("BOCHK_DC", "", "", false));
        // no useCN at all: still the bank-transfer fallback
        assertEquals(LocalBankTransPayImpl.class.getName(), route("BOCHK_DC", "", null, false));
    }

    @Test
    void messageLinesKeepTheBankWidthAndLimit() {
        // The text is 46 Latin-1 characters, so build cuts it at 35, leaving 11. A maxLines of 1
        // drops the rest, and buildFPS cuts at 28, leaving 18.
        String text = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghij";
        assertEquals(Arrays.asList(text.substring(0, 35), text.substring(35)), MultiLinesUtils.build(text, 4));
        assertEquals(Collections.singletonList(text.substring(0, 35)), MultiLinesUtils.build(text, 1));
        assertEquals(Arrays.asList(text.substring(0, 28), text.substring(28)), MultiLinesUtils.buildFPS(text, 2));
        assertTrue(MultiLinesUtils.build(null, 4).isEmpty());
        assertTrue(MultiLinesUtils.build("", 4).isEmpty());
        // a character beyond Latin-1 takes two places
        String wide = "\u9999\u6e2f\u4e2d\u9280\u884c\u9999\u6e2f\u4e2d\u9280\u884c\u9999\u6e2f\u4e2d\u9280\u884c\u9999\u6e2f\u4e2d";
        assertEquals(37, MultiLinesUtils.computeLength(wide + "A"));
        assertEquals(Arrays.asList(wide.substring(0, 17), wide.substring(17) + "A"), MultiLinesUtils.build(wide + "A", 4));
    }

    @Test
    void loginAccessIsHeldUntilReleased() throws Exception {
        // The main thread takes the access first, so the other thread's getToken must wait. After
        // 200 ms, takenAt is still 0.
        input("ACCESS", "");
        PayLoginAccess access = PayLoginAccessManager.searchLock();
        access.getToken();
        AtomicLong takenAt = new AtomicLong();
        Thread other = new Thread(() -> {
            access.getToken();
            takenAt.set(System.nanoTime());
            access.unavailableRelease();
        });
        other.start();
        Thread.sleep(200);
        assertEquals(0, takenAt.get());
        // releasedAt is read before the release, so a thread that got the access only after it
        // will show takenAt ≥ releasedAt. join(2000) limits how long the test waits for that
        // thread.
        long releasedAt = System.nanoTime();
        access.unavailableRelease();
        other.join(2000);
        assertTrue(takenAt.get() >= releasedAt);
        // Both threads have released, so the main thread no longer holds the access, and a second
        // release throws.
        assertThrows(EBServiceException.class, access::unavailableRelease);
    }
}
