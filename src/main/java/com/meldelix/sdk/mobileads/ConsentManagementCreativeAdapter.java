package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.LineItem;

/*
This creativeAdapter is associated with the consentManagement line item in the Ad-response, and does not do anything else.
 */
public class ConsentManagementCreativeAdapter extends BaseCreativeAdapter {

    public ConsentManagementCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService adReportService) {
        super(lineItem, delegate, adReportService);
    }

    @Override
    public void loadAd(Context context) {
        // We have nothing to load, so directly trigger onLoadedAd from here.
        mDelegate.onLoadedAd(this, null);
    }

    @Override
    public void doExplicitClick() {
        // Cannot click in consent management
    }

    @Override
    public void showDirectAd(String clickUrl) {
        // Reports the direct ad as displayed at once, since there is nothing to render and the
        // delegate still expects the display callback.
        mDelegate.onDisplayedDirectAd(this);
    }

    @Override
    public boolean isDirect() {
        // Always direct, so the caller takes the showDirectAd path rather than showAd.
        return true;
    }

    @Override
    public void showAd(AdContainer adContainer) {
        // Nothing to display.
    }

    @Override
    public void onAdVisible() {
        // Nothing to do here.
    }

    @Override
    public void onAdHidden() {
        // Nothing to do here.
    }

    @Override
    public AdValidation validateAd() {
        // A fresh AdValidation with no checks, as there is no creative content to validate.
        return new AdValidation();
    }
}
