/*
 * Wraps an AppLovin MAX rewarded ad for the mediation layer, holding a primary ad and at most one
 * reservebid ad side by side. loadAd builds the primary ad, applies extra and local parameters,
 * then hands off to the base prebid flow, which finally calls the MAX load. loadReservebidAd first
 * checks prerequisites and records an attempt context, and its load result reaches the delegate
 * through onReservebidAdLoaded or onReservebidAdLoadFailed. promoteReservebidAd then commits the
 * pending reservebid metadata as the loaded ad and tears down the primary ad. Both ads report
 * revenue back to this adapter.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.HighValueAdCustomDataEncoder;
import com.meldelix.sdk.mobileads.ReservebidConfiguration;
import com.meldelix.sdk.mobileads.ReservebidCreativeAdapter;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.applovinintegration.prebid.context.AppLovinRewardedDemandPartnerContext;
import com.meldelix.sdk.mobileads.applovinintegration.reservebid.AppLovinReservebidParameters;
import com.meldelix.sdk.mobileads.applovinintegration.reservebid.AppLovinReservebidRewardedAdEventListener;
import com.meldelix.sdk.mobileads.applovinintegration.reservebid.AppLovinReservebidder;
import com.meldelix.sdk.mobileads.applovinintegration.utils.AppLovinRewardedAd;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

import org.json.JSONObject;

public class AppLovinRewardedCreativeAdapter extends BaseAppLovinCreativeAdapter implements ReservebidCreativeAdapter, MaxRewardedAdListener, AppLovinReservebidder {
    private static final String LOG_TAG = AppLovinRewardedCreativeAdapter.class.getSimpleName();

    /**
     * SDK ads entry point/binding class.
     */
    protected MaxRewardedAd mRewardedAd;

    /**
     * Reservebid ad object to be loaded and shown. There is at most one reservebid ad in existence.
     * Null if no reservebid ad is currently held.
     */
    protected volatile MaxRewardedAd mReservebidRewardedAd;

    /**
     * Metadata of a loaded reservebid ad that is pending promotion.
     */
    private volatile MaxAd mPendingReservebidAdMetadata;

    /**
     * The ad unit and bidfloor of the current reservebid attempt.
     */
    volatile AppLovinReservebidAttemptContext mReservebidAttemptContext;

    AppLovinRewardedCreativeAdapter(LineItem lineItem,
                                    CreativeAdapterDelegate delegate,
                                    AdReportService adReportService,
                                    AdConfiguration adConfig,
                                    AppLovinBidFloorParameters bidFloorParameters) {
        super(lineItem, delegate, adReportService, adConfig, bidFloorParameters);
    }

    /**
     * Destroys the primary ad
     */
    private void destroyPrimaryAd() {
        // Listeners are detached before destroy so that no further MAX callbacks reach this
        // adapter for the discarded ad.
        if (mRewardedAd != null) {
            mRewardedAd.setListener(null);
            mRewardedAd.setRevenueListener(null);
            mRewardedAd.destroy();
            mRewardedAd = null;
        }
    }

    private String resolveReservebidAdUnit(final String reservebidBidfloor) {
        // The reservebid ad unit comes from configuration keyed by slot name and type, not from
        // this line item's own ad unit.
        final String reservebidAdUnit = ReservebidConfiguration.getInstance().getAdUnitForAdSlot(getAdSlotName(), getAdSlotType());

        // Only allow one held reservebid ad at a time.
        if (mDelegate == null || isReservebidAdCreated() || TextUtils.isEmpty(reservebidAdUnit)) {
            AdLog.i(LOG_TAG, "Unable to load reservebid ad due to a failing prerequisite");
            return null;
        }
        mReservebidAttemptContext = new AppLovinReservebidAttemptContext(reservebidAdUnit, reservebidBidfloor);
        return reservebidAdUnit;
    }

    // region BaseAppLovinCreativeAdapter

    @Override
    public void destroyAd() {
        // The primary ad is torn down before the base teardown, and the reservebid ad afterwards.
        logDebug(LOG_TAG, "destroyAd");
        destroyPrimaryAd();
        super.destroyAd();
        destroyReservebidAd();
    }

    /**
     * Clear a cached reservebid ad.
     */
    @Override
    public void destroyReservebidAd() {
        logDebug(LOG_TAG, "Destroying reservebid ad");
        // Clearing the pending metadata means a later promoteReservebidAd will not commit an ad
        // that has already been destroyed.
        mPendingReservebidAdMetadata = null;
        MaxRewardedAd appLovinRewardedAd = mReservebidRewardedAd;
        // The field is cleared before the old ad is detached, so isReservebidAdCreated is already
        // false while that ad is being destroyed.
        mReservebidRewardedAd = null;
        if (appLovinRewardedAd != null) {
            appLovinRewardedAd.setListener(null);
            appLovinRewardedAd.setRevenueListener(null);
            appLovinRewardedAd.destroy();
        }
    }

    @Override
    protected String getReportingAdType() {
        return ":RWD";
    }

    /**
     * @return reference to reservebid ad held by this adapter, or null if none is held.
     */
    @Nullable
    public MaxRewardedAd getReservebidRewardedAd() {
        return mReservebidRewardedAd;
    }

    public MaxRewardedAd getRewardedAd() {
        return mRewardedAd;
    }

    /**
     * @return {@code true} if a reservebid is currently held by this creative adapter. Returns {@code false} if the reservebid ad does not exist.
     */
    @Override
    public boolean isReservebidAdCreated() {
        return mReservebidRewardedAd != null;
    }

    @Override
    public void loadAd(final Context context) {
        // The context is stored even when there is no delegate, because showDirectAd and
        // showReservebidAd later cast it to an Activity.
        mContext = context;
        if (mDelegate == null) {
            return;
        }

        // A previous primary ad is destroyed before a new one is created for the line item's ad
        // unit from getVic().
        if (mRewardedAd != null) {
            AdLog.d(LOG_TAG, "Destroying the existing MAX rewarded ad: " + mRewardedAd);
            mRewardedAd.destroy();
        }

        mRewardedAd = MaxRewardedAd.getInstance(getVic());
        // Listeners are attached before parameters are set, and the ad must be assigned before
        // setLocalExtraParameters, because the local setters read getRewardedAd().
        mRewardedAd.setListener(this);
        mRewardedAd.setRevenueListener(this);

        setExtraParameters();
        setLocalExtraParameters();

        final AppLovinRewardedDemandPartnerContext demandPartnerContext =
                new AppLovinRewardedDemandPartnerContext(mRewardedAd, new AppLovinRewardedAd(mRewardedAd), getVic(), getAdSlotType(), getReportService(),
                        getAdSlotName(), getImpressionId(), getLineItemId(), MeldelixAdsManager.getMediatorContext().getMediatorType(), getRequestId(), context);

        // The actual MAX load happens inside the prebid callback, through the demand partner
        // context's mediated ad adapter.
        fetchPrebidDemandAndLoadAd(demandPartnerContext);
    }

    @Override
    public void loadReservebidAd(final String reservebidBidfloor) {
        if (resolveReservebidAdUnit(reservebidBidfloor) == null) {
            return;
        }

        // The ad unit used here was stored in the attempt context by the check just above.
        mReservebidRewardedAd = MaxRewardedAd.getInstance(mReservebidAttemptContext.adUnitId);
        mReservebidRewardedAd.setListener(new AppLovinReservebidRewardedAdEventListener(this, this));
        // Reservebid revenue also comes to onAdRevenuePaid, so it overwrites the shared ad
        // details.
        mReservebidRewardedAd.setRevenueListener(this);
        AppLovinReservebidParameters.setExtraParameters(this, reservebidBidfloor);

        mReservebidRewardedAd.loadAd();
    }

    // region MaxRewardedAdListener

    @Override
    public void onAdClicked(final MaxAd ad) {
        onAdClick(ad);
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        super.onAdDisplayed(ad);

        if (mDelegate != null) {
            mDelegate.onDisplayedDirectAd(this);
        }
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        if (mDelegate != null) {
            mDelegate.onFailedToDisplayDirectAd(this, createAdLifeCycleCallbackDetailsFromAppLovinObjects(ad, error));
        }
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        updateAdDetailsFromMaxAd(ad);
        if (mDelegate != null) {
            mDelegate.onDirectAdClosed(this);
        }
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // A failed load has no MaxAd, so the ad unit is recorded here, where getAdGroupId and
        // getNetworkLineItemId can return it.
        mAdUnitId = adUnitId;
        if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(this, error.getMessage(), createAdLifeCycleCallbackDetailsFromAppLovinObjects(null, error));
        }
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        // The base method refreshes the ad details and files the prebid report before the delegate
        // is told.
        super.onAdLoaded(ad);
        if (mDelegate != null) {
            AdLifeCycleCallbackDetails adLifeCycleCallbackDetails = createAdLifeCycleCallbackDetailsFromAppLovinObjects(ad, null);

            // mLoadedAdRevenue is set only when a delegate is present, and always before
            // onLoadedAd, so the delegate can read it through getLoadedAdRevenue during the
            // callback.
            mLoadedAdRevenue = ad.getRevenue();
            mDelegate.onLoadedAd(this, adLifeCycleCallbackDetails);
        }
    }

    @Override
    public void onReservebidAdLoadFailed(final String adUnitId, final MaxError error) {
        if (mDelegate != null) {
            // The flag is true only for error code 204; for example, 204 gives true and any other
            // code gives false.
            mDelegate.onReservebidAdLoadFailed(this, error.getCode() == MAX_ERROR_CODE_NO_FILL);
        }
    }

    @Override
    public void onReservebidAdLoaded(final MaxAd ad) {
        // Only the metadata is kept here; the base ad details stay unchanged until
        // promoteReservebidAd runs.
        mPendingReservebidAdMetadata = ad;
        if (mDelegate != null) {
            mDelegate.onReservebidAdLoaded(this, ad.getRevenue());
        }
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        if (mDelegate != null) {
            mDelegate.onIncentivizedAdCredit();
        }
    }

    // endregion

    @Override
    protected JSONObject populateCustomDataJson(String reservebidBidfloor) throws Exception {
        JSONObject customData = super.populateCustomDataJson(reservebidBidfloor);
        // The key is added only when the encoder returns a value; otherwise the custom data is
        // exactly what the base produced.
        Long encodedReportedBidfloor = HighValueAdCustomDataEncoder.getEncodedValueIfEnabled(getDelegate());
        if (encodedReportedBidfloor != null) {
            customData.put("7f3a9c2e", encodedReportedBidfloor);
        }
        return customData;
    }

    /**
     * Move the currently held reservebid ad, if any, to the primary slot, then destroy the primary ad.
     */
    @Override
    public void promoteReservebidAd() {
        if (mPendingReservebidAdMetadata != null) {
            // This calls the base onAdLoaded, so details and the prebid report are updated but the
            // delegate's onLoadedAd is not called and mLoadedAdRevenue is left as it was.
            super.onAdLoaded(mPendingReservebidAdMetadata);
            if (mReservebidAttemptContext != null) {
                updateLastBidfloorForReservebid(mReservebidAttemptContext.incrementedBidfloor);
            }
            // Clearing the metadata makes a second promotion a no-op for reporting, although the
            // primary ad is still destroyed each time.
            mPendingReservebidAdMetadata = null;
        }
        destroyPrimaryAd();
    }

    @Override
    protected void setExtraParameter(String key, String value) {
        // Parameters set through this path always go to the primary ad.
        setExtraParameter(key, value, getRewardedAd());
    }

    /**
     * Sets an extra parameter on the given ad and records it as a targeting keyword.
     */
    public void setExtraParameter(String key, String value, final MaxRewardedAd rewardedAd) {
        // Empty or null keys and values are skipped, so neither the ad nor the targeting keywords
        // get a partial entry.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            AdLog.i(LOG_TAG, "setExtraParameter: Unable to set extra parameter, one of key or value was null or empty");
            return;
        }

        rewardedAd.setExtraParameter(key, value);
        addTargetingKeyword(key, value);
    }

    @Override
    protected void setExtraParameters() {
        // Mediation parameters are applied first, then bid floor parameters; each one is given
        // this adapter to call back into.
        AppLovinMediationParameters.setExtraParameters(this);
        mBidFloorParameters.setExtraParameters(this);
    }

    @Override
    protected void setLocalExtraParameter(String key, String value) {
        if (getRewardedAd() == null) {
            return;
        }

        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            AdLog.i(LOG_TAG, "setLocalExtraParameter: Unable to set local extra parameter, one of key or value was null or empty");
            return;
        }

        getRewardedAd().setLocalExtraParameter(key, value);
        addTargetingKeyword(key, value);
    }

    @Override
    protected void setLocalExtraParameter(String key, Map<String, String> map) {
        if (getRewardedAd() == null) {
            return;
        }

        if (TextUtils.isEmpty(key) || map == null || map.isEmpty()) {
            AdLog.i(LOG_TAG, "setLocalExtraParameter: Unable to set local extra parameter, one of key or value was null or empty");
            return;
        }

        getRewardedAd().setLocalExtraParameter(key, map);
        // The map is recorded as a keyword in its toString form.
        addTargetingKeyword(key, map.toString());
    }

    @Override
    public void showAd(final AdContainer container) {
        // Not in use
    }

    @Override
    public void showDirectAd(String lastLoadedBidFloor) {
        // The custom data is built from the bidfloor the caller passes in, and the stored context
        // must be an Activity.
        mRewardedAd.showAd(null, createCustomData(lastLoadedBidFloor), (Activity) mContext);
    }

    @Override
    public void showReservebidAd(String lastLoadedBidFloor) {
        mReservebidRewardedAd.showAd(null, createCustomData(lastLoadedBidFloor), (Activity) mContext);
    }
}
