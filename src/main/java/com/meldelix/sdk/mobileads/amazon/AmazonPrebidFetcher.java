/*
 * Requests a header bid from the Amazon DTB ads library for one ad slot and hands the result to a
 * prebidding callback. performPrebidAdLoad validates its inputs, builds a DTBAdRequest through
 * initializeDTBAdRequest and getDtbAdRequest, then starts an asynchronous load whose success path
 * runs through handlePrebidResponse and extractKeywords. The three reporting fields are filled
 * during that sequence and shared by every tracking call, so they must be set before the load
 * starts. Setup and load failures reach the callback as PrebidResult errors, while a null callback
 * ends the call with only a log line.
 */
package com.meldelix.sdk.mobileads.amazon;

import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.prebid.AmazonPrebidConfigData;
import com.meldelix.sdk.mobileads.prebid.DemandPartnerContext;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants;
import com.meldelix.sdk.mobileads.prebid.PrebidResult;
import com.meldelix.sdk.mobileads.prebid.PrebiddingController;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each call to performPrebidAdLoad overwrites the reporting fields, so the values seen by pending
 * callbacks are those of the latest call.
 */
public class AmazonPrebidFetcher {
    private static final String LOG_TAG = "AmazonPrebidFetcher";
    private static final String FAILURE_REASON_INIT = "DTBAdRequest failed to initialize";

    /**
     * Every tracking call in this class passes ZCOUNTER and ZKINGDOM as its first two arguments,
     * ahead of the status and details strings.
     */
    private static final String ZCOUNTER = "ads_prebid";
    private static final String ZKINGDOM = "load_ad";

    private static final String PREBID_DETAILS_AMAZON_NETWORK_NAME = PrebidConstants.BidderType.APS.getNetworkName();

    /**
     * Reporting identifiers passed to each tracking call: the family is "amazon:" plus the app id,
     * the genus is the ad unit id and the milestone is the request id. They stay null until those
     * steps run.
     */
    private String mReportingFamily;
    private String mReportingGenus;
    private String mReportingMilestone;

    private final DemandPartnerContext<?, ?> mDemandPartnerContext;
    private AmazonPrebidConfigData mAmazonPrebidConfigData;

    /**
     * Stores both inputs without checking them; a null context or config is reported later, when
     * performPrebidAdLoad runs.
     */
    protected AmazonPrebidFetcher(DemandPartnerContext<?, ?> demandPartnerContext, AmazonPrebidConfigData amazonPrebidConfigData) {
        mDemandPartnerContext = demandPartnerContext;
        mAmazonPrebidConfigData = amazonPrebidConfigData;
    }

