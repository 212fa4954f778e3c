package com.meldelix.sdk.mobileads.model;

import java.util.List;
import java.util.Map;

public class AdSlotResult {
    public String adSlotName;
    // for home screen banner, we can have multiple line items for a request
    public List<LineItem> ads;
    //reference to the ad to show
    public LineItem ad;
    // server side unfulfilled cause bitmask to be sent in the next ad publish request if available
    public String serverUnfulfilledBitmask;
    // In some cases, errors can be returned where the failure is not considered unfulfilled (ie. not caused by unfulfilled).
    public String errorMessage;
    // for home screen banner, if an ad fails to show, and we retry, we will default to a previous ad as a backup
    public LineItem lastAd;
    /**
     * Session frequency cap results keyed by name.
     */
    public Map<String, Boolean> sessionFrequencyCapResults;
    // Primed/Down-Selected lineItems request Id
    public String requestId;
    // Multiplier for load backoff in error scenarios
    public float loadRetryBackoffExponent;
    // Duration in seconds which represents the interval in which the SDK should request new ads after last successful completion
    public long loadRetryDurationSeconds;
    // Duration in seconds after which the any "loading" ad should abandon loading
    public long loadTimeoutSeconds;
    // Indicates whether or not fetching primed ads should retry in failure scenarios like network error and invalid data.
    public boolean shouldRetryLoad;

    /**
     * Owner of lineItems must call this when the request id arrives from the ad server
     * @param requestId The request id sent by the server.
     */
    public void overrideRequestIdAndResetLineItems(String requestId) {
        this.requestId = requestId;
        // Throws NullPointerException if ads is null; every line item gets the new request id and
        // has its attempted-load state reset.
        for (LineItem lineItem : ads) {
            lineItem.overrideRequestIdAndResetAttemptedLoad(requestId);
        }
    }
}
