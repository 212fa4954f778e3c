package com.meldelix.sdk.mobileads.prebid;

import android.content.Context;

/**
 * This interface is used whenever we need to instantiate and init
 * a given demand partner. Additionally, it provides an interface by which
 * ALL demand partners will be handled the same way.
 */
public interface PrebiddingDemandPartner {

    /**
     * Handles callbacks for the process of initializing a demand partner.
     *
     * The {@code onSuccess()} method is triggered when the demand partner
     * initialization completes successfully, while {@code onFailure()} is
     * triggered with a specific error if initialization fails.
     */
    interface InitializationCallback {

        /** Callback method invoked when the demand partner initialization is complete. */
        void onSuccess();

        /**
         * Callback for any errors that occur during the
         * initialization of the demand partner SDK.
         *
         * @param demandPartnerErrorMessage the error message to specify what went wrong.
         */
        void onFailure(PrebidResult.PrebidDemandPartnerError demandPartnerErrorMessage);
    }

    /**
     * Returns the enumerated type of PrebidConstants.BidderType for any given prebidding demand partner.
     *
     * @return the BidderType enumerated type
     */
    PrebidConstants.BidderType getBidderType();

    /**
     * Returns the demand partner's SDK version value.
     *
     * @return the demand partner SDK version.
     */
    String getSDKVersion();

    /**
     * Loads the demand partner SDK and ensures an initialization callback is fired
     * as a result of a successful or unsuccessful initialization.
     *
     * @param initializationCallback the callback that is to be triggered upon init finishing.
     * @param context                the Android context required to initialize a demand partner.
     */
    void initialize(final PrebiddingDemandPartner.InitializationCallback initializationCallback,
                    final Context context);

    /**
     * Fetches prebidder demand for a given ad placement.
     *
     * This method fetches the prebidder demand for one particular ad placement. It does not work
     * with the idea of batching. For instance, if there are five slots to be requested upfront,
     * this would be called five separate times.
     *
     * @param demandPartnerContext the host application's prebidding demand partner context object.
     * @param fetchDemandCallback  the handler to be invoked when demand has been successfully fetched.
     */
    void fetchDemand(final DemandPartnerContext<?, ?> demandPartnerContext,
                     final PrebiddingController.FetchDemandCallback fetchDemandCallback);
}
