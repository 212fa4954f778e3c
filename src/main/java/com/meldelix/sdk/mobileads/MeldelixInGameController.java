/*
 * Runs the request and fallback cycle for one in-game ad slot. loadAd makes or reuses a request
 * id, reports the request and asks the remote service to select ads, with this controller as
 * listener. onSelectAdsComplete drops responses for other request ids, resets selection state,
 * takes the first slot result and calls loadNextAvailableAd. loadNextAvailableAd validates line
 * items not yet attempted until one passes, then sends the ZIG delegate ad details built from that
 * item's contents, or reports the failure and notifies the delegate. report adds slot, request and
 * impression ids to outgoing events, and destroy clears the shared state and the delegate.
 */
package com.meldelix.sdk.mobileads;

import android.text.TextUtils;

import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class MeldelixInGameController extends BaseAdSlotController implements MeldelixInGameAd, SelectAdsListener {
    private final String LOG_TAG = "MeldelixInGameController";

    private boolean mIsPrecache;
    private String mRequestId;
    /**
     * Start of the select request; onSelectAdsComplete reports the time elapsed since it.
     */
    private long mRequestStartTime = 0;
    private AdSlotResult mAdResult;
    /**
     * Counts line items accepted by validation; failure reports pass it minus one.
     */
    private int mAttemptCount = 0;
    private final String DIVIDER = ":";

    private String mSurfaceName;
    private ZIGDelegate mDelegate;

    public MeldelixInGameController(BaseAdSlotControllerParameters parameters,
                                 String surfaceName,
                                 ZIGDelegate delegate) {
        super(parameters);
        // Track targeting information
        mSurfaceName = surfaceName;
        mDelegate = delegate;
    }

    /**
     * Only the three listed events get the composite
     * "creativeId:networkLineItemId:networkLineItemName". For example, creative 42 with json
     * {networkLineItemId:"n1"} and no name gives "42:n1:". With no chosen ad the creative part is
     * -1.
     */
    private Map<String, Object> getNetworkLineItemIdAndNameField(final String eventname,
                                                                 final JSONObject json) {
        List<String> lineItemSpecificEvents = List.of(
                "attemptAd", "failedAdDetails", "impression_details"
        );

        if (!lineItemSpecificEvents.contains(eventname)) return null;

        // Append line item id and name
        return Map.of("lineItemIdAndName", (mAdResult != null && mAdResult.ad != null ? mAdResult.ad.getCreativeId() : -1) + DIVIDER
                        + json.optString("networkLineItemId", "") + DIVIDER
                        + json.optString("networkLineItemName", "")
        );
    }

    /**
     * Map.of rejects null values, so a null request id or impression id throws. report then
     * catches it and adds none of these fields.
     */
    private Map<String, Object> getNonLineItemSpecificFields() {
        return Map.of("adSlotName", getAdSlotName(),
                "requestId", mRequestId,
                "impressionId", getImpressionId(mAdResult, mRequestId));
    }

    /**
     * Uses the chosen line item's behaviour, falling back to the configured default when no ad is
     * chosen or the item returns null.
     */
    private LineItem.RotationBehaviour getRotationBehaviour() {
        LineItem.RotationBehaviour behaviour = LineItem.RotationBehaviour.getByKey(getDefaultRotationBehaviour());
        if (mAdResult != null && mAdResult.ad != null) {
            behaviour = mAdResult.ad.getRotationBehaviour();
            if (behaviour == null) {
                behaviour = LineItem.RotationBehaviour.getByKey(getDefaultRotationBehaviour());
            }
        }
        return behaviour;
    }

    public String getDefaultRotationBehaviour() {
        return getConfiguration().getDefaultRotationBehaviour();
    }

    /**
     * Returns 0 when no ad is chosen. A non-positive item interval is replaced by the configured
     * default, e.g. item 0 with default 30 gives 30.
     */
    private int getRotationInterval() {
        if (mAdResult != null && mAdResult.ad != null) {
            int rotationInterval = mAdResult.ad.getRotationInterval();
            if (rotationInterval <= 0) {
                rotationInterval = getDefaultRotationInterval();
            }
            return rotationInterval;
        }
        return 0;
    }

    public int getDefaultRotationInterval() {
        return getConfiguration().getDefaultZigRotationInterval();
    }

    public String getSurfaceName() {
        return mSurfaceName;
    }

    /**
     * Later THIRDPARTY or VIDEO_SUPPORT entries overwrite earlier ones, and aspect ratios that
     * create returns null for are dropped. Returns null when the item is null or has no contents.
     */
    private ZIGAdDetails getZIGAdDetailsFromLineItem(LineItem lineItem) {
        if (lineItem != null && lineItem.getAdContents() != null
                && !lineItem.getAdContents().isEmpty()) {
            String adUnitId = null;
            List<AspectRatio> supportedAspectRatios = new ArrayList<>();
            boolean videoSupport = false;
            for (AdContent adContent : lineItem.getAdContents()) {
                switch (adContent.getContentClass()) {
                    case ASPECT_RATIO:
                        AspectRatio aspectRatio = AspectRatio.create(adContent.getWidth(),
                                adContent.getHeight());
                        if (aspectRatio != null) {
                            supportedAspectRatios.add(aspectRatio);
                        }
                        break;
                    case THIRDPARTY:
                        adUnitId = adContent.getVic();
                        break;
                    case VIDEO_SUPPORT:
                        videoSupport = adContent.isVideoSupportEnabled();
                        break;
                    default:
                        break;
                }
            }
            return new ZIGAdDetails(adUnitId, supportedAspectRatios, videoSupport,
                    getRotationInterval(), getRotationBehaviour());
        }
        return null;
    }

    /**
     * Called only after loadNextAvailableAd sets mAdResult.ad. The delegate can still receive null
     * details if that item has no contents.
     */
    private void notifyDelegateAvailableAdDetails() {
        if (mDelegate != null) {
            mDelegate.onAvailableZIGAdDetails(this,
                    getZIGAdDetailsFromLineItem(mAdResult.ad));
        }
    }

    private void notifyDelegateFailedAd() {
        if (mDelegate != null) {
            mDelegate.onFailedToLoadZIG(this);
        }
    }

    /**
     * Clearing mRequestId makes onSelectAdsComplete ignore any response still in flight, and the
     * next loadAd starts a new request id.
     */
    @Override
    public void destroy() {
        mSurfaceName = null;
        mRequestId = null;
        mIsPrecache = false;
        mRequestStartTime = 0;
        mAdResult = null;
        mAttemptCount = 0;
        mDelegate = null;
    }

    /**
     * Sends a failed-ad report and, for Unfulfilled, an unfulfilled report too, then tells the
     * delegate exactly once.
     */
    void handleAdFailure(final AdEvent.FailedAdCause cause,
                                    String errorMessage) {
        getReportService().reportFailedAd(
                getAdSlotName(),
                mAdResult,
                getAdSlotType(),
                mSurfaceName,
                0,
                mAttemptCount - 1,
                cause,
                errorMessage,
                0);

        if (cause == AdEvent.FailedAdCause.Unfulfilled) {
            getReportService().reportUnfulfilled(getAdSlotName(),
                                                 getImpressionId(mAdResult, mRequestId),
                                                 getUnfulfilledMask(mAdResult),
                                                 mLastProviderError);
        }
        AdLog.i(LOG_TAG, "handleAdFailure: cause: "+cause.causeString+" error message:"+errorMessage);
        notifyDelegateFailedAd();
    }

    /**
     * Reports the load failure, then maps its cause to an ad-failure cause, with any unlisted
     * cause becoming LoadFailed. Each load failure therefore yields at least two reports and one
     * delegate notification.
     */
    void handleAdLoadFailure(final AdEvent.FailedLoadAdCause cause,
                                        String errorMessage) {
        getReportService().reportFailedLoadAd(
                getAdSlotName(),
                mAdResult,
                getAdSlotType(),
                mIsPrecache,
                System.currentTimeMillis() - mLoadStartTime,
                cause,
                errorMessage,
                mCreativesAttempted,
                AdEvent.DisplayState.Idle,
                AdEvent.RestartState.Never,
                mLastProviderError);

        AdEvent.FailedAdCause failedAdCause;
        switch(cause) {
            case AdAbandoned:
                failedAdCause = AdEvent.FailedAdCause.AdAbandoned;
                break;
            case MemoryThreshold:
                failedAdCause = AdEvent.FailedAdCause.MemoryThreshold;
                break;
            case Unfulfilled:
                failedAdCause = AdEvent.FailedAdCause.Unfulfilled;
                break;
            case LoadLineItemFailed:
            case InvalidSelectAdsResult:
            case NoSelectAdsResult:
            default:
                failedAdCause = AdEvent.FailedAdCause.LoadFailed;
                break;
        }
        handleAdFailure(failedAdCause, errorMessage);
    }

    /**
     * The request id is kept across calls until destroy, so a response to an earlier loadAd still
     * passes the id check in onSelectAdsComplete.
     */
    @Override
    public void loadAd(final boolean isPrecache) {
        // Create a request ID if there isn't one yet.
        if (mRequestId == null) {
            // Use java's uuid class to make a new request id
            mRequestId = UUID.randomUUID().toString();
        }

        // Add the user's surface name as a targeting parameter when present
        if (!TextUtils.isEmpty(mSurfaceName)) {
            // Added on every call while a surface name is set.
            addTargetingParameter("user.surface_name", new AdTargetingValue(mSurfaceName));
        }
        mIsPrecache = isPrecache;
        // log that the user has requested an ad
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, mIsPrecache, null);
        mRequestStartTime = System.currentTimeMillis();
        // mLoadStartTime is the base for the line-item and failed-load timings reported later.
        mLoadStartTime = mRequestStartTime;
        getRemoteService().selectAds(Collections.singletonList(getAdSlotName()),
                mRequestId, getLocalTargetingParameters(), getConfiguration().getMaxBannerLineItems(), this);
    }

    @Override
    public void loadNextAvailableAd() {
        if (mAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "mAdResult was null");
            return;
        }
        else if (mAdResult.ads == null || mAdResult.ads.isEmpty()) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.InvalidSelectAdsResult, mAdResult.errorMessage);
            return;
        }
        // If no more ads are left, the load failed
        AdEvent.FailedLoadAdCause adFailedLoadReesponse = AdEvent.FailedLoadAdCause.Unfulfilled;
        // The cause stays Unfulfilled only when every line item had already been attempted. Any
        // invalid item met in this pass changes it to LoadLineItemFailed.
        boolean foundAd = false;
        // iterate through the candidate ads
        for (LineItem lineItem : mAdResult.ads) {
            // Marking items as attempted makes repeated calls move along the list. For [A invalid,
            // B valid, C], the first call marks A and B and picks B; a later call tries only C.
            if (!lineItem.hasAttemptedLoad()) {
                lineItem.onAttemptedLoad();

                getReportService().reportLoadLineItem(lineItem, System.currentTimeMillis() - mLoadStartTime, lineItem.getBidFloor());
                mCreativesAttempted++;
                // validate the model info
                AdValidation validation = validateAdModel(lineItem);
                // If we have a valid ad, set the state, valid flag, and notify listeners
                if (validation.isValid()) {
                    foundAd = true;
                    // The chosen item becomes the ad used by reports, rotation settings and the
                    // delegate's details.
                    mAdResult.ad = lineItem;
                    mAttemptCount++;
                    break;
                } else {
                    adFailedLoadReesponse = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                    // this line item is invalid. iterate to the next one.
                    getReportService().reportFailedLoadLineItem(lineItem, System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadLineItemCause.InvalidLineItem, validation.errorMessage);
                }
            }
        }
        // Trace the outcome of the line item search
        MeldelixAdsManager.makeTrackCall("ZADE_tracing", "zig_loadNextAvailableAd", getAdSlotName(), foundAd ? "foundAd" : "failed", null, null, null, Integer.toString(mCreativesAttempted));
        if (foundAd) {
            notifyDelegateAvailableAdDetails();
        } else {
            handleAdLoadFailure(adFailedLoadReesponse, "No more creatives to fallback to");
        }
    }

    @Override
    public void onSelectAdsComplete(final String requestId,
                                    final List<AdSlotResult> adSlots) {
        // Traced before the request id check, so stale responses are traced too.
        MeldelixAdsManager.makeTrackCall("ZADE_tracing", "zig_selectAdsDidComplete", getAdSlotName(), null, null, null, Integer.toString(adSlots.size()),
                Long.toString(System.currentTimeMillis() - mRequestStartTime));
        // Ensure that this request id matches the current request id.
        if (mRequestId == null || !mRequestId.equals(requestId)) {
            // Responses for another request, or that arrive after destroy, are dropped without
            // touching any state.
            return;
        }

        // Get the first ad result from the request.
        mAdResult = null;

        // Reset the selection state of the previous request
        mCreativesAttempted = 0;
        // Clears per-request provider state inherited from the base controller so the new
        // selection starts fresh.
        mProviderFailed = false;
        mLastProviderError = null;
        mClientTargetingFailed = false;

        if (!adSlots.isEmpty()) {
            // Only the first slot result is used, since the request names a single slot.
            mAdResult = adSlots.get(0);
        }
        if (mAdResult == null) {
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.NoSelectAdsResult, "No select ads result.");
            return;
        } else if (!TextUtils.isEmpty(mAdResult.serverUnfulfilledBitmask)) {
            // A non-empty server bitmask means the server found no fill, so line items are not
            // tried.
            handleAdLoadFailure(AdEvent.FailedLoadAdCause.Unfulfilled, mAdResult.errorMessage);
            return;
        }
        loadNextAvailableAd();
    }

    @Override
    public void report(String eventname, JSONObject json) {
        try {
            // Append ad information to the event name
            Map<String, Object> nonLineItemFields = new HashMap(getNonLineItemSpecificFields());

            Map<String, Object> networkLineItemId = getNetworkLineItemIdAndNameField(eventname, json);
            if (networkLineItemId != null) nonLineItemFields.putAll(networkLineItemId);

            // populate fields to json
            for (Map.Entry<String, Object> entry : nonLineItemFields.entrySet()) {
                // Overwrites any key of the same name already in the event json.
                json.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            AdLog.w(LOG_TAG, "Exception trying to add fields to report: " + e);
        }
        // log it
        getReportService().report(mAdResult != null ? mAdResult.ad : null, eventname, json);
    }
}
