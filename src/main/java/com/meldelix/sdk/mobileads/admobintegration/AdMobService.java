/*
 * Plugs the AdMob integration into AdService; only start does any work, and when the client
 * options enable GAM tracing it registers an AdMobTracker callback that forwards each tracked
 * field to MeldelixAdsManager.makeTrackCall. The constructor and the other lifecycle methods
 * ignore their arguments.
 */
package com.meldelix.sdk.mobileads.admobintegration;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;

public class AdMobService implements AdService {
    public AdMobService(AdConfiguration config) {
        // NOTE:  Accept AdConfiguration and do nothing with it
    }

    private void initGameTrackAdapter() {
        // Forwards every tracked field unchanged to MeldelixAdsManager.makeTrackCall.
        AdMobTracker.setTrackCallback((mediationAdapterClassName,
                                       responseId, adUnitId, impressionId, moPubCampaign, moPubCreative,
                                       bidId, customId) -> MeldelixAdsManager.makeTrackCall(mediationAdapterClassName,
                responseId, adUnitId, impressionId, moPubCampaign, moPubCreative,
                bidId, customId));
    }

    @Override
    public void destroy() {
        // no op
    }

    @Override
    public void pause() {
        // no op
    }

    @Override
    public void resume() {
        // no op
    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
        // no op
    }

    @Override
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions configOptions) {
        // configOptions is dereferenced without a null check, so start needs non-null options.
        if (configOptions.isGamTracingEnabled()) {
            initGameTrackAdapter();
        }
    }
}
