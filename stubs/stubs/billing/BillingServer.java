// Stand-in for the billing server, not the real one: a small local HTTP server for tests and the example.
package stubs.billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mpayments.android.util.Constants;
import mpayments.android.util.PaymentResponseModel;

/**
 * Stand-in for the billing server, not the real one. Tests and the example start it on a free port
 * of 127.0.0.1 in their own JVM and point {@code ApiRequest.baseUrlOverride} at {@link #baseUrl()}.
 * It routes on the path only (../shared/gaps/protocol.md is its spec) and answers from
 * {@code services.json} beside this file. It answers unpaid: a transaction's status stays
 * {@link Constants#STATUS_PENDING} until a test calls {@link #setStatus}; no request changes it
 * (only the stop transaction of a subscription a test ended with {@link #setSubscriptionActive}
 * starts FAILED).
 */
public final class BillingServer {

    /** One request as the stand-in received it: parameters from the query string and the form body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;

        Request(String method, String path, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params;
        }
    }

    /** A payment, subscribe or unsubscribe transaction and the instruction the stand-in gave for it. */
    private static final class Transaction {
        final String id;
        final String flow;
        final String action;
        final String shortCode;
        final String smsBody;
        final String pin;
        boolean instructed;
        String status = Constants.STATUS_PENDING;

        Transaction(String id, String flow, String action, String shortCode, String smsBody, String pin) {
            this.id = id;
            this.flow = flow;
            this.action = action;
            this.shortCode = shortCode;
            this.smsBody = smsBody;
            this.pin = pin;
        }
    }

    /** The data file names flows and intervals by these constant names. */
    private static final Map<String, String> CONSTANTS = Map.of(
            "FLOW_PREMIUM", Constants.FLOW_PREMIUM,
            "FLOW_SMS", Constants.FLOW_SMS,
            "FLOW_CONFIRMATION", Constants.FLOW_CONFIRMATION,
            "FLOW_MOBILE_NETWORK", Constants.FLOW_MOBILE_NETWORK,
            "FLOW_PIN", Constants.FLOW_PIN,
            "INTERVAL_DAILY", Constants.INTERVAL_DAILY,
            "INTERVAL_WEEKLY", Constants.INTERVAL_WEEKLY,
            "INTERVAL_MONTHLY", Constants.INTERVAL_MONTHLY,
            "INTERVAL_ANNUALLY", Constants.INTERVAL_ANNUALLY);

    private static final String DATA_FILE = "services.json";
    private static final String DATA_PATH = "stubs/stubs/billing/" + DATA_FILE;
    private static final String TX = "/api/payment/1_2/transaction";
    /** Ids are unique within the JVM, so ids a library stored in an earlier test never match. */
    private static final AtomicLong NEXT_ID = new AtomicLong(100001);

    private final HttpServer http;
    private final JSONObject services;
    private final JSONObject strings;
    private final Random random = new Random();
    private final Map<String, Transaction> transactions = new LinkedHashMap<>();
    private final Set<String> endedSubscriptions = new HashSet<>();
    private final List<Request> requests = new ArrayList<>();
    private String lastTransactionId;
    private int localizationRequests;

