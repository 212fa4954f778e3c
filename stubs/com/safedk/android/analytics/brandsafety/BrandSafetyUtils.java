// Stand-in for SafeDK's brand-safety hooks (SafeDK instrumentation, not served by any registry
// here): SafeDK's build step puts these calls into an ad SDK's web view client, and SafeDK reports
// the events per SDK. Here each event goes to the log.
package com.safedk.android.analytics.brandsafety;

import android.util.Log;
import android.webkit.WebView;

public final class BrandSafetyUtils {
  private static final String TAG = "SafeDK";

  private BrandSafetyUtils() {}

  public static void onWebViewPageStarted(String sdkPackage, WebView view, String url) {
    Log.d(TAG, sdkPackage + " page started: " + url);
  }

  public static void onWebViewReceivedError(String sdkPackage, WebView view, int errorCode,
      String description, String failingUrl) {
    Log.d(TAG, sdkPackage + " error " + errorCode + " (" + description + "): " + failingUrl);
  }

  public static void onShouldOverrideUrlLoading(String sdkPackage, WebView view, String url,
      boolean shouldOverride) {
    Log.d(TAG, sdkPackage + " url loading " + url + " overridden: " + shouldOverride);
  }
}
