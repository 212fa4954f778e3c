package com.meldelix.sdk.mobileads;

import android.app.Activity;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.unity.UnityHelper;

import java.lang.reflect.Method;

import adsbackend.AdsBackendServer;
import testsupport.UnityMessages;

/**
 * Starts the SDK as the game does (UnityHelper.start) against the backend stand-in serving one of
 * the example data files, which picks the mediator. The SDK starts once per process, so an earlier
 * start is stopped first, and each test class starts it once and stops it when done
 * (MeldelixAdsManager's own stop).
 */
public final class MediationTestHost implements AutoCloseable {
    /** A package nothing has: naming it in @Config only sets the mediation tests' sandbox apart. */
    public static final String OWN_SANDBOX = "mediationtests";

    public final Activity activity;
    public final AdsBackendServer backend;
    public final UnityMessages messages = new UnityMessages();

    private static final java.util.Map<String, AdsBackendServer> BACKENDS = new java.util.HashMap<>();

    /**
     * One backend per data file for the whole run, and one app id per mediator: the anonymous
     * session the SDK keeps per app id stays valid across restarts.
     */
    public MediationTestHost(String mediator) throws Exception {
        String dataFile = "example/data/ads-mediation-" + mediator + ".json";
        activity = CoreGame.activity();
        stopSdk();
        AdsBackendServer server = BACKENDS.get(dataFile);
        if (server == null) {
            server = new AdsBackendServer(dataFile);
            server.start();
            BACKENDS.put(dataFile, server);
        }
        backend = server;
        ApiCall.setBaseUrl(backend.getBaseUrl());
        ClientConfigOptions options = new ClientConfigOptions();
        options.setGamTracingEnabled(true);
        UnityHelper.start(activity, new ZadeContext(), "demo-game-" + mediator, 77, options, "2022.3.10f1", "14.5.0", null, false, false);
        CoreGame.runUntil(() -> messages.last("OnMediatorSdkInitializationFinished") != null);
        // the remote configuration (the data file's interstitial frequency) comes 5 s after start,
        // MAX's mediated-network report 10 s after it started (delayed work does not outlive a test)
        CoreGame.run(10_500);
    }

    /** Stops a started SDK (MeldelixAdsManager's own stop), so that the next start runs again. */
    public static void stopSdk() throws Exception {
        MeldelixAdsManager manager = MeldelixAdsManager.INSTANCE;
        Method started = MeldelixAdsManager.class.getDeclaredMethod("wasStartedOrIsInitializing");
        started.setAccessible(true);
        if ((Boolean) started.invoke(manager)) {
            Method stop = MeldelixAdsManager.class.getDeclaredMethod("stop", android.content.Context.class);
            stop.setAccessible(true);
            stop.invoke(manager, org.robolectric.RuntimeEnvironment.getApplication());
        }
    }

    @Override
    public void close() {
        messages.close();
    }
}
