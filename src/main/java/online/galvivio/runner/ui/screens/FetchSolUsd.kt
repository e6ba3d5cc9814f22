/*
 * Same SOL/USD lookup as fetchFxSolUsd; any failure yields null.
 */
package online.galvivio.runner.ui.screens

fun fetchSolUsd(): Double? = try {
    online.galvivio.runner.net.ButterRepo.solUsd()
} catch (_: Throwable) {
    null
}
