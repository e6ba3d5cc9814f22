/*
 * Reads ETH/USD from ButterRepo, turning any thrown Throwable into null.
 */
package online.galvivio.runner.ui.screens

fun fetchEthUsd(): Double? = try {
    online.galvivio.runner.net.ButterRepo.ethUsd()
} catch (e: Throwable) {
    null
}