    private BillingServer(JSONObject data) throws IOException, JSONException {
        services = data.getJSONObject("services");
        JSONObject localized = data.optJSONObject("strings");
        strings = localized != null ? localized : new JSONObject();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the stand-in on a free port of 127.0.0.1 with the services of services.json. */
    public static BillingServer start() throws IOException {
        try {
            return new BillingServer(new JSONObject(readData()));
        } catch (JSONException e) {
            throw new IOException("Bad " + DATA_FILE + ": " + e.getMessage(), e);
        }
    }

    /** For example "http://127.0.0.1:40123": the value for ApiRequest.baseUrlOverride. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The id of the transaction created last (payment, subscribe or unsubscribe), or null. */
    public synchronized String lastTransactionId() {
        return lastTransactionId;
    }

    /** The ids of all transactions created so far, oldest first. */
    public synchronized List<String> transactionIds() {
        return new ArrayList<>(transactions.keySet());
    }

    /**
     * Sets what the status poll answers for a transaction: Constants.STATUS_PENDING, STATUS_COMPLETED,
     * STATUS_FAILED or STATUS_CANCELED. This is the only way a status moves.
     */
    public synchronized void setStatus(String transactionId, String status) {
        if (!Set.of(Constants.STATUS_PENDING, Constants.STATUS_COMPLETED, Constants.STATUS_FAILED,
                Constants.STATUS_CANCELED).contains(status)) {
            throw new IllegalArgumentException("Not a transaction status: " + status);
        }
        transaction(transactionId).status = status;
    }

    /** The PIN issued for a PIN-flow transaction, as the user would read it in the SMS; else null. */
    public synchronized String pinOf(String transactionId) {
        return transaction(transactionId).pin;
    }

    /**
     * Marks the subscription of an api key or uuid active (the default) or ended. Unsubscribing an
     * ended one gives the stop SMS, and its transaction's status is Constants.STATUS_FAILED.
     */
    public synchronized void setSubscriptionActive(String apiKeyOrUuid, boolean active) {
        if (active) {
            endedSubscriptions.remove(apiKeyOrUuid);
        } else {
            endedSubscriptions.add(apiKeyOrUuid);
        }
    }

    /** Every request received so far, oldest first. */
    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** How many localization downloads were requested (both localization paths). */
    public synchronized int localizationRequests() {
        return localizationRequests;
    }

    private Transaction transaction(String id) {
        Transaction t = transactions.get(id);
        if (t == null) {
            throw new IllegalArgumentException("No transaction " + id);
        }
        return t;
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            parseForm(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
            requests.add(new Request(method, path, params));
            route(exchange, method, path.length() > 1 && path.endsWith("/")
                    ? path.substring(0, path.length() - 1) : path, params);
        } catch (Exception e) {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange ex, String method, String p, Map<String, String> params)
            throws IOException, JSONException {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        String tail;
        if (get && p.equals("/api/payment/1_2/packages")) {
            json(ex, packages(params));
        } else if (post && p.equals(TX)) {
            json(ex, createTransaction(params));
        } else if (post && p.equals(TX + "/continue")) {
            boolean known = transactions.containsKey(params.get("transactionid"));
            json(ex, status(known ? Constants.CONFIRMATION_OK : Constants.STATUS_FAILED));
        } else if (get && (tail = tail(p, TX + "/")) != null) {
            json(ex, poll(tail));
        } else if (post && (tail = tail(p, TX + "/")) != null) {
            json(ex, pin(tail, params.get("pin")));
        } else if (post && (tail = tail(p, "/1/api/dmb/transaction/")) != null) {
            boolean confirmed = transactions.containsKey(tail) && "yes".equals(params.get("confirmed"));
            json(ex, status(confirmed ? Constants.STATUS_SUCCESS : Constants.STATUS_FAILED));
        } else if (get && (tail = tail(p, "/1/api/android/subscription/")) != null) {
            json(ex, intervals(tail, params));
        } else if (post && p.equals("/1/api/android/subscribe")) {
            json(ex, subscribe(params));
        } else if (post && p.equals("/1/api/android/unsubscribe")) {
            json(ex, unsubscribe(params));
        } else if (get && p.startsWith("/localization/getall/") && p.endsWith("/ANDROID")
                && (tail = tail(p.substring(0, p.length() - "/ANDROID".length()), "/localization/getall/")) != null) {
            localization(ex, tail);
        } else if (get && (tail = tail(p, "/1/api/android/localization/")) != null) {
            localization(ex, tail);
        } else if (get && (tail = tail(p, "/confirm/")) != null && transactions.containsKey(tail)) {
            ex.getResponseHeaders().set("Location", baseUrl() + "/confirmed/" + tail);
            reply(ex, 302, "text/plain", "");
        } else if (get && (tail = tail(p, "/confirmed/")) != null && transactions.containsKey(tail)) {
            reply(ex, 200, "text/plain", "confirmed");
        } else {
            reply(ex, 404, "text/plain", "Not found: " + method + " " + p);
        }
    }

    // ---- Endpoints ----

    /** The price options of a service for the SIM's country and operator. */
    private JSONObject packages(Map<String, String> params) throws JSONException {
        String mccmnc = params.get("mccmnc");
        String mcc = mccmnc != null && mccmnc.length() > 3 ? mccmnc.substring(0, 3) : mccmnc;
        String mnc = mccmnc != null && mccmnc.length() > 3 ? mccmnc.substring(3) : null;
        JSONObject service = service(params.get("apikey"));
        JSONObject[] where = new JSONObject[2];
        String status = check(service, mcc, mnc, params.get("country"), where);
        if (status != null) {
            return status(status);
        }
        JSONObject answer = about(service, Constants.STATUS_PACKAGES_OK);
        JSONArray list = new JSONArray();
        JSONArray options = service.getJSONArray("packages");
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            JSONObject out = new JSONObject();
            for (String key : new String[] {"id", "amount", "price", "type", "billingType", "shortCode", "keyword"}) {
                out.putOpt(key, option.opt(key));
            }
            out.put("currency", service.getString("currency"));
            out.putOpt("currencySign", service.opt("currencySign"));
            out.put("country", where[0].getString("country"));
            if (where[1] != null) {
                out.put("operatorCode", where[1].getString("operatorCode"));
                out.put("operatorName", where[1].getString("operatorName"));
            }
            list.put(out);
        }
        return answer.put("packages", list);
    }

    /** Payment init: a new transaction for the price option named by priceid or price. */
    private JSONObject createTransaction(Map<String, String> params) throws JSONException {
        JSONObject service = service(params.get("apikey"));
        JSONArray options = service != null && service.optBoolean("enabled", true)
                ? service.getJSONArray("packages") : new JSONArray();
        String priceId = params.get("priceid");
        String price = params.get("price");
        if (priceId == null && price == null) {
            return status(PaymentResponseModel.RESULT_PRICE_NOT_SET);
        }
        double amount;
        try {
            amount = priceId == null ? Double.parseDouble(price) : 0;
        } catch (NumberFormatException e) {
            return status(PaymentResponseModel.RESULT_WRONG_PRICE_FORMAT);
        }
        JSONObject option = null;
        for (int i = 0; i < options.length() && option == null; i++) {
            JSONObject o = options.getJSONObject(i);
            boolean match = priceId != null ? priceId.equals(String.valueOf(o.get("id")))
                    : Double.compare(amount, o.getDouble("price")) == 0;
            option = match ? o : null;
        }
        if (option == null) {
            return status(PaymentResponseModel.RESULT_PRICEID_NOT_FOUND);
        }
        if (option.optBoolean("msisdnRequired") && params.get("msisdn") == null) {
            return status(PaymentResponseModel.RESULT_INTERNATIONAL_MSISDN_REQUERED);
        }
        if (params.get("msisdn") != null && params.get("msisdn").length() < 8) {
            // Calling code and subscriber number together are too short for a mobile number.
            return status(PaymentResponseModel.RESULT_INVALID_MSISDN);
        }
        String flow = constant(option.getString("flow"));
        String pin = Constants.FLOW_PIN.equals(flow) ? String.format("%04d", random.nextInt(10000)) : null;
        String smsBody = option.getString("smsBody").replace("{pin}", pin == null ? "" : pin);
        Transaction t = newTransaction(flow, option.getString("action"), option.getString("shortCode"), smsBody, pin);
        return status(PaymentResponseModel.RESULT_SUCCESS).put("transactionid", t.id);
    }

    /** The first GET answers the instruction, every later one the status. */
    private JSONObject poll(String id) throws JSONException {
        Transaction t = transactions.get(id);
        if (t == null) {
            return status(Constants.STATUS_FAILED).put("transactionId", id).put("message", "Unknown transaction");
        }
        if (t.instructed) {
            return status(t.status).put("transactionId", id);
        }
        t.instructed = true;
        return instruction(t, Constants.STATUS_OK)
                .put("action", t.action)
                .put("sessionStatus", Constants.STATUS_INITIALIZED);
    }

    /** The PIN the user typed, compared with the one issued. It does not change the status. */
    private JSONObject pin(String id, String pin) throws JSONException {
        Transaction t = transactions.get(id);
        if (t != null && t.pin != null && t.pin.equals(pin)) {
            return status(Constants.STATUS_TRANSACTION_SUCCESS).put("transactionid", id);
        }
        return status(Constants.STATUS_FAILED).put("transactionid", id)
                .put("errorMessage", t == null ? "Unknown transaction" : "Wrong PIN");
    }

    /** The subscription intervals of a service, by api key or uuid. */
    private JSONObject intervals(String keyOrUuid, Map<String, String> params) throws JSONException {
        JSONObject service = service(keyOrUuid);
        if (service != null && !service.has("subscription")) {
            service = null;
        }
        JSONObject[] where = new JSONObject[2];
        String status = check(service, params.get("mcc"), params.get("mnc"), null, where);
        if (status != null) {
            return status(status);
        }
        JSONObject subscription = service.getJSONObject("subscription");
        JSONArray list = new JSONArray();
        JSONArray intervals = subscription.getJSONArray("intervals");
        for (int i = 0; i < intervals.length(); i++) {
            JSONObject interval = intervals.getJSONObject(i);
            list.put(new JSONObject()
                    .put("id", interval.getInt("id"))
                    .put("interval", constant(interval.getString("interval")))
                    .put("price", interval.getDouble("price")));
        }
        return about(service, Constants.STATUS_SUBSCRIPTION_OK)
                .put("currency", service.getString("currency"))
                .put("intervals", list);
    }

    /** Subscribe: a new transaction and the SMS that starts the subscription. */
    private JSONObject subscribe(Map<String, String> params) throws JSONException {
        JSONObject service = service(params.get("apikey"));
        JSONObject subscription = service != null && service.optBoolean("enabled", true)
                ? service.optJSONObject("subscription") : null;
        boolean known = false;
        JSONArray intervals = subscription != null ? subscription.getJSONArray("intervals") : new JSONArray();
        for (int i = 0; i < intervals.length(); i++) {
            known |= String.valueOf(intervals.getJSONObject(i).get("id")).equals(params.get("package"));
        }
        if (!known) {
            return status(Constants.STATUS_FAILED).put("message", "Unknown service or interval");
        }
        return smsInstruction(subscription, subscription.getString("subscribeSms"));
    }

    /**
     * Unsubscribe: the stop SMS, FAILED for an unknown service. For an ended subscription the
     * stop transaction has nothing to end, so its status poll answers FAILED.
     */
    private JSONObject unsubscribe(Map<String, String> params) throws JSONException {
        String apiKey = params.get("apikey");
        JSONObject service = service(apiKey);
        JSONObject subscription = service != null ? service.optJSONObject("subscription") : null;
        if (subscription == null) {
            return status(Constants.STATUS_FAILED).put("message", "No subscription service");
        }
        JSONObject answer = smsInstruction(subscription, subscription.getString("unsubscribeSms"));
        if (endedSubscriptions.contains(apiKey) || endedSubscriptions.contains(params.get("uuid"))) {
            transactions.get(lastTransactionId).status = Constants.STATUS_FAILED;
        }
        return answer;
    }

    /** The strings of a country as a flat object, or 204 where the data file has none. */
    private void localization(HttpExchange ex, String country) throws IOException, JSONException {
        localizationRequests++;
        for (Iterator<String> keys = strings.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equalsIgnoreCase(country)) {
                json(ex, strings.getJSONObject(key));
                return;
            }
        }
        ex.sendResponseHeaders(204, -1);
    }

