// Stand-in for SafeDK's creative tracking hooks (SafeDK instrumentation, not served by any registry
// here): SafeDK's build step puts these calls into an ad SDK's web view client to see the
// resources an ad loads. Here each resource goes to the log, and the response passes unchanged.
package com.safedk.android.analytics.brandsafety.creatives;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public final class CreativeInfoManager {
  private static final String TAG = "SafeDK";

  private CreativeInfoManager() {}

  public static void onResourceLoaded(String sdkPackage, WebView view, String url) {
    Log.d(TAG, sdkPackage + " resource loaded: " + url);
  }

  public static WebResourceResponse onWebViewResponseWithHeaders(String sdkPackage, WebView view,
      WebResourceRequest request, WebResourceResponse response) {
    if (request != null) {
      Log.d(TAG, sdkPackage + " request: " + request.getUrl());
    }
    return response;
  }
}
