package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.view.View;

/**
 * An ad service that wants to hear about the creative adapters of every slot: when one is made,
 * when it makes its view, and before it is shown, reused or destroyed.
 */
public interface AdLifeCycleService extends AdService {

    void onCreatedCreativeAdapter(Context context, CreativeAdapter creativeAdapter);

    void onCreatedView(View view, CreativeAdapter creativeAdapter);

    void onBeforeShow(CreativeAdapter creativeAdapter, AdContainer adContainer);

    void onBeforeReuse(CreativeAdapter creativeAdapter);

    void onBeforeDestroy(CreativeAdapter creativeAdapter);
}
