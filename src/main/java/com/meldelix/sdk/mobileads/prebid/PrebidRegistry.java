/*
 * Builds the set of prebidding demand partners once per process, loads each enabled bidder's
 * partner class by reflection, and initializes it on the main thread. A shared pending counter,
 * guarded by one lock, tracks the outstanding initializations. Each success or failure callback
 * decrements the counter. When it reaches zero, the registry marks itself complete and reports a
 * per-bidder outcome summary once. Callers must call register before
 * getAllRegisteredDemandPartners; until then, that method returns an empty list.
 */
package com.meldelix.sdk.mobileads.prebid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meldelix.sdk.mobileads.DevelopmentModeController;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.prebid.PrebidConstants.BidderType;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionConstructor;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry for managing PrebiddingDemandPartner instances.
 * This is a singleton that handles initialization and retrieval of demand partners.
 */
public class PrebidRegistry {
    private static final String LOG_TAG = PrebidRegistry.class.getSimpleName();

    /**
     * Filled only from successful initialization callbacks, keyed by bidder type, so a later
     * success for the same type replaces the earlier partner.
     */
    private static final Map<BidderType, PrebiddingDemandPartner> REGISTERED_DEMAND_PARTNERS = new ConcurrentHashMap<>();
    
    /**
     * Holds the failure text per bidder type, which processAndReportInitializationResults reports
     * in place of success.
     */
    private final Map<BidderType, String> mFailedDemandPartners = new ConcurrentHashMap<>();
    
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile PrebidRegistry sInstance;

    /**
     * Guards mIsInitializationComplete and mPendingInitializations, which register and
     * onInitializationComplete both change.
     */
    private final Object mPrebidRegistryLock = new Object();
    private boolean mIsInitializationComplete;
    /**
     * Incremented once per partner passed to initialize and decremented once per callback, so it
     * returns to zero only after every partner has answered.
     */
    private int mPendingInitializations;

    private PrebidRegistry() {}

    public static PrebidRegistry getInstance() {
        if (sInstance == null) {
            synchronized (PrebidRegistry.class) {
                if (sInstance == null) {
                    sInstance = new PrebidRegistry();
                }
            }
        }

        return sInstance;
    }