    // ---- Helpers ----

    private JSONObject smsInstruction(JSONObject subscription, String smsBody) throws JSONException {
        Transaction t = newTransaction(constant(subscription.getString("flow")), null,
                subscription.getString("shortCode"), smsBody, null);
        t.instructed = true;
        return instruction(t, Constants.STATUS_COMPLETED);
    }

    private JSONObject instruction(Transaction t, String status) throws JSONException {
        return status(status)
                .put("transactionId", t.id)
                .put("flow", t.flow)
                .put("shortCode", t.shortCode)
                .put("smsBody", t.smsBody)
                .put("message", t.smsBody);
    }

    private Transaction newTransaction(String flow, String action, String shortCode, String smsBody, String pin) {
        Transaction t = new Transaction(String.valueOf(NEXT_ID.getAndIncrement()), flow, action, shortCode, smsBody, pin);
        transactions.put(t.id, t);
        lastTransactionId = t.id;
        return t;
    }

    /** The service of an api key, or the one whose uuid it is; null if none. */
    private JSONObject service(String keyOrUuid) throws JSONException {
        if (keyOrUuid == null) {
            return null;
        }
        if (services.has(keyOrUuid)) {
            return services.getJSONObject(keyOrUuid);
        }
        for (Iterator<String> keys = services.keys(); keys.hasNext(); ) {
            JSONObject service = services.getJSONObject(keys.next());
            if (keyOrUuid.equals(service.optString("uuid"))) {
                return service;
            }
        }
        return null;
    }

