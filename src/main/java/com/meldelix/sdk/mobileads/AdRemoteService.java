package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.List;

/** The ad server: ad selection, reward validation and event upload. */
public interface AdRemoteService {
    void start(Context context, AdsDelegate delegate, ClientConfigOptions options);

    void setAdsDelegate(AdsDelegate delegate);

    void pause();

    void resume();

    void destroy();

    void setReportService(AdReportService reportService);

    void addGlobalContextParameter(String key, AdTargetingValue value);

    void removeGlobalContextParameter(String key);

    void removeAllGlobalContextParameters();

    void setAdEngineUrlOverride(String urlOverride);

    /** Asks the server for line items of the slots; the listener gets the results on the main thread. */
    void selectAds(List<String> slotNames, String requestId, AdTargetingParameters localTargeting,
                   int maxLineItems, SelectAdsListener listener);

    /** Validates a granted credit with the server; the listener is called on the main thread. */
    void completeActivity(Context context, IncentivizedCredit credit, CompleteActivityListener listener);

    /** Tells the server that a rewarded creative reports its reward as granted (vic: the creative's id for it). */
    void verifyRewardGrant(Context context, IncentivizedCredit credit, String vic, int attempt);

    /** Uploads events synchronously (call off the main thread); true when the server took them. */
    boolean uploadEvents(List<AdEvent> events);
}
