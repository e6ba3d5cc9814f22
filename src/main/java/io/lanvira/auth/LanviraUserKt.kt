package io.lanvira.auth

import io.lanvira.wallet.walletApi.WalletApiPayload
import kotlinx.serialization.serializer

suspend inline fun <reified T> LanviraUser.generateAuthorizationSignature(payload: WalletApiPayload<T>): Result<String> {
    // Reified T lets the payload serializer be built without callers passing one.
    val serializer = WalletApiPayload.serializer(serializer<T>())
    return generateAuthorizationSignature(payload, serializer)
}
