/*
 * Adapts a DepositSheetDialog into a (String, JsonValue?) callback that forwards every call to
 * onPageEvent.
 */
package dev.velredor.depositmodal.sheet

import dev.velredor.depositmodal.JsonValue

internal class OnPageEventRef(private val receiver: DepositSheetDialog) : (String, JsonValue?) -> Unit {
    override fun invoke(event: String, payload: JsonValue?) = receiver.onPageEvent(event, payload)
}
