package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;

/** A service that runs beside the ad factory (e.g. a network's tracker), started and stopped with it. */
public interface AdService {
    void start(Context context, AdsDelegate delegate, ClientConfigOptions options);

    void setAdsDelegate(AdsDelegate delegate);

    void pause();

    void resume();

    void destroy();
}
