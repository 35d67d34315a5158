/*
 * Tests J3, the account detail query (DetailImpl AcctActivityREQ), the way the host runs it:
 * begin, pack, then parse. Covers the request (Region or BicCode), DR/CR amounts, receipt numbers
 * (none without TransRef, "-0001" for a duplicate), no-activity answers and the error checks.
 */
package kd.ebg.aqap.banks.bochk.dc;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;

import example.HostExample;
import kd.ebg.aqap.banks.bochk.dc.services.detail.DetailImpl;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

class DetailJobTest {
    /**
     * The first %s is the account number and the second the currency. The head is a success
     * (TxStatus S) and AcctActivityRLY carries no TransRecord, so a reply that matches the request
     * parses to an empty list. A reply whose account or currency differs from the request reaches
     * the match checks and throws.
     */
    static final String REPLY_TEMPLATE = "<BOCHKE2B><Head><TxStatus>S</TxStatus><ErrorCode/><ErrorDesc/></Head><Tx>"
            + "<AcctActivityRLY><AcctNo>%s</AcctNo><TransCur>%s</TransCur></AcctActivityRLY></Tx></BOCHKE2B>";

    /**
     * The path is relative to the working directory, so the tests must run from the project root.
     * Each call reads the file again and returns a new object, so a test can change its copy
     * without affecting any other test.
     */
    static JSONObject sample() throws Exception {
        return JSON.parseObject(Files.readString(Paths.get("example/samples/detail.json")));
    }

    /** Host round: begin, pack (returns the AcctActivityREQ element), and a parser for replies. */
    static class Round {
        final DetailImpl detail = new DetailImpl();
        final BankDetailRequest request;
        final Element req;

        /**
         * begin runs before the request is built and packed. The packed XML is read as UTF-8 and
         * narrowed to Tx, then AcctActivityREQ. If either element were missing, JDOM's getChild
         * would return null and the chained call would throw a NullPointerException before any
         * assertion runs.
         */
        Round(JSONObject in) {
            HostExample.begin(in);
            // FieldBased makes fastjson2 fill the request's fields directly rather than through
            // setters.
            request = JSON.parseObject(in.getJSONObject("detailRequest").toJSONString(), BankDetailRequest.class,
                    JSONReader.Feature.FieldBased);
            req = JDomUtils.string2Root(detail.pack(request), "UTF-8").getChild("Tx").getChild("AcctActivityREQ");
        }

        /**
         * Each reply is parsed against the same request this round packed. That is why a reply's
         * account and currency can be compared with what was sent.
         */
        List<DetailInfo> parse(String reply) {
            return detail.parse(request, reply).getDetails();
        }
    }

    /**
     * The sample has the other-or-self flag off, so the request carries Region and no BicCode. The
     * sample reply yields four records.
     */
    @Test
    void j3DetailRecordsAmountsAndReceipts() throws Exception {
        Round r = new Round(sample());
        assertEquals("012-875-0-012345-6", r.req.getChildText("AcctNo"));
        assertEquals("HK", r.req.getChildText("Region"));
        assertNull(r.req.getChild("BicCode"));
        assertEquals("2026/12/01", r.req.getChildText("StartDate"));
        assertEquals("2026/12/20", r.req.getChildText("EndDate"));
        assertEquals("HKD", r.req.getChildText("TransCur"));

        List<DetailInfo> d = r.parse(Files.readString(Paths.get("example/samples/detail.xml")));
        assertEquals(4, d.size());
        // DR: debit side
        assertEquals(new BigDecimal("1500.50"), d.get(0).getDebitAmount());
        assertEquals(new BigDecimal("0.00"), d.get(0).getCreditAmount());
        assertEquals("2026-12-02", d.get(0).getTransDate().toString());
        assertEquals("Invoice 2026-118", d.get(0).getExplanation());
        // CR: credit side
        assertEquals(new BigDecimal("0.00"), d.get(1).getDebitAmount());
        assertEquals(new BigDecimal("20000.00"), d.get(1).getCreditAmount());
        // Only the start of the receipt number is pinned: account number, a hyphen, the
        // transaction date as yyyyMMdd, and a hyphen. The rest is checked only in that the first
        // two records differ.
        assertTrue(d.get(0).getReceiptNo().startsWith("012-875-0-012345-6-20261202-"));
        assertNotEquals(d.get(0).getReceiptNo(), d.get(1).getReceiptNo());
        // no TransRef: no receipt number
        assertNull(d.get(2).getReceiptNo());
        // A record without TransRef still has its amounts parsed; it only lacks a receipt number.
        assertEquals(new BigDecimal("35.00"), d.get(2).getDebitAmount());
        // duplicate of record 2
        assertEquals(d.get(1).getReceiptNo() + "-0001", d.get(3).getReceiptNo());
    }

