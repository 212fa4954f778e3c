package com.meldelix.sdk.mobileads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.service.ApiCall;
import com.meldelix.sdk.mobileads.unity.UnityHelper;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import adsbackend.AdsBackendServer;
import testsupport.UnityMessages;

/**
 * The game's side for the core job tests: the backend stand-in, the Unity activity, and calls made
 * from a "Unity thread" while the Android main looper and clock run (Unity calls the helper from
 * its own thread, not the UI thread).
 */
final class CoreGame {
    private static final ExecutorService UNITY_THREAD = Executors.newSingleThreadExecutor();

    private CoreGame() {
    }

    static Activity activity() {
        Activity activity = Robolectric.buildActivity(com.unity3d.player.UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        return activity;
    }

    static AdsBackendServer backend(String dataFile) throws Exception {
        AdsBackendServer backend = new AdsBackendServer(dataFile);
        ApiCall.setBaseUrl(backend.start());
        return backend;
    }

    /** Starts the SDK as the game does (no mediator, no init config) and waits for the session start. */
    static void startSdk(Activity activity) throws Exception {
        try (UnityMessages messages = new UnityMessages()) {
            unityRun(() -> {
                UnityHelper.setDefaultMediator("none");
                UnityHelper.start(activity, new ZadeContext(), "demo-game", 77, new ClientConfigOptions(),
                        "2022.3.10f1", "14.5.0", null, false, false);
            });
            runUntil(() -> messages.last("OnSessionStartSuccess") != null);
        }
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

    static void unityRun(ThrowingRunnable call) throws Exception {
        unity(() -> {
            call.run();
            return null;
        });
    }

    interface ThrowingRunnable {
        void run() throws Exception;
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

    /** Runs until the condition holds, or 10 s pass. */
    static void runUntil(BooleanSupplier condition) {
        runUntil(condition, 10_000);
    }

    /** Runs until the condition holds, or timeoutMs pass. */
    static void runUntil(BooleanSupplier condition, long timeoutMs) {
        for (long t = 0; t < timeoutMs && !condition.getAsBoolean(); t += 5) {
            step();
        }
    }

    /** The events of that type the backend received. */
    static List<JSONObject> events(AdsBackendServer backend, String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : backend.getReceivedEvents()) {
            if (type.equals(event.optString("type"))) {
                found.add(event);
            }
        }
        return found;
    }
}
