/*
 * Registers the Amazon ad SDK using the APS bidder settings from the shared prebid configuration,
 * then fetches prebid demand for each ad unit. initialize runs the global setup and reports
 * success to its callback even when no APS configuration is registered. fetchDemand reads the
 * stored configuration, looks up the entry for the context's ad unit ID, and hands it to an
 * AmazonPrebidFetcher, or fails the callback when no entry matches. The stored configuration is
 * assigned only during initialize, so fetchDemand depends on initialize having run while an APS
 * configuration was present.
 */
package com.meldelix.sdk.mobileads.amazon;

import android.content.Context;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.meldelix.sdk.mobileads.prebid.AmazonPrebidConfigData;
import com.meldelix.sdk.mobileads.prebid.AmazonPrebidderConfiguration;
import com.meldelix.sdk.mobileads.prebid.DemandPartnerContext;
import com.meldelix.sdk.mobileads.prebid.PrebidConfiguration;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants;
import com.meldelix.sdk.mobileads.prebid.PrebidResult;
import com.meldelix.sdk.mobileads.prebid.PrebiddingController;
import com.meldelix.sdk.mobileads.prebid.PrebiddingDemandPartner;

public class AmazonPrebidDemandPartner implements PrebiddingDemandPartner {
    private static final String LOG_TAG = "AmazonPrebidFetcher";
    /**
     * Assigned only in setGlobalSettings when an APS configuration exists; fetchDemand reads its
     * per-ad-unit config map.
     */
    private AmazonPrebidderConfiguration mAmazonPrebidderConfiguration;
    private final boolean mIsDevelopmentModeEnabled;

    public AmazonPrebidDemandPartner(boolean isDevelopmentModeEnabled) {
        mIsDevelopmentModeEnabled = isDevelopmentModeEnabled;
    }

    @Override
    public void initialize(InitializationCallback initializationCallback, Context sdkConfiguredApplicationContext) {
        setGlobalSettings(sdkConfiguredApplicationContext);
        initializationCallback.onSuccess();
    }
    private void setGlobalSettings(Context appContext) {
        PrebidConfiguration config = PrebidConfiguration.getInstance();
        AmazonPrebidderConfiguration amazonPrebidderConfiguration = (AmazonPrebidderConfiguration) config.getBidderConfiguration(PrebidConstants.BidderType.APS);

        // With no APS configuration, nothing is registered and the field stays null, yet
        // initialize still reports success.
        if (amazonPrebidderConfiguration != null) {
            mAmazonPrebidderConfiguration = amazonPrebidderConfiguration;
            AdRegistration.getInstance(mAmazonPrebidderConfiguration.getAmazonAppKey(), appContext);
            // Declares MRAID 1.0 through 3.0 support and pairs it with the custom MRAID policy.
            String[] versions = {"1.0", "2.0", "3.0"};
            AdRegistration.setMRAIDSupportedVersions(versions);
            AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);

            // Amazon SDK logging is turned on only when the constructor's development flag was
            // true.
            if (mIsDevelopmentModeEnabled) {
                AdRegistration.enableLogging(true);
            }
        }
    }

    @Override
    public PrebidConstants.BidderType getBidderType() {
        return PrebidConstants.BidderType.APS;
    }

    @Override
    public void fetchDemand(DemandPartnerContext<?, ?> context, final PrebiddingController.FetchDemandCallback callback) {
        AmazonPrebidConfigData configData = (AmazonPrebidConfigData)
                mAmazonPrebidderConfiguration.getConfigData().get(context.getAdUnitId());

        // A missing map entry for this ad unit ends the request with an error instead of starting
        // a fetch.
        if (configData == null) {
            PrebidResult.PrebidderError e = new PrebidResult.PrebidderError("No configuration available for the provided ad unit ID");
            callback.onFailure(e);
            return;
        }

        new AmazonPrebidFetcher(context, configData)
                .performPrebidAdLoad(callback);
    }

    @Override
    public String getSDKVersion() {
        String fullVersion = AdRegistration.getVersion();
        // Returns everything after the first 12 characters of the SDK's version string; a string
        // shorter than 12 characters makes substring throw.
        String versionNumber = fullVersion.substring(12);
        return versionNumber;
    }
}
