/*
 * Builds the card for one suggestion object from the AI editor. The card's title and controls
 * depend on its "kind" string. The code turns the optional "what" text into a title, picks an
 * icon, and adds a media button for the six media kinds or a typed input for handle, name and
 * phone. It also logs the title whenever that title changes.
 */
package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import org.json.JSONObject

// The AskRow composable draws one ask card with its icon, title, explanation and optional media or detail inputs.
@Composable
internal fun AskRow(
    controller: EditorController, ask: JSONObject,
    seekTo: (String) -> Unit, timeOf: (String) -> Double?,
) {
    val kind = ask.optString("kind")
    // A missing key gives an empty string, and a JSON null can come through as the text "null", so
    // both become null here.
    val what = ask.optString("what").ifBlank { null }.takeIf { it != "null" }
    // Use the subject alone when it already names the kind of media.
    val subject = what ?: "what you talk about"
    // The \b stops partial words from matching: "more photos of the shop" gives "Add more photos
    // of the shop", while "photography" or "the shop" gives "Add a photo of …".
    val mediaHead = Regex("^(more\\s+)?(photos?|clips?|videos?)\\b", RegexOption.IGNORE_CASE).containsMatchIn(subject)
    // If the kind is unknown and there is no "what", the title is an empty string.
    val title = when (kind) {
        "photo" -> if (mediaHead) "Add $subject" else "Add a photo of $subject"
        "clip" -> if (mediaHead) "Add $subject" else "Add a clip of $subject"
        "avatar" -> "Your photo for the call card"
        "handle", "name", "phone" -> when (kind) { "handle" -> "Your handle"; "name" -> "Your business name"; else -> "Your phone number" }
        "screen" -> "Add screenshots of ${what ?: "your page"}"
        "logo" -> "Add your logo"
        "work" -> "Add your best finished videos"
        "tip" -> what ?: "Next time you film"
        else -> what ?: ""
    }
    Column(
        Modifier.fillMaxWidth()
            .surface(W.white(0.06f), null, R8).padding(10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Kinds with no entry in ASK_ICON use the Sparkles icon.
            Lucide(ASK_ICON[kind] ?: "Sparkles", 14.dp, W.amber300)
            Column(Modifier.weight(1f)) {
                T(title, 12f, W.white, Wt.semibold)
                // Because the effect is keyed on the title, it logs when the card first appears
                // and again only when the title changes, not on every recomposition.
                LaunchedEffect(title) { AiEditDev.log("ask $kind title $title") }
                MomentLine(ask, seekTo, timeOf)
                T(ask.optString("why"), 11f, W.white(0.5f), leading = 1.375f)
            }
            if (kind == "avatar" || kind == "screen" || kind == "clip" || kind == "logo" || kind == "work" || kind == "photo") {
                val isPhoto = kind == "photo"
                val label = when (kind) {
                    "screen" -> "Add screenshots"; "clip" -> "Add clip"; "logo" -> "Add logo"
                    "work" -> "Add videos"
                    "photo" -> if (Regex("^(more\\s+)?photos", RegexOption.IGNORE_CASE).containsMatchIn(what ?: "")) "Add photos" else "Add photo"
                    else -> "Add photo"
                }
                // The avatar, clip and photo kinds pass a null role.
                val role = when (kind) { "screen" -> "screen"; "logo" -> "logo"; "work" -> "work"; else -> null }
                val atId = ask.optString("atId")
                // The third argument is true only for clip and work, and atId is passed only for
                // photo or clip when it is non-empty.
                AddMediaButton(controller, label, kind == "clip" || kind == "work",
                    if (atId.isNotEmpty() && (kind == "photo" || kind == "clip")) atId else null, role,
                    kind == "avatar", devName = "ask $kind")
            }
        }
        // If there is no "spec" object, optJSONObject yields null, and that null is what SpecLines
        // receives.
        SpecLines(ask.optJSONObject("spec"))
        // A typed pick (handle/name/phone).
        if (kind == "handle" || kind == "name" || kind == "phone") DetailInput(controller, kind)
    }
}
