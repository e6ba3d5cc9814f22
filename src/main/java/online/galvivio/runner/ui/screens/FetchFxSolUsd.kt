/*
 * Reads SOL/USD from ButterRepo, turning any thrown Throwable into null.
 */
package online.galvivio.runner.ui.screens

fun fetchFxSolUsd(): Double? = try {
    online.galvivio.runner.net.ButterRepo.solUsd()
} catch (_: Throwable) {
    null
}
