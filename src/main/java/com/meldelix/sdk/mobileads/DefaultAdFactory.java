package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.customcontent.CustomContentController;
import com.meldelix.sdk.mobileads.customcontent.CustomContentControllerParameters;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The default implementation of the AdFactory interface.
 */
public class DefaultAdFactory implements AdFactory {

    private static final String LOG_TAG = "DefaultAdFactory";

    static class DefaultAdFactoryParameters {
        AdConfiguration mConfiguration;
        AdLocalStorage mLocalStorage;
        AdRemoteService mRemoteService;
        AdReportService mReportService;
        AdStandInLoadService mStandInLoadService;
        IncentivizedCreditQueue mIncentivizedCreditQueue;
        HandlerThread mHandlerThread;
        /**
         * Named ad services keyed by name. The factory itself addresses only the keys "gam" and
         * "standInAd".
         */
        Map<String, AdService> mAdServices;
        String mAppId;
        int mClientId;
        ClientConfigOptions mClientConfigOptions;
    }

    private final AdConfiguration mConfiguration;
    private final AdStandInLoadService mStandInLoadService;
    private final AdLocalStorage mLocalStorage;
    private final AdRemoteService mRemoteService;
    private final AdReportService mReportService;
    private final IncentivizedCreditQueue mIncentivizedCreditQueue;

    private final ClientConfigOptions mClientConfigOptions;
    /**
     * A private copy of the supplied map, or null when none was given or it was empty.
     * modifyAdService treats null as having no named services. setCommonBaseParameters hands this
     * same reference to every slot controller.
     */
    private final HashMap<String, AdService> mAdServiceMap;
    private final String mAppId;
    private final int mClientId;

    /**
     * Keeps repeated pause or resume calls from reaching the services twice. pause sets it first,
     * and resume clears it only at the end.
     */
    private boolean mPaused;
    /**
     * Not final because destroy quits the thread and clears this reference.
     */
    private HandlerThread mHandlerThread;

    DefaultAdFactory(DefaultAdFactoryParameters parameters) {
        mConfiguration = parameters.mConfiguration;
        mIncentivizedCreditQueue = parameters.mIncentivizedCreditQueue;
        mLocalStorage = parameters.mLocalStorage;
        mRemoteService = parameters.mRemoteService;
        mReportService = parameters.mReportService;
        mClientConfigOptions = parameters.mClientConfigOptions;
        mStandInLoadService = parameters.mStandInLoadService;

        // Copying into a new HashMap means later changes to the caller's map do not reach the
        // controllers. For example, a map holding "gam" and "standInAd" becomes a two-entry copy.
        // An empty map gives null rather than an empty copy.
        if (parameters.mAdServices != null && !parameters.mAdServices.isEmpty()) {
            mAdServiceMap = new HashMap<String, AdService>();
            mAdServiceMap.putAll(parameters.mAdServices);
        } else {
            mAdServiceMap = null;
        }
        mAppId = parameters.mAppId;
        mClientId = parameters.mClientId;
        mHandlerThread = parameters.mHandlerThread;
    }