    /**
     * Null when the service is available at the MCC/MNC (or country code), with the matching country
     * and operator (null when no MNC came) in where[0], where[1]; else the status that says why not.
     */
    private static String check(JSONObject service, String mcc, String mnc, String country, JSONObject[] where)
            throws JSONException {
        if (service == null) {
            return Constants.STATUS_UNEXISTING_SERVICE;
        }
        if (!service.optBoolean("enabled", true)) {
            return Constants.STATUS_DISABLED_SERVICE;
        }
        JSONArray countries = service.getJSONArray("countries");
        for (int i = 0; i < countries.length() && where[0] == null; i++) {
            JSONObject c = countries.getJSONObject(i);
            boolean match = country != null ? country.equalsIgnoreCase(c.getString("country")) : c.getString("mcc").equals(mcc);
            where[0] = match ? c : null;
        }
        if (where[0] == null) {
            return Constants.STATUS_UNSUPPORTED_COUNTRY;
        }
        if (mnc == null) {
            return null;
        }
        JSONArray operators = where[0].getJSONArray("operators");
        for (int i = 0; i < operators.length(); i++) {
            if (operators.getJSONObject(i).getString("mnc").equals(mnc)) {
                where[1] = operators.getJSONObject(i);
                return null;
            }
        }
        return Constants.STATUS_UNSUPPORTED_MNO;
    }

