/*
 * Carries a JSON message protocol, checked by session nonce, between the embedded deposit page and
 * the app. Every incoming frame enters receive, which drops it after close, on bad JSON or on a
 * wrong nonce, then acts by kind: hello sends the welcome, events update uiState before reaching
 * onPageEvent, requests run on scope through answer, and responses complete a waiting back. Every
 * outgoing message passes through sendToPage. The handshaken and closed flags and the pendingBacks
 * map are shared by receive, back and close.
 */
package dev.velredor.depositmodal

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException
import org.json.JSONObject

/**
 * The bridge between the deposit page and the app. Frames from the page (JSON objects carrying the
 * session nonce) come in through [receive]; messages to the page go out through [send] as a call
 * of `window.velredorBridge.receive`.
 */
class BridgeHost(
    private val send: (String) -> Unit,
    private val sessionNonce: String,
    private val identity: HostIdentity,
    private val scope: CoroutineScope,
    private val config: () -> EmbedConfig,
    private val walletState: () -> WalletState,
    private val handlers: () -> Handlers,
    private val onPageEvent: (String, JsonValue) -> Unit,
    private val onHandshakeComplete: (Hello) -> Unit,
) {
    /** The app's answers to the page's requests; a null handler answers with an error. */
    class Handlers(
        val walletRequest: (suspend (JsonValue) -> JsonValue)? = null,
        val sendTransaction: (suspend (JsonValue) -> JsonValue)? = null,
        val signRecovery: (suspend (JsonValue) -> JsonValue)? = null,
        val openUrl: (suspend (String) -> Unit)? = null,
    )

    class Hello(val modalVersion: String?)
    class Dismissal(val isBlocked: Boolean)
    class UiState(val dismissal: Dismissal, val contentHeight: Double?)
    class BackResult(val handled: Boolean)

    /** The page's latest uiState; null until it sends one. */
    var uiState: UiState? = null
        private set

    /**
     * Set only by a hello frame and never reset; until then back answers not handled without
     * asking the page.
     */
    private var handshaken = false
    /**
     * Set only by close; after that receive ignores every frame and back answers not handled.
     */
    private var closed = false
    /**
     * Incremented before use, so the first back id is "1"; ids are strings because receive looks
     * responses up with optString("id").
     */
    private var lastBackId = 0
    /**
     * An entry lives from the moment back registers it until a response, the timeout or close.
     */
    private val pendingBacks = mutableMapOf<String, CompletableDeferred<Boolean>>()

    fun receive(raw: String) {
        if (closed) return
        val frame = try { JSONObject(raw) } catch (e: JSONException) { return }
        // A missing nonce gives null and a non-string nonce never equals the session nonce, so
        // both frames are dropped.
        if (frame.opt("nonce") != sessionNonce) return
        // A missing kind reads as "", which matches no branch. A response whose id has no pending
        // back is dropped.
        when (frame.optString("kind")) {
            "hello" -> {
                // A repeated hello sends a fresh welcome each time; the welcome goes out before
                // onHandshakeComplete runs.
                handshaken = true
                // Config and wallet are read through the suppliers at this moment, so the welcome
                // carries their current values.
                sendToPage(
                    JSONObject().put("kind", "welcome").put("identity", identity.toJson())
                        .put("config", config().toJson()).put("wallet", walletState().toJson())
                )
                // A missing or non-string modalVersion gives null.
                onHandshakeComplete(Hello(frame.opt("modalVersion") as? String))
            }
            "event" -> {
                val type = frame.optString("type")
                val payload = frame.opt("payload")
                // Only an object payload replaces uiState. For example,
                // {"dismissal":{"isBlocked":true},"contentHeight":300} gives blocked with height
                // 300.0, while a missing dismissal means not blocked and a missing height turns
                // NaN into null.
                if (type == PageEvent.UI_STATE.type) (payload as? JSONObject)?.let {
                    uiState = UiState(
                        Dismissal(it.optJSONObject("dismissal")?.optBoolean("isBlocked") == true),
                        it.optDouble("contentHeight").takeUnless(Double::isNaN)
                    )
                }
                // Every event, including uiState and unknown types, reaches onPageEvent after
                // uiState is updated.
                onPageEvent(type, payload)
            }
            "request" -> answer(frame.opt("id"), frame.optString("method"), frame.opt("params"))
            "response" -> pendingBacks.remove(frame.optString("id"))
                ?.complete(frame.optJSONObject("result")?.optBoolean("handled") == true)
        }
    }

    // Runs the request with the handler supplied at this moment and sends its result or error.
    private fun answer(id: Any?, method: String, params: JsonValue) {
        // Handlers are read per request, so a handler the app swaps in applies from the next
        // request.
        val supplied = handlers()
        // openUrl is wrapped to the common signature and returns null. A params value that is not
        // an object, or that lacks url, throws here and becomes an error reply.
        val handler: (suspend (JsonValue) -> JsonValue)? = when (method) {
            "walletRequest" -> supplied.walletRequest
            "sendTransaction" -> supplied.sendTransaction
            "signRecovery" -> supplied.signRecovery
            "openUrl" -> supplied.openUrl?.let { open ->
                { value -> open((value as JSONObject).getString("url")); null }
            }
            else -> null
        }
        // Each request runs in its own coroutine, so replies may go out in a different order than
        // requests came.
        scope.launch {
            // The id is echoed as it came, as a number or a string.
            val reply = JSONObject().put("kind", "response").put("id", id)
            try {
                if (handler == null) throw UnsupportedOperationException("No handler for $method")
                // A null result is sent as JSON null, so the result key is always present on
                // success.
                reply.put("result", handler(params) ?: JSONObject.NULL)
            } catch (e: CancellationException) {
                // Cancellation of scope ends the coroutine without sending any reply.
                throw e
            } catch (e: Exception) {
                // A failure without a message falls back to the exception's toString.
                reply.put("error", e.message ?: e.toString())
            }
            sendToPage(reply)
        }
    }

    fun configure(config: EmbedConfig) {
        sendToPage(JSONObject().put("kind", "config").put("config", config.toJson()))
    }

    fun pushWalletState(state: WalletState) {
        sendToPage(JSONObject().put("kind", "wallet").put("wallet", state.toJson()))
    }

    /** Offers back to the page; not handled before the handshake, after close or without an answer in time. */
    suspend fun back(): BackResult {
        if (!handshaken || closed) return BackResult(handled = false)
        val id = (++lastBackId).toString()
        val answer = CompletableDeferred<Boolean>()
        pendingBacks[id] = answer
        sendToPage(JSONObject().put("kind", "request").put("id", id).put("method", "back"))
        // After BACK_TIMEOUT_MS the result is null and becomes false; close completes the wait
        // with false.
        val handled = withTimeoutOrNull(BACK_TIMEOUT_MS) { answer.await() } ?: false
        // Removed on every path, even when the response already removed it.
        pendingBacks.remove(id)
        return BackResult(handled)
    }

    fun close() {
        closed = true
        // Wakes any back call still waiting, with not handled.
        pendingBacks.values.forEach { it.complete(false) }
        pendingBacks.clear()
    }

    /**
     * The JSON text serves directly as a JavaScript object literal, giving for example
     * window.velredorBridge.receive({"kind":"wallet",...}).
     */
    private fun sendToPage(message: JSONObject) = send("window.velredorBridge.receive($message)")

    companion object {
        const val BACK_TIMEOUT_MS = 500L
    }
}
