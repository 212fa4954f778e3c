/*
 * Checks that the SDK renews an expired token before it reports events. The example backend data
 * is given a short token lifetime, the SDK starts against it, the clock runs past that lifetime,
 * and then one event is reported. The test counts successful token issues before and after, and
 * needs the event report to succeed without ever being rejected with 401.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.CoreGame.events;
import static com.meldelix.sdk.mobileads.CoreGame.runUntil;
import static com.meldelix.sdk.mobileads.CoreGame.unityRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import adsbackend.AdsBackendServer;

/** Tokens expire: the SDK gets a new one before it talks to the server again. */
@RunWith(RobolectricTestRunner.class)
public class AdsSessionExpiryTest {

    @Test
    public void anExpiredTokenIsRenewedBeforeEventsAreSent() throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("example/data/ads-backend.json")), StandardCharsets.UTF_8));
        // A 3 s lifetime lets the 3.5 s run below expire the token issued at startup without a
        // long wait.
        data.put("tokenLifetimeSeconds", 3);
        AdsBackendServer backend = new AdsBackendServer(data);
        ApiCall.setBaseUrl(backend.start());
        Activity activity = CoreGame.activity();
        CoreGame.startSdk(activity);
        // Counting the issues made during startup means the final check needs exactly one more,
        // however many startup used.
        int tokens = Collections.frequency(backend.getRequests(), "/auth/issueToken 200");

        CoreGame.run(3500);
        unityRun(() -> UnityHelper.reportEvent("after_expiry", 1L, "{}", true));
        runUntil(() -> !events(backend, "after_expiry").isEmpty());

        assertEquals(tokens + 1, Collections.frequency(backend.getRequests(), "/auth/issueToken 200"));
        assertTrue(backend.getRequests().contains("/adEngine/reportEvents 200"));
        // A 401 here would mean the expired token was sent and renewed only after the server
        // refused it.
        assertTrue(!backend.getRequests().contains("/adEngine/reportEvents 401"));
    }
}
