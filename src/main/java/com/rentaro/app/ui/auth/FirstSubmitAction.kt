/*
 * Builds a no-argument callback that calls submit with the shared form states and the auth
 * repository.
 */
package com.rentaro.app.ui.auth

import androidx.compose.runtime.MutableState
import com.rentaro.app.data.auth.AuthRepository
import kotlinx.coroutines.CoroutineScope

/**
 * The lambda captures the state holders, not their values, so edits made after it is built still
 * reach submit.
 */
fun firstSubmitAction(
    scope: CoroutineScope,
    email: MutableState<String>,
    loading: MutableState<Boolean>,
    mode: MutableState<Mode>,
    password: MutableState<String>,
    error: MutableState<String?>,
    success: MutableState<String?>,
    auth: AuthRepository,
): () -> Unit = { submit(scope, email, loading, mode, password, error, success, auth) }
