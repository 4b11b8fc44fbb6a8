package dev.velredor.depositmodal.sheet

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import dev.velredor.depositmodal.example.ExampleActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Opens the sheet through the README's example Activity, records its callbacks in [events], and
 * plays the deposit page through the JavaScript interface that DepositWebView registers.
 */
class SheetHarness(setUp: ExampleActivity.() -> Unit = {}) {
    val events = mutableListOf<String>()
    val activity: ExampleActivity = Robolectric.buildActivity(ExampleActivity::class.java).apply {
        get().callbacks = DepositSheetCallbacks(
            onReady = { events += "ready" },
            onLifecycle = { events += "lifecycle $it" },
            onAnalytics = { events += "analytics $it" },
            onError = { events += "error $it" },
            onDepositSettled = { events += "settled ${it.id}" },
            onFatal = { events += "fatal" },
            onDismiss = { events += "dismiss" },
            onWalletConnectRequested = { events += "connect" },
            onWalletDisconnectRequested = { events += "disconnect" },
        )
        get().setUp()
        setup()
    }.get()
    val sheet get() = activity.sheet
    val web = find(sheet.window!!.decorView)!!
    val shadow = shadowOf(web)
    val nonce: String

    init {
        // The page starts: the channel script is injected, and carries the session nonce.
        shadow.webViewClient.onPageStarted(web, DepositSheetDialog.EMBED_URL, null)
        nonce = Regex("msg.nonce = \"(\\w+)\"").find(shadow.lastEvaluatedJavascript)!!.groupValues[1]
    }

    /** Posts a frame as the page's channel script does, with the session nonce. */
    fun post(frame: String) = postRaw(JSONObject(frame).put("nonce", nonce).toString())

    fun postRaw(raw: String) {
        val channel = shadow.getJavascriptInterface("velredorBridgeNative")
        channel.javaClass.getMethod("postMessage", String::class.java)
            .apply { isAccessible = true }.invoke(channel, raw)
        idle()
    }

    fun event(type: String, payload: String = "null") = post("""{"kind":"event","type":"$type","payload":$payload}""")

    fun hello() = post("""{"kind":"hello","modalVersion":"2.0"}""")

    /** The last message the app sent to the page. */
    fun sent() = JSONObject(shadow.lastEvaluatedJavascript.removePrefix("window.velredorBridge.receive(").dropLast(1))

    fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** Runs the main looper until [done] holds, for work that comes back from another thread. */
    fun await(done: () -> Boolean) {
        repeat(500) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun find(view: View): DepositWebView? = view as? DepositWebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    companion object {
        fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
    }
}
