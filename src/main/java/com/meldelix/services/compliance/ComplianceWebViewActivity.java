/*
 * Shows the compliance gate page in a dialog fragment and turns page events and load failures into
 * listener callbacks. ComplianceViewController first stores the listener in the static mListener,
 * then starts this activity with URL and payload extras. onCreate registers this instance with
 * that controller and builds the fragment with a custom WebViewClient and a JavaScript handler.
 * The client injects a script once the first page finishes and routes link clicks. It turns
 * network, HTTP and certificate failures into a single failed result with code -2, then closes the
 * gate. The handler forwards page messages to the same listener.
 */
package com.meldelix.services.compliance;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import io.embrace.android.embracesdk.internal.instrumentation.bytecode.WebViewClientBytecodeEntrypoint;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ComplianceWebViewActivity extends FragmentActivity {

  private static final String TAG = "ComplianceWebViewActvty";
  private ComplianceWebViewFragment mComplianceWebViewFragment;
  /**
   * Static so it carries over from the setter call to this activity's creation; every callback
   * here dereferences it, so it must be set before the activity starts.
   */
  private static IComplianceGateListener mListener;
  private WebView mWebView;

  public static final String EXTRA_URL = "extraUrl";
  public static final String EXTRA_PAYLOAD = "extraPayload";
  private final String FavIconEnding = "/favicon.ico";
  private final String LoaderScript = "Android.loadEvent('loaded');";
  /**
   * Loaded as a javascript: URL, this reports the load event and also defines executeNative, which
   * calls window.nativeToJavascript and returns an error string instead of throwing when that call
   * fails.
   */
  private final String InjectionScript = "javascript:{ Android.loadEvent('loaded');"
      + "executeNative = function(payload) { try { window.nativeToJavascript(payload); } catch (error) { return 'Error:  '+error; } } }";

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    String url = "";
    String payload = "";
    // Without an intent both values stay empty strings; with an intent, a missing extra comes back
    // as null.
    if (intent != null) {
      url = intent.getStringExtra(EXTRA_URL);
      payload = intent.getStringExtra(EXTRA_PAYLOAD);
    }

    try {
      // Registering before the fragment is shown lets the controller find this activity, and then
      // the fragment by its tag, for later dismiss and payload calls.
      ComplianceViewController.SetComplianceWebViewActivity(this);
      // Create the dialog fragment with dynamic content
      mComplianceWebViewFragment = ComplianceWebViewFragment.newInstance(url, payload);
      mComplianceWebViewFragment.setWebViewClient(new ComplianceWebViewClient());
      mComplianceWebViewFragment.setJavascriptHandler(new ComplianceGateJavascriptHandler());
      // Show the dialog fragment
      mComplianceWebViewFragment.show(getSupportFragmentManager(), ComplianceWebViewFragment.WEBVIEW_TAG);
    } catch (Exception e) {
      Log.w(TAG, "DisplayWebView exception" + e.getMessage());
      // Any failure while building or showing the fragment is reported as code -1, and the
      // activity then closes.
      ComplianceGateResult gateResult = ComplianceGateResult.CreateFailedComplianceGateResult(-1, "Exception in DisplayWebView: " + e.getMessage());
      mListener.onResponseReceived(gateResult);
      DismissWebView();
    }
  }

  // Sets the listener before starting the activity
  public static void setComplianceGateListener(IComplianceGateListener listener) {
    mListener = listener;
  }

  private void DismissWebView() {
    mComplianceWebViewFragment.dismiss();
    finish();
  }

  public class ComplianceGateJavascriptHandler {
    @JavascriptInterface
    public void javascriptToNative(String response) {
      try {
        mListener.onResponseReceived(response);
      } catch (Exception e) {
        Log.e(TAG, "javascriptToNative Exception", e);
      }
    }

    @JavascriptInterface
    public void loadEvent(String response) {
      try {
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("action", "Loaded");
        JSONObject jsonObject = new JSONObject(hashMap);
        String jsonString = jsonObject.toString();
        mListener.onResponseReceived(jsonString);
      } catch (Exception e) {
        Log.e(TAG, "loadEvent Exception", e);
      }
    }

  }

  public class ComplianceWebViewClient extends WebViewClient {
    private static final String TAG = "ComplianceViewClient";
    /**
     * Together these flags inject the script only after the first finished page, and after a
     * network error they stop both injection and further error reports.
     */
    private boolean hasInitialized = false;
    private boolean blockResponses = false;


    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      super.onPageStarted(view, url, favicon);
      // Reports each page start to the instrumentation library's entrypoint in addition to the
      // default handling.
      WebViewClientBytecodeEntrypoint.onPageStarted(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // URLs without the marker text open in an external app, and those containing it load in this
      // view; returning true in both branches keeps the WebView from also navigating on its own.
      if (!url.contains("ex path")) {
        Log.w(TAG, "Loading the Url: " + url + " in external Browser");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
          view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
          Log.e(TAG, "No app found to handle this action. Unable to open external links");
          Log.e(TAG, "ActivityNotFoundException: " + e.getMessage(), e);
        }
        return true;
      } else {
        view.loadUrl(url);
        return true;
      }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);

      if (!blockResponses && !hasInitialized) {
        mWebView = view;
        mWebView.loadUrl(InjectionScript);
        hasInitialized = true;
      }
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      Log.w(TAG, "OnReceivedError " + errorCode + " description " + description);

      // ignore requests for "/favicon.ico" (404's that occur when a website does not provide a custom icon, 
      // irrelevant to associated content and config URL's and does not affect operation 
      try {
        if (!failingUrl.endsWith(FavIconEnding)) {
          FinishWithNetworkError();
        }
      } catch (Exception e) {
        // This code may crash if the failingUrl is null, that is why it is wrapped in a try catch.
        e.printStackTrace();
        FinishWithNetworkError();
      }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      // The platform default forwards main-frame errors to the four-argument overload above, so
      // those errors still close the gate.
      super.onReceivedError(view, request, error);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request,
        WebResourceResponse errorResponse) {
      super.onReceivedHttpError(view, request, errorResponse);
      
      // Log HTTP error for debugging
      int statusCode = errorResponse.getStatusCode();
      String reasonPhrase = errorResponse.getReasonPhrase();
      
      if (request != null && request.getUrl() != null) {
        String endingUrl = request.getUrl().getPath();
        String host = request.getUrl().getHost();
        Log.w(TAG, "onReceivedHttpError HTTP Error: " + statusCode + " - " + reasonPhrase);

        try {
          // ignore requests for "/favicon.ico" (404's that occur when a website does not provide a custom icon, 
          // irrelevant to associated content and config URL's and does not affect operation 
          if (endingUrl != null && endingUrl.endsWith(FavIconEnding)) {
            // Ignore favicon errors - these are not relevant
            return;
          }
          
          // Allow portal to handle HTTP errors from compliance incodesmile API
          if ((endingUrl != null && endingUrl.contains("/vendor/age")) || 
              (host != null && host.contains("incodesmile.com"))) {
            Log.d(TAG, "Allowing portal to handle HTTP error for compliance API: " + host);
            return;
          }
          
          // For all other HTTP errors (non-compliance endpoints), trigger the error handling
          FinishWithNetworkError();
        } catch (Exception e) {
          Log.e(TAG, "Exception in onReceivedHttpError: " + e.getMessage(), e);
          e.printStackTrace();
        }
      } else {
        Log.w(TAG, "onReceivedHttpError: request or URL is null");
        FinishWithNetworkError();
      }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      Log.w(TAG, "onReceivedSslError");
      // Any certificate error closes the gate as a network error; the handler is never told to
      // proceed, so the page does not load.
      FinishWithNetworkError();
    }

    private void FinishWithNetworkError() {
      // Only the first failure reports; later errors on the same client return here, so the
      // listener sees at most one -2 result from it.
      if (blockResponses) {
        return;
      }
      ComplianceGateResult gateResult = ComplianceGateResult.CreateFailedComplianceGateResult(-2, "Compliance Gate encountered a network connectivity error.");

      blockResponses = true; // stop injecting the script on later page loads

      // Tell application to move forward with Gate removed
      mListener.onResponseReceived(gateResult);

      // Remove the web view
      DismissWebView();
    }

    private void DummyResponseForTesting() {
      ComplianceGateResult gateResult = ComplianceGateResult.CreateCompleteComplianceGateResult(
          "{\"status\": \"success\",\"data\": {\"id\": 1,\"name\": \"Alice\",\"email\": \"alice@example.com\"}}");
      mListener.onResponseReceived(gateResult);
    }
  }

}
