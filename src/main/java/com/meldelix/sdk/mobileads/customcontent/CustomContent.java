package com.meldelix.sdk.mobileads.customcontent;

import com.meldelix.sdk.mobileads.AdReportService;
import com.meldelix.sdk.mobileads.model.AdContent;
import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One piece of custom content (a house-ad payload the game draws itself), from one line item. The
 * game reports back what it did with it; each report goes to the report service.
 */
public class CustomContent {
    private static final String LOG_TAG = CustomContent.class.getSimpleName();
    private static final String NETWORK_TYPE = "MeldelixCustomContent";
    private static final String PAYLOAD_KEY = "payload";

    private final CustomContentController mController;
    private final AdSlotResult mAdSlotResult;
    private final LineItem mLineItem;

    public CustomContent(CustomContentController controller, AdSlotResult adSlotResult, LineItem lineItem) {
        mController = controller;
        mAdSlotResult = adSlotResult;
        mLineItem = lineItem;
    }

    private AdReportService getReportService() {
        return mController.getReportService();
    }

    public long getLineItemID() {
        return mLineItem.getLineItemId();
    }

    public String getAdSlotName() {
        return mLineItem.getAdSlotName();
    }

    /**
     * The payload of the line item's first content. A payload that is not a JSON object is given
     * under the key "payload".
     */
    public JSONObject getJsonPayload() {
        AdContent content = mLineItem.getFirstAdContent();
        String payload = content != null ? content.getPayload() : null;
        if (payload == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(payload);
        } catch (JSONException notAnObject) {
            JSONObject wrapped = new JSONObject();
            try {
                wrapped.put(PAYLOAD_KEY, payload);
            } catch (JSONException e) {
                AdLog.w(LOG_TAG, "Unable to wrap the custom content payload: " + e.getMessage());
            }
            return wrapped;
        }
    }

    public void trackDisplayed() {
        getReportService().reportImpression(mLineItem, NETWORK_TYPE, 0);
    }

    public void trackClicked(String sessionId) {
        getReportService().reportClick(mLineItem, mLineItem.getRedirectURL());
        getReportService().reportClickDetails(mLineItem, sessionId, NETWORK_TYPE, null);
    }

    /**
     * Reports the click and opens the line item's redirect URL; the delegate hears whether it
     * opened.
     */
    public void trackAndHandleClicked(String activityName) {
        AdLog.d(LOG_TAG, "Click on " + getLineItemID() + " from " + activityName);
        String clickUrl = mLineItem.getRedirectURL();
        getReportService().reportClick(mLineItem, clickUrl);
        mController.trackAndHandleClick(mLineItem, clickUrl);
    }

    public void trackFailedToDisplay(AdEvent.FailedAdCause cause, String errorCode) {
        // The report takes its line item and creative from the result's ad: this content's own.
        AdSlotResult itemResult = new AdSlotResult();
        itemResult.adSlotName = mAdSlotResult.adSlotName;
        itemResult.requestId = mAdSlotResult.requestId;
        itemResult.ad = mLineItem;
        getReportService().reportFailedAd(getAdSlotName(), itemResult, mLineItem.getAdSlotType(),
                null, 0, 0, cause, errorCode, 0);
    }
}
