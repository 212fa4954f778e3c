/*
 * Callbacks the game implements for granted credits, per-SDK session start and mediator
 * initialisation results, auth token fetch, failure and refresh, and tracked impressions; the sdk
 * argument names which SDK reported.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/** The game's listener for the SDK's session, auth, credit and impression events. */
public interface AdsDelegate {
    void processCredit(IncentivizedCredit credit);

    void sessionStartSuccessful(String sdk, String message);

    void sessionStartFailure(String sdk, String message);

    void mediatorSdkInitializationFinished(String sdk, String message, boolean isSuccessful);

    void authSessionFetchSuccessful(String authToken);

    void authSessionFetchFailure(String message);

    void authSessionRefreshed(String authToken);

    void didTrackImpression(MeldelixImpressionData impressionData);

    void didTrackImpressionData(MeldelixImpressionData impressionData);
}
