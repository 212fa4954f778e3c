/*
 * Bundles the ad request details a demand partner needs: ad unit, slot type and name, impression,
 * line item and request ids, mediator type, report service and Android context. All of these are
 * set once in the constructor and only read afterwards. Subclasses fix the two type parameters by
 * returning the mediated ad object (T) and its adapter (U) from the abstract getters.
 */
package com.meldelix.sdk.mobileads.prebid;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem.AdSlotType;

public abstract class DemandPartnerContext<T, U> {
    private final String mAdUnitId;
    private final AdSlotType mAdSlotType;
    private final AdReportService mReportService;
    private final String mAdSlotName;
    private final String mImpressionId;
    /**
     * A primitive long, so a missing line item cannot be held as null and must be encoded as some
     * number by the caller.
     */
    private final long mLineItemId;
    private final MediatorType mMediatorType;
    private final String mRequestId;
    /**
     * Held as a strong reference for this object's lifetime, so an Activity passed in stays
     * reachable as long as the context does.
     */
    private final Context mContext;

    public DemandPartnerContext(String adUnitId,
                                AdSlotType adSlotType,
                                AdReportService reportService,
                                String adSlotName,
                                String impressionId,
                                long lineItemId,
                                MediatorType mediatorType,
                                String requestId,
                                Context context) {
        this.mAdUnitId = adUnitId;
        this.mAdSlotType = adSlotType;
        this.mReportService = reportService;
        this.mAdSlotName = adSlotName;
        this.mImpressionId = impressionId;
        this.mLineItemId = lineItemId;
        this.mMediatorType = mediatorType;
        this.mRequestId = requestId;
        this.mContext = context;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    /**
     * BasePrebiddingController stores the context with wildcards, so through it these getters
     * return plain Object.
     */
    public abstract T getMediatedAdObject();

    public abstract U getMediatedAdAdapter();

    public MediatorType getMediatorType() {
        return mMediatorType;
    }

    public long getLineItemId() {
        return mLineItemId;
    }

    public String getImpressionId() {
        return mImpressionId;
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public AdReportService getReportService() {
        return mReportService;
    }

    public AdSlotType getAdSlotType() {
        return mAdSlotType;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public Context getContext() {
        return mContext;
    }
}
