/*
 * Bundles the reset-password screen's scope, state holders, AuthRepository and onDone callback
 * into a no-argument function. Each call forwards them unchanged to submitNewPassword.
 */
package com.rentaro.app.ui.auth

import androidx.compose.runtime.MutableState
import com.rentaro.app.data.auth.AuthRepository
import kotlinx.coroutines.CoroutineScope

private class ResetPasswordConfirmSaveCallback(
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val done: MutableState<Boolean>,
    private val pw: MutableState<String>,
    private val confirm: MutableState<String>,
    private val error: MutableState<String?>,
    private val auth: AuthRepository,
    private val onDone: () -> Unit,
) : () -> Unit {
    /**
     * The argument order must match submitNewPassword's parameters, because pw and confirm share a
     * type and a swap would still compile.
     */
    override fun invoke() = submitNewPassword(scope, saving, done, pw, confirm, error, auth, onDone)
}
