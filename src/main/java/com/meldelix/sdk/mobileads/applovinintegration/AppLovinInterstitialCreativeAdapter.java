/*
 * Loads and shows a MAX interstitial for one line item, along with an optional second "reservebid"
 * interstitial, and forwards MAX callbacks to the delegate. loadAd(Context) creates its own ad and
 * hands it to loadAd(MaxInterstitialAd), which attaches this adapter as listener, applies extra
 * parameters and starts the prebid demand fetch. The reservebid path runs alongside it:
 * loadReservebidAd records an attempt context and creates a second ad. onReservebidAdLoaded keeps
 * that ad's metadata, and promoteReservebidAd reports the load and releases the primary ad.
 * Showing needs a completed load and an Activity stored in mContext.
 */
package com.meldelix.sdk.mobileads.applovinintegration;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.ReservebidConfiguration;
import com.meldelix.sdk.mobileads.ReservebidCreativeAdapter;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.applovinintegration.prebid.context.AppLovinInterstitialDemandPartnerContext;
import com.meldelix.sdk.mobileads.applovinintegration.reservebid.AppLovinReservebidAdEventListener;
import com.meldelix.sdk.mobileads.applovinintegration.reservebid.AppLovinReservebidParameters;
import com.meldelix.sdk.mobileads.applovinintegration.reservebid.AppLovinReservebidder;
import com.meldelix.sdk.mobileads.applovinintegration.utils.AppLovinInterstitialAd;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Map;

