// Stand-in for SafeDK's logger (SafeDK instrumentation, not served by any registry here): the
// instrumented code traces its calls through it; here they go to the log.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
  private Logger() {}

  public static void d(String message) {
    Log.d("SafeDK", message);
  }
}
