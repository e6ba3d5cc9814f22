package io.lanvira.network

enum class NetworkState {
    Connected,
    Disconnected,
    Unknown,
}

/**
 * Unknown is neither confirmed connected nor confirmed disconnected.
 */
fun isConfirmedConnected(state: NetworkState): Boolean = state == NetworkState.Connected

fun isConfirmedDisconnected(state: NetworkState): Boolean = state == NetworkState.Disconnected

val NetworkState.isConfirmedConnected: Boolean
    @JvmName("confirmedConnected") get() = isConfirmedConnected(this)

val NetworkState.isConfirmedDisconnected: Boolean
    @JvmName("confirmedDisconnected") get() = isConfirmedDisconnected(this)

@JvmName("isConfirmedDisconnectedReceiver")
fun NetworkState.isConfirmedDisconnected(): Boolean = isConfirmedDisconnected(this)
