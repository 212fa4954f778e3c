package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.AdEvent;

import java.util.List;

/** The device's store of events waiting for upload. */
public interface AdLocalStorage {
    void start(Context context, AdsDelegate delegate, ClientConfigOptions options);

    void setAdsDelegate(AdsDelegate delegate);

    void pause();

    void resume();

    void destroy();

    void addEvent(AdEvent event);

    /** Up to max stored events, least-tried first. */
    List<AdEvent> getEvents(int max);

    /** Stores the events' new attempt counts. */
    void updateEvents(List<AdEvent> events);

    void removeEvents(List<AdEvent> events);

    void resetAllEvents();
}
