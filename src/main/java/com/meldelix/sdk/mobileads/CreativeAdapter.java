/*
 * Declares the contract each creative adapter implements. An adapter loads an ad with a Context,
 * exposes its View, and shows it either in an AdContainer or directly on a named surface. It
 * reacts to visibility, close and host activity pause and resume events, and is torn down with
 * destroyAd. A second group of getters supplies reporting data such as network and line item
 * identifiers, size, latency and revenue. Postbid support comes through two default methods, which
 * do nothing or return false unless an adapter overrides them.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.prebid.PrebidContext;

public interface CreativeAdapter {
    public void loadAd(Context context);

    public View getContent();

    public void destroyAd();

    public String getNetworkType();

    public String getNetworkName();

    public String getNetworkCreativeId();

    public String getEosNetworkName();


    /**
     * The two show paths differ in how the target is given: showAd takes a container object, while
     * showDirectAd takes only a surface name.
     */
    public void showAd(AdContainer adContainer);

    public void showDirectAd(String surfaceName);

    public boolean isAdTranslucent();

    public void onAdVisible();

    public void onAdHidden();

    public void requestClose();

    /**
     * Receives the close button position when close permission changes, matching the
     * setCloseAllowed call on CreativeAdapterDelegate.
     */
    public void onCloseAllowedChanged(DismissalOptions.CloseButtonPosition position);

    public void onCallerActivityPause();

    public void onCallerActivityResume();

    public boolean isSafeToRotate();

    public boolean isSafeToReuse();

    // Reporting Methods
    public AdReportService getReportService();

    public String getNetworkRequestID();

    public String getNetworkLineItemId();

    public String getNetworkLineItemName();

    public String getAdGroupId();

    public String getAdGroupName();

    public int getClientId();

    public String getPlacement();

    public String getCreativeId();

    public String getPrecision();

    public long getRequestLatencyMillis();

    public boolean isDirect();

    public int getWidth();

    public int getHeight();

    public String getAdUnitFormat();

    /**
     * The boxed Double return type lets an implementation return null, so callers must check for
     * null before unboxing, or a NullPointerException follows.
     */
    public Double getRevenue();

    public Double getPublisherRevenue();

    public String getCountry();

    public AdValidation validateAd();

    /**
     * Besides the current impression id, the caller passes the milliseconds elapsed since the
     * previous impression and that impression's id.
     */
    public void reportImpressionDetails(String impressionId, long timeSinceLastImpressionMs, String lastImpressionId);

    public void doExplicitClick();

    public void onReusedAd(LineItem lineItem);

    public AdContent getAdContent();

    public void setPrebidContext(PrebidContext prebidContext);

    public String getTargetingKeywordsString(AuctionReportContext context);

    public Long getBannerAdSize();

    public String getLastLoadedBidfloor();

    public void clearRevenueData();

    public Double getLoadedAdRevenue();

    /**
     * Loads a postbid ad at the given bid floor. Only adapters that take part in postbid do
     * anything here.
     */
    public default void loadPostbidAd(PostbidConfiguration postbidConfiguration, String bidfloor) {
    }

    /**
     * Defaults to false, so only adapters that override it report an impression as postbid.
     */
    public default boolean isPostbidImpression() {
        return false;
    }

}
