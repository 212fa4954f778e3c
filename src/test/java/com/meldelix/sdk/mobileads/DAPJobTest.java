/*
 * Takes a DAP icon for slot DAP_Main on the "lobby" surface through precache, load, show, hide and
 * destroy. The load and display messages must both read "<view hash code>:lobby", so each one
 * names both the view and its surface.
 */
package com.meldelix.sdk.mobileads;

import static com.meldelix.sdk.mobileads.FormatsGame.finishCreativePage;
import static com.meldelix.sdk.mobileads.FormatsGame.runUntilSent;
import static com.meldelix.sdk.mobileads.CoreGame.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.meldelix.sdk.mobileads.unity.UnityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.UnityMessages;

@RunWith(RobolectricTestRunner.class)
public class DAPJobTest {

    @Test
    public void dapIconLoadsAndShowsOnItsSurface() throws Exception {
        Activity game = FormatsGame.startedGame();
        try (UnityMessages messages = new UnityMessages()) {
            DAPView dap = unity(() -> UnityHelper.createDAPView(game, "DAP_Main", "lobby", 80, 80));
            assertNotNull(dap);
            unity(() -> {
                UnityHelper.precacheDAP(dap);
                return null;
            });
            // Lets the precache run for 500 ms before the DAP_Main creative page is finished.
            CoreGame.run(500);
            finishCreativePage("DAP_Main");
            runUntilSent(messages, "OnDapIconLoaded");
            assertEquals(dap.hashCode() + ":lobby", messages.last("OnDapIconLoaded"));

            unity(() -> {
                UnityHelper.showDAPIcon(game, dap, 20, 200, 80, 80);
                return null;
            });
            runUntilSent(messages, "OnDAPIconDisplayed");
            assertEquals(dap.hashCode() + ":lobby", messages.last("OnDAPIconDisplayed"));
            // The shown icon view itself is VISIBLE, while hiding acts on its parent, as the next
            // check shows.
            assertEquals(View.VISIBLE, dap.getVisibility());
            unity(() -> {
                UnityHelper.hideDAPIcon(dap);
                return null;
            });
            // Hiding makes the parent view GONE, as it does for banners.
            assertEquals(View.GONE, ((View) dap.getParent()).getVisibility());
            unity(() -> {
                UnityHelper.destroyDAP(dap);
                return null;
            });
        }
    }
}
