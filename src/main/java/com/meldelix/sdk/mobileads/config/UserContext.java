/*
 * Gathers user identifiers and client flags as named targeting key/value pairs in one
 * AdTargetingParameters instance, which callers read through getActiveParameters. Each setter
 * follows the same pattern: a present value is added under its key, and null (or empty, for the
 * player id and auth info) removes that key. The player id and auth info are also kept as fields
 * and posted to LiveData observers. The player id is further forwarded to the active mediator and,
 * once ad quality has started successfully, to the ad quality adapter.
 */
package com.meldelix.sdk.mobileads.config;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;

import com.meldelix.sdk.mobileads.AdTargetingParameters;
import com.meldelix.sdk.mobileads.AdTargetingValue;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adquality.AdQualityAdapter;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.List;

public class UserContext {
    private static final String mLOG_TAG = UserContext.class.getSimpleName();

    /**
     * Dotted key names for the targeting entries. Each setter below writes or removes exactly one
     * of these keys.
     */
    interface TargetingParameters {
        String PlayerId = "alternateUserId.playerId";
        String AppNetworkUserId = "alternateUserId.appNetworkUserId";
        String FacebookId = "alternateUserId.facebookId";
        String FacebookToken = "alternateUserToken.facebookToken";
        String GwfId = "alternateUserId.gwfId";
        String GwfToken = "alternateUserToken.gwfToken";
        String ZLiveId = "alternateUserId.zLiveId";
        String ZLiveToken = "alternateUserToken.zliveToken";
        String TargetingRewardEnabled = "appClient.rewardEnabled";
        String TargetingOptionalFeatures = "appClient.optionalFeatures";
        String UserAuthInfo = "user.authInfo";
    }

    private final AdTargetingParameters mActiveParams = new AdTargetingParameters();
    private String mAlternatePlayerId;
    /**
     * Observers watch these for changes. Values arrive through postValue, so delivery happens
     * later on the main thread, not inside the setter.
     */
    private final MutableLiveData<String> mLivePlayerId = new MutableLiveData<String>();
    private UserAuthInfo mUserAuthInfo;
    private final MutableLiveData<UserAuthInfo> mLiveUserAuthInfo = new MutableLiveData<UserAuthInfo>();

    public UserContext() {}

    /**
     * Because postValue is used, several posts made before the main thread runs can collapse, and
     * observers then see only the last value.
     */
    private void notifyObservers(UserAuthInfo userAuthInfo) {
        MutableLiveData<UserAuthInfo> uai = mLiveUserAuthInfo;
        if (uai != null) {
            uai.postValue(userAuthInfo);
        }
    }

    private void notifyObservers(String playerId) {
        MutableLiveData<String> playerIdLiveData = mLivePlayerId;
        if (playerIdLiveData != null) {
            playerIdLiveData.postValue(playerId);
        }
    }

    /**
     * All four conditions must hold. For example, if ads have started but the adapter's init
     * status is anything other than SUCCESS, a player id change is not passed to the adapter.
     */
    private boolean shouldUpdateAdQualityUserId() {
        // Update Ad Quality with the new player id iff Ads/AQ are enabled and started.
        return (MeldelixAdsManager.wasStarted() &&
                MeldelixAdsManager.getAdQualityEnabled() &&
                MeldelixAdsManager.getAdQualityAdapter() != null &&
                MeldelixAdsManager.getAdQualityAdapter().getAqInitStatus() == AdQualityAdapter.AqInitStatus.SUCCESS);
    }

    public void addCustomTargetingParameter(String targetingKey, AdTargetingValue targetingValue) {
        AdLog.d(mLOG_TAG, "addCustomTargetingParameter called with key: " + targetingKey + "and value: " + targetingValue);
        mActiveParams.add(targetingKey, targetingValue);
    }

    public AdTargetingParameters getActiveParameters() {
        return mActiveParams;
    }

    public String getAlternatePlayerId() {
        return mAlternatePlayerId;
    }

