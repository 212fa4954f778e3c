/*
 * Declares, as interface fields that Java makes implicitly public, static and final, the string
 * names of callbacks and the string keys of JSON messages. They are grouped by session,
 * full-screen, banner, interstitial, rewarded, prestitial, DAP, custom content, auth session, ZIG
 * and mediator events. The interface has no methods, so code uses it only by naming these fields
 * or by implementing it. Each value is a compile-time constant, so the literal is copied into
 * every class that reads it, and a changed value needs those classes rebuilt too.
 */
package com.meldelix.sdk.mobileads.unity;

public interface UnityNativeInterface {
    // SDK Session management
    String
            METHOD_ON_SESSION_START_SUCCESS =
            "OnSessionStartSuccess";
    String
            METHOD_ON_SESSION_START_FAILURE =
            "OnSessionStartFailure";

    // Ads Lifecycle
    String METHOD_ON_FULLSCREEN_AD_LOADED = "OnFullScreenAdLoaded";
    String METHOD_ON_FULLSCREEN_AD_FAILED_TO_LOAD = "OnFullScreenAdFailedToLoad";
    String METHOD_ON_FULLSCREEN_AD_DISPLAYED = "OnFullScreenAdDisplayed";
    String METHOD_ON_FULLSCREEN_AD_DISMISSED = "OnFullScreenAdDismissed";
    String METHOD_ON_FULLSCREEN_AD_CLICKED = "OnFullScreenAdClicked";
    String METHOD_ON_FULLSCREEN_AD_FAILED_TO_DISPLAY = "OnFullScreenAdFailedToDisplay";
    /**
     * Keys for a reward message; the impressionId value is the same literal as the credit and
     * native-ad impression keys, so all three name one JSON field.
     */
    String UNITY_REWARD_MSG_REWARD_KEY = "reward";
    String UNITY_REWARD_MSG_IMPRESSIONID_KEY = "impressionId";

    String METHOD_ON_INVALID_TOKEN = "OnInvalidToken";

    // Ads Validation

    String UNITY_REWARD_ERROR_MSG_ERROR_CODE_KEY = "errorCode";
    /**
     * Paired with errorCode above as the two keys of an error message; both are field names, not
     * callback names.
     */
    String UNITY_REWARD_ERROR_MSG_ERROR_MSG_KEY = "errorMsg";
    String UNITY_CREDIT_PROVIDER_PAYLOAD_KEY = "providerPayload";
    /**
     * The PAULOAD spelling is in the name only; the value is the camelCase key for the signature
     * of providerPayload.
     */
    String UNITY_CREDIT_PROVIDER_PAULOAD_SIGNATURE_KEY = "providerPayloadSignature";
    /**
     * The reward claim and its signature form a second key pair that mirrors the provider payload
     * pair above.
     */
    String UNITY_CREDIT_REWARD_CLAIM_KEY = "rewardClaim";
    String UNITY_CREDIT_REWARD_CLAIM_SIGNATURE_KEY = "rewardClaimSignature";
    String METHOD_ON_CREDIT_AVAILABLE = "OnCreditAvailable";

    String METHOD_ON_VALIDATION_SUCCESS = "OnValidationSuccess";
    String METHOD_ON_VALIDATION_FAILURE = "OnValidationFailure";

    /**
     * surfaceName and impressionId repeat the literals of the native-ad JSON keys below, so
     * renaming one set without the others makes them name different fields.
     */
    String UNITY_CREDIT_SLOT_NAME_KEY = "slotName";
    String UNITY_CREDIT_IMPRESSION_ID_KEY = "impressionId";
    String UNITY_CREDIT_SURFACE_NAME_KEY = "surfaceName";

    // Tracking
    String
            METHOD_MAKE_TRACK_CALL = "OnMakeTrackCall";
    // Impressions
    String
            METHOD_DID_TRACK_IMPRESSION = "OnDidTrackImpression";
    /**
     * This value differs from OnDidTrackImpression only by the Data suffix, so the two are
     * separate names.
     */
    String METHOD_DID_TRACK_IMPRESSION_DATA = "OnDidTrackImpressionData";
    String METHOD_ON_FAILED_HANDLE_CLICK = "OnFailedHandleClick";
    String
            METHOD_ON_HANDLED_CLICK = "OnHandledClick";

