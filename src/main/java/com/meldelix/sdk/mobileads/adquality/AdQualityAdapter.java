package com.meldelix.sdk.mobileads.adquality;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;

/** An ad quality SDK wrapped for the SDK: started once, told when the player id changes. */
public interface AdQualityAdapter {
    enum AqInitStatus {
        NOT_STARTED,
        SUCCESS,
        FAILED
    }

    /** Initialises the SDK and reports aqInitialized. */
    void start(Context context, AdReportService reportService);

    AqInitStatus getAqInitStatus();

    void changeUserId(String userId);
}
