/*
 * Builds one inspector line for a two-value position: a fixed-width first element, two scrub boxes
 * that report edits through separate callbacks, an empty spacer, then the keyframe buttons driven
 * by kf.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W

// Position row: the X and Y scrub boxes followed by the keyframe buttons.
@Composable
internal fun PositionRow(
    x: Float, y: Float, kf: KfState,
    onX: (Float) -> Unit, onY: (Float) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        T("Position", 11f, W.Zinc400, modifier = Modifier.width(74.dp))
        // Both boxes take weight 1f, so they split equally whatever width is left after the
        // fixed-size children and the 6dp gaps.
        ScrubBox("X", x, Modifier.weight(1f), onX)
        ScrubBox("Y", y, Modifier.weight(1f), onY)
        // Empty 20dp box keeps a fixed gap before the keyframe buttons, on top of the row's 6dp
        // spacing.
        Box(Modifier.size(20.dp))
        KfButtons(kf)
    }
}
