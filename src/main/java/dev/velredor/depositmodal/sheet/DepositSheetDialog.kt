/*
 * Hosts the deposit web page in an expandable bottom sheet and links it to a bridge that turns
 * page messages into the embedder's callbacks. onCreate builds the WebView first, then the
 * BridgeHost that sends through it, lays out the sheet, loads the page and starts a handshake
 * timer; page messages come back through web.deliver into host, which calls onPageEvent. When the
 * handshake completes, handshakeComplete is set and a watch starts for the current config, and
 * updateConfig restarts that watch when the corridor moves. The page's uiState lock gates every
 * dismissal, a deferred request runs at the next unlock, and dismiss stops the watch, bridge,
 * scope and WebView in that order.
 */
package dev.velredor.depositmodal.sheet

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.browser.customtabs.CustomTabsIntent
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import dev.velredor.depositmodal.BridgeHost
import dev.velredor.depositmodal.DepositWatch
import dev.velredor.depositmodal.DismissRequestedPayload
import dev.velredor.depositmodal.DismissSource
import dev.velredor.depositmodal.EmbedConfig
import dev.velredor.depositmodal.HostIdentity
import dev.velredor.depositmodal.HostPlatform
import dev.velredor.depositmodal.Injection
import dev.velredor.depositmodal.JsonValue
import dev.velredor.depositmodal.PageEvent
import dev.velredor.depositmodal.SessionUpdate
import dev.velredor.depositmodal.WalletState
import dev.velredor.depositmodal.WrapperVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Bottom-sheet dialog hosting the deposit page in a WebView, bridged to the
 * page through a single [BridgeHost] created in `onCreate`.
 *
 * - [config] provider — read at handshake and for the deposit watch.
 * - [wallet] provider — the wallet snapshot handed to the bridge; later
 *   changes arrive through [updateWallet].
 * - [handlers] provider — resolved by the bridge on use; a missing `openUrl`
 *   falls back to opening the URL in a Custom Tab.
 */
