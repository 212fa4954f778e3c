/*
 * Checks an in-game ad from load to teardown. Loading sends OnZIGAdAvailable with the slot's line
 * item details. Reporting an event and then asking for a next line item on a one-line-item slot
 * sends OnZIGAdFailed. The reported event later reaches the backend, and because events go up with
 * the periodic upload, that last wait can take up to FormatsGame.runUntil's 12 s.
 */
package com.meldelix.sdk.mobileads;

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

import testsupport.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class InGameAdJobTest {

    @Test
    public void inGameAdDetailsComeFromTheLineItemAndEventsAreReported() throws Exception {
        Activity game = FormatsGame.startedGame();
        try (UnityMessages messages = new UnityMessages()) {
            MeldelixInGameAd ad = unity(() -> UnityHelper.createMeldelixInGameAd("ZIG_Main", "stadium_board"));
            unity(() -> {
                UnityHelper.loadMeldelixInGameAd(ad, false);
                return null;
            });
            runUntilSent(messages, "OnZIGAdAvailable");
            JSONObject details = new JSONObject(messages.last("OnZIGAdAvailable")).getJSONObject("zigAdDetails");
            assertEquals("/1234/zig_main", details.getString("adUnitId"));
            // aspectRatios is an array of width and height objects; only the first entry's width
            // is checked.
            assertEquals(16, details.getJSONArray("aspectRatios").getJSONObject(0).getInt("width"));
            assertTrue(details.getBoolean("videoSupportEnabled"));
            assertEquals(40, details.getInt("rotationInterval"));

            unity(() -> {
                // The event data is passed as a JSON string and queued for upload, not sent at
                // once.
                UnityHelper.reportMeldelixInGameAdEvent(ad, "zigImpression", "{\"visibleMs\":1500}");
                // the slot has one line item: there is no next one
                UnityHelper.loadNextAvailableMeldelixInGameAd(ad);
                return null;
            });
            runUntilSent(messages, "OnZIGAdFailed");
            // Unity matches the failure to this ad by objectHashCode, the ad's hashCode as a
            // decimal string.
            assertEquals(String.valueOf(ad.hashCode()), new JSONObject(messages.last("OnZIGAdFailed")).getString("objectHashCode"));
            unity(() -> {
                UnityHelper.destroyMeldelixInGameAd(ad);
                return null;
            });
            // The test waits on what the backend received, since the upload comes later than the
            // destroy.
            FormatsGame.runUntil(() -> FormatsGame.backend.receivedEventTypes().contains("zigImpression"));
            assertTrue(FormatsGame.backend.receivedEventTypes().contains("zigImpression"));
        }
    }
}
