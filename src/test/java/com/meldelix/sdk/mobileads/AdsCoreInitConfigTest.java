package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.CoreGame.runUntil;
import static com.meldelix.sdk.mobileads.CoreGame.unity;
import static com.meldelix.sdk.mobileads.CoreGame.unityRun;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import adsbackend.AdsBackendServer;
import testsupport.UnityMessages;

/** Start with an initialization configuration: assignments and config keys from the game's JSON. */
@RunWith(RobolectricTestRunner.class)
public class AdsCoreInitConfigTest {
    private static final String INIT_CONFIG = "{\"zade_config\":{\"variant\":\"control\",\"useBlockingUiThread\":\"false\"},"
            + "\"zade_zig\":{\"variant\":\"zig\",\"zig_enabled\":\"true\"},"
            + "\"standInPayload\":\"<html><body>Demo Game 2</body></html>\",\"standInPayloadType\":\"html\"}";
    private static AdsBackendServer backend;
    private static String sessionStart;

    /**
     * JUnit creates a new instance for each test, so the static backend doubles as a run-once
     * flag. The SDK is started only before the first test that runs.
     */
    @Before
    public void startOnce() throws Exception {
        if (backend != null) {
            return;
        }
        Activity activity = CoreGame.activity();
        backend = CoreGame.backend("example/data/ads-backend.json");
        try (UnityMessages messages = new UnityMessages()) {
            unityRun(() -> {
                UnityHelper.setDefaultMediator("none");
                // Passes INIT_CONFIG where AdsCoreJobsTest passes null, and the first test expects
                // this to make the assignments request unnecessary.
                UnityHelper.start(activity, new ZadeContext(), "demo-game", 77, new ClientConfigOptions(),
                        "2022.3.10f1", "14.5.0", INIT_CONFIG, true, false);
            });
            // Start finishes asynchronously. The success message is copied out so that the tests
            // can read it after the message capture is closed.
            runUntil(() -> messages.last("OnSessionStartSuccess") != null);
            sessionStart = messages.last("OnSessionStartSuccess");
        }
    }

    @Test
    public void startWithAnInitializationConfigurationAsksNoAssignments() throws Exception {
        assertTrue(sessionStart.contains("Session start was successful!"));
        assertTrue(unity(UnityHelper::isMeldelixInGameEnabled));
        // A null last request means the backend never received an assignments call.
        assertNull(backend.getLastRequest("/optimize/v3/assignments"));
    }

    @Test
    public void standInAdLoadStoresTheConfiguredStandIn() throws Exception {
        Activity activity = CoreGame.activity();
        unityRun(() -> UnityHelper.startStandInAdLoad(activity));
        File standIn = DefaultAdStandInLoadService.getStandInFile(activity, "html");
        runUntil(standIn::exists);
        assertEquals("<html><body>Demo Game 2</body></html>",
                new String(Files.readAllBytes(standIn.toPath()), StandardCharsets.UTF_8));
    }
}
