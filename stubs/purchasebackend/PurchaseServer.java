// Stand-in for the purchase backend that the billing plug-in calls (its URLs come inside the
// request JSON: init_http.url, http.url) and for its funnel tracking endpoint. A local
// com.sun.net.httpserver server on 127.0.0.1 and a free port. It answers from its data file
// (products with their pricing, per-request outages, error codes) and from each request; only a
// test records a request as already completed (completedRequests):
//   PATCH (or POST with X-HTTP-Method-Override: PATCH) <base>/purchase/init: the initialize call
//   POST <base>/purchase: creates a PaymentIntent for the request (202), or says it is already
//        completed (200, status true), or a service error (Error-Category header)
//   POST <base>/track/events: the funnel events, answered per batch and record
package purchasebackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseServer {
  public static final String DEFAULT_DATA = "stubs/purchasebackend/backend-data.json";
  private static final String SERVICE_EXCEPTION = "InAppPurchase.serviceException";

  private final HttpServer server;
  private final JSONObject data;
  private final Map<String, Integer> callsPerRequest = new HashMap<>();
  private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
  /** Request id to transaction id of purchases already completed; only tests record one. */
  public final Map<String, String> completedRequests = new ConcurrentHashMap<>();

  private PurchaseServer(JSONObject data) throws IOException {
    this.data = data;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public static PurchaseServer start() throws IOException, JSONException {
    return start(DEFAULT_DATA);
  }

  public static PurchaseServer start(String dataFile) throws IOException, JSONException {
    return new PurchaseServer(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
  }

  public void stop() {
    server.stop(0);
  }

  /** Every call received, as "METHOD /path body", in order. */
  public List<String> calls() {
    synchronized (calls) {
      return new ArrayList<>(calls);
    }
  }

  @Override
  public String toString() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
    if (override != null) method = override;
    String path = exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    calls.add(method + " " + path + " " + body);
    try {
      String auth = exchange.getRequestHeaders().getFirst("authorization");
      JSONObject request = new JSONObject(body);
      if (path.equals("/track/events") && method.equals("POST")) {
        reply(exchange, 200, track(request), false);
      } else if (auth == null || auth.isEmpty()) {
        serviceError(exchange, 401, "unauthorized", "Missing authorization");
      } else if (path.equals("/purchase/init") && method.equals("PATCH")) {
        initialize(exchange, request);
      } else if (path.equals("/purchase") && method.equals("POST")) {
        purchase(exchange, request);
      } else {
        reply(exchange, 404, "Not found: " + method + " " + path, false);
      }
    } catch (JSONException e) {
      reply(exchange, 400, "Bad request: " + e.getMessage(), false);
    }
  }

  private void initialize(HttpExchange exchange, JSONObject args) throws IOException, JSONException {
    JSONObject product = data.getJSONObject("products").optJSONObject(args.getString("product_id"));
    if (product == null) {
      serviceError(exchange, 404, "unknown_product", "Unknown product " + args.getString("product_id"));
      return;
    }
    args.getString("request_id");
    args.getJSONArray("vendors");
    JSONObject ok = new JSONObject().put("success", true).put("error", "");
    JSONObject reply = new JSONObject()
        .put("screen_result", ok).put("availability_result", ok).put("location_result", ok)
        .put("custom_attributes_result", ok)
        .put("auth_result", new JSONObject(ok.toString()).put("address_required", false)
            .put("zip_required", false).put("email_required", true))
        .put("player_data", new JSONObject().put("saved_cards", new JSONArray())
            .put("receipt_email", args.optString("email", "")))
        .put("product_pricing", pricing(args.getString("product_id"), product))
        .put("vendors", new JSONArray());
    reply(exchange, 200, reply.toString(), false);
  }

  private void purchase(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
    String requestId = body.getString("request_id");
    String productId = body.getString("product_id");
    int call;
    synchronized (callsPerRequest) {
      call = callsPerRequest.merge(requestId, 1, Integer::sum);
    }
    if (call <= data.getJSONObject("outages").optInt(requestId, 0)) {
      serviceError(exchange, 503, "unavailable", "Service unavailable, try again");
      return;
    }
    JSONObject product = data.getJSONObject("products").optJSONObject(productId);
    if (product == null) {
      serviceError(exchange, 404, "unknown_product", "Unknown product " + productId);
      return;
    }
    String transaction = completedRequests.get(requestId);
    if (transaction != null) {
      reply(exchange, 200, new JSONObject().put("status", true).put("request_id", requestId)
          .put("transaction", new JSONObject().put("transaction_identifier", transaction)
              .put("product_id", productId).put("store", body.getJSONObject("device").getString("store")))
          .toString(), false);
      return;
    }
    String source = body.optString("payment_source_id", body.optString("card_to_charge", ""));
    if (source.isEmpty()) {
      reply(exchange, 400, "No payment_source_id or card_to_charge", false);
      return;
    }
    String intentId = "pi_" + hash(requestId + "|" + source).substring(0, 24);
    reply(exchange, 202, new JSONObject().put("status", false).put("request_id", requestId)
        .put("payment_intent_id", intentId)
        .put("payment_intent_client_secret", intentId + "_secret_" + hash(intentId).substring(0, 16))
        .toString(), false);
  }

  private String track(JSONObject request) throws JSONException {
    JSONArray batches = request.getJSONArray("batches");
    JSONArray results = new JSONArray();
    for (int b = 0; b < batches.length(); b++) {
      JSONObject batch = batches.getJSONObject(b);
      JSONArray records = batch.getJSONArray("records");
      JSONArray recordResults = new JSONArray();
      for (int r = 0; r < records.length(); r++) {
        JSONObject record = records.getJSONObject(r);
        JSONArray failures = new JSONArray();
        for (String key : new String[] {"ztrackEvent", "counter", "kingdom", "class"}) {
          if (record.optString(key, "").isEmpty()) failures.put(new JSONObject().put("field", key));
        }
        int code = failures.length() == 0 ? 200 : 400;
        recordResults.put(new JSONObject().put("errorCode", failures.length() == 0 ? 0 : 1)
            .put("errorMsg", failures.length() == 0 ? "" : "validation failed").put("httpCode", code)
            .put("index", r).put("validation_failures", failures)
            .put("ztrackEvent", record.optString("ztrackEvent", "")));
      }
      results.put(new JSONObject().put("batchUuid", batch.getString("batchUuid")).put("httpCode", 200)
          .put("records", recordResults));
    }
    return new JSONObject().put("batchResults", results).put("batches", batches.length()).toString();
  }

  private static JSONObject pricing(String productId, JSONObject product) throws JSONException {
    return new JSONObject().put("product_id", productId).put("currency", product.getString("currency"))
        .put("price", product.getString("price")).put("tax", product.getString("tax"))
        .put("total", product.getString("total")).put("description", "")
        .put("stripe_amount", product.getLong("stripe_amount"));
  }

  private void serviceError(HttpExchange exchange, int status, String kind, String message)
      throws IOException, JSONException {
    int code = data.getJSONObject("error_codes").getInt(kind);
    reply(exchange, status, new JSONArray().put(new JSONObject().put("errorCode", code)
        .put("errorMessage", message)).toString(), true);
  }

  private static void reply(HttpExchange exchange, int status, String body, boolean serviceException)
      throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    if (serviceException) exchange.getResponseHeaders().set("Error-Category", SERVICE_EXCEPTION);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String hash(String text) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (java.security.NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
