/*
 * Turns ad lifecycle calls (loads, impressions, clicks, auctions, initialization and failures)
 * into named AdEvent records and queues them for upload. Each public report method builds an event
 * and fills keys from its arguments, and from a LineItem or AdSlotResult through the static
 * helpers, then hands the event to reportEvent. Until start runs there is no Handler, so events
 * wait in a synchronized startup list. start creates the uploader and a Handler on the supplied
 * HandlerThread, posts a reset of stored events, replays the buffered events and asks for an
 * immediate upload. On the handler thread an event is written to local storage only while the
 * configuration allows reporting, and some events also force a flush. Each report method that
 * builds an event catches its own exceptions and logs them, so a bad argument drops that one event
 * and the caller never sees the exception.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.adquality.AdQualityInitErrorCode;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ClientParameters;
import com.meldelix.sdk.mobileads.util.TrackingUrlList;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Package-private implementation built from a remote service, local storage, configuration and a
 * HandlerThread. The thread's looper later runs every storage write and flush this class
 * schedules, so all access to local storage from here happens on that one thread.
 */
class DefaultAdReportService implements AdReportService {
    private static final String LOG_TAG = DefaultAdReportService.class.getSimpleName();
    private static final String BIDDING_KEY = "bidding";
    /**
     * Scale factor used by doubleToStringMultipleByMillionDefaultZero to turn a fractional amount
     * into a whole-number string.
     */
    private static final int MILLION = 1000000;
    /**
     * Separator for every composite value this class builds, such as
     * "creativeId:adGroupId:lineItemId" and manufacturer and model. It is also used to build the
     * LINE_ITEM_CREATIVE_BEE_ID key name.
     */
    private static final String DIVIDER = ":";
    /**
     * Text written in place of a missing number: by doubleToStringDefaultZero and the
     * million-scaled formatter when the value is null, and by reportAuctionResults when lineItemId
     * is null.
     */
    private static final String ZERO = "0";
    private final AdConfiguration mConfig;
    /**
     * Supplies the looper for both the Handler and the uploader. The thread must already be
     * running when start is called, because HandlerThread.getLooper returns null for a thread that
     * is not alive.
     */
    private final HandlerThread mHandlerThread;
    private final AdLocalStorage mLocalStorage;
    private final AdRemoteService mRemoteService;
    /**
     * Null before start and again after destroy. pause, resume and flush check for null first, so
     * calling them outside that window does nothing instead of throwing.
     */
    private AdEventUploader mEventUploader;
    /**
     * Stays null until start. reportEvent reads it as the switch: null means buffer the event in
     * mStartupEvents, non-null means post it to the handler thread.
     */
    private Handler mHandler;
    /**
     * Holds events reported before start. The list is also the lock object, so the null check on
     * mHandler in reportEvent and the replay loop in start cannot interleave.
     */
    private List<AdEvent> mStartupEvents;

    DefaultAdReportService(final AdRemoteService remote, final AdLocalStorage local,
                           final AdConfiguration config, final HandlerThread thread) {
        this.mRemoteService = remote;
        this.mLocalStorage = local;
        this.mConfig = config;
        this.mHandlerThread = thread;
        // A synchronized wrapper allows single add and clear calls from any thread. Iterating the
        // list still needs the explicit synchronized block that start uses.
        this.mStartupEvents = Collections.synchronizedList(new ArrayList<AdEvent>());
    }

    /**
     * Shorthand that always includes the provider fields: provider, activity, creative, creative
     * type and line item id.
     */
    private static void addAdModelFieldsToEvent(AdEvent event, LineItem lineItem) {
        DefaultAdReportService.addAdModelFieldsToEvent(event, lineItem, true);
    }

    // When addProviderFields is false, providerId, activityId, creativeId, creativeType
    // and lineItemId are left out.
    private static void addAdModelFieldsToEvent(AdEvent event, LineItem lineItem, boolean addProviderFields) {
        // A null event or line item leaves the event unchanged. Callers can therefore pass an
        // AdSlotResult whose ad is absent without a separate check.
        if (event == null || lineItem == null) {
            return;
        }

        // Every copy below is guarded by hasKey, so a value the caller set before this helper runs
        // is never replaced. For example, a slot name set from getReportingAdSlotName stays in
        // place even when getAdSlotName returns a different name.
        if (!event.hasKey(EventKeys.AD_SLOT_NAME) && lineItem.getAdSlotName() != null) {
            event.set(EventKeys.AD_SLOT_NAME, lineItem.getAdSlotName());
        }
        if (!event.hasKey(EventKeys.IMPRESSION_ID) && lineItem.getImpressionId() != null) {
            event.set(EventKeys.IMPRESSION_ID, lineItem.getImpressionId());
        }
        if (!event.hasKey(EventKeys.REQUEST_ID) && lineItem.getRequestId() != null) {
            event.set(EventKeys.REQUEST_ID, lineItem.getRequestId());
        }
        // Set to false by the load-failure, continue-load and restart reports, which then carry
        // only the slot, impression, request and slot-type fields of the ad.
        if (addProviderFields) {
            if (!event.hasKey(EventKeys.PROVIDER_ID) && lineItem.getProviderId() != null) {
                event.set(EventKeys.PROVIDER_ID, lineItem.getProviderId());
            }
            if (!event.hasKey(EventKeys.ACTIVITY_ID) && lineItem.getW2EActivityId() != null) {
                event.set(EventKeys.ACTIVITY_ID, lineItem.getW2EActivityId());
            }
            // A creative id of 0 is treated as absent and is not written. The line item id check
            // below follows the same rule.
            if (!event.hasKey(EventKeys.CREATIVE_ID) && lineItem.getCreativeId() != 0) {
                event.set(EventKeys.CREATIVE_ID, lineItem.getCreativeId());
            }
            if (!event.hasKey(EventKeys.CREATIVE_TYPE) && lineItem.getAdCreativeType() != null) {
                // The creative type is stored by its getKey value, not by the enum object itself.
                event.set(EventKeys.CREATIVE_TYPE, lineItem.getAdCreativeType().getKey());
            }
            if (!event.hasKey(EventKeys.LINE_ITEM_ID) && lineItem.getLineItemId() != 0) {
                event.set(EventKeys.LINE_ITEM_ID, lineItem.getLineItemId());
            }
        }

        // Slot type is copied whether or not provider fields are requested, like the slot name,
        // impression id and request id above.
        if (!event.hasKey(EventKeys.AD_SLOT_TYPE) && lineItem.getAdSlotType() != null) {
            event.set(EventKeys.AD_SLOT_TYPE, lineItem.getAdSlotType().getKey());
        }
    }

    /**
     * Writes the reporting slot name first, so the guarded copy of getAdSlotName in the helper is
     * skipped. Unlike the helper, this reads lineItem before any null check, so a null model
     * throws; the calling report method catches and logs the exception, and no event is reported.
     */
    private static void addAdModelFieldsWithReportingAdSlotNameToEvent(AdEvent event, LineItem lineItem) {
        event.set(EventKeys.AD_SLOT_NAME, lineItem.getReportingAdSlotName());
        DefaultAdReportService.addAdModelFieldsToEvent(event, lineItem, true);
    }

    /**
     * Same as the reporting-slot-name variant, with the surface name added. A null lineItem throws
     * here too, and the caller's catch drops the event.
     */
    private static void addAdModelFieldsWithSurfaceToEvent(AdEvent event, LineItem lineItem, String surfaceName) {
        event.set(EventKeys.SURFACE_NAME, surfaceName);
        event.set(EventKeys.AD_SLOT_NAME, lineItem.getReportingAdSlotName());
        DefaultAdReportService.addAdModelFieldsToEvent(event, lineItem, true);
    }

    /**
     * Packs three identifiers into one colon-joined value under LINE_ITEM_ID_AND_NAME. Callers
     * pass their creative id string as lineItemName.
     */
    private static void addAppLovinAdUnitIdAndNetworkPlacement(AdEvent event, String adUnitId,
                                                               String networkPlacement, String lineItemName) {

        // With a null or empty ad unit id nothing is written at all. Otherwise, for example,
        // lineItemName "c7", adUnitId "u2" and networkPlacement "p9" give "c7:u2:p9". A null
        // placement is appended as the text "null" by string concatenation.
        if (!TextUtils.isEmpty(adUnitId)) {
            String value = lineItemName + ":" + adUnitId + ":" + networkPlacement;
            event.set(EventKeys.LINE_ITEM_ID_AND_NAME, value);
        }
    }

    private static void addEventParametersDependingOnMediator(AdEvent event, String adUnitId, String networkPlacement,
                                                              String networkName, String creativeId) {
        // The mediator is read from the MeldelixAdsManager singleton on every call, so the layout can
        // differ between events if the mediator type changes.
        MediatorType mediatorType = MeldelixAdsManager.getInstance().getMediatorType();
        // Under the APPLOVIN mediator the creative id is folded into the joined
        // LINE_ITEM_ID_AND_NAME value. Under any other mediator only CREATIVE_ID is set, and the
        // ad unit id and network tag are not written.
        if (MediatorType.APPLOVIN.equals(mediatorType)) {
            addAppLovinAdUnitIdAndNetworkPlacement(event, adUnitId, networkPlacement, creativeId);
        } else {
            event.set(EventKeys.CREATIVE_ID, creativeId);
        }
    }

    /**
     * Shorthand that keeps the provider fields of the result's ad.
     */
    private static void addSelectAdsResultFieldsToEvent(AdEvent event, AdSlotResult result) {
        DefaultAdReportService.addSelectAdsResultFieldsToEvent(event, result, true);
    }

    private static void addSelectAdsResultFieldsToEvent(AdEvent event, AdSlotResult result,
                                                        boolean addProviderFields) {
        // A null result, for example when a slot produced no result, leaves the event unchanged.
        if (event == null || result == null) {
            return;
        }

        // The ad's fields go in first, so when the ad has a slot name or request id those win over
        // the result's own adSlotName and requestId in the guarded copies below.
        DefaultAdReportService.addAdModelFieldsToEvent(event, result.ad, addProviderFields);
        if (!event.hasKey(EventKeys.AD_SLOT_NAME) && result.adSlotName != null) {
            event.set(EventKeys.AD_SLOT_NAME, result.adSlotName);
        }
        // The result's error message is used only when the caller has not already set MESSAGE.
        // reportFailedAd and the load-failure reports set it before calling, so their own message
        // takes precedence.
        if (!event.hasKey(EventKeys.MESSAGE) && result.errorMessage != null) {
            event.set(EventKeys.MESSAGE, result.errorMessage);
        }
        if (!event.hasKey(EventKeys.REQUEST_ID) && result.requestId != null) {
            event.set(EventKeys.REQUEST_ID, result.requestId);
        }
    }

    /**
     * Builds the space-separated slot list for the select-ads reports.
     */
    private static String buildSlotNameString(List<String> adSlotNames) {
        if (adSlotNames == null) {
            return "";
        }

        // For example ["top", "side"] becomes "top side". A null list returns an empty string, but
        // both callers then call size on the same list, which throws and is caught there.
        return TextUtils.join(" ", adSlotNames.toArray());
    }

    /**
     * Fixed five-decimal text using Locale.US, so the decimal separator is always a dot whatever
     * the device locale. For example 0.0123 gives "0.01230". A null value stays null, so a
     * String.join over it writes the text "null".
     */
    private String doubleToStringDefaultNull(Double value) {
        if (null != value) {
            return String.format(Locale.US, "%.5f", value);
        }
        return null;
    }

