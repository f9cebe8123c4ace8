/*
 * Shows a one-time onboarding dialog that asks how the user found the app and takes an optional
 * referral code, then reports both through `graph.onboarding.submit`. The selected source, the
 * code text, a busy flag and the dialog's visibility live in remembered Compose state inside
 * `OnboardingModal`. The source tiles, the IME Done action, the submit button and the corner close
 * button all call the local `submit()`. Only `submit()` ever hides the dialog and calls `onDone`,
 * and it does so whether or not submission succeeds.
 */
package com.rentaro.app.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em

import com.rentaro.app.AppGraph
import com.rentaro.app.ui.common.CenterModal
import com.rentaro.app.ui.common.FormField
import com.rentaro.app.ui.common.SW
import com.rentaro.app.ui.common.SubmitButton
import com.rentaro.app.ui.common.TA
import com.rentaro.app.ui.common.swallowClicks
import com.rentaro.app.ui.design.FixedFontScale
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.R16
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.Track
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface

import kotlinx.coroutines.launch

/**
 * Each string is both the tile label and the value sent as the source, so renaming an entry
 * changes what is submitted. The grid is built two per row, so these six entries form three rows;
 * with an odd count, the last row's single weighted tile would span the full width.
 */
private val SOURCES = listOf(
    "Instagram", "YouTube", "Friend / word of mouth", "Google search", "X (Twitter)", "Other",
)

/**
 * Owns all of the dialog's state itself, so callers supply only the app graph and a completion
 * callback, which runs once after a submission attempt.
 */
@Composable
fun OnboardingModal(graph: AppGraph, onDone: () -> Unit) {
    FixedFontScale {
    val scope = rememberCoroutineScope()
    // Stays null until a tile is tapped, so submitting without choosing sends a null source.
    var source by remember { mutableStateOf<String?>(null) }
    // Prefilled from the saved referral, or empty when there is none; `remember` means it is read
    // only on first composition.
    var code by remember { mutableStateOf(graph.onboarding.savedRef() ?: "") }
    // Disables the button and the close control, and blocks re-entry into `submit()` while a
    // request is in flight.
    var submitting by remember { mutableStateOf(false) }
    // Starts visible; only `submit()` sets it to false.
    var open by remember { mutableStateOf(true) }

    // Shared by the button, the keyboard Done action and the close control, so every way out sends
    // the current answers.
    fun submit() {
        // Repeated taps or Done presses during a pending submission are ignored rather than
        // starting a second request.
        if (submitting) return
        submitting = true
        scope.launch {
            // Any failure is caught and discarded, so the user always leaves onboarding even if
            // the request fails.
            runCatching { graph.onboarding.submit(source, code) }
            // The flag is reset before hiding the dialog and calling `onDone`, in that order,
            // after the request has finished.
            submitting = false
            open = false
            onDone()
        }
    }

    // Non-dismissable: closing from outside does nothing.
    CenterModal(visible = open, scrim = W.black(0.7f), onScrim = {}, 200f, 0.96f, 8) {
        // The system-bar and IME paddings keep the card clear of the status bar, navigation bar
        // and keyboard; `maxHeight` is the space left after them and sizes the card below.
        BoxWithConstraints(
            Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().padding(16.dp),
            Alignment.Center,
        ) {
            // The card is at most 420dp wide and at most 92% of the available height; for example,
            // 800dp of space gives a 736dp cap.
            val card = Modifier
                .widthIn(max = 420.dp).fillMaxWidth()
                .heightIn(max = maxHeight * 0.92f)
                .shadow(
                    elevation = 24.dp, shape = R16,
                    ambientColor = W.black(0.6f),
                    spotColor = W.black(0.6f),
                )
                .surface(SW.card, W.white(0.08f), R16)
                .swallowClicks()
            // A `Box` lets the close button overlay the scrolling column's top-right corner.
            Box(card) {
                // Scrolls when the content is taller than the card's height cap, such as on short
                // screens or with the keyboard open.
                Column(Modifier.verticalScroll(rememberScrollState()).padding(28.dp)) {
                    Row(
                        Modifier.padding(bottom = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Lucide("Sparkles", size = 16.dp, color = W.amber400)
                        T(
                            "Welcome to Rentaro", 11f, W.amber400, Wt.bold,
                            tracking = 0.18.em, upper = true,
                        )
                    }
                    T(
                        "How did you find us?", 19f, W.white, Wt.bold,
                        Modifier.padding(bottom = 20.dp), tracking = Track.tight,
                    )

                    // Source grid — 2 columns, stretches symmetric (pairs share a row,
                    // tiles stretch to match the row's height).
                    Column(Modifier.padding(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // `chunked(2)` turns the list into pairs, one row per pair.
                        SOURCES.chunked(2).forEach { pair ->
                            Row(
                                Modifier.fillMaxWidth().height(IntrinsicSize.Min),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Selection is tested by string equality; tapping the selected
                                // tile sets the same value again, so a choice can be changed but
                                // not cleared.
                                pair.forEach { s ->
                                    val on = source == s
                                    // `weight(1f)` gives each tile half the row, and
                                    // `fillMaxHeight` under the row's `IntrinsicSize.Min` height
                                    // makes both tiles as tall as the taller label.
                                    Box(
                                        Modifier.weight(1f).fillMaxHeight()
                                            .surface(if (on) a(W.amber400, 0.10f) else W.white(0.03f), if (on) a(W.amber400, 0.40f) else W.white(0.08f), R12)
                                            .press(shape = R12) { source = s }
                                            .padding(horizontal = 12.dp, vertical = 10.dp),
                                        contentAlignment = Alignment.CenterStart,
                                    ) { T(s, 12.5f, if (on) W.amber200 else W.zinc400, Wt.semibold) }
                                }
                            }
                        }
                    }

                    // Referral code (optional)
                    TA(
                        buildAnnotatedString {
                            append("REFERRAL CODE")
                            // The suffix resets letter spacing to zero and uses a normal weight,
                            // so only "REFERRAL CODE" keeps the label's tracking and semibold
                            // weight.
                            withStyle(SpanStyle(color = W.zinc600, fontWeight = Wt.normal, letterSpacing = 0.em)) { append(" (optional)") }
                        },
                        size = 11f, color = W.zinc500, weight = Wt.semibold,
                        modifier = Modifier.padding(bottom = 6.dp), tracking = 0.14.em,
                    )
                    // `take(40)` caps the stored code, so a pasted 50-character string keeps only
                    // its first 40 characters; pressing Done submits just like the button.
                    FormField(
                        value = code,
                        onChange = { code = it.take(40) },
                        placeholder = "Enter a code",
                        modifier = Modifier.padding(bottom = 24.dp),
                        padV = 10.dp, padEnd = 14.dp,
                        imeAction = ImeAction.Done, onDone = { submit() },
                        border = a(W.amber400, 0.40f),
                        bg = a(W.amber400, 0.04f),
                        focusBg = W.white(0.03f), placeholderColor = W.zinc600,
                    )

                    // Disabled and shown as busy for exactly as long as `submitting` is true.
                    SubmitButton(
                        label = "Start creating",
                        enabled = !submitting, busy = submitting,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { submit() },
                    )
                }

                // Close button — submits the current answers. Top-right corner.
                Box(
                    Modifier.align(Alignment.TopEnd).offset(x = (-4).dp, y = 4.dp).size(40.dp)
                        .press(enabled = !submitting, onClick = { submit() }),
                    contentAlignment = Alignment.Center,
                ) { Lucide("X", size = 16.dp, color = W.zinc600) }
            }
        }
    }
    } // FixedFontScale
}
