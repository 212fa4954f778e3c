/*
 * Bridges a Unity game to the native Android ads SDK through static entry points that create,
 * precache, show, hide and destroy banner, DAP, interstitial, prestitial, rewarded and in-game
 * ads, attaching Unity-facing delegates named after one shared game object. Most view and ad work
 * is routed through runTask or waitForRunOnUiThread onto the UI thread of sSharedHelper, which
 * start's task creates, so start has to run before those calls. Data goes back to Unity as JSON
 * strings, either as return values or through sendMessageInBackground on a five-thread pool.
 * Report events are buffered in a bounded queue until the SDK starts, and rewarded credits wait in
 * a map keyed by impression id between saveCredit, validateCredit and notifyCreditProcessed.
 */
package com.meldelix.sdk.mobileads.unity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.meldelix.sdk.mobileads.AdImpressionDetails;
import com.meldelix.sdk.mobileads.AdLifeCycleCallbackDetails;
import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.AdsNetworkInfo;
import com.meldelix.sdk.mobileads.BannerView;
import com.meldelix.sdk.mobileads.BaseBannerView;
import com.meldelix.sdk.mobileads.BrandedHudIcon;
import com.meldelix.sdk.mobileads.CrashHandler;
import com.meldelix.sdk.mobileads.DAPView;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.LoadedAdDetails;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.PrivacyConsent;
import com.meldelix.sdk.mobileads.ReservebidConfiguration;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.ZIGAdDetails;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.MeldelixInGameAd;
import com.meldelix.sdk.mobileads.MeldelixMediationSettingsManager;
import com.meldelix.sdk.mobileads.MeldelixPrivacyPolicy;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.ats.ATSController;
import com.meldelix.sdk.mobileads.auth.AuthManager;
import com.meldelix.sdk.mobileads.auth.GameUserAuthProvider;
import com.meldelix.sdk.mobileads.auth.UserAuthProvider;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.config.ConfigHelper;
import com.meldelix.sdk.mobileads.config.ConsentManagementContext;
import com.meldelix.sdk.mobileads.config.UserContext;
import com.meldelix.sdk.mobileads.config.ZadeContext;
import com.meldelix.sdk.mobileads.customcontent.CustomContent;
import com.meldelix.sdk.mobileads.customcontent.CustomContentDelegate;
import com.meldelix.sdk.mobileads.googleplayservices.GooglePlayServicesProxy;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.ppid.PPIDManager;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;
import com.meldelix.sdk.mobileads.util.ZadeAppLoadId;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the Unity player activity so that an instance can act as the Activity whose
 * runOnUiThread receives the posted tasks; every member called from Unity is static and shares the
 * static state below.
 */
public class UnityHelper extends UnityPlayerActivity implements UnityNativeInterface
{
    private static final String TAG = "UnityHelper";
    /**
     * Game object name handed to every Unity delegate created here and used by validateCredit as
     * the target of its success and failure messages.
     */
    private static final String MeldelixMobileAdsObject = "MeldelixMobileAdsObject";
    /**
     * Returned by the impression-detail getters when there is nothing to report, so Unity receives
     * an empty string rather than null.
     */
    private static final String BLANK = "";
    /**
     * Separators used when getAdsNetworkInfo flattens the network map into one "key:value;"
     * string.
     */
    private static final String COLON = ":";
    private static final String SEMICOLON = ";";

    /**
     * Stays null until start's task runs on the UI thread; after that it is the Activity that
     * runTask and waitForRunOnUiThread post to, and getSharedHelper returns it.
     */
    private static UnityHelper sSharedHelper = null;
    /**
     * Maps impression id to credit: saveCredit fills it, validateCredit reads it without removing,
     * and only notifyCreditProcessed removes an entry.
     */
    private static Map<String, IncentivizedCredit> sCreditMap = new ConcurrentHashMap<>();
    /**
     * Only STAGING selects the staging plugin name in setEnvironment; PRODUCTION shares the
     * default branch.
     */
    private static final String STAGING = "staging";
    private static final String PRODUCTION = "production";

    /**
     * Default mediator type.
     */
    private static final MediatorType DEFAULT_MEDIATOR_TYPE = MediatorType.GAM;

