/*
 * Adapts a DepositSheetDialog into a URL callback that forwards each call to openExternally.
 */
package dev.velredor.depositmodal.sheet

internal class OpenExternallyRef(private val receiver: DepositSheetDialog) : (String) -> Unit {
    override fun invoke(url: String) = receiver.openExternally(url)
}