    /**
     * Reports the outcome to callback asynchronously through the DTB callback, or synchronously
     * when setup fails.
     */
    public void performPrebidAdLoad(final PrebiddingController.FetchDemandCallback callback) {

        if (callback == null) {
            AdLog.d(LOG_TAG, "Failed to perform APS ad load: callback is null");
            return;
        }

        if (mDemandPartnerContext == null) {
            AdLog.d(LOG_TAG, "Failed to perform APS ad load: at least one of the required configuration objects is null");
            callback.onFailure(new PrebidResult.PrebidderError("Failed to perform APS ad load: at least one of the required configuration objects is null"));
            return;
        }

        // Genus and milestone are set before the request is built so that the "started" tracking
        // call inside initializeDTBAdRequest already carries them.
        mReportingGenus = mDemandPartnerContext.getAdUnitId();
        mReportingMilestone = mDemandPartnerContext.getRequestId();

        final DTBAdRequest dtbAdRequest = initializeDTBAdRequest();

        //Call Amazon load ad
        if (dtbAdRequest == null) {
            AdLog.d(LOG_TAG, "Amazon Prebid: " + FAILURE_REASON_INIT);
            // If the config data was null, mReportingFamily was not assigned by this call, so it
            // holds its earlier value, which is null on the first call.
            MeldelixAdsManager.makeTrackCall(
                    ZCOUNTER, ZKINGDOM, "failed", "amazon: request failed to initialize", mReportingFamily,
                    mReportingGenus, null, mReportingMilestone);
            callback.onFailure(new PrebidResult.PrebidderError(FAILURE_REASON_INIT));
        } else {
            dtbAdRequest.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    // adError will provide more information around the error like the error code
                    // and the error message.
                    AdLog.d(LOG_TAG, "Amazon Prebid: Request failed with error: " + adError.getMessage());
                    MeldelixAdsManager.makeTrackCall(
                            ZCOUNTER, ZKINGDOM, "failed",
                            "amazon: failure with message: " + adError.getCode().name(), mReportingFamily, mReportingGenus,
                            null, mReportingMilestone);
                    // The error text is the code name and the message joined by a colon; a code
                    // named CODE with message msg gives "CODE:msg".
                    final String errorMsg = String.format("%s:%s", adError.getCode().name(), adError.getMessage());
                    callback.onFailure(new PrebidResult.PrebidDemandPartnerError(errorMsg));
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    final String prebidID = dtbAdResponse.getBidId();
                    // The bid id prefixed with "amazon:" serves as the details string for both the
                    // success tracking call and the missing-keywords tracking call.
                    final String adDetails = "amazon:" + prebidID;

                    AdLog.d(LOG_TAG, "Amazon Prebid: Request succeeded with bid ID: " + prebidID);
                    MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "succeeded", adDetails, mReportingFamily, mReportingGenus, null, mReportingMilestone);
                    handlePrebidResponse(dtbAdResponse, adDetails, callback);
                }
            });
        }
    }

    /**
     * Returns null when the config data is missing or getDtbAdRequest yields no request. The
     * "started" event is tracked only when a request exists.
     */
    private DTBAdRequest initializeDTBAdRequest() {

        if (mAmazonPrebidConfigData == null) {
            AdLog.d(LOG_TAG, "Failed to create APS request: AmazonPrebidConfigData is null");
            return null;
        }

        // Set here rather than in performPrebidAdLoad because it needs the config data, which is
        // null-checked just above.
        mReportingFamily = "amazon:" + mAmazonPrebidConfigData.getAmazonAppId();
        AdLog.d(LOG_TAG, "Requesting a bid from Amazon for " + mAmazonPrebidConfigData.getAdPlacementName());

        DTBAdRequest dtbAdRequest = getDtbAdRequest(mAmazonPrebidConfigData);

        if (dtbAdRequest == null) {
            AdLog.d(LOG_TAG, "Failed to create APS request: DTBAdRequest is null");
            return null;
        } else {
            MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "started", null, mReportingFamily, mReportingGenus, null, mReportingMilestone);
            return dtbAdRequest;
        }
    }

    /**
     * Builds the request in two steps: the network info is chosen from the mediator type held by
     * MeldelixAdsManager, then a size is attached based on the slot type in the demand partner
     * context.
     */
    private DTBAdRequest getDtbAdRequest(AmazonPrebidConfigData amazonPrebidConfigData) {

        DTBAdNetworkInfo adNetworkInfo = null;

        switch (MeldelixAdsManager.getMediatorContext().getMediatorType()) {
            case APPLOVIN:
                adNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.MAX);
                break;
            case GAM:
                adNetworkInfo = new DTBAdNetworkInfo(DTBAdNetwork.GOOGLE_AD_MANAGER);
                break;
            default:
                //Do nothing
        }

        // Only APPLOVIN and GAM map to a DTB network; any other mediator yields null, which
        // performPrebidAdLoad reports as the initialization failure.
        if (adNetworkInfo == null) {
            AdLog.d(LOG_TAG, "Failed to create DTBAdNetworkInfo");
            return null;
        }

        DTBAdRequest dtbAdRequest = new DTBAdRequest(adNetworkInfo);

        // Interstitial sizes take only the UUID, while banner and rewarded video also take width
        // and height from the config. A slot type outside these three returns the request with no
        // size set.
        switch (mDemandPartnerContext.getAdSlotType()) {
            case Banner:
                // Initialize the AmazonPrebidConfigData banner object
                DTBAdSize bannerAdSize = new DTBAdSize(amazonPrebidConfigData.getWidth(), amazonPrebidConfigData.getHeight(),
                                amazonPrebidConfigData.getAmazonUuId());
                dtbAdRequest.setSizes(bannerAdSize);
                break;
            case Interstitial:
                // Initialize the AmazonPrebidConfigData interstitial as banner object
                DTBAdSize interstitialAdSize = new DTBAdSize.DTBInterstitialAdSize(amazonPrebidConfigData.getAmazonUuId());
                dtbAdRequest.setSizes(interstitialAdSize);
                break;
            case Rewarded:
                // Initialize the AmazonPrebidConfigData rewarded video object
                DTBAdSize rewardedAdSize = new DTBAdSize.DTBVideo(
                        amazonPrebidConfigData.getWidth(), amazonPrebidConfigData.getHeight(),
                        amazonPrebidConfigData.getAmazonUuId());
                dtbAdRequest.setSizes(rewardedAdSize);
                break;
            default:
                //Do nothing
        }

        return dtbAdRequest;
    }

    /**
     * Chooses the success payload by the context's own mediator type, which is read separately
     * from the mediator type used to pick the DTB network.
     */
    private void handlePrebidResponse(DTBAdResponse dtbAdResponse, String adDetails, PrebiddingController.FetchDemandCallback callback) {
        // Under GAM the callback gets a flattened string keyword map; under every other mediator
        // it receives the DTBAdResponse object itself.
        if (mDemandPartnerContext.getMediatorType() == MediatorType.GAM) {
            final Map<String, String> extractKeywords = extractKeywords(dtbAdResponse);

            // An empty keyword map is recorded through a tracking call whose status is "amazon:
            // missing keywords"; onSuccess runs here only for a non-empty map.
            if (extractKeywords.isEmpty()) {
                MeldelixAdsManager.makeTrackCall(ZCOUNTER, ZKINGDOM, "amazon: missing keywords", adDetails, mReportingFamily, mReportingGenus, null, mReportingMilestone);
            } else {
                callback.onSuccess(extractKeywords);
            }
        } else {
            callback.onSuccess(dtbAdResponse);
        }
    }

    /**
     * Takes the keywords from the response's default custom params: video params for rewarded
     * slots, display params otherwise.
     */
    private Map<String, String> extractKeywords(final DTBAdResponse dtbAdResponse) {

        Map<String, String> formattedCustomParamsMap = new HashMap<>();

        if (mDemandPartnerContext.getAdSlotType() == LineItem.AdSlotType.Rewarded) {
            // Rewarded slots return the library's video params map directly, without the null
            // filtering applied to display params below.
            return dtbAdResponse.getDefaultVideoAdsRequestCustomParams();
        } else {
            Map<String, List<String>> customParams = dtbAdResponse.getDefaultDisplayAdsRequestCustomParams();

            for (Map.Entry<String, List<String>> customParam : customParams.entrySet()) {
                // Entries with a null key or a null value list are dropped rather than copied.
                if (customParam.getKey() == null || customParam.getValue() == null) {
                    continue;
                }

                // Each value list is joined with commas, so ["a", "b"] becomes "a,b", and a
                // one-element list becomes just that element.
                formattedCustomParamsMap.put(customParam.getKey(), TextUtils.join(",", customParam.getValue()));
            }
        }

        return formattedCustomParamsMap;
    }
}
