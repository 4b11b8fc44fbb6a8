package dev.velredor.depositmodal.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import dev.velredor.depositmodal.BridgeHost
import dev.velredor.depositmodal.EmbedConfig
import dev.velredor.depositmodal.sheet.DepositSheetCallbacks
import dev.velredor.depositmodal.sheet.DepositSheetDialog

/** The README's example: an Activity that shows the deposit sheet. */
class ExampleActivity : Activity() {
    // The deposit backend stand-in from stubs/, started as the README shows.
    var config = EmbedConfig(recipient = "0xRecipient", backendUrl = "http://127.0.0.1:8787")
    var handlers = BridgeHost.Handlers()
    var callbacks = DepositSheetCallbacks(
        onDepositSettled = { row -> Log.i("Example", "deposit ${row.id} settled: ${row.amount}") },
        onFatal = { error -> Log.e("Example", "the deposit page failed", error) },
        onDismiss = { finish() },
    )
    lateinit var sheet: DepositSheetDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sheet = DepositSheetDialog(
            context = this,
            config = { config },
            handlers = { handlers },
            callbacks = callbacks,
            app = packageName to "Example shop",
        )
        sheet.show()
    }

    override fun onResume() {
        super.onResume()
        // Settled deposits are looked for again when the app comes back.
        sheet.onHostResumed()
    }
}
