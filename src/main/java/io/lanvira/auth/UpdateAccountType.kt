package io.lanvira.auth

/**
 * Replaces a linked email or phone number; the code was sent to the new value.
 */
internal sealed interface UpdateAccountType {
    data class Email(val oldEmail: String, val newEmail: String, val code: String) : UpdateAccountType

    data class Sms(
        val oldPhoneNumber: String,
        val newPhoneNumber: String,
        val code: String,
    ) : UpdateAccountType
}
