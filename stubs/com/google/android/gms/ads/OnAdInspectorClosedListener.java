// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.android.gms.ads;

public interface OnAdInspectorClosedListener {
    /** error is null when the inspector was closed normally. */
    void onAdInspectorClosed(AdInspectorError error);
}
