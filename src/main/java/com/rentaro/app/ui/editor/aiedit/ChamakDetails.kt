/*
 * Renders the AI edit's business details panel: three text rows and a photo row, all read from
 * controller.project.aiEdit.details. Every change goes through controller.aiEdit.aiEdit with a
 * lambda that copies the current state and replaces one field of details. Whether photo is null
 * decides the thumbnail, the button label and whether Remove appears.
 */
package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.editor.EditorController

// Business details editor: name, phone and handle fields, and the photo
// preview with its change and remove actions.
@Composable
internal fun ChamakDetails(controller: EditorController) {
    // Used only for display. Writes pass through edit.aiEdit, whose lambda gets the current state
    // as it.
    val details = controller.project.aiEdit.details
    val edit = controller.aiEdit

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each row's lambda copies only its own field, so editing name, phone or handle leaves the
        // other details fields unchanged.
        DetailRow("Business name", details.name, 40, "e.g. Skyline Homes") { v ->
            edit.aiEdit { it.copy(details = it.details.copy(name = v)) }
        }
        DetailRow("Phone number", details.phone, 24, "e.g. +91 98200 12345") { v ->
            edit.aiEdit { it.copy(details = it.details.copy(phone = v)) }
        }
        DetailRow("Handle", details.handle, 32, "e.g. @skylinehomes") { v ->
            edit.aiEdit { it.copy(details = it.details.copy(handle = v)) }
        }

        // Business photo row — small thumb + add/change button + remove
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (details.photo != null) {
                DataImage(
                    details.photo!!,
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .border(1.dp, W.white(0.2f), CircleShape),
                )
            } else {
                // With no photo, an empty 40 dp circle at 10% white holds the thumbnail's place so
                // the button does not shift.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(W.white(0.1f)),
                )
            }
            // The label follows the same null check as the thumbnail: "Change photo" when a photo
            // is set, "Add your photo" otherwise.
            AddMediaButton(
                controller,
                if (details.photo != null) "Change photo" else "Add your photo",
                clips = false,
                avatar = true,
                plain = true,
            )
            // Remove chip
            if (details.photo != null) {
                T(
                    "Remove",
                    12f,
                    W.white(0.5f),
                    modifier = Modifier.press {
                        // Setting photo to null turns all three photo checks the other way:
                        // placeholder circle, "Add your photo" label and no Remove chip.
                        edit.aiEdit { it.copy(details = it.details.copy(photo = null)) }
                    },
                )
            }
        }
        // Fixed help text under the photo row, dimmer at 45% white.
        T(
            "Shown when you say your business's name, or ask viewers to call you. Your photos above are the pictures that pop up.",
            11f,
            W.white(0.45f),
            leading = 1.375f,
        )
    }
}
