/*
 * Declares one report method per kind of event, together with the start, pause, resume, destroy
 * and setAdsDelegate lifecycle that AdRemoteService and AdLocalStorage also declare. Most methods
 * take either the LineItem the event concerns or a slot name with a request or impression id.
 * Durations are longs with Ms in their names, and causes and states are AdEvent enums.
 * AdRemoteService and AdConfiguration each have a setReportService that accepts one.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.adquality.AdQualityInitErrorCode;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Reports the SDK's events to the ad server. Events reported before start are kept and sent
 * once the service has started.
 */
public interface AdReportService {
    void destroy();
    void pause();
    /**
     * The most general report form; the next two overloads drop timerMs, and one of them also
     * drops flush. timerMs is a boxed Long, so it can be null.
     */
    void report(LineItem adModel, String eventName, Long timerMs, JSONObject extraData, boolean flush);
    void report(LineItem adModel, String eventName, JSONObject extraData);
    void report(LineItem adModel, String eventName, JSONObject extraData, boolean flush);
    /**
     * The failure cause is an AdEvent enum, passed alongside the status flag and the result text.
     */
    void reportATSInitialized(String consentStatus, String sdkVersion, String envelope, String atsSdkVersion, boolean initializationStatus, AdEvent.ATSFailureCause atsFailureCauses, String initializationResult);
    void reportActivityCancelDialog(LineItem adModel, long durationMs, boolean confirmed);
    void reportActivityClientComplete(LineItem adModel);
    /**
     * The three reward validation events take a slot name and impression id rather than a
     * LineItem, unlike the other activity events around them.
     */
    void reportActivityRewardValidationFailed(String adSlotName, String impressionId);
    void reportActivityRewardValidationStarted(String adSlotName, String impressionId);
    void reportActivityRewardValidationSuccess(String adSlotName, String impressionId);
    void reportActivityStarted(LineItem adModel);
    void reportActivityStopTime(LineItem adModel, long durationMs);
    /**
     * This form omits the flush flag that the next overload takes, matching the report overloads.
     */
    void reportAppearedAd(LineItem adModel, long appearedDurationMs);
    void reportAppearedAd(LineItem adModel, long appearedDurationMs, boolean flush);
    void reportAqInitialized(long durationMs, boolean initialized, AdQualityInitErrorCode errorCause);
    /**
     * Takes a slot name, slot type and network-level ids instead of a LineItem, plus the rotation
     * count and impression id.
     */
    void reportAttemptAd(String slotName, LineItem.AdSlotType adSlotType, String adUnitId, String networkTag, String creativeId, String loadState, long precacheMs, int rotationCount, String impressionId, String networkType);
    void reportAttemptDAP(LineItem adModel, String surfaceName, String adUnitId, String networkTag, String networkType, String creativeId, long precacheMs);
    /**
     * revenue and lineItemId are boxed, so they can be null; creativeId and adGroupId are
     * primitive longs.
     */
    void reportAuctionResults(Double revenue, long creativeId, long adGroupId, Long lineItemId, String impressionId, String targetParams, boolean isUserTargetSucessfull, String targetFailureReason);
    void reportBackgroundedAd(LineItem adModel, AdEvent.DisplayState displayState, long loadMs, long displayMs, long backgroundMs);
    void reportBannerCollapseDetails(LineItem adModel, String requestId, String networkType, String hashedNetworkLineItemId);
    void reportBannerExpandDetails(LineItem adModel, String requestId, String networkType, String hashedNetworkLineItemId);
    void reportClick(LineItem adModel, String clickedUrl);
    void reportClickDetails(LineItem adModel, String requestId, String networkType, String hashedNetworkLineItemId);
    /**
     * A client auction has two events: this one joins the competing slot names into one String
     * with counts, and the next names the winner and second place with its bid.
     */
    void reportClientAuction(String adSlotNames, String impressionId, int size, int loadedItemsSize, String previousImpressionId);
    void reportClientAuctionResult(String winningAdSlotName, String winningImpressionId, String secondAdSlotName, String outcome, int loadedItemsSize, Double secondBidCpm);
    void reportCollapse(LineItem adModel, String adSlotNames);
    void reportConsent(LineItem adModel, JSONObject extraData);
    /**
     * Same parameters as reportFailedLoadAd except the last: a firstReport flag here, and the last
     * provider error there.
     */
    void reportContinueLoadAd(String adSlotName, AdSlotResult adSlot, LineItem.AdSlotType type, boolean isPrecache, long loadMs, AdEvent.FailedLoadAdCause cause, String message, long lineItemsAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState, boolean firstReport);
    void reportCrashDetails(String crashType, String stackTrace);
    void reportDisableRotation(String adSlotName, String requestId, AdSlotResult adSlot, int impressionCount, long rotationMs);
    void reportDiscardedAd(LineItem adModel, long cachedMs, AdEvent.DiscardCause cause);
    void reportDismissedAd(LineItem adModel, long displayMs, DismissalOptions.DismissalType dismissalType);
    void reportDisplayedAd(LineItem adModel, long attemptMs, long showCreativeMs, int rotationCount);
    void reportEnableRotation(String adSlotName, int startCount, long pauseMs);
    void reportExpand(LineItem adModel, String adSlotNames);
    /**
     * Reports the failure at slot level with an AdEvent cause. The Details method that follows is
     * keyed by impression id and carries network ids, revenue and time cached.
     */
    void reportFailedAd(String adSlotName, AdSlotResult adSlot, LineItem.AdSlotType type, String surfaceName, long attemptMs, int rotationCount, AdEvent.FailedAdCause cause, String message, long showCreativeMs);
    void reportFailedAdDetails(String impressionId, String adUnitId, String networkTag, String creativeId, Double revenue, String requestId, String networkType, long cachedMs);
    void reportFailedLoadAd(String adSlotName, AdSlotResult adSlot, LineItem.AdSlotType type, boolean isPrecache, long loadMs, AdEvent.FailedLoadAdCause cause, String message, long lineItemsAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState, String lastProviderError);
    void reportFailedLoadConfig(String adSlotName, AdSlotResult adSlot, long loadMs, AdEvent.FailedLoadAdCause cause, String message);
    void reportFailedLoadEOSExperiment(String experiment, String variant, String message);
    void reportFailedLoadLineItem(LineItem adModel, long loadCreativeMs, AdEvent.FailedLoadLineItemCause cause, String message);
    /**
     * This overload adds a slot name and request id ahead of the line item that the form above
     * takes alone.
     */
    void reportFailedLoadLineItem(String adSlotName, String requestId, LineItem adModel, long loadCreativeMs, AdEvent.FailedLoadLineItemCause cause, String message);
    void reportHiddenImpression(LineItem adModel, long loadCreativeMs, String loadState);
    void reportImpression(LineItem adModel, String networkType, long cachedMs);
    void reportImpressionDetails(String impressionId, String adUnitId, String networkTag, String creativeId, Long bannerSize, String requestId, String networkType, long lastTimeDifferenceInMs, String lastImpressionId);
    /**
     * Takes the CreativeAdapter itself rather than a LineItem, together with the isRBImpression
     * flag.
     */
    void reportImpressionIlrd(String impressionId, CreativeAdapter adapter, boolean isRBImpression);
    void reportImpressionSurfaced(LineItem adModel, String networkType, String surfaceName, long cachedMs);
    void reportIncentivizedCreditNotify(String adSlotName, int notifyCount, boolean retryLimit, boolean hasDelegate);
    void reportIncentivizedCreditProcessed(String adSlotName, String impressionId, String surfaceName);
    void reportInitialized(int gdprConsentStatus);
    void reportInitializedDetails(String deviceMakeModel, String country, String experiment, String udid, String adTrackingStatus);
    /**
     * Load events take a slot, type, request id and precache flag, and a boxed banner size that
     * can be null. The config, line item and loaded variants follow.
     */
    void reportLoadAd(String adSlotName, LineItem.AdSlotType type, String requestId, boolean isPrecache, Long bannerSize);
    void reportLoadConfig(String adSlotName, String requestId);
    void reportLoadLineItem(LineItem adModel, long startMs, String bidFloor);
    void reportLoadedAd(LineItem adModel, boolean isPrecache, boolean isReuse, long loadMs, long loadCreativeMs, long lineItemsAttempted, AdEvent.DisplayState displayState, AdEvent.RestartState restartState);
    void reportLoadedAdDetails(LineItem model, String requestId, String networkRequestId, String networkType, String networkLineItemId, Double revenue, Long bannerSize);
    void reportLoadedConfig(LineItem adModel, long loadMs);
    /**
     * Apart from the slot, impression, state enum and message, every figure is a long.
     */
    void reportMemoryStats(String adSlotName, String impressionId, AdEvent.MemoryState memoryState, long memoryUsed, long memoryAvailable, long memoryThreshold, long deviceThreshold, long deviceMemory, String deviceMessage);
    void reportMobileSessionStart(String chromiumVersion);
    /**
     * Takes a raw Map, the duration and the MediatorType in use.
     */
    void reportNetworksInitialized(Map networkSDKsLoadedMap, long duration, MediatorType sdkMediatorType);
    void reportPpidResult(String hashResult);
    /**
     * The prebid events are keyed by slot name and impression id, apart from
     * reportPrebidInitialized, which takes versions and partners.
     */
    void reportPrebidDetails(String adSlotName, String impressionId, Double publisherRev, long duration, String handlingNetwork);
    void reportPrebidInitialized(String sdkVersion, String demandPartners);
    void reportPrebidRequest(String adSlotName, String impressionId, long lineItemId, String adUnitId, String networkName);
    void reportPrebidResponseFailure(String adSlotName, String impressionId, String handlingNetwork, String failureCause);
    void reportPrebidResponseSuccess(String adSlotName, String impressionId, String handlingNetwork);
    void reportPromptAccept(LineItem adModel, String surfaceName);
    void reportPrompted(LineItem adModel, String surfaceName);
    void reportQuartile(LineItem adModel, int quartile);
    /**
     * In this family, Attempt and Scheduled share one parameter list, while Aborted and Skipped
     * each take an AdEvent cause enum.
     */
    void reportReservebidAborted(String adSlotName, String impressionId, String adUnitId, long loadMs, AdEvent.ReservebidAbortCause cause);
    void reportReservebidAdLoaded(String adSlotName, String impressionId, String creativeId, String adUnitId, String networkPlacementId, Double primaryBidderCpm, Double secondBidderCpm, long loadMs, String networkName);
    void reportReservebidAttempt(String adSlotName, String impressionId, String creativeId, String adUnitId, String networkPlacementId, String networkAdapterFormat, String reservebidAdUnit, long timeDelayMs, Double firstBidderBidCpm, String reservebidFloorCpm);
    void reportReservebidScheduled(String adSlotName, String impressionId, String creativeId, String adUnitId, String networkPlacementId, String networkAdapterFormat, String reservebidAdUnit, long timeDelayMs, Double firstBidderBidCpm, String reservebidFloorCpm);
    void reportReservebidSkipped(String adSlotName, String impressionId, String adUnitId, AdEvent.ReservebidSkipCause cause, String details);
    void reportRestartLoadAd(LineItem adModel, String adSlotName, LineItem.AdSlotType type, String loadState, long precacheMs);
    void reportResumedAd(LineItem adModel, AdEvent.DisplayState displayState, long backgroundMs, boolean cancelled);
    void reportSSVOptions(String networkTag, int userIdLength, int customDataLength);
    /**
     * The cache request events join slot names into one String, while reportSelectAdsCompleted and
     * reportSelectAdsFailed take a List<String>.
     */
    void reportSelectAdsCacheRequest(String adSlotNames, String requestId);
    void reportSelectAdsCacheRequestCompleted(String adSlotNames, String requestId, long durationMs, long selectAdsMs, int retries, String message);
    void reportSelectAdsCacheRequestFailed(String adSlotNames, String requestId, long durationMs, long selectAdsMs, int retries, String cause);
    /**
     * Shares its first six parameters with reportSelectAdsFailed. This method ends with the cached
     * result duration; the failed one ends with a cause enum and message.
     */
    void reportSelectAdsCompleted(List<String> adSlotNames, String requestId, long durationMs, long selectAdsMs, long skAdNetworkMs, long prepareMs, long cachedResultDuration);
    void reportSelectAdsFailed(List<String> adSlotNames, String requestId, long durationMs, long selectAdsMs, long skAdNetworkMs, long prepareMs, AdEvent.FailedSelectAdsCause cause, String message);
    void reportShowLineItem(LineItem adModel, long startMs);
    void reportSkippedAd(String adSlotName, LineItem.AdSlotType adSlotType);
    void reportStop(LineItem adModel, long duration, long remaining);
    void reportStoppedRotation(String adSlotName, String requestId, AdSlotResult adSlot, String cause, int impressionCount, long rotationMs);
    void reportSurfaceClick(LineItem adModel, String surfaceName);
    void reportSurfaced(LineItem adModel, String surfaceName);
    /**
     * Unavailable takes an AdEvent cause enum; reportUnfulfilled takes its cause as text plus the
     * last provider error.
     */
    void reportUnavailable(String adSlotName, String impressionId, AdSlotResult adSlot, AdEvent.FailedAdCause cause);
    void reportUnfulfilled(String adSlotName, String impressionId, String unfulfilledCause, String lastProviderError);
    void resume();
    void setAdsDelegate(AdsDelegate delegate);
    /**
     * Takes the same Context, AdsDelegate and ClientConfigOptions as the start methods of the
     * other services.
     */
    void start(Context context, AdsDelegate delegate, ClientConfigOptions options);
}
