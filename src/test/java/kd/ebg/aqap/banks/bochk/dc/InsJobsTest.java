/*
 * Tests the Ins jobs the way the host runs them (HostExample: begin, route, pack, parse):
 * J9 InsFPS, J10 InsRTGS (Indonesian address bands), J11 InsTransfer, J12 InsTeleTransfer
 * (country checks, charges option), J13 InsTransferEnquiry (TxStatus table), and the reply
 * branches of InsUtils.parsePay.
 */
package kd.ebg.aqap.banks.bochk.dc;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import example.HostExample;
import kd.ebg.aqap.banks.bochk.dc.services.payment.ins.InsTransferEnquiry;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBServiceException;
import kd.ebg.egf.common.utils.xml.JDomUtils;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;

/**
 * Each test loads a fresh sample, so a test can change a payment's fields without touching another
 * test.
 */
class InsJobsTest {
    static JSONObject sample(String name) throws Exception {
        return JSON.parseObject(Files.readString(Paths.get("example/samples/" + name + ".json")));
    }

    static String reply(String name) throws Exception {
        return Files.readString(Paths.get("example/samples/" + name + ".xml"));
    }

    /**
     * Returns the first payment of the input's payments array. Tests change it in place before run
     * packs it.
     */
    static JSONObject payment(JSONObject in) {
        return in.getJSONArray("payments").getJSONObject(0);
    }

    /** One host round: the request element under Tx, and the payment after parse. */
    record Run(IPay pay, BankPayRequest request, Element req, PaymentInfo payment) {
        /**
         * Only the first PaymentInfo is returned, since each sample carries one payment.
         */
        PaymentInfo parse(String reply) {
            return pay.parse(request, reply).getPaymentInfos().get(0);
        }
    }

    /**
     * One host round in order: begin, read the payments, route them as a pay (true; query uses
     * false), then pack. The returned payment is the same object the pay class saw, so a bank
     * reference set during pack can be checked. Asserting the named element under Tx makes a wrong
     * route fail with that name instead of a NullPointerException.
     */
    static Run run(JSONObject in, String reqName) throws Exception {
        HostExample.begin(in);
        List<PaymentInfo> payments = HostExample.payments(in);
        IPay pay = HostExample.route(payments, true);
        BankPayRequest request = new BankPayRequest(HostExample.acnt(in), payments);
        Element root = JDomUtils.string2Root(pay.pack(request), "UTF-8");
        Element req = root.getChild("Tx").getChild(reqName);
        assertNotNull(req, reqName);
        return new Run(pay, request, req, payments.get(0));
    }

    /**
     * Returns the text of each Line child, in document order. An empty Line gives "", which is how
     * the tests tell empty lines from missing ones.
     */
    static List<String> lines(Element parent, String name) {
        return parent.getChild(name).getChildren("Line").stream().map(Element::getText).toList();
    }

    /**
     * State, bank status and bank message are checked together, because the tests tell reply
     * branches apart by all three.
     */
    static void assertState(PaymentInfo p, PaymentState state, String bankStatus, String bankMsg) {
        assertEquals(state, p.getState());
        assertEquals(bankStatus, p.getBankStatus());
        assertEquals(bankMsg, p.getBankMsg());
    }

    @Test
    void j9InsFpsPaysAndIsSubmitted() throws Exception {
        Run r = run(sample("ins-fps"), "InsFPSREQ");
        // The message names the rule: the clearing-code prefix of the payee account is stripped
        // before sending.
        assertEquals("500123456001", r.req.getChildText("BeneAcctNo"), "clearing code prefix stripped");
        assertEquals("HKD", r.req.getChildText("DebitCur"));
        assertEquals("880.25", r.req.getChildText("DebitAmt"));
        assertEquals("004", r.req.getChildText("BeneBankCode"));
        assertEquals("SHA", r.req.getChildText("ChargesOption"));
        // The first line is exactly 28 characters, the FPS width, and ends in a space. The cut
        // falls at the width, not at a word boundary, and the space stays on the first line.
        assertEquals(List.of("Rent December 2026 flat 12B ", "Harbour View Tower"), lines(r.req, "PaymentDetail"));
        // After pack, the payment's bank reference is the job name.
        assertEquals("InsFPS", r.payment.getBankRefID());
        // A successful pay reply gives SUBMITED, not SUCCESS, with status S and message 成功.
        assertState(r.parse(reply("ins-fps")), PaymentState.SUBMITED, "S", "成功");
    }

