/*
 * Drives a prestitial ad through its life the way a Unity game would, running UnityHelper calls
 * through CoreGame.unity and capturing the messages sent back with UnityMessages. Calling show
 * before precaching must start no activity. After precaching and finishing the creative page, the
 * ad becomes available and the loaded message is sent. Showing it, then opening and closing the ad
 * screen, yields displayed and dismissed messages, and the dismissed message names this ad by its
 * hash code.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.FormatsGame.finishCreativePage;
import static com.meldelix.sdk.mobileads.FormatsGame.runUntilSent;
import static com.meldelix.sdk.mobileads.CoreGame.unity;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import testsupport.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class PrestitialJobTest {

    @Test
    public void prestitialShowsOnlyOnceLoaded() throws Exception {
        Activity game = FormatsGame.startedGame();
        try (UnityMessages messages = new UnityMessages()) {
            PrestitialAd ad = unity(() -> UnityHelper.createPrestitialAd(game, "PRE_Main"));
            assertFalse(unity(() -> UnityHelper.isPrestitialAdAvailable(ad)));
            unity(() -> {
                UnityHelper.showIfAvailable(ad);
                return null;
            });
            // Robolectric records each activity start request, so a null here means the early show
            // asked for no screen at all.
            assertNull(shadowOf(game).peekNextStartedActivity());

            unity(() -> {
                UnityHelper.precachePrestitialAd(ad);
                return null;
            });
            // Advances the simulated runtime after the precache request and before the creative
            // page is finished, so the loaded message is only awaited once both have happened.
            CoreGame.run(500);
            finishCreativePage("PRE_Main");
            runUntilSent(messages, "OnPrestitialAdLoaded");
            assertTrue(unity(() -> UnityHelper.isPrestitialAdAvailable(ad)));
            unity(() -> {
                UnityHelper.showIfAvailable(ad);
                return null;
            });
            // Under Robolectric a requested activity is only recorded, not started, so the ad
            // screen is launched by hand here.
            ActivityController<InterstitialActivity> screen = FormatsGame.launchAdScreen(game);
            runUntilSent(messages, "OnPrestitialAdDisplayed");
            FormatsGame.closeAdScreen(screen);
            runUntilSent(messages, "OnPrestitialAdDismissed");
            // The dismissed message carries the ad's hashCode as a quoted string, which ties the
            // message to this ad instance.
            assertTrue(messages.last("OnPrestitialAdDismissed").contains("\"objectHashCode\":\"" + ad.hashCode() + "\""));
            unity(() -> {
                UnityHelper.destroyPrestitialAd(ad);
                return null;
            });
        }
    }
}
