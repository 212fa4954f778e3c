package com.meldelix.sdk.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.unity.UnityHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import adsbackend.AdsBackendServer;
import testsupport.UnityMessages;

/**
 * The game's side for the format job tests: the SDK started once per sandbox against the backend
 * stand-in (example/data/ads-formats-backend.json), calls made from a "Unity thread" while the
 * Android main looper runs (as in the game, where Unity calls the helper from its own thread), and
 * the platform's part that Robolectric lacks: a creative's page finishing its load, and the
 * InterstitialActivity the SDK starts.
 */
final class FormatsGame {
    static final String GO = "MeldelixMobileAdsObject";
    private static final ExecutorService UNITY_THREAD = Executors.newSingleThreadExecutor();
    static AdsBackendServer backend;

    private FormatsGame() {
    }

    /** The Unity activity, with the SDK started (once per JVM) on the formats backend. */
    static Activity startedGame() throws Exception {
        Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        start(game);
        return game;
    }

    private static synchronized void start(Activity activity) throws Exception {
        UnityPlayer.currentActivity = activity;
        if (backend != null) {
            return;
        }
        backend = new AdsBackendServer("example/data/ads-formats-backend.json");
        ApiCall.setBaseUrl(backend.start());
        UnityHelper.setDefaultMediator("none");
        unity(() -> {
            UnityHelper.start(activity, new ZadeContext(), "demo-game", 77, new ClientConfigOptions(),
                    "2022.3.10f1", "14.5.0", null, false, false);
            return null;
        });
        // the remote configuration (ZAP_MAD_CONFIGURATION) is fetched 5 s after start
        run(7000);
        unity(() -> {
            UnityHelper.updateAdConfiguration("{\"interstitialAdFrequency\":100,\"maxInterstitialLineItems\":3,"
                    + "\"maxBannerLineItems\":3,\"defaultInterstitialTimeout\":10}");
            return null;
        });
    }

    /** Runs a call of the game on the Unity thread and returns its result. */
    static <T> T unity(Callable<T> call) throws Exception {
        Future<T> future = UNITY_THREAD.submit(call);
        while (!future.isDone()) {
            step();
        }
        step();
        return future.get();
    }

    private static void step() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    /** Lets the main looper, the clock and the background threads run for ms milliseconds. */
    static void run(long ms) {
        for (long t = 0; t < ms; t += 5) {
            step();
        }
    }

    /** Runs until the condition holds (or 12 s pass: events go up with the 10 s periodic upload). */
    static void runUntil(BooleanSupplier condition) {
        for (int t = 0; t < 12000 && !condition.getAsBoolean(); t += 5) {
            step();
        }
    }

    static void runUntilSent(UnityMessages messages, String method) {
        runUntil(() -> messages.last(method) != null);
    }

    /** The page of the slot's latest MRAID creative finished loading (the web engine's part). */
    static void finishCreativePage(String slotName) {
        MRAIDCreativeAdapter found = null;
        for (int id = 1; id < 2000; id++) {
            InterstitialAdContainerDelegate delegate = InterstitialAdContainerDelegateProvider.getDelegate(id);
            if (delegate instanceof MRAIDCreativeAdapter
                    && slotName.equals(((MRAIDCreativeAdapter) delegate).mAd.getAdSlotName())) {
                found = (MRAIDCreativeAdapter) delegate;
            }
        }
        WebView page = (WebView) found.getContent();
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://creatives.example.org/");
        run(100);
    }

    /** The page of the slot's latest MRAID creative failed to load (the web engine's part). */
    static void failCreativePage(String slotName) {
        MRAIDCreativeAdapter found = null;
        for (int id = 1; id < 2000; id++) {
            InterstitialAdContainerDelegate delegate = InterstitialAdContainerDelegateProvider.getDelegate(id);
            if (delegate instanceof MRAIDCreativeAdapter
                    && slotName.equals(((MRAIDCreativeAdapter) delegate).mAd.getAdSlotName())) {
                found = (MRAIDCreativeAdapter) delegate;
            }
        }
        WebView page = (WebView) found.getContent();
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED",
                "https://creatives.example.org/");
        run(100);
    }

    /** The creative's script sends an MRAID command, e.g. "mraid://close". */
    static void creativeCommand(String slotName, String url) {
        for (int id = 1999; id > 0; id--) {
            InterstitialAdContainerDelegate delegate = InterstitialAdContainerDelegateProvider.getDelegate(id);
            if (delegate instanceof MRAIDCreativeAdapter
                    && slotName.equals(((MRAIDCreativeAdapter) delegate).mAd.getAdSlotName())) {
                WebView page = (WebView) ((MRAIDCreativeAdapter) delegate).getContent();
                shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
                run(100);
                return;
            }
        }
    }

    /** The system launches the full-screen Activity the SDK started. */
    static ActivityController<InterstitialActivity> launchAdScreen(Activity game) {
        Intent intent = shadowOf(game).getNextStartedActivity();
        ActivityController<InterstitialActivity> screen =
                Robolectric.buildActivity(InterstitialActivity.class, intent).setup();
        run(100);
        return screen;
    }

    /** The user presses back on the ad screen, which then finishes. */
    static void closeAdScreen(ActivityController<InterstitialActivity> screen) {
        screen.get().onBackPressed();
        screen.pause().stop().destroy();
        run(200);
    }
}
