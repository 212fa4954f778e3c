/*
 * A WebViewClient base for ad views that keeps the default WebView handling and reports page
 * starts, resource loads, errors, requests and URL overrides to the BrandSafetyUtils and
 * CreativeInfoManager trackers under one fixed package tag. Page starts go through a helper method
 * that also notifies the Embrace entrypoint. Subclasses get all of this reporting by extending the
 * class.
 */
package com.amazon.aps.ads.util.adview

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager
import com.safedk.android.utils.Logger
import io.embrace.android.embracesdk.internal.instrumentation.bytecode.WebViewClientBytecodeEntrypoint

abstract class ApsAdWebViewSupportClientBase : WebViewClient() {
    /**
     * Starts false, and the protected setter means only subclasses can change it while any caller
     * can read it.
     */
    public var isCrashed = false
        protected set

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
        CreativeInfoManager.onResourceLoaded("com.amazon.device.ads", view, url)
    }

    override
    public fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // The log line and brand-safety report run before the helper, so the trackers see the page
        // start before the default handling and the Embrace report.
        Logger.d("AmazonPublisherServices|SafeDK: Execution> Lcom/amazon/aps/ads/util/adview/ApsAdWebViewSupportClientBase;->onPageStarted(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V")
        BrandSafetyUtils.onWebViewPageStarted("com.amazon.device.ads", view, url)
        safedk_ApsAdWebViewSupportClientBase_onPageStarted_ab258c400610d90f0c101d2ec3199f60(view, url, favicon)
    }

    override
    public fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        BrandSafetyUtils.onWebViewReceivedError(
            "com.amazon.device.ads",
            view,
            errorCode,
            description,
            failingUrl
        )
    }

    // Runs the default page-start handling and reports the page start to the Embrace SDK.
    public fun safedk_ApsAdWebViewSupportClientBase_onPageStarted_ab258c400610d90f0c101d2ec3199f60(
            view: WebView?,
            url: String?,
            favicon: Bitmap?,
    ) {
        super.onPageStarted(view, url, favicon)
        WebViewClientBytecodeEntrypoint.onPageStarted(url)
    }

    public override fun shouldInterceptRequest(
            view: WebView?,
            webResourceRequest: WebResourceRequest?,
    ): WebResourceResponse? {
        // The default response, which may be null, is computed first and passed to
        // CreativeInfoManager, and whatever the manager returns is what the WebView receives.
        return CreativeInfoManager.onWebViewResponseWithHeaders(
            "com.amazon.device.ads",
            view,
            webResourceRequest,
            super.shouldInterceptRequest(view, webResourceRequest)
        )
    }

    public override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // The default decision is reported together with the URL and then returned unchanged, so
        // the reporting does not change navigation.
        val lStartShouldOverride = super.shouldOverrideUrlLoading(view, url)
        BrandSafetyUtils.onShouldOverrideUrlLoading(
            "com.amazon.device.ads",
            view,
            url,
            lStartShouldOverride
        )

        return lStartShouldOverride
    }
}
