/*
 * Loads custom-content line items for one ad slot and handles clicks on them. The constructor
 * fixes a request id, loadCustomContent asks the remote service to select ads for the slot under
 * that id and records the start time, and the service answers through onSelectAdsComplete. That
 * callback validates each returned line item, wraps the valid ones in CustomContent and passes
 * them to the delegate, or tells the delegate why nothing loaded, reporting the outcome and
 * elapsed time either way.
 */
package com.meldelix.sdk.mobileads.customcontent;

import android.app.Activity;

import com.meldelix.sdk.mobileads.BaseAdSlotController;
import com.meldelix.sdk.mobileads.SelectAdsListener;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.mraid.util.URLRedirect;
import com.meldelix.sdk.mobileads.util.AdLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class CustomContentController extends BaseAdSlotController implements SelectAdsListener
{
    public static final String LOG_TAG = CustomContentController.class.getSimpleName();

    /**
     * Taken from the constructor parameters and dereferenced directly in every callback, so it
     * must be non-null before a load completes or a click is handled.
     */
    private CustomContentDelegate mDelegate;

    private String mRequestId;

    /**
     * The UUID is generated on the first call only, and every later call returns it again, so all
     * loads from this controller share one request id.
     */
    protected String getAndUpdateRequestId()
    {
        if (mRequestId == null)
        {
            mRequestId = UUID.randomUUID().toString();
        }
        return mRequestId;
    }
    public CustomContentController(Activity activity, CustomContentControllerParameters params)
    {
        super(activity,params);

        AdLog.m(LOG_TAG, "contructor called " + getAdSlotName() + " ", getActivityContext());

        getAndUpdateRequestId();

        mDelegate = params.delegate;


    }

    public void loadCustomContent()
    {
        // Requests a single slot, capped at the configured maximum number of custom-content line
        // items, with this controller as the listener.
        getRemoteService().selectAds(Collections.singletonList(this.getAdSlotName()), mRequestId, getLocalTargetingParameters(), getConfiguration().getMaxCustomContentLineItems(), this);

        mLoadStartTime = System.currentTimeMillis();
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(),mRequestId, false, null);
    }

    @Override
    public void onSelectAdsComplete(String requestId, List<AdSlotResult> slotResults)
    {
        AdSlotResult result;
        List<CustomContent> validatedCustomContents = new ArrayList<CustomContent>();

        AdEvent.FailedLoadAdCause failedLoadAdCause  ;

        // With an empty result list, the failure is reported as NoSelectAdsResult and the method
        // returns early.
        if (slotResults.isEmpty()) {
            mDelegate.onFailedLoadCustomContent(getAdSlotName(), AdEvent.FailedLoadAdCause.NoSelectAdsResult.causeString);
            getReportService().reportFailedLoadAd(getAdSlotName(), null, getAdSlotType(),  false, System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadAdCause.NoSelectAdsResult,null, mCreativesAttempted, AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never, mLastProviderError);
            return;
        }
        int successfulCreativeLoads = 0;

        // Only the first result is read, matching the one slot name sent in the request.
        result = slotResults.get(0);


        failedLoadAdCause = null;

        // Ignore results that belong to another request
        if (Objects.equals(requestId, result.requestId))
        {
            // Any non-null bitmask marks the whole result Unfulfilled, and none of its line items
            // are examined.
            if (result.serverUnfulfilledBitmask != null)
            {
               failedLoadAdCause = AdEvent.FailedLoadAdCause.Unfulfilled;
            } else {
                for (LineItem ad : result.ads) {

                    getReportService().reportLoadLineItem(ad, mLoadStartTime, null);
                    if (validateAdModel(ad).isValid())
                    {
                        validatedCustomContents.add(new CustomContent(this, result, ad));

                        successfulCreativeLoads++;
                    } else
                    {
                        // One invalid item sets the cause but does not stop the loop. For example,
                        // three items with one invalid still yield two CustomContent objects and a
                        // success callback.
                        failedLoadAdCause = AdEvent.FailedLoadAdCause.InvalidSelectAdsResult;
                        getReportService().reportFailedLoadLineItem(getAdSlotName(), requestId, ad, 0, AdEvent.FailedLoadLineItemCause.InvalidLineItem, "Line Item failed validation");
                    }
                }
            }

            if (validatedCustomContents.isEmpty()) {
                // The cause is still null when the ads list was empty and no bitmask was set. In
                // that case the delegate gets "" and the report gets null.
                String failedCause = failedLoadAdCause != null ? failedLoadAdCause.causeString : "";
                mDelegate.onFailedLoadCustomContent(getAdSlotName(), failedCause);
                getReportService().reportFailedLoadAd(getAdSlotName(),null,getAdSlotType(),false,System.currentTimeMillis() - mLoadStartTime, failedLoadAdCause, null, mCreativesAttempted,AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never, mLastProviderError);
            } else {
                mDelegate.onLoadedCustomContent(validatedCustomContents,getAdSlotName());

                // Counts only the line items that passed validation.
                getReportService().reportLoadedAd(result.ad, false, false, System.currentTimeMillis() - mLoadStartTime, 0, successfulCreativeLoads, AdEvent.DisplayState.Waiting, AdEvent.RestartState.Never);
            }

        }
    }

    public void trackAndHandleClick(LineItem lineItem, String clickUrl)
    {
        String adSlotName = lineItem.getAdSlotName();
        String lineItemId = String.valueOf(lineItem.getLineItemId());
        // open returns whether the URL could be opened, and that result decides which delegate
        // callback runs.
        boolean success = new URLRedirect(clickUrl).open(getActivityContext());

        if (success) {
            mDelegate.onHandledClick(adSlotName,lineItemId,clickUrl);
            AdLog.v(LOG_TAG, "Handled Click on " + adSlotName + " line Item: " + lineItemId + " URI: " + clickUrl);

        } else {
            mDelegate.onFailedHandleClick(adSlotName,lineItemId,clickUrl,"Error opening URL");
            AdLog.e(LOG_TAG, "Failed Handle Click on " + adSlotName + " line Item: " + lineItemId + "URI: " + clickUrl);
        }
    }
}
