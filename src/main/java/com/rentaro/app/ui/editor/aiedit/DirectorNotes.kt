/*
 * Renders the director's panel for an edit plan: an optional takeaway line, a request field, an
 * Ask button and example chips, the pace and mood summary, and a list of timed notes that seek
 * playback when tapped. The request controls appear only while atDevice is true. The field, the
 * button and every chip share one in-flight flag (typing), one error slot (err) and the typed text
 * (note). They all call sendDirectorNote, which launches controller.aiEdit.ask on the composable's
 * coroutine scope and unlocks the controls when it finishes.
 */
package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.aiedits.AiEditServer
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.r8
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.FlowRowScope
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun DirectorNotes(controller: EditorController, plan: JSONObject, extras: JSONObject?) {
    val scope = rememberCoroutineScope()
    // Starts from the cached AiEditServer.directorHere value, or false when that is null, so the
    // controls can show on the first frame; LaunchedEffect(Unit) then replaces it with
    // directorOn's result once per entry into composition.
    var atDevice by remember { mutableStateOf(AiEditServer.directorHere ?: false) }
    LaunchedEffect(Unit) { atDevice = AiEditServer.directorOn(controller.context) }
    var showAll by remember { mutableStateOf(false) }
    // These are held as MutableState objects rather than delegated vars so the helper functions
    // below can read and write the same state the field and button use.
    val typing = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // optString yields an empty string for a missing key, so a plan without a takeaway shows
        // no line at all.
        plan.optString("takeaway").takeIf { it.isNotBlank() }?.let {
            T(it, 11f, W.zinc300, leading = 1.375f)
        }

        if (atDevice) Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            Box(Modifier.weight(1f).surface(W.white(0.04f), W.white(0.08f), r8)
                .padding(horizontal = 10.dp, vertical = 8.dp), contentAlignment = Alignment.TopStart) {
                // The placeholder sits under the text field in the same Box and vanishes once note
                // holds any character, even a space.
                if (note.value.isEmpty()) T("Ask for a change, in your words", 11.5f, W.zinc600, maxLines = 1)
                // Typed requests are capped at 300 characters.
                BasicTextField(note.value, onValueChange = { note.value = it.take(300) }, modifier = Modifier.fillMaxWidth(),
                    enabled = !typing.value, singleLine = true,
                    textStyle = TextStyle(color = W.zinc100, fontSize = 11.5.sp, fontFamily = Fonts.geist),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { sendDirectorNote(scope, typing, err, controller, note, note.value) }),
                    cursorBrush = SolidColor(W.amber400))
            }
            // Dimmed to 0.4 and press-disabled while a request is in flight or the note is blank;
            // sendDirectorNote repeats both checks, which also covers the keyboard Send action
            // that has no such gate.
            Box(Modifier.alpha(if (!typing.value && note.value.isNotBlank()) 1f else 0.4f).surface(W.amber400, null, r8).press(
                enabled = !typing.value && note.value.isNotBlank(),
                onClick = { sendDirectorNote(scope, typing, err, controller, note, note.value) })
                .padding(horizontal = 10.dp, vertical = 8.dp), contentAlignment = Alignment.Center) {
                T(if (typing.value) "Working\u2026" else "Ask", 11f, W.black, Wt.semibold)
            }
        }
        // Chips show only when extras is present and its "examples" array has at least one entry;
        // optJSONArray gives null for a missing or non-array value.
        if (atDevice) (extras?.optJSONArray("examples"))?.let { ex ->
            if (ex.length() > 0) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                directorExamples(ex, scope, controller, typing, err, note, this)
            }
        }
        // The refusal text from the last send shows in rose, and controller.aiEdit.askChanged,
        // when non-null, shows beneath it in neutral grey.
        if (atDevice) err.value?.let { T(it, 10.5f, W.rose300, leading = 1.375f) }
        if (atDevice) controller.aiEdit.askChanged?.let { T(it, 10.5f, W.zinc300, leading = 1.375f) }

        // Missing or blank values fall back: a plan with no pace and mood "calm" reads "Cut
        // steady, music calm."
        T("Cut ${plan.optString("pace").ifBlank { "steady" }}, music ${plan.optString("mood").ifBlank { "focused" }}. Every move below was made for a reason; change any of it with the choices further down.",
            10.5f, W.zinc500, leading = 1.375f)
        // A missing notes array counts as empty, so neither the list nor the toggle renders.
        val notes = plan.optJSONArray("notes") ?: JSONArray()
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Only the first ten notes are listed until the list is expanded.
            for (i in 0 until (if (showAll) notes.length() else minOf(10, notes.length()))) {
                val n = notes.getJSONObject(i)
                // The note's "at" is in seconds; 12.5 becomes 12500 ms for track.outMs, and a null
                // result seeks to the current position. A missing "at" is NaN, which toLong turns
                // into 0.
                Column(Modifier.fillMaxWidth().surface(W.white(0.02f), null, r6).press(
                    onClick = {
                        val seat = controller.track.outMs((n.optDouble("at") * 1000).toLong())
                        controller.seek(seat ?: controller.positionMs)
                    })
                    .padding(horizontal = 8.dp, vertical = 6.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        T(mmss(n.optDouble("at")), 10f, W.amber300.a(0.9f), Wt.semibold, mono = true)
                        // Labels come from TRACKS; a track key not in that map is shown raw.
                        T(TRACKS[n.optString("track")] ?: n.optString("track"), 10f, W.zinc400, Wt.semibold)
                        T(n.optString("what"), 11f, W.zinc100, modifier = Modifier.weight(1f))
                    }
                    T(n.optString("why"), 10.5f, W.zinc500, leading = 1.375f)
                }
            }
        }
        // Appears only above ten notes: with 14 notes it reads "Show all 14", and after expanding,
        // "Show fewer" collapses back to ten.
        if (notes.length() > 10) T(if (showAll) "Show fewer" else "Show all ${notes.length()}", 10.5f, W.zinc400, Wt.semibold,
            Modifier.press(onClick = { showAll = !showAll }))
    }
}

