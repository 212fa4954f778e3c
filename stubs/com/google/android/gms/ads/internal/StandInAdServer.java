// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
// Not an SDK class: the stand-in's plain ad server, shared by its ad formats.
package com.google.android.gms.ads.internal;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Answers ad requests with a plain ad. An empty ad unit id, or one that is not an AdMob id
 * ("ca-app-pub-N/N") for an AdMob request or an Ad Manager path ("/network/...") for an Ad Manager
 * request, fails as an invalid request. The ad's value is the floor the request carries (AdMob's
 * "rusd", in cents), else unknown (0).
 */
public final class StandInAdServer {
    public static final String DOMAIN = "com.google.android.gms.ads";
    public static final String ADMOB_ADAPTER = "com.google.ads.mediation.admob.AdMobAdapter";
    /** How long a full-screen ad stays on screen before it closes itself. */
    public static final long FULL_SCREEN_DURATION_MS = 3000;

    private static final Pattern ADMOB_AD_UNIT = Pattern.compile("ca-app-pub-\\d+/\\d+");
    private static final Pattern AD_MANAGER_AD_UNIT = Pattern.compile("/\\d+(/[^/\\s]+)+");

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private StandInAdServer() {
    }

    public interface Answer {
        void onAnswer(ResponseInfo responseInfo, LoadAdError error);
    }

    /** Answers a request on the main thread, as the network's answer arrives. */
    public static void request(String adUnitId, AdRequest request, Answer answer) {
        final long start = SystemClock.elapsedRealtime();
        final LoadAdError error = check(adUnitId, request);
        MAIN.post(() -> {
            if (error != null) {
                answer.onAnswer(null, error);
                return;
            }
            long latency = SystemClock.elapsedRealtime() - start;
            boolean adManager = request instanceof AdManagerAdRequest;
            AdapterResponseInfo adapter = new AdapterResponseInfo(ADMOB_ADAPTER,
                    adManager ? "Google Ad Manager" : "AdMob Network", latency);
            answer.onAnswer(new ResponseInfo(UUID.randomUUID().toString(), adapter, extras(request)), null);
        });
    }

    private static LoadAdError check(String adUnitId, AdRequest request) {
        if (request == null) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: no ad request.", DOMAIN);
        }
        if (adUnitId == null || adUnitId.trim().isEmpty()) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: missing ad unit ID.", DOMAIN);
        }
        Pattern format = request instanceof AdManagerAdRequest ? AD_MANAGER_AD_UNIT : ADMOB_AD_UNIT;
        if (!format.matcher(adUnitId).matches()) {
            return new LoadAdError(AdRequest.ERROR_CODE_INVALID_REQUEST, "Invalid request: unknown ad unit ID " + adUnitId + ".", DOMAIN);
        }
        return null;
    }

    private static Bundle extras(AdRequest request) {
        Bundle extras = new Bundle();
        double value = 0;
        Bundle admob = request.getNetworkExtrasBundle(AdMobAdapter.class);
        String floorCents = admob != null ? admob.getString("rusd") : null;
        boolean known = false;
        if (floorCents != null) {
            try {
                // The floor is a CPM in cents; one impression is worth CPM / 1000.
                value = Double.parseDouble(floorCents) / 100d / 1000d;
                known = true;
            } catch (NumberFormatException ignored) {
                // An unreadable floor is no floor.
            }
        }
        extras.putDouble("ad_value", value);
        extras.putString("ad_value_precision", known ? "estimated" : "unknown");
        extras.putString("ad_value_currency", "USD");
        return extras;
    }

    /** The value of the ad answered in responseInfo. */
    public static AdValue adValue(ResponseInfo responseInfo) {
        Bundle extras = responseInfo.getResponseExtras();
        boolean known = "estimated".equals(extras.getString("ad_value_precision"));
        return new AdValue(known ? AdValue.PrecisionType.ESTIMATED : AdValue.PrecisionType.UNKNOWN,
                extras.getString("ad_value_currency"), Math.round(extras.getDouble("ad_value") * 1_000_000d));
    }

    /** A plain ad's content: a solid view. */
    public static View content(android.content.Context context, int color) {
        View view = new View(context);
        view.setBackgroundColor(color);
        return view;
    }

    /** Shows one full-screen ad, once. */
    public static final class FullScreen {
        private final ResponseInfo responseInfo;
        private FullScreenContentCallback callback;
        private OnPaidEventListener paidEventListener;
        private boolean shown;

        public FullScreen(ResponseInfo responseInfo) {
            this.responseInfo = responseInfo;
        }

        public void setFullScreenContentCallback(FullScreenContentCallback callback) {
            this.callback = callback;
        }

        public FullScreenContentCallback getFullScreenContentCallback() {
            return callback;
        }

        public void setOnPaidEventListener(OnPaidEventListener listener) {
            this.paidEventListener = listener;
        }

        /** Shows the ad; onCompleted runs when it was watched to its end, before it closes. */
        public void show(Activity activity, Runnable onCompleted) {
            if (shown) {
                failToShow(1, "The ad has already been shown.");
                return;
            }
            if (activity == null || activity.isFinishing()) {
                failToShow(4, "The ad can not be shown when app is not in foreground.");
                return;
            }
            shown = true;
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            View content = content(activity, Color.DKGRAY);
            content.setOnClickListener(v -> {
                if (callback != null) callback.onAdClicked();
            });
            dialog.setContentView(content);
            dialog.setOnDismissListener(d -> {
                if (callback != null) callback.onAdDismissedFullScreenContent();
            });
            dialog.show();
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
                callback.onAdImpression();
            }
            if (paidEventListener != null) {
                paidEventListener.onPaidEvent(adValue(responseInfo));
            }
            MAIN.postDelayed(() -> {
                if (dialog.isShowing()) {
                    if (onCompleted != null) onCompleted.run();
                    dialog.dismiss();
                }
            }, FULL_SCREEN_DURATION_MS);
        }

        private void failToShow(int code, String message) {
            if (callback != null) {
                callback.onAdFailedToShowFullScreenContent(new AdError(code, message, DOMAIN));
            }
        }
    }
}
