package dev.velredor.depositmodal

/** The library's version and the X-Wrapper-Version header of the deposit watch. */
object WrapperVersion {
    const val VERSION = "1.0.0"

    fun headerValue(modalVersion: String?, identity: HostIdentity): String =
        "${identity.platform.name.lowercase()}/$VERSION modal/${modalVersion ?: "unknown"}" +
            (identity.appId?.let { " app/$it" } ?: "")
}

/** Rules for a config pushed during a session. */
object SessionUpdate {
    // The watch depends on the recipient and the backend alone.
    fun corridorMoved(previous: EmbedConfig, next: EmbedConfig): Boolean =
        previous.recipient != next.recipient || previous.backendUrl != next.backendUrl
}
