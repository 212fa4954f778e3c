/*
 * Declares the entry point for building ads. Its lifecycle mirrors the other services: start with
 * a Context, AdsDelegate and ClientConfigOptions, then pause, resume and destroy. It also gives
 * access to the configuration and the incentivized credit queue, and has a create method for each
 * ad format, most taking an Activity and slot name.
 */
package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/** Builds the ad objects and owns the services behind them (start, pause, resume, destroy). */
public interface AdFactory {
    void start(Context context, AdsDelegate delegate, ClientConfigOptions clientConfigOptions);
    void destroy();
    void setAdsDelegate(AdsDelegate delegate);
    AdConfiguration getConfiguration();
    /**
     * Same names and argument shapes as the global context parameter methods of AdRemoteService.
     */
    void addGlobalContextParameter(String parameterName, AdTargetingValue value);
    void removeGlobalContextParameter(String parameterName);
    void removeAllGlobalContextParameters();
    BannerView createBannerView(Activity activity, String slotName, int maxAdWidth, int maxAdHeight);
    DAPView createDAPView(Activity activity, String slotName, String surfaceName, int maxAdWidth, int maxAdHeight);
    PrestitialAd createPrestitialAd(Activity activity, String slotName);
    InterstitialAd createInterstitialAd(Activity activity, String slotName);
    /**
     * This varargs form takes several slot names for one interstitial; the overload above takes a
     * single slot.
     */
    InterstitialAd createInterstitialAd(Activity activity, String... slotNames);
    InterstitialController createInterstitialControllerInternal(Activity activity, String slotName);
    RewardedAd createRewardedAd(Activity activity, String slotName);
    RewardedController createRewardedControllerInternal(Activity activity, String slotName);
    /**
     * Unlike the other create methods, this one takes no Activity, only a slot, surface name and
     * ZIGDelegate.
     */
    MeldelixInGameAd createMeldelixInGameAd(String slotName, String surfaceName, ZIGDelegate delegate);
    IncentivizedCreditQueue getIncentivizedCreditQueue();
    void pause();
    void resume();
    boolean isPaused();
    void setAdEngineUrlOverride(String urlOverride);
    void startStandInAdLoad(Context context, AdsDelegate delegate);
    /**
     * Same parameters as completeActivity on AdRemoteService.
     */
    void completeActivity(Context context, IncentivizedCredit incentivizedCredit, CompleteActivityListener completeActivityListener);
    void loadCustomContent(Activity activity, CustomContentDelegate delegate, String slotName);
}
