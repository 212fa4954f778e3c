package com.meldelix.sdk.mobileads;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.MRAIDWebView;

/**
 * The MRAID adapter for line items with internal features access: the creative also gets the
 * internal bridge commands, and Facebook requests go to the game's Facebook delegate.
 */
public class MRAIDInternalCreativeAdapter extends MRAIDCreativeAdapter {

    private final FacebookDelegate mFacebookDelegate;

    public MRAIDInternalCreativeAdapter(LineItem ad, MRAIDWebView.PlacementType placementType,
            CreativeAdapterDelegate delegate, FacebookDelegate facebookDelegate,
            AdReportService reportService, AdConfiguration adConfig) {
        super(ad, placementType, delegate, reportService, null, adConfig);
        mFacebookDelegate = facebookDelegate;
    }

    public MRAIDInternalCreativeAdapter(LineItem ad, MRAIDWebView.PlacementType placementType,
            CreativeAdapterDelegate delegate, FacebookDelegate facebookDelegate,
            AdReportService reportService, AdConfiguration adConfig, float opacity) {
        super(ad, placementType, delegate, reportService, null, adConfig, opacity);
        mFacebookDelegate = facebookDelegate;
    }

    @Override
    protected boolean supportsInternalFeatures() {
        return true;
    }

    @Override
    protected FacebookDelegate getFacebookDelegate() {
        return mFacebookDelegate;
    }
}
