package io.lanvira.auth.internal

import io.lanvira.auth.AuthRepository
import io.lanvira.auth.session.AuthSessionResponseDeserializer
import io.lanvira.auth.session.internal.MapRawAuthSessionResponseToAuthSessionResponse
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.KtorWrapper
import me.tatarka.inject.annotations.Inject

@Inject
class RealAuthRepository(
    private val ktorWrapper: KtorWrapper,
    private val lanviraLogger: LanviraLogger,
    private val authSessionResponseDeserializer: AuthSessionResponseDeserializer,
    private val mapRawAuthSessionResponseToAuthSessionResponse:
        MapRawAuthSessionResponseToAuthSessionResponse,
) : AuthRepository {

}
