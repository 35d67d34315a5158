/*
 * Example start of the plug-in: it does the bank-gateway host's part and no more. It reads a JSON
 * input file (bank parameters, charset, customer, bank login and version, login configs, and
 * payments or a detail request) and a file with the bank's reply XML, which takes the place of the
 * bank's server. Modes: pay (route, package id, match, pack, parse), query (the pay class's
 * default query class on stored payments) and detail (DetailImpl pack and parse).
 */
package example;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.alibaba.fastjson2.JSONReader;

import kd.ebg.aqap.banks.bochk.dc.services.BOCHK_DC_BankBatchSeqIdCreator;
import kd.ebg.aqap.banks.bochk.dc.services.detail.DetailImpl;
import kd.ebg.aqap.banks.bochk.dc.services.payment.PretreatmentImpl;
import kd.ebg.aqap.business.detail.bank.BankDetailRequest;
import kd.ebg.aqap.business.payment.atomic.IPay;
import kd.ebg.aqap.business.payment.atomic.IQueryPay;
import kd.ebg.aqap.business.payment.bank.BankPayRequest;
import kd.ebg.aqap.common.model.DetailInfo;
import kd.ebg.aqap.common.model.PaymentInfo;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.context.RequestContextUtils;
import kd.ebg.egf.common.framework.communication.ConnectionFactory;
import kd.ebg.egf.common.framework.service.BankLoginConfigService;
import kd.ebg.egf.common.model.bank.BankAcnt;
import kd.ebg.egf.common.model.bank.login.BankLoginConfigKey;

/**
 * All methods are static and share the request context that begin fills, so begin must run before
 * the reply is decoded and before any plug-in call reads bank parameters, charset or login
 * configs.
 */
