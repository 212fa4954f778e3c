/*
 * Wraps another CreativeAdapter and passes nearly every call straight through to it, returning its
 * results unchanged, so a subclass only overrides the calls it needs to change. Two methods do not
 * forward: loadPostbidAd does nothing, and isPostbidImpression answers false on its own.
 * Subclasses reach the wrapped adapter through the protected field to add behaviour that the base
 * class leaves out.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.prebid.PrebidContext;

/**
 * Every forwarding method reads the field when it is called, so whatever adapter the field holds
 * at that moment receives the call. The decorator keeps no state of its own besides that
 * reference.
 */
public class CreativeAdapterDecorator implements CreativeAdapter {

    /**
     * Set once by the constructor with no null check, so a null adapter would only fail, with a
     * NullPointerException, at the first forwarded call. It is protected so subclasses can call
     * the wrapped adapter directly, as PostbidCreativeAdapter does for loadPostbidAd.
     */
    protected CreativeAdapter primaryCreativeAdapter;

    public CreativeAdapterDecorator(CreativeAdapter primaryCreativeAdapter) {
        this.primaryCreativeAdapter = primaryCreativeAdapter;
    }

    @Override
    public AdValidation validateAd() {
        return primaryCreativeAdapter.validateAd();
    }

    @Override
    public View getContent() {
        return primaryCreativeAdapter.getContent();
    }

    @Override
    public void loadAd(Context context) {
        primaryCreativeAdapter.loadAd(context);
    }

    /**
     * The configuration and bidfloor are dropped here, so on a plain decorator this loads nothing
     * and leaves getLastLoadedBidfloor showing the wrapped adapter's earlier state.
     */
    @Override
    public void loadPostbidAd(PostbidConfiguration postbidConfiguration, String bidfloor) {
        // Empty by default; only the postbid decorator forwards this call.
    }

    /**
     * Forwarded even though loadPostbidAd is not, so through this base class it reports whatever
     * bidfloor the wrapped adapter last recorded from its own loads.
     */
    @Override
    public String getLastLoadedBidfloor() {
        return primaryCreativeAdapter.getLastLoadedBidfloor();
    }

    @Override
    public void setPrebidContext(PrebidContext prebidContext) {
        primaryCreativeAdapter.setPrebidContext(prebidContext);
    }

    @Override
    public AdReportService getReportService() {
        return primaryCreativeAdapter.getReportService();
    }

    /**
     * Show, close and destroy calls reach the wrapped adapter in the order the caller makes them;
     * the decorator adds no checks between load and show.
     */
    @Override
    public void showAd(AdContainer container) {
        primaryCreativeAdapter.showAd(container);
    }

    @Override
    public void showDirectAd(String bidID) {
        primaryCreativeAdapter.showDirectAd(bidID);
    }

    @Override
    public void requestClose() {
        primaryCreativeAdapter.requestClose();
    }

    @Override
    public void destroyAd() {
        primaryCreativeAdapter.destroyAd();
    }

    @Override
    public boolean isSafeToRotate() {
        return primaryCreativeAdapter.isSafeToRotate();
    }

    @Override
    public boolean isDirect() {
        return primaryCreativeAdapter.isDirect();
    }

    @Override
    public boolean isSafeToReuse() {
        return primaryCreativeAdapter.isSafeToReuse();
    }

    @Override
    public void onReusedAd(LineItem lineItem) {
        primaryCreativeAdapter.onReusedAd(lineItem);
    }

    @Override
    public void onAdVisible() {
        primaryCreativeAdapter.onAdVisible();
    }

    @Override
    public void onAdHidden() {
        primaryCreativeAdapter.onAdHidden();
    }

    @Override
    public void onCloseAllowedChanged(DismissalOptions.CloseButtonPosition position) {
        primaryCreativeAdapter.onCloseAllowedChanged(position);
    }

    @Override
    public void onCallerActivityResume() {
        primaryCreativeAdapter.onCallerActivityResume();
    }

