/*
 * Builds the clip inspector's transform panel, its header actions and an "apply to all" button,
 * plus helpers that send clip edits to TrackEditor.patchClip. Edit keys are built from the clip id
 * and a caller suffix, and patch and setTransform build them the same way. TransformPanel picks
 * its sections from the clip. Relight shows only for non-still clips with no mediaId, and Smart
 * tools for any non-still clip. Crop and Canvas pass whether crop or canvas settings exist as
 * Section's second argument.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.app.ui.editor.inspect.ai.RelightSection
import com.rentaro.core.edit.ApplyAll
import com.rentaro.core.model.ClipTransform
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.canvasSettings
import kotlinx.coroutines.delay

/**
 * The key has the form "clip-<id>-<s>", so clip 7 with suffix "speed" gives "clip-7-speed".
 */
internal fun patch(editor: TrackEditor, clip: MainClip, s: String, function: (MainClip) -> MainClip) {
    editor.patchClip(clip.id, "clip-" + clip.id + "-" + s, function)
}

@Composable
fun ClipInspectorHeadActions(editor: TrackEditor, clip: MainClip, all: List<MainClip>) {
    IconBox("Copy") {
        editor.duplicate(clip.id)
    }
    // The flag is false when the list holds only one clip.
    IconBox("Trash2", all.size > 1) {
        editor.delete(clip.id)
    }
    IconBox("X") {
        // Selection is cleared before the inspector closes.
        editor.selectClip(null)
        editor.closeInspector()
    }
}

@Composable
fun ApplyAll(
    enabled: Boolean,
    apply: () -> Int
) {
    var done by remember {
        mutableStateOf<String?>(null)
    }
    // The status message clears itself after a short delay.
    LaunchedEffect(done) {
        if (done != null) {
            delay(2400L)
            done = null
        }
    }
    val modifier = Modifier
        .padding(top = 12.dp)
        .surface(W.white(0.06f), W.white(0.1f), R6)
        .press(enabled) {
            val count = apply()
            // A count of 1 gives "Applied to 1 clip", 3 gives "Applied to 3 clips", and 0 or less
            // gives the fallback text.
            val others = if (count == 1) "" else "s"
            done = if (count > 0) "Applied to " + count + " clip" + others else "No other clip takes it"
        }
        .padding(10.dp, 6.dp)
    Box(modifier) {
        val label = done ?: "Apply to all clips"
        val zinc200 = W.zinc200
        T(
            label,
            11.0f,
            if (enabled) zinc200 else a(zinc200, 0.4f),
            Wt.medium
        )
    }
}

/**
 * The edit runs through editClips. The returned count is worked out separately from the given
 * list, not from the edited one.
 */
private fun applyLookAndCount(editor: TrackEditor, clip: MainClip, all: List<MainClip>): Int {
    editor.editClips { list ->
        ApplyAll.apply(list, clip.id, ApplyAll.Kind.LOOK)
    }
    return ApplyAll.count(all, clip.id, ApplyAll.Kind.LOOK)
}

@Composable
internal fun TransformPanel(
    controller: EditorController,
    clip: MainClip,
    keyer: Keyer,
    srcAspect: Float
) {
    val editor = controller.track
    // A clip without a transform is shown with default ClipTransform values.
    val transform = clip.tx ?: ClipTransform()
    Section("Transform") {
        transformPanelContent(keyer, transform, editor, clip)
    }
    Section("Crop", transform.crop != null) {
        cropSection(transform, srcAspect, editor, clip)
    }
    Section("Blend") {
        opacitySection(keyer, transform, editor, clip)
    }
    if (clip.mediaId == null && !editor.isStill(clip)) {
        RelightSection(controller, clip)
    }
    if (!editor.isStill(clip)) {
        Section("Smart tools") {
            chipsSection(controller, clip)
        }
    }
    Section("Canvas", controller.project.canvasSettings() != null) {
        canvasSection(controller)
    }
}

/**
 * Patches only the transform, under the same key shape as patch. A missing transform is replaced
 * by a default before the function runs.
 */
private fun setTransform(editor: TrackEditor, clip: MainClip, s: String, function: (ClipTransform) -> ClipTransform) {
    editor.patchClip(clip.id, "clip-" + clip.id + "-" + s) {
        it.copy(
            tx = function(
                it.tx ?: ClipTransform()
            )
        )
    }
}
