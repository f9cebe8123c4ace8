/*
 * Draws two overlays inside a Box, both driven by fields on EditorController. EditorToast shows
 * the controller's current toast note at the bottom and clears it after a hold time from
 * EditorShell.noteHoldMs, unless the note is busy. ReexportBanner shows at the top only while the
 * controller's reexportNotice flag is set and the stored preference is not "1". Its close button
 * clears that flag and writes the preference.
 */
package com.rentaro.app.ui.editor.parity5

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.common.LoaderSpin
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r12
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.edit.EditorShell
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * The editor's transient toast and the one-time re-export banner. Dismissal of
 * the banner is persisted in a dedicated "rentaro_editor" SharedPreferences file.
 */

private const val DISMISSED = "rentaro_reexport_notice_dismissed"

/** Editor transient confirm/error toast, fixed bottom-centre. */
@Composable
internal fun BoxScope.EditorToast(ctl: EditorController) {
    // Each new note object restarts the effect below, because the effect is keyed on this value.
    val toast = ctl.toastNote
    // Auto-dismiss (skipped while busy).
    LaunchedEffect(toast) {
        // A null note means nothing is shown, so there is nothing to time.
        val note = toast ?: return@LaunchedEffect
        // Busy notes get no timer and stay until the controller replaces or clears them.
        if (note.busy) return@LaunchedEffect
        // The hold length comes from EditorShell.noteHoldMs, using the note's error flag and its
        // own holdMs.
        val hold = EditorShell.noteHoldMs(note.error, note.holdMs)
        delay(hold)
        // The identity check clears the note only if it is still the one on screen, so a note set
        // during the delay is not wiped.
        if (ctl.toastNote === note) ctl.toastNote = null
    }
    val screenWidth = LocalConfiguration.current.screenWidthDp
    // The toast is capped at 520dp or the screen width minus 32dp, whichever is smaller. The 32dp
    // matches the 16dp start and end padding. Example: a 360dp screen gives min(520, 328) = 328dp,
    // and a 600dp screen gives 520dp.
    val maxWidth = min(520, screenWidth - 32)
    // Positioned bottom-centre over everything; the toast itself just fades.
    AnimatedVisibility(
        visible = toast != null,
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .navigationBarsPadding()
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 24.dp),
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // The content needs a non-null note; when toast is null, nothing is drawn inside.
        val note = toast ?: return@AnimatedVisibility
        Row(
            modifier = Modifier
                .widthIn(max = maxWidth.dp)
                .shadow(
                    elevation = 24.dp,
                    shape = r12,
                    spotColor = W.black(0.6f),
                    ambientColor = W.black(0.6f),
                )
                .surface(
                    bg = if (note.error) a(W.red950, 0.80f)
                    else a(W.menu, 0.95f),
                    border = if (note.error) a(W.red400, 0.30f) else W.white(0.10f),
                    shape = r12,
                )
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The spinner appears only for busy notes, which are also the ones that skip
            // auto-dismiss.
            if (note.busy) {
                Box(
                    modifier = Modifier.padding(top = 2.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    LoaderSpin(
                        size = 14.dp,
                        color = if (note.error) W.red200 else W.zinc200,
                    )
                }
            }
            // The text uses the same colour rule as the spinner: red200 for errors and zinc200
            // otherwise.
            T(
                text = note.text,
                size = 12.5f,
                color = if (note.error) W.red200 else W.zinc200,
                leading = 1.375f,
            )
        }
    }
}

/** One-time notice that a clean re-export is available; its dismissal is persisted. */
@Composable
internal fun BoxScope.ReexportBanner(ctl: EditorController) {
    val context = LocalContext.current
    // Looked up on every recomposition; the same "rentaro_editor" file is written on dismiss.
    val prefs = context.getSharedPreferences("rentaro_editor", Context.MODE_PRIVATE)
    // Both conditions must hold: the controller flag is set and the stored value is anything other
    // than "1", including missing.
    val shown = ctl.reexportNotice &&
        prefs.getString(DISMISSED, null) != "1"
    AnimatedVisibility(
        visible = shown,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = 12.dp),
        // Fades and slides in from above; on dismiss it only fades out.
        enter = fadeIn() + slideInVertically(initialOffsetY = { -it / 3 }),
        exit = fadeOut(),
    ) {
        // The banner takes 92% of the available width, capped at 480dp.
        Row(
            modifier = Modifier
                .widthIn(max = 480.dp)
                .fillMaxWidth(0.92f)
                .shadow(
                    elevation = 24.dp,
                    shape = r12,
                    ambientColor = W.black(0.4f),
                    spotColor = W.black(0.4f),
                )
                .surface(
                    bg = W.readyBanner,
                    border = a(W.emerald500, 0.30f),
                    shape = r12,
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            T(text = "🎬", size = 18.0f, modifier = Modifier.padding(top = 2.dp))
            // weight(1f) gives the text column all the remaining width, so the emoji and close
            // button keep their own sizes at the edges.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                T(
                    text = "Your clean export credit is ready.",
                    size = 14.0f,
                    weight = Wt.medium,
                    color = W.white(0.9f),
                )
                T(
                    text = "A bug left a watermark on a recent export even though you’d paid. " +
                        "It’s fixed now. Just export your project again and it’ll come out clean, no extra charge.",
                    size = 14.0f,
                    color = W.white(0.6f),
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
            // The close button's press area uses the smaller r6 shape, padded by 4dp around the
            // glyph.
            Box(
                modifier = Modifier
                    .press(shape = r6) {
                        // Clearing the controller flag hides the banner at once. The stored "1"
                        // keeps it hidden in later compositions even if the flag is set again.
                        // apply() writes the preference without waiting for the write to finish.
                        ctl.reexportNotice = false
                        prefs.edit().putString(DISMISSED, "1").apply()
                    }
                    .padding(4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                T(text = "✕", size = 14.0f, color = W.white(0.5f))
            }
        }
    }
}
