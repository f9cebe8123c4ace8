/*
 * Keeps an optional selected value in a shared MutableState and renders a single tappable row for
 * a moment JSON object. The toggle and pin helpers both write that state through the same setter,
 * and pinning always clears it afterwards.
 */
package com.rentaro.app.ui.editor.aiedit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import org.json.JSONObject

private fun readDirectorState(state: MutableState<String?>): String? =
    state.value

private fun setDirectorState(state: MutableState<String?>, value: String?) {
    state.value = value
}

// Selecting the already selected value clears the selection.
private fun toggleDirectorSelection(next: String?, state: MutableState<String?>) {
    // For example, if the current value is "w3", passing "w3" stores null, while passing "w5"
    // stores "w5".
    val current = readDirectorState(state)
    setDirectorState(state, if (current == next) null else next)
}

private fun pinDirectorWord(
    controller: EditorController,
    moment: JSONObject,
    wordId: String?,
    state: MutableState<String?>,
) {
    // The caller must pass a non-null wordId, because the !! operator throws NullPointerException
    // on null before pinTo is called.
    pinTo(controller, moment.optString("id"), wordId!!)
    setDirectorState(state, null)
}

// Shows a moment's timestamp and quote; tapping it seeks to the anchored word.
@Composable
internal fun MomentLine(
    moment: JSONObject,
    seekTo: (String) -> Unit,
    timeOf: (String) -> Double?,
) {
    // An empty atId becomes null, so timeOf is never called with "".
    val atId = moment.optString("atId").takeIf { it.isNotEmpty() }
    // When quote is blank, the moment's "said" text is used instead.
    val quote = moment.optString("quote").ifBlank { moment.optString("said") }
    val t = atId?.let { timeOf(it) }
    // If there is neither a resolved time nor any text, nothing is drawn.
    if (t == null && quote.isBlank()) return
    // The row is pressable only when a time was resolved.
    Row(
        modifier = Modifier
            .padding(vertical = 2.dp)
            .surface(W.white(0.05f), null, RoundedCornerShape(4.dp))
            .press(t != null) { if (atId != null) seekTo(atId) }
            .padding(horizontal = 6.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The time label comes before the quote, so the quote sits after it in the row.
        if (t != null) T(mmss(t), 11f, W.white(0.45f))
        if (quote.isNotBlank()) {
            T(
                text = "“$quote”",
                size = 11f,
                color = W.amber100.a(0.85f),
            )
        }
    }
}
