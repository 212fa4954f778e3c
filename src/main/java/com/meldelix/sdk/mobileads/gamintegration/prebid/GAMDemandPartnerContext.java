/*
 * Supplies a demand-partner context for the GAM mediator. Every constructor argument goes
 * unchanged to DemandPartnerContext. Both type parameters are Void, so it has no mediated ad
 * object or adapter to hand back.
 */
package com.meldelix.sdk.mobileads.gamintegration.prebid;

import android.content.Context;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.mediator.MediatorType;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.prebid.DemandPartnerContext;

public class GAMDemandPartnerContext extends DemandPartnerContext<Void, Void> {
    public GAMDemandPartnerContext(String productName, LineItem.AdSlotType adSlotName, AdReportService adReportService,
            String requestId, String slotId,
            long cache_deadline,
            MediatorType mediatorType,
            String partnerUuid,
            Context mediatedContext) {
        super(productName, adSlotName, adReportService, requestId, slotId, cache_deadline, mediatorType, partnerUuid,
                mediatedContext);
    }

    /**
     * Both getters return null because Void admits no other value.
     */
    @Override
    public Void getMediatedAdObject () {
        return null;
    }

    @Override
    public Void getMediatedAdAdapter () {
        return null;
    }
}
