/*
 * Drives BridgeHost through the real sheet under Robolectric. SheetHarness posts frames with the
 * session nonce to the WebView's JavaScript interface and reads back the last script the app
 * evaluated. Each test builds a fresh harness, so no state carries over between tests.
 */
package dev.velredor.depositmodal.sheet

import dev.velredor.depositmodal.BridgeHost
import dev.velredor.depositmodal.EmbedConfig
import dev.velredor.depositmodal.WalletState
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * Height defaults to 0 for tests that only toggle blocking.
     */
    private fun uiState(blocked: Boolean, height: Int = 0) =
        """{"dismissal":{"isBlocked":$blocked},"contentHeight":$height}"""

    @Test
    fun helloIsAnsweredWithIdentityConfigAndWallet() {
        val page = SheetHarness()
        page.hello()
        // Right after hello, the last evaluated script is the welcome.
        val welcome = page.sent()
        assertEquals("welcome", welcome.getString("kind"))
        // ExampleActivity passes its package name as the app id.
        assertEquals(page.activity.packageName, welcome.getJSONObject("identity").getString("appId"))
        assertEquals("0xRecipient", welcome.getJSONObject("config").getString("recipient"))
        // No wallet is connected at start, so address is JSON null.
        assertTrue(welcome.getJSONObject("wallet").isNull("address"))
    }

    @Test
    fun pageEventsReachTheCallbacks() {
        val page = SheetHarness()
        page.event("ready")
        page.event("lifecycle", """{"step":"quote"}""")
        // The analytics payload is a JSON string, and the test expects it to arrive without
        // quotes.
        page.event("analytics", "\"opened\"")
        page.event("error", """{"code":"E1"}""")
        page.event("walletConnectRequested")
        page.event("walletDisconnectRequested")
        // The unknown type, the forged nonce and the non-JSON frame add nothing, leaving six
        // entries for the six known events.
        page.event("somethingNew")
        page.postRaw("""{"kind":"event","type":"ready","nonce":"forged"}""")
        page.postRaw("not json")
        assertEquals(
            listOf("ready", "lifecycle {\"step\":\"quote\"}", "analytics opened", "error {\"code\":\"E1\"}", "connect", "disconnect"),
            page.events
        )
    }

    @Test
    fun uiStateLocksTheSheetAndSetsItsHeight() {
        val page = SheetHarness()
        // 300 is in dp; the test expects the WebView's parent height to be 300 times the display
        // density, and dragging and cancelling to be off.
        page.event("uiState", uiState(blocked = true, height = 300))
        assertFalse(page.sheet.behavior.isDraggable)
        assertFalse(shadowOf(page.sheet).isCancelable)
        val density = page.activity.resources.displayMetrics.density
        assertEquals((300 * density).toInt(), (page.web.parent as android.view.View).layoutParams.height)
        // Unblocking restores dragging and cancelling.
        page.event("uiState", uiState(blocked = false))
        assertTrue(page.sheet.behavior.isDraggable)
        assertTrue(shadowOf(page.sheet).isCancelable)
    }

    @Test
    fun dismissRequestsWaitWhileBlockedButFlowCompleteCloses() {
        val user = SheetHarness()
        user.event("uiState", uiState(blocked = true))
        // A user dismissal while blocked keeps the sheet open; the test expects it to close once
        // blocking ends.
        user.event("dismissRequested", """{"source":"user"}""")
        assertTrue(user.sheet.isShowing)
        user.event("uiState", uiState(blocked = false))
        assertFalse(user.sheet.isShowing)

        val complete = SheetHarness()
        complete.event("uiState", uiState(blocked = true))
        // flowComplete closes the sheet even while it is blocked.
        complete.event("dismissRequested", """{"source":"flowComplete"}""")
        assertFalse(complete.sheet.isShowing)
    }

    @Test
    fun backIsOfferedToThePageFirst() {
        val page = SheetHarness()
        page.hello()
        // After the handshake, a back press sends a back request; the page answers handled, so the
        // sheet stays.
        page.sheet.onBackPressedDispatcher.onBackPressed()
        val request = page.sent()
        assertEquals("back", request.getString("method"))
        page.post("""{"kind":"response","id":"${request.get("id")}","result":{"handled":true}}""")
        assertTrue(page.sheet.isShowing)

        page.event("uiState", uiState(blocked = true))
        page.sheet.onBackPressedDispatcher.onBackPressed()
        // While blocked, the page does not answer; the looper runs past BACK_TIMEOUT_MS and the
        // sheet still shows until blocking ends.
        page.idle(BridgeHost.BACK_TIMEOUT_MS)
        assertTrue(page.sheet.isShowing)
        page.event("uiState", uiState(blocked = false))
        assertFalse(page.sheet.isShowing)
    }

    @Test
    fun requestsGoToTheHandlersAndBack() {
        val page = SheetHarness {
            handlers = BridgeHost.Handlers(
                walletRequest = { params -> JSONObject().put("echo", params) },
                sendTransaction = { throw IllegalStateException("rejected") },
            )
        }
        page.post("""{"kind":"request","id":1,"method":"walletRequest","params":"accounts"}""")
        // The numeric id 1 is echoed as a number, and params are passed through unchanged.
        assertEquals("""{"kind":"response","id":1,"result":{"echo":"accounts"}}""", page.sent().toString())
        page.post("""{"kind":"request","id":2,"method":"sendTransaction","params":{}}""")
        // The handler's exception message becomes the error.
        assertEquals("rejected", page.sent().getString("error"))
        page.post("""{"kind":"request","id":3,"method":"signRecovery","params":{}}""")
        // The handlers set here omit signRecovery.
        assertEquals("No handler for signRecovery", page.sent().getString("error"))
        page.post("""{"kind":"request","id":4,"method":"openUrl","params":{"url":"https://help.example.com/"}}""")
        // No openUrl handler is set here, yet the test expects an activity started with the URL.
        assertEquals("https://help.example.com/", shadowOf(page.activity).nextStartedActivity.dataString)
    }

    @Test
    fun walletAndConfigUpdatesReachThePage() {
        val page = SheetHarness()
        page.sheet.updateWallet(WalletState(address = "0xabc", chainId = 8453))
        assertEquals("""{"kind":"wallet","wallet":{"address":"0xabc","chainId":8453}}""", page.sent().toString())
        // sent() re-reads the same last message, so both assertions check one config message.
        page.sheet.updateConfig(EmbedConfig(recipient = "", backendUrl = "http://127.0.0.1:1"))
        assertEquals("config", page.sent().getString("kind"))
        assertEquals("http://127.0.0.1:1", page.sent().getJSONObject("config").getString("backendUrl"))
    }
}
