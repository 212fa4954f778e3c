/*
 * Holds the numeric error codes that end up in error JSON, and splits one pipe-delimited string
 * into seven Unity method names used as callback targets. ToString joins those names back with the
 * same separator.
 */
package inapppurchase.meldelix.com.paymentsbillingpluginlibrary;

import android.util.Log;

public class BillingUtils {
    private static final String LOG_TAG = "StripeBillingUtils";

    // Stripe Error Codes
    static final int UNEXPECTED_EXCEPTION = 10000;
    /**
     * Returned by UnityHelper.ExceptionToErrorCodeMap and sent as errorCode in the error JSON.
     */
    static final int REMOTE_EXCEPTION = 10001;
    static final int JSON_EXCEPTION = 10002;

    static final int STRIPE_PURCHASE_CANCELLED = 20000;
    static final int STRIPE_PURCHASE_FAILED = 20001;
    static final int STRIPE_PURCHASE_COMPLETED_IN_APP = 20002;
    static final int STRIPE_PURCHASE_NETWORK_ERROR = 20003;

    public final String OnIAPInitializationCallback;
    public final String OnIAPGetProductsCallback;
    public final String OnIAPPurchaseCallback;
    public final String OnIAPRestorePurchaseCallback;
    public final String OnIAPFinishPurchaseCallback;
    public final String OnIAPNativeLogCallback;
    public final String OnIAPGetUserDataCallback;


    public BillingUtils(String ScriptingMonoBehaviorMethodNames) {
        if (ScriptingMonoBehaviorMethodNames == null) {
            Log.e(LOG_TAG, "Could not set up BillingUtils, callback string is null");
        }
        // The input must have at least seven segments, or the index reads below throw
        // ArrayIndexOutOfBoundsException. split drops trailing empty segments, so "a|b|c|d|e|f|"
        // yields six elements and fails at index 6. Segments past the seventh are ignored.
        String[] callbackArray = ScriptingMonoBehaviorMethodNames.split("\\|");
        OnIAPInitializationCallback = callbackArray[0];
        OnIAPGetProductsCallback = callbackArray[1];
        OnIAPPurchaseCallback = callbackArray[2];
        OnIAPRestorePurchaseCallback = callbackArray[3];
        OnIAPFinishPurchaseCallback = callbackArray[4];
        OnIAPNativeLogCallback = callbackArray[5];
        OnIAPGetUserDataCallback = callbackArray[6];
    }

    public String ToString() {
        // Rejoins the names in constructor order, so a string split from exactly seven non-empty
        // segments comes back unchanged.
        return String.join("|", OnIAPInitializationCallback, OnIAPGetProductsCallback, OnIAPPurchaseCallback,
                OnIAPRestorePurchaseCallback, OnIAPFinishPurchaseCallback, OnIAPNativeLogCallback, OnIAPGetUserDataCallback);
    }
}
