package com.rentaro.app.data.auth

/** How a sign-in attempt ended. */
sealed interface AuthResult {
    /** Signed in, or handed to the browser to finish signing in. */
    data object Success : AuthResult

    /** The account waits for the emailed confirmation. */
    data object VerificationSent : AuthResult

    data class Failure(val message: String) : AuthResult
}
