/*
 * Exercises UnityHelper's entry points on a single ads session. The first test to run seeds a
 * crash record and reports an event before start. It then starts the SDK against the local backend
 * and keeps the start messages in static fields. Each test calls UnityHelper on the Unity thread
 * through unityRun or unity. It checks the results in SDK singletons, in Unity messages, or in the
 * requests and events the backend recorded. All tests share that session's state.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.CoreGame.events;
import static com.meldelix.sdk.mobileads.CoreGame.run;
import static com.meldelix.sdk.mobileads.CoreGame.runUntil;
import static com.meldelix.sdk.mobileads.CoreGame.unity;
import static com.meldelix.sdk.mobileads.CoreGame.unityRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.liveramp.ats.LRAtsManager;
import com.meldelix.sdk.mobileads.auth.AuthManager;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.ConsentManagementContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.ppid.PPIDManager;
import com.meldelix.sdk.mobileads.unity.UnityHelper;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import adsbackend.AdsBackendServer;
import testsupport.UnityMessages;

/**
 * The core ads SDK jobs through UnityHelper, on one SDK started once (network flow: auth, EOS
 * assignments and the remote configuration from the backend stand-in,
 * example/data/ads-backend.json).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsCoreJobsTest {
    /**
     * These fields are static so they survive the separate instances JUnit creates for each test.
     * A non-null backend means the SDK has already been started.
     */
    private static AdsBackendServer backend;
    private static Map<String, String> startMessages;
    private static ZadeContext zade;
    private static Activity activity;

    @Before
    public void startOnce() throws Exception {
        if (backend != null) {
            return;
        }
        activity = CoreGame.activity();
        backend = CoreGame.backend("example/data/ads-backend.json");
        // a crash recorded by the previous run of the game
        activity.getSharedPreferences("com.meldelix.sdk.mobileads.CrashHandler", Context.MODE_PRIVATE).edit()
                .putString("crashDetails", "java.lang.IllegalStateException-a.B.c(B.java:1);a.B.-$$Nest$md(B.java:2)")
                .putLong("crashTimestamp", System.currentTimeMillis() - 60_000).commit();
        // The context is kept because the consent test later reads its user context.
        zade = new ZadeContext();
        try (UnityMessages messages = new UnityMessages()) {
            unityRun(() -> {
                UnityHelper.setDefaultMediator("none");
                // Reported before start, so the event test can check that an event queued before
                // start still reaches the server.
                UnityHelper.reportEvent("tutorial_done", 1765900000000L, "{\"step\":3}", false);
                // The null configuration, unlike AdsCoreInitConfigTest's, lets this start request
                // EOS assignments, which the start and crash tests read.
                UnityHelper.start(activity, zade, "demo-game", 77, new ClientConfigOptions(),
                        "2022.3.10f1", "14.5.0", null, false, false);
            });
            runUntil(() -> messages.last("OnSessionStartSuccess") != null);
            startMessages = new HashMap<>();
            // Keys each message by its method name, m[1], with its payload or an empty string. A
            // later message to the same method replaces an earlier one.
            for (String[] m : messages.sent()) {
                startMessages.put(m[1], m.length > 2 ? m[2] : "");
            }
        }
    }

    @Test
    public void startSendsSessionStartAndMediatorInitialization() throws Exception {
        assertTrue(unity(UnityHelper::isStarted));
        // With the mediator set to "none", mediator initialization is still expected to be
        // reported as successful.
        assertTrue(new JSONObject(startMessages.get("OnMediatorSdkInitializationFinished")).getBoolean("isInitSuccessful"));
        assertEquals("zade", new JSONObject(startMessages.get("OnSessionStartSuccess")).getString("sdk"));
        // EOS asked for the 17 experiments, with the player's zid
        JSONObject assignments = backend.getLastRequest("/optimize/v3/assignments");
        // The count is fixed by the experiments the SDK asks for, so adding or removing one
        // changes it.
        assertEquals(17, assignments.getJSONArray("assignments").length());
        assertEquals(AuthManager.getZid(), assignments.getString("zid"));
    }

    @Test
    public void configureChecksTheAppLoadIdAndKeepsTheSettings() throws Exception {
        // Only positive ids are accepted. -1 and 0 are refused as NOT_POSITIVE and leave the
        // stored id untouched, which is why 4242 is still held after the 0.
        assertEquals(ZadeAppLoadId.ValidationResult.NOT_POSITIVE, unity(() -> UnityHelper.setZadeAppLoadId(-1)));
        assertEquals(ZadeAppLoadId.ValidationResult.VALID, unity(() -> UnityHelper.setZadeAppLoadId(4242)));
        assertEquals(ZadeAppLoadId.ValidationResult.NOT_POSITIVE, unity(() -> UnityHelper.setZadeAppLoadId(0)));
        assertEquals(Long.valueOf(4242), ZadeAppLoadId.INSTANCE.get());
        unityRun(() -> {
            UnityHelper.enableLog(true);
            UnityHelper.enableMemoryThreshold(true);
            UnityHelper.setMemoryThresholdValue(80);
            UnityHelper.setExtendedCallbacksEnabled(true);
        });
        // Each setter above is checked in the state it writes to.
        assertTrue(AdLog.isEnabled());
        assertTrue(MeldelixAdsManager.isMemoryThresholdEnabled());
        assertEquals(80, MeldelixAdsManager.getMemoryThreshold());
        assertTrue(MeldelixAdsManager.extendedCallbacksEnabled());
    }

    @Test
    public void askAnswersFromTheStartedSdk() throws Exception {
        // version returns the "14.5.0" that was passed to start.
        assertEquals("14.5.0", unity(UnityHelper::version));
        // The player id is the zid with "24:" in front.
        assertEquals("24:" + AuthManager.getZid(), unity(() -> UnityHelper.getPlayerId(activity)));
        assertEquals(AuthManager.getZid(), unity(UnityHelper::getAnonymousZid));
        // Before any banner is shown, the impression details are an empty string.
        assertEquals("", unity(() -> UnityHelper.getLastBannerImpressionDetails(activity)));
        assertFalse(unity(() -> UnityHelper.isFullScreenAdAvailableForSlot("RWD_Main")));
        JSONObject networkInfo = new JSONObject(unity(UnityHelper::getAdsNetworkInfo));
        // The crash reporting experiment assigned by the backend data appears in the network info
        // as zade_crash_reporting:on.
        assertTrue(networkInfo.getString("EosAssignments").contains("zade_crash_reporting:on"));
        JSONObject privacy = new JSONObject(unity(UnityHelper::getPrivacyPolicy));
        assertFalse(privacy.getBoolean("isSubjectToGDPR"));
        assertEquals("Android", new JSONObject(unity(() -> UnityHelper.getDeviceInfo(activity))).getString("device.os"));
    }

    @Test
    public void pauseAndResume() throws Exception {
        // Pause and resume each switch isPaused, checked right after each call.
        unityRun(() -> UnityHelper.pause(activity));
        assertTrue(unity(UnityHelper::isPaused));
        unityRun(() -> UnityHelper.resume(activity));
        assertFalse(unity(UnityHelper::isPaused));
    }

    @Test
    public void reportEventBeforeAndAfterStartReachTheServer() throws Exception {
        unityRun(() -> UnityHelper.reportEvent("level_up", 1765900005000L, "{\"level\":4}", true));
        // Waits for both events: tutorial_done, reported before start, and level_up, reported now.
        // Each field must match what was passed in.
        runUntil(() -> !events(backend, "level_up").isEmpty() && !events(backend, "tutorial_done").isEmpty());
        assertEquals(3, events(backend, "tutorial_done").get(0).getInt("step"));
        assertEquals(1765900005000L, events(backend, "level_up").get(0).getLong("timestamp"));
    }

    @Test
    public void aRequestWithoutBodyStillSendsItsHeaders() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers 204 only when X-Snid
        // arrived as 42, so a 204 proves that headers are sent even on a GET without a body. The
        // -1 means the response has no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders("42".equals(exchange.getRequestHeaders().getFirst("X-Snid")) ? 204 : 400, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track";
            assertEquals(204, new SimpleHttpRequest(url, SimpleHttpRequest.HttpMethod.GET, null, null,
                    Collections.singletonMap("X-Snid", "42")).executeSynchronously().getStatusCode());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void retrieveAuthSessionGivesTheGameANewToken() throws Exception {
        try (UnityMessages messages = new UnityMessages()) {
            unityRun(() -> UnityHelper.retrieveAuthSession(true));
            runUntil(() -> messages.last("OnAuthSessionFetchSuccess") != null);
            // The new token is 32 characters long, and the refresh message carries the same token
            // as the fetch success.
            assertEquals(32, messages.last("OnAuthSessionFetchSuccess").length());
            assertEquals(messages.last("OnAuthSessionRefreshed"), messages.last("OnAuthSessionFetchSuccess"));
        }
    }

    @Test
    public void consentAndPrivacySetters() throws Exception {
        unityRun(() -> {
            UnityHelper.setGDPRConsent(activity, "{\"gvl_liveramp\":true}", true);
            UnityHelper.resetGDPRConsent();
            UnityHelper.setConsentManagementConfigAttributes(true, false);
            UnityHelper.setShouldCollectConsent(true);
            UnityHelper.setPpid("player-8842");
            UnityHelper.addCustomTargetingParameterToUserContext(zade.getUserContext(), "segment", "whales");
        });
        // The test expects false after a consent of true followed by a reset.
        assertFalse(unity(UnityHelper::hasCalledSetUserConsentFalse));
        // After both calls, with setShouldCollectConsent(true) coming last, both flags are
        // expected to be true.
        assertTrue(ConsentManagementContext.cmpEnable && ConsentManagementContext.cmpShouldCollectConsent);
        // only the hash of the PPID is kept
        assertEquals(sha256("player-8842"), PPIDManager.getInstance().getPpid());
        Map<String, Object> targeting = new HashMap<>();
        // addToMap copies the active targeting parameters into the map. The test checks only that
        // the value set above is among them.
        zade.getUserContext().getActiveParameters().addToMap(targeting);
        assertTrue(targeting.containsValue("whales"));
    }

    @Test
    public void atsConfigurationStartsTheAtsSdkOnceUntilInvalidatedAndReportsEachFailure() throws Exception {
        // The identifiers are lowercase SHA-256 hex of sample emails, and a different email is
        // expected to give a different envelope.
        String config = "{\"placementId\":\"demo\",\"identifiers\":{\"email\":\"" + sha256("a@b.c") + "\"}}";
        String other = config.replace(sha256("a@b.c"), sha256("d@e.f"));
        // The first config starts (run 0), and its exact repeat sends nothing. The other
        // identifiers start again (run 1), and after invalidation the same config starts once more
        // (run 2, with run 1's envelope). Then a new placement fails as ALREADY_INITIALIZED, a
        // customerId key as SDK_NULL_ENVELOPE_GENERATED, and an unhashed email as
        // INVALID_HASHED_IDENTIFIERS. Setting liveramp consent to false fails as GDPR_OPT_OUT.
        // That makes seven events.
        unityRun(() -> {
            UnityHelper.initializeATS(config);
            UnityHelper.initializeATS(config);
            UnityHelper.initializeATS(other);
            UnityHelper.invalidateATSConfiguration();
            UnityHelper.initializeATS(other);
            UnityHelper.initializeATS(config.replace("\"demo\"", "\"second\""));
            UnityHelper.initializeATS(config.replace("email", "customerId"));
            UnityHelper.initializeATS("{\"placementId\":\"demo\",\"identifiers\":{\"email\":\"not-a-hash\"}}");
            UnityHelper.setGDPRConsent(activity, "{\"gvl_liveramp\":false}", true);
            UnityHelper.reportEvent("probe", 1L, "{}", true);
        });
        runUntil(() -> events(backend, "atsInitialized").size() >= 7);
        List<JSONObject> runs = events(backend, "atsInitialized");
        // Exactly seven, so the skipped repeat must not have produced an event of its own.
        assertEquals(7, runs.size());
        // started: status 1, the SDK's envelope (one per identifiers) and version; the repeat is skipped
        for (int i = 0; i < 3; i++) {
            assertEquals(1, runs.get(i).getLong("initializationStatus"));
            assertEquals("initialized", runs.get(i).getString("initializationResult"));
            assertEquals(LRAtsManager.getSdkVersion(), runs.get(i).getString("atsSdkVersion"));
        }
        assertFalse(runs.get(0).getString("envelope").isEmpty());
        assertNotEquals(runs.get(0).getString("envelope"), runs.get(1).getString("envelope"));
        assertEquals(runs.get(1).getString("envelope"), runs.get(2).getString("envelope"));
        String[] causes = {"ALREADY_INITIALIZED", "SDK_NULL_ENVELOPE_GENERATED", "INVALID_HASHED_IDENTIFIERS", "GDPR_OPT_OUT"};
        for (int i = 0; i < causes.length; i++) {
            assertEquals(0, runs.get(3 + i).getLong("initializationStatus"));
            assertEquals(causes[i], runs.get(3 + i).getString("initializationResult"));
            assertFalse(runs.get(3 + i).has("envelope"));
        }
    }

    @Test
    public void crashOfTheLastRunIsSentAndANewOneIsRecorded() throws Exception {
        JSONObject assignments = backend.getLastRequest("/optimize/v3/assignments");
        // The crash seeded in startOnce is flagged in the attributes of the assignments request.
        assertTrue(assignments.getJSONObject("attributes").getBoolean("request.custom.zade_crashData.didCrashLastSession"));
        unityRun(() -> UnityHelper.reportEvent("probe", 1L, "{}", true));
        // The stored details are the exception class, a "-", then the frames. The expected trace
        // is everything after that first "-", and the test waits for it once a probe event is
        // reported.
        runUntil(() -> !events(backend, "crash_details").isEmpty());
        // a "-" in a frame stays part of the trace
        assertEquals("a.B.c(B.java:1);a.B.-$$Nest$md(B.java:2)", events(backend, "crash_details").get(0).getString("error.stackTrace"));
        // After the details are sent, the flag reads false.
        assertFalse(unity(UnityHelper::didLastSessionCrash));

        // Calls the installed default handler directly with a new exception, which records a fresh
        // crash without ending the test. The flag turns true again, with a non-negative time since
        // the crash.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(),
                new IllegalStateException("crash"));
        assertTrue(unity(UnityHelper::didLastSessionCrash));
        assertTrue(unity(UnityHelper::timeSinceLastCrashMs) >= 0);
    }

    /**
     * Lowercase hex of the SHA-256 of the UTF-8 bytes, written as two digits per byte with %02x,
     * so 32 bytes give 64 characters. It is used for the ATS identifiers and to check the stored
     * PPID.
     */
    private static String sha256(String value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
