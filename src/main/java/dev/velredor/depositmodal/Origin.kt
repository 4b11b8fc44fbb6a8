package dev.velredor.depositmodal

import java.net.URI
import java.net.URISyntaxException

/** URL origin checks for the WebView's navigation rules. */
object Origin {
    /** Same scheme, host and port; a missing port is the scheme's default. */
    fun isSameOrigin(url: String, other: String): Boolean {
        val a = parse(url) ?: return false
        val b = parse(other) ?: return false
        return a.scheme.equals(b.scheme, ignoreCase = true) &&
            a.host.equals(b.host, ignoreCase = true) && port(a) == port(b)
    }

    /** `host` or `host:port` of an https URL; null for any other. */
    fun httpsAuthority(url: String): String? {
        val uri = parse(url)?.takeIf { it.scheme.equals("https", ignoreCase = true) } ?: return null
        return if (uri.port == -1) uri.host else uri.host + ":" + uri.port
    }

    private fun parse(url: String): URI? =
        try { URI(url).takeIf { it.scheme != null && it.host != null } } catch (e: URISyntaxException) { null }

    private fun port(uri: URI): Int = when {
        uri.port != -1 -> uri.port
        uri.scheme.equals("https", ignoreCase = true) -> 443
        uri.scheme.equals("http", ignoreCase = true) -> 80
        else -> -1
    }
}
