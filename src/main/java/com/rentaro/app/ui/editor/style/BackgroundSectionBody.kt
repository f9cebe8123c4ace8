/*
 * Renders the background controls of the text style editor and turns each edit into a new
 * BackgroundCfg written through StyleBind. Every control builds its change as a function over the
 * BackgroundCfg snapshot passed into the composable, then hands it to backgroundSectionSet, which
 * puts the result into the text style through bind.text. Nested parts such as the corners, the
 * shadow list and the outline are replaced by copying from that same snapshot, so each write
 * carries the whole background object. Shadow layers are drawn by backgroundSectionLayer, which
 * edits one entry by its index and writes back a rebuilt list.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r8
import com.rentaro.core.model.BackgroundCfg
import com.rentaro.core.model.Corners
import com.rentaro.core.model.OutlineCfg
import com.rentaro.core.model.ShadowCfg
import kotlin.math.roundToInt

// Background section of the text style editor: its toggle, colour, corner, padding, shadow
// and outline controls.
@Composable
private fun backgroundSectionBody(bind: StyleBind, cfg: BackgroundCfg?, section: ColumnScope) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ToggleRow(
            "Background", cfg != null,
            onChange = { on ->
                bind.text {
                    // Switching on creates a fresh black background at full opacity, and its 24
                    // and 48 values equal the reset defaults used by the radius and padding
                    // controls below. Switching off stores null, which hides every control inside
                    // the let block.
                    it.copy(background = if (on) BackgroundCfg("#000000", 100f, 24f, null, 48f, 24f) else null)
                }
            },
        )
        cfg?.let { b ->
            ColorField(
                "Colour", b.hex, opacity = b.opacity,
                onOpacity = { o -> backgroundSectionSet(bind, b, { it.copy(opacity = o) }) },
            ) { h -> backgroundSectionSet(bind, b, { it.copy(hex = h) }) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                T("Corner radius", 11f, W.zinc400)
                // A null corners field means one shared radius applies to all four corners.
                val linked = b.corners == null
                // Pressing the badge while linked copies the radius into all four corners, so
                // radius 24 becomes 24, 24, 24, 24. Pressing it in per-corner mode keeps the
                // top-left value as the new radius and drops corners, so top-left 10 and top-right
                // 30 become radius 10. The null key makes each press its own undo step.
                Box(
                    Modifier.clip(r8)
                        .background(if (linked) a(W.amber400, 0.1f) else Color.Transparent)
                        .border(1.dp, if (linked) a(W.amber400, 0.3f) else W.white(.1f), r8)
                        .press { backgroundSectionSet(bind, b, { c ->
                            if (linked) c.copy(corners = Corners(c.radius, c.radius, c.radius, c.radius))
                            else { val r = c.corners?.tl ?: c.radius; c.copy(corners = null, radius = r) }
                        }, null) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) { T(if (linked) "Linked" else "Per corner", 10f, if (linked) W.amber300 else W.zinc400) }
            }
            val corners = b.corners
            if (corners == null)
                // Only this slider passes the "bgr" key, so a drag across the range lands as one
                // undo step, while its reset and the NumField edits pass no key.
                SliderRow("Radius", b.radius, min = 0f, max = 60f, step = 1f, default = 24f,
                    format = { it.roundToInt().toString() },
                    onReset = { backgroundSectionSet(bind, b, { it.copy(radius = 24f) }) },
                ) { v -> backgroundSectionSet(bind, b, { it.copy(radius = v) }, "bgr") }
            else Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Each corner field copies the captured corners value and changes only its own
                    // corner, leaving the other three as they were when this composition ran.
                    NumField("TL", corners.tl, "px", 0f, 60f) { v -> backgroundSectionSet(bind, b, { it.copy(corners = corners.copy(tl = v)) }) }
                    NumField("TR", corners.tr, "px", 0f, 60f) { v -> backgroundSectionSet(bind, b, { it.copy(corners = corners.copy(tr = v)) }) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    NumField("BL", corners.bl, "px", 0f, 60f) { v -> backgroundSectionSet(bind, b, { it.copy(corners = corners.copy(bl = v)) }) }
                    NumField("BR", corners.br, "px", 0f, 60f) { v -> backgroundSectionSet(bind, b, { it.copy(corners = corners.copy(br = v)) }) }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Reset is offered only while the value differs from its default, which is 48 for
                // width and 24 for height. The fields are limited to 0–200 and 0–120.
                NumField("Width", b.padW, "px", 0f, 200f, canReset = b.padW != 48f,
                    onReset = { backgroundSectionSet(bind, b, { it.copy(padW = 48f) }) }) { v -> backgroundSectionSet(bind, b, { it.copy(padW = v) }) }
                NumField("Height", b.padH, "px", 0f, 120f, canReset = b.padH != 24f,
                    onReset = { backgroundSectionSet(bind, b, { it.copy(padH = 24f) }) }) { v -> backgroundSectionSet(bind, b, { it.copy(padH = v) }) }
            }
            // A null shadow list is read as empty, so the toggle shows off and no layer cards
            // render.
            val shadows = b.shadows.orEmpty()
            ToggleRow(
                "Drop shadow", shadows.isNotEmpty(),
                onChange = { on ->
                    backgroundSectionSet(bind, b, {
                        // Switching on replaces any existing layers with a single default layer,
                        // and switching off stores null rather than an empty list.
                        it.copy(shadows = if (on) listOf(ShadowCfg("#000000", 25f, 0f, 4f, 12f)) else null)
                    })
                },
            )
            shadows.forEachIndexed { i, l ->
                LayerCard { backgroundSectionLayer(l, bind, b, shadows, i, this) }
            }
            OutlineButton("Add a shadow layer") {
                // Appends to the current list, so with no layers this yields a one-layer list, the
                // same state the toggle produces.
                backgroundSectionSet(bind, b, { it.copy(shadows = shadows + ShadowCfg("#000000", 25f, 0f, 4f, 12f)) })
            }
            val outline = b.outline
            ToggleRow(
                "Outline", outline != null,
                onChange = { on ->
                    backgroundSectionSet(bind, b, {
                        // Switching on stores a black outline at full opacity, and switching off
                        // stores null, which hides its colour and size fields.
                        it.copy(outline = if (on) OutlineCfg("#000000", 100f, 2f, 0f) else null)
                    })
                },
            )
            outline?.let { o ->
                ColorField(
                    "Colour", o.hex, opacity = o.opacity,
                    onOpacity = { op -> backgroundSectionSet(bind, b, { it.copy(outline = o.copy(opacity = op)) }) },
                ) { h -> backgroundSectionSet(bind, b, { it.copy(outline = o.copy(hex = h)) }) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Width and offset both accept 0–20 px, and each edit rewrites the outline
                    // copied from the captured o.
                    NumField("Width", o.width, "px", 0f, 20f) { v -> backgroundSectionSet(bind, b, { it.copy(outline = o.copy(width = v)) }) }
                    NumField("Offset", o.offset, "px", 0f, 20f) { v -> backgroundSectionSet(bind, b, { it.copy(outline = o.copy(offset = v)) }) }
                }
            }
            Note("Backgrounds export with the HD render.")
        }
    }
    // Sits outside the let block, so it shows even when the background is off, and it passes only
    // the "background" key to applyToAll.
    ApplyToAllButton(bind.captionCount) { bind.applyToAll(setOf("background")) }
}

/** Writes the background override as [transform] makes it from [cfg]; [key] coalesces a drag into one undo step. */
internal fun backgroundSectionSet(bind: StyleBind, cfg: BackgroundCfg, transform: (BackgroundCfg) -> BackgroundCfg, key: String? = null) =
    bind.text(key) { it.copy(background = transform(cfg)) }