    /**
     * Initializes a demand partner on the main thread and registers it.
     */
    private void initialize(BidderType bidderType, PrebiddingDemandPartner demandPartner, Context context) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // The partner's initialize call always runs on the main looper, whatever thread called
        // register.
        mainHandler.post(() -> {
            PrebiddingDemandPartner.InitializationCallback callback = new PrebiddingDemandPartner.InitializationCallback() {
                @Override
                public void onSuccess() {
                    AdLog.d(LOG_TAG, String.format("Partner %s initialized successfully", bidderType.getKey()));
                    REGISTERED_DEMAND_PARTNERS.put(bidderType, demandPartner);
                    onInitializationComplete();
                }

                @Override
                public void onFailure(PrebidResult.PrebidDemandPartnerError error) {
                    AdLog.d(LOG_TAG, String.format("Partner %s initialization failed: %s", bidderType.getKey(),
                            error.getErrorObject()));
                    // Falls back to the literal "failure" so the report never contains a null
                    // reason.
                    mFailedDemandPartners.put(bidderType, error.getErrorMessage() != null ? error.getErrorMessage() : "failure");
                    onInitializationComplete();
                }
            };

            demandPartner.initialize(callback, context);
        });
    }

    private void onInitializationComplete() {
        synchronized(mPrebidRegistryLock) {
            mPendingInitializations--;
            // Uses <= rather than == so an extra callback still leaves the registry complete
            // instead of stuck.
            if (mPendingInitializations <= 0) {
                mIsInitializationComplete = true;
                processAndReportInitializationResults();
            }
        }
    }
    
    /**
     * Joins entries with ";", so bidders x (succeeded) and y (disabled) give versions "x:<sdk
     * version>" and results "x:success;y:disabled".
     */
    private void processAndReportInitializationResults() {
        List<String> sdkVersions = new ArrayList<>();
        List<String> partnerResults = new ArrayList<>();
        
        for (BidderType bidderType : BidderType.values()) {
            String bidderKey = bidderType.getKey();
            
            if (REGISTERED_DEMAND_PARTNERS.containsKey(bidderType)) {
                partnerResults.add(bidderKey + ":success");
                PrebiddingDemandPartner partner = REGISTERED_DEMAND_PARTNERS.get(bidderType);
                sdkVersions.add(bidderKey + ":" + partner.getSDKVersion());
            } else if (mFailedDemandPartners.containsKey(bidderType)) {
                String failureReason = mFailedDemandPartners.get(bidderType);
                partnerResults.add(bidderKey + ":" + failureReason);
            } else if (!PrebidConfiguration.getInstance().isBidderEnabled(bidderType)) {
                partnerResults.add(bidderKey + ":disabled");
            } else {
                partnerResults.add(bidderKey + ":unknown");
            }
        }
        // With no report service the summary is dropped, but the registered partners remain
        // available.
        if (MeldelixAdsManager.getInstance().getReportService() != null) {
            MeldelixAdsManager.getInstance().getReportService().reportPrebidInitialized(
                    String.join(";", sdkVersions),
                    String.join(";", partnerResults)
            );
        }
    }

    /**
     * Returns a fresh list, so callers may modify it without touching the registry.
     */
    public List<PrebiddingDemandPartner> getAllRegisteredDemandPartners() {
        synchronized(mPrebidRegistryLock) {
            if(!mIsInitializationComplete) {
                AdLog.d(LOG_TAG, "getAllRegisteredDemandPartners() called before registration is complete");
                return new ArrayList<>();
            }

            return new ArrayList<>(REGISTERED_DEMAND_PARTNERS.values());
        }
    }

    public void register(Context context) {
        // Holding the lock for the whole loop makes callbacks wait in onInitializationComplete, so
        // the counter cannot reach zero before every enabled partner has been counted.
        synchronized(mPrebidRegistryLock) {
            for (BidderType bidderType : BidderType.values()) {
                if (bidderType == BidderType.APS) {
                    boolean isAdMob = MeldelixAdsManager.getMediatorContext().getMediatorType() == MediatorType.ADMOB;
                    if (isAdMob) {
                        AdLog.d(LOG_TAG, "Skipping APS PrebidRegistry registration — AdMob mediator uses AmazonBidLoadingAdapter");
                        continue;
                    }
                }

                if(!PrebidConfiguration.getInstance().isBidderEnabled(bidderType)) {
                    continue;
                }

                Class<?> demandPartnerClass = ReflectionClass.load(bidderType.getDemandPartnerClassName());
                if(demandPartnerClass == null) {
                    AdLog.d(LOG_TAG, String.format("Failed to load %s class via reflection, skipping registration", bidderType.getDemandPartnerClassName()));
                    continue;
                }

                try {
                    // Each partner class must declare a constructor taking a single boolean, which
                    // receives the development mode flag.
                    ReflectionConstructor constructor = new ReflectionConstructor(
                            demandPartnerClass,
                            boolean.class);

                    boolean isDevelopmentMode = DevelopmentModeController.isEnabled();
                    Object instance = constructor.invoke(isDevelopmentMode);

                    if(instance instanceof PrebiddingDemandPartner) {
                        // Counted before initialize is called, so the matching decrement always
                        // has an increment to cancel.
                        mPendingInitializations++;
                        initialize(bidderType, (PrebiddingDemandPartner) instance, context);
                    }
                    else {
                        AdLog.d(LOG_TAG, String.format("Object created for %s class is not an instance of PrebiddingDemandPartner", bidderType.getDemandPartnerClassName()));
                    }
                } catch (Exception error) {
                    AdLog.d(LOG_TAG, String.format("Failed to load class, %s, via reflection. Error: %s", bidderType.getDemandPartnerClassName(), error.getMessage()));
                }
            }
            
            // Reached when no partner was handed to initialize, so completion and the report
            // happen at once instead of waiting for callbacks that never come.
            if (mPendingInitializations == 0) {
                mIsInitializationComplete = true;
                processAndReportInitializationResults();
            }
        }
    }
}
