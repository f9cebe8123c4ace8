/*
 * Shows a modal panel over a dimmed backdrop while an export waits on the editor's cutout. The
 * panel's wording and its single button are chosen from the controller's current cutout state and
 * the wait kind. A Ready or Failed cutout offers an export button that closes the dialog and then
 * exports. Any other state only offers a dismiss button. Every path that leaves the dialog goes
 * through onClose.
 */
package com.rentaro.app.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r16
import com.rentaro.app.ui.design.surface

/**
 * Dialog about the cutout the export waits for. Heading and body follow the controller's cutout
 * status; tapping outside the panel closes it, and once the cutout is done (ready or failed) the
 * button closes the dialog and exports.
 */
@Composable
fun CutoutWaitDialog(
    controller: EditorController,
    kind: CutoutWait.Kind,
    onExport: () -> Unit,
    onClose: () -> Unit,
) {
    val isFix = kind == CutoutWait.Kind.FIX
    val cutout = controller.cutout
    // Non-null only in the Failed state; it supplies the failure message shown in the body.
    val failed = cutout as? EditorController.Cutout.Failed
    // Failed also counts as done, so a failed cutout still unlocks the export button.
    val done = cutout is EditorController.Cutout.Ready || cutout is EditorController.Cutout.Failed
    // Progress is truncated, not rounded, so 0.426 gives 42. Any state other than Making shows 0.
    val percent = ((cutout as? EditorController.Cutout.Making)?.progress?.times(100)?.toInt() ?: 0)

    // Failure is tested before done because done is also true for Failed; in the other order a
    // failure would read as success.
    val heading = when {
        failed != null -> "The cut-out could not be made."
        done -> if (isFix) "Your cutout fix is in" else "The final cutout is ready"
        else -> if (isFix) "Your cutout fix is still being applied" else "The final cutout is still processing"
    }
    val body = when {
        // The message is placed directly before a sentence, so it is expected to end with its own
        // punctuation.
        failed != null -> "${failed.message} Export now and the captions behind the speaker are drawn in front of them."
        done -> "The export carries it now."
        // The progress text only appears in the not-done branches, so percent matters only while
        // the cutout is still being made.
        isFix ->
            "You can see your fix on the preview already. It is being written into the video’s " +
                "frames so the export carries it too. $percent% done, usually a few seconds. You can " +
                "export once it is in: this window says so."
        else ->
            "The final cutout is $percent% processed: exports use only the final one. You can " +
                "export once it is ready: this window says so, or the badge on the preview disappears."
    }

    // Full-screen scrim: a tap anywhere outside the panel calls onClose, with no ripple because
    // indication is null.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(W.black(0.7f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClose,
            )
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The empty clickable consumes taps inside the panel, so they never reach the scrim and
        // close the dialog.
        Column(
            modifier = Modifier
                .widthIn(max = 460.dp)
                .fillMaxWidth()
                .shadow(24.dp, r16)
                .surface(W.dialog, border = W.white(0.10f), shape = r16)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .padding(24.dp),
        ) {
            T(heading, 18f, W.white, Wt.semibold, leading = 1.555f)
            T(
                body, 14f, W.white(0.7f),
                modifier = Modifier.padding(top = 12.dp), leading = 1.625f,
            )
            // One shape is shared by the button's surface and its pressed background so both have
            // the same corners.
            val shape = RoundedCornerShape(8.dp)
            if (done) {
                // onClose runs before onExport, so the dialog is dismissed before the export
                // starts.
                Box(
                    Modifier
                        .padding(top = 20.dp)
                        .fillMaxWidth()
                        .surface(W.amber500, border = null, shape = shape)
                        .press(
                            pressedBg = W.amber400,
                            shape = shape,
                            onClick = { onClose(); onExport() },
                        )
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) { T("Export now", 14f, W.black, Wt.semibold) }
            } else {
                // While the cutout is still being made, this button only dismisses, which keeps
                // export unreachable from here.
                Box(
                    Modifier
                        .padding(top = 20.dp)
                        .fillMaxWidth()
                        .surface(W.white(0.1f), border = null, shape = shape)
                        .press(pressedBg = W.white(0.05f), shape = shape, onClick = onClose)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    contentAlignment = Alignment.Center,
                ) { T("Got it", 14f, W.white, Wt.medium) }
            }
        }
    }
}
