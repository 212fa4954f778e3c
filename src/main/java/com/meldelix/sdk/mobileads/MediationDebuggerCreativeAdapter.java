package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.model.LineItem;

/**
 * The adapter of a MEDIATION_DEBUGGER line item: "showing" it opens the mediator's own debugger
 * screen. There is nothing to load, and the SDK does not hear when the debugger closes, so the ad
 * counts as closed as soon as the debugger is open.
 */
public class MediationDebuggerCreativeAdapter extends BaseCreativeAdapter {

    public MediationDebuggerCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate, AdReportService adReportService) {
        super(lineItem, delegate, adReportService);
    }

    @Override
    public void loadAd(Context context) {
        mDelegate.onLoadedAd(this, null);
    }

    @Override
    public boolean isDirect() {
        return true;
    }

    @Override
    public void showDirectAd(String surfaceName) {
        if (MeldelixAdsManager.showMediationDebugger()) {
            mDelegate.onDisplayedDirectAd(this);
            mDelegate.onDirectAdClosed(this);
        } else {
            mDelegate.onFailedToDisplayDirectAd(this,
                    new AdLifeCycleCallbackDetails(null, "The mediation debugger could not be shown", 0));
        }
    }

    @Override
    public void showAd(AdContainer adContainer) {
        // Only shown directly.
    }

    @Override
    public void doExplicitClick() {
        // Nothing to click.
    }

    @Override
    public void onAdVisible() {
    }

    @Override
    public void onAdHidden() {
    }

    @Override
    public AdValidation validateAd() {
        // There is no creative content to validate.
        return new AdValidation();
    }
}