    public MutableLiveData<String> getOnChangedPlayerId() {
        return mLivePlayerId;
    }

    public MutableLiveData<UserAuthInfo> getOnChangedUserAuthInfo() {
        return mLiveUserAuthInfo;
    }

    public UserAuthInfo getUserAuthInfo() {
        return mUserAuthInfo;
    }

    /**
     * Clears every targeting entry, including those written by the id setters, but leaves
     * mAlternatePlayerId and mUserAuthInfo untouched, so their getters can still return values
     * afterwards.
     */
    public void removeAllCustomTargetingParameters() {
        mActiveParams.removeAll();
    }

    public void removeCustomTargetingParameter(String targetingKey) {
        AdLog.d(mLOG_TAG, "removeCustomTargetingParameter called with key: " + targetingKey);
        mActiveParams.remove(targetingKey);
    }

    /**
     * Only null removes the entry; an empty string is still added here, whereas setPlayerId treats
     * an empty string as absent.
     */
    public void setAppNetworkUserId(String appNetworkUserId) {
        AdLog.d(mLOG_TAG, "setAppNetworkUserId called with appNetworkUserId: " + appNetworkUserId);
        if (appNetworkUserId != null) {
            addCustomTargetingParameter(TargetingParameters.AppNetworkUserId, new AdTargetingValue(appNetworkUserId));
        } else {
            removeCustomTargetingParameter(TargetingParameters.AppNetworkUserId);
        }
    }

    public void setFacebookId(String facebookId) {
        AdLog.d(mLOG_TAG, "setFacebookId called with facebookId: " + facebookId);
        if (facebookId != null) {
            addCustomTargetingParameter(TargetingParameters.FacebookId, new AdTargetingValue(facebookId));
        } else {
            removeCustomTargetingParameter(TargetingParameters.FacebookId);
        }
    }

    public void setFacebookToken(String facebookToken) {
        // Token values are logged only as "[redacted]" or null, never in full.
        AdLog.d(mLOG_TAG, "setFacebookToken called with facebookToken: " + (facebookToken != null ? "[redacted]" : null));
        if (facebookToken != null) {
            addCustomTargetingParameter(TargetingParameters.FacebookToken, new AdTargetingValue(facebookToken));
        } else {
            removeCustomTargetingParameter(TargetingParameters.FacebookToken);
        }
    }

    public void setGwfId(String gwfId) {
        AdLog.d(mLOG_TAG, "setGwfId called with gwfId: " + gwfId);
        if (gwfId != null) {
            addCustomTargetingParameter(TargetingParameters.GwfId, new AdTargetingValue(gwfId));
        } else {
            removeCustomTargetingParameter(TargetingParameters.GwfId);
        }
    }

    public void setGwfToken(String gwfToken) {
        AdLog.d(mLOG_TAG, "setGWFToken called with gwfToken: " + (gwfToken != null ? "[redacted]" : null));
        if (gwfToken != null) {
            addCustomTargetingParameter(TargetingParameters.GwfToken, new AdTargetingValue(gwfToken));
        } else {
            removeCustomTargetingParameter(TargetingParameters.GwfToken);
        }
    }

    /**
     * The whole list is wrapped as one targeting value. An empty list is still added, and only
     * null removes the key.
     */
    public void setOptionalFeatures(List<String> optionalFeatures) {
        AdLog.d(mLOG_TAG, "setOptionalFeatures called with optionalFeatures: " + optionalFeatures);
        if (optionalFeatures != null) {
            addCustomTargetingParameter(TargetingParameters.TargetingOptionalFeatures, new AdTargetingValue(optionalFeatures));
        } else {
            removeCustomTargetingParameter(TargetingParameters.TargetingOptionalFeatures);
        }
    }

