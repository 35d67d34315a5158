/*
 * Tests J14, the TransferEnquiryREQ status query that the host reaches through the pay class's
 * defaultQueryClass, and the rules of QueryPay_Parser: the Head F/SP0400 failure, the TxStatus
 * mapping and where the actual amount comes from.
 */
package kd.ebg.aqap.banks.bochk.dc;

import static kd.ebg.aqap.banks.bochk.dc.InsJobsTest.assertState;
import static kd.ebg.aqap.banks.bochk.dc.PayJobsTest.input;
import static kd.ebg.aqap.banks.bochk.dc.PayJobsTest.payment;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson2.JSONObject;

import example.HostExample;
import kd.ebg.aqap.banks.bochk.dc.services.payment.BOCRemitPlus.OverSeaQueryPayImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.LocalBankTrans.LocalBankTransQueryPayImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.fasterPayment.QueryFasterPayImpl;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import org.junit.jupiter.api.Test;

/**
 * Each test runs one pack and parse pass of a query class on stored payments, with a reply built
 * by hand.
 */
class QueryPayJobTest {
    /** Queries the input's stored payments with the given reply, as the host's query mode does. */
    static List<PaymentInfo> query(JSONObject input, String reply, Class<?> queryClass) throws Exception {
        List<PaymentInfo> payments = HostExample.payments(input);
        // The query class is the one the routed pay class names through defaultQueryClass, built
        // with its no-argument constructor; the assertion pins which class each sample reaches.
        IQueryPay query = HostExample.route(payments, false).defaultQueryClass().getDeclaredConstructor().newInstance();
        assertEquals(queryClass, query.getClass());
        BankPayRequest request = new BankPayRequest(HostExample.acnt(input), payments);
        String xml = query.pack(request);
        // Only the opening of the request is checked: the record count and the first payment's
        // CustRef.
        assertTrue(xml.contains("<TransferEnquiryREQ><Requests noOfRecord=\"" + payments.size() + "\"><Record><CustRef>"
                + payments.get(0).getBankDetailSeqId() + "</CustRef>"), xml);
        return query.parse(request, reply).getPaymentInfos();
    }

    /**
     * The Head is fixed to S, so these replies test only the per-record mapping.
     */
    static String reply(String... records) {
        return "<BOCHKE2B><Head><TxStatus>S</TxStatus></Head><Tx><TransferEnquiryRLY><Requests>" + String.join("", records)
                + "</Requests></TransferEnquiryRLY></Tx></BOCHKE2B>";
    }

    /**
     * Every record carries DebitAmt 780.00, EquvAmt 100.50 and ExRate 7.8, so the actual amount a
     * parser picks shows which field it read; a null reason leaves RejectReason out, while an
     * empty one sends an empty element.
     */
    static String record(String custRef, String status, String reason) {
        return "<Record><Trans><CustRef>" + custRef + "</CustRef><DebitAmt>780.00</DebitAmt><EquvAmt>100.50</EquvAmt><ExRate>7.8"
                + "</ExRate><TxStatus>" + status + "</TxStatus>" + (reason == null ? "" : "<RejectReason>" + reason + "</RejectReason>")
                + "</Trans></Record>";
    }

    @Test
    void j14LocalBankTransQuery() throws Exception {
        List<PaymentInfo> out = query(input("query-local", payment("L1", ""), payment("L2", "")),
                reply(record("L1", "S", ""), record("L2", "R", "Bank code invalid")), LocalBankTransQueryPayImpl.class);
        assertState(out.get(0), PaymentState.SUCCESS, "S", "");
        assertEquals(new BigDecimal("780.00"), out.get(0).getActualAmount());
        assertEquals("7.8", out.get(0).getExchangeRate());
        // R gives FAIL, with RejectReason as the description.
        assertState(out.get(1), PaymentState.FAIL, "R", "Bank code invalid");
    }

    static String head(String status, String code) {
        return "<BOCHKE2B><Head><TxStatus>" + status + "</TxStatus><ErrorCode>" + code
                + "</ErrorCode><ErrorDesc>desc</ErrorDesc></Head></BOCHKE2B>";
    }

    @Test
    void onlyHeadFWithSP0400FailsTheBatch() throws Exception {
        JSONObject fps = input("query-fps");
        // query-fps keeps its sample payments; Head F with SP0400 fails them with the Head's code
        // and description, checked here on the second payment.
        assertState(query(fps, head("F", "SP0400"), QueryFasterPayImpl.class).get(1), PaymentState.FAIL, "SP0400", "desc");
        // Either half alone, F with another code or SP0400 under P, leaves the payments UNKNOWN,
        // still carrying the Head's code.
        for (String[] other : new String[][] {{"F", "SP0401"}, {"P", "SP0400"}}) {
            assertState(query(fps, head(other[0], other[1]), QueryFasterPayImpl.class).get(0),
                    PaymentState.UNKNOWN, other[1], "desc");
        }
    }

    @Test
    void txStatusMapping() throws Exception {
        JSONObject in = input("query-fps", payment("Q1", "FasterPayment"), payment("Q2", "FasterPayment"),
                payment("Q3", "FasterPayment"));
        // CustRef matches case-insensitively; P and U mean still processing
        List<PaymentInfo> out = query(in, reply(record("Q1", "P", null), record("q2", "U", null),
                record("Q3", "X", "Held for review")), QueryFasterPayImpl.class);
        assertState(out.get(0), PaymentState.SUBMITED, "P", "");
        assertState(out.get(1), PaymentState.SUBMITED, "U", "");
        // An unlisted status such as X gives UNKNOWN, with RejectReason as the description.
        assertState(out.get(2), PaymentState.UNKNOWN, "X", "Held for review");
    }

    static BigDecimal actualAmount(JSONObject input, Class<?> queryClass) throws Exception {
        // The record's CustRef is A1, so each caller must name its only payment A1.
        return query(input, reply(record("A1", "S", "")), queryClass).get(0).getActualAmount();
    }

    @Test
    void actualAmountFromEquvAmtOrDebitAmt() throws Exception {
        BigDecimal equv = new BigDecimal("100.50");
        assertEquals(equv, actualAmount(input("query-oversea", payment("A1", "BOCRemitPlus", "subBizType", "overseaPay")),
                OverSeaQueryPayImpl.class));
        // LocalBankTransQueryPayImpl reads EquvAmt for this TeleTransfer payment but DebitAmt for
        // the local payments of j14, so the source field depends on the payment, not only on the
        // query class.
        assertEquals(equv, actualAmount(input("tele-transfer", payment("A1", "TeleTransfer")), LocalBankTransQueryPayImpl.class));
        assertEquals(new BigDecimal("780.00"), actualAmount(input("query-fps", payment("A1", "FasterPayment")),
                QueryFasterPayImpl.class));
    }
}
