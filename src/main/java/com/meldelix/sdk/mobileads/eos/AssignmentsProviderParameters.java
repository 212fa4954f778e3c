/*
 * Mutable holder for the inputs of an assignment fetch: auth provider, app and player ids, a
 * numeric client id, two attribute maps, the experiment names and the listener that receives the
 * result. Each setter stores the reference it is given and each getter returns that same
 * reference, so the maps and list stay shared with whoever passed them in. Fields that are never
 * set stay null.
 */
package com.meldelix.sdk.mobileads.eos;

import com.meldelix.sdk.mobileads.auth.AuthProvider;

import java.util.List;
import java.util.Map;

public final class AssignmentsProviderParameters {
    private AuthProvider mAuthProvider;
    private String mAppId;
    private String mPlayerId;
    /**
     * Stays 0 unless setClientId is called, because an int field cannot be null.
     */
    private int mClientId;

    private Map<String, String> mGameAttributes;

    private Map<String, Object> mZadeAttributes;

    private List<String> mExperiments;

    private FetchAssignmentsListener mListener;

    public void setAuthProvider(AuthProvider authProvider) {
        mAuthProvider = authProvider;
    }

    public AuthProvider getAuthProvider() {
        return mAuthProvider;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setPlayerId(String playerId) {
        mPlayerId = playerId;
    }

    public String getPlayerId() {
        return mPlayerId;
    }

    public void setClientId(int clientId) {
        mClientId = clientId;
    }

    public int getClientId() {
        return mClientId;
    }


    public void setGameAttributes(Map<String, String> gameAttributes) {
        mGameAttributes = gameAttributes;
    }

    public Map<String, String> getGameAttributes() {
        return mGameAttributes;
    }

    public void setZadeAttributes(Map<String, Object> zadeAttributes) {
        mZadeAttributes = zadeAttributes;
    }

    public Map<String, Object> getZadeAttributes() {
        return mZadeAttributes;
    }

    public void setExperiments(List<String> experiments) {
        mExperiments = experiments;
    }

    public List<String> getExperiments() {
        return mExperiments;
    }

    public void setListener(FetchAssignmentsListener listener) {
        mListener = listener;
    }

    public FetchAssignmentsListener getListener() {
        return mListener;
    }
}
