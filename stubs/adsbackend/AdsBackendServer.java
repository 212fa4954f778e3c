/*
 * Stand-in for the ads SDK's backend (auth, experiment assignments, ad engine: selectAds, reward
 * validation, event upload). A small local HTTP server on 127.0.0.1 and a free port that answers
 * the calls com.meldelix.sdk.mobileads.service.ApiCall makes, from its data file and the request:
 *
 *   POST /auth/registerDevice {"deviceId"}                 -> {"userId"} (a new id per device)
 *   POST /auth/issueToken {"appId","userId","deviceId"}    -> {"zid","token","expires"}; an app id
 *        that the data file does not list is refused (401, pbr.auth.exception); an unknown user
 *        gets 403 (the client then registers again)
 *   POST /optimize/v3/assignments {"assignments":[{"experiment"}..]} -> the data file's variants
 *        of the requested experiments
 *   POST /adEngine/selectAds {"adSlotNames",..}            -> each named slot of the data file with
 *        new impression ids (and, for a rewarded slot, a signed reward claim); a slot the file
 *        lacks is listed in "errors"
 *   POST /adEngine/completeActivity {"credit"}             -> {"reward"} for a claim it signed and
 *        that was not redeemed yet; else 400 (reward.invalid)
 *   POST /adEngine/verifyRewardGrant, /adEngine/reportEvents -> kept; answered with what was kept
 *
 * Every call except registerDevice and issueToken needs "Authorization: Bearer <token>" with a
 * token it issued (401 pbr.auth.exception) that has not expired (401 pbr.auth.expired).
 *
 * Data file (JSON): {"apps": ["<app id>", ..], "tokenLifetimeSeconds": n,
 *   "assignments": {"<experiment>": {"variant": "..", "<variable>": ..}},
 *   "slots": {"<slot name>": {"type": "..", "lineItems": [..], "w2eRewards": [..]?, ..}}}
 */
package adsbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AdsBackendServer {
    private static final long REWARD_VALIDITY_SECONDS = 24 * 3600;

    private final JSONObject mData;
    private final SecureRandom mRandom = new SecureRandom();
    private final byte[] mSecret = new byte[32];
    private final Map<String, String> mUserByDevice = new HashMap<>();
    private final Map<String, String> mZidByUser = new HashMap<>();
    private final Map<String, Session> mSessions = new HashMap<>();
    private final Map<String, String> mSlotByImpression = new HashMap<>();
    private final Set<String> mRedeemedClaims = new HashSet<>();
    private final List<JSONObject> mEvents = new ArrayList<>();
    private final List<JSONObject> mRewardGrants = new ArrayList<>();
    private final List<String> mRequests = new ArrayList<>();
    private final Map<String, JSONObject> mLastRequestByPath = new HashMap<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;
    private long mNextZid = 1000;
    private long mNextImpression = 1;

    private static final class Session {
        final String mZid;
        final String mAppId;
        final long mExpires;

        Session(String zid, String appId, long expires) {
            mZid = zid;
            mAppId = appId;
            mExpires = expires;
        }
    }

    /** An error answer: status and the Error-Category / Error-Message headers. */
    private static final class Refusal extends Exception {
        final int mStatus;
        final String mCategory;

        Refusal(int status, String category, String message) {
            super(message);
            mStatus = status;
            mCategory = category;
        }
    }

    public AdsBackendServer(String dataFile) throws IOException, JSONException {
        this(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
    }

    public AdsBackendServer(JSONObject data) {
        mData = data;
        mRandom.nextBytes(mSecret);
    }

    /** Starts listening on 127.0.0.1 and a free port; returns the base URL. */
    public synchronized String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "AdsBackendServer");
            thread.setDaemon(true);
            return thread;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
        return getBaseUrl();
    }

    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    /** The events received so far, in order. */
    public synchronized List<JSONObject> getReceivedEvents() {
        return new ArrayList<>(mEvents);
    }

    /** The "type" of each event received so far, in order. */
    public synchronized List<String> receivedEventTypes() {
        List<String> types = new ArrayList<>();
        for (JSONObject event : mEvents) {
            types.add(event.optString("type"));
        }
        return types;
    }

    /** "<path> <status>" of each request so far. */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    /** The body of the last request to that path (e.g. "/optimize/v3/assignments"), or null. */
    public synchronized JSONObject getLastRequest(String path) {
        return mLastRequestByPath.get(path);
    }

    public synchronized List<JSONObject> getRewardGrants() {
        return new ArrayList<>(mRewardGrants);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status;
        byte[] body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                throw new Refusal(405, "http.method", "POST only");
            }
            JSONObject request = new JSONObject(read(exchange.getRequestBody()));
            synchronized (this) {
                mLastRequestByPath.put(path, request);
            }
            JSONObject answer = answer(path, request, exchange.getRequestHeaders().getFirst("Authorization"));
            status = 200;
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        } catch (Refusal refusal) {
            status = refusal.mStatus;
            body = null;
            exchange.getResponseHeaders().add("Error-Category", refusal.mCategory);
            exchange.getResponseHeaders().add("Error-Message", refusal.getMessage());
        } catch (JSONException e) {
            status = 400;
            body = null;
            exchange.getResponseHeaders().add("Error-Category", "request.invalid");
            exchange.getResponseHeaders().add("Error-Message", String.valueOf(e.getMessage()));
        }
        synchronized (this) {
            mRequests.add(path + " " + status);
        }
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private synchronized JSONObject answer(String path, JSONObject request, String authorization)
            throws Refusal, JSONException {
        String[] parts = path.replaceAll("^/+", "").split("/");
        String plugin = parts[0];
        String method = parts[parts.length - 1];
        if (plugin.equals("auth")) {
            if (method.equals("registerDevice")) {
                return registerDevice(request);
            }
            if (method.equals("issueToken")) {
                return issueToken(request);
            }
            throw new Refusal(404, "method.unknown", path);
        }
        Session session = checkToken(authorization);
        if (plugin.equals("optimize") && method.equals("assignments")) {
            return assignments(request);
        }
        if (plugin.startsWith("adEngine")) {
            switch (method) {
                case "selectAds":
                    return selectAds(request);
                case "completeActivity":
                    return completeActivity(request, session);
                case "verifyRewardGrant":
                    mRewardGrants.add(request);
                    return new JSONObject().put("verified", isClaimValid(request.optJSONObject("credit")));
                case "reportEvents":
                    JSONArray events = request.getJSONArray("events");
                    for (int i = 0; i < events.length(); i++) {
                        mEvents.add(events.getJSONObject(i));
                    }
                    return new JSONObject().put("received", events.length());
                default:
                    break;
            }
        }
        throw new Refusal(404, "method.unknown", path);
    }

    // ---- auth

    private JSONObject registerDevice(JSONObject request) throws Refusal, JSONException {
        String deviceId = request.optString("deviceId", "");
        if (deviceId.isEmpty()) {
            throw new Refusal(400, "request.invalid", "deviceId missing");
        }
        String userId = mUserByDevice.get(deviceId);
        if (userId == null) {
            userId = "anon-" + randomHex(8);
            mUserByDevice.put(deviceId, userId);
            mZidByUser.put(userId, String.valueOf(++mNextZid));
        }
        return new JSONObject().put("userId", userId);
    }

    private JSONObject issueToken(JSONObject request) throws Refusal, JSONException {
        String appId = request.optString("appId", "");
        JSONArray apps = mData.optJSONArray("apps");
        boolean known = false;
        for (int i = 0; apps != null && i < apps.length(); i++) {
            known |= appId.equals(apps.optString(i));
        }
        if (!known) {
            throw new Refusal(401, "pbr.auth.exception", "app " + appId + " is not registered");
        }
        String userId = request.optString("userId", "");
        String zid = mZidByUser.get(userId);
        if (zid == null || !userId.equals(mUserByDevice.get(request.optString("deviceId", "")))) {
            throw new Refusal(403, "auth.forbidden", "403 forbidden: unknown user " + userId);
        }
        String token = randomHex(16);
        long expires = System.currentTimeMillis() / 1000 + mData.optLong("tokenLifetimeSeconds", 3600);
        mSessions.put(token, new Session(zid, appId, expires));
        return new JSONObject().put("zid", zid).put("token", token).put("expires", expires);
    }

    private Session checkToken(String authorization) throws Refusal {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        Session session = token != null ? mSessions.get(token) : null;
        if (session == null) {
            throw new Refusal(401, "pbr.auth.exception", "unknown token");
        }
        if (session.mExpires <= System.currentTimeMillis() / 1000) {
            throw new Refusal(401, "pbr.auth.expired", "token expired");
        }
        return session;
    }

    // ---- assignments

    private JSONObject assignments(JSONObject request) throws JSONException {
        JSONObject known = mData.optJSONObject("assignments");
        JSONObject result = new JSONObject();
        JSONArray requested = request.optJSONArray("assignments");
        for (int i = 0; requested != null && known != null && i < requested.length(); i++) {
            String experiment = requested.getJSONObject(i).optString("experiment");
            JSONObject assignment = known.optJSONObject(experiment);
            if (assignment != null) {
                result.put(experiment, assignment);
            }
        }
        return new JSONObject().put("assignments", result);
    }

    // ---- ad engine

    private JSONObject selectAds(JSONObject request) throws JSONException {
        JSONObject slots = mData.optJSONObject("slots");
        JSONArray names = request.getJSONArray("adSlotNames");
        JSONArray adSlots = new JSONArray();
        JSONArray errors = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            String name = names.getString(i);
            JSONObject template = slots != null ? slots.optJSONObject(name) : null;
            JSONArray lineItems = template != null ? template.optJSONArray("lineItems") : null;
            if (lineItems == null || lineItems.length() == 0) {
                errors.put(new JSONObject().put("adSlotName", name)
                        .put("description", "No line items for slot " + name).put("unfulfilledCause", "1"));
                continue;
            }
            JSONObject slot = new JSONObject(template.toString());
            slot.put("name", name);
            JSONArray served = slot.getJSONArray("lineItems");
            List<String> impressionIds = new ArrayList<>();
            for (int j = 0; j < served.length(); j++) {
                String impressionId = "imp-" + (mNextImpression++) + "-" + randomHex(4);
                served.getJSONObject(j).put("impressionId", impressionId);
                mSlotByImpression.put(impressionId, name);
                impressionIds.add(impressionId);
            }
            if (slot.optJSONArray("w2eRewards") != null) {
                String claim = Base64.getEncoder().encodeToString(new JSONObject().put("slot", name)
                        .put("nonce", randomHex(8)).put("issuedAt", System.currentTimeMillis() / 1000)
                        .toString().getBytes(StandardCharsets.UTF_8));
                String payload = new JSONArray(impressionIds).toString();
                slot.put("w2eRewardClaim", claim).put("w2eRewardClaimSignature", sign(claim))
                        .put("w2eProviderPayload", payload).put("w2eProviderPayloadSignature", sign(payload));
            }
            adSlots.put(slot);
        }
        return new JSONObject().put("adSlots", adSlots).put("errors", errors);
    }

    private boolean isClaimValid(JSONObject credit) {
        if (credit == null) {
            return false;
        }
        String claim = credit.optString("w2eRewardClaim", "");
        String impressionId = credit.optString("impressionId", "");
        String slot = mSlotByImpression.get(impressionId);
        return !claim.isEmpty() && sign(claim).equals(credit.optString("w2eRewardClaimSignature"))
                && slot != null && payloadHolds(credit, impressionId);
    }

    private boolean payloadHolds(JSONObject credit, String impressionId) {
        String payload = credit.optString("w2eProviderPayload", "");
        if (!sign(payload).equals(credit.optString("w2eProviderPayloadSignature"))) {
            return false;
        }
        try {
            JSONArray ids = new JSONArray(payload);
            for (int i = 0; i < ids.length(); i++) {
                if (impressionId.equals(ids.optString(i))) {
                    return true;
                }
            }
        } catch (JSONException ignored) {
            return false;
        }
        return false;
    }

    private JSONObject completeActivity(JSONObject request, Session session) throws Refusal, JSONException {
        JSONObject credit = request.optJSONObject("credit");
        if (!isClaimValid(credit)) {
            throw new Refusal(400, "reward.invalid", "credit not issued by this server");
        }
        String claim = credit.getString("w2eRewardClaim");
        if (!mRedeemedClaims.add(claim + "|" + credit.getString("impressionId"))) {
            throw new Refusal(400, "reward.redeemed", "credit already validated");
        }
        JSONObject slot = mData.getJSONObject("slots").getJSONObject(mSlotByImpression.get(credit.getString("impressionId")));
        JSONObject reward = slot.getJSONArray("w2eRewards").getJSONObject(0);
        String validity = String.valueOf(System.currentTimeMillis() / 1000 + REWARD_VALIDITY_SECONDS);
        String type = reward.optString("type");
        String value = reward.optString("value");
        return new JSONObject().put("reward", new JSONObject().put("type", type).put("value", value)
                .put("validity", validity).put("validitySignature", sign(session.mZid + "|" + type + "|" + value + "|" + validity)));
    }

    // ---- helpers

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mSecret, "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        mRandom.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
