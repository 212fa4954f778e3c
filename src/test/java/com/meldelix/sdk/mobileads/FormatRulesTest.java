/*
 * Checks three rules the format jobs keep: a failed creative falls back to the next line item, a
 * frequency of zero skips the show, and closing a rewarded ad early grants no credit. Each test
 * gets the shared started game and collects the SDK's Unity messages in a UnityMessages that
 * try-with-resources closes. UnityHelper calls run on the Unity thread, and FormatsGame plays the
 * web engine's and the system's part. Each test then waits for a named message before asserting on
 * its JSON.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.FormatsGame.creativeCommand;
import static com.meldelix.sdk.mobileads.FormatsGame.failCreativePage;
import static com.meldelix.sdk.mobileads.FormatsGame.finishCreativePage;
import static com.meldelix.sdk.mobileads.FormatsGame.runUntilSent;
import static com.meldelix.sdk.mobileads.CoreGame.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import testsupport.UnityMessages;

/** The rules the format jobs rest on: fallback, the ad frequency, and no credit for a skipped reward. */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {

    @Test
    public void aCreativeThatFailsToLoadFallsBackToTheNextLineItem() throws Exception {
        Activity game = FormatsGame.startedGame();
        try (UnityMessages messages = new UnityMessages()) {
            InterstitialAd ad = FormatsGame.precachedInterstitial(game, "I12_Fallback");
            // The first line item's page fails, yet no load failure reaches Unity: the SDK moves
            // on to the next line item instead of giving up.
            failCreativePage("I12_Fallback");
            assertNull(messages.last("OnInterstitialAdFailedToLoad"));
            // The slot's latest MRAID creative is now the fallback's, so this finishes the
            // fallback's page, not the failed one.
            finishCreativePage("I12_Fallback");
            runUntilSent(messages, "OnInterstitialAdLoadedInternal");
            // Only the internal loaded message carries loadedAdDetails, which is why the test
            // waits for it rather than OnInterstitialAdLoaded.
            JSONObject details = new JSONObject(messages.last("OnInterstitialAdLoadedInternal")).getJSONObject("loadedAdDetails");
            assertEquals("112", details.getString("LineItemId"));
            assertTrue(unity(() -> UnityHelper.isInterstitialAdAvailable(ad)));
        }
    }

    @Test
    public void atAFrequencyOfZeroTheShowIsSkipped() throws Exception {
        Activity game = FormatsGame.startedGame();
        try (UnityMessages messages = new UnityMessages()) {
            unity(() -> {
                // This changes the configuration shared by every test on the started SDK, so the
                // finally block below must restore it.
                UnityHelper.updateAdConfiguration("{\"interstitialAdFrequency\":0,\"maxInterstitialLineItems\":3}");
                return null;
            });
            InterstitialAd ad = unity(() -> UnityHelper.createInterstitialAd(game, "I12_Skip"));
            unity(() -> {
                UnityHelper.precacheInterstitialAd(ad);
                // Show follows precache at once, with no page finished, and the test still expects
                // the skip message, so the skip does not wait for a loaded creative.
                UnityHelper.showInterstitialAd(ad, "level_end");
                return null;
            });
            runUntilSent(messages, "OnInterstitialAdSkipped");
            // peekNextStartedActivity leaves the queue as it is. Null means the SDK started no ad
            // screen at all.
            assertNull(shadowOf(game).peekNextStartedActivity());
            assertNull(messages.last("OnInterstitialAdDisplayed"));
        } finally {
            unity(() -> {
                // Other tests expect the frequency of 100 that FormatsGame.start sets, so this
                // runs even when an assertion above fails.
                UnityHelper.updateAdConfiguration("{\"interstitialAdFrequency\":100,\"maxInterstitialLineItems\":3}");
                return null;
            });
        }
    }

    @Test
    public void closingARewardedAdBeforeItsCreditAsksFirstAndGrantsNothing() throws Exception {
        Activity game = FormatsGame.startedGame();
        try (UnityMessages messages = new UnityMessages()) {
            RewardedAd ad = FormatsGame.precachedRewarded(game, "RWD_Main");
            finishCreativePage("RWD_Main");
            runUntilSent(messages, "OnRewardedAdLoaded");
            unity(() -> {
                UnityHelper.showRewardedAd(ad, game, "shop");
                return null;
            });
            // Robolectric does not launch the activity the SDK starts, so launchAdScreen builds
            // InterstitialActivity from that intent. Without it, no displayed message would come.
            ActivityController<InterstitialActivity> screen = FormatsGame.launchAdScreen(game);
            runUntilSent(messages, "OnRewardedAdDisplayed");

            // The close arrives before any credit, so a confirm dialog appears instead of the ad
            // closing.
            creativeCommand("RWD_Main", "mraid://close");
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(confirm.isShowing());
            assertNull(messages.last("OnRewardedAdDismissed"));
            // Confirming the close, then 200 ms of main looper time to handle the click.
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            CoreGame.run(200);
            // The dismissed message only follows once the ad screen is torn down.
            screen.pause().stop().destroy();
            runUntilSent(messages, "OnRewardedAdDismissed");
            // didReceiveCredit is a string, "0" here, not a number or boolean.
            assertEquals("0", new JSONObject(messages.last("OnRewardedAdDismissed")).getString("didReceiveCredit"));
            assertNull(messages.last("OnCreditAvailable"));
            assertFalse(unity(() -> UnityHelper.isRewardedAdAvailable(ad)));
        }
    }
}
