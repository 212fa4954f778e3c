package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

/** Credits granted by rewarded ads, handed to the game until it says it has processed each. */
public interface IncentivizedCreditQueue {
    void start(Context context, AdsDelegate delegate, ClientConfigOptions options);

    void setAdsDelegate(AdsDelegate delegate);

    void pause();

    void resume();

    void destroy();

    void addCredit(IncentivizedCredit credit);

    void onCreditProcessed(IncentivizedCredit credit);
}