    // DAPs
    String METHOD_ON_DAP_ICON_LOADED = "OnDapIconLoaded";
    /**
     * The value spells DAP in capitals while the loaded name above spells Dap; each literal must
     * stay character for character, since changing case changes the string.
     */
    String METHOD_ON_DAP_ICON_DISMISSED = "OnDAPIconDismissed";
    String METHOD_ON_DAP_ICON_CLICKED = "OnDAPIconClicked";
    String METHOD_ON_DAP_ICON_DISPLAYED = "OnDAPIconDisplayed";
    String METHOD_ON_DAP_ICON_FAILED_TO_DISPLAY = "OnDAPIconFailedToDisplay";
    String METHOD_ON_DAP_ICON_FAILED_MEMORY_THRESHOLD = "OnDAPFailedMemoryThreshold";

    //BANNER

    String METHOD_ON_BANNER_AD_LOADED = "OnBannerAdLoaded";
    String METHOD_ON_BANNER_AD_EXPANDED = "OnBannerAdExpanded";
    String METHOD_ON_BANNER_AD_COLLAPSED = "OnBannerAdCollapsed";
    String METHOD_ON_BANNER_AD_CLICKED = "OnBannerAdClicked";
    String METHOD_ON_BANNER_AD_DISPLAYED = "OnBannerAdDisplayed";
    String METHOD_ON_BANNER_AD_FAILED_TO_DISPLAY = "OnBannerAdFailedToDisplay";
    String METHOD_ON_BANNER_AD_FAILED_MEMORY_THRESHOLD = "OnBannerAdFailedToDisplay";

    // Interstitials
    String METHOD_ON_INTERSTITIAL_AD_LOADED_INTERNAL = "OnInterstitialAdLoadedInternal";
    String METHOD_ON_INTERSTITIAL_AD_LOADED = "OnInterstitialAdLoaded";
    String METHOD_ON_INTERSTITIAL_AD_FAILED_TO_LOAD = "OnInterstitialAdFailedToLoad";
    String METHOD_ON_INTERSTITIAL_AD_DISPLAYED = "OnInterstitialAdDisplayed";
    String METHOD_ON_INTERSTITIAL_AD_DISMISSED = "OnInterstitialAdDismissed";
    String METHOD_ON_INTERSTITIAL_AD_CLICKED = "OnInterstitialAdClicked";
    String METHOD_ON_INTERSTITIAL_AD_FAILED_TO_DISPLAY = "OnInterstitialAdFailedToDisplay";
    String
            METHOD_ON_INTERSTITIAL_AD_FAILED_MEMORY_THRESHOLD =
            "OnInterstitialAdFailedMemoryThreshold";
    String METHOD_ON_INTERSTITIAL_AD_SKIPPED = "OnInterstitialAdSkipped";

    // Rewarded Video Ads
    String METHOD_ON_REWARDED_AD_LOADED_INTERNAL = "OnRewardedAdLoadedInternal";
    String METHOD_ON_REWARDED_AD_LOADED = "OnRewardedAdLoaded";
    String METHOD_ON_REWARDED_AD_FAILED_TO_LOAD = "OnRewardedAdFailedToLoad";
    String
            METHOD_ON_REWARDED_AD_DISPLAYED = "OnRewardedAdDisplayed";
    String METHOD_ON_REWARDED_AD_DISMISSED = "OnRewardedAdDismissed";
    String
            METHOD_ON_REWARDED_AD_CLICKED = "OnRewardedAdClicked";
    String
            METHOD_ON_REWARDED_AD_FAILED_TO_DISPLAY = "OnRewardedAdFailedToDisplay";
    String
            METHOD_ON_REWARDED_AD_FAILED_MEMORY_THRESHOLD = "OnRewardedAdFailedMemoryThreshold";
    /**
     * Among the ad formats here, only rewarded ads declare an expired event.
     */
    String
            METHOD_ON_REWARDED_AD_EXPIRED =
            "OnRewardedAdExpired";

