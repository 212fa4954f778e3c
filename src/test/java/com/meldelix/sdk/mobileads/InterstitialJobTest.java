/*
 * Walks an interstitial through its whole life, then checks a slot that yields nothing. The ad is
 * created with a reporting slot name, precached, made available by finishing its creative's page,
 * and its creative details are read. It is then shown through the launched ad screen, closed with
 * back, and destroyed. A second ad on I12_Empty then fails to load. Messages are told apart by
 * objectHashCode, the ad's hashCode as a string.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.FormatsGame.finishCreativePage;
import static com.meldelix.sdk.mobileads.FormatsGame.runUntilSent;
import static com.meldelix.sdk.mobileads.CoreGame.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class InterstitialJobTest {

    @Test
    public void interstitialLoadsShowsAndClosesThenAnEmptySlotFailsToLoad() throws Exception {
        Activity game = FormatsGame.startedGame();
        try (UnityMessages messages = new UnityMessages()) {
            InterstitialAd ad = unity(() -> UnityHelper.createInterstitialAd(game, "I12_Main"));
            unity(() -> {
                // The reporting slot name is set before precache and reset before destroy, so it
                // covers the load, show and dismiss.
                UnityHelper.setInterstitialReportingAdSlotName(ad, "I12_LevelEnd");
                UnityHelper.precacheInterstitialAd(ad);
                return null;
            });
            CoreGame.run(500);
            // After 500 ms the ad is still unavailable, because availability waits for the
            // creative's page, which only finishCreativePage completes.
            assertFalse(unity(() -> UnityHelper.isInterstitialAdAvailable(ad)));
            finishCreativePage("I12_Main");
            runUntilSent(messages, "OnInterstitialAdLoaded");
            assertTrue(unity(() -> UnityHelper.isInterstitialAdAvailable(ad)));
            assertEquals("RICH", unity(() -> UnityHelper.getAdCreativeType(ad)));
            assertEquals("https://creatives.example.org/hud/brand.png", unity(() -> UnityHelper.getOfferImageURL(ad)));
            // getBrandedHudIcon returns a JSON string, parsed here to check offerText and width.
            JSONObject hud = new JSONObject(unity(() -> UnityHelper.getBrandedHudIcon(ad)));
            assertEquals("Demo Game 2", hud.getString("offerText"));
            assertEquals(64, hud.getInt("width"));

            unity(() -> {
                UnityHelper.showInterstitialAd(ad, "level_end");
                return null;
            });
            ActivityController<InterstitialActivity> screen = FormatsGame.launchAdScreen(game);
            runUntilSent(messages, "OnInterstitialAdDisplayed");
            // The surface name passed to showInterstitialAd comes back in the displayed message.
            assertTrue(messages.last("OnInterstitialAdDisplayed").contains("\"surfaceName\":\"level_end\""));
            // Nothing is dismissed while the ad screen is up; closeAdScreen presses back and
            // destroys it.
            assertNull(messages.last("OnInterstitialAdDismissed"));
            FormatsGame.closeAdScreen(screen);
            runUntilSent(messages, "OnInterstitialAdDismissed");
            assertTrue(messages.last("OnInterstitialAdDismissed").contains("\"objectHashCode\":\"" + ad.hashCode() + "\""));
            unity(() -> {
                UnityHelper.resetInterstitialReportingAdSlotName(ad);
                UnityHelper.destroyInterstitialAd(ad);
                return null;
            });

            // No page step is needed here: the test expects the failure without any creative being
            // loaded.
            InterstitialAd empty = unity(() -> UnityHelper.createInterstitialAd(game, "I12_Empty"));
            unity(() -> {
                UnityHelper.precacheInterstitialAd(empty);
                return null;
            });
            runUntilSent(messages, "OnInterstitialAdFailedToLoad");
            assertNotNull(messages.last("OnInterstitialAdFailedToLoad"));
            assertTrue(messages.last("OnInterstitialAdFailedToLoad").contains("\"objectHashCode\":\"" + empty.hashCode() + "\""));
            assertFalse(unity(() -> UnityHelper.isInterstitialAdAvailable(empty)));
        }
    }
}
