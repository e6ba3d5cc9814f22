/*
 * Connects the PasskeyHandler contract to Android's Credential Manager: JSON request options come
 * in as strings, and the platform's response JSON goes back inside a Result. Both operations wrap
 * the caller's JSON in a request, run the Credential Manager call on the main dispatcher with the
 * constructor's context, and then cast the answer to the public key type. Any Throwable along the
 * way, including a failed cast, is caught and mapped to an AuthenticationException whose message
 * depends on the exception type.
 */
package io.lanvira.sdk.passkey

import android.content.Context

import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialCancellationException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.NoCredentialException

import io.lanvira.auth.AuthenticationException
import io.lanvira.auth.passkey.PasskeyHandler

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Android implementation of PasskeyHandler
class RealPasskeyHandler(
    private val context: Context,
) : PasskeyHandler {

    /**
     * Built on first use by either operation and then shared by both; Kotlin's default lazy
     * initialises it only once, even across threads.
     */
    private val credentialManager: CredentialManager by lazy {
        CredentialManager.create(context)
    }

    override suspend fun createCredential(registrationOptions: String): Result<String> {
        return try {
            val credentialData = registrationOptions

            // Create the public key credential creation request
            val publicKeyCredentialCreationOption = CreatePublicKeyCredentialRequest(credentialData)

            // Execute the request on the main dispatcher
            val result = withContext(Dispatchers.Main) {
                // If the platform returns some other response type, the cast below throws
                // ClassCastException, which the catch maps through the fallback branch.
                credentialManager.createCredential(context, publicKeyCredentialCreationOption)
            } as CreatePublicKeyCredentialResponse

            Result.success(result.registrationResponseJson)

        } catch (e: Throwable) {
            // The stack trace is only logged here, because the mapped exception keeps just a
            // message.
            e.printStackTrace()
            Result.failure(e.toAuthenticationException())
        }
    }

    override suspend fun getCredential(authenticationOptions: String): Result<String> {
        return try {
            // Pass the public key credential request JSON to GetPublicKeyCredentialOption.
            val getPublicKeyCredentialOption = GetPublicKeyCredentialOption(authenticationOptions)

            // The request holds this one option, so only public key credentials are asked for.
            val getCredentialRequest = GetCredentialRequest(listOf(getPublicKeyCredentialOption))

            // Execute the credential retrieval
            val result = withContext(Dispatchers.Main) {
                credentialManager.getCredential(context, getCredentialRequest)
            }

            // A non-passkey credential makes this cast throw, and that error ends up as a failure
            // with its own message.
            val publicKeyCredential = result.credential as PublicKeyCredential
            Result.success(publicKeyCredential.authenticationResponseJson)

        } catch (e: Throwable) {
            Result.failure(e.toAuthenticationException())
        }
    }

    // Maps a Throwable from CredentialManager to a clean AuthenticationException.
    private fun Throwable.toAuthenticationException(): AuthenticationException {
        // Branch order matters: the cancellation, interruption and no-credential types are
        // subclasses of the two generic exceptions, so they must be matched first. For example, a
        // GetCredentialCancellationException gives "User cancelled passkey operation", not "Failed
        // to get passkey: ...".
        val message = when (this) {
            // Catch user-triggered cancellations/interruptions
            is CreateCredentialCancellationException,
            is GetCredentialCancellationException,
            is CreateCredentialInterruptedException,
            is GetCredentialInterruptedException -> "User cancelled passkey operation"

            // No matching passkey credential
            is NoCredentialException -> "No passkey credentials found for this relying party"

            // Catch errors during credential creation
            is CreateCredentialException -> "Passkey creation failed: ${this.message ?: "Unknown creation error"}"

            // Catch errors during credential retrieval
            is GetCredentialException -> "Failed to get passkey: ${this.message ?: "Unknown retrieval error"}"

            // Fallback
            else -> this.message ?: "Unknown passkey error"
        }
        return AuthenticationException(message)
    }
}
