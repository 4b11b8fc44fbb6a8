package dev.velredor.depositmodal.sheet

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import dev.velredor.depositmodal.BridgeHost
import dev.velredor.depositmodal.Injection
import dev.velredor.depositmodal.Origin

/**
 * Hosts the deposit embed. Only frames of the embed's origin are bridged; every other top-level
 * navigation is cancelled, and https targets are handed to [onOpenExternally].
 *
 * Where WebKit's `WebMessageListener` is available it filters messages by origin and reports
 * whether they come from the main frame. Otherwise the channel falls back to
 * `addJavascriptInterface`, which has no origin filtering; on that path `frameBoundaryIsNative`
 * is `false` and [deliver] admits every frame.
 */
class DepositWebView(
    context: Context,
    private val embedUrl: String,
    private val nonce: String,
    private val onFrame: (raw: String, isMainFrame: Boolean) -> Unit,
    private val onLoadFailed: (description: String, code: Int) -> Unit,
    private val onOpenExternally: (url: String) -> Unit,
) : WebView(context) {

    val frameBoundaryIsNative =
        WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)

    var documentStartIsNative = true
        private set

    @SuppressLint("SetJavaScriptEnabled")
    fun start() {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        isVerticalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER

        installChannel()
        webViewClient = pinnedClient()
        loadUrl(embedUrl)
    }

    private fun installChannel() {
        val origins = setOf(originRule())

        if (frameBoundaryIsNative) {
            WebViewCompat.addWebMessageListener(
                this, "velredorBridgeNative", origins,
            ) { _, message, _, isMainFrame, _ ->
                message.data?.let { onFrame(it, isMainFrame) }
            }
        } else {
            // Fallback path: no origin filtering exists. Messages arrive off the UI thread and are
            // posted back onto it; every frame is reported as the main frame.
            addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(raw: String) {
                    post { onFrame(raw, true) }
                }
            }, "velredorBridgeNative")
        }

        // Without document-start scripts, the channel script is injected on each page start instead.
        documentStartIsNative = WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        if (documentStartIsNative) {
            WebViewCompat.addDocumentStartJavaScript(this, Injection.channelScript(nonce), origins)
        }
    }

    /** The embed's https origin with an explicit port (443 when the URL has none). */
    private fun originRule(): String {
        val uri = Uri.parse(embedUrl)
        val port = if (uri.port == -1) 443 else uri.port
        return "https://" + uri.host + ":" + port
    }

    fun post(script: String) {
        evaluateJavascript(script, null)
    }

    private fun pinnedClient() = object : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            val url = request.url.toString()
            // Subframe navigations are left to the WebView.
            if (!request.isForMainFrame) return false
            // Same origin → the WebView commits it; anything else is cancelled.
            if (Origin.isSameOrigin(url, embedUrl)) return false
            // Only an https target is opened externally; other schemes are just cancelled.
            if (Origin.httpsAuthority(url) != null) onOpenExternally(url)
            return true
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Without document-start scripts, inject the channel on each same-origin page load.
            if (!documentStartIsNative && Origin.isSameOrigin(url, embedUrl)) {
                view.evaluateJavascript(Injection.channelScript(nonce), null)
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            onLoadFailed(error.description?.toString().orEmpty(), error.errorCode)
        }
    }

    /**
     * Passes a frame's message to [host]. With the native listener, messages from subframes are
     * dropped; on the fallback path every message is passed on.
     */
    fun deliver(host: BridgeHost, raw: String, isMainFrame: Boolean) {
        if (frameBoundaryIsNative && !isMainFrame) return
        host.receive(raw)
    }
}
