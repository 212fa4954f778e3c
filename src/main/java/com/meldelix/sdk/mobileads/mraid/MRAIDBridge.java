/*
 * Carries commands from an MRAID creative to the host and events from the host back to the page.
 * overrideUrlLoading receives a URL from the web view. When the URL uses the mraid scheme, its
 * host names the command and its query parameters carry the arguments. The matching delegate
 * method is called, and for close, collapse, expand and resize the web view's view state is
 * updated. Replies go out through callBridge as scripts on window.mraidbridge, and any string
 * placed into those scripts is first quoted as a JSON string literal.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.net.Uri;
import android.text.TextUtils;

import com.meldelix.sdk.mobileads.util.AdLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The two-way link between an MRAID creative and the SDK. The creative's mraid object sends its
 * commands by loading "mraid://command?param=value" URLs, which are caught here and passed to the
 * delegate; the SDK answers by calling window.mraidbridge in the page.
 */
public class MRAIDBridge {
    private static final String LOG_TAG = MRAIDBridge.class.getSimpleName();
    static final String SCHEME = "mraid";

    private final MRAIDWebView mWebView;
    private final MRAIDDelegate mDelegate;

    /**
     * Package-private: MRAIDWebView builds its own bridge from itself and its delegate, so both
     * stay fixed for the bridge's life.
     */
    MRAIDBridge(MRAIDWebView webView, MRAIDDelegate delegate) {
        mWebView = webView;
        mDelegate = delegate;
    }

    /**
     * JSONObject.quote adds the surrounding double quotes and escapes quotes, backslashes and
     * control characters, so the result is a valid JavaScript string literal; for example, a"b
     * becomes "a\"b".
     */
    public static String encodeAndQuoteAsJavascriptParameter(String value) {
        return JSONObject.quote(value);
    }

    /**
     * The window.mraidbridge guard makes the script do nothing while the page has not yet defined
     * the bridge, rather than throw; the null callback discards the script's result.
     */
    private void callBridge(String call) {
        mWebView.evaluateJavascript("window.mraidbridge && mraidbridge." + call + ";", null);
    }

    /**
     * The text is inserted unquoted, so it must already be JSON object text such as
     * {"state":"default"}.
     */
    public void sendChangeEvent(String json) {
        callBridge("fireChangeEvent(" + json + ")");
    }

    /**
     * @param quotedMessage the message, already quoted as a JavaScript string.
     */
    public void sendErrorEvent(String quotedMessage) {
        callBridge("fireErrorEvent(" + quotedMessage + ")");
    }

    void sendReadyEvent() {
        callBridge("fireReadyEvent()");
    }

    /**
     * A null error becomes an empty string, so the script always gets a string; success with no
     * error runs fireVideoCompleteEvent(true, "").
     */
    void sendVideoCompleteEvent(boolean success, String error) {
        callBridge("fireVideoCompleteEvent(" + success + ", "
                + encodeAndQuoteAsJavascriptParameter(error != null ? error : "") + ")");
    }

    /**
     * JSONObject.put rejects NaN and infinite numbers; in that case the failure is only logged and
     * the size object is never attached, so {} is returned.
     */
    public JSONObject createJsonForSizechange(float widthDips, float heightDips) {
        JSONObject json = new JSONObject();
        try {
            JSONObject size = new JSONObject();
            size.put("width", widthDips);
            size.put("height", heightDips);
            json.put("size", size);
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Unable to build the size change: " + e.getMessage());
        }
        return json;
    }

    /**
     * Tells the creative the web view's current size in dips.
     */
    public void fireSizeChangeEvent(MRAIDWebView view) {
        // Converts pixels to dips with the display density; a 720 by 1280 pixel view at density
        // 2.0 reports a width of 360 and a height of 640.
        float density = view.getResources().getDisplayMetrics().density;
        sendChangeEvent(createJsonForSizechange(view.getWidth() / density, view.getHeight() / density).toString());
    }

