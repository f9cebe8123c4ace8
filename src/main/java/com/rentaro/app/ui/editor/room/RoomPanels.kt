/*
 * Builds the room look's editor controls. afterPick is a pure project transform that turns camera
 * following back on when an edit moves the project into a camera look. SongBehindPanel reads the
 * editor's cutout state, describes it, and can ask the editor to make the cutout.
 * MotionBlurSection edits the motionBlur override through the StyleBind, and shows nothing for
 * looks that do not take it.
 */
package com.rentaro.app.ui.editor.room

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.style.ApplyToAllButton
import com.rentaro.app.ui.editor.style.ResetBtn
import com.rentaro.app.ui.editor.style.Section
import com.rentaro.app.ui.editor.style.SliderRow
import com.rentaro.app.ui.editor.style.StyleBind
import com.rentaro.core.model.Project
import com.rentaro.render.captions.looks.LookPanels

/** A newly picked camera look starts with following the camera on. */
fun afterPick(before: Project, after: Project): Project {
    val was = RoomRuns.inUse(before)
    // Only the move from not in use to in use clears off, so if the look was already in use, a
    // user's choice to turn following off survives later edits.
    return if (!was && RoomRuns.inUse(after) && after.room.off) after.copy(room = after.room.copy(off = false)) else after
}

/** The Song Behind look's panel: the words sit behind the person once the cutout is made. */
@Composable
fun SongBehindPanel(ctl: EditorController) {
    val c = ctl.cutout
    // Keyed on Unit, this runs once when the panel enters composition, using the state read then;
    // later changes to the cutout do not run it again.
    LaunchedEffect(Unit) { if (c is EditorController.Cutout.None) ctl.ensureCutout() }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Making truncates the progress, so 0.427 reads as 42%.
        val note = when (c) {
            is EditorController.Cutout.Ready -> "The words sit behind you, cut out from every frame."
            is EditorController.Cutout.Making -> "${c.label}… ${(c.progress * 100).toInt()}%"
            is EditorController.Cutout.Waiting -> c.text
            is EditorController.Cutout.Failed -> c.message
            else -> "The words need a cut-out of you to go behind you."
        }
        T(note, 12f, W.zinc400)
        // The button shows only where another ensureCutout call makes sense: when there is no
        // cutout yet, or after a failure that allows a retry.
        if ((c is EditorController.Cutout.Failed && c.canRetry) || c is EditorController.Cutout.None) {
            T(if (c is EditorController.Cutout.None) "Make the cut-out" else "Try again", 12f, W.white, Wt.semibold,
                Modifier.surface(W.white(0.07f), W.white(0.1f), r6).press(onClick = { ctl.ensureCutout() })
                    .padding(horizontal = 12.dp, vertical = 8.dp))
        }
    }
}

/** Motion blur on the moving words, for the looks that take it. */
@Composable
fun MotionBlurSection(bind: StyleBind, open: Boolean, onToggle: () -> Unit) {
    if (!LookPanels.motionBlur(bind.templateId)) return
    val ov = bind.ov
    Section(
        title = "Motion blur",
        open = open, onToggle = onToggle, on = ov.motionBlur != null,
        trailing = { ResetBtn(ov.motionBlur != null) { bind.text { it.copy(motionBlur = null) } } },
    ) {
        // A value of exactly 1 is stored as null, so 1× and no override are the same and the
        // section reads as off; the label shows 1.5 as "1.5×".
        SliderRow(
            "Amount", ov.motionBlur ?: 1f, 0f, 2f, 0.1f, 1f,
            { String.format("%.1f×", it) },
            hasOverride = ov.motionBlur != null,
            onReset = { bind.text { it.copy(motionBlur = null) } },
        ) { v -> bind.text("motionblur") { it.copy(motionBlur = if (v == 1f) null else v) } }
        ApplyToAllButton(bind.captionCount) { bind.applyToAll(setOf("motionBlur")) }
    }
}