public class HostExample {
    public static void main(String[] args) throws Exception {
        // A wrong argument count and an unknown mode both end the process with status 2. The mode
        // itself is checked only after both files are read.
        if (args.length != 3) {
            System.err.println("usage: HostExample pay|query|detail <input.json> <reply.xml>");
            System.exit(2);
        }
        // The input file is always decoded as UTF-8, whatever charset it sets for the bank
        // messages.
        JSONObject input = JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[1])), "UTF-8"));
        begin(input);
        // The reply is read only after begin, so it is decoded with the charset that begin passed
        // to RequestContextUtils from the input's "charset" field.
        String reply = new String(Files.readAllBytes(Paths.get(args[2])), RequestContextUtils.getCharset());
        PrintStream out = System.out;
        if ("pay".equals(args[0])) {
            List<PaymentInfo> payments = payments(input);
            // New package ids are given here, before pack, because pack heads its request with the
            // first payment's package id.
            IPay pay = route(payments, true);
            BankPayRequest request = new BankPayRequest(acnt(input), payments);
            // The packed request is printed with the URI and Content-Type it would be sent with,
            // but it is never sent. parse then reads the reply file against the same request, so
            // the printed states are those set on the same PaymentInfo objects.
            print(out, pay.getConnectionFactory(), pay.pack(request));
            printStates(out, pay.parse(request, reply).getPaymentInfos());
        } else if ("query".equals(args[0])) {
            List<PaymentInfo> payments = payments(input);
            // Routing without new package ids keeps the stored ones. The query class is built
            // through its no-argument constructor; InternalTransPayImpl, for example, yields
            // LocalBankTransQueryPayImpl.
            IQueryPay query = route(payments, false).defaultQueryClass().getDeclaredConstructor().newInstance();
            BankPayRequest request = new BankPayRequest(acnt(input), payments);
            print(out, query.getConnectionFactory(), query.pack(request));
            printStates(out, query.parse(request, reply).getPaymentInfos());
        } else if ("detail".equals(args[0])) {
            DetailImpl detail = new DetailImpl();
            // Detail mode does no routing: DetailImpl is used directly, and the request comes from
            // the "detailRequest" object.
            BankDetailRequest request = read(input.getJSONObject("detailRequest"), BankDetailRequest.class);
            print(out, detail.getConnectionFactory(), detail.pack(request));
            for (DetailInfo info : detail.parse(request, reply).getDetails()) {
                out.println(info.getTransDate() + " debit=" + info.getDebitAmount() + " credit=" + info.getCreditAmount()
                        + " explanation=" + info.getExplanation() + " receiptNo=" + info.getReceiptNo());
            }
        } else {
            // This branch is reached only after the input file has been parsed and begin has run,
            // so a bad input path fails before an unknown mode is reported.
            System.err.println("unknown mode: " + args[0]);
            System.exit(2);
        }
    }

    /** Fills the request context as the host does before it calls the plug-in. */
    public static void begin(JSONObject input) {
        EBContext context = EBContext.getContext();
        context.setCustomID(input.getString("customID"));
        context.setBankLoginID(input.getString("bankLoginID"));
        context.setBankVersionID(input.getString("bankVersionID"));
        // The bank parameters are read as a raw Map, so its values are expected to be strings.
        Map<String, String> parameters = read(input.getJSONObject("bankParameters"), Map.class);
        RequestContextUtils.begin(parameters, input.getString("charset"));
        JSONObject configs = input.getJSONObject("loginConfigs");
        if (configs != null) {
            for (String id : configs.keySet()) {
                BankLoginConfigKey key = new BankLoginConfigKey();
                key.setCustomID(context.getCustomID());
                key.setBankLoginId(context.getBankLoginID());
                key.setBankVersionId(context.getBankVersionID());
                key.setBankConfigId(id);
                BankLoginConfigService.getInstance().setBankConfigValue(key, configs.getString(id));
            }
        }
    }

    public static BankAcnt acnt(JSONObject input) {
        return read(input.getJSONObject("acnt"), BankAcnt.class);
    }

    /**
     * The list keeps the input's order. An empty "payments" array gives an empty list, for which
     * route returns null.
     */
    public static List<PaymentInfo> payments(JSONObject input) {
        List<PaymentInfo> payments = new ArrayList<>();
        JSONArray array = input.getJSONArray("payments");
        for (int i = 0; i < array.size(); i++) {
            payments.add(read(array.getJSONObject(i), PaymentInfo.class));
        }
        return payments;
    }

    /**
     * Routes each payment through PretreatmentImpl, gives it a new package id when it is a new
     * payment, and creates the pay class that its implClassName names, which must match it. All
     * payments of one input go to one pay class.
     */
    public static IPay route(List<PaymentInfo> payments, boolean newPackageIds) throws Exception {
        IPay pay = null;
        for (PaymentInfo payment : payments) {
            // A new PretreatmentImpl for each payment fills in its implClassName. The null check
            // below fires when no route was found.
            new PretreatmentImpl().appendData(payment);
            if (payment.getImplClassName() == null) {
                throw new IllegalStateException("no pay class for payment " + payment.getBankDetailSeqId());
            }
            if (newPackageIds) {
                // Each payment asks a new BOCHK_DC_BankBatchSeqIdCreator for its own package id.
                payment.setPackageId(new BOCHK_DC_BankBatchSeqIdCreator().getBankBatchSeqID());
            }
            // The named class must have a no-argument constructor and implement IPay. Otherwise
            // the reflection or the cast throws.
            IPay candidate = (IPay) Class.forName(payment.getImplClassName()).getDeclaredConstructor().newInstance();
            if (!candidate.match(payment)) {
                throw new IllegalStateException(payment.getImplClassName() + " does not match payment " + payment.getBankDetailSeqId());
            }
            // Exact classes are compared, so a TeleTransferPayImpl payment and an
            // InternalTransPayImpl payment still conflict even though one class extends the other.
            if (pay != null && pay.getClass() != candidate.getClass()) {
                throw new IllegalStateException("the payments of one input must go to one pay class");
            }
            pay = candidate;
        }
        return pay;
    }

    /**
     * The object is written back to text and parsed into the type. FieldBased fills fields
     * directly rather than through setters.
     */
    private static <T> T read(JSONObject json, Class<T> type) {
        return JSON.parseObject(json.toJSONString(), type, JSONReader.Feature.FieldBased);
    }

    /**
     * The URI and Content-Type come from the factory that the pay, query or detail class set up
     * from its bank parameters and charset.
     */
    private static void print(PrintStream out, ConnectionFactory factory, String xml) {
        out.println("URI: " + factory.getUri());
        out.println("Content-Type: " + factory.getHttpHeader("Content-Type"));
        out.println(xml);
    }

    private static void printStates(PrintStream out, List<PaymentInfo> payments) {
        for (PaymentInfo payment : payments) {
            out.println(payment.getBankDetailSeqId() + " state=" + payment.getState() + " bankStatus="
                    + payment.getBankStatus() + " bankMsg=" + payment.getBankMsg());
        }
    }
}
