/*
 * Drives the sign-in form from a one-shot script, filling the shared form states for each step in
 * turn and logging the results under the AppLogin tag.
 */
package com.rentaro.app.ui.auth

import android.app.Activity
import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.rentaro.app.data.auth.AuthRepository
import com.rentaro.app.ui.clips.ClipsShots
import com.rentaro.core.edit.BrowserEmail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Demo run: plays the `mode:address` steps from [LoginDemo.steps] one by one,
 * logging the error line and taking a screenshot after each submitted step.
 * An address the browser check lets through is not submitted.
 */
suspend fun runLoginDemo(
    context: Context,
    mode: MutableState<Mode>,
    email: MutableState<String>,
    password: MutableState<String>,
    error: MutableState<String?>,
    success: MutableState<String?>,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    auth: AuthRepository,
) {
    // Clearing the script after reading it makes it play only once; a null script returns at once.
    val steps = LoginDemo.steps ?: return
    LoginDemo.steps = null
    // Screenshots are taken only when the context is an Activity.
    val activity = context as? Activity
    delay(1500)
    // Items without a colon are dropped before indexing, so "signup:a;junk;reset:c" gives two
    // steps.
    steps.split(';').filter { it.contains(':') }.forEachIndexed { index, step ->
        val (cmd, addr) = step.split(':', limit = 2)
        // Any other command word falls back to sign-in.
        mode.value = when (cmd) {
            "reset" -> Mode.RESET
            "signup" -> Mode.SIGNUP
            else -> Mode.SIGNIN
        }
        email.value = addr
        password.value = "secret12"
        // Both message lines are cleared so the log shows only this step's result.
        error.value = null
        success.value = null
        delay(500)

        if (BrowserEmail.message(addr) != null) {
            submit(scope, email, loading, mode, password, error, success, auth)
            // The error line is read as soon as submit returns, and null is logged as NOTHING
            // SHOWN.
            val line = error.value ?: "NOTHING SHOWN"
            Log.i("AppLogin", "$cmd '$addr': $line (sending: ${loading.value})")
            if (activity != null) ClipsShots.shot(activity, "${index + 1}_$cmd", 700L)
        } else {
            Log.i("AppLogin", "$cmd '$addr': the browser lets it through (not pressed: a check sends nothing)")
        }
    }
    Log.i("AppLogin", "s1 done")
}
