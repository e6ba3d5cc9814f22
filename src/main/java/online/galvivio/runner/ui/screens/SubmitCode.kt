package online.galvivio.runner.ui.screens

import androidx.compose.runtime.MutableState

import online.galvivio.runner.net.GateClient

/** Redeems the entered code; a failure is kept in the result instead of thrown. */
fun submitCode(code: String): Result<Boolean> =
    runCatching { GateClient.redeem(code) }
