/*
 * Tests the TransferREQ pay jobs J4-J8 (BOCRemitPlus, faster payment, local bank, internal and
 * tele transfer) the way the host runs them: route, pack, parse. Then the rules they rest on: the
 * Head and record branches of BOCHK_DC_Parser.overseaParsePay and LocalBankTransPayImpl.parse,
 * the R1/R2/R3 different-currency rewrite and the checks of FastPayImpl.pack.
 */
package kd.ebg.aqap.banks.bochk.dc;

import static kd.ebg.aqap.banks.bochk.dc.InsJobsTest.assertState;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import example.HostExample;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.entity.biz.status.PaymentState;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.exception.EBServiceException;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;

class PayJobsTest {
    /**
     * Status text expected for a payment that an S-headed reply never names by CustRef:
     * overseaParsePayHeadBranches checks that such a payment stays UNKNOWN with an empty code and
     * this text.
     */
    static final String UNSEEN = "银行未返回该笔交易状态，请稍后进行付款状态同步操作。";

    /** The sample's input with its payments replaced by the given ones (when any); the context is begun. */
    static JSONObject input(String sample, JSONObject... payments) throws Exception {
        // Paths.get with a relative path resolves against the working directory, so the tests find
        // example/samples only when run from the directory that holds it.
        JSONObject input = JSON.parseObject(Files.readString(Paths.get("example/samples", sample + ".json")));
        // With no payments given, the sample keeps its own list, which
        // onlyHeadFWithSP0400FailsTheBatch relies on; otherwise the given payments replace the
        // whole list in argument order, and send and parse later index by that order.
        if (payments.length > 0) {
            input.put("payments", new JSONArray(List.of((Object[]) payments)));
        }
        // Called only after the payments are swapped in, so begin receives the final input.
        HostExample.begin(input);
        return input;
    }

    /**
     * Builds an HKD payment of 100 from fixed payer and payee accounts, with the fee charged to
     * the payer account; id becomes bankDetailSeqId, which send later checks as each record's
     * CustRef. more is a flat list of key and value pairs that overwrite or add fields, e.g.
     * ("payCurrency", "USD") turns payCurrency into USD, so it must hold an even count.
     */
    static JSONObject payment(String id, String useCN, Object... more) {
        JSONObject p = JSON.parseObject("{\"bankVersionID\":\"BOCHK_DC\",\"accNo\":\"012-875-0-012345-6\",\"currency\":\"HKD\","
                + "\"payCurrency\":\"HKD\",\"amount\":100,\"actualAmount\":100,\"incomeAccNo\":\"012345678901\","
                + "\"incomeAccName\":\"Payee Ltd\",\"payerFeeType\":\"01\",\"payerFeeAccNo\":\"012-875-0-012345-6\","
                + "\"payerFeeCurrency\":\"HKD\",\"sameBank\":false}");
        p.put("bankDetailSeqId", id);
        p.put("useCN", useCN);
        for (int i = 0; i < more.length; i += 2) {
            p.put((String) more[i], more[i + 1]);
        }
        return p;
    }

    /** One host round: the request's record elements, and parse of a reply on the same payments. */
    record Sent(IPay pay, BankPayRequest request, List<Element> records) {
        List<PaymentInfo> parse(String reply) {
            return pay.parse(request, reply).getPaymentInfos();
        }
    }

    /**
     * Does what the host does for one batch without a network: read the payments, route them to a
     * pay class, pack, and read the XML back with JDOM. It checks the envelope: PackageId comes
     * from the first payment, noOfRecord equals the payment count, and record i carries payment
     * i's bankDetailSeqId as CustRef, so records stay in payment order.
     */
    static Sent send(JSONObject input) throws Exception {
        List<PaymentInfo> payments = HostExample.payments(input);
        IPay pay = HostExample.route(payments, true);
        BankPayRequest request = new BankPayRequest(HostExample.acnt(input), payments);
        Element root = new SAXBuilder().build(new StringReader(pay.pack(request))).getRootElement();
        assertEquals(payments.get(0).getPackageId(), root.getChild("Head").getChildText("PackageId"));
        Element requests = root.getChild("Tx").getChild("TransferREQ").getChild("Requests");
        assertEquals(Integer.toString(payments.size()), requests.getAttributeValue("noOfRecord"));
        // Each Record wraps one element named after the transfer type, such as BOCRemitPlus or
        // LocalBankTrans; only that inner element is kept, so tests can check its name and fields.
        List<Element> records = requests.getChildren("Record").stream().map(r -> r.getChildren().get(0)).toList();
        for (int i = 0; i < records.size(); i++) {
            assertEquals(payments.get(i).getBankDetailSeqId(), records.get(i).getChildText("CustRef"));
        }
        return new Sent(pay, request, records);
    }

