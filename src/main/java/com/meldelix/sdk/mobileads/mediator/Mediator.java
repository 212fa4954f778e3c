package com.meldelix.sdk.mobileads.mediator;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.AdsNetworkInfo;
import com.meldelix.sdk.mobileads.config.MediatorContext;

import java.util.Map;

/**
 * This interface is used to initialize specific ad networks.
 * Implementations of Mediator are responsible for initializing their respective ad networks
 * and maintaining the consent level information used by the ad network.
 */
public interface Mediator {

    /**
     * Receives the delegate, report service and mediator configuration used by the other calls on
     * this mediator.
     */
    void initialize(Context activity, AdsDelegate adsDelegate, AdReportService adReportService, MediatorContext mediatorContext);

    void preInitializeNetworkSdks();

    /**
     * Providers must initialize themselves if not already initialized
     * with the ad network. Initialization is a required step for receiving
     * ads from the corresponding ad networks.
     */
    void initializeSdkIfNecessary();

    /**
     * Set the player identifier for mediators.
     */
    void setPlayerIdentifier(String playerId);

    /**
     * Set the do-not-sell flag for the ad network.
     */
    void setDoNotSell();

    /**
     * Set User's GDPR status.
     */
    void setGDPRConsent(Map<String, Boolean> purposeConsentMapByPurposeId, boolean gotAllPurposeConsentFlag);

    /**
     * Set GLOBAL Consents
     */
    void setGDPRConsent();

    /**
     * Reset User consents.
     */
    void resetGDPRConsent();

    /**
     * Show the mediation debugger.
     */
    boolean showMediationDebugger();

    /**
     * Describes the ad network behind this mediator.
     */
    AdsNetworkInfo getAdsNetworkInfo();
}
