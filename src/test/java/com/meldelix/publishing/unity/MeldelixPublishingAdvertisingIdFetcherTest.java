/*
 * Robolectric tests of MeldelixPublishingAdvertisingIdFetcher under the system properties that
 * each test sets. Each test asks for the advertising id once and checks the id and the limit flag
 * passed to the callback. request() gathers the single result in the shared list.
 */
package com.meldelix.publishing.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeldelixPublishingAdvertisingIdFetcherTest {
  private final List<Object[]> results = new ArrayList<>();

  @Before
  public void setUp() {
    // Before each test, a fully set-up UnityPlayerActivity is placed in
    // UnityPlayer.currentActivity, so the fetcher runs with a live activity.
    UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
  }

  @After
  public void tearDown() {
    // Clearing both properties keeps one test's settings out of the next. The second test depends
    // on neither property being set.
    System.clearProperty("com.google.android.gms.available");
    System.clearProperty("com.google.android.gms.ads.limitAdTracking");
  }

  private Object[] request() throws InterruptedException {
    new MeldelixPublishingAdvertisingIdFetcher().requestAdvertisingId((id, limit) -> results.add(new Object[] {id, limit}));
    // the id is read on a background thread and handed back on the main thread
    for (int i = 0; i < 500 && results.isEmpty(); i++) {
      // Polls up to 500 times at 10 ms each, about five seconds in all. Each round drains the
      // paused main looper so that the callback posted to the main thread can run.
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Exactly one callback is expected, so a second delivery would fail here.
    assertEquals(1, results.size());
    return results.remove(0);
  }

  @Test
  public void givesTheIdAndTheLimitFlag() throws InterruptedException {
    System.setProperty("com.google.android.gms.available", "true");
    System.setProperty("com.google.android.gms.ads.limitAdTracking", "true");

    Object[] result = request();

    assertNotNull(result[0]);
    assertFalse(((String) result[0]).isEmpty());
    assertEquals(Boolean.TRUE, result[1]);
  }

  @Test
  public void withoutPlayServicesGivesEmptyIdAndNoLimit() throws InterruptedException {
    // With no properties set, the test expects an empty string rather than null for the id, and a
    // false limit flag.
    Object[] result = request();

    assertEquals("", result[0]);
    assertEquals(Boolean.FALSE, result[1]);
  }
}