    /**
     * Same five-decimal format, but a null value becomes "0". For example 2.5 gives "2.50000".
     */
    private String doubleToStringDefaultZero(Double value) {
        if (null != value) {
            return String.format(Locale.US, "%.5f", value);
        }
        return ZERO;
    }

    /**
     * Scales by one million and rounds to the nearest whole number, for example 0.0123 gives
     * "12300". A null value gives "0".
     */
    private String doubleToStringMultipleByMillionDefaultZero(Double value) {
        if (null != value) {
            return String.valueOf(Math.round(value * MILLION));
        }
        return ZERO;
    }

    /**
     * Asks the uploader to send right away. This is reached only from the handler-thread task in
     * reportEvent, and only after the event was added to local storage.
     */
    private void flush() {
        if (AdLog.isEnabled()) {
            AdLog.v(LOG_TAG, "Forcing flush of Report Events");
        }
        // Reads the field once into a local, so a destroy on another thread that nulls
        // mEventUploader between the check and the call cannot cause a null dereference.
        AdEventUploader uploader = mEventUploader;
        if (uploader != null) {
            uploader.sendEventsImmediately();
        }
    }

    /**
     * Fires the line item's tracking URLs through TrackingUrlList. The impression reports call
     * this after queuing their event.
     */
    private void pingTrackingUrls(LineItem lineItem) {
        TrackingUrlList tracker = new TrackingUrlList(lineItem.getTrackingUrls(), DefaultAdReportService.LOG_TAG);
        tracker.requestUrls();
    }

    /**
     * Default path: the event is queued without forcing a flush.
     */
    private void reportEvent(AdEvent event) {
        this.reportEvent(event, false);
    }

