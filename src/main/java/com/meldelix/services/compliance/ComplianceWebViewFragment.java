package com.meldelix.services.compliance;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Full-screen dialog holding the gate's WebView. The hosting activity hands in the web client and
 * the script handler that the page reaches as "Android". The gate URL is loaded when the view is
 * created; a payload, if given, is posted to it.
 */
public class ComplianceWebViewFragment extends DialogFragment {
  public static final String WEBVIEW_TAG = "ComplianceWebViewFragment";
  private static final String TAG = "ComplianceWebViewFrag";
  private static final String ARG_URL = "url";
  private static final String ARG_PAYLOAD = "payload";
  private static final String ERROR_PREFIX = "Error:";

  private WebViewClient mWebViewClient;
  private Object mJavascriptHandler;
  private WebView mWebView;

  public static ComplianceWebViewFragment newInstance(String url, String payload) {
    ComplianceWebViewFragment fragment = new ComplianceWebViewFragment();
    Bundle args = new Bundle();
    args.putString(ARG_URL, url);
    args.putString(ARG_PAYLOAD, payload);
    fragment.setArguments(args);
    return fragment;
  }

  // Both are kept until the view exists, since they are set before the dialog is shown.
  public void setWebViewClient(WebViewClient client) {
    mWebViewClient = client;
  }

  public void setJavascriptHandler(Object handler) {
    mJavascriptHandler = handler;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setStyle(STYLE_NO_TITLE, 0);
    // The gate is closed by the page or the game, not by back or an outside touch.
    setCancelable(false);
  }

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mWebView = new WebView(requireContext());
    WebSettings settings = mWebView.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    if (mWebViewClient != null) {
      mWebView.setWebViewClient(mWebViewClient);
    }
    if (mJavascriptHandler != null) {
      mWebView.addJavascriptInterface(mJavascriptHandler, "Android");
    }

    Bundle args = requireArguments();
    String url = args.getString(ARG_URL);
    String payload = args.getString(ARG_PAYLOAD);
    if (TextUtils.isEmpty(payload)) {
      mWebView.loadUrl(url);
    } else {
      mWebView.postUrl(url, payload.getBytes(StandardCharsets.UTF_8));
    }
    return mWebView;
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    Window window = dialog != null ? dialog.getWindow() : null;
    if (window != null) {
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
  }

  /**
   * Hands the payload to the page's window.nativeToJavascript through the injected executeNative.
   * A script error comes back as an "Error:" string and is reported as a failed result (-1).
   */
  public void nativeToJavascript(final IComplianceGateListener listener, String payload) {
    if (mWebView == null) {
      throw new IllegalStateException("the gate's web view is not created");
    }
    String script = "executeNative(" + JSONObject.quote(payload) + ");";
    mWebView.evaluateJavascript(script, new ValueCallback<String>() {
      @Override
      public void onReceiveValue(String value) {
        String result = asString(value);
        if (result != null && result.startsWith(ERROR_PREFIX)) {
          Log.w(TAG, "nativeToJavascript " + result);
          listener.onResponseReceived(ComplianceGateResult.CreateFailedComplianceGateResult(-1, result));
        }
      }
    });
  }

  // evaluateJavascript gives the script's value as JSON: a string comes quoted.
  private static String asString(String value) {
    if (value == null || !value.startsWith("\"")) {
      return value;
    }
    try {
      Object decoded = new JSONTokener(value).nextValue();
      return decoded instanceof String ? (String) decoded : value;
    } catch (Exception e) {
      return value;
    }
  }
}