    @Override
    public void start(Context context, AdsDelegate delegate, ClientConfigOptions clientConfigOptions) {
        // A Thread can be started only once, so a second start on the same factory throws
        // IllegalThreadStateException before any service is touched.
        mHandlerThread.start();
        mConfiguration.start(context, delegate, clientConfigOptions);
        mLocalStorage.start(context, delegate, clientConfigOptions);
        mIncentivizedCreditQueue.start(context, delegate, clientConfigOptions);
        mRemoteService.start(context, delegate, clientConfigOptions);
        mReportService.start(context, delegate, clientConfigOptions);
        if (clientConfigOptions != null && clientConfigOptions.isStandInAdLoadEnabled()) {
            mStandInLoadService.start(context, delegate, clientConfigOptions);
        }
        // Only the "gam" entry is started here. A "standInAd" entry is not started by this method,
        // although setAdsDelegate and destroy do reach it.
        modifyAdService(context, delegate, clientConfigOptions, "gam", 1);
        // Begin updating the config on a later pass of the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread after start has returned, so each service started above
                // has already begun.
                mConfiguration.beginUpdatingConfig();
            }
        });
    }

    // operation: 1 start, 2 set delegate, 3 pause, 4 resume, 5 destroy
    private void modifyAdService(Context context, final AdsDelegate delegate,
            ClientConfigOptions clientConfigOptions, String serviceName, int operation) {
        // A code outside 1 to 5, a null name, or a null or empty map makes the call a no-op. For
        // example, pause on a factory without a "gam" entry simply returns.
        if (mAdServiceMap == null || mAdServiceMap.isEmpty() || serviceName == null || operation > 5
                || operation < 1) {
            return;
        }
        // Together with the null check below, a name mapped to null is skipped silently, the same
        // as a missing name.
        if (mAdServiceMap.containsKey(serviceName)) {
            AdService adService = mAdServiceMap.get(serviceName);
            if (adService != null) {
                switch (operation) {
                    case 1:
                        // Starting needs a context, so a null context skips the start. The
                        // delegate and options may be null.
                        if (context != null) adService.start(context, delegate, clientConfigOptions);
                        break;
                    case 2:
                        // A null delegate is ignored for named services, but setAdsDelegate passes
                        // it unchanged to the core services.
                        if (delegate != null) adService.setAdsDelegate(delegate);
                        break;
                    case 3:
                        adService.pause();
                        break;
                    case 4:
                        adService.resume();
                        break;
                    case 5:
                        adService.destroy();
                        break;
                }
            }
        }
    }

    @Override
    public void destroy() {
        // Core services are destroyed first, then both named services. The handler thread is quit
        // last.
        mConfiguration.destroy();
        mLocalStorage.destroy();
        mRemoteService.destroy();
        mReportService.destroy();
        if (mStandInLoadService != null) {
            mStandInLoadService.destroy();
        }
        mIncentivizedCreditQueue.destroy();
        modifyAdService(null, null, null, "standInAd", 5);
        modifyAdService(null, null, null, "gam", 5);
        // HandlerThread.quit discards pending messages. Clearing the field afterwards leaves the
        // factory without a thread, so it cannot be started again.
        mHandlerThread.quit();
        mHandlerThread = null;
    }

    @Override
    public void setAdsDelegate(AdsDelegate delegate) {
        // The new delegate goes to each core service in the same order used by start.
        mConfiguration.setAdsDelegate(delegate);
        mLocalStorage.setAdsDelegate(delegate);
        mRemoteService.setAdsDelegate(delegate);
        mReportService.setAdsDelegate(delegate);
        if (mStandInLoadService != null) {
            mStandInLoadService.setAdsDelegate(delegate);
        }
        mIncentivizedCreditQueue.setAdsDelegate(delegate);
        // Both named services receive the delegate here, whereas start and pause address only
        // "gam".
        modifyAdService(null, delegate, null, "standInAd", 2);
        modifyAdService(null, delegate, null, "gam", 2);
    }

    @Override
    public AdConfiguration getConfiguration() {
        return mConfiguration;
    }

    @Override
    public void addGlobalContextParameter(String parameterName, AdTargetingValue value) {
        // Global targeting parameters are held only by the remote service. The factory keeps no
        // copy.
        mRemoteService.addGlobalContextParameter(parameterName, value);
    }

    @Override
    public void removeGlobalContextParameter(String parameterName) {
        mRemoteService.removeGlobalContextParameter(parameterName);
    }

    @Override
    public void removeAllGlobalContextParameters() {
        mRemoteService.removeAllGlobalContextParameters();
    }

    @Override
    public BannerView createBannerView(Activity activity, final String slotName,
            final int maxAdWidth, final int maxAdHeight) {
        // The view is created first so that its container can go into the parameters. The maximum
        // size is set on the controller before bannerView.initialize binds the two together.
        BannerView bannerView = new BannerView(activity);
        AdContainer adContainer = bannerView.getAdContainer();
        BannerControllerParameters params = createBannerParameters(slotName, adContainer);

        BannerController controller = new BannerController(activity, params);
        controller.setMaxAdSize(maxAdWidth, maxAdHeight);
        bannerView.initialize(controller);
        return bannerView;
    }

    @Override
    public DAPView createDAPView(Activity activity, String slotName, final String surfaceName,
            final int maxAdWidth, final int maxAdHeight) {
        // Fills the same fields as createBannerParameters with the Banner slot type, but wraps
        // them in a DAPController and passes surfaceName to the view.
        DAPView dapView = new DAPView(activity);
        BannerControllerParameters params = new BannerControllerParameters();
        setCommonBaseParameters(params, slotName, LineItem.AdSlotType.Banner);
        AdContainer adContainer = dapView.getAdContainer();
        params.mAdContainer = adContainer;
        dapView.initialize(new DAPController(activity, params), surfaceName);
        return dapView;
    }

    @Override
    public PrestitialAd createPrestitialAd(Activity activity, String slotName) {
        PrestitialControllerParameters params = createPrestitialParameters(slotName);
        // Prestitial, interstitial and rewarded parameters also carry the incentivized credit
        // queue, which banner and DAP parameters do not.
        return PrestitialController.createInstance(activity, params);
    }

    @Override
    public InterstitialAd createInterstitialAd(Activity activity, String slotName) {
        return createInterstitialControllerInternal(activity, slotName);
    }

    @Override
    public InterstitialAd createInterstitialAd(Activity activity, String... slotNames) {
        // A single name takes the single-slot path. Otherwise the names go into a HashSet, so
        // duplicates collapse: ("a","b","a") yields two controllers, in no defined order. Zero
        // names also reach the else branch and give an empty list.
        if (slotNames.length == 1) {
            return createInterstitialAd(activity, slotNames[0]);
        } else {
            return new ParallelInterstitialController(
                    createInterstitialAds(activity, new HashSet<String>(Arrays.asList(slotNames))),
                    mRemoteService, mReportService, mConfiguration);
        }
    }

    @Override
    public InterstitialController createInterstitialControllerInternal(Activity activity,
            String slotName) {
        // Returns the concrete controller type, which the cast in createInterstitialAds relies on.
        return InterstitialController
                .createInstance(activity, createInterstitialParameters(slotName));
    }

    @Override
    public RewardedAd createRewardedAd(Activity activity, String slotName) {
        return createRewardedControllerInternal(activity, slotName);
    }

    @Override
    public RewardedController createRewardedControllerInternal(Activity activity, String slotName) {
        return RewardedController.createInstance(activity, createRewardedParameters(slotName));
    }

    @Override
    public MeldelixInGameAd createMeldelixInGameAd(String slotName, String surfaceName, ZIGDelegate delegate) {
        MeldelixInGameControllerParameters params = new MeldelixInGameControllerParameters();
        setCommonBaseParameters(params, slotName, LineItem.AdSlotType.MeldelixInGame);

        return new MeldelixInGameController(params, surfaceName, delegate);
    }

    @Override
    public IncentivizedCreditQueue getIncentivizedCreditQueue() {
        return mIncentivizedCreditQueue;
    }

    @Override
    public void pause() {
        // A second pause without a resume in between returns here without touching the services.
        if (mPaused) {
            return;
        }
        mPaused = true;
        mConfiguration.pause();
        mLocalStorage.pause();
        mRemoteService.pause();
        mReportService.pause();
        if (mStandInLoadService != null) {
            mStandInLoadService.pause();
        }
        mIncentivizedCreditQueue.pause();
        // Only "gam" is paused. A "standInAd" entry keeps running.
        modifyAdService(null, null, null, "gam", 3);
    }

    @Override
    public void resume() {
        if (!mPaused) {
            return;
        }
        // Resumes in the same order that pause used. A resume without an earlier pause has already
        // returned above.
        mConfiguration.resume();
        mLocalStorage.resume();
        mRemoteService.resume();
        mReportService.resume();
        if (mStandInLoadService != null) {
            mStandInLoadService.resume();
        }
        mIncentivizedCreditQueue.resume();
        modifyAdService(null, null, null, "gam", 4);
        // Cleared only after every service has resumed, so isPaused stays true while resuming is
        // in progress.
        mPaused = false;
    }

    @Override
    public boolean isPaused() {
        return mPaused;
    }

    @Override
    public void setAdEngineUrlOverride(String urlOverride) {
        mRemoteService.setAdEngineUrlOverride(urlOverride);
    }

    @Override
    public void startStandInAdLoad(Context context, AdsDelegate delegate) {
        if (mStandInLoadService != null) {
            // Uses the options captured at construction, not those given to start, and does not
            // check isStandInAdLoadEnabled.
            mStandInLoadService.start(context, delegate, mClientConfigOptions);
        }
    }

    @Override
    public void completeActivity(
            Context context,
            IncentivizedCredit incentivizedCredit,
            CompleteActivityListener completeActivityListener) {
        // Completion is handled entirely by the remote service, with the listener passed through
        // unchanged.
        mRemoteService.completeActivity(context, incentivizedCredit, completeActivityListener);
    }

    @Override
    public void loadCustomContent(Activity activity, CustomContentDelegate delegate, String slotName) {
        CustomContentControllerParameters params = new CustomContentControllerParameters();
        params.mRemoteService = mRemoteService;
        params.mReportService = mReportService;
        params.mConfiguration = mConfiguration;
        params.mSlotName = slotName;
        params.mSlotType = LineItem.AdSlotType.CustomContent;
        params.mAppId = mAppId;
        params.mClientId = mClientId;
        params.delegate = delegate;
        params.mClientConfigurationOptions = mClientConfigOptions;
        // Fills the fields directly instead of calling setCommonBaseParameters, so the
        // named-service map is not set. The controller starts loading at once and is not returned.
        new CustomContentController(activity, params).loadCustomContent();
    }

    private BannerControllerParameters createBannerParameters(final String slotName,
            final AdContainer adContainer) {
        BannerControllerParameters params = new BannerControllerParameters();
        setCommonBaseParameters(params, slotName, LineItem.AdSlotType.Banner);
        params.mAdContainer = adContainer;
        return params;
    }

    private PrestitialControllerParameters createPrestitialParameters(final String slotName) {
        PrestitialControllerParameters params = new PrestitialControllerParameters();
        setCommonBaseParameters(params, slotName, LineItem.AdSlotType.Prestitial);
        params.mIncentivizedCreditQueue = mIncentivizedCreditQueue;
        return params;
    }

    private InterstitialControllerParameters createInterstitialParameters(
            final String slotName) {
        InterstitialControllerParameters params = new InterstitialControllerParameters();
        setCommonBaseParameters(params, slotName, LineItem.AdSlotType.Interstitial);
        params.mIncentivizedCreditQueue = mIncentivizedCreditQueue;
        return params;
    }

    private RewardedControllerParameters createRewardedParameters(
            final String slotName) {
        RewardedControllerParameters params = new RewardedControllerParameters();
        setCommonBaseParameters(params, slotName, LineItem.AdSlotType.Rewarded);
        params.mIncentivizedCreditQueue = mIncentivizedCreditQueue;
        return params;
    }

    private void setCommonBaseParameters(BaseAdSlotControllerParameters params,
            final String slotName, final LineItem.AdSlotType slotType) {
        // Every controller receives these same service instances and the same map reference. They
        // are shared, not copied.
        params.mAppId = mAppId;
        params.mClientId = mClientId;
        params.mRemoteService = mRemoteService;
        params.mReportService = mReportService;
        params.mConfiguration = mConfiguration;
        params.mAdServiceMap = mAdServiceMap;
        params.mClientConfigurationOptions = mClientConfigOptions;
        params.mSlotName = slotName;
        params.mSlotType = slotType;
    }

    private List<InterstitialController> createInterstitialAds(
            Activity activity,
            Set<String> adSlotNames) {

        List<InterstitialController> interstitialAds = new ArrayList<>();
        for( String slotName : adSlotNames) {
            // Overload resolution picks the single-String createInterstitialAd rather than the
            // varargs form, so this does not recurse. It returns the InterstitialController from
            // createInterstitialControllerInternal, which makes the cast hold.
            InterstitialController ad = (InterstitialController) createInterstitialAd(activity, slotName);
            interstitialAds.add(ad);
        }

        return interstitialAds;
    }
}
