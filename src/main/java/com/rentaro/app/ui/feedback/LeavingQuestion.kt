/*
 * Shows a feedback sheet at the bottom of the screen once the credits state has loaded and reports
 * a "free" plan with a non-null onboardedAt. LeavingQuestion waits four seconds after becoming
 * eligible, unless the store says it already checked today, then asks the store for a question; a
 * non-null Ask opens the sheet. LeavingForm shows that question with reason chips and a text field
 * and reports the answer through store.send. A positive answer shows a thank-you and closes two
 * seconds later, "Not now" closes after sending a decline, and the close button closes at once
 * while the decline is sent in the background. The two composables share only the open flag,
 * through callbacks; the form keeps its own selection, text and status.
 */
package com.rentaro.app.ui.feedback

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.rentaro.app.AppGraph
import com.rentaro.app.data.feedback.LeavingStore
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.core.feedback.ExitReasons
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Delay, in milliseconds, between the effect starting and the store being asked: 4_000 ms is four
 * seconds.
 */
private const val SHOW_AFTER_MS = 4_000L
private val SHEET = Color(0xFF0E0E12)
private val ROSE400 = Color(0xFFFF637E)
/**
 * Shared by the chips, text field and buttons so their clip, border and press shape match.
 */
private val R8 = RoundedCornerShape(8.dp)

/**
 * Bottom sheet that asks an eligible free user a short feedback question.
 */
@Composable
fun LeavingQuestion(graph: AppGraph, onDashboard: Boolean) {
    // The caller's flag: true while the account screen is up, where no question is asked.
    val skip = onDashboard
    // Both flows are collected as state, so a change recomputes eligible and restarts the effect
    // below.
    val credits by graph.credits.credits.collectAsState()
    val loaded by graph.credits.loaded.collectAsState()
    val leaving = graph.leaving

    // Nothing here sets ask back to null, so once a question is found the effect's first guard
    // stops any further ask() call in this composition.
    val ask = remember { mutableStateOf<LeavingStore.Ask?>(null) }
    // Kept apart from ask so that closing hides the sheet while ask stays non-null, which stops
    // the effect from fetching again.
    val open = remember { mutableStateOf(false) }

    // A null credits value fails both checks, because null never equals "free".
    val eligible = loaded && credits?.plan == "free" && credits?.onboardedAt != null

    // Waits a moment, then asks the store whether there is a question to show.
    LaunchedEffect(eligible, skip, ask.value) {
        // Because eligible, skip and ask are keys, a change to any of them cancels a pending
        // delay; if skip turns true during the four-second wait, ask() is never called.
        if (!eligible || skip || ask.value != null) return@LaunchedEffect

        if (leaving.checkedToday()) return@LaunchedEffect

        delay(SHOW_AFTER_MS)

        // A null result means there is nothing to show, so the state is left unchanged.
        val found = leaving.ask() ?: return@LaunchedEffect
        ask.value = found
        open.value = true
        Log.i("VelmoraLeaving", "shown: ${found.paymentType}, ${found.passes} passes")
    }

    val shown = ask.value
    // Skip hides an open sheet without clearing open, so the sheet comes back when skip turns
    // false again.
    if (!open.value || shown == null || skip) return

    // This scope is tied to the shown sheet and is cancelled when the early return above removes
    // it, which also drops a pending close from afterAnswer.
    val scope = rememberCoroutineScope()

    // Leaves the thank-you message visible for a moment before closing.
    fun afterAnswer() {
        scope.launch {
            delay(2_000)
            open.value = false
        }
    }

    // Records a decline with no reason or text. NonCancellable keeps the send running after
    // setting open to false takes the sheet, and this scope, out of composition. The result of
    // send is ignored.
    fun dismiss() {
        open.value = false
        scope.launch(NonCancellable) { leaving.send(shown.orderId, false, null, null) }
    }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        val sheetShape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)

        // Caps the sheet at 85% of the available height, e.g. 680 dp on an 800 dp box; taller
        // content scrolls.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .heightIn(max = maxHeight * 0.85f)
                .shadow(24.dp, sheetShape)
                .clip(sheetShape)
                .background(SHEET)
                .border(1.dp, W.white(0.1f), sheetShape)
                .press(pressScale = 1f, onClick = {})
                .verticalScroll(rememberScrollState())
                .windowInsetsPadding(WindowInsets.navigationBars)
                .padding(start = 20.dp, top = 12.dp, end = 12.dp, bottom = 20.dp),
        ) {
            Box(Modifier.fillMaxWidth()) {
                Box(Modifier.padding(top = 8.dp, end = 8.dp)) {
                    // onDismiss here only closes the sheet, because the form's own send(false) has
                    // already reported the decline before calling it.
                    LeavingForm(
                        ask = shown,
                        store = leaving,
                        onDone = ::afterAnswer,
                        onDismiss = { open.value = false },
                    )
                }
                // Drawn after the form in the same Box, so it sits over the top-end corner; the
                // end padding on the form's headings keeps their text clear of it.
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(36.dp)
                        .semantics { contentDescription = "Close" }
                        .press(onClick = ::dismiss),
                    contentAlignment = Alignment.Center,
                ) { Lucide("X", 16.dp, W.zinc600Site) }
            }
        }
    }
}