    @Override
    public void onCallerActivityPause() {
        primaryCreativeAdapter.onCallerActivityPause();
    }

    @Override
    public void doExplicitClick() {
        primaryCreativeAdapter.doExplicitClick();
    }

    @Override
    public boolean isAdTranslucent() {
        return primaryCreativeAdapter.isAdTranslucent();
    }

    @Override
    public String getNetworkRequestID() {
        return primaryCreativeAdapter.getNetworkRequestID();
    }

    @Override
    public String getNetworkType() {
        return primaryCreativeAdapter.getNetworkType();
    }

    @Override
    public String getAdGroupId() {
        return primaryCreativeAdapter.getAdGroupId();
    }

    @Override
    public Double getRevenue() {
        return primaryCreativeAdapter.getRevenue();
    }

    @Override
    public String getCreativeId() {
        return primaryCreativeAdapter.getCreativeId();
    }

    @Override
    public String getAdGroupName() {
        return primaryCreativeAdapter.getAdGroupName();
    }

    @Override
    public String getPrecision() {
        return primaryCreativeAdapter.getPrecision();
    }

    @Override
    public String getCountry() {
        return primaryCreativeAdapter.getCountry();
    }

    @Override
    public String getNetworkName() {
        return primaryCreativeAdapter.getNetworkName();
    }

    @Override
    public String getEosNetworkName() {
        return primaryCreativeAdapter.getEosNetworkName();
    }

    @Override
    public String getAdUnitFormat() {
        return primaryCreativeAdapter.getAdUnitFormat();
    }

    @Override
    public int getClientId() {
        return primaryCreativeAdapter.getClientId();
    }

    @Override
    public int getWidth() {
        return primaryCreativeAdapter.getWidth();
    }

    @Override
    public int getHeight() {
        return primaryCreativeAdapter.getHeight();
    }

    @Override
    public Long getBannerAdSize() {
        return primaryCreativeAdapter.getBannerAdSize();
    }

    @Override
    public AdContent getAdContent() {
        return primaryCreativeAdapter.getAdContent();
    }

    /**
     * Clearing acts on the wrapped adapter, so revenue getters called afterwards through this
     * decorator return whatever the wrapped adapter reports after clearing.
     */
    @Override
    public void clearRevenueData() {
        primaryCreativeAdapter.clearRevenueData();
    }

    @Override
    public Double getPublisherRevenue() {
        return primaryCreativeAdapter.getPublisherRevenue();
    }

    @Override
    public String getNetworkLineItemId() {
        return primaryCreativeAdapter.getNetworkLineItemId();
    }

    @Override
    public String getNetworkLineItemName() {
        return primaryCreativeAdapter.getNetworkLineItemName();
    }

    @Override
    public String getPlacement() {
        return primaryCreativeAdapter.getPlacement();
    }

    @Override
    public String getNetworkCreativeId() {
        return primaryCreativeAdapter.getNetworkCreativeId();
    }

    @Override
    public long getRequestLatencyMillis() {
        return primaryCreativeAdapter.getRequestLatencyMillis();
    }

    @Override
    public void reportImpressionDetails(String impressionId, long timeSinceLastImpressionMs, String lastImpressionId) {
        primaryCreativeAdapter.reportImpressionDetails(impressionId, timeSinceLastImpressionMs, lastImpressionId);
    }

    /**
     * The auction context is handed through as given, so the wrapped adapter builds the keyword
     * string entirely on its own.
     */
    @Override
    public String getTargetingKeywordsString(AuctionReportContext context) {
        return primaryCreativeAdapter.getTargetingKeywordsString(context);
    }

    @Override
    public Double getLoadedAdRevenue() {
        return primaryCreativeAdapter.getLoadedAdRevenue();
    }

    /**
     * Answers false without asking the wrapped adapter, so any postbid flag that adapter holds is
     * hidden here. PostbidCreativeAdapter does not override this, so it reports false too.
     */
    @Override
    public boolean isPostbidImpression() {
        return false;
    }
}
