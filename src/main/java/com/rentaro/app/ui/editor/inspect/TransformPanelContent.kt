/*
 * Renders the transform controls for a main clip inside a column. Slider values are read through
 * the keyer with the transform's own field as fallback, and slider edits go to per-field change
 * functions. The toggles and the fit/fill choice rebuild the transform by copying it with one
 * field changed, under a short string key. A reset box appears only when the clip has a transform
 * or keyframes.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.core.model.ClipTransform
import com.rentaro.core.model.MainClip
import kotlin.math.roundToInt

// Compose content of the transform section: the scale, position and rotation sliders, the flip and
// rotate toggles, the fit/fill choice and, when the clip has a transform or keyframes, a reset control.
@Composable
internal fun ColumnScope.transformPanelContent(
    keyer: Keyer,
    transform: ClipTransform,
    editor: TrackEditor,
    clip: MainClip,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        // Scale is shown as a percentage of the stored factor, so 1.5 displays as 150%, within
        // 10–400 with a default of 100; scaleChange receives the percentage value.
        KfSlider("Scale", keyer.value("scale", transform.scale) * 100f, 10f, 400f, 1f, 100f,
            format = { "${it.roundToInt()}%" }, onChange = { scaleChange(keyer, editor, clip, it) }, keyer.state("scale", transform.scale))
        // X and Y share one state built from both keys, and the lambda maps each key to its
        // matching transform field.
        PositionRow(keyer.value("x", transform.x), keyer.value("y", transform.y),
            keyer.state(listOf("x", "y")) { if (it == "x") transform.x else transform.y },
            onX = { xChange(keyer, editor, clip, it) }, onY = { yChange(keyer, editor, clip, it) })
        KfSlider("Rotate", keyer.value("rot", transform.rot), -180f, 180f, 1f, 0f,
            format = { "${it.roundToInt()}°" }, onChange = { rotChange(keyer, editor, clip, it) }, keyer.state("rot", transform.rot))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            ChipToggle("Mirror", transform.flipX, "FlipHorizontal2", onToggle = { transformPanelSetTx(editor, clip, "flipx") { it.copy(flipX = !it.flipX) } })
            ChipToggle("Flip", transform.flipY, "FlipVertical2", onToggle = { transformPanelSetTx(editor, clip, "flipy") { it.copy(flipY = !it.flipY) } })
            // This chip is never shown as selected. Each press adds 270 and wraps into -180..180,
            // turning -180 into 180: 0 becomes 90, 90 becomes 180, and 180 becomes -90.
            ChipToggle("Rotate 90°", false, "RotateCw", onToggle = {
                transformPanelSetTx(editor, clip, "rot90") { tx -> tx.copy(rot = (((tx.rot + 270f) % 360f + 360f) % 360f - 180f).let { if (it == -180f) 180f else it }) }
            })
        }
        // Index 1 maps to fill = true; any other index clears it.
        SegSm(listOf("Fit", "Fill the frame"), value = if (transform.fill) 1 else 0,
            onSelect = { i -> transformPanelSetTx(editor, clip, "fill") { it.copy(fill = i == 1) } })
        // Reset goes through gainKeyframeReset and is hidden when both tx and kf are null.
        if (clip.tx != null || clip.kf != null) {
            Box(
                Modifier.surface(W.white(.05f), W.white(.08f), r6)
                    .press(onClick = { gainKeyframeReset(editor, clip) })
                    .padding(horizontal = 8.dp, vertical = 4.dp)
            ) {
                T("Reset", 11f, W.zinc300)
            }
        }
    }
}