    /** A TransferRLY reply; each record is the inner XML of its element named trans. */
    static String reply(String head, String code, String desc, String trans, String... records) {
        StringBuilder s = new StringBuilder("<BOCHKE2B><Head><TxStatus>" + head + "</TxStatus><ErrorCode>" + code
                + "</ErrorCode><ErrorDesc>" + desc + "</ErrorDesc></Head>");
        // With no records the Tx part is left out altogether, giving a reply that has only a Head.
        if (records.length > 0) {
            s.append("<Tx><TransferRLY><Requests>");
            for (String r : records) {
                s.append("<Record><").append(trans).append('>').append(r).append("</").append(trans).append("></Record>");
            }
            s.append("</Requests></TransferRLY></Tx>");
        }
        return s.append("</BOCHKE2B>").toString();
    }

    /**
     * Values are joined in raw, without escaping, so they must not hold XML markup characters;
     * callers may append more sibling fields, as j6 does with DebitAmt.
     */
    static String rec(String custRef, String status, String code, String desc) {
        return "<CustRef>" + custRef + "</CustRef><RecordStatus>" + status + "</RecordStatus><RecordErrorCode>" + code
                + "</RecordErrorCode><RecordErrorDesc>" + desc + "</RecordErrorDesc>";
    }

    @Test
    void j4OverseaRemit() throws Exception {
        // Shared overrides for both payments: an overseas pay whose USD currency and amount go out
        // unchanged as RemitCur and RemitAmt.
        Object[] remit = {"subBizType", "overseaPay", "payCurrency", "USD", "payeeBankCode", "BKCHCNBJ"};
        Sent sent = send(input("oversea-remit", payment("OSR1", "BOCRemitPlus", remit), payment("OSR2", "BOCRemitPlus", remit)));
        Element r = sent.records.get(0);
        assertEquals("BOCRemitPlus", r.getName());
        assertEquals("USD", r.getChildText("RemitCur"));
        // RemitAmt keeps the plain amount 100, while the LocalBankTrans, InternalTrans and
        // TeleTransfer records format DebitAmt as 100.00.
        assertEquals("100", r.getChildText("RemitAmt"));
        assertEquals("BKCHCNBJ", r.getChildText("BeneBankerCode"));
        List<PaymentInfo> out = sent.parse(reply("S", "", "", "BOCRemitPlus",
                rec("OSR1", "S", "", ""), rec("OSR2", "F", "RC1", "Account closed")));
        // Under an S head, a record S becomes SUBMITED with code S and the processing text, and a
        // record F becomes UNKNOWN, not FAIL, keeping the record's own code and description.
        assertState(out.get(0), PaymentState.SUBMITED, "S", "银行处理中");
        assertState(out.get(1), PaymentState.UNKNOWN, "RC1", "Account closed");
    }

    @Test
    void j5FasterPayment() throws Exception {
        // The second payment's lower-case fasterpayment still lands in the same FasterPayment
        // batch, since send checks that noOfRecord is 2.
        Sent sent = send(input("faster-payment", payment("F1", "FasterPayment"), payment("F2", "fasterpayment")));
        assertEquals("FasterPayment", sent.records.get(0).getName());
        assertEquals("100", sent.records.get(1).getChildText("DebitAmt"));
        assertEquals("HKD", sent.records.get(1).getChildText("PaymentCur"));
        List<PaymentInfo> out = sent.parse(reply("F", "E01", "Batch rejected", "FasterPayment",
                rec("F1", "F", "", "Invalid proxy"), rec("F2", "F", "", "Over limit")));
        // Head F with record F gives FAIL with code F, and the description is the head's
        // ErrorDesc, then "-F" and a full-width colon, then the record's description; the head's
        // E01 is dropped.
        assertState(out.get(0), PaymentState.FAIL, "F", "Batch rejected-F：Invalid proxy");
        assertState(out.get(1), PaymentState.FAIL, "F", "Batch rejected-F：Over limit");
    }

