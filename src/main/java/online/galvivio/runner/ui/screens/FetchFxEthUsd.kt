/*
 * Same ETH/USD lookup as fetchEthUsd; any failure yields null.
 */
package online.galvivio.runner.ui.screens

fun fetchFxEthUsd(): Double? = try {
    online.galvivio.runner.net.ButterRepo.ethUsd()
} catch (_: Throwable) {
    null
}
