package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.mobileads.util.AdLog;

/**
 * Loads and shows prestitial ads: an interstitial controller for a slot of type Prestitial that
 * shows only an ad that is already loaded.
 */
public class PrestitialController extends InterstitialController implements PrestitialAd {
    private static final String LOG_TAG = PrestitialController.class.getSimpleName();

    private PrestitialController(Context context, PrestitialControllerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Returns one shared controller per slot name, like the interstitial and rewarded ones.
     */
    public static PrestitialController createInstance(Context context,
                                                      PrestitialControllerParameters parameters) {
        PrestitialController controller = (PrestitialController) InterstitialController
                .getFullScreenAd(parameters.mSlotName);
        if (controller == null) {
            controller = new PrestitialController(context, parameters);
            InterstitialController.addInterstitialController(parameters.mSlotName, controller);
        }
        InterstitialController.incrementActiveNumOfSurfacingPoints(controller);
        return controller;
    }

    @Override
    protected boolean canRetryLoadForConfiguration(AdConfiguration configuration) {
        return configuration.shouldRetryPrestitialLoad();
    }

    @Override
    public void setDelegate(InterstitialAdDelegate delegate) {
        addDelegate(delegate);
    }

    @Override
    public void showIfAvailable() {
        if (isAvailable()) {
            show((Activity) null, false, null);
        } else {
            AdLog.d(LOG_TAG, "No prestitial ad ready for " + getAdSlotName());
        }
    }
}
