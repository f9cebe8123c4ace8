/*
 * Draws a stateless millisecond stepper: the readout shows whatever ms the caller passes, so the
 * value changes only when the caller updates it from onMinus or onPlus. Each button gets a key
 * built from spot, which defaults to label.
 */
package com.rentaro.app.ui.editor.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface

// Stepper row: a label, a minus button, a millisecond readout and a plus button.
@Composable internal fun Stepper(
    label: String, ms: Long,
    onMinus: () -> Unit, onPlus: () -> Unit,
    spot: String = label,
) {
    Row(
        Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the label all leftover width, pushing the buttons and readout to the
        // right edge.
        T(label, 12f, W.zinc400, modifier = Modifier.weight(1f))
        val btn = Modifier.size(width = 44.dp, height = 36.dp)
        // With label "Delay" and no spot, this key is "Delay-50"; pass spot when two rows share a
        // label so their keys differ.
        Box(btn.spotted("$spot-50").surface(W.white(0.06f), null, R8).press(onClick = onMinus), Alignment.Center) {
            T("−50", 12f, W.zinc200, weight = Wt.bold)
        }
        // Fixed width and monospace text stop the plus button shifting as the formatted value
        // changes length.
        T(mssd(ms), 13f, W.amber300, modifier = Modifier.width(64.dp), mono = true, align = TextAlign.Center)
        Box(btn.spotted("$spot+50").surface(W.white(0.06f), null, R8).press(onClick = onPlus), Alignment.Center) {
            T("+50", 12f, W.zinc200, weight = Wt.bold)
        }
    }
}
