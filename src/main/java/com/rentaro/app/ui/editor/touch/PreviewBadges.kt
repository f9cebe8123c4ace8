/*
 * Draws two overlays inside the preview's Box: a cutout status capsule and a full-size playback
 * error scrim. CutoutBadge reads the clips and controller.cutout on each recomposition and picks a
 * capsule by the Cutout subtype. In the Failed state, a tap calls controller.ensureCutout() when
 * canRetry allows it. Both functions extend BoxScope, so they can only be called inside a Box,
 * which gives them align and matchParentSize.
 */
package com.rentaro.app.ui.editor.touch

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.graphics.Spinner

/// Small status badges drawn over the preview frame: the floating top-center
/// cutout badge and the playback-error tint.


/** Speaker-cutout progress badge, centered top of the preview frame. Hidden once
 * any clip has a bound `cutout`. Maps controller [EditorController.Cutout] to a
 * capsule: spinner+% (Making), spinner+text (Waiting), tappable retry (Failed).
 */
@Composable
fun BoxScope.CutoutBadge(controller: EditorController) {
    // The badge is suppressed as soon as one clip has a bound cutout. Clips whose ai is null don't
    // count, and an empty clip list leaves the badge visible.
    val hidden = controller.track.clips.any { it.ai?.cutout != null }
    if (hidden) return
    // One shape is passed to both background and press, so the tint and the tappable outline
    // match.
    val pill = RoundedCornerShape(16.dp)
    // Any other value, or a subtype not handled here, draws nothing. The badge then takes no
    // space.
    when (val c = controller.cutout) {
        is EditorController.Cutout.Making -> Row(
            Modifier.align(androidx.compose.ui.Alignment.TopCenter).padding(top = 8.dp).widthIn(max = 360.dp)
                .background(W.black(0.80f), pill).padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            Spinner(12.dp, Color.White)
            // Progress becomes a whole percent capped at 99. For example, 0.456 gives 45, 1.0
            // gives 99 rather than 100, and a negative value gives 0.
            val pct = (c.progress * 100f).toInt().coerceIn(0, 99)
            // Stage label mapped to user-facing wording; unknown stages show the raw label.
            val word = when (c.label) {
                "Waiting for a turn" -> "Final cutout waiting for a turn… $pct%"
                "Getting the clip ready" -> "Final cutout preparing the clip… $pct%"
                "Almost ready" -> "Final cutout almost ready… $pct%"
                "Sending the clip" -> "Final cutout uploading… $pct%"
                "Finding you in each frame" -> "Final cutout processing… $pct%" +
                    (c.etaS?.let { " · ~${it.toInt()}s" } ?: "")
                "Trying again" -> "Final cutout: trying again" + (c.etaS?.let { " in ${it.toInt()}s" } ?: "")
                else -> "${c.label}… $pct%"
            }
            // The ETA is truncated by toInt, so an etaS of 12.7 reads "~12s". A null etaS drops
            // the suffix entirely. One line at most, inside the 360dp width cap.
            T(word, 11f, Color.White, Wt.Medium, maxLines = 1)
        }
        is EditorController.Cutout.Waiting -> Row(
            Modifier.align(androidx.compose.ui.Alignment.TopCenter).padding(top = 8.dp).widthIn(max = 360.dp)
                .background(W.black(0.80f), pill).padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            Spinner(12.dp, Color.White)
            // Waiting shows the controller's text verbatim, with no percentage, and allows two
            // lines.
            T(c.text, 11f, Color.White, Wt.Medium, maxLines = 2)
        }
        is EditorController.Cutout.Failed -> Box(
            Modifier.align(androidx.compose.ui.Alignment.TopCenter).padding(top = 8.dp).widthIn(max = 360.dp)
                .background(Color(0xD982181A), pill)
                .press(enabled = c.canRetry, shape = pill) { controller.ensureCutout() }
                .padding(horizontal = 12.dp, vertical = 4.dp),
        ) {
            // The message is fixed. Because press is enabled only when canRetry is true, the
            // capsule is display-only when a retry is not allowed.
            T("Couldn’t cut out the speaker. Try again on a clear, well lit clip.", 11f, Color(0xFFFFE2E2), Wt.Medium, align = TextAlign.Center)
        }
        else -> Unit
    }
}

/** Black 0.8 overlay with an error icon and the message, shown over the preview
 * when playback fails. */
@Composable
fun BoxScope.PlaybackErrorOverlay(message: String) {
    // matchParentSize makes the scrim fill the enclosing Box without changing that Box's measured
    // size.
    Box(Modifier.matchParentSize().background(W.black(0.80f)), contentAlignment = Alignment.Center) {
        // The 32dp side padding keeps long messages off the frame edges.
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
        ) {
            Lucide("AlertCircle", 32.dp, W.Red400)
            // The message is shown as passed in, with no truncation limit.
            T(message, 14f, W.Red300, align = TextAlign.Center, leading = 1.375f)
        }
    }
}
