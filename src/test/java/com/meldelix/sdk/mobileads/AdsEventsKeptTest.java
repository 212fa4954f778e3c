package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.CoreGame.events;
import static com.meldelix.sdk.mobileads.CoreGame.run;
import static com.meldelix.sdk.mobileads.CoreGame.runUntil;
import static com.meldelix.sdk.mobileads.CoreGame.unityRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adsbackend.AdsBackendServer;

/**
 * Events reported while the server can't be reached stay stored and reach it once it answers
 * again; a server that no longer knows the device makes the SDK register it again first.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsEventsKeptTest {

    @Test
    public void eventsSurviveAnUnreachableServer() throws Exception {
        AdsBackendServer first = CoreGame.backend("example/data/ads-backend.json");
        Activity activity = CoreGame.activity();
        CoreGame.startSdk(activity);
        String firstUrl = first.getBaseUrl();
        first.stop();
        unityRun(() -> UnityHelper.reportEvent("while_offline", 1L, "{\"n\":1}", true));
        run(500);

        AdsBackendServer second = new AdsBackendServer("example/data/ads-backend.json");
        String secondUrl = second.start();
        assertTrue(!secondUrl.equals(firstUrl));
        ApiCall.setBaseUrl(secondUrl);
        unityRun(() -> UnityHelper.reportEvent("back_online", 2L, "{}", true));
        runUntil(() -> !events(second, "back_online").isEmpty());

        assertEquals(1, events(second, "while_offline").size());
        // the new server knew neither the token nor the user: 401, then 403, then a new registration
        assertTrue(second.getRequests().contains("/auth/issueToken 403"));
        assertTrue(second.getRequests().contains("/auth/registerDevice 200"));
    }
}