public class AppLovinInterstitialCreativeAdapter extends BaseAppLovinCreativeAdapter
        implements ReservebidCreativeAdapter, MaxAdListener, AppLovinReservebidder {
    private static final String LOG_TAG = AppLovinInterstitialCreativeAdapter.class.getSimpleName();

    protected MaxInterstitialAd mInterstitialAd;
    /**
     * Written only by resolveReservebidAdUnit; loadReservebidAd reads its adUnitId and
     * promoteReservebidAd reads its incrementedBidfloor.
     */
    volatile AppLovinReservebidAttemptContext mReservebidAttemptContext;
    protected volatile MaxInterstitialAd mReservebidInterstitialAd;

    /**
     * Holds the MaxAd from onReservebidAdLoaded until promoteReservebidAd consumes it or
     * destroyReservebidAd clears it.
     */
    private volatile MaxAd mPendingReservebidAdMetadata;

    // The primary ad created by this adapter itself, as opposed to one passed in from outside.
    private MaxInterstitialAd mOwnedInterstitialAd;

    AppLovinInterstitialCreativeAdapter(LineItem lineItem, CreativeAdapterDelegate delegate,
                                        AdReportService adReportService, AdConfiguration adConfiguration,
                                        AppLovinBidFloorParameters bidFloorParameters) {
        super(lineItem, delegate, adReportService, adConfiguration, bidFloorParameters);
    }

    /**
     * Detaches both listeners so later MAX callbacks for this instance no longer reach the
     * adapter, and calls destroy() only when asked. The field is cleared in either case.
     */
    private void destroyPrimaryAd(boolean destroyAd) {
        if (mInterstitialAd != null) {
            mInterstitialAd.setListener(null);
            mInterstitialAd.setRevenueListener(null);

            if (destroyAd) {
                mInterstitialAd.destroy();
            }

            mInterstitialAd = null;
        }
    }

    /**
     * Returns null and leaves the attempt context untouched when there is no delegate, a
     * reservebid ad already exists, or no ad unit is configured for this slot. Otherwise it
     * records a fresh attempt context and returns the ad unit.
     */
    private String resolveReservebidAdUnit(String lastBidfloor) {
        String adUnitId = ReservebidConfiguration.getInstance().getAdUnitForAdSlot(getAdSlotName(), getAdSlotType());
        if (mDelegate == null || isReservebidAdCreated() || TextUtils.isEmpty(adUnitId)) {
            AdLog.i(LOG_TAG, "Unable to load reservebid ad due to a failing prerequisite");
            return null;
        }

        mReservebidAttemptContext = new AppLovinReservebidAttemptContext(adUnitId, lastBidfloor);
        return adUnitId;
    }

    @Override
    public void destroyAd() {
        destroyAd(true);
    }

    /**
     * Tears down the primary ad, then the base state, then any reservebid ad. With false the
     * primary instance loses its listeners but stays alive, which leaves it usable by whoever
     * supplied it.
     */
    protected void destroyAd(boolean destroyAd) {
        logDebug(LOG_TAG, "destroyAd");

        destroyPrimaryAd(destroyAd);
        super.destroyAd();
        destroyReservebidAd();
    }

    @Override
    public void destroyReservebidAd() {
        logDebug(LOG_TAG, "Destroying reservebid ad");

        // Wipe out any cached pending reservebid ads.
        mPendingReservebidAdMetadata = null;

        // Destroy the existing reservebid ad if it exists.
        MaxInterstitialAd reservebidAd = mReservebidInterstitialAd;
        // The field is cleared before destroy() and the ad is used through a local copy, so
        // isReservebidAdCreated already reports false while teardown is in progress.
        mReservebidInterstitialAd = null;
        if (reservebidAd != null) {
            reservebidAd.setListener(null);
            reservebidAd.setRevenueListener(null);
            reservebidAd.destroy();
        }
    }

    public MaxInterstitialAd getInterstitialAd() {
        return mInterstitialAd;
    }

    @Override
    protected String getReportingAdType() {
        return ":I12";
    }

    public MaxInterstitialAd getReservebidInterstitialAd() {
        return mReservebidInterstitialAd;
    }

    @Override
    public boolean isReservebidAdCreated() {
        // Stays true from creation in loadReservebidAd until destroyReservebidAd, and
        // resolveReservebidAdUnit refuses a second reservebid load while it holds.
        return mReservebidInterstitialAd != null;
    }

    @Override
    public void loadAd(Context context) {
        mContext = context;

        // mContext is still stored before this early return, so a later show call can use it even
        // though nothing was loaded.
        if (mDelegate == null) {
            return;
        }

        // If an interstitial ad has previously been loaded by this adapter, make sure it is destroyed.
        if (mInterstitialAd != null) {
            AdLog.d(LOG_TAG, "Destroying the existing MAX interstitial ad: " + mInterstitialAd);
            // Only destroyed here; its listeners are not detached, and the field is overwritten in
            // loadAd(MaxInterstitialAd).
            mInterstitialAd.destroy();
        }

        // Remembered separately so promoteReservebidAd can tell whether the current primary was
        // created here, with getVic() as its ad unit id.
        mOwnedInterstitialAd = new MaxInterstitialAd(getVic());
        loadAd(mOwnedInterstitialAd);
    }

    /**
     * Also accepts an ad created elsewhere. Assigning mInterstitialAd first matters because the
     * extra-parameter setters write to getInterstitialAd(); without it they would target the
     * previous ad or find none.
     */
    protected void loadAd(MaxInterstitialAd interstitialAd) {
        mInterstitialAd = interstitialAd;
        mInterstitialAd.setListener(this);
        mInterstitialAd.setRevenueListener(this);

        // extra params
        setExtraParameters();
        setLocalExtraParameters();

        // The demand partner context wraps the same MAX instance twice, directly and through
        // AppLovinInterstitialAd, so prebid results apply to the ad just configured.
        fetchPrebidDemandAndLoadAd(new AppLovinInterstitialDemandPartnerContext(mInterstitialAd,
                new AppLovinInterstitialAd(mInterstitialAd), getVic(), getAdSlotType(),
                getReportService(), getAdSlotName(), getImpressionId(),
                getLineItemId(), MeldelixAdsManager.getMediatorContext().getMediatorType(), getRequestId(), mContext));
    }

    @Override
    public void loadReservebidAd(String lastBidfloor) {
        String reservebidAdUnitId = resolveReservebidAdUnit(lastBidfloor);
        if (reservebidAdUnitId == null) {
            return;
        }

        // Built from the attempt context recorded by resolveReservebidAdUnit, which here is the
        // same ad unit it returned.
        mReservebidInterstitialAd = new MaxInterstitialAd(mReservebidAttemptContext.adUnitId);

        // Setup extras and listeners specific to reservebid ads.
        mReservebidInterstitialAd.setListener(new AppLovinReservebidAdEventListener(this, this));
        mReservebidInterstitialAd.setRevenueListener(this);
        AppLovinReservebidParameters.setExtraParameters(this, lastBidfloor);

        // Send out the ad request.
        mReservebidInterstitialAd.loadAd();
    }

    @Override
    public void onAdClicked(MaxAd maxAd) {
        super.onAdClick(maxAd);
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        if (mDelegate != null) {
            mDelegate.onFailedToDisplayDirectAd(this,
                    createAdLifeCycleCallbackDetailsFromAppLovinObjects(maxAd, maxError));
        }
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        super.onAdDisplayed(maxAd);

        if (mDelegate != null) {
            mDelegate.onDisplayedDirectAd(this);
        }
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        updateAdDetailsFromMaxAd(maxAd);

        if (mDelegate != null) {
            mDelegate.onDirectAdClosed(this);
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        // Recorded from the callback, so mAdUnitId reflects the unit that failed.
        mAdUnitId = adUnitId;
        if (mDelegate != null) {
            mDelegate.onFailedToLoadAd(this, maxError.getMessage(),
                    createAdLifeCycleCallbackDetailsFromAppLovinObjects(null, maxError));
        }
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        // Base handling runs before the delegate check, so load details are recorded even with no
        // delegate attached.
        super.onAdLoaded(maxAd);
        if (mDelegate == null) {
            return;
        }

        AdLifeCycleCallbackDetails callbackDetails
                = createAdLifeCycleCallbackDetailsFromAppLovinObjects(maxAd, null);

        // Store revenue amount.
        mLoadedAdRevenue = maxAd.getRevenue();

        // mLoadedAdRevenue is set just above, so the delegate can read the revenue during this
        // callback.
        mDelegate.onLoadedAd(this, callbackDetails);
    }

    @Override
    public void onReservebidAdLoadFailed(String adUnit, MaxError maxError) {
        if (mDelegate != null) {
            // Error code 204 is a no fill.
            mDelegate.onReservebidAdLoadFailed(this, maxError.getCode() == MAX_ERROR_CODE_NO_FILL);
        }
    }

    @Override
    public void onReservebidAdLoaded(MaxAd maxAd) {
        // Stored before the delegate is notified, so a promoteReservebidAd call made from within
        // the delegate callback finds the metadata.
        mPendingReservebidAdMetadata = maxAd;

        if (mDelegate != null) {
            mDelegate.onReservebidAdLoaded(this, mPendingReservebidAdMetadata.getRevenue());
        }
    }

    @Override
    public void promoteReservebidAd() {
        // Without pending metadata, no load is reported and the bid floor stays unchanged. The
        // primary ad is still released, and destroyed only if this adapter created it.
        if (mPendingReservebidAdMetadata != null) {
            // Reports the reservebid ad's metadata through the primary load path, then raises the
            // stored bid floor to the attempt's incremented value.
            super.onAdLoaded(mPendingReservebidAdMetadata);

            if (mReservebidAttemptContext != null) {
                updateLastBidfloorForReservebid(mReservebidAttemptContext.incrementedBidfloor);
            }

            mPendingReservebidAdMetadata = null;
        }

        // Compared by reference: an ad passed in through loadAd(MaxInterstitialAd) differs from
        // mOwnedInterstitialAd, so it is only detached and not destroyed.
        destroyPrimaryAd(mInterstitialAd == mOwnedInterstitialAd);
    }

    @Override
    protected void setExtraParameter(String key, String value) {
        // Targets the current primary ad, so it must run after loadAd(MaxInterstitialAd) has
        // assigned one.
        setExtraParameter(key, value, getInterstitialAd());
    }

    /**
     * Skips the call when the key or value is null or empty; otherwise it sets the parameter on
     * the given ad and records the same pair as a targeting keyword. interstitialAd must be
     * non-null.
     */
    public void setExtraParameter(String key, String value, MaxInterstitialAd interstitialAd) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            AdLog.i(LOG_TAG, "setExtraParameter: Unable to set extra parameter, one of key or value was null or empty");
            return;
        }

        interstitialAd.setExtraParameter(key, value);
        addTargetingKeyword(key, value);
    }

    @Override
    protected void setExtraParameters() {
        AppLovinMediationParameters.setExtraParameters(this);
        mBidFloorParameters.setExtraParameters(this);
    }

    @Override
    protected void setLocalExtraParameter(String key, String value) {
        // Unlike setExtraParameter, both local variants silently do nothing when no primary ad has
        // been set.
        if (getInterstitialAd() == null) {
            return;
        }

        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            AdLog.i(LOG_TAG, "setLocalExtraParameter: Unable to set local extra parameter, "
                            + "one of key or value was null or empty");
            return;
        }

        getInterstitialAd().setLocalExtraParameter(key, value);
        addTargetingKeyword(key, value);
    }

    @Override
    protected void setLocalExtraParameter(String key, Map<String, String> map) {
        if (getInterstitialAd() == null) {
            return;
        }

        if (TextUtils.isEmpty(key) || map == null || map.isEmpty()) {
            AdLog.i(LOG_TAG, "setLocalExtraParameter: Unable to set local extra parameter, "
                    + "one of key or value was null or empty");
            return;
        }

        getInterstitialAd().setLocalExtraParameter(key, map);
        // The map itself goes to MAX, while the targeting keyword records its toString() form.
        addTargetingKeyword(key, map.toString());
    }

    /**
     * AppLovin interstitial ads are shown directly using
     * {@link MaxInterstitialAd#showAd(Activity)}, see {@link #showDirectAd(String)}.
     * This method does nothing.
     *
     * @param adContainer Unused
     */
    @Override
    public void showAd(AdContainer adContainer) {
        // Do nothing.
    }

    @Override
    public void showDirectAd(String location) {
        // Needs a prior loadAd and an Activity as the context, since mContext is cast without a
        // check.
        mInterstitialAd.showAd((Activity) mContext);
    }

    @Override
    public void showReservebidAd(String location) {
        // Needs a prior loadReservebidAd and an Activity in mContext; after destroyReservebidAd
        // the field is null.
        mReservebidInterstitialAd.showAd((Activity) mContext);
    }
}