    // OnScreen Prestitial
    String METHOD_ON_PRESTITIAL_AD_LOADED = "OnPrestitialAdLoaded";
    String METHOD_ON_PRESTITIAL_AD_FAILED_TO_LOAD = "OnPrestitialAdFailedToLoad";
    String METHOD_ON_PRESTITIAL_AD_DISPLAYED = "OnPrestitialAdDisplayed";
    String METHOD_ON_PRESTITIAL_AD_FAILED_TO_DISPLAY = "OnPrestitialAdFailedToDisplay";
    String METHOD_ON_PRESTITIAL_AD_SKIPPED = "OnPrestitialAdSkipped";
    String METHOD_ON_PRESTITIAL_AD_DISMISSED = "OnPrestitialAdDismissed";
    String METHOD_ON_PRESTITIAL_AD_CLICKED = "OnPrestitialAdClicked";
    String METHOD_ON_PRESTITIAL_AD_FAILED_MEMORY_THRESHOLD = "OnPrestitialAdFailedMemoryThreshold";

    // Custom Content
    String METHOD_ON_CUSTOM_CONTENT_LOADED = "OnCustomContentLoaded";
    String METHOD_ON_CUSTOM_CONTENT_FAILED_TO_LOAD = "OnCustomContentFailedToLoad";

    //AuthSession Callbacks
    String METHOD_ON_AUTH_SESSION_FETCH_SUCCESS = "OnAuthSessionFetchSuccess";
    String METHOD_ON_AUTH_SESSION_FETCH_FAILURE = "OnAuthSessionFetchFailure";
    /**
     * Refresh is named separately from the fetch success and failure names above.
     */
    String METHOD_ON_AUTH_SESSION_REFRESHED = "OnAuthSessionRefreshed";

    //HVA/ZIG Callbacks
    String METHOD_ON_ZIG_AD_AVAILABLE = "OnZIGAdAvailable";
    String METHOD_ON_ZIG_AD_FAILED = "OnZIGAdFailed";
    /**
     * This name sits with the ZIG names but carries the high-value wording used by the isHighValue
     * and highValueAdState keys below.
     */
    String METHOD_ON_HIGH_VALUE_REWARDED_AD_UPDATED = "OnHighValueRewardedAdUpdated";

    //Mediator Sdk Callbacks
    String METHOD_ON_MEDIATOR_SDK_INITIALIZATION_FINISHED = "OnMediatorSdkInitializationFinished";

    //JSON
    String UNITY_NATIVE_AD_MSG_SURFACE_NAME_KEY = "surfaceName";
    /**
     * The impression key holds the same literal as the reward and credit impression keys above.
     */
    String UNITY_NATIVE_AD_MSG_IMPRESSION_ID_KEY = "impressionId";
    String UNITY_NATIVE_AD_MSG_OBJECT_HASH_CODE_KEY = "objectHashCode";
    String UNITY_NATIVE_AD_MSG_IS_REWARDED_AD_KEY = "isRewardedAd";
    String UNITY_NATIVE_AD_MSG_IS_HIGH_VALUE_KEY = "isHighValue";
    /**
     * The flags isRewardedAd, isHighValue and didReceiveCredit are named as booleans, while stage
     * and adCreativeType are plain keys.
     */
    String UNITY_NATIVE_AD_MSG_DID_RECEIVE_CREDIT_KEY = "didReceiveCredit";
    String UNITY_NATIVE_AD_MSG_STAGE_KEY = "stage";
    String UNITY_NATIVE_AD_MSG_AD_CREATIVE_TYPE_KEY = "adCreativeType";
    String UNITY_NATIVE_AD_ZIG_DETAILS_KEY = "zigAdDetails";
    String UNITY_NATIVE_AD_MSG_CPM_THRESHOLD_KEY = "cpmThreshold";
    /**
     * The lifecycle-details, loaded-ad-details and HVA-state keys are the last field names in the
     * set; a new message field is added here as another constant.
     */
    String UNITY_NATIVE_AD_LIFE_CYCLE_CALLBACK_DETAILS_KEY = "adLifeCycleCallbackDetails";
    String UNITY_NATIVE_AD_MSG_LOADED_AD_DETAILS_KEY = "loadedAdDetails";
    String UNITY_NATIVE_AD_MSG_HVA_STATE_KEY = "highValueAdState";
}
