/*
 * Shows the screen where a user sets a new password after opening a recovery link, and sends that
 * password through AuthRepository. ResetPasswordScreen keeps all form state in remembered
 * MutableState holders and hands them to submitNewPassword. That function checks the input, then
 * updates the password in the screen's coroutine scope. On success it sets done, waits, ends
 * recovery and calls onDone. When the Recovery state is EXPIRED, ResetPasswordBody is drawn
 * instead of the form. selectMode and launchGoogleSignIn likewise write only into state objects
 * their caller owns.
 */
package com.rentaro.app.ui.auth

import android.content.Context
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.app.data.auth.Recovery
import com.rentaro.app.ui.design.FixedFontScale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Switches the login mode and clears any pending error and info message.
private fun selectMode(
    mode: Mode,
    modeState: MutableState<Mode>,
    error: MutableState<String?>,
    message: MutableState<String?>,
) {
    modeState.value = mode
    error.value = null
    message.value = null
}

// Opens the Google sign-in page in a custom tab; on failure, stops loading and shows the error.
private fun launchGoogleSignIn(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    auth: AuthRepository,
) {
    // loading is set before the tab opens and is cleared only in onFailure, so after a successful
    // launch the caller stays in the loading state.
    loading.value = true
    error.value = null
    runCatching {
        // setShowTitle(false) hides the page title in the tab's toolbar; any exception from
        // building the URL or launching the tab lands in onFailure.
        CustomTabsIntent.Builder().setShowTitle(false).build().launchUrl(context, auth.googleSignInUrl())
    }.onFailure { e ->
        loading.value = false
        error.value = e.message
    }
}

@Composable
fun ResetPasswordScreen(
    auth: AuthRepository,
    state: Recovery,
    onDone: () -> Unit,
) {
    FixedFontScale {
        // This scope is tied to the composition, so leaving the screen cancels an update that is
        // still running.
        val scope = rememberCoroutineScope()
        // These holders use remember, so they survive recomposition but not a configuration
        // change.
        val newPassword = remember { mutableStateOf("") }
        val confirm = remember { mutableStateOf("") }
        val showPassword = remember { mutableStateOf(false) }
        val saving = remember { mutableStateOf(false) }
        val done = remember { mutableStateOf(false) }
        val error = remember { mutableStateOf<String?>(null) }

        AuthPage {
            // An expired or used link shows its notice instead of the form.
            if (state == Recovery.EXPIRED) {
                ResetPasswordBody(state, auth, onDone, scope, newPassword, showPassword, confirm, saving, done, remember { mutableStateOf("") })
                return@AuthPage
            }
            Text(
                "Choose a new password",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(Modifier.height(8.dp))
            if (done.value) {
                Text(
                    "Password updated. Logging you in…",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator(
                    modifier = Modifier.size(28.dp),
                    strokeWidth = 2.5.dp,
                    color = MaterialTheme.colorScheme.primary,
                )
            } else {
                Text(
                    "Set a new password for your account.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(24.dp))
                OutlinedTextField(
                    value = newPassword.value,
                    onValueChange = { newPassword.value = it },
                    label = { Text("New password") },
                    visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true,
                    textStyle = fixedSp(16f),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    trailingIcon = {
                        TextButton(onClick = { showPassword.value = !showPassword.value }) {
                            Text(if (showPassword.value) "Hide" else "Show", color = MaterialTheme.colorScheme.primary)
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(16.dp))
                OutlinedTextField(
                    value = confirm.value,
                    onValueChange = { confirm.value = it },
                    label = { Text("Confirm new password") },
                    visualTransformation = if (showPassword.value) VisualTransformation.None else PasswordVisualTransformation(),
                    singleLine = true,
                    textStyle = fixedSp(16f),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(20.dp))
                Button(
                    onClick = {
                        submitNewPassword(scope, saving, done, newPassword, confirm, error, auth, onDone)
                    },
                    enabled = newPassword.value.isNotEmpty() && confirm.value.isNotEmpty(),
                    shape = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                ) { SaveButtonContent(saving.value, "Update Password") }
                error.value?.let { msg ->
                    Spacer(Modifier.height(10.dp))
                    // Only the form branch shows error, so nothing set while done is true appears
                    // on screen.
                    Text(msg, color = Color(0xFFB91C1C), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

internal fun submitNewPassword(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    done: MutableState<Boolean>,
    newPassword: MutableState<String>,
    confirm: MutableState<String>,
    error: MutableState<String?>,
    auth: AuthRepository,
    onDone: () -> Unit,
) {
    // Blocks a second submit while a save is running or after success; a double tap hits this
    // check because saving is set before the coroutine starts.
    if (saving.value || done.value) return
    if (newPassword.value.isEmpty() || confirm.value.isEmpty()) return
    error.value = null
    // length counts UTF-16 units. For example, "abc1234" has 7, so it gets this message and the
    // match check is never reached.
    if (newPassword.value.length < 8) {
        error.value = "Your new password needs at least 8 characters."
        return
    }
    // The match check comes after the length check, so a short password is reported as too short
    // even when the two fields differ.
    if (newPassword.value != confirm.value) {
        error.value = "The two passwords don’t match."
        return
    }
    // Set synchronously, before launch, so the guard above takes effect at once, not when the
    // coroutine first runs.
    saving.value = true
    scope.launch {
        try {
            auth.setNewPassword(newPassword.value)
            done.value = true
            // Keeps the "Password updated" text and spinner on screen for 1200 ms before recovery
            // ends and the screen is left.
            delay(1200)
            // Recovery ends before onDone, so whatever onDone shows does not see an active
            // recovery.
            auth.endRecovery()
            onDone()
        } catch (e: Exception) {
            // If the exception has no message, a fixed fallback text is shown.
            error.value = e.message ?: "Could not update your password. Request a new reset link."
        } finally {
            // Runs on success, failure and cancellation alike, so the button's spinner always
            // stops.
            saving.value = false
        }
    }
}
