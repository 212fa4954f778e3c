package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.CoreGame.run;
import static com.meldelix.sdk.mobileads.CoreGame.unity;
import static com.meldelix.sdk.mobileads.CoreGame.unityRun;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
    static AdsBackendServer backend;

    private FormatsGame() {
    }

    /** The Unity activity, with the SDK started (once per JVM) on the formats backend. */
    static Activity startedGame() throws Exception {
        Activity game = CoreGame.activity();
        start(game);
        return game;
    }

    private static synchronized void start(Activity activity) throws Exception {
        if (backend != null) {
            return;
        }
        backend = CoreGame.backend("example/data/ads-formats-backend.json");
        UnityHelper.setDefaultMediator("none");
        unityRun(() -> UnityHelper.start(activity, new ZadeContext(), "demo-game", 77, new ClientConfigOptions(),
                "2022.3.10f1", "14.5.0", null, false, false));
        // the remote configuration (ZAP_MAD_CONFIGURATION) is fetched 5 s after start
        run(7000);
        unityRun(() -> UnityHelper.updateAdConfiguration("{\"interstitialAdFrequency\":100,\"maxInterstitialLineItems\":3,"
                + "\"maxBannerLineItems\":3,\"defaultInterstitialTimeout\":10}"));
    }

    /** Runs until the condition holds (or 12 s pass: events go up with the 10 s periodic upload). */
    static void runUntil(BooleanSupplier condition) {
        CoreGame.runUntil(condition, 12_000);
    }

    static void runUntilSent(UnityMessages messages, String method) {
        runUntil(() -> messages.last(method) != null);
    }

    /** A precached interstitial on that slot (its creative's page not loaded yet). */
    static InterstitialAd precachedInterstitial(Activity game, String slotName) throws Exception {
        InterstitialAd ad = unity(() -> UnityHelper.createInterstitialAd(game, slotName));
        unityRun(() -> UnityHelper.precacheInterstitialAd(ad));
        run(500);
        return ad;
    }

    /** A precached rewarded ad on that slot (its creative's page not loaded yet). */
    static RewardedAd precachedRewarded(Activity game, String slotName) throws Exception {
        RewardedAd ad = unity(() -> UnityHelper.createRewardedAd(game, slotName));
        unityRun(() -> UnityHelper.precacheRewardedAd(ad));
        run(500);
        return ad;
    }

    /** The web view of the slot's latest MRAID creative. */
    private static WebView latestCreativePage(String slotName) {
        for (int id = 1999; id > 0; id--) {
            InterstitialAdContainerDelegate delegate = InterstitialAdContainerDelegateProvider.getDelegate(id);
            if (delegate instanceof MRAIDCreativeAdapter
                    && slotName.equals(((MRAIDCreativeAdapter) delegate).mAd.getAdSlotName())) {
                return (WebView) ((MRAIDCreativeAdapter) delegate).getContent();
            }
        }
        throw new AssertionError("no MRAID creative on " + slotName);
    }

    /** The page of the slot's latest MRAID creative finished loading (the web engine's part). */
    static void finishCreativePage(String slotName) {
        WebView page = latestCreativePage(slotName);
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://creatives.example.org/");
        run(100);
    }

    /** The page of the slot's latest MRAID creative failed to load (the web engine's part). */
    static void failCreativePage(String slotName) {
        WebView page = latestCreativePage(slotName);
        shadowOf(page).getWebViewClient().onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED",
                "https://creatives.example.org/");
        run(100);
    }

    /** The creative's script sends an MRAID command, e.g. "mraid://close". */
    static void creativeCommand(String slotName, String url) {
        WebView page = latestCreativePage(slotName);
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        run(100);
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
