/*
 * Private helpers for a scenes editing panel: they read and set Compose state, toggle a selected
 * id, draw a small pressable label button, and change the controller's edits JSON. Each JSON
 * change goes through scenesPatch, which hands the mutation a re-parsed copy of the current edits
 * and passes that copy to editsPatch. scenesSetMove builds on scenesPatch to replace the entry for
 * one scene under "moves". The remaining setters each assign one value to the state they are
 * given.
 */
package com.rentaro.app.ui.editor.aiedit

import android.widget.VideoView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.rentaro.app.aiedits.AiEditController
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.core.model.TWord
import kotlin.ranges.coerceAtMost
import org.json.JSONObject

private fun scenesReadState(state: MutableState<String?>) = state.value

// Text of the words from scene sa's start index through scene sb's, cut to seven words.
private fun scenesText(
    scenesMap: Map<String, Int>,
    words: List<TWord>,
    sa: String,
    sb: String,
): String {
    // A missing sa starts at word 0, and a missing sb gives just the start word; e.g. sa→3 and
    // sb→12 take words 3..12, which is ten words, so the first seven are joined and followed by
    // "…".
    val start = scenesMap[sa] ?: 0
    val end = (scenesMap[sb] ?: start) + 1
    val texts = words.subList(start, end.coerceAtMost(words.size)).map { it.text }
    return if (texts.size > 7) texts.take(7).joinToString(" ") + "…" else texts.joinToString(" ")
}


@Composable
private fun scenesButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .alpha(if (enabled) 1f else 0.4f)
            .surface(W.zinc800, null, RoundedCornerShape(4.dp))
            .press(enabled, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 2.dp)
    ) { T(label, 10f, W.zinc200) }
}

private fun scenesPatch(ctl: AiEditController, mutate: (JSONObject) -> Unit) {
    // The mutation works on a copy made from e's string form, not on e itself.
    ctl.editsPatch { e -> JSONObject(e.toString()).also { mutate(it) } }
}

private fun scenesSetState(state: MutableState<String?>, v: String?) {
    state.value = v
}

private fun scenesToggle(id: String, state: MutableState<String?>) {
    // Choosing the id that is already selected clears the selection to null; any other id becomes
    // the selection.
    scenesSetState(state, if (scenesReadState(state) == id) null else id)
}

private fun scenesSetMove(m: JSONObject, sid: String, ctl: AiEditController, mutate: (JSONObject) -> Unit) {
    scenesPatch(ctl) { e ->
        val mv = e.optJSONObject("moves") ?: JSONObject()
        mv.put(sid, JSONObject(m.toString()).also(mutate))
        e.put("moves", mv)
    }
}

private fun cardTextSet(state: MutableState<String>, v: String) {
    state.value = v
}

private fun directorNotesSetFirst(state: MutableState<String>, v: String) {
    state.value = v
}

private fun directorNotesSetSecond(state: MutableState<String>, v: String) {
    state.value = v
}

private fun directorSectionSet(state: MutableState<String>, v: String) {
    state.value = v
}

private fun detailInputSet(state: MutableState<String>, v: String) {
    state.value = v
}

private fun chamakMediaSet(state: MutableState<String>, v: String) {
    state.value = v
}

private fun clipTrimSetView(state: MutableState<VideoView?>, v: VideoView?) {
    state.value = v
}

private fun detailRowSet(state: MutableState<String?>, v: String?) {
    state.value = v
}
