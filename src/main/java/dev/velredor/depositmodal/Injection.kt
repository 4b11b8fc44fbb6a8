package dev.velredor.depositmodal

import java.security.SecureRandom

/** The session nonce and the channel script that the WebView injects into the embed's frames. */
object Injection {
    private val random = SecureRandom()

    /** 128 random bits as hex. */
    fun makeSessionNonce(): String =
        ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    /**
     * Defines `window.velredorBridge` once per document: `post(msg)` stamps the nonce and sends the
     * message to the app, `onMessage(fn)` registers a listener, `receive(msg)` hands the app's
     * messages to the listeners.
     */
    fun channelScript(nonce: String): String = """
        (function () {
            if (window.velredorBridge) return;
            var listeners = [];
            window.velredorBridge = {
                post: function (msg) {
                    msg.nonce = "$nonce";
                    velredorBridgeNative.postMessage(JSON.stringify(msg));
                },
                onMessage: function (fn) { listeners.push(fn); },
                receive: function (msg) { listeners.forEach(function (fn) { fn(msg); }); }
            };
        })();
    """.trimIndent()
}
