/*
 * Compose login form that keeps its fields and messages in saveable states and runs effects for
 * provider errors, a Google redirect timeout, a dev demo hook and repository failure events.
 * submit checks the shared states in a fixed order, sets loading, then launches the repository
 * call for the current mode. Because the same MutableState objects are handed to the form and to
 * submit, every write in submit shows up on the form.
 */
package com.rentaro.app.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.core.edit.BrowserEmail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The login form's submit action checks the entered values and then runs the
// sign-in, sign-up or password-reset request.
@Composable
fun LoginScreen(
    repository: AuthRepository,
    oauthError: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps these values across activity recreation; passing the MutableState
    // objects, not their values, lets callees write back.
    val mode = rememberSaveable { mutableStateOf(Mode.SIGNIN) }
    val email = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val loading = rememberSaveable { mutableStateOf(false) }
    val error = rememberSaveable { mutableStateOf<String?>(null) }
    val success = rememberSaveable { mutableStateOf<String?>(null) }
    val redirecting = rememberSaveable { mutableStateOf(false) }
    val passwordVisible = rememberSaveable { mutableStateOf(false) }
    // Google sign-in needs a browser; without one the notice says so.
    val showNotice = remember { !hasBrowser(context) }
    // An error handed back by the sign-in provider's return shows on the form.
    LaunchedEffect(oauthError) { handleOauthError(oauthError, success, error, redirecting) }
    // A Google redirect that never comes back lets go of the button after a while.
    LaunchedEffect(redirecting.value) { resetGoogleLoadAfterDelay(redirecting) }
    // Dev hook: steps handed in by the launching intent play through this form.
    LaunchedEffect(Unit) { runLoginDemo(context, mode, email, password, error, success, scope, loading, repository) }
    // A refused sign-in comes back as an event; its reason shows on the form.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this collection lasts as long as the screen; clearing success keeps a
        // stale notice from showing beside the error.
        repository.events.collect { if (it is AuthRepository.AuthEvent.Failed) { error.value = it.message; success.value = null } }
    }
    AuthPage {
        AuthPageContent(
            context, showNotice, repository, mode, error, success, redirecting,
            scope, email, password, passwordVisible, loading,
        )
    }
}

internal fun submit(
    scope: CoroutineScope,
    emailState: MutableState<String>,
    loadingState: MutableState<Boolean>,
    modeState: MutableState<Mode>,
    passwordState: MutableState<String>,
    errorState: MutableState<String?>,
    successState: MutableState<String?>,
    repository: AuthRepository,
) {
    // Property delegation means each read fetches the current state value and each assignment
    // writes the state, which triggers recomposition.
    var email by emailState
    var loading by loadingState
    val mode by modeState
    val password by passwordState
    var error by errorState
    var success by successState
    // Each return inside this inline run block leaves submit itself, so any failed check ends the
    // whole call.
    run {
        // A tap while a request is in flight is ignored; loading is set further down before the
        // launch.
        if (loading) return
        val cleanEmail = email.trim()
        // Empty input returns without a message, so the form simply does nothing.
        if (cleanEmail.isEmpty()) return
        if (mode != Mode.RESET && password.isEmpty()) return
        // A non-null message from BrowserEmail blocks the submit and is shown as the error.
        val browserMessage = BrowserEmail.message(email)
        if (browserMessage != null) {
            error = browserMessage
            success = null
            return
        }
        if (mode != Mode.RESET && password.length < 6) {
            // Example: a three-character password gives "currently using 3 characters"; a length
            // of 1 drops the plural s.
            error = "Please lengthen this text to 6 characters or more (you are currently using ${password.length} character${if (password.length == 1) "" else "s"})."
            success = null
            return
        }

        loading = true
        error = null
        success = null

        scope.launch {
            try {
                when (mode) {
                    Mode.RESET -> {
                        repository.sendPasswordReset(cleanEmail)
                        success =
                            "If an account exists for $cleanEmail, a reset link is on its way. " +
                                "It opens only in this app and expires in 15 minutes."
                    }
                    Mode.SIGNUP -> {
                        // Signup email validation runs inside the coroutine; if it returns a
                        // message, signUp is never called.
                        val signupValidationMessage = validateSignupEmail(cleanEmail)
                        if (signupValidationMessage != null) {
                            error = signupValidationMessage
                        } else {
                            val signedIn = repository.signUp(cleanEmail, password)
                            // Only a false result shows the confirm-email notice; a true result
                            // sets no message here.
                            if (!signedIn) {
                                success = "Check your email to confirm your account."
                            }
                        }
                    }
                    Mode.SIGNIN -> {
                        // The result of signIn is not read; a refusal reaches the form through a
                        // thrown exception or the Failed event collected in LoginScreen.
                        repository.signIn(cleanEmail, password)
                    }
                }
            } catch (e: Exception) {
                // A null exception message clears the error instead of showing text.
                error = e.message
            } finally {
                // Runs after success, a validation message or a thrown exception, so the form
                // never stays locked.
                loading = false
            }
        }
    }
}
