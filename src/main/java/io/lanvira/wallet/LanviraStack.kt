package io.lanvira.wallet

/**
 * Where a wallet's keys live: on the device, behind the hidden web view, or on the server (TEE).
 */
enum class LanviraStack {
    OnDevice,
    TEE,
}