    @Test
    void j6LocalBankTrans() throws Exception {
        // incomeCnaps 004 goes out as BeneBankCode; L2 has none.
        Sent sent = send(input("local-bank-trans", payment("L1", "", "incomeCnaps", "004"), payment("L2", "")));
        assertEquals("LocalBankTrans", sent.records.get(0).getName());
        assertEquals("100.00", sent.records.get(0).getChildText("DebitAmt"));
        assertEquals("004", sent.records.get(0).getChildText("BeneBankCode"));
        // records come back in another order: CustRef finds each payment
        List<PaymentInfo> out = sent.parse(reply("S", "", "", "LocalBankTrans",
                rec("L2", "F", "RC2", "Invalid account"), rec("L1", "S", "", "") + "<DebitAmt>99.50</DebitAmt>"));
        // For LocalBankTrans a record S gives SUBMITED with an empty code and text, unlike the
        // oversea parser, and the record's DebitAmt replaces the payment amount, 99.50 instead of
        // 100.
        assertState(out.get(0), PaymentState.SUBMITED, "", "");
        assertEquals(new BigDecimal("99.50"), out.get(0).getAmount());
        assertState(out.get(1), PaymentState.FAIL, "RC2", "Invalid account");
    }

    @Test
    void j7InternalTrans() throws Exception {
        // Two payments reach InternalTrans: one with sameBank true and an empty useCN, one with
        // useCN InternalTrans on a salary payment; both pack the same fields, with charges borne
        // by A.
        Sent sent = send(input("internal-trans", payment("I1", "", "sameBank", true),
                payment("I2", "InternalTrans", "subBizType", "pay_for_salary")));
        for (Element r : sent.records) {
            assertEquals("InternalTrans", r.getName());
            assertEquals("100.00", r.getChildText("DebitAmt"));
            assertEquals("HKD", r.getChildText("DDebitCur"));
            assertEquals("A", r.getChild("ChargeFrom").getChild("ChargeFromAcct").getChildText("ChargeBorneBy"));
        }
        List<PaymentInfo> out = sent.parse(reply("S", "", "", "InternalTrans", rec("I1", "S", "", ""), rec("I2", "S", "", "")));
        assertState(out.get(1), PaymentState.SUBMITED, "S", "银行处理中");
    }

    @Test
    void j8TeleTransfer() throws Exception {
        String name = "Lion City Logistics and Warehousing Pte Ltd";
        Sent sent = send(input("tele-transfer", payment("T1", "TeleTransfer", "payeeBankCode", "HSBCSGSG",
                "incomeAccName", name, "incomeAddress", "10 Marina Blvd, Singapore")));
        Element r = sent.records.get(0);
        assertEquals("TeleTransfer", r.getName());
        assertEquals("100.00", r.getChildText("DebitAmt"));
        assertEquals("HSBCSGSG", r.getChildText("BeneBankCode"));
        // The 43-character payee name is split at character 35 into two Line elements, the second
        // being " Pte Ltd" with its leading space, and the address follows on a third line.
        assertEquals(List.of(name.substring(0, 35), name.substring(35), "10 Marina Blvd, Singapore"),
                r.getChild("BeneNameAddr").getChildren("Line").stream().map(Element::getText).toList());
        assertState(sent.parse(reply("S", "", "", "TeleTransfer", rec("T1", "S", "", ""))).get(0),
                PaymentState.SUBMITED, "S", "银行处理中");
    }

    @Test
    void overseaParsePayHeadBranches() throws Exception {
        Sent sent = send(input("faster-payment", payment("F1", "FasterPayment"), payment("F2", "FasterPayment")));
        // R fails every payment; a payment without a record keeps the Head's error
        List<PaymentInfo> r = sent.parse(reply("R", "E02", "Rejected", "FasterPayment", rec("F1", "R", "", "Bad acct")));
        // Head R joins the descriptions the same way as head F: ErrorDesc, "-R", a full-width
        // colon, then the record's description.
        assertState(r.get(0), PaymentState.FAIL, "R", "Rejected-R：Bad acct");
        assertState(r.get(1), PaymentState.FAIL, "E02", "Rejected");
        // any other non-S head: UNKNOWN with the Head's error
        List<PaymentInfo> p = sent.parse(reply("P", "E03", "Pending", "FasterPayment"));
        // With no records at all, each payment takes the Head's ErrorCode and ErrorDesc.
        assertState(p.get(1), PaymentState.UNKNOWN, "E03", "Pending");
        // S: a payment with no record keeps the UNKNOWN default
        List<PaymentInfo> s = sent.parse(reply("S", "", "", "FasterPayment", rec("F1", "S", "", "")));
        assertState(s.get(0), PaymentState.SUBMITED, "S", "银行处理中");
        assertState(s.get(1), PaymentState.UNKNOWN, "", UNSEEN);
    }

