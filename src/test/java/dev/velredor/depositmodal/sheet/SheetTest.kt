/*
 * Tests the sheet's own behaviour under Robolectric through SheetHarness: opening, the handshake
 * deadline, load errors, navigation rules and dismissal.
 */
package dev.velredor.depositmodal.sheet

import android.webkit.WebResourceError
import android.webkit.WebViewClient
import com.google.android.material.bottomsheet.BottomSheetBehavior
import dev.velredor.depositmodal.sheet.SheetHarness.Companion.request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SheetTest {
    @Test
    fun opensExpandedOnTheEmbedWithTheChannel() {
        val page = SheetHarness()
        assertTrue(page.sheet.isShowing)
        assertEquals(DepositSheetDialog.EMBED_URL, page.shadow.lastLoadedUrl)
        assertNotNull(page.shadow.getJavascriptInterface("velredorBridgeNative"))
        // The sheet is expected to open fully expanded.
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, page.sheet.behavior.state)
    }

    @Test
    fun handshakeDeadlineReloadsOnceThenReportsFatal() {
        val silent = SheetHarness()
        // With no hello by the deadline, the page reloads once and no callback fires yet.
        silent.idle(DepositSheetDialog.HANDSHAKE_TIMEOUT_MS)
        assertEquals(1, silent.shadow.reloadInvocations)
        assertEquals(emptyList<String>(), silent.events)
        // A second missed deadline reports fatal.
        silent.idle(DepositSheetDialog.HANDSHAKE_TIMEOUT_MS)
        assertEquals(listOf("fatal"), silent.events)

        val greeted = SheetHarness()
        greeted.hello()
        // A hello before the deadline stops both the reload and the fatal report, even after two
        // deadlines pass.
        greeted.idle(2 * DepositSheetDialog.HANDSHAKE_TIMEOUT_MS)
        assertEquals(0, greeted.shadow.reloadInvocations)
        assertEquals(emptyList<String>(), greeted.events)
    }

    @Test
    fun mainFrameLoadErrorIsFatal() {
        val page = SheetHarness()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error on a subresource is ignored; only a main-frame error is fatal.
        page.shadow.webViewClient.onReceivedError(page.web, request("https://cdn.example.com/a.js", mainFrame = false), error)
        assertEquals(emptyList<String>(), page.events)
        page.shadow.webViewClient.onReceivedError(page.web, request(DepositSheetDialog.EMBED_URL), error)
        assertEquals(listOf("fatal"), page.events)
    }

    @Test
    fun navigationStaysOnTheEmbedOrLeavesThroughACustomTab() {
        val page = SheetHarness()
        val client = page.shadow.webViewClient
        val started = shadowOf(page.activity)
        // False means the WebView keeps the load; here host case and an explicit 443 still count
        // as the embed's origin.
        assertFalse(client.shouldOverrideUrlLoading(page.web, request("https://DEPOSIT.velredor.dev:443/step/2")))
        // Subframe loads stay in the WebView whatever their origin.
        assertFalse(client.shouldOverrideUrlLoading(page.web, request("https://ads.example.com/", mainFrame = false)))
        assertNull(started.nextStartedActivity)
        // Another https main-frame URL is taken over and opened in an external activity.
        assertTrue(client.shouldOverrideUrlLoading(page.web, request("https://help.example.com/faq")))
        assertEquals("https://help.example.com/faq", started.nextStartedActivity.dataString)
        // An intent URL is taken over but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(page.web, request("intent://pay#Intent;end")))
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun dismissReportsOnceAndTearsDown() {
        val page = SheetHarness()
        page.sheet.dismiss()
        // The second dismiss adds no second report, and the WebView is destroyed.
        page.sheet.dismiss()
        assertEquals(listOf("dismiss"), page.events)
        assertFalse(page.sheet.isShowing)
        assertTrue(page.shadow.wasDestroyCalled())
    }
}
