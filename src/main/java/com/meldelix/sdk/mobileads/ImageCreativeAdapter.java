/*
 * Shows an image creative inside a web ad view. The payload URL is checked in validation, put into
 * an HTML template read from the format.html asset, and loaded into the view. The view's client
 * reports the first page finish or error to the delegate as load success or failure. Page links
 * that use the bridge scheme are caught instead of opened, and the redirect command becomes a
 * click. The view is created in loadAd, given to the container in showAd, paused and resumed with
 * visibility, and torn down in destroyAd, so showAd and getContent rely on loadAd having run
 * first.
 */
package com.meldelix.sdk.mobileads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebView;

import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.util.ZMobileAdUtils;

import io.embrace.android.embracesdk.internal.instrumentation.bytecode.WebViewClientBytecodeEntrypoint;

public class ImageCreativeAdapter extends BaseCreativeAdapter {

    private final String TOP = "top";
    private final String CENTER = "center";
    private final String BLACK = "black";
    private final String TRANSPARENT = "transparent";

    /**
     * Chooses the page layout in getHTMLData and the background in loadAd: Banner gets a black
     * background with the image at the top, Interstitial is black and centred, and
     * DynamicAdPlacement is transparent and centred.
     */
    public enum PlacementType {
        Banner,
        Interstitial,
        DynamicAdPlacement
    }

    interface Bridge {
        /**
         * Custom URL scheme the page uses to send commands back to the adapter; URLs with this
         * scheme never navigate the web view.
         */
        String SCHEME = "zyngaads";

        enum Command {
            REDIRECT ("redirect");

            final String mCommand;
            final String mCommandUrl;
            Command(String command) {
                mCommand = command;
                mCommandUrl = SCHEME + "://" + command;
            }

            boolean matches(String command) {
                return mCommand.equals(command);
            }
        }
    }

    private final PlacementType mPlacementType;
    private WebAdView mWebView;
    /**
     * Set false after the first page finish or load error, so the delegate hears about the load
     * only once, whichever callback comes first.
     */
    private boolean mFirstLoad = true;

    public ImageCreativeAdapter(LineItem lineItem, PlacementType placementType, CreativeAdapterDelegate delegate, AdReportService adReportService) {
        super(lineItem, delegate, adReportService);
        mPlacementType = placementType;
    }

    @Override
    public AdValidation validateAd() {
        AdValidation adValidation = super.validateAd();
        if (adValidation.isValid()) {
            // Only checked when the base validation passed; the message is set on the same result
            // object, which is returned either way.
            if ( ! URLUtil.isValidUrl(mContent.getPayload())) {
                adValidation.errorMessage = "IMAGE payload is not a valid URL";
            }
        }
        return adValidation;
    }

    @Override
    public View getContent() {
        return mWebView;
    }

    @Override
    public void loadAd(Context context) {
        mWebView = new WebAdView(context);
        mDelegate.onCreatedView(mWebView, this);
        if (mPlacementType == PlacementType.DynamicAdPlacement) {
            mWebView.setBackgroundColor(Color.TRANSPARENT);
        }
        mWebView.setScrollingEnabled(false);
        // The client is attached before loading starts so that the first onPageFinished or
        // onReceivedError is caught.
        mWebView.setWebViewClient(new ImageCreativeAdapterWebViewClient());
        mWebView.loadHTMLData(mContent.getPayloadBaseUrl(), getHTMLData(context));
    }

    @Override
    public void showAd(AdContainer container) {
        mContainer = container;
        mContainer.showAd(mWebView);
    }

    @Override
    public void destroyAd() {
        if(mWebView != null) {
            // The view is detached from its parent before being destroyed, and nulling the field
            // turns later visibility calls into no-ops.
            ViewGroup parentViewGroup = (ViewGroup) mWebView.getParent();
            if(parentViewGroup != null) {
                parentViewGroup.removeView(mWebView);
            }
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
        super.destroyAd();
    }

    @Override
    public void onAdVisible() {
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    public void onAdHidden() {
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    private String getHTMLData(Context context) {
        String htmlTemplate = ZMobileAdUtils.readAssetTextFile(context, "format.html");
        String backgroundColor = (mPlacementType == PlacementType.DynamicAdPlacement) ? TRANSPARENT : BLACK ;
        String verticalPosition = (mPlacementType == PlacementType.Interstitial || mPlacementType == PlacementType.DynamicAdPlacement) ? CENTER : TOP;
        // Each placeholder is replaced by the value at the same index, e.g. for an Interstitial
        // the vertical position becomes center and the background black.
        return TextUtils.replace(htmlTemplate,
                new String[] {"%%IMAGE_URL%%", "%%REDIRECT_URL%%", "%%VERTICAL_POSITION%%", "%%BACKGROUND_COLOR%%"},
                new String[] {mContent.getPayload(), Bridge.Command.REDIRECT.mCommandUrl, verticalPosition, backgroundColor}).toString();
    }

    @Override
    public void doExplicitClick() {
        doClick();
    }

    private class ImageCreativeAdapterWebViewClient extends DefaultWebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            //note that this method will get called multiple times if the ad contains a RichMedia unit.  This  should be
            //safe to ignore as the ad information has been already loaded flagged as complete with the first call of this
            if (mFirstLoad && mDelegate != null) {
                mDelegate.onLoadedAd(ImageCreativeAdapter.this, null);
            }
            // Cleared even when there is no delegate, so no load result can reach a delegate
            // later.
            mFirstLoad = false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            WebViewClientBytecodeEntrypoint.onPageStarted(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // A failure only counts if nothing was reported yet; errors after the first finish or
            // error are not passed on.
            if (mFirstLoad && mDelegate != null) {
                mDelegate.onFailedToLoadAd(ImageCreativeAdapter.this, description, null);
            }
            mFirstLoad = false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every URL starting with the scheme is consumed by returning true, so the web view
            // never navigates to it, even for unknown commands; only the redirect host becomes a
            // click. Other URLs return false and load normally.
            if(url != null && url.startsWith(Bridge.SCHEME)) {
                Uri uri = Uri.parse(url);
                String command = uri.getHost();
                if (Bridge.Command.REDIRECT.matches(command)) {
                    doClick();
                }
                return true;
            }
            return false;
        }
    }
}
