/*
 * Wraps a Google Mobile Ads AdView as a banner creative. loadAd stores the context and builds a
 * fresh view, destroying any earlier one. It then sizes the view, sets the ad unit from
 * mContent.getVic(), attaches a listener and starts the request. Listener callbacks send load
 * success or failure to mDelegate and expand or collapse events to mReportService, and a
 * paid-event listener attached on load updates revenue. Network name, request id and type are read
 * from the current view's ResponseInfo. showAd only puts a view into the container if loadAd has
 * already created one.
 */
package com.meldelix.sdk.mobileads.admobintegration;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.meldelix.sdk.mobileads.AdConfiguration;
import com.meldelix.sdk.mobileads.AdContainer;
import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.ClientId;
import com.meldelix.sdk.mobileads.CreativeAdapterDelegate;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.BannerAdSizes;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.Locale;

public class AdMobBannerCreativeAdapter extends BaseAdMobCreativeAdapter {

	private static final String LOG_TAG = AdMobBannerCreativeAdapter.class.getSimpleName();

	/**
	 * Holds the request built by internalLoadAd; onReusedAd builds and sends its own request
	 * instead.
	 */
	private AdRequest mAdMobRequest;
	private AdView mAdMobBannerView;
	/**
	 * Null until loadAd; view creation, the tablet orientation check and the adaptive size
	 * calculation all depend on it.
	 */
	private Context mContext;
	/**
	 * mMaxWidth and mMaxHeight are the slot bounds in dp, compared directly against AdSize widths
	 * and heights.
	 */
	private int mMaxWidth;
	private int mMaxHeight;

	AdMobBannerCreativeAdapter(LineItem ad, CreativeAdapterDelegate delegate, AdReportService reportService, AdConfiguration adConfiguration, int maxWidth, int maxHeight) {
		super(ad, delegate, reportService, adConfiguration);
		mMaxWidth = maxWidth;
		mMaxHeight = maxHeight;
	}

	/**
	 * Returns null before the first load or after destroyAd, so every getter that uses it must
	 * handle null.
	 */
	private ResponseInfo getResponseInfo() {
		if (mAdMobBannerView != null) {
			return mAdMobBannerView.getResponseInfo();
		}
		return null;
	}

	/**
	 * Tablets get LEADERBOARD in portrait and MEDIUM_RECTANGLE in landscape; every other client id
	 * gets BANNER (320x50). The tablet branch casts mContext to Activity, so a non-Activity
	 * context fails there.
	 */
	private AdSize getStandardBannerByDeviceType() {
		ClientId clientId = ClientId.findByIntValue(getClientId());

		switch (clientId) {
			case AndroidTablet:
				if (ZMobileAdUtils.isDeviceInPortrait((Activity) mContext)) {
					return AdSize.LEADERBOARD;
				} else {
					return AdSize.MEDIUM_RECTANGLE;
				}
			default:
				return AdSize.BANNER;
		}
	}

	/**
	 * A new AdView is built on every load because the SDK only accepts the ad size and ad unit id
	 * before loadAd. The delegate receives the view before size, unit and listener are set.
	 */
	private void initializeAdMobBannerView() {
		AdLog.d(LOG_TAG, "initializeAdMobBannerView");
		if (mAdMobBannerView != null) {
			mAdMobBannerView.destroy();
		}
		mAdMobBannerView = new AdView(mContext);
		mDelegate.onCreatedView(mAdMobBannerView, AdMobBannerCreativeAdapter.this);

		setBannerSize();
		mAdMobBannerView.setAdUnitId(mContent.getVic());
		mAdMobBannerView.setAdListener(new AdListener() {
			@Override
			public void onAdClicked() {
				AdMobBannerCreativeAdapter.this.onAdClicked();
			}

			@Override
			public void onAdClosed() {
				AdLog.d(LOG_TAG, "onAdClosed");
				mReportService.reportBannerCollapseDetails(
						mAd,
						getNetworkRequestID(),
						getNetworkType(),
						getAdGroupId());

			}

			// Only reports the failure; the view is kept, so getters can still read its
			// ResponseInfo.
			@Override
			public void onAdFailedToLoad(LoadAdError error) {
				int code = error.getCode();
				AdLog.e(LOG_TAG, "onAdFailedToLoad, error code = " + code);
				if (mDelegate != null) {
					mDelegate.onFailedToLoadAd(AdMobBannerCreativeAdapter.this, error.getMessage(),
							createAdLifeCycleCallbackDetailsFromAdMobObjects(error));
				}
			}

			@Override
			public void onAdLoaded() {
				AdLog.d(LOG_TAG, "onAdLoaded");
				// Setting the listener is guarded so that a Throwable is only logged and the load
				// is still reported below.
				try {
					mAdMobBannerView.setOnPaidEventListener((value) -> {
						updateRevenueFromAdValue(value);

						String adapterName = "";

						// The adapter name stays empty when no ResponseInfo is available.
						ResponseInfo responseInfo = getResponseInfo();
						if (responseInfo !=  null) {
							adapterName = responseInfo.getMediationAdapterClassName();
						}

						// iLRD Information
						AdLog.i(LOG_TAG, String.format(
								Locale.getDefault(),
								"Paid event of value %d microcents in currency %s of precision %s%n" +
										" occurred for ad unit %s from ad network %s.",
								value.getValueMicros(),
								value.getCurrencyCode(),
								value.getPrecisionType(),
								mAdMobBannerView.getAdUnitId(),
								adapterName));

						if (mDelegate != null && mAd != null) {
							mDelegate.onReceivedIlrd(mAd.getImpressionId());
						}
					});
				} catch (Throwable e) {
					AdLog.e(LOG_TAG, "Failed to invoke setOnPaidEventListener, e=" + e.getMessage());
				}

				// Revenue from the response extras is recorded before the delegate learns of the
				// load.
				updateRevenueFromResponseExtras(getResponseInfo());

				if (mDelegate != null) {
					mDelegate.onLoadedAd(AdMobBannerCreativeAdapter.this,null);
				}
			}

			@Override
			public void onAdOpened() {
				AdLog.d(LOG_TAG, "onAdOpened");
				mReportService.reportBannerExpandDetails(
						mAd,
						getNetworkRequestID(),
						getNetworkType(),
						getAdGroupId());
			}
		});
	}

