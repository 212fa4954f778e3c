/*
 * Initializes the auth manager and fetches a session through UnityHelper against the local ads
 * backend, using an app id that the backend refuses. It checks that the refusal reaches the game
 * as the failure message and which requests the server saw.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.CoreGame.runUntil;
import static com.meldelix.sdk.mobileads.CoreGame.unityRun;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import adsbackend.AdsBackendServer;
import testsupport.UnityMessages;

/** The auth session for the game when the server refuses it: an app the auth service doesn't know. */
@RunWith(RobolectricTestRunner.class)
public class AdsAuthRefusedTest {

    @Test
    public void retrieveAuthSessionReportsTheServersRefusal() throws Exception {
        Activity activity = CoreGame.activity();
        AdsBackendServer backend = CoreGame.backend("example/data/ads-backend.json");
        try (UnityMessages messages = new UnityMessages()) {
            unityRun(() -> {
                // The "unknown-game" app id is what the backend turns down when the token is
                // requested.
                UnityHelper.initializeAuthManager(activity, new ZadeContext(), "unknown-game", true);
                UnityHelper.retrieveAuthSession(false);
            });
            // The fetch runs asynchronously, so the test waits for the failure message. Its text
            // is the one the test expects from the backend.
            runUntil(() -> messages.last("OnAuthSessionFetchFailure") != null);
            assertEquals("app unknown-game is not registered", messages.last("OnAuthSessionFetchFailure"));
        }
        // the device was registered first; only the token was refused
        assertEquals("[/auth/registerDevice 200, /auth/issueToken 401]", backend.getRequests().toString());
    }
}
