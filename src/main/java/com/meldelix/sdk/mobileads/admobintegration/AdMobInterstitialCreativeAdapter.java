/*
 * Loads a full-screen interstitial through InterstitialAd.load using the context stored by loadAd
 * and the ad unit from mContent.getVic(). On success the callback stores the ad and attaches
 * paid-event and full-screen callbacks, which forward clicks, show success or failure and
 * dismissal to mDelegate. It then updates revenue and reports the load. mInterstitialAd is the
 * shared state: it is set on load and cleared on load failure, dismissal, show failure or
 * destroyAd. The network getters return null while it is null. The ad can only appear through
 * showDirectAd after onLoadedAd; showAd does nothing.
 */
package com.meldelix.sdk.mobileads.admobintegration;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.Locale;

public class AdMobInterstitialCreativeAdapter extends BaseAdMobCreativeAdapter {

	private static final String LOG_TAG = AdMobInterstitialCreativeAdapter.class.getSimpleName();

	private AdRequest mAdMobRequest;
	/**
	 * Set by loadAd; showDirectAd casts it to Activity, so it must be an Activity for the ad to
	 * show.
	 */
	private Context mContext;

	/**
	 * Non-null only between a successful load and dismissal, show failure or destroyAd, so it can
	 * be shown at most once.
	 */
	private InterstitialAd mInterstitialAd;


	AdMobInterstitialCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService) {
		super(ad, delegate, reportService);
	}

	/**
	 * Drops any previous ad so that showDirectAd reports "not ready" while a new load is pending.
	 */
	private void initializeAdMobInterstitial() {
		AdLog.d(LOG_TAG, "initializeAdMobInterstitial");
		if (mInterstitialAd != null) {
			mInterstitialAd = null;
		}
	}

	private void internalLoadAd() {
		AdLog.d(LOG_TAG, "internalLoadAd");
		initializeAdMobInterstitial();
		mAdMobRequest = createAdMobRequest(null);
		load();
	}

	/**
	 * The callback may run after destroyAd or a later load; it assigns mInterstitialAd whenever it
	 * arrives.
	 */
	private void load() {
		InterstitialAd.load(mContext, mContent.getVic(), mAdMobRequest, new InterstitialAdLoadCallback() {
			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				// The same formatted reason is logged and passed to the delegate as the failure
				// message.
				String errorReason = String.format(
						Locale.getDefault(),
						"domain: %s, code: %d, message: %s",
						error.getDomain(),
						error.getCode(),
						error.getMessage());

				AdLog.e(LOG_TAG, "onAdFailedToLoad, error = " + errorReason);
				mInterstitialAd = null;
				if (mDelegate != null) {
					mDelegate.onFailedToLoadAd(AdMobInterstitialCreativeAdapter.this, errorReason,
							createAdLifeCycleCallbackDetailsFromAdMobObjects(error));
				}

			}
			@Override
			public void onAdLoaded(InterstitialAd interstitialAd) {
				// Stored first, because the paid-event listener and the getters read it through
				// the field.
				mInterstitialAd = interstitialAd;
				try {
					mInterstitialAd.setOnPaidEventListener((value) -> {
						updateRevenueFromAdValue(value);

						AdLog.i(LOG_TAG, String.format(
								Locale.getDefault(),
								"Paid event of value %d microcents in currency %s of precision %s%n" +
										" occurred for ad unit %s from ad network %s.",
								value.getValueMicros(),
								value.getCurrencyCode(),
								value.getPrecisionType(),
								mInterstitialAd.getAdUnitId(),
								mInterstitialAd.getResponseInfo().getMediationAdapterClassName()));

						if (mDelegate != null && mAd != null) {
							mDelegate.onReceivedIlrd(mAd.getImpressionId());
						}
					});
				} catch (Throwable e) {
					AdLog.e(LOG_TAG, "Failed to invoke setOnPaidEventListener, e=" + e.getMessage());
				}

				mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
					@Override
					public void onAdClicked() {
						AdMobInterstitialCreativeAdapter.this.onAdClicked();
					}

					@Override
					public void onAdDismissedFullScreenContent() {
						AdLog.d(LOG_TAG, "onAdDismissedFullScreenContent");
						// Set the ad reference to null so you don't show the ad a second time.
						mInterstitialAd = null;
						if (mDelegate != null) {
							mDelegate.onDirectAdClosed(AdMobInterstitialCreativeAdapter.this);
						}
					}

					@Override
					public void onAdFailedToShowFullScreenContent(AdError error) {
						AdLog.e(LOG_TAG, "onAdFailedToShowFullScreenContent, error code = " + error.getCode());
						// Set the ad reference to null so you don't show the ad a second time.
						mInterstitialAd = null;
						if (mDelegate != null) {
							mDelegate.onFailedToDisplayDirectAd(AdMobInterstitialCreativeAdapter.this, createAdLifeCycleCallbackDetailsFromAdMobObjects(error));
						}
					}

					// Only logs; revenue comes from the paid-event listener and the response
					// extras.
					@Override
					public void onAdImpression() {
						AdLog.d(LOG_TAG, "onAdImpression");
					}

					@Override
					public void onAdShowedFullScreenContent() {
						AdLog.d(LOG_TAG, "onAdShowedFullScreenContent");
						if (mDelegate != null) {
							mDelegate.onDisplayedDirectAd(AdMobInterstitialCreativeAdapter.this);
						}
					}
				});
				AdLog.d(LOG_TAG, "onAdLoaded");
				// Revenue from the response extras is recorded before the delegate hears of the
				// load.
				updateRevenueFromResponseExtras(mInterstitialAd.getResponseInfo());
				if (mDelegate != null) {
					mDelegate.onLoadedAd(AdMobInterstitialCreativeAdapter.this,null);
				}
			}
		});
	}

	/**
	 * Drops the reference; the SDK interstitial object has no destroy call here. Revenue is
	 * cleared only if an ad was held.
	 */
	@Override
	public void destroyAd() {
		if (mInterstitialAd != null) {
			mInterstitialAd = null;
			mRevenueData = null;
		}
		super.destroyAd();
	}


	/**
	 * Maps the mediation adapter class name through the base class; returns null when no ad is
	 * held.
	 */
	@Override
	public String getNetworkName() {
		String className = null;
		if (mInterstitialAd != null) {
			className = mInterstitialAd.getResponseInfo().getMediationAdapterClassName();
			className = super.getNetworkType(className);
		}
		return className;
	}

	@Override
	public String getNetworkRequestID() {
		String requestId = null;
		if (mInterstitialAd != null) {
			requestId = mInterstitialAd.getResponseInfo().getResponseId();
		}
		return requestId;
	}

	/**
	 * Passes the interstitial suffix to the shared helper, and only when an ad is held.
	 */
	@Override
	public String getNetworkType() {
		String networkType = null;
		if (mInterstitialAd != null) {
			ResponseInfo responseInfo = mInterstitialAd.getResponseInfo();
			networkType = getNetworkType(responseInfo, ":I12");
		}
		return networkType;
	}

	/**
	 * Every call starts a new load and discards any ad already held.
	 */
	@Override
	public void loadAd(Context context) {
		AdLog.d(LOG_TAG, "loadAd");
		mContext = context;
		internalLoadAd();
	}

	@Override
	public void showAd(AdContainer container) {
		// Direct ads are shown through showDirectAd.
	}


	/**
	 * Does nothing but log when no ad is held, for example before loading finishes or after a
	 * failure, dismissal or destroyAd.
	 */
	@Override
	public void showDirectAd(String source) {
		AdLog.d(LOG_TAG, "showDirectAd");
		if (mInterstitialAd != null) {
			mInterstitialAd.show((Activity) mContext);
		} else {
			AdLog.d(LOG_TAG, "The interstitial ad wasn't ready yet.");
		}
	}
}
