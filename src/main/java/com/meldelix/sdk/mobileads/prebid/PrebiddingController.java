package com.meldelix.sdk.mobileads.prebid;

/**
 * Allows access to any necessary application-specific information
 * needed to handle any prebidding request.
 */
public interface PrebiddingController {

    /**
     * Callback interface for handling the result of a demand fetching operation.
     *
     * Implementations of this interface should specify how to respond
     * to both successful and failed demand fetches.
     */
    interface FetchDemandCallback {

        /**
         * Callback method invoked when demand fetching is successful.
         *
         * @param prebidResults The result of the demand fetch operation, which can be used
         *                      to provide additional details about the response or the demand data.
         */
        void onSuccess(Object prebidResults);


        /**
         * Callback method invoked when demand fetching fails.
         *
         * @param prebidError The error object containing details about the failure.
         */
        void onFailure(PrebidResult.PrebidError prebidError);
    }

    /** Does whatever the prebidder needs to do with that prebid result. */
    void processResult(PrebidResult prebidResult);

    /** Fetches demand for a given demand partner. */
    void fetchDemandForPartner(PrebiddingDemandPartner demandPartner, FetchDemandCallback fetchDemandCallback);

    /**
     * Fetches the demand partner context, which has the ability to create the
     * request needed for a particular demand partner's SDK.
     *
     * @return the { DemandPartnerContext} now fulfilled
     */
    DemandPartnerContext<?, ?> getDemandPartnerContext();
}
