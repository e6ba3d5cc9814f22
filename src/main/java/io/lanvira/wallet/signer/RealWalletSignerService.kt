package io.lanvira.wallet.signer

import io.lanvira.wallet.EmbeddedWallet
import io.lanvira.wallet.LanviraStack

/**
 * Which signing stack backs this wallet.
 *
 * TEE stack: `recoveryMethod == "lanvira-v2"` with a non-null `id`.
 * On-device stack: `recoveryMethod != "lanvira-v2"` or a null `id`.
 */
val EmbeddedWallet.lanviraStack: LanviraStack
    get() = if (recoveryMethod == "lanvira-v2" && id != null) {
        LanviraStack.TEE
    } else {
        // Also the result for any null recoveryMethod.
        LanviraStack.OnDevice
    }
