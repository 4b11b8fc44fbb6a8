/*
 * Adapts a DepositWebView into a script callback; each call evaluates the script through post.
 */
package dev.velredor.depositmodal.sheet

internal class PostRef(private val receiver: DepositWebView) : (String) -> Unit {
    override fun invoke(script: String) = receiver.post(script)
}