/** Sends [text] to the director as a change to the edit; the field empties once the change is
 *  made, and a refusal shows in [err]. */
private fun sendDirectorNote(
    scope: CoroutineScope, typing: MutableState<Boolean>, err: MutableState<String?>,
    controller: EditorController, note: MutableState<String>, text: String,
) {
    // Drops the send while another is in flight or the text is blank.
    if (typing.value || text.isBlank()) return
    // Both are set before the coroutine starts, so a second tap in the same frame already sees
    // typing and returns above.
    typing.value = true; err.value = null
    scope.launch {
        try {
            val why = controller.aiEdit.ask(text)
            // ask returns null on success and a message otherwise, so storing the result also
            // clears an earlier error after a success.
            err.value = why
            // The field empties only on success, so refused text stays for editing; a successful
            // chip send also clears whatever had been typed.
            if (why == null) note.value = ""
        } finally {
            // Runs even if ask throws or the scope is cancelled, so the field, button and chips
            // never stay locked.
            typing.value = false
        }
    }
}

/** The director's example asks as chips; a tap sends that ask. */
@Composable
private fun directorExamples(
    ex: JSONArray, scope: CoroutineScope, controller: EditorController, typing: MutableState<Boolean>,
    err: MutableState<String?>, note: MutableState<String>, row: FlowRowScope,
) {
    for (i in 0 until ex.length()) {
        // Blank entries are skipped without a chip.
        val text = ex.optString(i).takeIf { it.isNotBlank() } ?: continue
        // A chip sends its own text rather than the field's, and is disabled while a request is in
        // flight.
        Box(Modifier.surface(W.white(0.04f), W.white(0.08f), r6)
            .press(enabled = !typing.value, onClick = { sendDirectorNote(scope, typing, err, controller, note, text) })
            .padding(horizontal = 8.dp, vertical = 4.dp)) {
            T(text, 10.5f, W.zinc300, maxLines = 1)
        }
    }
}
