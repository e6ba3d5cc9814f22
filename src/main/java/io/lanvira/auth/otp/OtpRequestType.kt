package io.lanvira.auth.otp

/**
 * Where a one-time code is sent; [value] is the email address or phone number.
 */
internal sealed class OtpRequestType(val value: String) {
    class Email(email: String) : OtpRequestType(email)

    class Phone(phoneNumber: String) : OtpRequestType(phoneNumber)
}
