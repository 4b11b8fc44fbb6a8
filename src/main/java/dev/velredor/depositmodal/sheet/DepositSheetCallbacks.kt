/*
 * Bundles optional handlers for deposit sheet events; each is nullable and defaults to null, so
 * callers set only the events they need, and invokers must null-check first.
 */
package dev.velredor.depositmodal.sheet

import dev.velredor.depositmodal.DepositRow
import dev.velredor.depositmodal.JsonValue

/**
 * A plain class, not a data class, so instances compare by identity and have no generated copy.
 */
class DepositSheetCallbacks(
    val onReady: (() -> Unit)? = null,
    val onLifecycle: ((JsonValue) -> Unit)? = null,
    val onAnalytics: ((JsonValue) -> Unit)? = null,
    val onError: ((JsonValue) -> Unit)? = null,
    val onDepositSettled: ((DepositRow) -> Unit)? = null,
    val onFatal: ((Throwable) -> Unit)? = null,
    val onDismiss: (() -> Unit)? = null,
    val onWalletConnectRequested: (() -> Unit)? = null,
    val onWalletDisconnectRequested: (() -> Unit)? = null,
)
