/*
 * Holds five independent on/off flags that the game fills through setters and the SDK reads
 * through getters. No flag depends on another, and no setter checks or reacts to the value it
 * stores.
 */
package com.meldelix.sdk.mobileads.config;

/** Options the game sets before start. All are off by default. */
public class ClientConfigOptions {
    private boolean mNetworksTestModeEnabled;
    private boolean mDevelopmentModeEnabled;
    private boolean mStandInAdLoadEnabled;
    private boolean mContinueLoadingEnabled;
    private boolean mGamTracingEnabled;

    public ClientConfigOptions() { }

    public boolean isNetworksTestModeEnabled() {
        return mNetworksTestModeEnabled;
    }

    public void setNetworksTestModeEnabled(boolean enabled) {
        mNetworksTestModeEnabled = enabled;
    }

    public boolean isDevelopmentModeEnabled() {
        return mDevelopmentModeEnabled;
    }

    public void setDevelopmentModeEnabled(boolean enabled) {
        mDevelopmentModeEnabled = enabled;
    }

    public boolean isStandInAdLoadEnabled() {
        return mStandInAdLoadEnabled;
    }

    public void setStandInAdLoadEnabled(boolean enabled) {
        mStandInAdLoadEnabled = enabled;
    }

    public boolean isContinueLoadingEnabled() {
        return mContinueLoadingEnabled;
    }

    public void setContinueLoadingEnabled(boolean enabled) {
        mContinueLoadingEnabled = enabled;
    }

    public boolean isGamTracingEnabled() {
        return mGamTracingEnabled;
    }

    /**
     * GAMService.start reads this flag once and installs the GAM track callback only when it is
     * true, so changing it after start does not add or remove that callback.
     */
    public void setGamTracingEnabled(boolean enabled) {
        mGamTracingEnabled = enabled;
    }
}
