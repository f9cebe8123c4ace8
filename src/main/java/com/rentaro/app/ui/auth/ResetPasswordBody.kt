/*
 * Renders the reset-password card: when recovery is EXPIRED it shows a notice and a way back to
 * sign in, otherwise a form for a new password. All form values live in MutableState objects the
 * caller owns and passes in, and this function only reads and writes them. The local save function
 * checks the input, marks the form as saving and launches the update on the caller's scope. On
 * success it shows a confirmation, waits, ends recovery and calls onDone. The confirm field's Go
 * key and the submit button both call save.
 */
package com.rentaro.app.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.app.data.auth.Recovery
import com.rentaro.app.ui.common.AlertBox
import com.rentaro.app.ui.common.FormField
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.common.SubmitButton
import com.rentaro.app.ui.design.R16
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Body of the reset-password screen: the expired-link notice, or the form for
// choosing a new password.
@Composable
internal fun ColumnScope.ResetPasswordBody(
  recovery: Recovery,
  repository: AuthRepository,
  onDone: () -> Unit,
  scope: CoroutineScope,
  passwordState: MutableState<String>,
  passwordVisibleState: MutableState<Boolean>,
  confirmPasswordState: MutableState<String>,
  savingState: MutableState<Boolean>,
  doneState: MutableState<Boolean>,
  errorState: MutableState<String>,
) {
  // Delegating with by reads and writes through the caller's state objects, so every assignment
  // below, in save or in a field callback, updates the caller's state and recomposes whatever
  // reads it.
  var password by passwordState
  var passwordVisible by passwordVisibleState
  var confirmPassword by confirmPasswordState
  var saving by savingState
  var done by doneState
  var error by errorState

  // The early return while saving or after success stops a double tap, or Go plus a click, from
  // sending a second update. Length is checked before match: "abc" and "abc" get the length
  // message, while "abcdefgh" and "abcdefgi" get the mismatch message.
  fun save() {
    if (saving || done) return
    if (password.length < 8) {
      error = "Use at least 8 characters."
      return
    }
    if (password != confirmPassword) {
      error = "Those don't match yet."
      return
    }
    // Setting saving before launch makes the button busy at once, and clearing error removes any
    // earlier message before the request runs.
    saving = true
    error = ""
    scope.launch {
      val result = repository.updatePassword(password)
      // On failure the repository's message is shown and saving is reset so the user can retry,
      // and done stays false.
      if (result.error != null) {
        error = result.message
        saving = false
        return@launch
      }
      // Setting done shows the success alert and disables the button, and the 1400 ms delay keeps
      // that alert visible before recovery ends and onDone navigates away.
      done = true
      delay(1400)
      repository.endRecovery(true)
      onDone()
    }
  }

  Box(
    Modifier
      .fillMaxWidth()
      .surface(
        bg = SW.card,
        border = W.white(0.08f),
        shape = R16,
      )
      .padding(28.dp),
    contentAlignment = Alignment.TopStart,
  ) {
    // Any recovery value other than EXPIRED falls through to the form.
    if (recovery == Recovery.EXPIRED) {
      Column(horizontalAlignment = Alignment.Start) {
        T(
          "Link expired",
          17f,
          W.white,
          Wt.bold,
          modifier = Modifier.padding(bottom = 8.dp),
        )
        AlertBox(
          text = "This password reset link has expired or was already used.",
          error = true,
          modifier = Modifier.padding(bottom = 16.dp),
        )
        T(
          "Reset links work once, in the browser that asked for them, and last 15 minutes. " +
            "Request a fresh one and open it on this device.",
          12f,
          W.zinc500Site,
          modifier = Modifier.padding(bottom = 20.dp),
          leading = 1.625f,
        )
        // This button runs the same endRecovery(true) and onDone sequence as a successful save,
        // without changing the password.
        SubmitButton(
          "Back to sign in",
          enabled = true,
          busy = false,
          modifier = Modifier.fillMaxWidth(),
          onClick = {
            repository.endRecovery(true)
            onDone()
          },
        )
      }
    } else {
      Column(horizontalAlignment = Alignment.Start) {
        T(
          "Choose a new password",
          17f,
          W.white,
          Wt.bold,
          modifier = Modifier.padding(bottom = 6.dp),
        )
        T(
          "You'll use this the next time you sign in with your email address.",
          12f,
          W.zinc500Site,
          modifier = Modifier.padding(bottom = 20.dp),
        )
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
          // Both fields share passwordVisible, so the toggle on either field shows or hides both.
          FormField(
            placeholder = "New password (min 8 characters)",
            value = password,
            onChange = { password = it },
            leading = "Lock",
            password = true,
            shown = passwordVisible,
            onToggleShown = { passwordVisible = !passwordVisible },
          )
          FormField(
            placeholder = "Confirm new password",
            value = confirmPassword,
            onChange = { confirmPassword = it },
            leading = "Lock",
            password = true,
            shown = passwordVisible,
            onToggleShown = { passwordVisible = !passwordVisible },
            imeAction = ImeAction.Go,
            onDone = ::save,
          )
          AlertBox(text = error, error = true)
          // The text is null until done becomes true.
          AlertBox(
            text = if (done) "Password updated. Taking you to the editor…" else null,
            error = false,
            icon = "Check",
          )
          // The button only needs both fields non-empty. A short or mismatched password still
          // enables it, and save then reports the problem.
          SubmitButton(
            "Save new password",
            enabled = !done && password.isNotEmpty() && confirmPassword.isNotEmpty(),
            busy = saving,
            busyLabel = "Saving…",
            modifier = Modifier.fillMaxWidth(),
            onClick = ::save,
          )
        }
      }
    }
  }
}
