/*
 * Draws the authentication card, which has three modes: sign in, create account and password
 * reset. All of its form state lives in MutableState objects that the caller owns and passes in.
 * Typing writes to the email and password states. The submit button and both keyboard actions call
 * submit with the same set of state objects. The Google row instead launches signInWithGoogle in
 * the caller's scope. Every change of mode clears the error and info messages, so a message from
 * one mode never carries over into the next.
 */
package com.rentaro.app.ui.auth

import android.content.Context
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.app.data.auth.AuthResult
import com.rentaro.app.ui.common.AlertBox
import com.rentaro.app.ui.common.FormField
import com.rentaro.app.ui.common.GoogleG
import com.rentaro.app.ui.common.RingSpinner
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.common.SubmitButton
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r16
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because this is a ColumnScope extension, it must be called inside a Column. That parent column
 * stacks the card Box and the Legal text below it.
 */
@Composable
internal fun ColumnScope.AuthPageContent(
    context: Context,
    showNotice: Boolean,
    authRepository: AuthRepository,
    modeState: MutableState<Mode>,
    errorState: MutableState<String?>,
    infoState: MutableState<String?>,
    redirectingState: MutableState<Boolean>,
    scope: CoroutineScope,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    passwordVisibleState: MutableState<Boolean>,
    submittingState: MutableState<Boolean>,
) {
    // These delegates read and write the caller's MutableState objects, so every assignment below
    // changes state the caller owns and also passes to submit.
    var mode by modeState
    var errorMessage by errorState
    var infoMessage by infoState
    var isRedirecting by redirectingState
    var email by emailState
    var passwordText by passwordState
    var passwordVisible by passwordVisibleState
    // isSubmitting is read-only here; only submit, which receives submittingState, changes
    // it.
    val isSubmitting by submittingState

    // Starts Google sign-in; a failure clears the redirecting state and
    // shows the error inline.
    val startGoogle: () -> Unit = {
        isRedirecting = true
        errorMessage = null
        scope.launch {
            // The when lists all three AuthResult cases. Success and VerificationSent do nothing
            // here, so isRedirecting stays true and the Google row keeps its spinner and stays
            // disabled. Nothing in this function resets it on those outcomes.
            when (val result = authRepository.signInWithGoogle(context)) {
                is AuthResult.Success -> Unit
                is AuthResult.VerificationSent -> Unit
                is AuthResult.Failure -> {
                    // Clearing the flag re-enables the Google row, because its press is gated on
                    // !isRedirecting, and it brings back the G icon and its label.
                    isRedirecting = false
                    // The failure text shows in the error AlertBox below the form fields, in any
                    // mode that is current when the coroutine finishes.
                    errorMessage = result.message
                }
            }
        }
    }

    // The card keeps its frame and padding in every mode; only the content above the form fields
    // changes.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .surface(
                bg = SW.Card,
                border = W.white(0.08f),
                shape = r16,
            )
            .padding(28.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // RESET mode replaces the notice, the tabs, the Google button and the divider with a
            // heading. The email field, alerts and submit button below are shared by all modes.
            if (mode == Mode.RESET) {
                Column(
                    modifier = Modifier.padding(bottom = 20.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    T(
                        "Reset your password",
                        size = 17f,
                        color = W.White,
                        weight = Wt.Bold,
                    )
                    T(
                        "Enter the email you signed up with and we'll send you a link to set a new password.",
                        size = 12f,
                        color = W.Zinc500Site,
                        leading = 1.625f,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            } else {
                // The caller decides whether the notice appears; it is never shown in RESET mode.
                if (showNotice) {
                    InAppNotice(context)
                }

                // Sign in / Create account tabs
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 28.dp)
                        .surface(
                            bg = W.white(0.04f),
                            border = null,
                            shape = r12,
                        )
                        .padding(4.dp),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only SIGNIN and SIGNUP are tabs. RESET is reached only through the "Forgot
                    // password?" link and left through the back link.
                    listOf(
                        Mode.SIGNIN to "Sign in",
                        Mode.SIGNUP to "Create account",
                    ).forEach { (tabMode, label) ->
                        val active = mode == tabMode
                        // animateColorAsState runs once per tab inside forEach. The list is fixed,
                        // so the call order is the same on every recomposition and each tab keeps
                        // its own animation. When active flips, the colour moves to the new target
                        // over 150 ms.
                        val bg by animateColorAsState(
                            if (active) W.white(0.09f)
                            else Color.Transparent,
                            animationSpec = tween(150),
                            label = "tab",
                        )
                        // The label colour follows the same rule as the background. The active tab
                        // goes white and the inactive one goes grey, also over 150 ms.
                        val fg by animateColorAsState(
                            if (active) W.White else W.Zinc500Site,
                            animationSpec = tween(150),
                            label = "tabt",
                        )
                        // weight(1f) splits the row width evenly between the two tabs, less the
                        // 2.dp gap.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .surface(bg = bg, border = null, shape = r8)
                                .press(shape = r8) {
                                    // Switching tabs keeps the typed email and password. Only the
                                    // messages are cleared, unlike the "Forgot password?" link,
                                    // which also empties the password.
                                    mode = tabMode
                                    errorMessage = null
                                    infoMessage = null
                                }
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            T(
                                label,
                                size = 13f,
                                color = fg,
                                weight = Wt.Semibold,
                                maxLines = 1,
                            )
                        }
                    }
                }

                // The press is disabled while isRedirecting is true, so a second tap cannot launch
                // another Google sign-in while one is running.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 20.dp)
                        .surface(
                            bg = W.white(0.04f),
                            border = W.white(0.1f),
                            shape = r12,
                        )
                        .press(
                            enabled = !isRedirecting,
                            pressedBg = W.white(0.04f),
                            shape = r12,
                            onClick = startGoogle,
                        )
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The spinner takes the icon's place, so the row keeps one leading graphic in
                    // both states.
                    if (isRedirecting) {
                        RingSpinner(
                            size = 16.dp,
                            track = W.white(0.2f),
                            head = W.White,
                        )
                    } else {
                        GoogleG(18.dp)
                    }
                    T(
                        if (isRedirecting) "Redirecting…" else "Continue with Google",
                        size = 13f,
                        color = W.White,
                        weight = Wt.Semibold,
                        maxLines = 1,
                    )
                }

                // "or continue with email" divider
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // A full-width 1.dp line. Box centres its children and draws them in order, so
                    // this line is drawn first, underneath the label.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(W.white(0.07f)),
                    )
                    // The label is drawn over the middle of the line. Its card-coloured background
                    // hides the line behind the text, which leaves a gap, and the 12.dp padding
                    // widens that gap on each side.
                    Box(
                        modifier = Modifier
                            .background(SW.Card)
                            .padding(horizontal = 12.dp),
                    ) {
                        T(
                            "or continue with email",
                            size = 11f,
                            color = W.Zinc600Site,
                            maxLines = 1,
                        )
                    }
                }
            }

            // Form fields
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // onDone calls submit directly, so the keyboard action is not gated by
                // the SubmitButton enabled condition.
                FormField(
                    value = email,
                    onChange = { email = it },
                    placeholder = "Email address",
                    leading = "Mail",
                    keyboardType = KeyboardType.Email,
                    imeAction = if (mode == Mode.RESET) ImeAction.Go else ImeAction.Next,
                    onDone = {
                        submit(
                            scope, emailState, submittingState, modeState, passwordState,
                            errorState, infoState, authRepository,
                        )
                    },
                )
                // The password field is hidden in RESET mode, but passwordState is still passed to
                // submit.
                if (mode != Mode.RESET) {
                    FormField(
                        value = passwordText,
                        onChange = { passwordText = it },
                        placeholder = "Password",
                        leading = "Lock",
                        password = true,
                        shown = passwordVisible,
                        onToggleShown = { passwordVisible = !passwordVisible },
                        eyeBox = true,
                        imeAction = ImeAction.Go,
                        onDone = {
                            submit(
                                scope, emailState, submittingState, modeState, passwordState,
                                errorState, infoState, authRepository,
                            )
                        },
                    )
                }

                // The link appears only in SIGNIN, not in SIGNUP.
                if (mode == Mode.SIGNIN) {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        T(
                            "Forgot password?",
                            size = 11f,
                            color = W.Zinc500Site,
                            modifier = Modifier.press {
                                mode = Mode.RESET
                                // The password is emptied because the reset form has no password
                                // field. submit then reads this empty value through passwordState.
                                passwordText = ""
                                errorMessage = null
                                infoMessage = null
                            },
                        )
                    }
                }

                // Both AlertBoxes are composed whenever either message is set, and each receives
                // its own message, which may be null.
                if (errorMessage != null || infoMessage != null) {
                    AlertBox(text = errorMessage, error = true)
                    AlertBox(text = infoMessage, error = false)
                }

                // The when has no else branch and covers SIGNIN, SIGNUP and RESET. A new Mode
                // value would need its own label here.
                val btnLabel = when (mode) {
                    Mode.SIGNIN -> "Sign in"
                    Mode.SIGNUP -> "Create account"
                    Mode.RESET -> "Send reset link"
                }
                SubmitButton(
                    label = btnLabel,
                    enabled = email.isNotBlank() &&
                        (mode == Mode.RESET || passwordText.isNotEmpty()),
                    busy = isSubmitting,
                    trailing = "ArrowRight",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    onClick = {
                        submit(
                            scope, emailState, submittingState, modeState, passwordState,
                            errorState, infoState, authRepository,
                        )
                    },
                )

                // The back link appears only in RESET.
                if (mode == Mode.RESET) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .press {
                                // Returning to SIGNIN keeps the email, and the password is already
                                // empty from the "Forgot password?" link. Clearing the messages
                                // drops any reset result or error.
                                mode = Mode.SIGNIN
                                errorMessage = null
                                infoMessage = null
                            }
                            .padding(top = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        T(
                            "← Back to sign in",
                            size = 11f,
                            color = W.Zinc500Site,
                        )
                    }
                }
            }
        }
    }

    // Legal sits in the caller's column after the card, so it shows in every mode.
    Legal(context)
}