    private static JSONObject about(JSONObject service, String status) throws JSONException {
        JSONObject answer = status(status);
        for (String key : new String[] {"name", "item", "merchant", "support", "uuid"}) {
            answer.putOpt(key, service.opt(key));
        }
        return answer;
    }

    private static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static String constant(String name) {
        String value = CONSTANTS.get(name);
        if (value == null) {
            throw new IllegalStateException(DATA_FILE + " names no known constant: " + name);
        }
        return value;
    }

    /** The part after prefix, if p starts with it and the rest is one non-empty path segment. */
    private static String tail(String p, String prefix) {
        String rest = p.startsWith(prefix) ? p.substring(prefix.length()) : "";
        return rest.isEmpty() || rest.contains("/") ? null : rest;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void json(HttpExchange ex, JSONObject body) throws IOException {
        reply(ex, 200, "application/json; charset=utf-8", body.toString());
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** services.json from the class path beside this class, else from stubs/ under the working directory. */
    private static String readData() throws IOException {
        InputStream in = BillingServer.class.getResourceAsStream(DATA_FILE);
        if (in == null) {
            in = new FileInputStream(DATA_PATH);
        }
        return new String(read(in), StandardCharsets.UTF_8);
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.transferTo(out);
            return out.toByteArray();
        }
    }
}