    private void reportEvent(final AdEvent event, final boolean flush) {
        // The check and the add happen under the startup-list lock, which start also holds while
        // replaying. An event therefore either lands in the list before the replay loop reads it,
        // or sees the Handler that start assigned before taking that lock.
        synchronized (this.mStartupEvents) {
            if (this.mHandler == null) {
                this.mStartupEvents.add(event);
                return;
            }
        }

        // Storage work is posted to the handler thread, so the calling thread never blocks on
        // local storage and writes reach storage in posting order.
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The reporting flag is read when the task runs, not when the event was reported,
                // so a configuration change between the two applies to events already queued.
                final boolean incrementalKillFlag = mConfig.shouldReportEvents();
                if (incrementalKillFlag) {
                    // With reporting off the event is not stored and no flush happens even if one
                    // was requested; it is only logged below with a "(NOT UPLOADED) " prefix.
                    mLocalStorage.addEvent(event);
                    if (flush) {
                        flush();
                    }
                }

                if (AdLog.isEnabled()) {
                    AdLog.v(LOG_TAG, (!incrementalKillFlag ? "(NOT UPLOADED) " : "")
                            + event.toString());
                }
            }
        });
    }

    /**
     * Adds BANNER_SIZE only for a non-null size, so ads without a banner size carry no such key.
     */
    private void setBannerAdSizeToAdEvent(AdEvent event, Long bannerAdSize) {
        if (bannerAdSize != null) {
            event.set(EventKeys.BANNER_SIZE, bannerAdSize.longValue());
        }
    }

    /**
     * Shuts the uploader down and clears the field. mHandler is kept, so later reports are still
     * posted and stored, but flush finds no uploader and sends nothing.
     */
    @Override
    public void destroy() {
        if (this.mEventUploader != null) {
            this.mEventUploader.shutdown();
            this.mEventUploader = null;
        }
    }

    @Override
    public void pause() {
        // Before start or after destroy there is no uploader, and the call does nothing.
        if (this.mEventUploader != null) {
            this.mEventUploader.pause();
        }
    }

    @Override
    public void report(LineItem adModel, String eventName, Long timerMs, JSONObject extraData, boolean flush) {
        try {
            AdEvent event;
            if (timerMs != null) {
                event = new AdEvent(eventName, timerMs.longValue(), extraData);
            } else {
                event = new AdEvent(eventName, extraData);
            }
            // Line item fields are added after construction, so any key already present from
            // extraData is kept in place of the model's value.
            addAdModelFieldsToEvent(event, adModel);
            reportEvent(event, flush);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.report", e);
        }
    }

    @Override
    public void report(LineItem adModel, String eventName, JSONObject extraData) {
        // Defaults to no flush; the next overload then passes a null timer.
        this.report(adModel, eventName, extraData, false);
    }

    @Override
    public void report(LineItem adModel, String eventName, JSONObject extraData, boolean flush) {
        this.report(adModel, eventName, null, extraData, flush);
    }

    @Override
    public void reportATSInitialized(String consentStatus, String sdkVersion, String envelope,
                                     String atsSdkVersion, boolean initializationStatus,
                                     final AdEvent.ATSFailureCause atsFailureCauses,
                                     String initializationResult) {
        try {
            // Records the ATS setup outcome together with the versions involved. It is queued
            // without a flush.
            AdEvent event = new AdEvent(EventNames.ATS_INITIALIZED);
            event.set(EventKeys.ATS_GDPR_CONSENT_STATUS, consentStatus);
            event.set(EventKeys.SDK_VERSION, sdkVersion);
            // This is the version of ATS installed in the client
            event.set(EventKeys.ATS_SDK_VERSION, atsSdkVersion);
            event.set(EventKeys.ATS_ENVELOPE, envelope);
            // Stored as 1 for success and 0 for failure, the same numeric form the class uses for
            // every boolean of this kind.
            event.set(EventKeys.ATS_INITIALIZATION_STATUS, initializationStatus ? 1L : 0L);
            // On failure the result is the failure cause, otherwise the given result
            String failureCause;
            // On failure the result is the cause's text, or "Unknown" when no cause was given. On
            // success the caller's initializationResult is used unchanged.
            if (!initializationStatus) {
                failureCause = (null == atsFailureCauses) ? "Unknown" : atsFailureCauses.causeString;
            } else {
                failureCause = initializationResult;
            }
            event.set(EventKeys.ATS_INITIALIZATION_RESULT, failureCause);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportATSInitialized", e);
        }
    }

    @Override
    public void reportActivityCancelDialog(LineItem adModel, long durationMs, boolean confirmed) {
        try {
            AdEvent event = new AdEvent(EventNames.ACTIVITY_CANCEL_DIALOG);
            // A cancel-dialog event carries how long the dialog was open and whether the user
            // confirmed, with confirmation stored as 1 or 0.
            event.set(EventKeys.DURATION, durationMs);
            event.set(EventKeys.CONFIRMED, confirmed ? 1L : 0L);
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityCancelDialog", e);
        }
    }

    @Override
    public void reportActivityClientComplete(LineItem adModel) {
        try {
            AdEvent event = new AdEvent(EventNames.ACTIVITY_CLIENT_COMPLETE);
            // Carries only the line item fields under the reporting slot name.
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityClientComplete", e);
        }
    }

    @Override
    public void reportActivityRewardValidationFailed(String adSlotName, String impressionId) {
        try {
            AdEvent event = new AdEvent(EventNames.ACTIVITY_REWARD_VALIDATION_FAILED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            // Reward-validation failure is the one validation outcome queued with a flush; the
            // started and success events below are queued without one.
            this.reportEvent(event, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityRewardValidationFailed", e);
        }
    }

    @Override
    public void reportActivityRewardValidationStarted(String adSlotName, String impressionId) {
        try {
            // Identified by slot name and impression id only; no line item fields are added.
            AdEvent event = new AdEvent(EventNames.ACTIVITY_REWARD_VALIDATION_STARTED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityRewardValidationStarted", e);
        }
    }

    @Override
    public void reportActivityRewardValidationSuccess(String adSlotName, String impressionId) {
        try {
            // Same fields as the started event; only the event name differs.
            AdEvent event = new AdEvent(EventNames.ACTIVITY_REWARD_VALIDATION_SUCCESS);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityRewardValidationSuccess", e);
        }
    }

    @Override
    public void reportActivityStarted(LineItem adModel) {
        try {
            // Carries only the line item fields, with the reporting slot name in place of the line
            // item's own slot name.
            AdEvent event = new AdEvent(EventNames.ACTIVITY_STARTED);
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityStarted", e);
        }
    }

    @Override
    public void reportActivityStopTime(LineItem adModel, long durationMs) {
        try {
            AdEvent event = new AdEvent(EventNames.ACTIVITY_STOP_TIME);
            // The stop duration is set before the line item fields and sits alongside them.
            event.set(EventKeys.DURATION, durationMs);
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportActivityStopTime", e);
        }
    }

    @Override
    public void reportAppearedAd(LineItem adModel, long appearedDurationMs) {
        // Defaults to no flush.
        this.reportAppearedAd(adModel, appearedDurationMs, false);
    }

    @Override
    public void reportAppearedAd(LineItem adModel, long appearedDurationMs, boolean flush) {
        try {
            // The appeared duration is stored alongside the line item fields, under the reporting
            // slot name.
            AdEvent event = new AdEvent(EventNames.APPEARED_AD);
            event.set(EventKeys.APPEARED_DURATION, appearedDurationMs);
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            this.reportEvent(event, flush);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportAppearedAd", e);
        }
    }

    @Override
    public void reportAqInitialized(long durationMs, boolean initialized, AdQualityInitErrorCode errorCause) {
        try {
            // Client parameters may be null before the manager is configured; the app version is
            // then simply left out.
            ClientParameters clientParams = MeldelixAdsManager.getInstance().getClientParameters();
            AdEvent event = new AdEvent(EventNames.AD_QUALITY_INITIALIZED);
            // The mediator type is read from the manager singleton at report time, and its
            // toString form is stored.
            event.set(EventKeys.SDK_MEDIATOR, MeldelixAdsManager.getInstance().getMediatorType().toString());
            event.set(EventKeys.SDK_VERSION, MeldelixAdsManager.version());
            event.set(EventKeys.DURATION, durationMs);
            // INITIALIZED is stored as a boolean here, not converted to 1 or 0 like the ATS
            // status.
            event.set(EventKeys.INITIALIZED, initialized);
            if (clientParams != null) {
                event.set(EventKeys.APP_VERSION, clientParams.getAppVersion());
            }
            if (errorCause != null) {
                // The failure cause is written only when one is given, so a successful
                // initialization has no FAILURE_CAUSE key.
                event.set(EventKeys.FAILURE_CAUSE, errorCause.causeString);
            }
            this.reportEvent(event);
        } catch (Exception ex) {
            // This is the only report method that logs through a warning and includes just the
            // exception text, not the exception with its stack trace.
            AdLog.w(LOG_TAG, "Exception in DefaultAdReportService.reportAqInitialized: " + ex);
        }
    }

    @Override
    public void reportAttemptAd(String slotName, LineItem.AdSlotType adSlotType, String adUnitId, String networkTag,
                                String creativeId, String loadState, long precacheMs, int rotationCount,
                                String impressionId, String networkType) {
        try {
            // Built from plain arguments, not from a LineItem. A null adSlotType throws at getKey,
            // and the catch drops the event.
            AdEvent event = new AdEvent(EventNames.ATTEMPT_AD);
            event.set(EventKeys.AD_SLOT_NAME, slotName);
            event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            event.set(EventKeys.LOAD_STATE, loadState);
            event.set(EventKeys.PRECACHE_MS, precacheMs);
            event.set(EventKeys.ROTATION_COUNT, rotationCount);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.NETWORK_TYPE, networkType);
            // Adds the ad unit, network tag and creative id in the form chosen by the current
            // mediator.
            addEventParametersDependingOnMediator(event, adUnitId, networkTag, networkType, creativeId);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportAttemptAd", e);
        }
    }

    @Override
    public void reportAttemptDAP(LineItem adModel, String surfaceName, String adUnitId, String networkTag,
                                 String networkType, String creativeId, long precacheMs) {
        try {
            // Slot name and impression id come straight from adModel (not the reporting slot
            // name), so a null model throws and the event is dropped.
            AdEvent event = new AdEvent(EventNames.ATTEMPT_DAP);
            event.set(EventKeys.AD_SLOT_NAME, adModel.getAdSlotName());
            event.set(EventKeys.SURFACE_NAME, surfaceName);
            event.set(EventKeys.IMPRESSION_ID, adModel.getImpressionId());
            event.set(EventKeys.NETWORK_TYPE, networkType);
            event.set(EventKeys.PRECACHE_MS, precacheMs);
            addEventParametersDependingOnMediator(event, adUnitId, networkTag, networkType, creativeId);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportAttemptDAP", e);
        }
    }

    @Override
    public void reportAuctionResults(Double revenue, long creativeId, long adGroupId, Long lineItemId,
                                     String impressionId, String targetParams, boolean isUserTargetSucessfull,
                                     String targetFailureReason) {
        try {
            AdEvent event = new AdEvent(EventNames.AUCTION_RESULTS);
            // A null revenue is written as "0", otherwise it is written to five decimals; for
            // example 0.004 gives "0.00400".
            event.set(EventKeys.REVENUE, this.doubleToStringDefaultZero(revenue));
            // Joins creative id, ad group id and line item id with colons, for example 12, 34 and
            // a null line item give "12:34:0".
            event.set(EventKeys.LINE_ITEM_CREATIVE_BEE_ID, String.join(DIVIDER, String.valueOf(creativeId),
                    String.valueOf(adGroupId), (null != lineItemId) ? String.valueOf(lineItemId) : ZERO));
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.TARGETING_PARAMETERS, targetParams);
            // Targeting success is stored as 1 or 0, and the failure reason is stored alongside it
            // as given.
            event.set(EventKeys.AUCTION_SUCCESS, isUserTargetSucessfull ? 1L: 0L);
            event.set(EventKeys.AUCTION_RESULT, targetFailureReason);
            this.reportEvent(event);
        }
        catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportAuctionResults", e);
        }
    }

    @Override
    public void reportBackgroundedAd(LineItem adModel, AdEvent.DisplayState displayState,
                                     long loadMs, long displayMs, long backgroundMs) {
        try {
            AdEvent event = new AdEvent(EventNames.BACKGROUNDED_AD);
            // State enums are stored by their stateString; a null displayState throws here and the
            // catch drops the event.
            event.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            event.set(EventKeys.LOAD_MS, loadMs);
            event.set(EventKeys.DISPLAY_MS, displayMs);
            event.set(EventKeys.BACKGROUND_MS, backgroundMs);
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportBackgroundedAd", e);
        }
    }

    @Override
    public void reportBannerCollapseDetails(LineItem adModel, String requestId, String networkType,
                                            String hashedNetworkLineItemId) {
        try {
            AdEvent event = new AdEvent(EventNames.BANNER_COLLAPSE_DETAILS);
            // Uses the line item's own slot name, not the reporting slot name that the
            // click-details report uses.
            addAdModelFieldsToEvent(event, adModel);
            event.set(EventKeys.NETWORK_REQUEST_ID, requestId);
            event.set(EventKeys.NETWORK_TYPE, networkType);
            // The hashed network line item id is stored under the AD_GROUP_ID key.
            event.set(EventKeys.AD_GROUP_ID, hashedNetworkLineItemId);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportBannerCollapseDetails", e);
        }
    }

    @Override
    public void reportBannerExpandDetails(LineItem adModel, String requestId, String networkType,
                                          String hashedNetworkLineItemId) {
        try {
            AdEvent event = new AdEvent(EventNames.BANNER_EXPAND_DETAILS);
            // Mirrors the collapse-details report field for field; only the event name differs.
            addAdModelFieldsToEvent(event, adModel);
            event.set(EventKeys.NETWORK_REQUEST_ID, requestId);
            event.set(EventKeys.NETWORK_TYPE, networkType);
            event.set(EventKeys.AD_GROUP_ID, hashedNetworkLineItemId);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportBannerExpandDetails", e);
        }
    }

    @Override
    public void reportClick(LineItem adModel, String clickedUrl) {
        try {
            // The redirector host comes from the configuration and is checked on every click.
            String trackingUrl = this.mConfig.getRedirectorHost();
            // A click whose URL contains "://" followed by the redirector host is dropped here
            // without an event. If either the host or the URL is null or empty, the click is
            // always reported.
            if (!TextUtils.isEmpty(trackingUrl) && !TextUtils.isEmpty(clickedUrl)
                    && clickedUrl.contains("://" + trackingUrl)) {
                // Clicks through the redirector host are not reported here.
                return;
            }

            AdEvent event = new AdEvent(EventNames.CLICK);
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            event.set(EventKeys.URL, clickedUrl);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportClick", e);
        }
    }

    @Override
    public void reportClickDetails(LineItem adModel, String requestId, String networkType,
                                  String hashedNetworkLineItemId) {
        try {
            AdEvent event = new AdEvent(EventNames.CLICK_DETAILS);
            // Unlike the banner detail reports, the slot name here is the reporting slot name.
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            event.set(EventKeys.NETWORK_REQUEST_ID, requestId);
            event.set(EventKeys.NETWORK_TYPE, networkType);
            event.set(EventKeys.AD_GROUP_ID, hashedNetworkLineItemId);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportClickDetails", e);
        }
    }

    @Override
    public void reportClientAuction(String adSlotNames, String impressionId, int size, int loadedItemsSize,
                                    String previousImpressionId) {
        try {
            // The slot names arrive already joined by the caller; this report only copies them.
            AdEvent event = new AdEvent(EventNames.CLIENT_AUCTION);
            event.set(EventKeys.AD_SLOT_NAMES, adSlotNames);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.SIZE, size);
            event.set(EventKeys.LOADED_ITEMS_SIZE, loadedItemsSize);
            event.set(EventKeys.PREVIOUS_IMPRESSION_ID, previousImpressionId);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportClientAuction", e);
        }
    }

    @Override
    public void reportClientAuctionResult(String winningAdSlotName, String winningImpressionId,
                                          String secondAdSlotName, String outcome, int loadedItemsSize,
                                          Double secondBidCpm) {
        try {
            // The winner's impression id goes under the plain IMPRESSION_ID key.
            AdEvent event = new AdEvent(EventNames.CLIENT_AUCTION_RESULT);
            event.set(EventKeys.WINNING_AD_SLOT_NAME, winningAdSlotName);
            event.set(EventKeys.IMPRESSION_ID, winningImpressionId);
            event.set(EventKeys.SECOND_AD_SLOT_NAME, secondAdSlotName);
            event.set(EventKeys.WINNING_REASON, outcome);
            event.set(EventKeys.LOADED_ITEMS_SIZE, loadedItemsSize);
            // The second bid uses Double.toString, not the five-decimal format, so 1.25 is written
            // as "1.25". A null bid stays null.
            event.set(EventKeys.SECOND_BID, secondBidCpm != null ? secondBidCpm.toString() : null);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportClientAuctionResult", e);
        }
    }

    @Override
    public void reportCollapse(LineItem adModel, String adSlotNames) {
        try {
            AdEvent event = new AdEvent(EventNames.COLLAPSE);
            addAdModelFieldsToEvent(event, adModel);
            // Line item fields go in first; the caller's slot name list is added under its own
            // key.
            event.set(EventKeys.AD_SLOT_NAMES, adSlotNames);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportCollapse", e);
        }
    }

    @Override
    public void reportConsent(LineItem adModel, JSONObject extraData) {
        try {
            // extraData is passed straight into the event, and a flush is forced so consent
            // changes are sent without waiting for the next batch.
            AdEvent event = new AdEvent(EventNames.CONSENT, extraData);
            // The null check matches the helper's own guard; a consent event can be reported with
            // no ad at all.
            if (adModel != null) {
                addAdModelFieldsToEvent(event, adModel);
            }
            this.reportEvent(event, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.report", e);
        }
    }

    @Override
    public void reportContinueLoadAd(String adSlotName, AdSlotResult adSlot, LineItem.AdSlotType type,
                                     boolean isPrecache, long loadMs, AdEvent.FailedLoadAdCause cause,
                                     String message, long lineItemsAttempted, AdEvent.DisplayState displayState,
                                     AdEvent.RestartState restartState, boolean firstReport) {
        try {
            // Continue-load events carry the full load state, and the slot's ad contributes no
            // provider fields.
            AdEvent event = new AdEvent(EventNames.CONTINUE_LOADING_AD);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            if (type != null) {
                event.set(EventKeys.AD_SLOT_TYPE, type.getKey());
            }
            event.set(EventKeys.IS_PRECACHE, isPrecache);
            event.set(EventKeys.LOAD_MS, loadMs);
            // cause, displayState and restartState are dereferenced without null checks; a null
            // one makes the catch drop the event.
            event.set(EventKeys.CAUSE, cause.causeString);
            event.set(EventKeys.MESSAGE, message);
            event.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
            event.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            event.set(EventKeys.RESTART_STATE, restartState.stateString);
            event.set(EventKeys.FIRST_REPORT, firstReport);
            // Passing false keeps provider, creative and line item ids out of this event even when
            // the result has an ad.
            addSelectAdsResultFieldsToEvent(event, adSlot, false);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportContinueLoadAd", e);
        }
    }

    @Override
    public void reportCrashDetails(String crashType, String stackTrace) {
        try {
            ClientParameters clientParams = MeldelixAdsManager.getInstance().getClientParameters();
            // Crash reports are queued with a flush so the report is not left waiting in storage.
            AdEvent anEvent = new AdEvent(EventNames.CRASH_DETAILS);
            anEvent.set(EventKeys.ERROR_EXCEPTION_TYPE, crashType);
            anEvent.set(EventKeys.ERROR_STACK_TRACE, stackTrace);
            anEvent.set(EventKeys.SDK_VERSION, MeldelixAdsManager.version());
            // App version is added only when both the parameters and their version are present.
            if (clientParams != null && clientParams.getAppVersion() != null) {
                anEvent.set(EventKeys.APP_VERSION, clientParams.getAppVersion());
            }
            // Built from the platform Build fields, for example manufacturer "Acme" and model "X1"
            // give "Acme:X1".
            anEvent.set(EventKeys.DEVICE_MAKE_MODEL, Build.MANUFACTURER + DIVIDER + Build.MODEL);
            reportEvent(anEvent, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportCrashDetails", e);
        }
    }

    @Override
    public void reportDisableRotation(String adSlotName, String requestId, AdSlotResult adSlot, int impressionCount,
                                      long rotationMs) {
        try {
            // Caller-set slot name and request id come first, so the guarded copies from adSlot
            // cannot replace them.
            AdEvent event = new AdEvent(EventNames.DISABLE_ROTATION);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.IMPRESSION_COUNT, impressionCount);
            event.set(EventKeys.ROTATION_MS, rotationMs);
            addSelectAdsResultFieldsToEvent(event, adSlot);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportDisableRotation", e);
        }
    }

    @Override
    public void reportDiscardedAd(LineItem adModel, long cachedMs, AdEvent.DiscardCause cause) {
        try {
            AdEvent event = new AdEvent(EventNames.DISCARDED_AD);
            // The cached age and discard cause are set after the line item fields, under keys the
            // helper never writes.
            addAdModelFieldsToEvent(event, adModel);
            event.set(EventKeys.CACHED_MS, cachedMs);
            event.set(EventKeys.CAUSE, cause.causeString);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportDiscardedAd", e);
        }
    }

    @Override
    public void reportDismissedAd(LineItem adModel, long displayMs, DismissalOptions.DismissalType dismissalType) {
        try {
            AdEvent event = new AdEvent(EventNames.DISMISSED_AD);
            event.set(EventKeys.DISPLAY_MS, displayMs);
            // Stored by enum constant name; with no dismissal type the key is left out.
            if (dismissalType != null) {
                event.set(EventKeys.DISMISSAL_TRIGGER, dismissalType.name());
            }
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportDismissedAd", e);
        }
    }

    @Override
    public void reportDisplayedAd(LineItem adModel, long attemptMs, long showCreativeMs, int rotationCount) {
        try {
            AdEvent event = new AdEvent(EventNames.DISPLAYED_AD);
            // Attempt and show-creative timings plus rotation count, all under the reporting slot
            // name.
            event.set(EventKeys.ATTEMPT_MS, attemptMs);
            event.set(EventKeys.SHOW_CREATIVE_MS, showCreativeMs);
            event.set(EventKeys.ROTATION_COUNT, rotationCount);
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportDisplayedAd", e);
        }
    }

    @Override
    public void reportEnableRotation(String adSlotName, int startCount, long pauseMs) {
        try {
            // Identified by slot name only; no line item or result fields are attached.
            AdEvent event = new AdEvent(EventNames.ENABLE_ROTATION);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.START_COUNT, startCount);
            event.set(EventKeys.PAUSE_MS, pauseMs);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportEnableRotation", e);
        }
    }

    @Override
    public void reportExpand(LineItem adModel, String adSlotNames) {
        try {
            AdEvent event = new AdEvent(EventNames.EXPAND);
            // Same layout as reportCollapse with the EXPAND event name.
            addAdModelFieldsToEvent(event, adModel);
            event.set(EventKeys.AD_SLOT_NAMES, adSlotNames);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportExpand", e);
        }
    }

    @Override
    public void reportFailedAd(String adSlotName, AdSlotResult adSlot, LineItem.AdSlotType type, String surfaceName,
                               long attemptMs, int rotationCount, AdEvent.FailedAdCause cause, String message,
                               long showCreativeMs) {
        try {
            AdEvent event = new AdEvent(EventNames.FAILED_AD);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            // A null slot type is tolerated here, unlike in reportAttemptAd and reportLoadAd,
            // which call getKey directly.
            if (type != null) {
                event.set(EventKeys.AD_SLOT_TYPE, type.getKey());
            }
            event.set(EventKeys.SURFACE_NAME, surfaceName);
            event.set(EventKeys.ATTEMPT_MS, attemptMs);
            event.set(EventKeys.ROTATION_COUNT, rotationCount);
            event.set(EventKeys.CAUSE, cause.causeString);
            event.set(EventKeys.MESSAGE, message);
            event.set(EventKeys.SHOW_CREATIVE_MS, showCreativeMs);
            // Runs after MESSAGE and AD_SLOT_NAME are set, so the result's error message and slot
            // name are only used where those keys are still missing.
            addSelectAdsResultFieldsToEvent(event, adSlot);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedAd", e);
        }

    }

    @Override
    public void reportFailedAdDetails(String impressionId, String adUnitId, String networkTag,
                                      String creativeId, Double revenue, String requestId, String networkType,
                                      long cachedMs) {
        try {
            AdEvent event = new AdEvent(EventNames.FAILED_AD_DETAILS);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.NETWORK_REQUEST_ID, requestId);
            event.set(EventKeys.NETWORK_TYPE, networkType);
            // Revenue is added only when present, so this event never gets the "0" fallback that
            // doubleToStringDefaultZero could supply.
            if (null != revenue) {
                event.set(EventKeys.REVENUE, this.doubleToStringDefaultZero(revenue));
            }
            // A cached time of zero or less is treated as unknown and omitted.
            if (cachedMs > 0) {
                event.set(EventKeys.CACHED_MS, cachedMs);
            }
            addEventParametersDependingOnMediator(event, adUnitId, networkTag, networkType, creativeId);
            // Queued with a flush, like the other impression-level detail events.
            this.reportEvent(event, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedAdDetails", e);
        }
    }

    @Override
    public void reportFailedLoadAd(String adSlotName, AdSlotResult adSlot,
                                   LineItem.AdSlotType type, boolean isPrecache,
                                   long loadMs, AdEvent.FailedLoadAdCause cause,
                                   String message, long lineItemsAttempted,
                                   AdEvent.DisplayState displayState,
                                   AdEvent.RestartState restartState, String lastProviderError) {
        try {
            AdEvent event = new AdEvent(EventNames.FAILED_LOAD_AD);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            if (type != null) {
                event.set(EventKeys.AD_SLOT_TYPE, type.getKey());
            }
            // Load-failure events carry the same state fields as the continue-load report, plus
            // the last provider error.
            event.set(EventKeys.IS_PRECACHE, isPrecache);
            event.set(EventKeys.LOAD_MS, loadMs);
            event.set(EventKeys.CAUSE, cause.causeString);
            event.set(EventKeys.MESSAGE, message);
            event.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
            event.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            event.set(EventKeys.RESTART_STATE, restartState.stateString);
            event.set(EventKeys.LAST_PROVIDER_ERROR, lastProviderError);
            // Provider fields are again left out, as in the continue-load report.
            addSelectAdsResultFieldsToEvent(event, adSlot, false);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedLoadAd", e);
        }
    }

    @Override
    public void reportFailedLoadConfig(String adSlotName, AdSlotResult adSlot, long loadMs,
                                       AdEvent.FailedLoadAdCause cause, String message) {
        try {
            // The result's error message is used only when the message argument did not already
            // set MESSAGE.
            AdEvent event = new AdEvent(EventNames.FAILED_LOAD_CONFIG);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.LOAD_MS, loadMs);
            event.set(EventKeys.CAUSE, cause.causeString);
            event.set(EventKeys.MESSAGE, message);
            addSelectAdsResultFieldsToEvent(event, adSlot);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedLoadConfig", e);
        }
    }

    @Override
    public void reportFailedLoadEOSExperiment(String experiment, String variant, String message) {
        try {
            // Experiment and variant names go under the shared experiment keys used by the
            // initialized-details report.
            AdEvent event = new AdEvent(EventNames.FAILED_LOAD_EOS_EXPERIMENT);
            event.set(EventKeys.ZADE_EXPERIMENT, experiment);
            event.set(EventKeys.ZADE_EXPERIMENT_VARIANT, variant);
            event.set(EventKeys.MESSAGE, message);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedLoadEOSExperiment", e);
        }
    }

    @Override
    public void reportFailedLoadLineItem(LineItem adModel, long loadCreativeMs,
                                         AdEvent.FailedLoadLineItemCause cause, String message) {
        // Convenience overload that passes null for slot name and request id.
        this.reportFailedLoadLineItem(null, null, adModel, loadCreativeMs, cause, message);
    }

    @Override
    public void reportFailedLoadLineItem(String adSlotName, String requestId, LineItem adModel,
                                         long loadCreativeMs, AdEvent.FailedLoadLineItemCause cause, String message) {
        try {
            AdEvent event = new AdEvent(EventNames.FAILED_LOAD_LINE_ITEM);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.LOAD_CREATIVE_MS, loadCreativeMs);
            // Only the ProviderFailed cause gets the message appended: the cause text, a colon and
            // the message, for example a message "timeout" gives "<causeString>:timeout". Every
            // other cause is stored bare, and the message is always stored on its own as well.
            if (cause == AdEvent.FailedLoadLineItemCause.ProviderFailed) {
                StringBuilder causeBuilder = new StringBuilder(cause.causeString);
                causeBuilder.append(":").append(message);
                event.set(EventKeys.CAUSE, causeBuilder.toString());
            } else {
                event.set(EventKeys.CAUSE, cause.causeString);
            }
            event.set(EventKeys.MESSAGE, message);
            // Line item fields are added last, so the explicit slot name and request id set above
            // are the ones that stay in the event.
            addAdModelFieldsToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportFailedLoadLineItem", e);
        }
    }

    @Override
    public void reportHiddenImpression(LineItem adModel, long loadCreativeMs, String loadState) {
        try {
            // Load time and load state go alongside the reporting-slot-name line item fields.
            AdEvent event = new AdEvent(EventNames.HIDDEN_IMPRESSION);
            event.set(EventKeys.LOAD_CREATIVE_MS, loadCreativeMs);
            event.set(EventKeys.LOAD_STATE, loadState);
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportHiddenImpression", e);
        }
    }

    @Override
    public void reportImpression(LineItem adModel, String networkType, long cachedMs) {
        try {
            AdEvent event = new AdEvent(EventNames.IMPRESSION);
            // Impressions are queued with a flush, and the line item's tracking URLs are fired
            // right after. A null adModel throws here, before either happens.
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            event.set(EventKeys.NETWORK_TYPE, networkType);
            // Cached age is added only when positive.
            if (cachedMs > 0) {
                event.set(EventKeys.CACHED_MS, cachedMs);
            }
            this.reportEvent(event, true);
            this.pingTrackingUrls(adModel);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportImpression", e);
        }
    }

    @Override
    public void reportImpressionDetails(String impressionId, String adUnitId, String networkTag,
                                        String creativeId, Long bannerSize, String requestId, String networkType,
                                        long lastTimeDifferenceInMs, String lastImpressionId) {
        try {
            AdEvent event = new AdEvent(EventNames.IMPRESSION_DETAILS);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.NETWORK_REQUEST_ID, requestId);
            event.set(EventKeys.NETWORK_TYPE, networkType);
            // The banner size is stored under SIZE, not BANNER_SIZE as setBannerAdSizeToAdEvent
            // would do.
            if (bannerSize != null) {
                event.set(EventKeys.SIZE, bannerSize.longValue());
            }
            // The gap since the previous impression is written only when positive, and the
            // previous impression id only when non-null, so a first impression carries neither.
            if (lastTimeDifferenceInMs > 0) {
                event.set(EventKeys.TIME_SINCE_LAST_IMPRESSION, lastTimeDifferenceInMs);
            }
            if (lastImpressionId != null) {
                event.set(EventKeys.LAST_IMPRESSION_ID, lastImpressionId);
            }

            addEventParametersDependingOnMediator(event, adUnitId, networkTag, networkType, creativeId);

            this.reportEvent(event, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportImpressionDetails", e);
        }
    }

    @Override
    public void reportImpressionIlrd(String impressionId, CreativeAdapter adapter, boolean isRBImpression) {
        try {
            // Every value comes from the adapter; a null adapter throws here and the catch drops
            // the event.
            String creativeId = adapter.getCreativeId();
            String adGroupId = adapter.getAdGroupId();
            String adGroupName = adapter.getAdGroupName();
            String precision = adapter.getPrecision();
            String country = adapter.getCountry();
            String networkType = adapter.getNetworkType();
            Double revenue = adapter.getRevenue();

            // With a creative id the group field becomes "creative:group:name", for example
            // "c1:g2:n3"; without one it is "g2:n3". Null parts are written as the text "null" by
            // string concatenation.
            if (null != creativeId) {
                adGroupId = creativeId + DIVIDER + adGroupId;
            }
            AdEvent event = new AdEvent(EventNames.IMPRESSION_ILRD);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            if (null != revenue) {
                event.set(EventKeys.REVENUE, this.doubleToStringDefaultZero(revenue));
            }
            event.set(EventKeys.AD_GROUP_ID_AD_GROUP_NAME, adGroupId + DIVIDER + adGroupName);
            // Precision and country are joined the same way, for example "p:c".
            event.set(EventKeys.PRECISION_COUNTRY, precision + DIVIDER + country);
            event.set(EventKeys.NETWORK_NAME_AD_UNIT_FORMAT, networkType);
            // Whether the impression came from a reserve bid is stored as 1 or 0.
            event.set(EventKeys.IS_RESERVEBID_IMPRESSION, isRBImpression ? 1L : 0L);
            this.reportEvent(event, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportImpressionIlrd", e);
        }
    }

    @Override
    public void reportImpressionSurfaced(LineItem adModel, String networkType, String surfaceName, long cachedMs) {
        try {
            // Like reportImpression, this flushes and then fires the tracking URLs, and it also
            // carries the surface name.
            AdEvent event = new AdEvent(EventNames.IMPRESSION_SURFACED);
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            event.set(EventKeys.NETWORK_TYPE, networkType);
            event.set(EventKeys.SURFACE_NAME, surfaceName);
            if (cachedMs > 0) {
                event.set(EventKeys.CACHED_MS, cachedMs);
            }
            this.reportEvent(event, true);
            this.pingTrackingUrls(adModel);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportImpressionSurfaced", e);
        }
    }

    @Override
    public void reportIncentivizedCreditNotify(String adSlotName, int notifyCount, boolean retryLimit,
                                               boolean hasDelegate) {
        try {
            // Notification count, retry-limit flag and delegate flag are stored as given, the
            // flags as booleans.
            AdEvent event = new AdEvent(EventNames.INCENTIVIZED_CREDIT_NOTIFY);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.NOTIFY_COUNT, notifyCount);
            event.set(EventKeys.RETRY_LIMIT, retryLimit);
            event.set(EventKeys.HAS_DELEGATE, hasDelegate);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportIncentivizedCreditNotify", e);
        }
    }

    @Override
    public void reportIncentivizedCreditProcessed(String adSlotName, String impressionId, String surfaceName) {
        try {
            // Credit processing is identified by slot, impression and surface only.
            AdEvent event = new AdEvent(EventNames.INCENTIVIZED_CREDIT_PROCESSED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.SURFACE_NAME, surfaceName);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportIncentivizedCreditProcessed", e);
        }
    }

    @Override
    public void reportInitialized(int gdprConsentStatus) {
        try {
            // The manager is looked up once and used for both the client parameters and the
            // mediator type.
            MeldelixAdsManager meldelix = MeldelixAdsManager.getInstance();
            ClientParameters clientParams = meldelix.getClientParameters();
            AdEvent anEvent = new AdEvent(EventNames.INITIALIZED);
            anEvent.set(EventKeys.SDK_MEDIATOR, meldelix.getMediatorType().toString());
            anEvent.set(EventKeys.SDK_VERSION, MeldelixAdsManager.version());
            if (clientParams != null && clientParams.getAppVersion() != null) {
                anEvent.set(EventKeys.APP_VERSION, clientParams.getAppVersion());
            }
            // The consent status is stored as the caller's integer, without conversion.
            anEvent.set(EventKeys.GDPR_STATUS, gdprConsentStatus);
            reportEvent(anEvent);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportInitialized", e);
        }
    }

    @Override
    public void reportInitializedDetails(String deviceMakeModel, String country, String experiment, String udid,
                                         String adTrackingStatus) {
        try {
            // All five values are copied as given, with no null checks.
            AdEvent event = new AdEvent(EventNames.INITIALIZED_DETAILS);
            event.set(EventKeys.DEVICE_MAKE_MODEL, deviceMakeModel);
            event.set(EventKeys.COUNTRY, country);
            event.set(EventKeys.ZADE_EXPERIMENT, experiment);
            event.set(EventKeys.UDID, udid);
            event.set(EventKeys.AD_TRACKING_STATUS, adTrackingStatus);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportInitializedDetails", e);
        }
    }

    @Override
    public void reportLoadAd(String adSlotName, LineItem.AdSlotType type, String requestId, boolean isPrecache,
                             Long bannerSize) {
        try {
            AdEvent event = new AdEvent(EventNames.LOAD_AD);
            // Each load-ad event carries the SDK version under CLIENT_VERSION, so it can be
            // analysed on its own.
            event.set(EventKeys.CLIENT_VERSION, MeldelixAdsManager.version());
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            // type is dereferenced without a null check; a null type makes the catch drop the
            // event.
            event.set(EventKeys.AD_SLOT_TYPE, type.getKey());
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.IS_PRECACHE, isPrecache);
            this.setBannerAdSizeToAdEvent(event, bannerSize);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadAd", e);
        }
    }

    @Override
    public void reportLoadConfig(String adSlotName, String requestId) {
        try {
            // Only slot name and request id are recorded for a config load.
            AdEvent event = new AdEvent(EventNames.LOAD_CONFIG);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.REQUEST_ID, requestId);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadConfig", e);
        }
    }

    @Override
    public void reportLoadLineItem(LineItem adModel, long startMs, String bidFloor) {
        try {
            AdEvent event = new AdEvent(EventNames.LOAD_LINE_ITEM);
            event.set(EventKeys.START_MS, startMs);
            // TextUtils.isEmpty covers both null and an empty string, so either leaves BIDFLOOR
            // out.
            if (!TextUtils.isEmpty(bidFloor)) {
                event.set(EventKeys.BIDFLOOR, bidFloor);
            }
            addAdModelFieldsToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadLineItem", e);
        }
    }

    @Override
    public void reportLoadedAd(LineItem adModel, boolean isPrecache, boolean isReuse, long loadMs,
                               long loadCreativeMs, long lineItemsAttempted, AdEvent.DisplayState displayState,
                               AdEvent.RestartState restartState) {
        try {
            // Loaded-ad events carry load timings and state, with the line item's own slot name
            // (not the reporting one).
            AdEvent event = new AdEvent(EventNames.LOADED_AD);
            event.set(EventKeys.IS_PRECACHE, isPrecache);
            event.set(EventKeys.IS_REUSE, isReuse);
            event.set(EventKeys.LOAD_MS, loadMs);
            event.set(EventKeys.LOAD_CREATIVE_MS, loadCreativeMs);
            event.set(EventKeys.LINE_ITEMS_ATTEMPTED, lineItemsAttempted);
            event.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            event.set(EventKeys.RESTART_STATE, restartState.stateString);
            addAdModelFieldsToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadedAd", e);
        }
    }

    @Override
    public void reportLoadedAdDetails(LineItem model, String requestId, String networkRequestId, String networkType,
                                      String networkLineItemId, Double revenue, Long bannerSize) {
        try {
            AdEvent event = new AdEvent(EventNames.LOADED_AD_DETAILS);
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.NETWORK_REQUEST_ID, networkRequestId);
            event.set(EventKeys.NETWORK_TYPE, networkType);
            event.set(EventKeys.NETWORK_LINE_ITEM_ID, networkLineItemId);
            // Unlike the failed-ad and ILRD detail reports, a null revenue here is written as "0".
            event.set(EventKeys.REVENUE, this.doubleToStringDefaultZero(revenue));
            this.setBannerAdSizeToAdEvent(event, bannerSize);
            addAdModelFieldsToEvent(event, model);
            reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadedAdDetails", e);
        }
    }

    @Override
    public void reportLoadedConfig(LineItem adModel, long loadMs) {
        try {
            AdEvent event = new AdEvent(EventNames.LOADED_CONFIG);
            // Load time plus the line item fields; nothing else.
            event.set(EventKeys.LOAD_MS, loadMs);
            addAdModelFieldsToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportLoadedConfig", e);
        }
    }

    @Override
    public void reportMemoryStats(String adSlotName, String impressionId, AdEvent.MemoryState memoryState,
                                  long memoryUsed, long memoryAvailable,
                                  long memoryThreshold, long deviceThreshold,
                                  long deviceMemory, String deviceMessage) {
        try {
            AdEvent event = new AdEvent(EventNames.MEMORY_STAT);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            // The memory state's text is stored under the generic CAUSE key.
            event.set(EventKeys.CAUSE, memoryState.memoryString);
            event.set(EventKeys.USED_MB, memoryUsed);
            event.set(EventKeys.DEVICE_THRESHOLD_MB, deviceThreshold);
            event.set(EventKeys.TOTAL_DEVICE_MB, deviceMemory);
            event.set(EventKeys.AVAILABLE_MB, memoryAvailable);
            event.set(EventKeys.THRESHOLD_MB, memoryThreshold);
            event.set(EventKeys.MESSAGE, deviceMessage);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportMemoryStats", e);
        }
    }

    @Override
    public void reportMobileSessionStart(String chromiumVersion) {
        try {
            ClientParameters clientParams = MeldelixAdsManager.getInstance().getClientParameters();
            AdEvent event = new AdEvent(EventNames.MOBILE_SESSION_START);
            // App and Unity versions are added only when client parameters exist; a null version
            // inside them is still passed to set.
            if (clientParams != null) {
                event.set(EventKeys.APP_VERSION, clientParams.getAppVersion());
                event.set(EventKeys.UNITY_VERSION, clientParams.getUnityVersion());
            }
            event.set(EventKeys.CHROMIUM_VERSION, chromiumVersion);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportMobileSessionStart", e);
        }
    }

    @Override
    public void reportNetworksInitialized(Map networkSDKsLoadedMap, long duration, MediatorType sdkMediatorType) {
        try {
            ClientParameters clientParams = MeldelixAdsManager.getInstance().getClientParameters();
            AdEvent event = new AdEvent(EventNames.NETWORKS_INITIALIZED);
            event.set(EventKeys.DURATION, duration);
            event.set(EventKeys.SDK_MEDIATOR, sdkMediatorType.toString());
            // For GAM or AdMob the "networksInfo" entry is read as a Map; for any other mediator
            // it is read as a String. An entry of the other type throws ClassCastException, and
            // the catch drops the event.
            if (sdkMediatorType.isGAM() || sdkMediatorType.isAdMob()) {
                event.set(EventKeys.NETWORK_SDKS,
                        (Map) networkSDKsLoadedMap.get("networksInfo"));
            }
            else {
                event.set(EventKeys.NETWORK_SDKS,
                        (String)networkSDKsLoadedMap.get("networksInfo"));
            }

            // App version is added only when both the parameters and their version are present.
            if (clientParams != null && clientParams.getAppVersion() != null) {
                event.set(EventKeys.APP_VERSION, clientParams.getAppVersion());
            }
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportNetworksInitialized for "
                    + "event: networksInitialized", e);
        }
    }

    @Override
    public void reportPpidResult(String hashResult) {
        try {
            AdEvent event = new AdEvent(EventNames.PPID_RESULT);
            // The hash result string is the event's only field.
            event.set(EventKeys.HASH_RESULT, hashResult);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportPpidResult", e);
        }
    }

    @Override
    public void reportPrebidDetails(String adSlotName, String impressionId, Double publisherRev, long duration, String handlingNetwork) {
        try {
            AdEvent event = new AdEvent(EventNames.PREBID_DETAILS);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            // A null publisher revenue stays null instead of becoming "0".
            event.set(EventKeys.PUBLISHER_REVENUE,this.doubleToStringDefaultNull(publisherRev));
            event.set(EventKeys.DURATION_MS,duration);
            event.set(EventKeys.NETWORK_NAME, handlingNetwork);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportPrebidDetails", e);
        }
    }

    @Override
    public void reportPrebidInitialized(String sdkVersion, String demandPartners) {
        try {
            AdEvent event = new AdEvent(EventNames.PREBID_INITIALIZED);
            // The SDK version and demand partner list are copied as given.
            event.set(EventKeys.PREBID_SDK_VERSION, sdkVersion);
            event.set(EventKeys.DEMAND_PARTNERS, demandPartners);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportPrebidInitialized", e);
        }
    }

    @Override
    public void reportPrebidRequest(String adSlotName, String impressionId, long lineItemId, String adUnitId, String networkName) {
        try {
            AdEvent event = new AdEvent(EventNames.PREBID_REQUEST);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            // The line item id here is a plain long argument, not read from a LineItem.
            event.set(EventKeys.LINE_ITEM_ID, lineItemId);
            event.set(EventKeys.AD_UNIT_ID, adUnitId);
            event.set(EventKeys.NETWORK_NAME, networkName);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportPrebidRequest", e);
        }
    }

    @Override
    public void reportPrebidResponseFailure(String adSlotName, String impressionId, String handlingNetwork, String failureCause) {
        try {
            // Success and failure share one event name and are told apart by PREBID_RESULT: 0
            // here, 1 in the success report.
            AdEvent event = new AdEvent(EventNames.PREBID_RESPONSE);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.PREBID_RESULT, 0L);
            event.set(EventKeys.NETWORK_NAME, handlingNetwork);
            // Only the failure variant carries FAILURE_REASON.
            event.set(EventKeys.FAILURE_REASON, failureCause);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportPrebidResponseFailure", e);
        }
    }

    @Override
    public void reportPrebidResponseSuccess(String adSlotName, String impressionId, String handlingNetwork) {
        try {
            // Same event name as the failure report, with PREBID_RESULT 1 and no failure reason.
            AdEvent event = new AdEvent(EventNames.PREBID_RESPONSE);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.PREBID_RESULT, 1L);
            event.set(EventKeys.NETWORK_NAME, handlingNetwork);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportPrebidResponseSuccess", e);
        }
    }

    @Override
    public void reportPromptAccept(LineItem adModel, String surfaceName) {
        try {
            AdEvent event = new AdEvent(EventNames.PROMPT_ACCEPT);
            // Surface name and reporting slot name come first, then the line item fields.
            addAdModelFieldsWithSurfaceToEvent(event, adModel, surfaceName);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportPromptAccept", e);
        }
    }

    @Override
    public void reportPrompted(LineItem adModel, String surfaceName) {
        try {
            AdEvent event = new AdEvent(EventNames.PROMPTED);
            // Same fields as the prompt-accept report; only the event name differs.
            addAdModelFieldsWithSurfaceToEvent(event, adModel, surfaceName);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportPrompted", e);
        }
    }

    @Override
    public void reportQuartile(LineItem adModel, int quartile) {
        try {
            String eventName = "";
            // Maps quartile 0 to 4 onto start, firstQuartile, midpoint, thirdQuartile and
            // complete. Any other value leaves eventName at its initial value, and the event is
            // still built and reported.
            switch (quartile) {
                case 0:
                    eventName = EventNames.START;
                    break;
                case 1:
                    eventName = EventNames.FIRST_QUARTILE;
                    break;
                case 2:
                    eventName = EventNames.MIDPOINT;
                    break;
                case 3:
                    eventName = EventNames.THIRD_QUARTILE;
                    break;
                case 4:
                    eventName = EventNames.COMPLETE;
                    break;
            }
            AdEvent event = new AdEvent(eventName);
            // Uses the line item's own slot name and keeps the provider fields.
            addAdModelFieldsToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportQuartile", e);
        }
    }

    @Override
    public void reportReservebidAborted(String adSlotName, String impressionId, String adUnitId, long loadMs,
                                        AdEvent.ReservebidAbortCause cause) {
        try {
            AdEvent event = new AdEvent(EventNames.RESERVEBID_ABORTED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.RESERVEBID_AD_UNIT, adUnitId);
            event.set(EventKeys.DURATION_MS, loadMs);
            // Reserve-bid abort events are queued with a flush.
            event.set(EventKeys.RESERVEBID_ABORT_CAUSE, cause.causeString);

            this.reportEvent(event, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportReservebidAborted", e);
        }
    }

    @Override
    public void reportReservebidAdLoaded(String adSlotName, String impressionId, String creativeId, String adUnitId,
                                         String networkPlacementId, Double primaryBidderCpm, Double secondBidderCpm, long loadMs,
                                         String networkName) {
        try {
            AdEvent event = new AdEvent(EventNames.RESERVEBID_LOADED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            // For example "c1", "u2" and "p3" give "c1:u2:p3"; a null part appears as "null" in
            // the joined text.
            event.set(EventKeys.CREATIVE_ID_AD_UNIT_ID_NETWORK_TAG, String.join(DIVIDER, creativeId, adUnitId, networkPlacementId));
            // Both CPMs use the five-decimal format that keeps null as null, so 1.5 and null give
            // "1.50000:null".
            event.set(EventKeys.PRIMARY_AUCTION_REVENUE_RESERVEBID_REVENUE, String.join(DIVIDER, this.doubleToStringDefaultNull(primaryBidderCpm), this.doubleToStringDefaultNull(secondBidderCpm)));
            event.set(EventKeys.DURATION_MS, loadMs);
            event.set(EventKeys.NETWORK, networkName);

            this.reportEvent(event, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportReservebidAdLoaded", e);
        }
    }

    @Override
    public void reportReservebidAttempt(String adSlotName, String impressionId, String creativeId,
                                        String adUnitId, String networkPlacementId, String networkAdapterFormat,
                                        String reservebidAdUnit, long timeDelayMs, Double firstBidderBidCpm,
                                        String reservebidFloorCpm) {
        try {
            AdEvent event = new AdEvent(EventNames.RESERVEBID_ATTEMPT);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            // Four identifiers are joined with colons under a key name that spells out the same
            // order.
            event.set(EventKeys.CREATIVE_ID_AD_UNIT_ID_NETWORK_TAG_NETWORK_ADAPTER_AD_FORMAT, String.join(DIVIDER, creativeId, adUnitId, networkPlacementId, networkAdapterFormat));
            event.set(EventKeys.RESERVEBID_AD_UNIT, reservebidAdUnit);
            event.set(EventKeys.TIME_DELAY_MS, timeDelayMs);
            // The first bidder's CPM goes through the ZMobileAdUtils helper before being joined
            // with the floor string.
            event.set(EventKeys.PRIMARY_AUCTION_CPM_RESERVEBID_BIDFLOOR, String.join(DIVIDER, ZMobileAdUtils.roundToTwoDecimalPlacesDefaultNullString(firstBidderBidCpm), reservebidFloorCpm));
            // Attempts are queued without a flush, unlike the aborted and loaded reserve-bid
            // events.
            this.reportEvent(event, false);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportReservebidAttempt", e);
        }
    }

    @Override
    public void reportReservebidScheduled(String adSlotName, String impressionId, String creativeId,
                                          String adUnitId, String networkPlacementId, String networkAdapterFormat,
                                          String reservebidAdUnit, long timeDelayMs,
                                          Double firstBidderBidCpm, String reservebidFloorCpm) {
        try {
            AdEvent event = new AdEvent(EventNames.RESERVEBID_SCHEDULED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            // Same layout as reportReservebidAttempt, under the scheduled event name.
            event.set(EventKeys.CREATIVE_ID_AD_UNIT_ID_NETWORK_TAG_NETWORK_ADAPTER_AD_FORMAT, String.join(DIVIDER, creativeId, adUnitId, networkPlacementId, networkAdapterFormat));
            event.set(EventKeys.RESERVEBID_AD_UNIT, reservebidAdUnit);
            event.set(EventKeys.TIME_DELAY_MS, timeDelayMs);
            event.set(EventKeys.PRIMARY_AUCTION_CPM_RESERVEBID_BIDFLOOR, String.join(DIVIDER, ZMobileAdUtils.roundToTwoDecimalPlacesDefaultNullString(firstBidderBidCpm), reservebidFloorCpm));
            this.reportEvent(event, false);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportReservebidScheduled", e);
        }
    }

    @Override
    public void reportReservebidSkipped(String adSlotName, String impressionId, String adUnitId,
                                        AdEvent.ReservebidSkipCause cause, String details) {
        try {
            AdEvent event = new AdEvent(EventNames.RESERVEBID_SKIPPED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.RESERVEBID_AD_UNIT, adUnitId);
            // The skip cause is stored by its reasonString, which the other cause enums in this
            // class do not use; the details string is stored next to it.
            event.set(EventKeys.RESERVEBID_SKIP_CAUSE, cause.reasonString);
            event.set(EventKeys.RESERVEBID_SKIP_DETAILS, details);

            this.reportEvent(event, false);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportReservebidSkipped", e);
        }
    }

    @Override
    public void reportRestartLoadAd(LineItem adModel, String adSlotName, LineItem.AdSlotType type, String loadState, long precacheMs) {

        try {
            AdEvent event = new AdEvent(EventNames.RESTART_LOAD_AD);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            // Slot name is set before the helper, which is asked to skip provider fields, so only
            // the ad's impression id, request id and slot type are added.
            event.set(EventKeys.AD_SLOT_TYPE, type.getKey());
            event.set(EventKeys.LOAD_STATE, loadState);
            event.set(EventKeys.PRECACHE_MS, precacheMs);
            addAdModelFieldsToEvent(event, adModel, false);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportRestartLoadAd", e);
        }
    }

    @Override
    public void reportResumedAd(LineItem adModel, AdEvent.DisplayState displayState, long backgroundMs, boolean cancelled) {
        try {
            AdEvent event = new AdEvent(EventNames.RESUMED_AD);
            // The resume event carries display state, time in background and a cancelled flag
            // stored as a boolean.
            event.set(EventKeys.DISPLAY_STATE, displayState.stateString);
            event.set(EventKeys.BACKGROUND_MS, backgroundMs);
            event.set(EventKeys.CANCELLED, cancelled);
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportResumedAd", e);
        }
    }

    @Override
    public void reportSSVOptions(String networkTag, int userIdLength, int customDataLength) {
        try {
            AdEvent event = new AdEvent(EventNames.REWARD_SSV_OPTIONS);
            // The network tag is stored under the NETWORK_REQUEST_ID key, and only the lengths of
            // the user id and custom data are recorded.
            event.set(EventKeys.NETWORK_REQUEST_ID, networkTag);
            event.set(EventKeys.USER_ID_LENGTH, userIdLength);
            event.set(EventKeys.CUSTOM_DATA_LENGTH, customDataLength);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSSVOptions", e);
        }
    }

    @Override
    public void reportSelectAdsCacheRequest(String adSlotNames, String requestId) {
        try {
            // The cache request is logged with the caller's joined slot names and request id.
            AdEvent event = new AdEvent(EventNames.SELECT_ADS_CACHE_REQUEST);
            event.set(EventKeys.AD_SLOT_NAMES, adSlotNames);
            event.set(EventKeys.REQUEST_ID, requestId);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsCacheRequest", e);
        }
    }

    @Override
    public void reportSelectAdsCacheRequestCompleted(String adSlotNames, String requestId, long durationMs,
                                                     long selectAdsMs, int retries, String message) {
        try {
            // The completed and failed cache-request events share these fields, apart from MESSAGE
            // here and CAUSE in the failed event.
            AdEvent event = new AdEvent(EventNames.SELECT_ADS_CACHE_REQUEST_COMPLETED);
            event.set(EventKeys.AD_SLOT_NAMES, adSlotNames);
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.DURATION_MS, durationMs);
            event.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
            event.set(EventKeys.RETRIES, retries);
            event.set(EventKeys.MESSAGE, message);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsCacheRequestCompleted", e);
        }
    }

    @Override
    public void reportSelectAdsCacheRequestFailed(String adSlotNames, String requestId, long durationMs,
                                                  long selectAdsMs, int retries, String cause) {
        try {
            AdEvent event = new AdEvent(EventNames.SELECT_ADS_CACHE_REQUEST_FAILED);
            event.set(EventKeys.AD_SLOT_NAMES, adSlotNames);
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.DURATION_MS, durationMs);
            event.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
            event.set(EventKeys.RETRIES, retries);
            // Here the cause is a free string, not an enum as in the other failure reports.
            event.set(EventKeys.CAUSE, cause);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsCacheRequestFailed", e);
        }
    }

    @Override
    public void reportSelectAdsCompleted(List<String> adSlotNames, String requestId,
                                         long durationMs, long selectAdsMs, long skAdNetworkMs,
                                         long prepareMs, long cachedResultDuration) {
        try {
            AdEvent event = new AdEvent(EventNames.SELECT_ADS_COMPLETED);
            // Slot names are joined with spaces, and the count comes from the same list; a null
            // list throws at size, and the event is dropped.
            event.set(EventKeys.AD_SLOT_NAMES, DefaultAdReportService.buildSlotNameString(adSlotNames));
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.SLOT_COUNT, adSlotNames.size());
            event.set(EventKeys.DURATION_MS, durationMs);
            event.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
            // The skAdNetworkMs argument is stored under AUTH_MS.
            event.set(EventKeys.AUTH_MS, skAdNetworkMs);
            event.set(EventKeys.PREPARE_SELECT_ADS_MS, prepareMs);
            event.set(EventKeys.CACHED_RESULT_DURATION, cachedResultDuration);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsCompleted", e);
        }
    }

    @Override
    public void reportSelectAdsFailed(List<String> adSlotNames, String requestId,
                                      long durationMs, long selectAdsMs, long skAdNetworkMs,
                                      long prepareMs, AdEvent.FailedSelectAdsCause cause, String message) {
        try {
            AdEvent event = new AdEvent(EventNames.SELECT_ADS_FAILED);
            event.set(EventKeys.AD_SLOT_NAMES, DefaultAdReportService.buildSlotNameString(adSlotNames));
            event.set(EventKeys.REQUEST_ID, requestId);
            event.set(EventKeys.SLOT_COUNT, adSlotNames.size());
            event.set(EventKeys.DURATION_MS, durationMs);
            event.set(EventKeys.SELECT_ADS_MS, selectAdsMs);
            event.set(EventKeys.AUTH_MS, skAdNetworkMs);
            event.set(EventKeys.PREPARE_SELECT_ADS_MS, prepareMs);
            // The cause enum's text is stored alongside the free-form message.
            event.set(EventKeys.CAUSE, cause.causeString);
            event.set(EventKeys.MESSAGE, message);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSelectAdsFailed", e);
        }
    }

    @Override
    public void reportShowLineItem(LineItem adModel, long startMs) {
        try {
            AdEvent event = new AdEvent(EventNames.SHOW_LINE_ITEM);
            // Start time plus the line item fields under the reporting slot name.
            event.set(EventKeys.START_MS, startMs);
            addAdModelFieldsWithReportingAdSlotNameToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportShowLineItem", e);
        }
    }

    @Override
    public void reportSkippedAd(String adSlotName, LineItem.AdSlotType adSlotType) {
        try {
            AdEvent event = new AdEvent(EventNames.SKIPPED_AD);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            // A null slot type throws at getKey, and the catch drops the event.
            event.set(EventKeys.AD_SLOT_TYPE, adSlotType.getKey());
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSkippedAd", e);
        }
    }

    @Override
    public void reportStop(LineItem adModel, long duration, long remaining) {
        try {
            AdEvent event = new AdEvent(EventNames.STOP);
            // Playback duration and remaining time are added alongside the line item's own slot
            // name.
            event.set(EventKeys.DURATION, duration);
            event.set(EventKeys.REMAINING, remaining);
            addAdModelFieldsToEvent(event, adModel);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportStop", e);
        }
    }

    @Override
    public void reportStoppedRotation(String adSlotName, String requestId, AdSlotResult adSlot, String cause,
                                      int impressionCount, long rotationMs) {
        try {
            AdEvent event = new AdEvent(EventNames.STOPPED_ROTATION);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.REQUEST_ID, requestId);
            // The cause here is a caller string, and the explicit slot name and request id win
            // over the result's values.
            event.set(EventKeys.CAUSE, cause);
            event.set(EventKeys.IMPRESSION_COUNT, impressionCount);
            event.set(EventKeys.ROTATION_MS, rotationMs);
            addSelectAdsResultFieldsToEvent(event, adSlot);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportStoppedRotation", e);
        }
    }

    @Override
    public void reportSurfaceClick(LineItem adModel, String surfaceName) {
        try {
            AdEvent event = new AdEvent(EventNames.SURFACE_CLICK);
            // Same surface layout as the prompt reports.
            addAdModelFieldsWithSurfaceToEvent(event, adModel, surfaceName);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSurfaceClick", e);
        }
    }

    @Override
    public void reportSurfaced(LineItem adModel, String surfaceName) {
        try {
            AdEvent event = new AdEvent(EventNames.SURFACED);
            // Same fields as the surface-click report under the surfaced event name.
            addAdModelFieldsWithSurfaceToEvent(event, adModel, surfaceName);
            this.reportEvent(event);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportSurfaced", e);
        }
    }

    @Override
    public void reportUnavailable(String adSlotName, String impressionId, AdSlotResult adSlot, AdEvent.FailedAdCause cause) {
        try {
            AdEvent event = new AdEvent(EventNames.UNAVAILABLE);
            // The result fields go in first here, so the explicit slot name and impression id
            // below are written after the helper and are not seen by its hasKey checks.
            addSelectAdsResultFieldsToEvent(event, adSlot);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            event.set(EventKeys.CAUSE, cause.causeString);
            // Unavailable and unfulfilled outcomes are both queued with a flush.
            this.reportEvent(event, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportUnavailable", e);
        }
    }

    @Override
    public void reportUnfulfilled(String adSlotName, String impressionId, String unfulfilledCause,
                                  String lastProviderError) {
        try {
            AdEvent event = new AdEvent(EventNames.UNFULFILLED);
            event.set(EventKeys.AD_SLOT_NAME, adSlotName);
            event.set(EventKeys.IMPRESSION_ID, impressionId);
            // The unfulfilled cause and last provider error are stored as given.
            event.set(EventKeys.UNFULFILLED_CAUSE, unfulfilledCause);
            event.set(EventKeys.LAST_PROVIDER_ERROR, lastProviderError);
            this.reportEvent(event, true);
        } catch (Exception e) {
            AdLog.e(LOG_TAG, "Exception in DefaultAdReportService.reportUnfulfilled", e);
        }
    }

    @Override
    public void resume() {
        // Before start or after destroy there is no uploader, and the call does nothing.
        if (this.mEventUploader != null) {
            this.mEventUploader.resume();
        }
    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
    }

    @Override
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions options) {
        // The uploader and the Handler share the HandlerThread's looper, so uploads and the
        // storage writes posted by reportEvent run on the same thread.
        this.mEventUploader = new AdEventUploader(this.mRemoteService, this.mLocalStorage, this.mConfig,
                this.mHandlerThread.getLooper());
        // Assigned before the startup lock is taken below, so any reportEvent that runs after the
        // replay sees a non-null Handler and posts directly.
        this.mHandler = new Handler(this.mHandlerThread.getLooper());
        // Clear all stored events on the handler thread.
        this.mHandler.post(new Runnable() {
            @Override
            public void run() {
                DefaultAdReportService.this.mLocalStorage.resetAllEvents();
            }
        });

        // Load all of the events that have happened before the uploader was started.
        synchronized (this.mStartupEvents) {
            // The lock is re-entrant, and with mHandler now set each replayed reportEvent posts
            // instead of adding to this list. The list is therefore not changed while it is being
            // iterated.
            for (AdEvent event : this.mStartupEvents) {
                this.reportEvent(event);
            }
            // Cleared while still holding the lock, so an event cannot be added between the replay
            // and the clear.
            this.mStartupEvents.clear();
        }
        // Upload pending events right away.
        this.mEventUploader.sendEventsImmediately();
    }

    /**
     * String names for every event type; reportQuartile picks among START through COMPLETE by
     * number.
     */
    public interface EventNames {

        String ACTIVITY_CANCEL_DIALOG = "activity_cancel_dialog";
        String ACTIVITY_CLIENT_COMPLETE = "activity_client_complete";
        String ACTIVITY_REWARD_VALIDATION_FAILED = "activity_reward_validation_failed";
        String ACTIVITY_REWARD_VALIDATION_STARTED = "activity_reward_validation_started";
        String ACTIVITY_REWARD_VALIDATION_SUCCESS = "activity_reward_validation_success";
        String ACTIVITY_STARTED = "activity_started";
        String ACTIVITY_STOP_TIME = "activity_stop_time";
        String AD_QUALITY_INITIALIZED = "aqInitialized";
        String APPEARED_AD = "appearedAd";
        String ATS_INITIALIZED = "atsInitialized";
        String ATTEMPT_AD = "attemptAd";
        String ATTEMPT_DAP = "attemptDAP";
        String AUCTION_RESULTS = "auction_results";
        String BACKGROUNDED_AD = "backgroundedAd";
        String BANNER_COLLAPSE_DETAILS = "banner_collapse_details";
        String BANNER_EXPAND_DETAILS = "banner_expand_details";
        String CLICK = "click";
        String CLICK_DETAILS = "click_details";
        String CLIENT_AUCTION = "clientAuction";
        String CLIENT_AUCTION_RESULT = "clientAuctionResult";
        String COLLAPSE = "collapse";
        String COMPLETE = "complete";
        String CONSENT = "gdpr_consent";
        String CONTINUE_LOADING_AD = "continueLoadingAd";
        String CRASH_DETAILS = "crash_details";
        String DISABLE_ROTATION = "disableRotation";
        String DISCARDED_AD = "discardedAd";
        String DISMISSED_AD = "dismissedAd";
        String DISPLAYED_AD = "displayedAd";
        String ENABLE_ROTATION = "enableRotation";
        String EXPAND = "expand";
        String FAILED_AD = "failedAd";
        String FAILED_AD_DETAILS = "failedAdDetails";
        String FAILED_LOAD_AD = "failedLoadAd";
        String FAILED_LOAD_CONFIG = "failedLoadConfig";
        String FAILED_LOAD_EOS_EXPERIMENT = "failedLoadEOSExperiment";
        String FAILED_LOAD_LINE_ITEM = "failedLoadLineItem";
        String FIRST_QUARTILE = "firstQuartile";
        String HIDDEN_IMPRESSION = "hiddenImpression";
        String IMPRESSION = "impression";
        String IMPRESSION_DETAILS = "impression_details";
        String IMPRESSION_ILRD = "impression_ilrd";
        String IMPRESSION_SURFACED = "impression_surfaced";
        String INCENTIVIZED_CREDIT_NOTIFY = "incentivizedCreditNotify";
        String INCENTIVIZED_CREDIT_PROCESSED = "incentivizedCreditProcessed";
        String INITIALIZED = "initialized";
        String INITIALIZED_DETAILS = "initializedDetails";
        String LOADED_AD = "loadedAd";
        String LOADED_AD_DETAILS = "loadedAdDetails";
        String LOADED_CONFIG = "loadedConfig";
        String LOAD_AD = "loadAd";
        String LOAD_CONFIG = "loadConfig";
        String LOAD_LINE_ITEM = "loadLineItem";
        String MEMORY_STAT = "memoryStat";
        String MIDPOINT = "midpoint";
        String MOBILE_SESSION_START = "mobileSessionStart";
        String NETWORKS_FAILED = "networks_failed";
        String NETWORKS_INCOMPLETE = "networks_incomplete";
        String NETWORKS_INITIALIZED = "networksInitialized";
        String NETWORKS_SKIPPED = "networks_skipped";
        String PPID = "ppid";
        String PPID_RESULT = "ppidResult";
        String PREBID = "prebid";
        String PREBID_DETAILS = "prebidDetails";
        String PREBID_INITIALIZED = "prebidInitialized";
        String PREBID_REQUEST = "prebidRequest";
        String PREBID_RESPONSE = "prebidResponse";
        String PROMPTED = "prompted";
        String PROMPT_ACCEPT = "prompt_accept";
        String RESERVEBID = "reservebid";
        String RESERVEBID_ABORTED = "reservebidAborted";
        String RESERVEBID_ATTEMPT = "reservebidAttempt";
        String RESERVEBID_LOADED = "reservebidAdLoaded";
        String RESERVEBID_SCHEDULED = "reservebidScheduled";
        String RESERVEBID_SKIPPED = "reservebidSkipped";
        String RESTART_LOAD_AD = "restartLoadAd";
        String RESUMED_AD = "resumedAd";
        String REWARD_SSV_OPTIONS = "rewardSSVOptions";
        String SELECT_ADS_CACHE_REQUEST = "selectAdsCacheRequest";
        String SELECT_ADS_CACHE_REQUEST_COMPLETED = "selectAdsCacheRequestCompleted";
        String SELECT_ADS_CACHE_REQUEST_FAILED = "selectAdsCacheRequestFailed";
        String SELECT_ADS_COMPLETED = "selectAdsCompleted";
        String SELECT_ADS_FAILED = "selectAdsFailed";
        String SHOW_LINE_ITEM = "showLineItem";
        String SKIPPED_AD = "skippedAd";
        String START = "start";
        String STOP = "stop";
        String STOPPED_ROTATION = "stoppedRotation";
        String SURFACED = "surfaced";
        String SURFACE_CLICK = "surface_click";
        String THIRD_QUARTILE = "thirdQuartile";
        String UNAVAILABLE = "unavailable";
        String UNFULFILLED = "unfulfilled";
    }

    /**
     * Field names used inside events. Names containing a colon describe the order of the
     * colon-joined values stored under them.
     */
    public interface EventKeys {

        String ACTIVITY_ID = "activityId";
        String AD_GROUP_ID = "adGroupId";
        String AD_GROUP_ID_AD_GROUP_NAME = "adGroupId:adGroupName";
        String AD_SLOT_NAME = "adSlotName";
        String AD_SLOT_NAMES = "adSlotNames";
        String AD_SLOT_TYPE = "adSlotType";
        String AD_TRACKING_STATUS = "ad.tracking.status";
        String AD_UNIT_ID = "adUnitId";
        String APPEARED_DURATION = "appearedDuration";
        String APP_VERSION = "app.version";
        String ATS_ENVELOPE = "envelope";
        String ATS_GDPR_CONSENT_STATUS = "consentStatus";
        String ATS_INITIALIZATION_RESULT = "initializationResult";
        String ATS_INITIALIZATION_STATUS = "initializationStatus";
        String ATS_SDK_VERSION = "atsSdkVersion";
        String ATTEMPT_MS = "attemptMs";
        String AUCTION_RESULT = "auctionResult";
        String AUCTION_SUCCESS = "auctionSuccess";
        String AUTH_MS = "authMs";
        String AVAILABLE_MB = "availableMB";
        String BACKGROUND_MS = "backgroundMs";
        String BANNER_SIZE = "bannerSize";
        String BEE_ID = "bidfloorEvaluationExpressionId";
        String BIDFLOOR = "bidFloor";
        String CACHED_MS = "cachedMs";
        String CACHED_RESULT_DURATION = "cachedResultDuration";
        String CANCELLED = "cancelled";
        String CAUSE = "cause";
        String CHROMIUM_VERSION = "chromiumVersion";
        String CLIENT_VERSION = "client.version";
        String CONFIRMED = "confirmed";
        String COUNTRY = "country";
        String CREATIVE_ID = "creativeId";
        String CREATIVE_ID_AD_UNIT_ID_NETWORK_TAG = "creativeId:adUnitId:networkPlacementId";
        String CREATIVE_ID_AD_UNIT_ID_NETWORK_TAG_NETWORK_ADAPTER_AD_FORMAT = "creativeId:adUnitId:networkPlacementId:networkAdapter:format";
        String CREATIVE_TYPE = "creativeType";
        String CUSTOM_DATA_LENGTH = "customDataLength";
        String DEMAND_PARTNERS = "demandPartners";
        String DEVICE_MAKE_MODEL = "device.make.model";
        String DEVICE_THRESHOLD_MB = "deviceThresholdMB";
        String DISMISSAL_TRIGGER = "dismissalTrigger";
        String DISPLAY_MS = "displayMs";
        String DISPLAY_STATE = "displayState";
        String DURATION = "duration";
        String DURATION_MS = "durationMs";
        String ERROR_EXCEPTION_TYPE = "error.exceptionType";
        String ERROR_STACK_TRACE = "error.stackTrace";
        String FAILED_COUNT = "failed.count";
        String FAILURE_CAUSE = "failureCause";
        String FAILURE_REASON = "failureReason";
        String FIRST_REPORT = "firstReport";
        String GDPR_STATUS = "gdpr.status";
        String HASH_RESULT = "hashResult";
        String HAS_DELEGATE = "hasDelegate";
        String HELIUM_AUCTION_ID = "heliumAuctionId";
        String HELIUM_SESSION_ID = "helium.session_id";
        String IMPRESSION_COUNT = "impressionCount";
        String IMPRESSION_ID = "impressionId";
        String INITIALIZED = "initialized";
        String IN_PROGRESS_COUNT = "in_progress.count";
        String IS_PRECACHE = "isPrecache";
        String IS_RESERVEBID_IMPRESSION = "isReservebid";
        String IS_REUSE = "isReuse";
        String LAST_IMPRESSION_ID = "lastImpressionId";
        String LAST_PROVIDER_ERROR = "lastProviderError";
        String LINE_ITEMS_ATTEMPTED = "lineItemsAttempted";
        String LINE_ITEM_ID = "lineItemId";
        String LINE_ITEM_ID_AND_NAME = "lineItemIdAndName";
        String LOADED_ITEMS_SIZE = "loadedItemsSize";
        String LOAD_CREATIVE_MS = "loadCreativeMs";
        String LOAD_MS = "loadMs";
        String LOAD_STATE = "loadState";
        String MESSAGE = "message";
        String NETWORK = "network";
        String NETWORK_LINE_ITEM_ID = "networkLineItemId";
        String NETWORK_NAME = "networkName";
        String NETWORK_NAME_AD_UNIT_FORMAT = "networkName:adUnitFormat";
        String NETWORK_REQUEST_ID = "networkRequestId";
        String NETWORK_SDKS = "networkSDKs";
        String NETWORK_TYPE = "networkType";
        String NOTIFY_COUNT = "notifyCount";
        String PARTNER_FAILURE = "partner.failure";
        String PARTNER_INCOMPLETE = "partner.incomplete";
        String PARTNER_SKIPPED = "partner.skipped";
        String PAUSE_MS = "pauseMs";
        String PREBID_RESULT = "prebidResult";
        String PREBID_SDK_VERSION = "prebidSDK.version";
        String PRECACHE_MS = "precacheMs";
        String PRECISION_COUNTRY = "precision:country";
        String PREPARE_SELECT_ADS_MS = "prepareSelectAdsMs";
        String PREVIOUS_IMPRESSION_ID = "previousImpressionId";
        String PRIMARY_AUCTION_CPM_RESERVEBID_BIDFLOOR = "primaryBid:reserveBidFloor";
        String PRIMARY_AUCTION_REVENUE_RESERVEBID_REVENUE = "primaryRev:reserveBidRev";
        String PROVIDER_ID = "providerId";
        String PUBLISHER_REVENUE = "publisherRev";
        String REMAINING = "remaining";
        String REQUEST_ID = "requestId";
        String RESERVEBID_ABORT_CAUSE="abortCause";
        String RESERVEBID_AD_UNIT = "reservebidAdUnit";
        String RESERVEBID_INCREMENT_FACTOR = "incrementFactor";
        String RESERVEBID_SKIP_CAUSE = "skipCause";
        String RESERVEBID_SKIP_DETAILS = "skipDetails";
        String RESTART_STATE = "restartState";
        String RETRIES = "retries";
        String RETRY_LIMIT = "retryLimit";
        String REVENUE = "revenue";
        String ROTATION_COUNT = "rotationCount";
        String ROTATION_MS = "rotationMs";
        String SDK_MEDIATOR = "sdk.mediator";
        String SDK_VERSION = "sdk.version";
        String SECOND_AD_SLOT_NAME = "secondAdSlotName";
        String SECOND_BID = "secondBid";
        String SELECT_ADS_MS = "selectAdsMs";
        String SHOW_CREATIVE_MS = "showCreativeMs";
        String SIZE = "size";
        String SKIPPED_COUNT = "skipped.count";
        String SLOT_COUNT = "slotCount";
        String START_COUNT = "startCount";
        String START_MS = "startMs";
        String SURFACE_NAME = "surfaceName";
        String TARGETING_PARAMETERS = "targetingParameters";
        String THRESHOLD_MB = "thresholdMB";
        String TIME_DELAY_MS = "timeDelayMs";
        String TIME_SINCE_LAST_IMPRESSION = "timeSinceLastImpressionMs";
        String TOTAL_DEVICE_MB = "totalDeviceMB";
        String UDID = "udid";
        String UNFULFILLED_CAUSE = "unfulfilledCause";
        String UNITY_VERSION = "unityVersion";
        String URL = "url";
        String USED_MB = "usedMB";
        String USER_ID_LENGTH = "userIdLength";
        String WINNING_AD_SLOT_NAME = "winningAdSlotName";
        String WINNING_REASON = "winningReason";
        String ZADE_EXPERIMENT = "zade.experiment";
        String ZADE_EXPERIMENT_VARIANT = "zade.experiment.variant";

        /**
         * Computed when the interface is initialised, not a compile-time constant; with DIVIDER it
         * gives "lineItemId:creativeId:bidfloorEvaluationExpressionId". reportAuctionResults
         * stores creative id, ad group id and line item id under it in that order.
         */
        String LINE_ITEM_CREATIVE_BEE_ID = String.join(DIVIDER, LINE_ITEM_ID, CREATIVE_ID, BEE_ID);
    }

    /**
     * Key names for per-network adapter and SDK versions.
     */
    public interface MediatorInitializedKeys {
        String ADAPTER_VERSION = "adapterVersion";
        String SDK_VERSION = "sdkVersion";
    }
}
