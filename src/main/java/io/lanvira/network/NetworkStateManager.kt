package io.lanvira.network

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

interface NetworkStateManager {
    val current: NetworkState

    fun observeNetworkChanges(): Flow<NetworkState>

    /**
     * Emits each time the network goes from a state that isn't confirmed
     * connected to a confirmed connected state. Does not re-emit if already
     * confirmed connected.
     *
     * Derived from [observeNetworkChanges].
     */
    fun observeNetworkRestored(): Flow<Unit> =
        flow {
            // Seeding with the current state means no signal is emitted if the network is already
            // confirmed connected when collection starts.
            var previousState = current
            observeNetworkChanges().collect { newState ->
                if (!isConfirmedConnected(previousState) && isConfirmedConnected(newState)) {
                    emit(Unit)
                }
                // This updates on every state, so a drop followed by a reconnect emits again.
                previousState = newState
            }
        }
}

/**
 * Runs [block] only if the current network state isn't confirmed disconnected,
 * otherwise returns a failure with [NoNetworkException].
 */
inline fun <R> NetworkStateManager.failIfNetworkConfirmedDisconnectedElse(block: () -> Result<R>): Result<R> =
    if (isConfirmedDisconnected(current)) Result.failure(NoNetworkException) else block()

/**
 * Runs [block] only if the receiver isn't confirmed disconnected,
 * otherwise returns a failure with [NoNetworkException].
 */
inline fun <R> NetworkState.failIfNetworkConfirmedDisconnectedElse(block: () -> Result<R>): Result<R> =
    if (isConfirmedDisconnected(this)) Result.failure(NoNetworkException) else block()
