/*
 * A plain mutable holder, filled field by field, of a slot's identity and the shared services a
 * controller is built with; the banner and full-screen subclasses add their container or credit
 * queue.
 */
package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.config.ClientConfigOptions;
import com.meldelix.sdk.mobileads.model.LineItem;

import java.util.Map;

/**
 * The services and identity that every ad slot controller is created with.
 */
public class BaseAdSlotControllerParameters {

    public String mSlotName;
    public LineItem.AdSlotType mSlotType;
    public AdRemoteService mRemoteService;
    public AdReportService mReportService;
    public AdConfiguration mConfiguration;
    public ClientConfigOptions mClientConfigurationOptions;
    public String mAppId;
    public int mClientId;
    public Map<String, AdService> mAdServiceMap;
}
