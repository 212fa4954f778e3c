package com.meldelix.sdk.mobileads;

import android.content.Context;

import com.meldelix.sdk.mobileads.mraid.MRAIDDelegate;

import java.util.Map;

/**
 * Shows a Facebook request dialog on behalf of an MRAID creative. The game supplies it; the result
 * goes back through the callback.
 */
public interface FacebookDelegate {

    void showRequestDialog(Context context, Map<String, String> options,
            MRAIDDelegate.FacebookRequestDialogCallback callback);
}
