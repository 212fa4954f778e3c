/*
 * Hosts an MRAID creative in a WebView and keeps the state the creative sees. loadMRAIDContent
 * resets the view to Loading, then either inlines the mraid scripts ahead of the HTML or loads a
 * URL. The first onPageFinished after that injects the scripts for URL pages, moves to Default,
 * sends the environment and the ready event, and tells the delegate. After that, setViewState,
 * which the bridge calls, pushes each state change to the page. The mLoaded flag controls this
 * order.
 */
package com.meldelix.sdk.mobileads.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A web view that runs an MRAID creative: it gives the page the mraid object (raw resources zmraid,
 * mraid_ext and, for internal creatives, mraid_internal), tells it its placement, state and
 * supported features once loaded, and passes its commands to the delegate through the bridge.
 */
public class MRAIDWebView extends WebView {
    private static final String LOG_TAG = MRAIDWebView.class.getSimpleName();

    public enum PlacementType {
        Inline("inline"),
        Interstitial("interstitial");

        /**
         * The name sent to the page as "placementType".
         */
        final String mJsName;

        PlacementType(String jsName) {
            mJsName = jsName;
        }
    }

    public enum ViewState {
        Loading("loading"),
        Default("default"),
        Expanded("expanded"),
        Resized("resized"),
        Hidden("hidden");

        /**
         * The name sent to the page as "state".
         */
        final String mJsName;

        ViewState(String jsName) {
            mJsName = jsName;
        }
    }

    /**
     * Set by the creative with mraid.setOrientationProperties; null until then.
     */
    public JSONObject orientationProperties;

    private final MRAIDDelegate mDelegate;
    private final MRAIDBridge mBridge;
    /**
     * Sent to the page as "fullScreen" in the environment.
     */
    private final boolean mFullScreen;
    private PlacementType mPlacementType = PlacementType.Inline;
    private ViewState mViewState = ViewState.Loading;
    /**
     * The scripts are read when content is loaded, or after the page finishes for URL pages, so
     * this must be set before then to take effect.
     */
    private boolean mInternalEnabled;
    /**
     * True when the scripts were inlined in the HTML, which stops onPageFinished from injecting
     * them a second time.
     */
    private boolean mScriptsInPage;
    /**
     * Controls both the one-time setup in onPageFinished and the state pushes in setViewState;
     * each loadMRAIDContent clears it.
     */
    private boolean mLoaded;

    /**
     * @param fullScreen true when the slot is full-screen (not a banner or DAP icon).
     */
    @SuppressLint("SetJavaScriptEnabled")
    public MRAIDWebView(Context context, MRAIDDelegate delegate, boolean fullScreen) {
        super(context);
        mDelegate = delegate;
        mFullScreen = fullScreen;
        mBridge = new MRAIDBridge(this, delegate);
        getSettings().setJavaScriptEnabled(true);
        // Lets the creative's media play without a user tap.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setWebViewClient(new MRAIDWebViewClient());
    }

    public void setMRAIDInternalEnabled(boolean enabled) {
        mInternalEnabled = enabled;
    }

    public void setPlacementType(PlacementType placementType) {
        mPlacementType = placementType;
    }

    public void enableTransparentBackground(float opacity) {
        // Opacity is clamped to 0 to 1 before scaling: 0.5 gives round(127.5) = 128, and 1.5 gives
        // 255, over black.
        int alpha = Math.round(Math.max(0f, Math.min(1f, opacity)) * 255);
        setBackgroundColor(Color.argb(alpha, 0, 0, 0));
    }

    public ViewState getViewState() {
        return mViewState;
    }

    void setViewState(ViewState viewState) {
        mViewState = viewState;
        // Before the page has loaded, the state is only stored, and onPageFinished later
        // overwrites it with Default.
        if (mLoaded) {
            sendState();
        }
    }

    public MRAIDBridge getBridge() {
        return mBridge;
    }

    private String readRaw(String name) {
        Context context = getContext();
        // getIdentifier returns 0 when no raw resource has this name; an empty string is then
        // used, so the page gets only the other scripts.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0) {
            AdLog.w(LOG_TAG, "Missing raw resource " + name);
            return "";
        }
        return ZMobileAdUtils.readRawTextFile(context, id);
    }

    private String mraidScripts() {
        // The scripts are joined with newlines in this order: zmraid, mraid_ext, then
        // mraid_internal when enabled.
        StringBuilder scripts = new StringBuilder(readRaw("zmraid")).append('\n').append(readRaw("mraid_ext"));
        if (mInternalEnabled) {
            scripts.append('\n').append(readRaw("mraid_internal"));
        }
        return scripts.toString();
    }

    public void loadMRAIDContent(MRAIDContent content) {
        // Cleared so the next onPageFinished runs the setup for this content.
        mLoaded = false;
        mViewState = ViewState.Loading;
        if (content.getHtml() != null) {
            mScriptsInPage = true;
            // The script tag comes before the creative's HTML, so mraid exists before the
            // creative's own scripts run; the content URL serves as the base for relative links.
            String html = "<script type=\"text/javascript\">" + mraidScripts() + "</script>" + content.getHtml();
            loadDataWithBaseURL(content.getUrl(), html, "text/html", "UTF-8", null);
        } else if (content.getUrl() != null) {
            mScriptsInPage = false;
            loadUrl(content.getUrl());
        } else {
            // With neither HTML nor a URL, the delegate hears of the failure at once and the state
            // stays Loading.
            onFailedToStart();
        }
    }

    private void sendState() {
        try {
            JSONObject change = new JSONObject();
            change.put("state", mViewState.mJsName);
            mBridge.sendChangeEvent(change.toString());
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Unable to send the state: " + e.getMessage());
        }
    }

    /**
     * The page finished loading: the creative gets the mraid object (when the page came from a
     * URL), its environment and the ready event, and the delegate hears it loaded. Later finishes
     * (e.g. the creative navigating) change nothing.
     */
    public void onPageFinished(String url) {
        // Only the first finish after a load runs the setup.
        if (mLoaded) {
            return;
        }
        mLoaded = true;
        if (!mScriptsInPage) {
            // For URL pages the scripts are injected only after the page has finished loading.
            evaluateJavascript(mraidScripts(), null);
        }
        // Set directly rather than through setViewState, so no separate state event is sent; the
        // state travels in the environment instead.
        mViewState = ViewState.Default;
        try {
            JSONObject environment = new JSONObject();
            environment.put("placementType", mPlacementType.mJsName);
            environment.put("state", mViewState.mJsName);
            environment.put("viewable", true);
            environment.put("fullScreen", mFullScreen);
            environment.put("supports", mDelegate.getSupportedFeatures(this).toJSONObject());
            // For example
            // {"placementType":"inline","state":"default","viewable":true,"fullScreen":false,"supports":{...}}.
            mBridge.sendChangeEvent(environment.toString());
        } catch (JSONException e) {
            AdLog.w(LOG_TAG, "Unable to send the MRAID environment: " + e.getMessage());
        }
        // Sent after the environment, so the creative already has its placement, state and
        // supports when ready fires.
        mBridge.sendReadyEvent();
        mDelegate.onLoaded(this);
    }

    public void onFailedToStart() {
        // Only tells the delegate; mLoaded and the state are not changed.
        mDelegate.onFailedToLoad(this);
    }
}