class DepositSheetDialog(
    context: Context,
    private val config: () -> EmbedConfig,
    private val wallet: () -> WalletState = { WalletState.NONE },
    private val handlers: () -> BridgeHost.Handlers = { BridgeHost.Handlers() },
    private val callbacks: DepositSheetCallbacks = DepositSheetCallbacks(),
    private val embedUrl: String = EMBED_URL,
    private val app: Pair<String, String>? = null
) : BottomSheetDialog(context) {

    companion object {
        const val EMBED_URL = "https://deposit.velredor.dev"
        const val EMBED_URL_DEV = "https://dev.deposit.velredor.dev"
        /**
         * Each attempt waits 8000 ms, and the timer is re-armed once after a reload, so fatal is
         * reported about 16000 ms after start if no handshake arrives.
         */
        const val HANDSHAKE_TIMEOUT_MS = 8000L
    }

    // Main-immediate scope for bridge and watch work; cancelled on dismiss.
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    // Made once per dialog and given to both the WebView and the BridgeHost, so a reload keeps the
    // same nonce.
    private val nonce: String = Injection.makeSessionNonce()

    // These three are assigned in onCreate; dismiss, updateWallet and updateConfig read them and
    // would throw UninitializedPropertyAccessException if called before onCreate.
    private lateinit var web: DepositWebView
    internal lateinit var host: BridgeHost
    private lateinit var container: FrameLayout

    // Stays null while the recipient is empty, before the handshake unless updateConfig ran, and
    // after dismiss.
    private var watch: DepositWatch? = null
    // A structural corridor change restarts the watch.
    private var watchedConfig: EmbedConfig? = null
    // Captured at handshake; feeds the wrapper-version header of the watch.
    private var modalVersion: String? = null

    // Limits the handshake deadline to a single reload.
    private var reloaded = false
    // Set only by onHandshakeComplete; the deadline coroutine checks it after each delay.
    private var handshakeComplete = false
    // Set when a dismissal is requested while blocked; honored at the next
    // unlock.
    internal var dismissWhenUnlocked = false
    // onDismiss is reported only once.
    private var reportedDismiss = false

    // The message lambda reads web and host only when it is invoked, so it can be built before
    // host is assigned.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // --- WebView + bridge. Page messages are delivered to the current
        // `host`; `isMainFrame` is passed through as the WebView reports it. ---
        web = DepositWebView(
            context,
            embedUrl,
            nonce,
            { raw, isMainFrame -> web.deliver(host, raw, isMainFrame) },
            { description, code ->
                callbacks.onFatal?.invoke(
                    IllegalStateException(
                        "The deposit page could not be loaded ($description, code $code)."
                    )
                )
            },
            ::openExternally
        )

        // With a null app, both name fields of the identity are null.
        val identity = HostIdentity(HostPlatform.ANDROID, app?.first, app?.second)
        // onHandshakeComplete stores modalVersion before it calls startWatch, because the watch's
        // wrapper-version header is built from that field; it reads config() fresh at that moment.
        host = BridgeHost(
            send = web::post,
            sessionNonce = nonce,
            identity = identity,
            scope = scope,
            config = config,
            walletState = wallet,
            // Re-read on each use; openUrl falls back to a Custom Tab.
            handlers = {
                val supplied = handlers()
                BridgeHost.Handlers(
                    walletRequest = supplied.walletRequest,
                    sendTransaction = supplied.sendTransaction,
                    signRecovery = supplied.signRecovery,
                    openUrl = supplied.openUrl ?: { url -> openExternally(url) }
                )
            },
            onPageEvent = ::onPageEvent,
            onHandshakeComplete = { hello ->
                handshakeComplete = true
                modalVersion = hello.modalVersion
                startWatch(config())
            }
        )

        // --- UI ---
        container = FrameLayout(context).apply {
            // Starts at full height; applyContentHeight later replaces only the height.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(web)
        }
        setContentView(container)
        // Start fully expanded.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        // The page loads only after the content view is set and the sheet is expanded.
        web.start()
        interceptBack()
        // The deadline is armed after start, so the 8000 ms counts from the first load.
        armHandshakeDeadline()
    }

    // --- Page events. Observers get the page payload as-is; only `uiState`
    // and dismissal requests are acted on here. ---
    internal fun onPageEvent(type: String, payload: JsonValue) {
        // Types that PageEvent.from does not map fall through to the else branch and are ignored.
        when (PageEvent.from(type)) {
            PageEvent.READY -> callbacks.onReady?.invoke()
            PageEvent.LIFECYCLE -> callbacks.onLifecycle?.invoke(payload)
            PageEvent.ANALYTICS -> callbacks.onAnalytics?.invoke(payload)
            PageEvent.ERROR -> callbacks.onError?.invoke(payload)
            PageEvent.UI_STATE -> applyUiState()
            PageEvent.DISMISS_REQUESTED -> {
                // FLOW_COMPLETE always dismisses. Any other source honors the
                // current dismissal lock: while blocked, the dismissal is
                // deferred until the next unlock.
                val source = DismissRequestedPayload
                    .fromJson(payload)
                    .source
                // isBlocked != true treats a null uiState or a missing dismissal as unblocked, so
                // a dismiss request before any uiState closes at once.
                if (source == DismissSource.FLOW_COMPLETE ||
                    host.uiState?.dismissal?.isBlocked != true
                ) {
                    dismissNow()
                } else {
                    // Only applyUiState clears this flag, so the deferred dismissal waits for a
                    // later UI_STATE event that reports the sheet unblocked.
                    dismissWhenUnlocked = true
                }
            }
            PageEvent.WALLET_CONNECT_REQUESTED -> {
                callbacks.onWalletConnectRequested?.invoke()
            }
            PageEvent.WALLET_DISCONNECT_REQUESTED ->
                callbacks.onWalletDisconnectRequested?.invoke()
            else -> Unit
        }
    }

    // A dismissal block disables dragging and cancelling; a deferred
    // dismissal runs once unblocked. contentHeight resizes the container.
    private fun applyUiState() {
        // Without a uiState the drag, cancel and height settings stay as they are.
        val state = host.uiState ?: return
        val blocked = state.dismissal.isBlocked
        behavior.isDraggable = !blocked
        // While blocked, setCancelable(false) stops the dialog from being cancelled by the back
        // key or an outside touch, so only the page can close it.
        setCancelable(!blocked)
        // The deferred dismissal returns before resizing, since the sheet is closing.
        if (dismissWhenUnlocked && !blocked) {
            dismissWhenUnlocked = false
            dismissNow()
            return
        }
        applyContentHeight(state.contentHeight)
    }

    /**
     * Resize the sheet container to the page's measured content height.
     * `null`/non-positive leaves the current size; otherwise the page's CSS-px
     * height converts to device pixels via density and is clamped to the
     * screen height. No-op when the target equals the current height.
     */
    private fun applyContentHeight(contentHeight: Double?) {
        val height = contentHeight?.takeIf { it > 0.0 } ?: return
        val density = context.resources.displayMetrics.density
        val target = (height * density).toInt()
        val maxHeight = context.resources.displayMetrics.heightPixels
        val clamped = target.coerceAtMost(maxHeight)
        // Repeated uiState events with the same height cause no layout pass.
        if (container.layoutParams.height == clamped) return
        container.layoutParams = container.layoutParams.also { it.height = clamped }
        container.requestLayout()
    }

    // Opens https URLs in a Custom Tab; other schemes are ignored.
    internal fun openExternally(url: String) {
        if (!url.lowercase().startsWith("https://")) return
        val tabs = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .build()
        // NEW_TASK lets the launch work when the dialog's context is not an Activity.
        tabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        tabs.launchUrl(context, Uri.parse(url))
    }

    // Back is offered to the page first; a declined back honors the dismissal lock: while blocked,
    // the dismissal is deferred until the next unlock.
    private fun interceptBack() {
        // The callback is tied to the dialog's lifecycle and stays enabled, so the back key never
        // reaches the default dismiss path.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // On the main thread Dispatchers.Main.immediate runs this block at once; after
                    // the scope is cancelled the block never runs.
                    scope.launch { this@DepositSheetDialog.handleOnBackPressed() }
                }
            }
        )
    }

    // If the handshake hasn't completed within HANDSHAKE_TIMEOUT_MS, reload
    // once and wait again; a second expiry is reported as fatal.
    private fun armHandshakeDeadline() {
        scope.launch {
            delay(HANDSHAKE_TIMEOUT_MS)
            // A handshake that completes during the delay ends this attempt with no further
            // action.
            if (handshakeComplete) return@launch
            if (!reloaded) {
                reloaded = true
                // The reload keeps the same nonce and the same host; the timer is armed again for
                // the second attempt.
                web.reload()
                armHandshakeDeadline()
                return@launch
            }
            // Fatal is only reported; the sheet stays open.
            callbacks.onFatal?.invoke(
                IllegalStateException("The deposit page did not complete its handshake.")
            )
        }
    }

    internal fun dismissNow() {
        dismiss()
    }

    // --- Teardown ---

    override fun dismiss() {
        // onDismiss fires on the first call only, even if dismiss runs again.
        if (!reportedDismiss) {
            reportedDismiss = true
            callbacks.onDismiss?.invoke()
        }
        // The watch is stopped and the host closed while the scope is still active, and the
        // WebView is destroyed before the dialog window goes away.
        watch?.stop()
        watch = null
        watchedConfig = null
        host.close()
        // Cancelling also stops a pending handshake deadline and makes any later launch from
        // onHostResumed or the back key a no-op.
        scope.cancel()
        web.destroy()
        super.dismiss()
    }

    // --- Late state propagation ---

    /**
     * Push new wallet state to the page.
     */
    fun updateWallet(state: WalletState) {
        // The new state goes to the host; the wallet provider is not consulted here.
        host.pushWalletState(state)
    }

    /**
     * Push the embedder's config to the page, and restart the deposit watch
     * when there is none yet or the corridor moved.
     */
    fun updateConfig(config: EmbedConfig) {
        // The config always reaches the host first, whether or not the watch restarts.
        host.configure(config)
        val previous = watchedConfig
        // previous is null when neither the handshake nor an earlier update has started a watch,
        // so an early update starts one with modalVersion still null.
        if (previous == null || SessionUpdate.corridorMoved(previous, config)) {
            startWatch(config)
        }
    }

    // Restart the deposit watch for the given config; an empty recipient
    // leaves it off.
    private fun startWatch(current: EmbedConfig) {
        watch?.stop()
        watch = null
        // The config is recorded even for an empty recipient, so later updates compare against it
        // and restart only when the corridor moves.
        watchedConfig = current
        if (current.recipient.isEmpty()) return
        // The header pairs modalVersion, null before the handshake, with an identity rebuilt the
        // same way as in onCreate.
        watch = DepositWatch(
            backendUrl = current.backendUrl,
            recipient = current.recipient,
            wrapperVersion = WrapperVersion.headerValue(
                modalVersion,
                HostIdentity(HostPlatform.ANDROID, app?.first, app?.second)
            ),
            scope = scope,
            onSettled = { row -> callbacks.onDepositSettled?.invoke(row) },
            // Failures are ignored here.
            onFailure = { _ -> }
        )
        watch?.start()
    }

    /**
     * Poll the deposit watch once when the embedding host resumes.
     */
    fun onHostResumed() {
        // Does nothing when no watch is running.
        scope.launch { watch?.poll() }
    }
}
