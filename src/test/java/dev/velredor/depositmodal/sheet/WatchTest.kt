/*
 * Runs DepositWatch against a local HttpServer whose answer status and rows each test can change.
 * Tests observe polls through the recorded queries and settled reports through the harness's
 * events, waiting with await because polling happens off the main thread.
 */
package dev.velredor.depositmodal.sheet

import com.sun.net.httpserver.HttpServer
import dev.velredor.depositmodal.DepositWatch
import dev.velredor.depositmodal.EmbedConfig
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class WatchTest {
    // A deposit backend on this machine that lists [rows] and records each answered query and its header.
    private var status = 200
    private var rows = "[]"
    private val queries: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Port 0 picks a free port; the server starts at construction and stops after each test.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/deposits") { exchange ->
            val body = rows.toByteArray()
            exchange.sendResponseHeaders(status, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            // Recorded after the body is written, so await on the count can return before the
            // client finishes reading.
            queries += exchange.requestURI.query + " " + exchange.requestHeaders.getFirst("X-Wrapper-Version")
        }
        start()
    }
    private val backendUrl = "http://127.0.0.1:${server.address.port}"

    @After
    fun stopServer() = server.stop(0)

    private fun row(id: String, status: String) = """{"id":"$id","recipient":"0xRecipient","status":"$status","amount":"5"}"""

    @Test
    fun depositsSettledWhileOpenAreReportedOnce() {
        // old is settled at the first answered poll and becomes known; new is still pending.
        rows = "[${row("old", "settled")},${row("new", "pending")}]"
        val page = SheetHarness { config = EmbedConfig(recipient = "0xRecipient", backendUrl = backendUrl) }
        page.hello()
        page.await { queries.size == 1 }
        // The header joins the platform and library version, the modal version "2.0" from hello,
        // and the package name as the app id.
        assertEquals("recipient=0xRecipient android/1.0.0 modal/2.0 app/${page.activity.packageName}", queries[0])
        rows = "[${row("old", "settled")},${row("new", "settled")}]"
        page.sheet.onHostResumed()
        // new settles by the second poll and is reported; the third poll reports nothing more.
        page.await { page.events.isNotEmpty() }
        page.sheet.onHostResumed()
        page.await { queries.size == 3 }
        assertEquals(listOf("settled new"), page.events)
    }

    @Test
    fun updateConfigRestartsTheWatchOnlyWhenTheCorridorMoved() {
        val page = SheetHarness { config = EmbedConfig(recipient = "0xRecipient", backendUrl = backendUrl) }
        page.hello()
        page.await { queries.size == 1 }
        page.sheet.updateConfig(EmbedConfig(recipient = "0xRecipient", backendUrl = backendUrl))
        // An equal config causes no new poll, while a new recipient restarts the watch, giving two
        // queries in all.
        page.sheet.updateConfig(EmbedConfig(recipient = "0xOther", backendUrl = backendUrl))
        page.await { queries.any { it.startsWith("recipient=0xOther ") } }
        assertEquals(2, queries.size)
    }

    @Test
    fun anErrorAnswerIsAFailure() = runBlocking {
        status = 500
        val reported = mutableListOf<Any>()
        // Both callbacks append to reported, so single() proves exactly one callback ran.
        val watch = DepositWatch(backendUrl, "0xRecipient", "test", this, { reported += it }, { reported += it })
        watch.poll()
        // A 500 answer reaches onFailure as an IOException.
        assertTrue(reported.single() is java.io.IOException)
    }
}
