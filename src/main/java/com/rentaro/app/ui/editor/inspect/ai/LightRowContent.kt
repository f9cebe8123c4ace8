/*
 * Lays out a relight rig's lights as chips, each with select, visibility and remove controls,
 * followed by add, duplicate and reset buttons. No rig is changed in place: each edit builds a new
 * RelightRig with copy and hands it to writeRelight with the clip. The chosen light index lives in
 * the MutableIntState passed in, while `selected` decides which chip is drawn highlighted. Add and
 * duplicate show only while the rig has fewer than Relight.MAX_LIGHTS lights.
 */
package com.rentaro.app.ui.editor.inspect.ai

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ai.VideoAi
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.core.ai.Relight
import com.rentaro.core.model.Light
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.RelightRig

// Row of light chips, followed by the add, copy and reset buttons.
@Composable
private fun FlowRowScope.lightRowContent(
    rig: RelightRig,
    lightsState: MutableIntState,
    ai: VideoAi,
    clip: MainClip,
    light: Light?,
    selected: Int,
    controller: EditorController,
    flag: MutableState<Boolean>,
) {
    // A chip is active when its position matches `selected`, which gives it the amber fill and
    // border and the lighter tint.
    rig.lights.forEachIndexed { index, chipLight ->
        val active = index == selected
        Row(
            Modifier
                .surface(
                    if (active) W.amber400.a(0.1f) else Color.Transparent,
                    if (active) W.amber400.a(0.5f) else W.white(0.08f),
                    R6,
                )
                .padding(start = 8.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping the swatch or label selects this light; a switched-off light is drawn at
            // half opacity but can still be selected.
            Row(
                Modifier
                    .alpha(if (chipLight.off) 0.5f else 1f)
                    .press { selectLight(index, lightsState) },
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(hex(chipLight.color))
                )
                val tint = if (active) W.amber100 else W.zinc300
                // A switched-off light has its label struck through.
                Box(
                    Modifier.drawWithContent {
                        // The content is drawn first so the strike line lands on top of the label,
                        // at half height, 1dp thick, in the label's own tint.
                        drawContent()
                        if (chipLight.off) {
                            drawLine(
                                tint,
                                Offset(0f, size.height / 2f),
                                Offset(size.width, size.height / 2f),
                                1.dp.toPx(),
                            )
                        }
                    }
                ) {
                    // Labels count from one, so index 0 reads "Light 1".
                    T("Light ${index + 1}", 11f, tint, maxLines = 1)
                }
            }
            Box(
                Modifier
                    .alpha(0.7f)
                    .press {
                        // Only this light's off flag flips; mapIndexed keeps every other light as
                        // it was, e.g. [on, off] with the second eye tapped becomes [on, on].
                        writeRelight(
                            ai,
                            clip,
                            rig.copy(lights = rig.lights.mapIndexed { i, l ->
                                if (i == index) l.copy(off = !l.off) else l
                            }),
                            null,
                        )
                    }
            ) {
                Lucide(if (chipLight.off) "EyeOff" else "Eye", 12.dp, if (active) W.amber100 else W.zinc300)
            }
            // The remove button is hidden while only one light remains, so this row cannot empty
            // the rig.
            if (rig.lights.size > 1) {
                Box(
                    Modifier
                        .alpha(0.6f)
                        .press { removeLightAt(index, controller, clip, lightsState, rig) }
                ) {
                    Lucide("X", 12.dp, if (active) W.amber100 else W.zinc300)
                }
            }
        }
    }
    if (rig.lights.size < Relight.MAX_LIGHTS) {
        SquareIcon("Plus") {
            // The selection is set to the current size, which is the index the appended light will
            // take: with two lights, the new one becomes index 2.
            selectLight(rig.lights.size, lightsState)
            // The new light is a copy of the custom rig's first light at intensity 0.7.
            writeRelight(
                ai,
                clip,
                rig.copy(lights = rig.lights + Relight.CUSTOM_RIG.lights[0].copy(intensity = 0.7f)),
                null,
            )
        }
    }
    // Duplicating also needs a current light to copy, so the button is hidden when `light` is
    // null.
    if (rig.lights.size < Relight.MAX_LIGHTS && light != null) {
        SquareIcon("Copy") { duplicateLight(rig, light, lightsState) { r, k -> writeRelight(ai, clip, r, k) } }
    }
    // The weighted spacer pushes the reset button to the far end of the row.
    Box(Modifier.weight(1f))
    Box(
        Modifier
            .size(28.dp)
            .press { resetRig(rig, lightsState, ai, clip) },
        contentAlignment = Alignment.Center,
    ) {
        Lucide("RotateCcw", 14.dp, W.zinc400)
    }
}

// Back to the rig's preset (a built-in one, then one of the user's own, else the empty custom
// rig), keeping its id and category, with the first light selected.
private fun resetRig(rig: RelightRig, sel: MutableIntState, ai: VideoAi, clip: MainClip) {
    // Selection goes back to the first light, which every rebuilt rig is expected to have.
    sel.intValue = 0
    val base = Relight.rigFromPreset(rig.preset)
        ?: readMine(ai.ctl.context).firstOrNull { it.id == rig.preset }?.rig
        ?: Relight.CUSTOM_RIG
    // Preset id and category are copied back so the rig keeps its identity even after falling back
    // to the custom rig.
    writeRelight(ai, clip, base.copy(preset = rig.preset, category = rig.category), null)
}
