package dev.velredor.depositmodal

import org.json.JSONObject

/** A page payload as it came: an org.json value (JSONObject, JSONArray, String, Number, Boolean) or null. */
typealias JsonValue = Any?

/** The embedder's config, read at handshake and by the deposit watch. */
data class EmbedConfig(val recipient: String, val backendUrl: String) {
    fun toJson(): JSONObject = JSONObject().put("recipient", recipient).put("backendUrl", backendUrl)
}

/** The connected wallet, or [NONE]. */
data class WalletState(val address: String?, val chainId: Long?) {
    fun toJson(): JSONObject =
        JSONObject().put("address", address ?: JSONObject.NULL).put("chainId", chainId ?: JSONObject.NULL)

    companion object {
        val NONE = WalletState(address = null, chainId = null)
    }
}

enum class HostPlatform { ANDROID }

/** Who embeds the page, sent to it at handshake. */
data class HostIdentity(val platform: HostPlatform, val appId: String?, val appName: String?) {
    fun toJson(): JSONObject = JSONObject()
        .put("platform", platform.name.lowercase())
        .put("appId", appId ?: JSONObject.NULL)
        .put("appName", appName ?: JSONObject.NULL)
}

/** The page's event types that the sheet knows. */
enum class PageEvent(val type: String) {
    READY("ready"),
    LIFECYCLE("lifecycle"),
    ANALYTICS("analytics"),
    ERROR("error"),
    UI_STATE("uiState"),
    DISMISS_REQUESTED("dismissRequested"),
    WALLET_CONNECT_REQUESTED("walletConnectRequested"),
    WALLET_DISCONNECT_REQUESTED("walletDisconnectRequested");

    companion object {
        // Null for a type the sheet doesn't know.
        fun from(type: String): PageEvent? = entries.firstOrNull { it.type == type }
    }
}

enum class DismissSource { USER, FLOW_COMPLETE }

/** The payload of a dismissRequested event. */
class DismissRequestedPayload(val source: DismissSource) {
    companion object {
        // Anything but an explicit flowComplete counts as the user's request.
        fun fromJson(payload: JsonValue) = DismissRequestedPayload(
            if ((payload as? JSONObject)?.optString("source") == "flowComplete") DismissSource.FLOW_COMPLETE
            else DismissSource.USER
        )
    }
}

/** The params of the page's openUrl request. */
class OpenUrlParams(val url: String)

/** One deposit as the backend lists it. */
data class DepositRow(val id: String, val status: String, val amount: String?)
