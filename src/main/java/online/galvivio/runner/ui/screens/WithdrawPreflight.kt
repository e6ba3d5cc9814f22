package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableState
import online.galvivio.runner.net.WithdrawApi

/** Runs the withdraw preflight check; any failure is captured in the returned [Result]. */
suspend fun requestPreflight(
    src: String,
    destination: MutableState<String>,
    amountLamports: MutableState<Long>,
    chain: MutableState<String>,
): Result<WithdrawApi.Preflight> = runCatching {
    // Each state's value is read once, when this runs; later edits to those states do not change
    // the request.
    WithdrawApi.preflight(
        src, destination.value,
        amountLamports.value,
        chain = chain.value,
    )
}