	/**
	 * The order matters: the view must exist and be sized before a request is built and sent.
	 */
	private void internalLoadAd() {
		AdLog.d(LOG_TAG, "internalLoadAd");
		initializeAdMobBannerView();
		mAdMobRequest = createAdMobRequest(null);
		mAdMobBannerView.loadAd(mAdMobRequest);
	}

	private boolean isDefaultAdSize(AdSize size) {
		return mMaxWidth == size.getWidth() && mMaxHeight == size.getHeight();
	}

	/**
	 * Example on a phone with a 320x50 slot: BANNER matches exactly, so it is used. With a 360x100
	 * slot, an adaptive size for width 360 is requested instead and kept only if its height is at
	 * most 100.
	 */
	private void setBannerSize() {
		final String VALIDATION_ERROR = "Failed to get an adaptive ad size. Cause: ";
		AdSize standardAdSize = getStandardBannerByDeviceType();

		AdSize selectedAdSize = standardAdSize;

		// if the selected (standard) banner is not equal to the expected as indicated by
		// the Max Width/Height ad slot properties, then request an adaptive banner
		// instead of the standard banner.
		if (!isDefaultAdSize(standardAdSize)) {
			// Returns AdSize.INVALID when the context cannot supply the device height, which is
			// the case checked next.
			selectedAdSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(mContext, mMaxWidth);
			if (selectedAdSize == AdSize.INVALID) {
				AdLog.w(LOG_TAG, VALIDATION_ERROR +
						"the context is null or the device height cannot be determined from the context. Requesting the standard banner.");
				selectedAdSize = standardAdSize;
			} else if (selectedAdSize.getHeight() > mMaxHeight) {
				// An adaptive banner taller than the slot would overflow it, so the standard size
				// is used instead.
				AdLog.w(LOG_TAG, VALIDATION_ERROR +
						"the adaptive height (" + selectedAdSize.getHeight() + "dp) is greater than Max Height. Requesting the standard banner.");
				selectedAdSize = standardAdSize;
			}
		}
		AdLog.d(LOG_TAG, "Setting banner ad size to " + selectedAdSize.toString() + " with default banner ad size 320x50 to avoid Yield Group targeting being filtered out.");
		mAdMobBannerView.setAdSize(selectedAdSize);
	}

	/**
	 * Revenue data is cleared only when a view existed; super.destroyAd runs in every case.
	 */
	@Override
	public void destroyAd() {
		AdLog.d(LOG_TAG, "destroyAd");
		if (mAdMobBannerView != null) {
			mAdMobBannerView.destroy();
			mAdMobBannerView = null;
			mRevenueData = null;
		}
		super.destroyAd();
	}

	/**
	 * Packs the view's width and height into one Long through BannerAdSizes; returns null when
	 * there is no view or no size.
	 */
	@Override
	public Long getBannerAdSize() {
		return mAdMobBannerView != null && mAdMobBannerView.getAdSize() != null
				? BannerAdSizes.convertAdSizeToLong(mAdMobBannerView.getAdSize().getWidth(), mAdMobBannerView.getAdSize().getHeight())
						: null;
	}

	@Override
	public View getContent() {
		return mAdMobBannerView;
	}

	/**
	 * Maps the mediation adapter class name through the base class; returns null without a
	 * response.
	 */
	@Override
	public String getNetworkName() {
		ResponseInfo responseInfo = getResponseInfo();
		String className = null;
		if (responseInfo != null) {
			className = responseInfo.getMediationAdapterClassName();
			className = super.getNetworkType(className);
		}
		return className;
	}

	@Override
	public String getNetworkRequestID() {
		ResponseInfo responseInfo = getResponseInfo();
		String requestId = null;
		if (responseInfo != null) {
			requestId = responseInfo.getResponseId();
		}
		return requestId;
	}

	/**
	 * Passes the banner suffix with the response, which may be null, to the shared base-class
	 * helper.
	 */
	@Override
	public String getNetworkType() {
		return getNetworkType(getResponseInfo(), ":BAN");
	}

	/**
	 * Each call replaces the context and rebuilds the view, even when one already exists.
	 */
	@Override
	public void loadAd(Context context) {
		AdLog.d(LOG_TAG, "loadAd");
		mContext = context;
		internalLoadAd();
	}

	/**
	 * Reloads the existing view with a plain AdRequest, keeping its size, unit and listener. Does
	 * nothing before the first load or after destroyAd.
	 */
	@Override
	public void onReusedAd(LineItem ad) {
		AdLog.d(LOG_TAG, "onReusedAd");
		if (mAdMobBannerView != null) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdMobBannerView.loadAd(adRequest);
		}
	}

	/**
	 * The container is stored even when no view exists yet; the view is shown as soon as it has
	 * been created, whether or not it has finished loading.
	 */
	@Override
	public void showAd(AdContainer container) {
		AdLog.d(LOG_TAG, "showAd");
		mContainer = container;
		if (mAdMobBannerView != null) {
			mContainer.showAd(mAdMobBannerView);
		}
	}
}
