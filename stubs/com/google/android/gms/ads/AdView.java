// Stand-in for the Google Mobile Ads SDK (play-services-ads), written from its callers in this project.
package com.google.android.gms.ads;

import android.content.Context;

/** An AdMob banner view. */
public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
