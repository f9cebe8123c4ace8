/*
 * Wraps the login screen's coroutine scope, state holders and AuthRepository into a no-argument
 * function object, so the screen can hand it out as a plain callback. Each call forwards all of
 * them to submit.
 */
package com.rentaro.app.ui.auth

import androidx.compose.runtime.MutableState
import com.rentaro.app.data.auth.AuthRepository
import kotlinx.coroutines.CoroutineScope

private class LoginScreenSubmitCallback(
    private val scope: CoroutineScope,
    private val email: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val mode: MutableState<Mode>,
    private val password: MutableState<String>,
    private val error: MutableState<String?>,
    private val success: MutableState<String?>,
    private val auth: AuthRepository,
) : () -> Unit {
    /**
     * The holders themselves are passed, not their values, so submit sees whatever the fields
     * contain at the moment of the call. Order matters: email and password, like error and
     * success, share a type.
     */
    override fun invoke() = submit(scope, email, loading, mode, password, error, success, auth)
}
