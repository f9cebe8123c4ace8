/*
 * Holds the same fields as ResetPasswordConfirmSaveCallback and forwards them to submitNewPassword
 * in the same way.
 */
package com.rentaro.app.ui.auth

import androidx.compose.runtime.MutableState
import com.rentaro.app.data.auth.AuthRepository
import kotlinx.coroutines.CoroutineScope

private class ResetPasswordSaveCallback(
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
     * pw and confirm are both MutableState<String>, so a swapped order would compile silently.
     */
    override fun invoke() = submitNewPassword(scope, saving, done, pw, confirm, error, auth, onDone)
}