    /**
     * With TxStatus F, the codes SP0400 and E11071 mean no activity whatever the description says.
     * E999 means no activity only when its description says so. Any other E999 throws, with a
     * message holding both the code and the description.
     */
    @Test
    void noActivityAnswersGiveEmptyListOtherErrorsThrow() throws Exception {
        String head = "<BOCHKE2B><Head><TxStatus>F</TxStatus><ErrorCode>%s</ErrorCode>"
                + "<ErrorDesc>%s</ErrorDesc></Head></BOCHKE2B>";
        Round r = new Round(sample());
        assertTrue(r.parse(String.format(head, "SP0400", "x")).isEmpty());
        assertTrue(r.parse(String.format(head, "E11071", "x")).isEmpty());
        assertTrue(r.parse(String.format(head, "E999", "NO ACTIVITY FOUND FOR THE PERIOD")).isEmpty());
        EBServiceException e = assertThrows(EBServiceException.class,
                () -> r.parse(String.format(head, "E999", "SYSTEM BUSY")));
        // The message is passed as the assertion message, so a failing check prints what was
        // actually thrown.
        assertTrue(e.getMessage().contains("E999") && e.getMessage().contains("SYSTEM BUSY"), e.getMessage());
        // S reply without TransRecord: empty
        assertTrue(r.parse(String.format(REPLY_TEMPLATE, "012-875-0-012345-6", "HKD")).isEmpty());
    }

    @Test
    void accountAndCurrencyMismatchThrow() throws Exception {
        Round r = new Round(sample());
        EBServiceException acc = assertThrows(EBServiceException.class,
                () -> r.parse(String.format(REPLY_TEMPLATE, "999-111-2-222222-3", "HKD")));
        // The account check surfaces as an exception whose cause carries the message, so the
        // bank's echoed account number is looked for in getCause().
        assertTrue(acc.getCause().getMessage().contains("999-111-2-222222-3"), acc.getCause().getMessage());
        EBServiceException cur = assertThrows(EBServiceException.class,
                () -> r.parse(String.format(REPLY_TEMPLATE, "012-875-0-012345-6", "USD")));
        assertTrue(cur.getCause().getMessage().contains("USD"), cur.getCause().getMessage());
        // a lower-case request currency is sent upper-cased, and the bank's echo of it matches
        JSONObject lower = sample();
        lower.getJSONObject("detailRequest").put("bankCurrency", "hkd");
        assertTrue(new Round(lower).parse(String.format(REPLY_TEMPLATE, "012-875-0-012345-6", "HKD")).isEmpty());
    }

    /**
     * The flag is the string "true". The BIC is read from a parameter named BicCode_ followed by
     * the account number, and it then replaces Region in the request.
     */
    @Test
    void otherOrSelfQueryFlagSendsBicCodeInsteadOfRegion() throws Exception {
        JSONObject in = sample();
        in.getJSONObject("bankParameters").put("BOC_HK_OTHER_OR_SELF_QRY", "true");
        in.getJSONObject("bankParameters").put("BicCode_012-875-0-012345-6", "BKCHHKHH");
        Element req = new Round(in).req;
        assertEquals("BKCHHKHH", req.getChildText("BicCode"));
        assertNull(req.getChild("Region"));
    }
}
