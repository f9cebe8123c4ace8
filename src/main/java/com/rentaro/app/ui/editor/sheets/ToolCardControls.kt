/*
 * Small editor-sheet controls built from the shared design helpers: a plain press target (Off), a
 * wrapping row of single-select chips (Opts) and an amber action button (Go); each control only
 * reports clicks through its callback and holds no state of its own.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.aitools.AiCard
import com.rentaro.app.ui.editor.aitools.AiTools

/**
 * The 4dp corner shape is used only for Off's press area.
 */
private val R4 = RoundedCornerShape(4.dp)

/** Toggles a panel card open or closed, or runs a straight-action card. */
private fun toolCardToggle(card: AiCard, tools: AiTools, allOpen: Boolean) {
    if (card.body != null) tools.open = if (allOpen) null else card.id else card.onRun?.invoke()
}

/**
 * Padding comes after press, so the 2dp vertical margin still counts as part of the tappable area.
 */
@Composable internal fun Off(label: String = "Turn it off", onClick: () -> Unit) =
    Box(Modifier.press(shape = R4, onClick = onClick).padding(vertical = 2.dp)) { T(label, 10.5f, W.zinc400) }

@Composable
internal fun Opts(options: List<Pair<String, String>>, selected: String? = null, onPick: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each pair is (code, label): the code is compared with selected and passed to onPick, and
        // the label is shown; a null selected leaves every chip unhighlighted.
        options.forEach { (c, l) ->
            val on = c == selected
            Box(Modifier.surface(if (on) W.amber500 else W.white(0.05f), if (on) W.amber500 else W.white(0.08f), R6).press(shape = R6) { onPick(c) }.padding(horizontal = 8.dp, vertical = 4.dp)) {
                T(l, 11f, if (on) W.black else W.zinc200, Wt.semibold, maxLines = 1)
            }
        }
    }
}

/**
 * A disabled button stays in the layout at 0.4 alpha, and enabled = false is passed on to press.
 */
@Composable
internal fun Go(label: String, enabled: Boolean = true, onClick: () -> Unit) =
    Box(Modifier.alpha(if (enabled) 1f else 0.4f).surface(W.amber500, null, R6).press(enabled = enabled, shape = R6, onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp)) {
        T(label, 11f, W.black, Wt.semibold, maxLines = 1)
    }
