package io.lanvira.auth

import io.lanvira.auth.internal.LoginMethod
import io.lanvira.auth.session.internal.AuthSessionResponse
import io.lanvira.auth.session.internal.SessionUpdateAction
import io.lanvira.di.KmpAppScope
import io.lanvira.logging.LanviraLogger
import io.lanvira.network.ApiResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import me.tatarka.inject.annotations.Inject

@KmpAppScope
@Inject
internal class RealAuthRefreshService(
  private val authRepository: AuthRepository,
  private val lanviraLogger: LanviraLogger,
) : AuthRefreshService {

  /**
   * Guarded by mutex. Entries leave only through the evictions below, so cached successes and
   * cacheable errors remain.
   */
  private val tasks = mutableMapOf<AuthTokens, Deferred<ApiResult<AuthSessionResponse>>>()
  private val mutex = Mutex()

  /**
   * The lock is held across the network call, so refreshes run one at a time, even for different
   * token pairs.
   */
  override suspend fun refreshSession(
    authToken: String,
    refreshToken: String,
    currentLoginMethod: LoginMethod,
  ): ApiResult<AuthSessionResponse> = coroutineScope {
    val requestedTokens = AuthTokens(authToken, refreshToken)

    // The mutex is held for the lookup, the fetch and the eviction, so callers with
    // the same tokens reuse one cached task instead of starting their own.
    mutex.withLock {
      // A cached entry is either a success with rotated tokens or a cacheable HTTP error, and a
      // repeat caller gets that same result without another request.
      tasks[requestedTokens]?.await()?.let { return@coroutineScope it }

      // This task is a child of the caller's scope, so cancelling the caller cancels the fetch and
      // lands in the catch below.
      val newTask = async {
        authRepository.refreshSession(authToken, refreshToken, currentLoginMethod)
      }
      tasks[requestedTokens] = newTask

      val result = try {
        newTask.await()
      } catch (e: CancellationException) {
        // Evict the cancelled task so a later caller with the same tokens does not
        // receive its CancellationException.
        tasks.remove(requestedTokens)
        throw e
      }

      when (result) {
        is ApiResult.Success -> {
          // Server didn't rotate tokens — evict so the result isn't reused for these tokens.
          val wouldReturnSameTokens =
            getAccessToken(result.value) == requestedTokens.accessToken &&
              getRefreshToken(result.value) == requestedTokens.refreshToken
          // A Clear action yields null tokens, which never equal the non-null requested ones, so a
          // Clear result stays cached for these tokens.
          if (result.value.sessionUpdateAction is SessionUpdateAction.Ignore || wouldReturnSameTokens) {
            lanviraLogger.debug(
              "Session refresh: no new tokens issued " +
                "(action=${result.value.sessionUpdateAction::class.simpleName}), " +
                "evicting cached response",
            )
            tasks.remove(requestedTokens)
          }
        }
        is ApiResult.Error -> {
          // Only an HttpError with a cacheable code stays cached; any other failure is
          // evicted so the next caller retries.
          val isCacheable =
            result is ApiResult.Error.HttpError &&
              result.code in SESSION_REFRESH_CACHEABLE_CODES
          if (!isCacheable) {
            lanviraLogger.debug(
              "Session refresh: transient failure (${result::class.simpleName}), " +
                "evicting cached response so next caller retries",
            )
            tasks.remove(requestedTokens)
          }
        }
      }

      result
    }
  }

  private fun getAccessToken(response: AuthSessionResponse): String? =
    when (val a = response.sessionUpdateAction) {
      is SessionUpdateAction.Set -> a.authSessionResponseTokens.token
      is SessionUpdateAction.Ignore -> a.accessToken
      SessionUpdateAction.Clear -> null
    }

  private fun getRefreshToken(response: AuthSessionResponse): String? =
    when (val a = response.sessionUpdateAction) {
      is SessionUpdateAction.Set -> a.authSessionResponseTokens.refreshToken
      is SessionUpdateAction.Ignore -> a.refreshToken
      SessionUpdateAction.Clear -> null
    }
}
