/*
 * Exercises a custom content loader for slot CC_Main. The test decodes item 107's payload from the
 * OnCustomContentLoaded message and reads item 108's from the helper's map. It then tracks a
 * display, a click, a handled click and a failure, and destroys both items and the loader. Finally
 * it checks the redirect intent started by the handled click, and that the backend got a click
 * event and a failedAd event with item 108's message and ids.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.FormatsGame.runUntilSent;
import static com.meldelix.sdk.mobileads.CoreGame.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.meldelix.sdk.mobileads.unity.UnityCustomContentDelegate;
import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import testsupport.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class CustomContentJobTest {

    @Test
    public void customContentLoadsItsPayloadsAndAHandledClickOpensTheRedirect() throws Exception {
        Activity game = FormatsGame.startedGame();
        try (UnityMessages messages = new UnityMessages()) {
            UnityCustomContentDelegate loader = unity(UnityHelper::createCustomContentLoader);
            unity(() -> {
                UnityHelper.loadCustomContent(game, loader, "CC_Main");
                return null;
            });
            runUntilSent(messages, "OnCustomContentLoaded");
            // each item is "<line item id>:<slot>:<base64 payload>"; the base64 text runs on several lines
            String loaded = messages.last("OnCustomContentLoaded");
            assertTrue(loaded, loaded.startsWith("107:CC_Main:"));
            // Everything after the "107:CC_Main:" prefix is taken as the base64 text of item 107's
            // JSON payload.
            String encoded = loaded.substring("107:CC_Main:".length());
            JSONObject payload = new JSONObject(new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8));
            assertEquals("Starter bundle", payload.getString("title"));
            // Item 108 is looked up by its line item id as a long key in the helper's static map,
            // not through a message.
            assertEquals("Coin pack", UnityHelper.sCustomContentLineItemMap.get(108L).getJsonPayload().getString("title"));

            unity(() -> {
                UnityHelper.trackDisplayedCustomContent("107");
                UnityHelper.trackClickedCustomContent("107", "session-42");
                // The handled click sends OnHandledClick as "<line item id>:<slot>" and starts an
                // activity for the content's redirect URL.
                UnityHelper.trackAndHandleClickedCustomContent("108", "StoreActivity");
                UnityHelper.trackFailedToDisplayCustomContent("108", "texture_missing");
                return null;
            });
            runUntilSent(messages, "OnHandledClick");
            assertEquals("108:CC_Main", messages.last("OnHandledClick"));
            // Robolectric records activities started on the application, and
            // getNextStartedActivity hands back the oldest one not yet read.
            Intent opened = shadowOf(game.getApplication()).getNextStartedActivity();
            assertEquals("https://example.org/store/coins", opened.getDataString());

            unity(() -> {
                UnityHelper.destroyCustomContent("107");
                UnityHelper.destroyCustomContent("108");
                // a failure for content that is gone is only logged
                UnityHelper.trackFailedToDisplayCustomContent("108", "texture_missing");
                UnityHelper.destroyCustomContentLoader(loader);
                return null;
            });
            // Both events reach the backend asynchronously, so the test waits for the click and a
            // failedAd before it asserts.
            FormatsGame.runUntil(() -> FormatsGame.backend.receivedEventTypes().contains("click")
                    && !CoreGame.events(FormatsGame.backend, "failedAd").isEmpty());
            assertTrue(FormatsGame.backend.receivedEventTypes().contains("click"));
            // the failure is reported for the content's own line item (108), not the slot's first
            JSONObject failed = CoreGame.events(FormatsGame.backend, "failedAd").get(0);
            assertEquals("texture_missing", failed.getString("message"));
            assertEquals(108, failed.getLong("lineItemId"));
            // Creative 308 is expected because the failure is tied to line item 108 and its
            // creative.
            assertEquals(308, failed.getLong("creativeId"));
        }
    }
}
