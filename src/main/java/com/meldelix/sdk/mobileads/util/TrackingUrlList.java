/*
 * Fires a fixed list of tracking URLs as independent GET requests. Each completion only writes the
 * status to the debug log. Every call to requestUrls issues a request for each non-empty URL in
 * the list.
 */
package com.meldelix.sdk.mobileads.util;

import com.meldelix.sdk.mobileads.execution.CompletionBlock;
import com.meldelix.sdk.mobileads.network.SimpleHttpRequest;
import com.meldelix.sdk.mobileads.network.SimpleHttpResponse;

import java.util.ArrayList;
import java.util.List;

/** A line item's tracking URLs: each is requested once with a GET on the shared pool. */
public class TrackingUrlList {
    private final List<String> mUrls;
    private final String mLogTag;

    public TrackingUrlList(List<String> urls, String logTag) {
        // Copies the list, so later changes to the caller's list do not change what is requested.
        // A null list becomes empty, and requestUrls then sends nothing.
        mUrls = urls != null ? new ArrayList<>(urls) : new ArrayList<String>();
        mLogTag = logTag;
    }

    public void requestUrls() {
        for (final String url : mUrls) {
            // Null or empty entries are skipped without a request.
            if (url == null || url.isEmpty()) {
                continue;
            }
            new SimpleHttpRequest(url, SimpleHttpRequest.HttpMethod.GET).execute(new CompletionBlock<SimpleHttpResponse>() {
                @Override
                public void onComplete(SimpleHttpResponse response) {
                    // Logs -1 when no response object came back. The line appears only while AdLog
                    // is enabled.
                    AdLog.d(mLogTag, "Tracking URL " + url + " answered " + (response != null ? response.getStatusCode() : -1));
                }

                @Override
                public boolean runOnBackgroundThread() {
                    return true;
                }
            });
        }
    }
}
