package io.lanvira.auth.customAuth

import io.lanvira.auth.AuthenticationException

class CustomAuthException(message: String) : AuthenticationException(message)