/** One shadow layer of the background: its colour and opacity, offsets and blur, and its removal. */
@Composable
internal fun backgroundSectionLayer(layer: ShadowCfg, bind: StyleBind, background: BackgroundCfg, list: List<ShadowCfg>, i: Int, scope: ColumnScope) {
    // Rebuilds the whole list, replacing only index i with f applied to that layer. With three
    // layers and i = 1, for example, layers 0 and 2 are kept as they are.
    fun set(f: (ShadowCfg) -> ShadowCfg) =
        backgroundSectionSet(bind, background, { it.copy(shadows = list.mapIndexed { k, l -> if (k == i) f(l) else l }) })
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Labels are 1-based, so index 0 shows as layer 1, and the weight pushes Remove to the
        // row's end.
        SubHead("Shadow layer ${i + 1}", Modifier.weight(1f))
        // Removing the last layer stores null, as the toggle does.
        T("Remove", 10f, W.zinc500, modifier = Modifier.press {
            backgroundSectionSet(bind, background, { it.copy(shadows = list.filterIndexed { k, _ -> k != i }.ifEmpty { null }) })
        })
    }
    ColorField("Colour", layer.hex, opacity = layer.opacity, onOpacity = { o -> set { it.copy(opacity = o) } }) { h -> set { it.copy(hex = h) } }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The offsets accept −40 to 40 px in either direction, and blur accepts 0 to 60 px.
        NumField("X", layer.x, "px", -40f, 40f) { v -> set { it.copy(x = v) } }
        NumField("Y", layer.y, "px", -40f, 40f) { v -> set { it.copy(y = v) } }
        NumField("Blur", layer.blur, "px", 0f, 60f) { v -> set { it.copy(blur = v) } }
    }
}
