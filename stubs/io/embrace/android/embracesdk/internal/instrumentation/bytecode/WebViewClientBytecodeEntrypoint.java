// Stand-in for the Embrace SDK's web view hook (crash reporting SDK, not served by any registry
// here): Embrace's build plug-in puts this call into WebViewClient.onPageStarted, and the SDK keeps
// the page start as a breadcrumb. Here the breadcrumb goes to the log.
package io.embrace.android.embracesdk.internal.instrumentation.bytecode;

import android.util.Log;

public final class WebViewClientBytecodeEntrypoint {
  private WebViewClientBytecodeEntrypoint() {}

  public static void onPageStarted(String url) {
    Log.d("Embrace", "web view page started: " + url);
  }
}