    @Test
    void localBankTransParseBranches() throws Exception {
        Sent sent = send(input("local-bank-trans", payment("L1", "")));
        // a record status other than S and F
        assertState(sent.parse(reply("S", "", "", "LocalBankTrans", rec("L1", "P", "RC7", "Queued"))).get(0),
                PaymentState.UNKNOWN, "RC7", "Queued");
        // head F: a record without a description takes the head's
        assertState(sent.parse(reply("F", "E09", "Bad batch", "LocalBankTrans", rec("L1", "F", "", ""))).get(0),
                PaymentState.FAIL, "F", "F-Bad batch");
        // a reply that cannot be read
        PaymentInfo broken = sent.parse("not xml").get(0);
        // An unreadable reply does not throw; the payment comes back UNKNOWN with the parser's
        // error status text.
        assertEquals(PaymentState.UNKNOWN, broken.getState());
        assertEquals("解析付款报文过程中出现异常。", broken.getBankStatus());
    }

    @Test
    void diffCurrencyRulesR1R2R3() throws Exception {
        // The payer is debited in exchangeCurrency USD while the payee receives payCurrency EUR at
        // actualAmount 12.8. LocalBankTrans (R1) and TeleTransfer (R3) put USD in their debit
        // currency field, EUR as PaymentCur and 12.8 as EquvAmt, and leave DebitAmt empty;
        // BOCRemitPlus (R2) sends EUR and 12.8 as RemitCur and RemitAmt.
        Object[] diff = {"diffCurrency", true, "exchangeCurrency", "USD", "actualAmount", 12.8, "payCurrency", "EUR"};
        Element r1 = send(input("local-bank-trans", payment("D1", "", diff))).records.get(0);
        // subBizType is added after the diff pairs, so the payment routes as an overseas
        // remittance.
        Element r2 = send(input("oversea-remit", payment("D2", "BOCRemitPlus", diff).fluentPut("subBizType", "overseaPay")))
                .records.get(0);
        Element r3 = send(input("tele-transfer", payment("D3", "TeleTransfer", diff))).records.get(0);
        assertEquals("USD", r1.getChildText("DDebitCur"));
        assertEquals("USD", r2.getChildText("DDebitCur"));
        assertEquals("EUR", r2.getChildText("RemitCur"));
        assertEquals("12.8", r2.getChildText("RemitAmt"));
        assertEquals("USD", r3.getChildText("DebitCur"));
        for (Element r : List.of(r1, r3)) {
            assertEquals("EUR", r.getChildText("PaymentCur"));
            assertEquals("12.8", r.getChildText("EquvAmt"));
            assertEquals("", r.getChildText("DebitAmt"));
        }
    }

    @Test
    void fastPayPackRules() throws Exception {
        // one payment in another currency rejects the batch (and gives the login access back)
        JSONObject usd = input("faster-payment", payment("F1", "FasterPayment"), payment("F2", "FasterPayment", "payCurrency", "USD"));
        // One USD payment among HKD ones makes the whole round throw, so no XML is checked for
        // that batch.
        assertThrows(EBServiceException.class, () -> send(usd));
        List<Element> r = send(input("faster-payment", payment("F3", "FasterPayment", "payeeBankCode", "012"),
                payment("F4", "FasterPayment", "payeeBankCode", "024", "payCurrency", "CNY"))).records;
        assertEquals("012", r.get(0).getChildText("BeneBankCode"));
        // BeneBankCode 012 equals the first three digits of incomeAccNo 012345678901, and
        // BeneAcctNo drops them, giving 345678901; with 024 the number stays whole. The CNY
        // payment passes, so the USD rejection is not a plain non-HKD rule.
        assertEquals("345678901", r.get(0).getChildText("BeneAcctNo"));
        assertEquals("012345678901", r.get(1).getChildText("BeneAcctNo"));
    }
}