    @Test
    void j10InsRtgsIndonesianPayerAddressAndCity() throws Exception {
        Run r = run(sample("ins-rtgs"), "InsRTGSREQ");
        assertEquals("ID", r.req.getChildText("DebitRegion"));
        assertEquals("ID", r.req.getChildText("BeneRegion"));
        // name of 42 -> widths 31 and 32
        assertEquals(List.of("Jalan Jenderal Sudirman Kav 52-", "53 Senayan Kebayoran Baru Jakart"), lines(r.req, "BeneAddr"));
        assertEquals("Jakarta", r.req.getChildText("BeneCity"));
        assertEquals("OUR", r.req.getChildText("ChargesOption"));
        assertEquals("ID", r.req.getChildText("ChargeAcctRegion"));
        // The amount is sent without decimals. Here Requests has noOfRecord 1; in J11 it is 0.
        assertEquals("25000000", r.req.getChildText("DebitAmt"));
        assertEquals("1", r.req.getChild("Requests").getAttributeValue("noOfRecord"));
        assertState(r.parse(reply("ins-rtgs")), PaymentState.SUBMITED, "S", "成功");
    }

    @Test
    void insRtgsNameLengthBandsAndNonIndonesianPayer() throws Exception {
        // The address is 106 characters: 31 A, 35 B, 40 C. Which letter a line holds, and how
        // many, shows which widths were used. For a name of 36, the lines are A×31, then B×32 of
        // the 35 B, and the C are dropped.
        String addr = "A".repeat(31) + "B".repeat(35) + "C".repeat(40);
        // name length -> expected address lines (splitBy with 31/35/32, 31/32, 28, none)
        Map<Integer, List<String>> bands = Map.of(
                35, List.of("A".repeat(31), "B".repeat(35), "C".repeat(32)),
                36, List.of("A".repeat(31), "B".repeat(32)),
                70, List.of("A".repeat(31), "B".repeat(32)),
                71, List.of("A".repeat(28)),
                105, List.of("A".repeat(28)),
                106, List.of());
        // The keys are the edges of each band: 35, 36 to 70, 71 to 105, and 106 and up. Map.of
        // gives no iteration order, but each entry uses its own fresh sample, and the message
        // names the length that failed.
        for (Map.Entry<Integer, List<String>> band : bands.entrySet()) {
            JSONObject in = sample("ins-rtgs");
            payment(in).put("incomeAccName", "N".repeat(band.getKey()));
            payment(in).put("incomeAddress", addr);
            assertEquals(band.getValue(), lines(run(in, "InsRTGSREQ").req, "BeneAddr"), "name length " + band.getKey());
        }
        // a short address runs out: one line per width, the rest empty
        JSONObject in = sample("ins-rtgs");
        payment(in).put("incomeAddress", "Jl. Thamrin 1");
        payment(in).put("incomeAccName", "PT Kecil");
        assertEquals(List.of("Jl. Thamrin 1", "", ""), lines(run(in, "InsRTGSREQ").req, "BeneAddr"));
        // payer outside Indonesia: three empty lines, no city, SHA/BEN charges
        in = sample("ins-rtgs");
        payment(in).put("accCountry", "SG");
        payment(in).put("payerFeeType", "02");
        Element req = run(in, "InsRTGSREQ").req;
        assertEquals(List.of("", "", ""), lines(req, "BeneAddr"));
        assertEquals("", req.getChildText("BeneCity"));
        assertEquals("BEN", req.getChildText("ChargesOption"));
        assertEquals("", req.getChildText("ChargeAcctNo"));
    }

    /**
     * In this cross-currency case, DebitAmt is sent empty and the amount goes in EquvAmt next to
     * PaymentCur USD, with the FX contract number. Requests has noOfRecord 0.
     */
    @Test
    void j11InsTransferCrossCurrencyPays() throws Exception {
        Run r = run(sample("ins-transfer"), "InsTransferREQ");
        assertEquals("HK", r.req.getChildText("DebitRegion"));
        assertEquals("SG", r.req.getChildText("BeneRegion"), "found by name Singapore");
        assertEquals("HKD", r.req.getChildText("DebitCur"));
        assertEquals("", r.req.getChildText("DebitAmt"));
        assertEquals("USD", r.req.getChildText("PaymentCur"));
        assertEquals("12000", r.req.getChildText("EquvAmt"));
        assertEquals("FX-2026-0042", r.req.getChildText("ExContract"));
        // The payee e-mail flag is Y, and the first e-mail address is filled in.
        assertEquals("Y", r.req.getChildText("BeneEmailBit"));
        assertEquals("ap@lioncity.example", r.req.getChildText("BeneEmail1"));
        assertEquals("0", r.req.getChild("Requests").getAttributeValue("noOfRecord"));
        assertEquals(List.of("Invoice SG-5521 electronic parts"), lines(r.req, "PaymentMemo"));
        assertEquals("InsTransfer", r.payment.getBankRefID());
        assertState(r.parse(reply("ins-transfer")), PaymentState.SUBMITED, "S", "成功");
    }

