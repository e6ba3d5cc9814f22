/*
 * Tracks whether the device's default network is validated and keeps the result in a single
 * MutableStateFlow. On construction it checks the ACCESS_NETWORK_STATE permission, seeds the state
 * from the active network and then registers a default-network callback. Seeding and every
 * callback event go through the two updateState overloads. If the permission is missing or
 * registration throws, the state stays Unknown. current, observeNetworkChanges and
 * observeNetworkRestored all read the same flow.
 */
package io.lanvira.sdk.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

import io.lanvira.logging.LanviraLogLevel
import io.lanvira.network.NetworkState
import io.lanvira.network.NetworkStateManager
import io.lanvira.network.isConfirmedConnected

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.reduce

class RealNetworkStateManager(
    private val context: Context,
    private val logLevel: LanviraLogLevel
) : NetworkStateManager {

    private var _networkState = MutableStateFlow<NetworkState>(NetworkState.Unknown)
    private val networkCallback: ConnectivityManager.NetworkCallback

    /**
     * This must stay above the init block: property initializers run in textual order, and
     * setupConnectivity, called from init, uses this manager.
     */
    private var connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    init {
        // The callback is assigned first so it exists before setupConnectivity registers it.
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                printLog { Log.v("Lanvira", "Network onAvailable") }
            }

            override fun onCapabilitiesChanged(
                network: Network,
                networkCapabilities: NetworkCapabilities
            ) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                printLog { Log.v("Lanvira", "Network onCapabilitiesChanged") }
                // Each capability update re-evaluates the state, so a network that becomes
                // validated later moves the state to Connected.
                updateState(networkCapabilities)
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                printLog { Log.v("Lanvira", "Network onLost") }
                updateState(NetworkState.Disconnected)
            }

            override fun onUnavailable() {
                super.onUnavailable()
                printLog { Log.v("Lanvira", "Network onUnavailable") }
                updateState(NetworkState.Disconnected)
            }
        }

        // Without the permission no callback is registered and the state stays Unknown for this
        // instance. A SecurityException is only logged.
        try {
            if (hasAccessNetworkStatePermission()) {
                setupConnectivity()
            } else {
                printLog {
                    Log.i(
                        "Lanvira",
                        "Please add the android.permission.ACCESS_NETWORK_STATE permission to your AndroidManifest to allow Lanvira to determine the device's network state.",
                    )
                }
            }
        } catch (exception: SecurityException) {
            printLog {
                Log.e(
                    "Lanvira",
                    "NetworkStateManager threw Security exception. ${exception.message}",
                )
            }
        }
    }

    override val current: NetworkState
        get() = _networkState.value

    /**
     * Collectors receive the current value first and then each distinct change.
     */
    override fun observeNetworkChanges(): Flow<NetworkState> = _networkState.asSharedFlow()

    // Emits whenever the state goes from not confirmed connected to confirmed connected
    override fun observeNetworkRestored(): Flow<Unit> = flow {
        // reduce takes the state at collection time as its first accumulator, so the starting
        // state never emits. After that, each value is compared with the one before it. The
        // StateFlow never completes, so this runs until the collector is cancelled, and changes
        // the StateFlow conflates can be missed.
        _networkState.reduce { accumulator, value ->
            if (!accumulator.isConfirmedConnected && value.isConfirmedConnected) {
                emit(Unit)
            }
            value
        }
    }

    private fun setupConnectivity() {
        connectivityManager.activeNetwork?.let {
            val networkCapabilities = connectivityManager.getNetworkCapabilities(it)
            if (networkCapabilities != null) {
                updateState(networkCapabilities)
            } else {
                updateState(NetworkState.Disconnected)
            }
        } ?: run {
            updateState(NetworkState.Disconnected)
        }

        printLog { Log.v("Lanvira", "Initial network state: ${_networkState.value}") }
        // Registration happens after seeding, so callbacks start from Connected or Disconnected
        // rather than Unknown.
        connectivityManager.registerDefaultNetworkCallback(networkCallback)
    }

    private fun updateState(networkCapabilities: NetworkCapabilities?) {
        if (networkCapabilities != null) {
            // Only a validated network counts as Connected; missing capabilities or an unvalidated
            // network yield Disconnected.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                updateState(NetworkState.Connected)
            } else {
                updateState(NetworkState.Disconnected)
            }
        } else {
            updateState(NetworkState.Disconnected)
        }
    }

    private fun updateState(newState: NetworkState) {
        // Equal states are skipped, so no change is logged when nothing changed.
        if (newState != _networkState.value) {
            printLog {
                Log.v(
                    "Lanvira",
                    "Device network has changed from: ${_networkState.value} to $newState.",
                )
            }
            _networkState.value = newState
        }
    }

    /**
     * The lambda means the log call and its message are built only when the level is not NONE; any
     * other level logs every message here, verbose ones included.
     */
    private fun printLog(log: () -> Unit) {
        if (logLevel != LanviraLogLevel.NONE) {
            log()
        }
    }

    private fun hasAccessNetworkStatePermission(): Boolean = context.checkSelfPermission(
        Manifest.permission.ACCESS_NETWORK_STATE,
    ) == PackageManager.PERMISSION_GRANTED
}