    /**
     * A missing, empty or unparseable parameter all give an empty object, so the delegate methods
     * always receive a non-null object.
     */
    private static JSONObject optJson(Uri uri, String name) {
        String value = uri.getQueryParameter(name);
        if (TextUtils.isEmpty(value)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Runs a command the creative sent.
     *
     * @return true when the URL was a bridge command (handled or not), so the web view must not
     * load it.
     */
    public boolean overrideUrlLoading(String url) {
        // Returning false lets the web view load the URL normally.
        if (url == null || !url.startsWith(SCHEME + "://")) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String command = uri.getHost();
        // A command URL with no host is still swallowed, so the web view does not try to load it,
        // but no command runs.
        if (command == null) {
            return true;
        }
        AdLog.d(LOG_TAG, "MRAID command: " + command);
        switch (command) {
            case "close":
                mDelegate.close(mWebView);
                // The state goes back to Default only from Resized or Expanded; from any other
                // state it stays as it was after the delegate's close.
                if (mWebView.getViewState() == MRAIDWebView.ViewState.Resized
                        || mWebView.getViewState() == MRAIDWebView.ViewState.Expanded) {
                    mWebView.setViewState(MRAIDWebView.ViewState.Default);
                }
                break;
            case "collapse":
                mDelegate.collapse(mWebView);
                // Collapse always sets Default, because the delegate gives no result for it.
                mWebView.setViewState(MRAIDWebView.ViewState.Default);
                break;
            case "expand":
                // The state changes only when the delegate accepts the expand; MRAIDBaseDelegate
                // returns false, which leaves the state as it was.
                if (mDelegate.expand(mWebView)) {
                    mWebView.setViewState(MRAIDWebView.ViewState.Expanded);
                }
                break;
            case "resize":
                // The delegate receives this bridge so it can answer the creative, for example
                // with sendErrorEvent.
                if (mDelegate.resize(mWebView, optJson(uri, "properties"), this)) {
                    mWebView.setViewState(MRAIDWebView.ViewState.Resized);
                }
                break;
            case "open":
                mDelegate.openURL(mWebView, uri.getQueryParameter("url"));
                break;
            case "openMRAID":
                mDelegate.openMRAID(mWebView, uri.getQueryParameter("url"));
                break;
            case "useCustomClose":
                // Only "true", ignoring case, gives true; a missing parameter gives false.
                mDelegate.useCustomClose(mWebView, Boolean.parseBoolean(uri.getQueryParameter("useCustomClose")));
                break;
            case "setOrientationProperties":
                // A bad or missing value stores an empty object, not null.
                mWebView.orientationProperties = optJson(uri, "properties");
                break;
            case "playVideo":
                mDelegate.playVideo(mWebView, uri.getQueryParameter("url"), new MRAIDDelegate.PlayVideoCallback() {
                    @Override
                    public void onComplete(boolean success, String error) {
                        // Turns the delegate's result into fireVideoCompleteEvent in the page.
                        sendVideoCompleteEvent(success, error);
                    }
                });
                break;
            case "showFullscreenAd":
                mDelegate.showFullscreenAd(mWebView);
                break;
            case "credit":
                mDelegate.credit(mWebView, uri.getQueryParameter("providerId"), uri.getQueryParameter("providerPayload"));
                break;
            case "report":
                mDelegate.report(mWebView, uri.getQueryParameter("url"), optJson(uri, "options"));
                break;
            case "consent":
                mDelegate.reportAdConsent(optJson(uri, "options"));
                break;
            case "proceed":
                mDelegate.proceed(mWebView);
                break;
            case "facebookRequestDialog": {
                Map<String, String> options = new HashMap<>();
                // Every parameter name is copied; for a repeated name getQueryParameter returns
                // its first value, so any later values are lost.
                for (String name : uri.getQueryParameterNames()) {
                    options.put(name, uri.getQueryParameter(name));
                }
                mDelegate.showFacebookRequestDialog(options, new MRAIDDelegate.FacebookRequestDialogCallback() {
                    @Override
                    public void onComplete(boolean success, String result) {
                        // A null result becomes an empty string before quoting.
                        callBridge("fireFacebookRequestDialogEvent(" + success + ", "
                                + encodeAndQuoteAsJavascriptParameter(result != null ? result : "") + ")");
                    }
                });
                break;
            }
            default:
                // The message is quoted here because sendErrorEvent inserts its argument unquoted.
                sendErrorEvent(encodeAndQuoteAsJavascriptParameter("Unknown MRAID command: " + command));
                break;
        }
        // Every command URL, known or not, returns true.
        return true;
    }
}