    @Test
    void j12InsTeleTransferPays() throws Exception {
        Run r = run(sample("ins-tele-transfer"), "InsTeleTransferREQ");
        // The payer region comes from the three-letter code HKG and the payee region from the
        // country name; both are sent as two-letter codes.
        assertEquals("HK", r.req.getChildText("DebitRegion"), "found by code HKG");
        assertEquals("GB", r.req.getChildText("BeneRegion"), "found by name");
        assertEquals("3200", r.req.getChildText("DebitAmt"));
        assertEquals(List.of("1 Riverside Walk London SE1 9PP"), lines(r.req, "BeneAddr"));
        assertEquals("NWBKGB2L", r.req.getChildText("BeneBankCode"));
        assertEquals("InsTeleTransfer", r.payment.getBankRefID());
        assertState(r.parse(reply("ins-tele-transfer")), PaymentState.SUBMITED, "S", "成功");
    }

    @Test
    void insTeleTransferChargesAndCountryChecks() throws Exception {
        // Each row is the fee type, the expected ChargesOption and the expected ChargeAcctNo. BEN
        // (02) leaves the charge account empty. OUR (01) and SHA (03) use the payer account.
        String[][] fees = {{"02", "BEN", ""}, {"01", "OUR", "012-875-0-012345-6"}, {"03", "SHA", "012-875-0-012345-6"}};
        for (String[] fee : fees) {
            JSONObject in = sample("ins-tele-transfer");
            payment(in).put("payerFeeType", fee[0]);
            Element req = run(in, "InsTeleTransferREQ").req;
            assertEquals(fee[1], req.getChildText("ChargesOption"), fee[0]);
            assertEquals(fee[2], req.getChildText("ChargeAcctNo"), fee[0]);
        }
        // missing payer country, unknown payee country: service exception with the message,
        // and the bank reference is already set
        String[][] bad = {{"accCountry", null, "付款方账户国家地区必填。"},
                {"incomeCountry", "Atlantis", "收款方国家地区(incomeCountry)必填。"}};
        for (String[] b : bad) {
            JSONObject in = sample("ins-tele-transfer");
            payment(in).put(b[0], b[1]);
            HostExample.begin(in);
            List<PaymentInfo> payments = HostExample.payments(in);
            IPay pay = HostExample.route(payments, true);
            BankPayRequest request = new BankPayRequest(HostExample.acnt(in), payments);
            // The exception comes from pack itself, with the exact localized message. The next
            // check shows that the bank reference was set before the country check failed.
            EBServiceException e = assertThrows(EBServiceException.class, () -> pay.pack(request));
            assertEquals(b[2], e.getMessage());
            assertEquals("InsTeleTransfer", payments.get(0).getBankRefID());
        }
        // the login ticket was released after the failures: a new pack (another thread) gets it
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> run(sample("ins-tele-transfer"), "InsTeleTransferREQ"));
    }

    /**
     * Head branches of parsePay. F and R give FAIL, and P and U give UNKNOWN, each with the error
     * code as bank status and the error description as message. With S, the reply element must
     * match the packed job: InsFPSRLY after an InsTransfer pack gives UNKNOWN with an empty
     * status.
     */
    @Test
    void parsePayHeadAndReplyBranches() throws Exception {
        Run r = run(sample("ins-transfer"), "InsTransferREQ");
        String head = "<BOCHKE2B><Head><TxStatus>%s</TxStatus><ErrorCode>E100</ErrorCode>"
                + "<ErrorDesc>Invalid account</ErrorDesc></Head>%s</BOCHKE2B>";
        assertState(r.parse(String.format(head, "F", "")), PaymentState.FAIL, "E100", "Invalid account");
        assertState(r.parse(String.format(head, "R", "")), PaymentState.FAIL, "E100", "Invalid account");
        assertState(r.parse(String.format(head, "P", "")), PaymentState.UNKNOWN, "E100", "Invalid account");
        assertState(r.parse(String.format(head, "U", "")), PaymentState.UNKNOWN, "E100", "Invalid account");
        PaymentInfo p = r.parse(String.format(head, "S", "<Tx><InsFPSRLY/></Tx>"));
        assertEquals(PaymentState.UNKNOWN, p.getState(), "reply of another name is absent");
        assertEquals("", p.getBankStatus());
        assertState(r.parse(String.format(head, "S", "<Tx><InsTransferRLY/></Tx>")), PaymentState.SUBMITED, "S", "成功");
    }

    /**
     * The query class comes from the routed pay's defaultQueryClass and is made through its
     * no-argument constructor. Its request names the job type and the package id taken from the
     * sample.
     */
    static PaymentInfo query(String reply) throws Exception {
        JSONObject in = sample("ins-query");
        HostExample.begin(in);
        List<PaymentInfo> payments = HostExample.payments(in);
        IQueryPay query = HostExample.route(payments, false).defaultQueryClass().getDeclaredConstructor().newInstance();
        assertInstanceOf(InsTransferEnquiry.class, query);
        BankPayRequest request = new BankPayRequest(HostExample.acnt(in), payments);
        Element req = JDomUtils.string2Root(query.pack(request), "UTF-8").getChild("Tx").getChild("InsTransEnquiryREQ");
        assertEquals("InsTransfer", req.getChildText("TransType"));
        assertEquals("PK120000001", req.getChildText("EnqPackageId"));
        return query.parse(request, reply).getPaymentInfos().get(0);
    }

    @Test
    void j13InsTransferEnquiryCompleted() throws Exception {
        // Completed maps to SUCCESS with an empty message.
        assertState(query(reply("ins-query")), PaymentState.SUCCESS, "Completed", "");
    }

    /**
     * Each row holds the bank TxStatus, RejectReason, expected state, bank status and bank
     * message. The message rule differs by status. Rejected and Pending Check use the reason when
     * there is one, else the status. Processing gets a fixed text. Rejected-Pending AutoRetry
     * shows its status even with reason x.
     */
    @Test
    void insTransferEnquiryTxStatusTable() throws Exception {
        String rly = "<BOCHKE2B><Head><TxStatus>S</TxStatus><ErrorCode/><ErrorDesc/></Head><Tx><InsTransEnquiryRLY>"
                + "<InsTransfer><TxStatus>%s</TxStatus><RejectReason>%s</RejectReason></InsTransfer>"
                + "</InsTransEnquiryRLY></Tx></BOCHKE2B>";
        String[][] cases = {
                {"Rejected", "Insufficient funds", "FAIL", "Rejected", "Insufficient funds"},
                {"Rejected", "", "FAIL", "Rejected", "Rejected"},
                {"Pending 1st Authorisation", "", "SUBMITED", "Pending 1st Authorisation", ""},
                {"Rejected-Pending AutoRetry", "x", "SUBMITED", "Rejected-Pending AutoRetry", "Rejected-Pending AutoRetry"},
                {"Processing", "", "SUBMITED", "Processing", "Awaiting for Customer's Instruction"},
                {"Draft", "", "UNKNOWN", "Draft", "Draft"},
                {"Pending Check", "Held", "UNKNOWN", "Pending Check", "Held"},
                {"On Hold", "", "UNKNOWN", "On Hold", "On Hold"}};
        for (String[] c : cases) {
            PaymentInfo p = query(String.format(rly, c[0], c[1]));
            // PaymentState.valueOf throws IllegalArgumentException for a misspelt state name, so a
            // typo in the table shows as an error, not a failed assertion.
            assertState(p, PaymentState.valueOf(c[2]), c[3], c[4]);
        }
        // A failed enquiry head gives UNKNOWN, not FAIL as a failed pay head does, with the error
        // code and description kept.
        PaymentInfo p = query("<BOCHKE2B><Head><TxStatus>F</TxStatus><ErrorCode>E200</ErrorCode>"
                + "<ErrorDesc>Package not found</ErrorDesc></Head></BOCHKE2B>");
        assertState(p, PaymentState.UNKNOWN, "E200", "Package not found");
    }
}
