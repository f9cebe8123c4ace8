/*
 * Shows a sign-in screen that keeps the ID, password and several UI flags in remembered Compose
 * state, and hands the actual work to AuthRepository. Password sign-in is launched on the screen's
 * coroutine scope, and social login is started through the repository. Neither call's result is
 * read directly: outcomes arrive as events on auth.events, which one long-lived LaunchedEffect
 * collects and turns into error, notice and mode changes. Starting social login sets oauthPending,
 * which keeps the Sign in button disabled until an oauthError comes in or 15 seconds pass.
 */
package com.rentaro.app.ui.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.app.ui.design.C
import com.rentaro.app.ui.design.FixedFontScale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 로그인 화면.
 *
 * [oauthError] 가 들어오면 소셜 로그인 대기 상태를 풀고 오류로 보여준다.
 */
@Composable
fun LoginScreen(auth: AuthRepository, oauthError: String?) = FixedFontScale {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts at SIGNIN, and the ResetSent event sets it back to SIGNIN; the hint text at the
    // bottom is shown only while it holds that value.
    var mode by remember { mutableStateOf(Mode.SIGNIN) }
    var id by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var showPassword by remember { mutableStateOf(false) }
    // Set true when Sign in is tapped and cleared by any event from auth.events, so the button
    // stays disabled until the repository emits something.
    var loading by remember { mutableStateOf(false) }
    var oauthPending by remember { mutableStateOf(false) }  // 소셜 로그인 진행 중
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }

    // 외부에서 전달된 OAuth 오류 반영.
    LaunchedEffect(oauthError) {
        // The effect is keyed on the message, so it runs only when the value changes; a change
        // back to null leaves the current error on screen.
        if (oauthError != null) {
            oauthPending = false
            notice = null
            error = oauthError
        }
    }

    // 소셜 로그인 대기 표시는 잠시 뒤 자동 해제.
    LaunchedEffect(oauthPending) {
        if (oauthPending) {
            // The effect is keyed on the flag, so if oauthPending turns false early the running
            // delay is cancelled. For example, a tap at 0 s and an oauthError at 3 s clear the
            // flag at 3 s, and the timer never fires.
            delay(15_000)
            oauthPending = false
        }
    }

    // 브라우저 없는 기기 여부 — 한 번만 확인.
    val noBrowser = remember { !hasBrowser(ctx) }

    // Observe one-time events (stable keys so LaunchedEffect doesn't restart).
    LaunchedEffect(Unit) {
        // Every event, whatever its kind, first clears loading before its own handling below.
        auth.events.collect { ev ->
            loading = false
            when (ev) {
                is AuthRepository.AuthEvent.LoggedIn -> {
                    // Only the password is wiped after a successful login; the ID stays in state.
                    password = ""
                    error = null
                }
                is AuthRepository.AuthEvent.Failed -> error = ev.message
                AuthRepository.AuthEvent.ResetSent -> {
                    error = null
                    mode = Mode.SIGNIN
                    // 안내만 보여주고 로그인 모드로 복귀.
                    notice = "New password sent to your email."
                }
            }
        }
    }

    AuthPage {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("lumo", color = C.purpleDark, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Text(".", color = C.purple, fontSize = 26.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.height(2.dp))
        Text("Student account", color = C.subT, fontSize = 13.sp)
        Spacer(Modifier.height(14.dp))

        // 소셜 로그인 — 브라우저가 없으면 안내만 표시.
        KakaoLoginBanner(
            onClick = {
                if (noBrowser) {
                    // Only the error is shown here; oauthPending stays false, so password sign-in
                    // remains available.
                    error = "No browser available."
                } else {
                    error = null
                    notice = null
                    // Set before the call, so the Sign in button is disabled and the 15-second
                    // timer starts even if startSocialLogin returns at once.
                    oauthPending = true
                    auth.startSocialLogin(ctx)
                }
            }
        )
        Spacer(Modifier.height(12.dp))

        OutlinedTextField(
            value = id,
            onValueChange = { id = it },
            label = { Text("ID") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Password") },
            singleLine = true,
            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                TextButton(onClick = { showPassword = !showPassword }) {
                    Text(if (showPassword) "Hide" else "Show")
                }
            },
            modifier = Modifier.fillMaxWidth()
        )

        // Error and notice are independent, so both can show: a Failed event sets error without
        // clearing an earlier notice.
        error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
        notice?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = C.subT, fontSize = 12.sp)
        }

        Spacer(Modifier.height(12.dp))
        Button(
            onClick = {
                error = null
                notice = null
                loading = true
                scope.launch { auth.signIn(id, password) }
            },
            enabled = !loading && !oauthPending,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Sign in")
        }

        Spacer(Modifier.height(10.dp))
        if (mode == Mode.SIGNIN) {
            Text(
                "You're signed up student. Sign in with ID · Password to keep learning.",
                color = C.subT, fontSize = 12.sp, textAlign = TextAlign.Center
            )
        }
    }
}


private val EMAIL_RE = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")