    /**
     * Sets the Player Id for both Ad Mediation SDKs and MeldelixAdsSDK.
     *
     * @param playerId - the player id to set
     */
    public void setPlayerId(String playerId) {
        AdLog.d(mLOG_TAG, "setPlayerId called with playerId: " + playerId);
        // Null and "" both clear the field and the key. On that path the mediator is not called,
        // so it keeps whatever id it was last given.
        if (!TextUtils.isEmpty(playerId)) {
            mAlternatePlayerId = playerId;
            addCustomTargetingParameter(TargetingParameters.PlayerId, new AdTargetingValue(playerId));
            //  Also update Mediators
            if (MeldelixAdsManager.getInstance() != null && MeldelixAdsManager.getInstance().getMediator() != null) {
                MeldelixAdsManager.getInstance().getMediator().setPlayerIdentifier(playerId);
            }
        } else {
            mAlternatePlayerId = null;
            removeCustomTargetingParameter(TargetingParameters.PlayerId);
        }

        // Runs for set and cleared ids alike, so the adapter can receive null or an empty string.
        if (shouldUpdateAdQualityUserId()){
            MeldelixAdsManager.getAdQualityAdapter().changeUserId(playerId);
        }

        // Observers get the raw argument. For example, setPlayerId("") posts "" while
        // getAlternatePlayerId returns null.
        notifyObservers(playerId);
    }

    public void setRewardEnabled(boolean targetingRewardEnabled) {
        AdLog.d(mLOG_TAG, "setTargetingRewardEnabled called with targetingRewardEnabled: " + targetingRewardEnabled);
        // False removes the key rather than storing false, so the key exists only while rewards
        // are enabled.
        if (targetingRewardEnabled) {
            addCustomTargetingParameter(TargetingParameters.TargetingRewardEnabled, new AdTargetingValue(targetingRewardEnabled));
        } else {
            removeCustomTargetingParameter(TargetingParameters.TargetingRewardEnabled);
        }
    }

    public void setUserAuthInfo(String snId, String snZid, String snAuthToken) {
        AdLog.d(mLOG_TAG, "setUserAuthInfo called with snId: " + snId + ", snZid: " + snZid + ", snAuthToken: " + (snAuthToken != null ? "[redacted]" : null));
        // All three parts must be non-empty. For example, ("fb", "123", "tok") is stored as the
        // targeting string "fb:123:tok" and as a UserAuthInfo object. If any part is null or
        // empty, both are cleared.
        if (!TextUtils.isEmpty(snId) && !TextUtils.isEmpty(snZid) && !TextUtils.isEmpty(snAuthToken)) {
            StringBuilder userAuthInfoStr = new StringBuilder();
            userAuthInfoStr.append(snId).append(":").append(snZid).append(":").append(snAuthToken);
            addCustomTargetingParameter(TargetingParameters.UserAuthInfo, new AdTargetingValue(userAuthInfoStr.toString()));
            mUserAuthInfo = new UserAuthInfo(snId, snZid, snAuthToken);
        } else {
            mUserAuthInfo = null;
            removeCustomTargetingParameter(TargetingParameters.UserAuthInfo);
        }
        // Observers are notified on every call, including with null when the info was cleared.
        notifyObservers(mUserAuthInfo);
    }

    public void setZLiveId(String zLiveId) {
        AdLog.d(mLOG_TAG, "setZLiveId called with zLiveId: " + zLiveId);
        if (zLiveId != null) {
            addCustomTargetingParameter(TargetingParameters.ZLiveId, new AdTargetingValue(zLiveId));
        } else {
            removeCustomTargetingParameter(TargetingParameters.ZLiveId);
        }
    }

    public void setZLiveToken(String zLiveToken) {
        AdLog.d(mLOG_TAG, "setZLiveToken called with zLiveToken: " + (zLiveToken != null ? "[redacted]" : null));
        if (zLiveToken != null) {
            addCustomTargetingParameter(TargetingParameters.ZLiveToken, new AdTargetingValue(zLiveToken));
        } else {
            removeCustomTargetingParameter(TargetingParameters.ZLiveToken);
        }
    }
}