@Composable
private fun LeavingForm(
    ask: LeavingStore.Ask,
    store: LeavingStore,
    onDone: () -> Unit,
    onDismiss: () -> Unit,
) {
    val selectedReason = remember { mutableStateOf<String?>(null) }
    val detail = remember { mutableStateOf("") }
    // A click is ignored while the value is "sending"; "done" replaces the form with the thank-you
    // text, and "error" shows a retry message with Send enabled again.
    val status = remember { mutableStateOf("idle") } // idle | sending | done | error

    val scope = rememberCoroutineScope()

    // A positive answer needs a chosen reason or non-blank text, while a decline may be empty. The
    // sending guard stops a second request while one is in flight.
    fun send(answer: Boolean) {
        if (status.value == "sending") return
        if (answer && selectedReason.value == null && detail.value.isBlank()) return

        status.value = "sending"

        scope.launch {
            // Surrounding space is trimmed and blank input is sent as null, e.g. "  " becomes null
            // and " slow " becomes "slow".
            val text = detail.value.trim().ifEmpty { null }
            val ok = store.send(ask.orderId, answer, selectedReason.value, text)

            // Only a failed positive answer stops here. A decline closes whether or not the send
            // succeeded, and its status stays "sending" until the sheet goes away.
            if (!ok && answer) {
                status.value = "error"
                return@launch
            }

            if (!answer) {
                onDismiss()
                return@launch
            }

            // Setting "done" swaps in the thank-you text on the next composition; onDone then
            // schedules the sheet to close.
            status.value = "done"
            Log.i("VelmoraLeaving", "answered: ${ask.paymentType}")

            onDone()
        }
    }

    if (status.value == "done") {
        Column(Modifier.padding(vertical = 8.dp)) {
            T("Thank you", 17f, W.white, Wt.bold, tracking = (-0.025).em)

            T(
                "This goes straight to the people who build Velmora. We read every answer.",
                13f,
                W.zinc400,
                modifier = Modifier.padding(top = 6.dp),
                leading = 1.625f,
            )
        }
        return
    }

    Column {
        T(
            "Quick question",
            11f,
            W.amber400,
            Wt.bold,
            modifier = Modifier.padding(end = 40.dp),
            tracking = 0.16.em,
            upper = true,
        )

        T(
            ExitReasons.title(ask.paymentType, ask.endedAt),
            17f,
            W.white,
            Wt.bold,
            modifier = Modifier.padding(top = 4.dp, end = 32.dp),
            leading = 1.375f,
            tracking = (-0.025).em,
        )

        T(
            "One tap is enough. It tells us what to fix.",
            12.5f,
            W.zinc500Site,
            modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
        )

        Column(Modifier.padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is highlighted when its key equals selectedReason. Tapping another chip
            // replaces the choice, and tapping the chosen one again leaves it selected.
            ExitReasons.ALL.forEach { reason ->
                val chosen = selectedReason.value == reason.key

                Box(
                    Modifier.fillMaxWidth()
                        .clip(R8)
                        .background(if (chosen) W.amber400.copy(alpha = 0.1f) else W.white(0.03f))
                        .border(1.dp, if (chosen) W.amber400.copy(alpha = 0.5f) else W.white(0.08f), R8)
                        .press(pressScale = 0.99f, shape = R8, onClick = { selectedReason.value = reason.key })
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    T(
                        reason.label,
                        12.5f,
                        if (chosen) W.amber100 else W.zinc300,
                        Wt.medium,
                    )
                }
            }
        }

        // Used only to tint the field's border while it has focus.
        val focused = remember { mutableStateOf(false) }

        Box(
            Modifier.fillMaxWidth()
                .padding(bottom = 12.dp)
                .clip(R8)
                .background(W.white(0.03f))
                .border(1.dp, if (focused.value) W.amber400.copy(alpha = 0.4f) else W.white(0.08f), R8)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Input is cut to 1000 characters, so longer pasted text is truncated. The hint
            // depends on the selected reason and shows only while the field is empty.
            BasicTextField(
                value = detail.value,
                onValueChange = { detail.value = it.take(1000) },
                textStyle = TextStyle(
                    color = W.white,
                    fontSize = 13.sp,
                    lineHeight = 19.5.sp,
                    fontFamily = Fonts.geist,
                ),
                cursorBrush = SolidColor(W.amber400),
                minLines = 2,
                maxLines = 2,
                modifier = Modifier.fillMaxWidth().onFocusChanged { focused.value = it.isFocused },
                decorationBox = { inner ->
                    if (detail.value.isEmpty()) {
                        T(ExitReasons.hintFor(selectedReason.value), 13f, W.zinc600Site)
                    }
                    inner()
                },
            )
        }

        if (status.value == "error") {
            T("That did not go through. Try again.", 12f, ROSE400, modifier = Modifier.padding(bottom = 8.dp))
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Alpha and enabled use the same rule as send(true): with no reason and blank text, or
            // while sending, the button is dimmed to 0.4 and ignores taps.
            Box(
                Modifier.weight(1f)
                    .alpha(if (status.value == "sending" || (selectedReason.value == null && detail.value.isBlank())) 0.4f else 1f)
                    .clip(R8)
                    .background(W.amber500)
                    .press(
                        enabled = status.value != "sending" && (selectedReason.value != null || detail.value.isNotBlank()),
                        pressScale = 0.98f,
                        shape = R8,
                        onClick = { send(true) },
                    )
                    .padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                T(
                    if (status.value == "sending") "Sending…" else "Send",
                    13f,
                    Color.Black,
                    Wt.bold,
                )
            }

            // Disabled only while a send is in flight; it calls send(false), which reports the
            // decline before the sheet closes.
            Box(
                Modifier.press(enabled = status.value != "sending", pressScale = 0.98f, onClick = { send(false) }).padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                T("Not now", 12.5f, W.zinc500Site)
            }
        }
    }
}
