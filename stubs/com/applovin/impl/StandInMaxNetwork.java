// Stand-in for the AppLovin MAX SDK (com.applovin:applovin-sdk), written from its callers in this project.
// Not an SDK class: the stand-in's plain ad server, shared by its ad formats.
package com.applovin.impl;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxMediatedNetworkInfo;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Answers ad loads with a plain ad from the "AppLovin" network. A load fails before the SDK has
 * started, and for an ad unit id that is not 16 hex digits. The ad's revenue is the floor the ad
 * carries (extra parameter "jC7Fp", a CPM: revenue per impression is CPM / 1000), else 0 and
 * "undefined".
 */
public final class StandInMaxNetwork {
    public static final String NETWORK_NAME = "AppLovin";
    public static final int ERROR_CODE_UNSPECIFIED = -1;
    public static final int ERROR_CODE_INVALID_AD_UNIT_ID = -5603;
    public static final int ERROR_CODE_SDK_NOT_INITIALIZED = -5601;
    public static final int ERROR_CODE_FULLSCREEN_AD_ALREADY_SHOWING = -23;
    public static final int ERROR_CODE_FULLSCREEN_AD_NOT_READY = -24;
    /** How long a full-screen ad stays on screen before it closes itself. */
    public static final long FULL_SCREEN_DURATION_MS = 3000;
    static final String FLOOR_PARAMETER = "jC7Fp";

    private static final Pattern AD_UNIT_ID = Pattern.compile("[0-9a-fA-F]{16}");
    public static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandInMaxNetwork() {
    }

    public interface Answer {
        void onAnswer(MaxAd ad, MaxError error);
    }

    private static Context context;

    /** The SDK's context (set by AppLovinSdk.getInstance): ads made without one use it. */
    public static Context context() {
        if (context == null) {
            throw new IllegalStateException("AppLovinSdk.getInstance(Context) was never called");
        }
        return context;
    }

    public static void setContext(Context sdkContext) {
        context = sdkContext;
    }

    public static void checkAdUnitId(String adUnitId) {
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            throw new IllegalArgumentException("No ad unit ID specified");
        }
    }

    public static void load(String adUnitId, MaxAdFormat format, Map<String, String> extraParameters, String placement, Answer answer) {
        final long start = SystemClock.elapsedRealtime();
        final boolean started = AppLovinSdk.getInstance(null).isInitialized();
        MAIN.post(() -> {
            long latency = SystemClock.elapsedRealtime() - start;
            if (!started) {
                answer.onAnswer(null, error(ERROR_CODE_SDK_NOT_INITIALIZED, "The SDK is not initialized", latency));
            } else if (!AD_UNIT_ID.matcher(adUnitId).matches()) {
                answer.onAnswer(null, error(ERROR_CODE_INVALID_AD_UNIT_ID, "Invalid ad unit ID " + adUnitId, latency));
            } else {
                // Every load from a started SDK with a 16-hex-digit ad unit id fills here; the
                // stub never answers with no fill or a network error, as real MAX loads can.
                answer.onAnswer(ad(adUnitId, format, extraParameters.get(FLOOR_PARAMETER), placement, latency), null);
            }
        });
    }

    public static MaxError error(int code, String message, long latency) {
        return new MaxError() {
            @Override public int getCode() { return code; }

            @Override public String getMessage() { return message; }

            @Override public long getRequestLatencyMillis() { return latency; }

            @Override public MaxAdWaterfallInfo getWaterfall() { return null; }

            @Override public String toString() { return "MaxError{code=" + code + ", message=" + message + "}"; }
        };
    }

    private static MaxAd ad(String adUnitId, MaxAdFormat format, String floor, String placement, long latency) {
        double cpm = 0;
        boolean known = false;
        if (floor != null) {
            try {
                cpm = Double.parseDouble(floor.trim());
                known = cpm > 0;
            } catch (NumberFormatException ignored) {
                // An unreadable floor is no floor.
            }
        }
        // Revenue here comes from the floor the app set, not from an auction. A floor of "2.5"
        // gives 0.0025 "estimated"; "0", "-1" or "x" give 0 "undefined".
        final double revenue = known ? cpm / 1000d : 0d;
        final String precision = known ? "estimated" : "undefined";
        final String creativeId = UUID.randomUUID().toString();
        final MaxNetworkResponseInfo response = new MaxNetworkResponseInfo() {
            @Override public AdLoadState getAdLoadState() { return AdLoadState.AD_LOADED; }

            @Override public MaxMediatedNetworkInfo getMediatedNetwork() { return NETWORK; }

            @Override public Bundle getCredentials() {
                Bundle credentials = new Bundle();
                credentials.putString("placement_id", adUnitId);
                return credentials;
            }

            @Override public long getLatencyMillis() { return latency; }

            @Override public MaxError getError() { return null; }
        };
        // The waterfall always holds one loaded response from the AppLovin network, while a real
        // MAX waterfall can list several networks that were tried.
        final List<MaxNetworkResponseInfo> responses = Collections.singletonList(response);
        return new MaxAd() {
            @Override public MaxAdFormat getFormat() { return format; }

            @Override public String getAdUnitId() { return adUnitId; }

            @Override public String getNetworkName() { return NETWORK_NAME; }

            @Override public String getNetworkPlacement() { return adUnitId; }

            @Override public String getPlacement() { return placement; }

            @Override public String getCreativeId() { return creativeId; }

            @Override public double getRevenue() { return revenue; }

            @Override public String getRevenuePrecision() { return precision; }

            @Override public long getRequestLatencyMillis() { return latency; }

            @Override public MaxAdWaterfallInfo getWaterfall() { return () -> responses; }

            @Override public AppLovinSdkUtils.Size getSize() { return format.getSize(); }
        };
    }

    private static final MaxMediatedNetworkInfo NETWORK = new MaxMediatedNetworkInfo() {
        @Override public String getName() { return NETWORK_NAME; }

        @Override public String getAdapterClassName() { return "com.applovin.mediation.adapters.AppLovinMediationAdapter"; }

        @Override public String getAdapterVersion() { return AppLovinSdk.VERSION; }

        @Override public String getSdkVersion() { return AppLovinSdk.VERSION; }

        @Override public InitializationStatus getInitializationStatus() { return InitializationStatus.INITIALIZED_SUCCESS; }
    };
}
