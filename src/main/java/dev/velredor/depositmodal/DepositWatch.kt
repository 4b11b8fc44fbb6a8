package dev.velredor.depositmodal

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Polls the deposit backend for the recipient's deposits and reports each one that settles while
 * the watch runs; deposits already settled at the first answered poll are taken as known.
 */
class DepositWatch(
    private val backendUrl: String,
    private val recipient: String,
    private val wrapperVersion: String,
    private val scope: CoroutineScope,
    private val onSettled: (DepositRow) -> Unit,
    private val onFailure: (Throwable) -> Unit,
) {
    private var job: Job? = null
    // Ids of settled deposits; null until a poll is answered.
    private var known: MutableSet<String>? = null

    /** Polls now and then every [POLL_INTERVAL_MS] until [stop]. */
    fun start() {
        job?.cancel()
        job = scope.launch {
            while (true) {
                poll()
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    /** One poll now; failures go to onFailure. */
    suspend fun poll() {
        val rows = try {
            withContext(Dispatchers.IO) { fetch() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            onFailure(e)
            return
        }
        val settled = rows.filter { it.status == "settled" }
        val seen = known
        if (seen == null) {
            known = settled.mapTo(mutableSetOf()) { it.id }
            return
        }
        settled.filter { seen.add(it.id) }.forEach(onSettled)
    }

    private fun fetch(): List<DepositRow> {
        val url = URL("$backendUrl/deposits?recipient=" + URLEncoder.encode(recipient, "UTF-8"))
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("X-Wrapper-Version", wrapperVersion)
            val code = connection.responseCode
            if (code !in 200..299) throw IOException("The deposit backend answered $code.")
            val rows = JSONArray(connection.inputStream.bufferedReader().use { it.readText() })
            return (0 until rows.length()).map { i ->
                val row = rows.getJSONObject(i)
                DepositRow(
                    id = row.getString("id"),
                    status = row.getString("status"),
                    amount = row.opt("amount")?.takeUnless { it == JSONObject.NULL }?.toString()
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val POLL_INTERVAL_MS = 5000L
    }
}
