package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.mediator.MediatorType;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** What the mediator reported when it initialised: its networks and how long it took. */
public class AdsNetworkInfo {
    private final MediatorType mMediatorType;
    private Map<String, String> mNetworks;
    private Long mInitializationDurationMs;

    public AdsNetworkInfo(MediatorType mediatorType) {
        mMediatorType = mediatorType;
    }

    public void initialize(Map<String, String> networks, long initializationDurationMs) {
        mNetworks = networks != null ? Collections.unmodifiableMap(new LinkedHashMap<>(networks)) : null;
        mInitializationDurationMs = initializationDurationMs;
    }

    public String getMediator() {
        return mMediatorType != null ? mMediatorType.toString() : null;
    }

    /** Milliseconds as text; null before the mediator has initialised. */
    public String getInitializationDuration() {
        return mInitializationDurationMs != null ? String.valueOf(mInitializationDurationMs) : null;
    }

    public Map<String, String> getNetworks() {
        return mNetworks;
    }
}