    /**
     * Five worker threads carry every sendMessageInBackground call, so the caller never waits on
     * UnitySendMessage; because tasks can run in parallel, two messages may reach Unity in a
     * different order than they were sent.
     */
    private static ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);

    /**
     * Stays null until addToCustomContentHashMapAndReturnMessage first runs; keyed by numeric line
     * item id, which the track and destroy methods parse from the string ids Unity sends.
     */
    public static Hashtable<Long, CustomContent> sCustomContentLineItemMap = null;
    /**
     * Created lazily on the UI thread by createCustomContentLoader; the list holds each delegate
     * so it stays reachable until destroyCustomContentLoader removes it.
     */
    public static ArrayList<CustomContentDelegate> customContentDelegateArrayList = null;

    /**
     * Shared ads delegate.
     */
    public static UnityAdsDelegate adsDelegate = null;

    /**
     * Auth provider used when starting the SDK.
     */
    public static UserAuthProvider authProvider;

    /**
     * Defines the max size for the pendingEvent buffer, events are dropped if the queue is full.
     */
    private static final int MAX_SIZE = 100;

    /**
     * Pending events are those containing details about ad context before SDK was initialized.
     * Poll pendingEvent upon SDK initialization to report them over
     * and drain the pendingEvent.
     */
    private static final LinkedBlockingQueue<PendingReportEvent> pendingEvents = new LinkedBlockingQueue<>(MAX_SIZE);

    /**
     * Grab pending report events from the Deque and call report on them over the service provided by MeldelixAdsManager.
     */
    public static void SendPendingReportEvents() {
        // Keeps polling until the queue is empty, so events offered while the drain is running are
        // sent too; each event keeps its own timestamp and flush flag, so a late send does not
        // move the time it is reported under.
        for (;;) {
            PendingReportEvent pendingEvent = pendingEvents.poll();
            if (pendingEvent == null)
                return;

            // Goes through the same report call and null first argument that reportEvent uses once
            // the SDK has started, so buffered and direct events reach the report service in one
            // form.
            MeldelixAdsManager.getInstance().getReportService().report(
                null,
                pendingEvent.eventName,
                Long.valueOf(pendingEvent.timestamp),
                pendingEvent.jsonObject,
                pendingEvent.shouldFlush);
        }
    }
    /**
     * Keys of the JSON that convertAdWidthAndHeightInDpToPixels returns.
     */
    private static final String SERIALIZED_WIDTH_KEY = "Width";
    private static final String SERIALIZED_HEIGHT_KEY = "Height";

    /**
     * Builds the banner on the UI thread and waits at most BANNER_WAIT_TIMEOUT; on a timeout or
     * any exception in the task, waitForRunOnUiThread logs it and the caller receives null. A
     * context that is not an Activity fails the cast inside the task and also ends as null.
     */
    public static BannerView createBannerView(final Context context,
                                           final String slotName,
                                           final int x,
                                           final int y,
                                           final int adWidth,
                                           final int adHeight)
    {
        // create the banner on the UI thread and wait for the result
        Callable<BannerView> callable = new Callable<BannerView>() {
            @Override
            public BannerView call() {
                // The ads manager receives the size in the units the caller passed; the conversion
                // to pixels happens later, in updateBannerParentLayoutToBannerSizeAndPosition.
                final BannerView bannerView = MeldelixAdsManager.createBannerView((Activity)context, slotName, adWidth, adHeight);
                bannerView.setPosition(x,y);

                // The delegate kind is fixed when the banner is created, so a later
                // setExtendedCallbacksEnabled call does not change banners that already exist.
                if (MeldelixAdsManager.extendedCallbacksEnabled()) {
                    UnityExtendedBannerAdDelegate bannerDelegate = new UnityExtendedBannerAdDelegate(bannerView, MeldelixMobileAdsObject);
                    bannerView.setExtendedDelegate(bannerDelegate);
                } else {
                    UnityBannerAdDelegate bannerDelegate = new UnityBannerAdDelegate(bannerView, MeldelixMobileAdsObject);
                    bannerView.setDelegate(bannerDelegate);
                }
                // Kept hidden and not yet placed in any layout; showBannerAd or
                // setBannerAdPosition wraps it in a row and attaches it to the activity.
                bannerView.setVisibility(View.INVISIBLE);

                return bannerView;
            }
        };

        // Posts to sSharedHelper, not to the context argument, so start's task must already have
        // created the shared helper.
        return waitForRunOnUiThread(sSharedHelper, callable, BANNER_WAIT_TIMEOUT);
    }

    /**
     * Same create-on-UI-thread-and-wait pattern as createBannerView with the same time limit, but
     * a DAP view always gets the plain delegate whatever the extended callback setting is.
     */
    public static DAPView createDAPView(final Context context,
                                     final String slotName,
                                     final String surfaceName,
                                     final int maxAdWidth,
                                     final int maxAdHeight) {
        Callable<DAPView> callable = new Callable<DAPView>() {
            @Override
            public DAPView call() {
                 DAPView dapView = MeldelixAdsManager.createDAPView((Activity)context, slotName, surfaceName, maxAdWidth, maxAdHeight);
                 UnityDAPDelegate dapDelegate = new UnityDAPDelegate(dapView, MeldelixMobileAdsObject);
                 dapView.setDelegate(dapDelegate);
                 dapView.setVisibility(View.INVISIBLE);
                 return dapView;
            }
        };
        return waitForRunOnUiThread(sSharedHelper, callable, DAP_WAIT_TIMEOUT);
    }

    /**
     * Runs on the caller's thread rather than the UI thread; a null slot name returns null before
     * anything is created, and a non-Activity context fails the cast.
     */
    public static InterstitialAd createInterstitialAd(Context context, String slotName) {
        if (slotName == null) {
            return null;
        }

        // register for interstitial callbacks
        final InterstitialAd interstitialAd = MeldelixAdsManager.createInterstitialAd((Activity)context, slotName);
        // addExtendedDelegate and addDelegate register one listener among possibly many, unlike
        // the banner and prestitial paths, which set a single delegate.
        if (MeldelixAdsManager.extendedCallbacksEnabled()) {
            UnityExtendedInterstitialAdDelegate interstitialDelegate = new UnityExtendedInterstitialAdDelegate(interstitialAd, MeldelixMobileAdsObject);
            interstitialAd.addExtendedDelegate(interstitialDelegate);
        } else {
            UnityInterstitialAdDelegate interstitialDelegate = new UnityInterstitialAdDelegate(interstitialAd, MeldelixMobileAdsObject);
            interstitialAd.addDelegate(interstitialDelegate);
        }

        return interstitialAd;
    }

    /**
     * No extended delegate kind exists for prestitials; the plain delegate is always set, on the
     * caller's thread.
     */
    public static PrestitialAd createPrestitialAd(Context context, String slotName) {
        if (slotName == null) {
            return null;
        }

        // register for prestitial callbacks
        final PrestitialAd prestitialAd = MeldelixAdsManager.createPrestitialAd((Activity)context, slotName);
        UnityPrestitialAdDelegate prestitialDelegate = new UnityPrestitialAdDelegate(prestitialAd, MeldelixMobileAdsObject);
        prestitialAd.setDelegate(prestitialDelegate);

        return prestitialAd;
    }

    /**
     * Create a custom content object to gather detailed data about an ad.
     *
     * @return delegate - provides detailed information.
     */
    public static UnityCustomContentDelegate createCustomContentLoader() {
        // Waits with no time limit, so the caller blocks until the UI thread has run the task and
        // returns the new delegate.
        Callable<UnityCustomContentDelegate> callable = new Callable<UnityCustomContentDelegate>() {
            @Override
            public UnityCustomContentDelegate call() {
                // Creating the list inside the UI-thread task keeps every access to it on that
                // thread, together with destroyCustomContentLoader.
                if (customContentDelegateArrayList == null)
                    customContentDelegateArrayList = new ArrayList<>();

                UnityCustomContentDelegate delegate = new UnityCustomContentDelegate(MeldelixMobileAdsObject);
                // The list's reference keeps the delegate alive until destroyCustomContentLoader
                // takes it out.
                customContentDelegateArrayList.add(delegate);
                AdLog.d(TAG, "custom content delegate created");
                return delegate;
            }
        };

        return waitForRunOnUiThread(sSharedHelper, callable);
    }

    /**
     * Mirrors createInterstitialAd: caller's thread, null for a null slot name, delegate kind
     * picked by the extended callbacks flag at creation time.
     */
    public static RewardedAd createRewardedAd(Context context, String slotName) {
        if (slotName == null) {
            return null;
        }

        // register for rewarded callbacks
        final RewardedAd rewardedAd = MeldelixAdsManager.createRewardedAd((Activity)context, slotName);
        if (MeldelixAdsManager.extendedCallbacksEnabled()) {
            UnityExtendedRewardedAdDelegate rewardedDelegate = new UnityExtendedRewardedAdDelegate(rewardedAd, MeldelixMobileAdsObject);
            rewardedAd.addExtendedDelegate(rewardedDelegate);
        } else {
            UnityRewardedAdDelegate rewardedDelegate = new UnityRewardedAdDelegate(rewardedAd, MeldelixMobileAdsObject);
            rewardedAd.addDelegate(rewardedDelegate);
        }

        return rewardedAd;
    }

    /**
     * Has no null checks and does not touch the UI thread; the delegate is built first because the
     * factory takes it as an argument.
     */
    public static MeldelixInGameAd createMeldelixInGameAd(String identifier, String presentationChannelName) {
        UnityZIGDelegate delegate = new UnityZIGDelegate(MeldelixMobileAdsObject);
        final MeldelixInGameAd zig = MeldelixAdsManager.createMeldelixInGameAd(identifier,
                                                                      presentationChannelName,
                                                                      delegate);
        return zig;
    }

    /**
     * Destroys the banner and then takes down the row that setupView built around it; a blocking
     * run waits at most BANNER_WAIT_TIMEOUT.
     */
    public static void destroyBannerAd(final BannerView bannerView) {
        if (bannerView == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "destroy Banner Ad");

                bannerView.destroy();

                // Null when the banner was never shown or positioned, because only setupView puts
                // it inside a RelativeLayout.
                RelativeLayout linearLayout = getBannerParent(bannerView);
                if (linearLayout != null) {
                    // Emptying the row detaches the banner first; the row itself is then removed
                    // from whatever holds it, which for rows built by setupView is the activity's
                    // content view.
                    linearLayout.removeAllViews();
                    ViewParent parent = linearLayout.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup)parent).removeView(linearLayout);
                    }
                }
            }
        };

        runTask(sSharedHelper, task, BANNER_WAIT_TIMEOUT);
    }

      /**
       * Destroy a custom content object from the CustomContentHashMap using the lineItemID.
       *
       * @param lineItemID - line item id of custom content instance to be destroyed.
       */
    public static void destroyCustomContent (final String lineItemID) {
        // Removal runs on the UI thread; a null or non-numeric id throws NumberFormatException
        // from parseLong, which is caught and logged so no entry changes.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // the map is keyed by the numeric line item id
                try {
                    sCustomContentLineItemMap.remove(Long.parseLong(lineItemID));
                } catch (NumberFormatException e) {
                    AdLog.d(TAG, "custom content line item id is not a number");
                }
            }
        };

        runTask(sSharedHelper, task);
    }

   /**
    * Destroy a custom content delegate from ArrayList
    *
    * @param customContentDelegate
    */
    public static void destroyCustomContentLoader(final UnityCustomContentDelegate customContentDelegate) {
        // A null delegate returns at once; otherwise the list is changed on the UI thread, the
        // same thread createCustomContentLoader adds to it on.
        if (customContentDelegate == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (customContentDelegateArrayList != null) {
                    customContentDelegateArrayList.remove(customContentDelegate);
                }

                AdLog.d(TAG, "Custom Content delegate was removed from delegate arraylist, should be GC'd");
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Same teardown as destroyBannerAd, for a DAP view, with the DAP time limit.
     */
    public static void destroyDAP(final DAPView dapView) {
        if (dapView == null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "destroy DAP");
                dapView.destroy();

                RelativeLayout linearLayout = getBannerParent(dapView);
                if (linearLayout != null) {
                    linearLayout.removeAllViews();
                    ViewParent parent = linearLayout.getParent();
                    if (parent instanceof ViewGroup){
                        ((ViewGroup)parent).removeView(linearLayout);
                    }
                }
            }
        };

        runTask(sSharedHelper, task, DAP_WAIT_TIMEOUT);
    }

    /**
     * Destroy runs on the UI thread through runTask; whether the caller waits depends on the ads
     * manager's blocking setting.
     */
    public static void destroyInterstitialAd(final InterstitialAd interstitialAd) {
        if (interstitialAd == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                interstitialAd.destroy();
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Unlike the interstitial and rewarded destroys, this one runs directly on the caller's
     * thread.
     */
    public static void destroyPrestitialAd(PrestitialAd prestitialAd) {
        if (prestitialAd != null) {
            prestitialAd.destroy();
        }
    }

    /**
     * Same UI-thread destroy as destroyInterstitialAd.
     */
    public static void destroyRewardedAd(final RewardedAd rewardedAd) {
        if (rewardedAd == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                rewardedAd.destroy();
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Runs on the caller's thread with no UI-thread hop.
     */
    public static void destroyMeldelixInGameAd(final MeldelixInGameAd meldelixInGameAd) {
        if (meldelixInGameAd == null) {
            return;
        }

        meldelixInGameAd.destroy();
    }

    /**
     * Returns true if the last session crashed.
     */
    public static boolean didLastSessionCrash() {
        return CrashHandler.didLastSessionCrash();
    }

    /**
     * Forcibly kills the app by throwing an exception
     */
    public static void forceCrash() {
        // Moves to a background thread with AsyncTask and then posts back to the main looper, so
        // the exception is thrown on the main thread where nothing catches it and the process
        // stops.
        AsyncTask.execute(() -> new Handler(Looper.getMainLooper()).post(() -> {
            throw new RuntimeException("Forced crash for testing purposes");
        }));
    }

    /**
     * Returns the currently offered brandedHudIcon object as a JSON string.
     * Will return null if the brandedHudIcon object is not available.
     *
     * @return String representation of the currently offered brandedHudIcon object.
     */
    public static String getBrandedHudIcon(InterstitialAd interstitialAd) {
        // Null ad or null icon both give null; otherwise the icon's own toString supplies the
        // JSON.
        if (interstitialAd != null) {
            BrandedHudIcon brandedHudIcon = interstitialAd.getBrandedHudIcon();
            return getBrandedHudIconJsonString(brandedHudIcon);
        }
        return null;
    }

    /**
     * Returns the currently offered brandedHudIcon object as a JSON string.
     * Will return null if the brandedHudIcon object is not available.
     *
     * @param rewardedAd
     * @return String representation of the currently offered brandedHudIcon object.
     */
    public static String getBrandedHudIcon(RewardedAd rewardedAd) {
        // Rewarded version of the same lookup, with the same null rules.
        if (rewardedAd != null) {
            BrandedHudIcon brandedHudIcon = rewardedAd.getBrandedHudIcon();
            return getBrandedHudIconJsonString(brandedHudIcon);
        }
        return null;
    }

    /**
     * Returns the current brandedHudIcon object as a JSON string.
     *
     * @param brandedHudIcon - brandedHudIcon instance to be serialized.
     * @return String encapsulating the current brandedHudIcon object.
     */
    public static String getBrandedHudIconJsonString(BrandedHudIcon brandedHudIcon) {
        // Depends on BrandedHudIcon.toString for the JSON text.
        if (brandedHudIcon != null) {
            return brandedHudIcon.toString();
        }
        else
            return null;
    }

    /**
     * Returns a JSON string encapsulating current device attributes.
     * 
     * @param context Context used to read the device attributes.
     */
    public static String getDeviceInfo(Context context) throws JSONException {
        // Builds a flat JSON object of device facts; an exception while loading advertising info
        // is logged and does not stop the rest, but a JSONException from any put leaves the
        // method.
        JSONObject body = new JSONObject();

        GooglePlayServicesProxy googlePlayServicesProxy = GooglePlayServicesProxy.getInstance();

        // The advertising id and its limited-tracking flag go in together, otherwise the Android
        // id does, so the result holds one kind of identifier or the other.
        if (googlePlayServicesProxy != null) {
            try {
                // A failed load is only logged; getAdId is still read afterwards and, if it is
                // null, the Android id is used instead.
                googlePlayServicesProxy.loadAdvertisingInfo(context);
            }
            catch (Exception e) {
                AdLog.e(TAG, "Could not get GooglePlayServicesProxy proxy:" , e);
            }

            String adId = googlePlayServicesProxy.getAdId();
            if (adId != null) {
                body.put(DeviceInfoKeys.DeviceAdvertisingIdentifier, adId);
                body.put(DeviceInfoKeys.LimitedAdTracking, googlePlayServicesProxy.getLimitedAdTracking());
            }
            else {
                body.put(DeviceInfoKeys.AndroidId, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            }
        }
        else {
            body.put(DeviceInfoKeys.AndroidId, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        }

        // JSONObject.put with a null value removes the key, so when the user agent cannot be read
        // the key is simply absent.
        body.put(DeviceInfoKeys.UserAgent, getDefaultUserAgent(context));
        body.put(DeviceInfoKeys.Os, "Android");
        body.put(DeviceInfoKeys.OsVersion, Build.VERSION.RELEASE);
        body.put(DeviceInfoKeys.Manufacturer, Build.MANUFACTURER);
        body.put(DeviceInfoKeys.Model, Build.MODEL);
        // Locale string and country both come from the JVM default locale, for example "en_US" and
        // "US".
        body.put(DeviceInfoKeys.Locale, Locale.getDefault().toString());
        body.put(DeviceInfoKeys.CountryCode, Locale.getDefault().getCountry());
        // Connection, display and telephony helpers each add their own keys to the same object;
        // the games list comes from ConfigHelper.
        addConnectionInfo(body, context);
        body.put(DeviceInfoKeys.GamesList, ConfigHelper.getXPromoInstalledGames(context));
        addDisplayMetrics(body, context);
        addTelephonyInfo(body, context);

        return body.toString();
    }

    /**
     * Returns null instead of throwing when WebSettings cannot provide the agent; the error is
     * logged only when ad logging is on.
     */
    private static String getDefaultUserAgent(Context context)
    {
        String result = null;
        try {

            result = WebSettings.getDefaultUserAgent(context);

        } catch (Exception ex) {

            if (AdLog.isEnabled()) {
                AdLog.e(TAG, "Could not get default user agent from WebSettings", ex);
            }

        }

        return result;
    }

    /**
     * Key names for the getDeviceInfo JSON; fields in an interface are implicitly public static
     * final constants.
     */
    public interface DeviceInfoKeys {
        String DeviceAdvertisingIdentifier = "device.idfa";
        String LimitedAdTracking = "device.limitedAdTracking";
        String AndroidId = "device.androidId";
        String UserAgent = "device.userAgent";
        String Os = "device.os";
        String OsVersion = "device.osVersion";
        String Manufacturer = "device.manufacturer";
        String Model = "device.model";
        String Locale = "device.locale";
        String CountryCode = "geo.countryCode";
        String Connection = "device.connection";
        String ConnectionSubTypeId = "device.connectionSubTypeId";
        String GamesList = "user.gamelist";
        String Carrier = "device.carrier";
        String LayoutSize = "device.layoutSize";
    }

    /**
     * Returns true if an ad has been cached for the specified slot name and is currently extant within the SDK's cache.
     *
     * @param externalSlotName The external slot name to check for availability.
     * @return Returns true if an ad has been cached for the specified slot name and is currently extant within the SDK's cache.
     */
    public static boolean isFullScreenAdAvailableForSlot(String externalSlotName) {
        // Pure pass-through to the ads manager's cache check, with no UI-thread hop.
        return MeldelixAdsManager.isFullScreenAdAvailableForSlot(externalSlotName);
    }

    /**
     * Returns true if the SDK is paused.
     *
     * @return true if the SDK is paused.
     */
    public static boolean isPaused() {
        return MeldelixAdsManager.isPaused();
    }

    /**
     * Returns true if the SDK has been started.
     *
     * @return True if the SDK has been started.
     */
    public static boolean isStarted() {
        // Reports whether start has been run, which reportEvent also checks to decide whether to
        // buffer.
        return MeldelixAdsManager.wasStarted();
    }


    public static boolean isMeldelixInGameEnabled() {
        return MeldelixAdsManager.isMeldelixInGameEnabled();
    }

    /**
     * Loads the nextAvailableAd.
     */
    public static void loadNextAvailableMeldelixInGameAd(final MeldelixInGameAd meldelixInGameAd) {
        // Null ads are ignored; the load runs on the caller's thread.
        if (meldelixInGameAd == null) {
            return;
        }

        meldelixInGameAd.loadNextAvailableAd();
    }

    /**
     * The force flag is passed unchanged to the ad's own loadAd.
     */
    public static void loadMeldelixInGameAd(final MeldelixInGameAd meldelixInGameAd, boolean force) {
        if (meldelixInGameAd == null) {
            return;
        }

        meldelixInGameAd.loadAd(force);
    }

    /**
     * Loads custom content for the given slot on the UI thread.
     *
     * @param context Activity context.
     * @param delegate Delegate receiving the custom content.
     * @param slotName Ad slot name.
     */
    public static void loadCustomContent(final Context context, final UnityCustomContentDelegate delegate, final String slotName) {
        // The load is posted to the UI thread; the context must be an Activity for the cast inside
        // the task.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                MeldelixAdsManager.loadCustomContent((Activity)context, delegate, slotName);
                AdLog.d(TAG, "load custom content called");
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Pauses the SDK on the UI thread.
     *
     * @param activity Context for the paused context.
     */
    public static void pause(final Context activity) {
        // Pause runs on the UI thread of the shared helper, while the context passed in is what
        // the ads manager receives.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                MeldelixAdsManager.pause(activity);
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * The precache methods run on the caller's thread and ignore null ads.
     */
    public static void precacheDAP(final DAPView dapView) {
        if(dapView != null) {
            dapView.precache();
        }
    }

    public static void precacheInterstitialAd(final InterstitialAd interstitialAd) {
        if (interstitialAd != null) {
            interstitialAd.precache();
        }
    }

    public static void precachePrestitialAd(PrestitialAd prestitialAd) {
        if (prestitialAd != null) {
            prestitialAd.precache();
        }
    }

    public static void precacheRewardedAd(final RewardedAd rewardedAd) {
        if (rewardedAd != null) {
            rewardedAd.precache();
        }
    }

    /**
     * Reports an ad event, buffering it until the SDK has been started.
     *
     * @param eventName       indicating what event is happening.
     * @param timestamp       time at which the event happened.
     * @param jsonObjectAsStr contains further details about the event.
     * @param shouldFlush     indicates if the time to flush info for event.
     */
    public static void reportEvent(String eventName, long timestamp, String jsonObjectAsStr, boolean shouldFlush) {
        // The JSON is parsed first, so bad JSON is dropped with a warning whether or not the SDK
        // has started.
        try {
            JSONObject jObject = new JSONObject(jsonObjectAsStr);

            // Before start, the event goes into the bounded queue; offer waits up to 100 ms for
            // room and returns false if there is none, and the return value is not checked, so
            // that event is lost. Example: with 100 events queued and no drain, the 101st waits
            // 100 ms and is not kept.
            if (!MeldelixAdsManager.wasStarted()) {
                // buffer the event until the SDK is started
                pendingEvents.offer(new PendingReportEvent(eventName, timestamp, jObject, shouldFlush), 100, TimeUnit.MILLISECONDS);
                return;
            }

            // After start, the event is reported at once with the caller's timestamp and flush
            // flag.
            MeldelixAdsManager.getInstance().getReportService().report(
                    null,
                    eventName,
                    Long.valueOf(timestamp),
                    jObject,
                    shouldFlush);
        } catch (JSONException ex) {
            Log.w(TAG,
                    String.format("reportEvent eventName:{0} Failed to parse json string, ex={1}",
                    eventName, ex));
        } catch (InterruptedException ex) {
            Log.w(TAG,
                    String.format("Timeout when trying to register pending event {0} with Exception:{1}",
                    eventName, ex));
        }
    }

    /**
     * Any exception, from parsing or from the report call, is caught and logged, and nothing
     * reaches the ad.
     */
    public static void reportMeldelixInGameAdEvent(final MeldelixInGameAd meldelixInGameAd,
                                                final String eventName,
                                                final String eventDetailsStr) {
        if (meldelixInGameAd == null) {
            return;
        }

        try {
            JSONObject eventDetails = new JSONObject(eventDetailsStr);
            meldelixInGameAd.report(eventName, eventDetails);
        } catch (Exception ex) {
            AdLog.d(TAG, "Unable to parse event details: " + eventDetailsStr + " with error: " + ex);
        }
    }

    /**
     * Resumes the SDK on the UI thread.
     *
     * @param activity Activity context for current thread.
     */
    public static void resume(final Context activity) {
        // Same UI-thread routing as pause.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                MeldelixAdsManager.resume(activity);
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Activity.runOnUiThread runs the task at once when already on the UI thread and posts it
     * otherwise.
     */
    public static void runOnUiThread(final Activity activity, final Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    /**
     * A timeout of DO_NOT_TIMEOUT means a blocking run waits for as long as the UI thread takes.
     */
    private static void runTask(final Activity activity, final Runnable runnable) {
        runTask(activity, runnable, DO_NOT_TIMEOUT);
    }

    /**
     * The ads manager's useBlockingUiThread setting is read on every call: when set, the caller
     * waits for the task up to the timeout (zero meaning no limit); otherwise the task is only
     * posted and the call returns at once.
     */
    private static void runTask(final Activity activity, final Runnable runnable, final long timeout) {
        if(MeldelixAdsManager.getInstance().useBlockingUiThread()) {
            waitForRunOnUiThread(activity, runnable, timeout);
        } else {
            runOnUiThread(activity, runnable);
        }
    }

    /**
     * Starts the SDK on the UI thread.
     */
    public static void start(final Activity activity,
                             ZadeContext zadeContext,
                             final String appId,
                             int clientId,
                             final ClientConfigOptions clientConfigOptions,
                             String unityVersion,
                             String adapterVersion,
                             String initializationConfig,
                             boolean IsInitializationFlow,
                             boolean forceAnynonymousAuthProvider) {
        // A null activity or app id returns silently, so sSharedHelper stays as it was.
        if (activity == null || appId == null) {
            return;
        }

        final ZadeContext finalZadeContext = zadeContext;

        // Posted to the activity argument rather than sSharedHelper, since the shared helper does
        // not exist until this task runs.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Every later runTask(sSharedHelper, ...) call depends on this instance.
                sSharedHelper = new UnityHelper();

                MeldelixAdsManager.setTrackCallback(new UnityAdsTrackDelegate(MeldelixMobileAdsObject));
                // A delegate already made by initializeAuthManager is reused instead of replaced.
                if (adsDelegate == null) {
                    adsDelegate = new UnityAdsDelegate(MeldelixMobileAdsObject);
                }

                // Development mode can only turn logging on; it never turns it off.
                if (clientConfigOptions.isDevelopmentModeEnabled()) {
                    AdLog.setEnabled(true);
                }

                // In the initialization flow, a null or unparsable config is passed on as null,
                // and an auth provider set earlier, for example by initializeAuthManager, is kept.
                if (IsInitializationFlow) {
                    Log.d(TAG, "Initialization flow enabled.");
                    JSONObject initJson = null;

                    if (initializationConfig != null) {
                        try {
                            initJson = new JSONObject(initializationConfig);
                        } catch (JSONException ex) {
                            Log.w(TAG,
                                    String.format("Unable to parse initConfig %s %s",
                                    initializationConfig, ex));
                        }
                    }
                    // The anonymous-or-game choice is made only if no provider exists yet.
                    if (authProvider == null) {
                        initializeAuthProvider(activity, finalZadeContext, appId, forceAnynonymousAuthProvider);
                    }

                    MeldelixAdsManager.start(activity, finalZadeContext, authProvider, appId, clientId, adsDelegate, clientConfigOptions, unityVersion, adapterVersion, initJson);
                } else {
                    // Outside the initialization flow the provider is always replaced by the
                    // shared anonymous one, whatever forceAnynonymousAuthProvider and the user
                    // context say.
                    authProvider = ZapAnonymousAuthorization.getSharedInstance(appId);
                    MeldelixAdsManager.start(activity, finalZadeContext, authProvider, appId, clientId, adsDelegate, clientConfigOptions, unityVersion, adapterVersion);
                }

            }
        };

        runTask(activity, task);
    }

    /**
     * Uses the shared adsDelegate, which start or initializeAuthManager sets.
     */
    public static void startStandInAdLoad(final Activity activity) {
        if (activity == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                MeldelixAdsManager.startStandInAdLoad(activity, adsDelegate);
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Returns the amount of time elapsed in milliseconds between epoch time and the last known time an application crashed.
     *
     * @return  Provides the amount of time elapsed in milliseconds between epoch time and the last known time an application crashed.
     */
    public static long timeSinceLastCrashMs() {
        return CrashHandler.timeSinceLastCrashMs();
    }

    /**
     * The string id is parsed to the long key that addToCustomContentHashMapAndReturnMessage
     * stored; when no entry matches, the call only logs.
     */
    public static void trackAndHandleClickedCustomContent(String lineItemID, final String activityName)  {
        final String externalLineItemID = lineItemID;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(externalLineItemID));

                if (customContent != null) {
                    customContent.trackAndHandleClicked(activityName);
                    AdLog.d(TAG, "custom content tracked and handled");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Same lookup; the session id is handed to the content's click tracking.
     */
    public static void trackClickedCustomContent(String lineItemID, String sessionID) {
        final String externalLineItemID = lineItemID;
        final String externalSessionID = sessionID;

        Runnable task = new Runnable() {
            @Override
            public void run() {
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(externalLineItemID));

                if (customContent != null) {
                    customContent.trackClicked(externalSessionID);
                    AdLog.d(TAG, "custom content track clicked");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Same lookup and logging as the other custom content tracking calls.
     */
    public static void trackDisplayedCustomContent(String lineItemID) {
        final String externalLineItemID = lineItemID;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(externalLineItemID));

                if (customContent != null) {
                    customContent.trackDisplayed();
                    AdLog.d(TAG, "custom content track displayed called");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * The failure cause is always DisplayFailed; only the error code comes from the caller.
     */
    public static void trackFailedToDisplayCustomContent(String lineItemID, String errorCode) {
        final String externalLineItemID = lineItemID;
        final String externalErrorCode = errorCode;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                CustomContent customContent = sCustomContentLineItemMap.get(Long.parseLong(externalLineItemID));
                if (customContent != null) {
                    customContent.trackFailedToDisplay(AdEvent.FailedAdCause.DisplayFailed, externalErrorCode);
                    AdLog.d(TAG, "custom content track failed to display called");
                } else {
                    AdLog.d(TAG, "custom content was null");
                }
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Caps how long a blocking banner or DAP task may hold the caller, 300 ms.
     */
    private static final long BANNER_WAIT_TIMEOUT = 300l;
    private static final long DAP_WAIT_TIMEOUT = BANNER_WAIT_TIMEOUT;
    /**
     * Zero is the signal to waitForRunOnUiThread to call future.get with no limit.
     */
    private static final long DO_NOT_TIMEOUT = 0L;

    /**
     * Binds the provided banner to be visible on the screen and forcefully bring it into the
     * view hierarchy.
     *
     * @param context Activity context.
     * @param bannerView Banner ad.
     */
    public static void showBannerAd(final Context context, final BannerView bannerView)
    {
        // A null banner returns at once; otherwise all view work happens in one UI-thread task.
        if (bannerView == null) {
            return;
        }

        // now show it
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "showBannerAd");

                // Uses the position and maximum size stored on the banner, so the last values
                // given to setBannerAdPosition or createBannerView apply. This step ends with the
                // row invisible, which is why visibility is set only afterwards.
                updateBannerParentLayoutToBannerSizeAndPosition(context, bannerView, bannerView.getXPos(), bannerView.getYPos(), bannerView.getMaxWidth(), bannerView.getMaxHeight());

                RelativeLayout bannerParent = getBannerParent(bannerView);
                if (bannerParent != null) {
                    // Showing the row and then the banner is what makes the ad appear, since both
                    // start out invisible.
                    bannerParent.setVisibility(View.VISIBLE);
                }

                bannerView.setVisibility(View.VISIBLE);
                // Called after the views are visible, so the banner is notified only once it can
                // actually be seen.
                bannerView.onViewShown();
            }
        };

        runTask(sSharedHelper, task);
    }


    /**
     * Binds the provided DAPView to be visible on the screen and forcefully bring it into the
     * view hierarchy.
     *
     * @param context Activity context.
     * @param dapView DAPadIcon.
     * @param xPos Left x position for the view.
     * @param yPos Top y position for the view.
     * @param width Specified width of the banner.
     * @param height Specified height of the banner.
     */
    public static void showDAPIcon(final Context context, final DAPView dapView, final int xPos, final int yPos, final int width, final int height) {
        // Unlike the banner path, width and height go straight into layout params with no dp
        // conversion, so they act as pixels here.
        if (dapView == null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "showDAPIcon");

                // A DAP view already wrapped is only resized and moved; otherwise setupView builds
                // and attaches a new row.
                RelativeLayout bannerParent = getBannerParent(dapView);
                if (bannerParent != null) {
                    setFrameInternal(dapView, xPos, yPos,width, height);
                }
                else {
                    bannerParent = setupView(context, dapView, xPos, yPos, width, height);
                }
                // Both branches leave bannerParent non-null, because setupView always returns a
                // row.
                bannerParent.setVisibility(View.VISIBLE);

                dapView.setVisibility(View.VISIBLE);
                dapView.showDAPIcon();
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Whether anything appears is decided by the prestitial's own availability check, on the UI
     * thread.
     */
    public static void showIfAvailable(final PrestitialAd prestitialAd){
        if (prestitialAd == null) {
            return;
        }

        Runnable task = new Runnable() {
          @Override
           public void run() {
            prestitialAd.showIfAvailable();
          }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Shows the interstitial.
     *
     * @param interstitialAd Interstitial ad.
     * @param involvedFeature Game feature under which the interstitial is being launched.
     */
    public static void showInterstitialAd(final InterstitialAd interstitialAd, final String involvedFeature) {
        if (interstitialAd == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The involved feature string is passed unchanged to the ad.
                interstitialAd.show(involvedFeature);
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Returns the ads manager's result directly, on the caller's thread.
     */
    public static boolean showMediationDebugger() {
        return MeldelixAdsManager.showMediationDebugger();
    }

    /**
     * Shows the rewarded ad.
     *
     * @param rewardedAd Rewarded ad.
     * @param context Context for the activity creating the rewarded.
     * @param surfaceName Surface name the ad is shown on.
     */
    public static void showRewardedAd(final RewardedAd rewardedAd, final Activity context, final String surfaceName) {
        if (rewardedAd == null) {
            return;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The activity given here, not sSharedHelper, is the one the rewarded ad is shown
                // from.
                rewardedAd.show(context, surfaceName);
            }
        };

        runTask(sSharedHelper, task);
    }

    /**
     * Creates the auth delegate and, if needed, the auth provider, then initializes the auth manager.
     *
     * @param activity
     * @param zadeContext
     * @param appId
     * @param forceAnonymous
     */
    public static void initializeAuthManager(Activity activity,
                                             ZadeContext zadeContext,
                                             String appId,
                                             boolean forceAnonymous) {
        // Runs on the caller's thread; a null app id is logged and nothing else happens.
        if (appId == null) {
            AdLog.d(TAG, "appId is null");
            return;
        }

        // Shares adsDelegate and authProvider with start, so a later start in the initialization
        // flow reuses both.
        if (adsDelegate == null) {
            adsDelegate = new UnityAdsDelegate(MeldelixMobileAdsObject);
        }

        if (authProvider == null) {
            initializeAuthProvider(activity, zadeContext, appId, forceAnonymous);
        }

        MeldelixAdsManager.initializeAuthManager(activity, adsDelegate, authProvider);
    }

    /**
     * Creates the UserAuthProvider: a game user auth provider when user auth info is available and
     * anonymous auth is not forced, the shared anonymous provider otherwise.
     *
     * @param context
     * @param zadeContext
     * @param zapAppId
     * @param isAnonymous
     */
    private static void initializeAuthProvider(Activity context,
                                               ZadeContext zadeContext,
                                               String zapAppId,
                                               boolean isAnonymous) {
        // The game provider is chosen only when anonymous use is not forced and the context chain
        // down to the user auth info is non-null; any missing link falls back to the anonymous
        // provider. Example: isAnonymous false with a user context that has no auth info gives the
        // anonymous provider.
        boolean shouldUseGameAuthProvider = false;

        if (!isAnonymous && zadeContext != null && zadeContext.getUserContext() != null && zadeContext.getUserContext().getUserAuthInfo() != null) {
            shouldUseGameAuthProvider = true;
        }

        if (shouldUseGameAuthProvider) {
            UnityGameUserAuthProviderDelegate gameAuthProviderDelegate = new UnityGameUserAuthProviderDelegate(MeldelixMobileAdsObject);
            // The game provider gets a Unity-facing delegate built on the same game object name as
            // the ad delegates.
            authProvider = new GameUserAuthProvider(context, zapAppId, zadeContext.getUserContext(), gameAuthProviderDelegate);
        } else {
            authProvider = ZapAnonymousAuthorization.getSharedInstance(zapAppId);
        }
    }

    /**
     * Returns the ADS SDK version.
     */
    public static String version() {
        return MeldelixAdsManager.version();
    }

    /*
     * Methods for waiting on tasks.
     */

    /*
     * Call this method from a synchronous method that needs to block waiting on an async result.
     */
    public static <T> T waitForRunOnUiThread(final Activity context, final Runnable runnable, long wait) {
        // Wraps the runnable in a callable that always returns null, so this overload is only for
        // waiting until the task has run.
        return waitForRunOnUiThread(context, new Callable<T>() {
            @Override
            public T call() {
                runnable.run();
                return null;
            }
        }, wait);
    }

    /**
     * Waits with no time limit.
     */
    public static <T> T waitForRunOnUiThread(final Activity context, final Callable<T> callable) {
        return waitForRunOnUiThread(context, callable, DO_NOT_TIMEOUT);
    }

    public static <T> T waitForRunOnUiThread(final Activity context, final Callable<T> callable, long wait) {
        // The FutureTask carries the result or exception back from the UI thread to the waiting
        // caller.
        FutureTask<T> future = new FutureTask<T>(callable);
        runOnUiThread(context, future);
        try {
            // Timeout, interruption and any exception thrown by the task (wrapped by the future)
            // all end in a log and a null return, so callers cannot tell a null result from a
            // failure. Example: when the UI thread is busy for more than 300 ms, createBannerView
            // returns null.
            if (wait == DO_NOT_TIMEOUT) {
                return future.get();
            }
            else {
                return future.get(wait, TimeUnit.MILLISECONDS);
            }
        }
        catch (TimeoutException e) {
            Log.e(TAG, "Timeout while waiting for future task.", e);
        }
        catch (Exception e) {
            Log.e(TAG, "There was an error waiting for future result.", e);
        }

        return null;
    }

    /**
     * Writes one connection label: DISCONNECTED when there is no active network, MOBILE plus the
     * numeric subtype as a string, WIFI, or the upper-cased type name for anything else.
     */
    protected static void addConnectionInfo(JSONObject body, Context context) throws JSONException {
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connManager.getActiveNetworkInfo();
        if (netInfo == null) {
            body.put(DeviceInfoKeys.Connection, "DISCONNECTED");
            return;
        }

        int netType = netInfo.getType();
        if (netType == ConnectivityManager.TYPE_MOBILE) {
            body.put(DeviceInfoKeys.Connection, "MOBILE");
            body.put(DeviceInfoKeys.ConnectionSubTypeId, String.valueOf(netInfo.getSubtype()));
        }
        else if (netType == ConnectivityManager.TYPE_WIFI) {
            body.put(DeviceInfoKeys.Connection, "WIFI");
        }
        else {
            // Upper-casing with Locale.US keeps the label independent of the device's language,
            // such as the dotted and dotless i rules of some locales.
            body.put(DeviceInfoKeys.Connection, netInfo.getTypeName().toUpperCase(Locale.US));
        }
    }

    /**
     * A null telephony manager means no carrier key at all; otherwise the operator name is written
     * as the system returns it.
     */
    protected static void addTelephonyInfo(JSONObject body, Context context) throws JSONException {
        TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager == null) {
            return;
        }

        body.put(DeviceInfoKeys.Carrier, telManager.getNetworkOperatorName());
    }

    protected static void addDisplayMetrics(JSONObject body, Context context) throws JSONException {
        WindowManager windowService = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        //noinspection deprecation
        Display display = windowService.getDefaultDisplay();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        //noinspection deprecation
        display.getMetrics(displayMetrics);


        // Stays -1 when reading the configuration fails, so the key is always written.
        int screenSize = -1;
        try {
            // The mask keeps only the size bits of screenLayout, giving one of Configuration's
            // SCREENLAYOUT_SIZE values, for example 2 for a normal-size screen, stored as the
            // string "2".
            screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }
        catch (Exception e) {
            Log.e(TAG, "Exception getting screenLayout size", e);
        }
        body.put(DeviceInfoKeys.LayoutSize, Integer.toString(screenSize));
    }

    /**
     * Invalidate the last generated ATS Configuration
     */
    public static void invalidateATSConfiguration() {
        // Clears the last processed configuration so the next initializeATS call is not skipped as
        // unchanged.
        ATSController.getInstance().invalidateLastProcessedConfiguration();
    }

    /**
     * Process new configuration from Zade, if different from last processed configuration
     * @param adTransparencyScreenConfigJson
     */
    public static void initializeATS(String adTransparencyScreenConfigJson) {
        ATSController.getInstance().process(adTransparencyScreenConfigJson);
    }

    /**
     * @return Last banner impression details
     */
    public static String getLastBannerImpressionDetails(Context context) {
        // Null details become BLANK, so Unity never receives null from this call.
        AdImpressionDetails lastBannerImpressionDetails = MeldelixAdsManager.getLastBannerImpressionDetails(context);
        return lastBannerImpressionDetails == null ? BLANK : lastBannerImpressionDetails.toString();
    }

    /**
     * @return Last full screen impression details
     */
    public static String getLastFullScreenImpressionDetails(Context context) {
        // Same null-to-empty rule for full-screen impressions.
        AdImpressionDetails lastFullScreenImpressionDetails = MeldelixAdsManager.getLastFullScreenImpressionDetails(context);
        return lastFullScreenImpressionDetails == null ? BLANK : lastFullScreenImpressionDetails.toString();
    }

    /**
     * Rule: xPos and yPos should be top left of a creative.
     */
    public static void setBannerAdPosition(final Context context,
                                           final BannerView bannerView,
                                           final int xPos,
                                           final int yPos,
                                           final int bannerDpWidth,
                                           final int bannerDpHeight)
    {
        // Stores the new position and size on the banner and then rebuilds its row; since the
        // layout step leaves the row invisible, a banner on screen stays hidden until showBannerAd
        // runs again.
        if (bannerView == null) {
            return;
        }

        runTask(sSharedHelper, new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "setBannerAdPosition");

                bannerView.setPosition(xPos, yPos);
                bannerView.setMaxAdSize(bannerDpWidth, bannerDpHeight);

                updateBannerParentLayoutToBannerSizeAndPosition(context, bannerView, xPos, yPos, bannerDpWidth, bannerDpHeight);
            }
        });
    }

    public static void setBannerAdBackgroundColor(BannerView bannerView, String color) {
        // Null or empty colors are ignored; parsing the color string is left to BannerView.
        if (bannerView != null && color != null && !color.isEmpty()) {
            bannerView.setBackgroundColor(color);
        }
    }

    /**
     * Returns the ad width and height converted from dp to pixels as a JSON string.
     */
    public static String convertAdWidthAndHeightInDpToPixels(Context context, int adDpWidth, int adDpHeight) throws JSONException {
        // Both values go through the same dp-to-pixel helper that the banner layout uses, so Unity
        // sees the pixel size a banner will occupy.
        JSONObject data = new JSONObject();
        data.put(SERIALIZED_WIDTH_KEY, ZMobileAdUtils.convertDpToPixels(context, adDpWidth));
        data.put(SERIALIZED_HEIGHT_KEY, ZMobileAdUtils.convertDpToPixels(context, adDpHeight));
        return data.toString();
    }

    /**
     * Converts the dp size to pixels, then either moves and resizes the existing row or builds one
     * with setupView; in both cases the row ends invisible, and the caller decides when to show
     * it.
     */
    private static void updateBannerParentLayoutToBannerSizeAndPosition(final Context context,
                                                                        final BaseBannerView bannerView,
                                                                        final int xPos,
                                                                        final int yPos,
                                                                        final int bannerDpWidth,
                                                                        final int bannerDpHeight)
    {
        RelativeLayout bannerParent = getBannerParent(bannerView);

        // convert the dp size to pixels
        int width = ZMobileAdUtils.convertDpToPixels(context, bannerDpWidth);
        int height = ZMobileAdUtils.convertDpToPixels(context, bannerDpHeight);

        if (bannerParent != null) {
            setFrameInternal(bannerView, xPos, yPos, width, height);
        }
        else {
            bannerParent = setupView(context, bannerView, xPos, yPos, width, height);
        }
        bannerParent.setVisibility(View.INVISIBLE);
    }

    /**
     * Only a RelativeLayout parent counts, which is the row setupView creates; any other parent,
     * or none, gives null.
     */
    private static RelativeLayout getBannerParent(BaseBannerView bannerView) {
        ViewParent parent = bannerView.getParent();
        if (parent != null && parent instanceof RelativeLayout) {
            return (RelativeLayout)parent;
        }
        return null;
    }

    /**
     * Places the view in a full-width row of the given height whose top margin is yPos, with the
     * view itself width by height at a left margin of xPos. Example: x 10, y 200, width 640,
     * height 100 gives a 100 px row starting 200 px down and the view 10 px from its left edge.
     */
    private static RelativeLayout setupView(Context context,
                                         BaseBannerView baseBannerView,
                                         final int xPos,
                                         final int yPos,
                                         final int width,
                                         final int height) {

        RelativeLayout bannerParent = getBannerParent(baseBannerView);
        // A new row is neither clickable nor focusable, so the row itself does not take taps
        // outside the ad.
        if(bannerParent == null) {
            bannerParent = new RelativeLayout(context);
            bannerParent.setClickable(false);
            bannerParent.setFocusable(false);
        } else {
            // remove all sub views, just in case
            bannerParent.removeAllViews();
            ViewParent parent = bannerParent.getParent();
            if(parent instanceof ViewGroup){
                ((ViewGroup)parent).removeView(bannerParent);
            }
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        layoutParams.leftMargin = xPos;
        bannerParent.addView(baseBannerView, layoutParams);

        // FrameLayout params match the activity's content container, which addContentView adds to.
        FrameLayout.LayoutParams layoutParamsFrame = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParamsFrame.setMargins(0, yPos, 0, 0);

        Activity activity = (Activity)context;
        // The context must be an Activity, as addContentView belongs to Activity.
        activity.addContentView(bannerParent, layoutParamsFrame);

        // Lets the view know which row holds it.
        baseBannerView.setBackgroundLayout(bannerParent);

        // match the banner view's visibility
        bannerParent.setVisibility(baseBannerView.getVisibility());

        return bannerParent;
    }

    /**
     * Sets the row's height and top margin, and the view's own width, height and left margin
     * inside the row.
     */
    private static void setFrameInternal(BaseBannerView baseBannerView, final int xPos, final int yPos, final int width, final int height) {
        // Builds fresh params for the row and the view with the same layout as setupView, without
        // rebuilding the hierarchy; a view outside a row is left unchanged.
        RelativeLayout bannerParent = getBannerParent(baseBannerView);
        if (bannerParent != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            layoutParams.setMargins(0, yPos, 0, 0);

            bannerParent.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams viewLayoutParams = new RelativeLayout.LayoutParams(width, height);
            viewLayoutParams.leftMargin = xPos;
            baseBannerView.setLayoutParams(viewLayoutParams);
        }
    }

    /**
     * Stores each content item by line item id and returns one string of "id:slot:payload" entries
     * joined by "|", with each payload being the item's JSON encoded as UTF-8 and then Base64.
     * Example: ids 11 and 12 with slots a and b give "11:a:<base64>|12:b:<base64>". An empty list
     * returns "".
     */
    public static String addToCustomContentHashMapAndReturnMessage(List<CustomContent> customContentList) {
        byte[] encoded = null;

        StringBuilder returnStrBuilder = new StringBuilder();

        //Initialize hashtable
        if (sCustomContentLineItemMap == null) {
            // Created on first use here, which is why the lookup methods need this method to have
            // run first.
            sCustomContentLineItemMap = new Hashtable<>();
        }

        for (CustomContent tempCustomContent : customContentList) {
            //Add content into static field
            sCustomContentLineItemMap.put(tempCustomContent.getLineItemID(), tempCustomContent);

            //Encode JSONPayload to UTF-8 and then using Base64
            try {
                byte[] b = tempCustomContent.getJsonPayload().toString().getBytes("UTF-8");
                // Base64.DEFAULT inserts line breaks every 76 characters and ends with one, so the
                // payload text may contain newlines.
                encoded = Base64.encode(b, Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                AdLog.e(TAG, "Base64 encoding JSON payload failed due to Unsupported Encoding Exception");
                encoded = null;
            }

            //Frame string to be returned
            if (!returnStrBuilder.equals(BLANK) && returnStrBuilder.length() != 0) {
                returnStrBuilder.append("|").append(tempCustomContent.getLineItemID()).append(":").append(tempCustomContent.getAdSlotName()).append(":").append(new String(encoded));
            } else {
                returnStrBuilder.append(tempCustomContent.getLineItemID()).append(":").append(tempCustomContent.getAdSlotName()).append(":").append(new String(encoded));
            }
        }

        return returnStrBuilder.toString();
    }

    /**
     * Sets the reporting ad slot name for the RewardedAd.
     *
     * A blank string or null resets the reporting ad slot name to the external slot name.
     *
     * RewardedAd is an object encapsulating and maintaining the impression instantiated by RewardedAd.
     * RewardedAd objects are never shared between different RewardedAds.
     *
     * @param rewardedAd Rewarded ad.
     * @param reportingAdSlotName Reporting ad slot name to use.
     */
    public static void setRewardedReportingAdSlotName(RewardedAd rewardedAd, String reportingAdSlotName) {
        if (rewardedAd != null) {
            // The slot name, including null or blank, is passed unchanged to the ad, which handles
            // the reset case.
            rewardedAd.setReportingAdSlotName(reportingAdSlotName);
        }
    }

    /**
     * Sets the reporting ad slot name for the interstitial.
     *
     * A blank string or null resets the reporting ad slot name to the external slot name.
     *
     * Interstitial is an object encapsulating and maintaining the impression instantiated by RewardedAd.
     * Interstitial objects are never shared between different Interstitials or RewardedAd objects.
     *
     * @param interstitialAd Interstitial ad.
     * @param reportingAdSlotName Reporting ad slot name to use.
     */
    public static void setInterstitialReportingAdSlotName(InterstitialAd interstitialAd, String reportingAdSlotName) {
        if (interstitialAd != null) {
            interstitialAd.setReportingAdSlotName(reportingAdSlotName);
        }
    }

    /**
     * resets the reporting ad slot name to the external slot name.
     *
     * Interstitial is an object encapsulating and maintaining the impression instantiated by RewardedAd.
     * Interstitial objects are never shared between different Interstitials or RewardedAd objects.
     *
     * @param interstitialAd Interstitial ad.
     */
    public static void resetInterstitialReportingAdSlotName(InterstitialAd interstitialAd) {
        if (interstitialAd != null) {
            interstitialAd.resetReportingAdSlotName();
        }
    }

    /**
     * resets the reporting ad slot name to the external slot name.
     *
     * RewardedAd is an object encapsulating and maintaining the impression instantiated by RewardedAd.
     * RewardedAd objects are never shared between different RewardedAds.
     *
     * @param rewardedAd Rewarded ad.
     */
    public static void resetRewardedReportingAdSlotName(RewardedAd rewardedAd) {
        if (rewardedAd != null) {
            rewardedAd.resetReportingAdSlotName();
        }
    }

    /**
     * Only affects ads created afterwards, as the create methods pick the delegate kind when the
     * ad is made.
     */
    public static void setExtendedCallbacksEnabled(boolean on) {
        MeldelixAdsManager.setExtendedCallbacksEnabled(on);
        Log.i(TAG, "Set extended callbacks to be " + (on));
    }

    public static boolean isInterstitialAdAvailable(InterstitialAd interstitialAd) {
        // The availability checks return false for a null ad instead of throwing.
        return interstitialAd != null && interstitialAd.isAvailable();
    }

    public static boolean isPrestitialAdAvailable(PrestitialAd prestitialAd) {
        return prestitialAd != null && prestitialAd.isAvailable();
    }

    public static boolean isRewardedAdAvailable(RewardedAd rewardedAd) {
        return rewardedAd != null && rewardedAd.isAvailable();
    }

    public static void enableLog(boolean enable)
    {
        AdLog.setEnabled(enable);
    }

    public static void enableMemoryLog(boolean enable)
    {
        AdLog.setMemoryLogEnabled(enable);
    }

    public static void enableMemoryThreshold(boolean enable)
    {
        MeldelixAdsManager.setMemoryThresholdEnabled(enable);
    }

    public static void setMemoryThresholdValue(long threshold)
    {
        MeldelixAdsManager.setMemoryThreshold(threshold);
    }

    public static void resetGDPRConsent()
    {
        MeldelixMediationSettingsManager.getInstance().resetGDPRConsent();
    }

    public static void setGDPRConsent(final Context context, final String consentStatusJson, final boolean isSubjectToGDPR)
    {
        MeldelixMediationSettingsManager.getInstance().setGDPRConsent(context, consentStatusJson, isSubjectToGDPR);
    }

    public static void addCustomTargetingParameterToUserContext(final UserContext userContext, final String key, final String value)
    {
        // The raw string is wrapped in an AdTargetingValue before being stored under the key in
        // the user context.
        AdTargetingValue adTargetingValue = new AdTargetingValue(value);
        userContext.addCustomTargetingParameter(key, adTargetingValue);
    }

    /**
     * Expects a JSON array of slot names; duplicates collapse in the set, and the configuration is
     * replaced only after the whole array parsed. Example: ["a","b","a"] stores {a, b}, while bad
     * JSON is logged and the previous names remain.
     */
    public static void setPalMappedAdSlotNames(String palMappedAdSlotNames) {
        if (palMappedAdSlotNames == null) {
            return;
        }

        JSONArray slotNamesJson = null;
        try {
            slotNamesJson = new JSONArray(palMappedAdSlotNames);

            HashSet<String> slotNamesSet = new HashSet<>(slotNamesJson.length());
            for (int i = 0; i < slotNamesJson.length(); i++) {
                String token = slotNamesJson.getString(i);
                slotNamesSet.add(token);
            }
            ReservebidConfiguration.getInstance().setPalMappedAdSlotNames(slotNamesSet);
            Log.d(TAG, String.format("Received PAL mapped ad slots from Unity layer: %s", palMappedAdSlotNames));
        } catch (JSONException e) {
            Log.i(TAG, String.format("Unable to parse palMappedAdSlotNames %s %s", palMappedAdSlotNames, e));
        }
    }

    public static void setConsentManagementConfigAttributes(boolean cmpEnable, boolean cmpShouldReprompt) {
        // Writes the static consent flags directly; nothing here checks their combination.
        ConsentManagementContext.cmpEnable = cmpEnable;
        ConsentManagementContext.cmpShouldReprompt = cmpShouldReprompt;
    }

    public static void setShouldCollectConsent(boolean shouldCollectConsent) {
        ConsentManagementContext.cmpShouldCollectConsent = shouldCollectConsent;
    }

    public static void setPpid(String ppid) {
        // The current CCPA consent is read at call time and sent along with the id.
        PPIDManager.getInstance().setPpid(ppid, PrivacyConsent.getInstance().isPlayerCCPAConsent());
    }

    /**
     * Trigger credit validation.
     *
     * @param context
     * @param impressionId - Incentivized credit with impressionId should exist in creditMap. If the impressionId is
     *                     not present then the SDK will not validate any credit and any saved credits in
     *                     creditMap will remain unchanged.
     */
    public static void validateCredit(final Context context, final String impressionId) {
        // An empty id only logs. Otherwise the stored credit is looked up and handed to
        // completeActivity, even when none was saved, and the entry stays in the map whatever the
        // outcome.
        if (TextUtils.isEmpty(impressionId)) {
            Log.i(TAG, "validateCredit(), impressionId is empty");
        } else {
            IncentivizedCredit incentivizedCredit = sCreditMap.get(impressionId);
            MeldelixAdsManager.completeActivity((Activity)context, incentivizedCredit, new CompleteActivityListener() {

                @Override
                public void onCompleteActivitySuccess(IncentivizedReward incentivizedReward) {
                    // A reward without a value or type sends nothing to Unity, so neither success
                    // nor failure is reported for it.
                    if (incentivizedReward == null
                            || incentivizedReward.getValue() == null
                            || incentivizedReward.getType() == null) {
                        return;
                    }

                    try {
                        // Get a serialized string of impressionId and IncentivizedReward in JSON format.
                        String rewardMsg = serializeUnityRewardMsg(impressionId, incentivizedReward);
                        Log.i(TAG, "completeActivity successful with impressionId=" + impressionId);
                        // Send message to OnValidationSuccess() in Unity to notify
                        // that the reward has been validated successfully.
                        sendMessageInBackground(MeldelixMobileAdsObject,
                                "OnValidationSuccess",
                                rewardMsg);
                    } catch (Throwable throwable) {
                        Log.e(TAG,
                                "Failed to invoke completeActivity due to "
                                        + throwable.getMessage()
                                        + " with impressionId "
                                        + impressionId);
                    }
                }

                @Override
                public void onCompleteActivityFailure(String errorCode, String errorMsg) {
                    Log.e(TAG,
                            "completeActivity Failed. impressionId:"
                                    + impressionId
                                    + " Error: "
                                    + "[" + errorCode + "-" + errorMsg + "]" );
                    // The failure message repeats the impression id with the error code and
                    // message as JSON.
                    try {
                        String errorMsgStr = serializeUnityRewardErrorMsg(impressionId,
                                errorCode,
                                errorMsg);
                        // Send error code and error message in Unity
                        sendMessageInBackground(MeldelixMobileAdsObject,
                                "OnValidationFailure",
                                errorMsgStr);
                    } catch (JSONException e) {
                        Log.e(TAG, String.format("completeActivity Failed. impressionId:{0} Error:{1} errorMsg:{2} Failed to create json string, ex={3}",
                                impressionId, errorCode, errorMsg, e));
                    } catch (Throwable throwable) {
                        Log.e(TAG, "Failed to send Unity message onCompleteActivityFailure due to "
                                        + throwable.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Returns a serialized string of impressionId and the IncentivizedReward object.
     * IncentivizedReward string can be deserialized into IncentivizedReward object.
     *
     * @param impressionId - incentivized credit impressionId
     * @param incentivizedReward - An incentivized reward object
     * @return A serialized string of impressionId and IncentivizedReward
     * @throws JSONException
     */
    private static String serializeUnityRewardMsg(String impressionId, IncentivizedReward incentivizedReward) throws JSONException {
        // Produces {"impressionId": ..., "reward": ...} where the reward part is the reward's own
        // toJson form.
        JSONObject data = new JSONObject();
        data.put("impressionId", impressionId);
        data.put("reward", incentivizedReward.toJson());
        return data.toString();
    }

    /**
     * Returns a serialized string of impressionId, error code and error message associated with IncentivizedCredit Validation.
     *
     * @param impressionId - incentivized credit impressionId
     * @param errorCode - An incentivized credit error code
     * @param errorMsg - An incentivized credit error message
     * @return A serialized string of impressionId , error code and error message associated with IncentivizedCredit Validation
     * @throws JSONException
     */
    private static String serializeUnityRewardErrorMsg(String impressionId, String errorCode, String errorMsg) throws JSONException {
        // Produces {"impressionId": ..., "errorCode": ..., "errorMsg": ...}; a null code or
        // message leaves its key out, as JSONObject.put removes keys given null.
        JSONObject data = new JSONObject();
        data.put("impressionId", impressionId);
        data.put("errorCode", errorCode);
        data.put("errorMsg", errorMsg);
        return data.toString();
    }

    /**
     * Returns a serialized string of IncentivizedCredit object.
     * IncentivizedCredit string can be deserialized into IncentivizedCredit object.
     *
     * @param credit - incentivized credit
     * @return A serialized string of IncentivizedCredit
     * @throws JSONException
     */
    public static String serializeUnityCredit(IncentivizedCredit credit) throws JSONException {
        // Copies seven credit fields into one flat JSON object; any field whose getter returns
        // null is left out, since JSONObject.put drops null values.
        JSONObject data = new JSONObject();
        data.put("impressionId", credit.getImpressionId());
        data.put("slotName", credit.getAdSlotName());
        data.put("surfaceName", credit.getSurfaceName());
        data.put("providerPayloadSignature", credit.getProviderPayloadSignature());
        data.put("providerPayload", credit.getProviderPayload());
        data.put("rewardClaim", credit.getRewardClaim());
        data.put("rewardClaimSignature", credit.getRewardClaimSignature());
        return data.toString();
    }


    /**
     * Save IncentivizedCredit into creditMap
     *
     * @param impressionId - impressionId associated with the incentivized credit
     * @param credit - incentivized credit
     */
    public static void saveCredit(final String impressionId, final IncentivizedCredit credit) {
        // An empty id only logs; otherwise any earlier credit under the same id is replaced, and
        // the credit must be non-null because ConcurrentHashMap rejects null values.
        if (TextUtils.isEmpty(impressionId)) {
            Log.i(TAG, "saveCredit(), impressionId is null");
        } else {
            sCreditMap.put(impressionId, credit);
        }
    }

    /**
     * Notify Credit Processed Status to BackEnd
     *
     * @param impressionId - impressionId associated with the incentivized credit
     */
    public static void notifyCreditProcessed(final String impressionId) {
        if (TextUtils.isEmpty(impressionId)) {
            Log.i(TAG, "notifyCreditProcessed(), impressionId is empty");
        } else {
            // Notifies and removes only when a credit is stored, so a second call with the same id
            // does nothing.
            IncentivizedCredit incentivizedCredit = sCreditMap.get(impressionId);
            if (incentivizedCredit != null) {
                MeldelixAdsManager.onProcessedCredit(incentivizedCredit);
                sCreditMap.remove(impressionId);
            }
        }
    }

    /**
     * Hides the banner ad and notifies it that it is no longer shown.
     */
    public static void hide(final BannerView bannerView) {
        if (bannerView == null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "hide Banner Ad");

                // The banner is told it is hidden before its row is set to GONE, which also frees
                // the row's layout space; showBannerAd later rebuilds the row and makes it
                // visible.
                bannerView.onViewHidden();

                RelativeLayout layout = getBannerParent(bannerView);
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
            }
        };

        runTask(sSharedHelper, task, BANNER_WAIT_TIMEOUT);
    }

    public static void hideDAPIcon(final DAPView dapView) {
        if (dapView == null) {
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                AdLog.d(TAG, "hideDAPIcon");
                // Same order as hide: notify the view first, then collapse its row.
                dapView.onViewHidden();
                RelativeLayout layout = getBannerParent(dapView);
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
            }
        };

        runTask(sSharedHelper, task, DAP_WAIT_TIMEOUT);
    }

    public static Activity getSharedHelper() {
        // Null until start's UI-thread task has run.
        return sSharedHelper;
    }

    public static String getAdCreativeType(InterstitialAd interstitialAd){
      if (interstitialAd != null) {
          return interstitialAd.getAdCreativeType();
      }
        return null;
    }

    public static int getNativeScreenWidth(Context context) {
        // The width is that of the activity's content view in pixels; View.getWidth is 0 before
        // the first layout pass.
        return ((Activity)context).findViewById(android.R.id.content).getWidth();
    }

    public static int getNativeScreenHeight(Context context) {
        return ((Activity)context).findViewById(android.R.id.content).getHeight();
    }

    public static String getOfferImageURL(InterstitialAd interstitialAd) {
        if (interstitialAd != null) {
            return interstitialAd.offerImageUrl();
        }
        return null;
    }

    public static String getOfferImageURL(RewardedAd rewardedAd) {
        if (rewardedAd != null) {
            return rewardedAd.offerImageUrl();
        }
        return null;
    }

    public static String getPlayerId(Context context) {
        return AuthManager.getPlayerId(context);
    }

    public static boolean isAdaptiveBannersEnabled() {
        // True only when the active mediator is the one checked here and its super banner flag is
        // on.
        return MeldelixAdsManager.getInstance().getMediatorType() == MediatorType.APPLOVIN
                && MeldelixAdsManager.isMaxSuperBannerEnabled();
    }

    public static void sendNativeAdMessageInBackground(String gameObject,
                                                       String method,
                                                       int adObjectHashCode,
                                                       String surfaceName,
                                                       String impressionId,
                                                       String adCreativeType,
                                                       LoadedAdDetails loadedAdDetails,
                                                       String stage)
    {
        // Convenience overload that passes null for isRewardedAd.
        sendNativeAdMessageInBackground(gameObject,
                                        method,
                                        adObjectHashCode,
                                        surfaceName,
                                        impressionId,
                                        adCreativeType,
                                        loadedAdDetails,
                                        stage,
                                        null);
    }

    public static void sendNativeAdMessageInBackground(String gameObject,
                                                       String method,
                                                       int adObjectHashCode,
                                                       String surfaceName,
                                                       String impressionId,
                                                       String adCreativeType,
                                                       LoadedAdDetails loadedAdDetails,
                                                       String stage,
                                                       Boolean isRewardedAd)
    {
        // Convenience overload that passes null lifecycle details.
        sendNativeAdMessageInBackground(gameObject,
                                        method,
                                        adObjectHashCode,
                                        surfaceName,
                                        impressionId,
                                        adCreativeType,
                                        loadedAdDetails,
                                        stage,
                                        isRewardedAd,
                                        null);
    }

    public static void sendNativeAdMessageInBackground(String gameObject,
                                                       String method,
                                                       int adObjectHashCode,
                                                       String surfaceName,
                                                       String impressionId,
                                                       String adCreativeType,
                                                       LoadedAdDetails loadedAdDetails,
                                                       String stage,
                                                       Boolean isRewardedAd,
                                                       AdLifeCycleCallbackDetails adLifeCycleCallbackDetails)
    {
        // Packs the fields into a map, serializes it with the SDK's JSON helper and queues the
        // Unity message; any Throwable is logged and Unity receives no message.
        try {
            Map<String, Object> data = new HashMap<>();
            // The hash code is sent as a string, not a number.
            data.put("objectHashCode", String.valueOf(adObjectHashCode));
            data.put("surfaceName", surfaceName);
            data.put("impressionId", impressionId);
            data.put("adCreativeType", adCreativeType);
            data.put("loadedAdDetails", loadedAdDetails);
            data.put("stage", stage);
            data.put("isRewardedAd", isRewardedAd);
            data.put("adLifeCycleCallbackDetails", adLifeCycleCallbackDetails);

            String serializedString = ZMobileAdUtils.serializeToJson(data);
            sendMessageInBackground(gameObject, method, serializedString);
        } catch (Throwable throwable) {
            Log.e(TAG, "Error in parsing in sendNativeAdMessageInBackground", throwable);
        }
    }

    public static void sendNativeZigAdMessageInBackground(String gameObject,
                                                          String method,
                                                          int adObjectHashCode,
                                                          ZIGAdDetails ZigAdDetails)
    {

        // Same serialize-and-queue path with only the hash code and the in-game ad details.
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("objectHashCode", String.valueOf(adObjectHashCode));
            data.put("zigAdDetails", ZigAdDetails);

            String serializedString = ZMobileAdUtils.serializeToJson(data);
            sendMessageInBackground(gameObject, method, serializedString);
        }
        catch (Throwable throwable) {
            Log.w(TAG, "Error in parsing sendNativeZigAdMessageInBackground", throwable);
        }
    }

    /**
     * Returns the mediator, initialization duration, networks, EOS assignments and ad quality state
     * as a JSON string.
     */
    public static String getAdsNetworkInfo() {
        // Builds the ad transparency screen data: mediator, initialization duration and networks
        // only when the network info exists, while EosAssignments and AqEnabled are always
        // attempted; a JSONException still returns whatever was put before it.
        JSONObject adTransparencyScreenData = new JSONObject();

        AdsNetworkInfo adsNetworkInfo = MeldelixAdsManager.getAdsNetworkInfo();

        try {
            if (adsNetworkInfo != null) {
                String MEDIATOR = "Mediator";
                String mediator = adsNetworkInfo.getMediator();
                if (mediator != null) {
                    adTransparencyScreenData.put(MEDIATOR, mediator);
                }

                String INITIALIZATION_DURATION = "InitializationDuration";
                String initializationDuration = adsNetworkInfo.getInitializationDuration();
                if (initializationDuration != null) {
                    adTransparencyScreenData.put(INITIALIZATION_DURATION, initializationDuration);
                }

                String NETWORKS = "Networks";
                Map<String, String> networks = adsNetworkInfo.getNetworks();
                if (networks != null) {
                    StringBuilder sb = new StringBuilder();
                    // Flattens the map into "key:value;" pairs in map iteration order. Example:
                    // {x: 1.0, y: 2.0} can give "x:1.0;y:2.0;".
                    for(Map.Entry<String, String> entry : networks.entrySet()) {
                        sb.append(entry.getKey()).append(COLON).append(entry.getValue()).append(SEMICOLON);
                    }
                    adTransparencyScreenData.put(NETWORKS, sb.toString());
                }
            }

            String EOS_ASSIGNMENTS = "EosAssignments";
            String eosAssignments = MeldelixAdsManager.getEOSAssignments();
            if (eosAssignments != null) {
                adTransparencyScreenData.put(EOS_ASSIGNMENTS, eosAssignments);
            }

            String AQ_ENABLED = "AqEnabled";
            adTransparencyScreenData.put(AQ_ENABLED, MeldelixAdsManager.getAdQualityEnabled());
        } catch (JSONException exception) {
            Log.w(TAG, "Failure creating JSON for AdsNetworkInfo", exception);
        }
        return adTransparencyScreenData.toString();
    }

    public static void sendMessageInBackground(String gameObject,
                                               String method,
                                               String serializedString) {
        // Queued on the shared pool, so the call returns before Unity receives the message.
        threadPoolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                UnityPlayer.UnitySendMessage(gameObject, method, serializedString);
            }
        });
    }

    /**
     * Retrieve the user's privacy policy details from MeldelixAdsManager in JSON format,
     * with ccpaConsent, gdprConsent, isSubjectToGDPR, and timestamp.
     *
     * @return Privacy policy in JSON format.
     */
    public static String getPrivacyPolicy() {
        // Builds four keys from the current privacy policy; a JSONException is logged and the
        // object built so far is returned.
        JSONObject privacyConsentData = new JSONObject();

        MeldelixPrivacyPolicy privacyPolicy = MeldelixAdsManager.getPrivacyPolicy();
        try {

            String GDPR_CONSENT =  "gdprConsent";
            privacyConsentData.put(GDPR_CONSENT, privacyPolicy.isPlayerGDPRConsent());

            String CCPA_CONSENT =  "ccpaConsent";
            privacyConsentData.put(CCPA_CONSENT, privacyPolicy.isPlayerCCPAConsent());

            String IS_SUBJECT_TO_GDPR =  "isSubjectToGDPR";
            privacyConsentData.put(IS_SUBJECT_TO_GDPR, privacyPolicy.isSubjectToGDPR());

            String TIMESTAMP =  "timestamp";
            privacyConsentData.put(TIMESTAMP, privacyPolicy.getGDPRTimestamp());

        }
        catch (JSONException exception) {
            Log.w(TAG, "Failure creating JSON for PrivacyConsent", exception);
        }
        return privacyConsentData.toString();
    }

    /**
     * Returns the player's anonymous ZID.
     */
    public static String getAnonymousZid() {
        return AuthManager.getAnonymousZid();
    }

    /**
     * Retrieves the AuthSession.
     */
    public static void retrieveAuthSession(boolean silent) {
        MeldelixAdsManager.retrieveAuthSession(silent);
    }

    /**
     * @return boolean of whether or not the SDK has been called with setGDPRConsent(false) for all available mediations
     */
    public static boolean hasCalledSetUserConsentFalse() {
        // Returns false when there is no mediator context to ask.
        if (MeldelixAdsManager.getMediatorContext() != null) {
            return MeldelixAdsManager.getMediatorContext().hasCalledSetUserConsentFalse();
        }
        return false;
    }

    public static void setDefaultMediator(String mediatorName) {
        // An unknown name gives no mediator type, and the default is left unchanged.
        MediatorType mediatorType = MediatorType.findByStringValue(mediatorName);
        if (mediatorType != null)
            MeldelixAdsManager.setDefaultMediator(mediatorType);
    }

    public static void setEnvironment(String environment) {
        // Any value other than STAGING, including PRODUCTION, selects the production plugin name.
        switch (environment) {
            case STAGING:
                AdEngineMethodCall.setPluginName("adEngine-staging");
                break;
            case PRODUCTION:
            default:
                AdEngineMethodCall.setPluginName("adEngine");
        }
    }

    public static ZadeAppLoadId.ValidationResult setZadeAppLoadId(long appLoadId) {
        // The validation result from the ads manager is passed back to the caller unchanged.
        return MeldelixAdsManager.setAppLoadId(appLoadId);
    }

    public static void updateAdConfiguration(String adConfiguration) {
        // A null string is ignored; unparsable JSON is logged and the configuration is left as it
        // was.
        if (adConfiguration != null) {
            try {
                MeldelixAdsManager.updateAdConfiguration(new JSONObject(adConfiguration));
            } catch (JSONException ex) {
                Log.w(TAG, String.format("Unable to parse initConfig %s %s", adConfiguration, ex));
            }
        }
    }

    public static void didPrompt(RewardedAd rewardedAd) {
        // The prompt and surface overloads without progress pass null for the video progress
        // percent.
        didPrompt(rewardedAd, null);
    }

    public static void didPrompt(RewardedAd rewardedAd, String videoProgressPercent) {
        if (rewardedAd != null) {
            rewardedAd.didPrompt(videoProgressPercent);
        }
    }

    public static void didSurface(RewardedAd rewardedAd) {
        didSurface(rewardedAd, null);
    }

    public static void didSurface(RewardedAd rewardedAd, String videoProgressPercent) {
        if (rewardedAd != null) {
            rewardedAd.didSurface(videoProgressPercent);
        }
    }

    public static void didSurfaceClick(RewardedAd rewardedAd) {
        didSurfaceClick(rewardedAd, null);
    }

    public static void didSurfaceClick(RewardedAd rewardedAd, String videoProgressPercent) {
        if (rewardedAd != null) {
            rewardedAd.didSurfaceClick(videoProgressPercent);
        }
    }

    public static void didPromptAccept(RewardedAd rewardedAd) {
        didPromptAccept(rewardedAd, null);
    }

    public static void didPromptAccept(RewardedAd rewardedAd, String videoProgressPercent) {
        if (rewardedAd != null) {
            rewardedAd.didPromptAccept(videoProgressPercent);
        }
    }

    public static void didNotOfferAd(RewardedAd rewardedAd) {
        if (rewardedAd != null) {
            // Null rewarded ads are ignored here as in every other rewarded pass-through.
            rewardedAd.didNotOfferAd();
        }
    }

}
