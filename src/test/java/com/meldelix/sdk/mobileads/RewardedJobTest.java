/*
 * Runs one full rewarded-ad session through UnityHelper: precache and load, report prompt and
 * surface analytics, show, take a credit from the creative, dismiss, then validate the credit with
 * the backend twice. The impression id read from OnCreditAvailable links the credit, the dismissal
 * and both validations. The first validation succeeds with the coins reward of 50, and the second
 * fails as already redeemed. Finally the test waits until the fake backend has received the four
 * analytics events reported before the show.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.FormatsGame.creativeCommand;
import static com.meldelix.sdk.mobileads.FormatsGame.finishCreativePage;
import static com.meldelix.sdk.mobileads.FormatsGame.runUntilSent;
import static com.meldelix.sdk.mobileads.CoreGame.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import testsupport.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class RewardedJobTest {

    @Test
    public void rewardedAdCreditsTheWatcherAndTheBackendValidatesTheCreditOnce() throws Exception {
        Activity game = FormatsGame.startedGame();
        try (UnityMessages messages = new UnityMessages()) {
            RewardedAd ad = FormatsGame.precachedRewarded(game, "RWD_Main");
            finishCreativePage("RWD_Main");
            runUntilSent(messages, "OnRewardedAdLoaded");
            assertTrue(unity(() -> UnityHelper.isRewardedAdAvailable(ad)));
            unity(() -> {
                // These analytics calls run before the show, and the last assertion waits for the
                // events they produce to reach the backend.
                UnityHelper.didPrompt(ad, "shop");
                UnityHelper.didPromptAccept(ad, "shop");
                UnityHelper.didSurface(ad);
                UnityHelper.didSurfaceClick(ad);
                UnityHelper.showRewardedAd(ad, game, "shop");
                return null;
            });
            ActivityController<InterstitialActivity> screen = FormatsGame.launchAdScreen(game);
            runUntilSent(messages, "OnRewardedAdDisplayed");

            // the creative's script reports the reward, then closes
            creativeCommand("RWD_Main", "mraid://credit");
            runUntilSent(messages, "OnCreditAvailable");
            // This impression id is the key that the dismissed message and both validation calls
            // are checked against.
            String impressionId = new JSONObject(messages.last("OnCreditAvailable")).getString("impressionId");
            // The creative asks to close, but the activity is only torn down by hand in the next
            // step, and only then is the dismissed message awaited.
            creativeCommand("RWD_Main", "mraid://close");
            screen.pause().stop().destroy();
            runUntilSent(messages, "OnRewardedAdDismissed");
            JSONObject dismissed = new JSONObject(messages.last("OnRewardedAdDismissed"));
            // didReceiveCredit arrives as the string "1", not as a JSON boolean.
            assertEquals("1", dismissed.getString("didReceiveCredit"));
            assertEquals(impressionId, dismissed.getString("impressionId"));

            unity(() -> {
                UnityHelper.didNotOfferAd(ad);
                UnityHelper.validateCredit(game, impressionId);
                return null;
            });
            runUntilSent(messages, "OnValidationSuccess");
            JSONObject reward = new JSONObject(messages.last("OnValidationSuccess")).getJSONObject("reward");
            assertEquals("coins", reward.getString("type"));
            assertEquals("50", reward.getString("value"));
            // Validating the same impression id a second time must fail with reward.redeemed, so a
            // credit can be redeemed only once.
            unity(() -> {
                UnityHelper.validateCredit(game, impressionId);
                return null;
            });
            runUntilSent(messages, "OnValidationFailure");
            assertEquals("reward.redeemed", new JSONObject(messages.last("OnValidationFailure")).getString("errorCode"));
            unity(() -> {
                UnityHelper.notifyCreditProcessed(impressionId);
                UnityHelper.destroyRewardedAd(ad);
                return null;
            });

            // Events reach the backend later than the calls that report them, so this waits for
            // surface_click, the last one reported, before reading the list.
            FormatsGame.runUntil(() -> FormatsGame.backend.receivedEventTypes().contains("surface_click"));
            List<String> events = FormatsGame.backend.receivedEventTypes();
            // The received list is the failure message, so a missing type shows which events did
            // arrive.
            assertTrue(events.toString(), events.containsAll(List.of("prompted", "prompt_accept", "surfaced", "surface_click")));
        }
    }
}
