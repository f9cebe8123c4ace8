/*
 * Draws a labelled on/off switch row; a tap anywhere on the row reports the opposite of `on`
 * through `onChange`, so the switch only flips once the caller stores that value and passes it
 * back as `on`.
 */
package com.rentaro.app.ui.editor.graphics

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.press

@Composable
fun ToggleRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the tap target, and it never keeps its own toggle state.
    Row(
        Modifier
            .fillMaxWidth()
            .press(pressScale = 1f) { onChange(!on) }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the label fill the width left by the fixed-size track, which pushes the
        // track to the row's end.
        T(label, 11.5f, W.Zinc300, modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier
                .size(36.dp, 20.dp)
                .clip(pill)
                .background(if (on) W.Emerald500 else W.Zinc700),
            contentAlignment = Alignment.TopStart,
        ) {
            // Knob slides between the left and right edge of the track.
            val off by animateFloatAsState(if (on) 18f else 2f, tween(150), label = "knob")
            // The 16 dp knob keeps a 2 dp inset on every side of the 36×20 dp track: at x=2 it
            // touches the left inset, and at x=18 its right edge is at 34, leaving 2 dp on the
            // right.
            Box(
                Modifier
                    .offset(x = off.dp, y = 2.dp)
                    .size(16.dp)
                    .clip(CircleShape)
                    .background(W.White),
            )
        }
    }
}
