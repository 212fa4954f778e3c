// Stand-in for the Embrace SDK's click hook (crash reporting SDK, not served by any registry
// here): Embrace's build plug-in puts this call into View.OnClickListener.onClick, and the SDK keeps
// the tap as a breadcrumb. Here the breadcrumb goes to the log.
package io.embrace.android.embracesdk.internal.instrumentation.bytecode;

import android.util.Log;
import android.view.View;

public final class OnClickBytecodeEntrypoint {
  private OnClickBytecodeEntrypoint() {}

  public static void onClick(View view) {
    Log.d("Embrace", "view clicked: " + view);
  }
}
