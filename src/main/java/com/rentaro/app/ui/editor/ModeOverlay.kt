/*
 * Draws a full-screen overlay above the editor preview. A black backdrop absorbs taps, and the
 * preview frame is centred inside padding that depends on the mode and on whether cutout editing
 * is live. In Mode.ENLARGED it adds the canvas bar, an optional cutout panel and the play bar.
 * Every other mode gets a cancel/title/done bar and that mode's gesture overlay. All state comes
 * from the controller: mode, matteFix, selection, track.moveStart and project.timeline.
 */
package com.rentaro.app.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.matte.FixCutoutLayer
import com.rentaro.app.ui.editor.matte.FixCutoutPanel
import com.rentaro.app.ui.editor.preview.EditPlayer
import com.rentaro.app.ui.editor.shell.CanvasBar
import com.rentaro.app.ui.editor.shell.SheetPlayBar
import com.rentaro.app.ui.editor.shell.ViewToggles
import com.rentaro.app.ui.editor.style.PositionOverlay
import com.rentaro.app.ui.editor.style.PositionSession

// The overlay drawn above the editor preview for each editing mode.
@Composable
internal fun ModeOverlay(controller: EditorController, player: EditPlayer, toggles: ViewToggles) {
    // The no-op press swallows taps so they don't reach what lies beneath.
    Box(Modifier.fillMaxSize().background(W.black).press(pressScale = 1f, onClick = {}),
        contentAlignment = Alignment.TopStart) {

        // The Fix-mask pack, when cutout editing is live.
        val cutoutPack = if (controller.mode == Mode.ENLARGED && controller.matteFix.on) controller.cutoutPack() else null

        // The video frame, padded clear of the top and bottom chrome; the cutout layer and the move handles
        // share its box so they line up with PreviewFrame's output.
        Box(Modifier.fillMaxSize().padding(
            top = if (controller.mode == Mode.ENLARGED) 40.dp else 48.dp,
            bottom = if (cutoutPack != null) 208.dp else if (controller.mode == Mode.ENLARGED) 44.dp else if (controller.mode == Mode.MOVE_VIDEO) 140.dp else 120.dp),
            contentAlignment = Alignment.Center) {
            // The enclosing box's bottom padding is 208dp when a cutout pack exists, 44dp in
            // ENLARGED, 140dp in MOVE_VIDEO and 120dp otherwise. Its top padding is 40dp in
            // ENLARGED and 48dp otherwise. The preview is drawn first, so the layers after it
            // stack on top.
            PreviewFrame(controller, player, toggles, true)
            if (cutoutPack != null) {
                // The output ratio picks the fitting axis. For example, 1080x1920 gives 0.5625,
                // which is below 1, so the layer is sized by height. A 1920x1080 output gives
                // about 1.78 and is sized by width.
                val ar = controller.outWidth.toFloat() / controller.outHeight
                FixCutoutLayer(controller, cutoutPack, Modifier.aspectRatio(ar, matchHeightConstraintsFirst = ar < 1))
            }
            // The move handles use the same ratio rule as the cutout layer, so they cover exactly
            // the frame area inside the shared box.
            if (controller.mode == Mode.MOVE_VIDEO) {
                val ar = controller.outWidth.toFloat() / controller.outHeight
                MoveVideoHandles(controller, Modifier.aspectRatio(ar, matchHeightConstraintsFirst = ar < 1))
            }
        }

        // The ENLARGED branch shows the canvas chrome and has no cancel/done bar.
        if (controller.mode == Mode.ENLARGED) {
            // Canvas HUD on top, the cutout panel + play/scrub bar at the bottom.
            Box(Modifier.align(Alignment.TopCenter)) { CanvasBar(controller, toggles) }
            // cutoutPack is non-null only in ENLARGED with matteFix.on, so the panel appears only
            // while cutout editing is live.
            if (cutoutPack != null) {
                // Keep the panel above the play bar.
                Box(Modifier.fillMaxSize().padding(bottom = 44.dp)) {
                    FixCutoutPanel(controller, cutoutPack, Modifier.align(Alignment.BottomCenter))
                }
            }
            // The play bar gets the app background so it stays opaque over the black backdrop.
            Box(Modifier.align(Alignment.BottomCenter).background(W.app)) {
                SheetPlayBar(controller, false, null)
            }
        } else {
            // Only POSITION gets a specific title, and a Word selection picks "Move word". Any
            // other mode reaching this branch is titled "Move video".
            val title = when (controller.mode) {
                Mode.POSITION -> if (controller.selection is Selection.Word) "Move word" else "Move caption"
                else -> "Move video"
            }
            // The remember is keyed on controller, but the lambda reads controller.mode when it is
            // tapped, so it acts on the current mode. Both mode checks run before the mode is set
            // to NONE, because they depend on it. The rollback edit is made only if a start
            // snapshot exists and its timeline differs from the current one.
            val onCancel = remember(controller) { {
                // Discard a pending Move Video by rolling the timeline back to its starting snapshot.
                if (controller.mode == Mode.MOVE_VIDEO) controller.track.moveStart
                    ?.takeIf { it.timeline != controller.project.timeline }
                    ?.let { snap -> controller.edit { it.copy(timeline = snap.timeline) } }
                // Position edits are undone through PositionSession rather than the timeline
                // snapshot.
                if (controller.mode == Mode.POSITION) PositionSession.cancel(controller)
                controller.mode = Mode.NONE
            } }
            // PositionSession.done() is called whatever the current mode is, and then the mode is
            // reset to NONE.
            val onDone = remember(controller) { { PositionSession.done(); controller.mode = Mode.NONE } }
            // Top bar (cancel / title / done).
            Row(Modifier.fillMaxWidth().height(48.dp)
                .background(Brush.verticalGradient(listOf(W.black(0.85f), W.black(0f))))
                .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The cancel button uses the default press behaviour, while the done button
                // shrinks to 0.95 when pressed.
                Box(Modifier.surface(W.white(0.1f), null, r8)
                    .press(onClick = onCancel)
                    .padding(horizontal = 12.dp, vertical = 8.dp)) { T("Cancel", size = 13f, color = W.zinc200, weight = Wt.semibold) }
                Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Lucide(if (controller.mode == Mode.POSITION) "Move" else "Scaling", 16.dp, W.amber400)
                    T("  $title", size = 13f, color = W.white(0.9f), weight = Wt.semibold)
                }
                Row(Modifier.surface(W.amber500, null, r8)
                    .press(pressScale = 0.95f, onClick = onDone)
                    .padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Lucide("Check", 16.dp, W.black)
                    T(" Done", size = 13f, color = W.black, weight = Wt.bold)
                }
            }
            // The gesture overlays.
            if (controller.mode == Mode.POSITION) PositionOverlay(controller)
            // navigationBarsPadding keeps the bottom controls above the system navigation bar.
            if (controller.mode == Mode.MOVE_VIDEO) {
                MoveVideoBottom(controller,
                    Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
            }
        }
    }
}
