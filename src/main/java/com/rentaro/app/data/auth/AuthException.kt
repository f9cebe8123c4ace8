package com.rentaro.app.data.auth

/**
 * An auth-call failure. [transient] marks a failure that a retry might get
 * past, as opposed to a real rejection.
 */
class AuthException(message: String, val transient: Boolean = false) : Exception(message)
