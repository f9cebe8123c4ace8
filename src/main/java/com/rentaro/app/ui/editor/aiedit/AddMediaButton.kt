package com.rentaro.app.ui.editor.aiedit

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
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
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import kotlinx.coroutines.launch

/**
 * Add-media button. Opens the system photo/video picker and hands the picked
 * items to a coroutine that uploads them and attaches the results. `multiple`
 * (without `avatar`) opens the multi-select picker (up to 12 items); otherwise
 * the single-select picker is used.
 *
 * `devName`, when set, is this button's identifier for the dev guide: it
 * logs each picker it launches, and the button is placed in the guide and
 * scrolled into view when the guide asks to show it.
 */
@Composable
internal fun AddMediaButton(
    controller: EditorController,
    label: String,
    clips: Boolean,
    pin: String? = null,
    role: String? = null,
    avatar: Boolean = false,
    plain: Boolean = false,
    multiple: Boolean = true,
    devName: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val addingState = remember { mutableStateOf(false) }
    var adding by addingState
    // Shared by both pickers. An empty list, which is what a cancelled pick gives, changes nothing
    // and never sets `adding`.
    val onPicked: (List<Uri>) -> Unit = { uris ->
        if (uris.isNotEmpty()) {
            adding = true
            // The import clears `adding` when it ends, whatever the outcome.
            scope.launch { importPickedMedia(uris, pin, avatar, controller, clips, context, role, addingState) }
        }
    }
    // Multi-select system photo picker, up to 12 items.
    val multiPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(maxItems = MEDIA_MAX),
        onResult = onPicked,
    )
    // A cancelled single pick returns null; `listOfNotNull` turns it into an empty list, which
    // `onPicked` ignores.
    val singlePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> onPicked(listOfNotNull(uri)) },
    )
    // `multiple` without an avatar opens the multi-select picker; everything
    // else stays single-select.
    val picker = if (multiple && !avatar) multiPicker else singlePicker
    fun launchPicker(request: PickVisualMediaRequest) {
        // Uses the same condition as the picker choice, so the log names the picker actually
        // launched.
        if (devName != null) AiEditDev.log("picker $devName ${if (multiple && !avatar) "many" else "one"} pin=$pin role=$role")
        picker.launch(request)
    }
    // Video-only for clips, images otherwise.
    val request = PickVisualMediaRequest(
        if (clips) ActivityResultContracts.PickVisualMedia.VideoOnly
        else ActivityResultContracts.PickVisualMedia.ImageOnly,
    )

    // Remembered so the requester attached to the modifier is the same one called in the effect.
    val bringIntoView = remember { BringIntoViewRequester() }
    // Scroll this button into view when the dev guide asks to show it.
    if (devName != null) {
        // Reading `show` here keys the effect, so it reruns on every change of the guide's
        // request.
        val show = AiEditDev.show
        LaunchedEffect(show) {
            // The guide uses underscores for spaces; for example, devName "add clip" matches
            // "add_clip". Clearing `show` makes each request scroll only once.
            if (AiEditDev.show == devName.replace(' ', '_')) {
                bringIntoView.bringIntoView()
                AiEditDev.show = null
            }
        }
    }
    // When `place` returns null, a plain Modifier is used, without the bring-into-view requester.
    val stamped = if (devName == null) Modifier
        else AiEditDev.place(Modifier.bringIntoViewRequester(bringIntoView), "$devName button") ?: Modifier
    // `press(enabled = !adding)` blocks this tap while a batch is uploading, so two batches never
    // run at once.
    val tap = { launchPicker(request) }

    when {
        // Plain avatar upload: a translucent pill with the label.
        plain && avatar -> Box(
            stamped.surface(
                W.white(0.10f),
                null,
                R6,
            ).press(enabled = !adding, onClick = tap).padding(horizontal = 12.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            T(
                if (adding) "Adding\u2026" else label,
                size = 12f,
                color = W.white(0.85f),
            )
        }
        // Plain row: a translucent pill carrying the glyph and the label.
        plain -> Row(
            modifier = stamped
                .surface(W.white(0.10f), null, R6)
                .press(enabled = !adding, onClick = tap)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Lucide(
                if (clips) "Video" else "ImagePlus",
                size = 12.dp,
                color = W.white(0.85f),
            )
            T(
                if (adding) "Adding\u2026" else label,
                size = 11f,
                color = W.white(0.85f),
                weight = Wt.semibold,
            )
        }
        // Default: a near-white pill with a dark label.
        else -> Box(
            modifier = stamped
                .surface(W.white(0.9f), null, R6)
                .press(enabled = !adding, onClick = tap)
                .padding(horizontal = 10.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            T(
                if (adding) "Adding\u2026" else label,
                size = 11f,
                color = W.zinc900,
                weight = Wt.semibold,
            )
        }
    }
}
