package com.meldelix.sdk.mobileads.gamintegration;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdService;
import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;

/**
 * AdService for GAM. Only start has an effect; the other lifecycle calls are no-ops.
 */
public class GAMService implements AdService {
    public GAMService(AdConfiguration config) {
        // NOTE:  Accept AdConfiguration and do nothing with it
    }

    private void initGameTrackAdapter() {
        // Forwards every tracked field unchanged to MeldelixAdsManager.makeTrackCall.
        GAMTracker.setTrackCallback(MeldelixAdsManager::makeTrackCall);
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
        // The track callback is installed only when GAM tracing is enabled.
        if (configOptions.isGamTracingEnabled()) {
            initGameTrackAdapter();
        }
    }
}
