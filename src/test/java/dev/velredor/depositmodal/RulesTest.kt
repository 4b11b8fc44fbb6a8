/*
 * Checks the pure rules with plain JUnit: page event lookup, dismiss source parsing, origin
 * comparison and the corridor test.
 */
package dev.velredor.depositmodal

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun pageEventsAndDismissSources() {
        assertEquals(PageEvent.UI_STATE, PageEvent.from("uiState"))
        // Lookup is an exact, case-sensitive match on the wire type.
        assertNull(PageEvent.from("UISTATE"))
        assertEquals(DismissSource.FLOW_COMPLETE, DismissRequestedPayload.fromJson(JSONObject("""{"source":"flowComplete"}""")).source)
        // A payload without a source counts as the user's request.
        assertEquals(DismissSource.USER, DismissRequestedPayload.fromJson(JSONObject("{}")).source)
    }

    @Test
    fun origins() {
        // The host is compared without case, an explicit 443 equals the https default, and path
        // and query play no part.
        assertTrue(Origin.isSameOrigin("https://Deposit.example.com/a?b", "https://deposit.example.com:443"))
        // 8443 against the default 443 differs, so the origins differ.
        assertFalse(Origin.isSameOrigin("https://deposit.example.com:8443/", "https://deposit.example.com"))
        assertFalse(Origin.isSameOrigin("https://evil.example.com/", "https://deposit.example.com"))
        assertEquals("example.com", Origin.httpsAuthority("https://example.com/x"))
        assertEquals("example.com:8443", Origin.httpsAuthority("https://example.com:8443/x"))
        // Only https yields an authority.
        assertNull(Origin.httpsAuthority("http://example.com/"))
    }

    @Test
    fun corridorMovesWithRecipientOrBackend() {
        val config = EmbedConfig(recipient = "0xA", backendUrl = "https://api.example.com")
        // An equal copy does not move the corridor.
        assertFalse(SessionUpdate.corridorMoved(config, config.copy()))
        assertTrue(SessionUpdate.corridorMoved(config, config.copy(recipient = "0xB")))
        assertTrue(SessionUpdate.corridorMoved(config, config.copy(backendUrl = "https://other.example.com")))
    }
}
