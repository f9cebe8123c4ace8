/*
 * Builds the transform controls of the caption style editor from two stores on StyleBind: box
 * holds position and width in percent, and ov holds rotation, scales, mirror, curve, opacity and
 * blend, each null when not overridden. Keyframed controls first resolve their shown value through
 * CaptionKeys.valueAt, falling back to the stored value, and pass keys and bind to the set…
 * helpers on each change. Mirror, curve and blend have no keys. Resets put box fields back to
 * fixed defaults through bind.box and clear ov fields to null through bind.text.
 */
package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.editor.inspect.KfGraphButton
import kotlin.math.roundToInt

// Transform section of the caption style editor: position, width, rotation,
// scale, mirror, curve, opacity and blend controls, plus the apply-to-all button.
@Composable
internal fun ColumnScope.transformSectionContent(bind: StyleBind, keys: CaptionKeys) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Position as read through the caption's keyframes.
            val xU = keys.valueAt("cap_x", bind.box.xPercent); val yU = keys.valueAt("cap_y", bind.box.yPercent)
            // X and Y count as overridden whenever the resolved value differs from what their
            // reset restores (50% for X, 85% for Y), so a keyed value also counts. Both fields
            // span 0 to 100.
            NumField("X", xU, "%", 0f, 100f, 1, xU != 50f,
                onReset = { bind.box { it.copy(xPercent = 50f) } }) { setCapX(keys, bind, it) }
            NumField("Y", yU, "%", 0f, 100f, 1, yU != 85f,
                onReset = { bind.box { it.copy(yPercent = 85f) } }) { setCapY(keys, bind, it) }
            // The arrows are active when either axis has keys, and prev/next search both key names
            // together. The diamond's toggle gets the currently resolved X and Y.
            KeyArrows(keys.has("cap_x") || keys.has("cap_y"), keys.prevOf(listOf("cap_x", "cap_y")), keys.nextOf(listOf("cap_x", "cap_y"))) {
                // The ◇ lights when either X or Y is keyed.
                Diamond(keys.on("cap_x") || keys.on("cap_y"), keys.has("cap_x") || keys.has("cap_y"), keys.can) { toggleCapPosition(keys, xU, yU) } }
            // Position is one curve covering both axes.
            keys.curve(listOf("cap_x" to bind.box.xPercent, "cap_y" to bind.box.yPercent), "Position", "%")?.let {
                // The graph button appears only when curve returns non-null. Its base values are
                // the unkeyed box values, not xU and yU.
                KfGraphButton(it)
            }
        }
        // Width is hidden when the template's design hands it to the AI edit.
        val aiOwnsPosition = aiEditByDesign(bind.templateId, "width")
        // When aiEditByDesign answers true for "width" on this template, the whole width block,
        // slider and note, is left out.
        if (!aiOwnsPosition) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                val u = keys.valueAt("cap_w", bind.box.widthPercent)
                // Width spans 20 to 100 in steps of 1, and its default of 84 matches what reset
                // writes back. The key records the resolved value u, while the graph gets the
                // unkeyed widthPercent.
                KfSlider("Width", u, 20f, 100f, 1f, default = 84f,
                    format = { "${it.roundToInt()}%" }, labelWidth = 88.dp,
                    on = keys.on("cap_w"), has = keys.has("cap_w"), onKey = keys.key(listOf("cap_w" to u)), onReset = { bind.box { b -> b.copy(widthPercent = 84f) } },
                    onPrev = keys.prevOf(listOf("cap_w")), onNext = keys.nextOf(listOf("cap_w")),
                    curve = keys.curve(listOf("cap_w" to bind.box.widthPercent), "Width", "%")
                ) { setCapWidth(keys, bind, it) }
                Note("How long a line runs before it wraps.", modifier = Modifier.padding(top = 4.dp))
            }
        }
        // Rotation is keyframed on cap_rot; 0° is the identity.
        val rotU = keys.valueAt("cap_rot", bind.ov.rotate ?: 0f)
        // An unset rotate counts as 0°, so reset clears the override to null rather than writing
        // 0.
        KfSlider("Rotate", rotU, -180f, 180f, 1f, default = 0f, format = { "${it.roundToInt()}°" },
            labelWidth = 88.dp, on = keys.on("cap_rot"), has = keys.has("cap_rot"),
            onKey = keys.key(listOf("cap_rot" to rotU)), onReset = { bind.text { c -> c.copy(rotate = null) } },
            onPrev = keys.prevOf(listOf("cap_rot")), onNext = keys.nextOf(listOf("cap_rot")),
            curve = keys.curve(listOf("cap_rot" to (bind.ov.rotate ?: 0f)), "Rotate", "°")
        ) { setCapRotation(keys, bind, it) }
        val scaleXU = keys.valueAt("cap_sx", bind.ov.scaleX ?: 1f)
        // Scales treat null as 1× and range from 0.2 to 3 in 0.01 steps. They format with two
        // decimals in the default locale, so 1.5 shows as "1.50×". Height scale below repeats this
        // on cap_sy and scaleY.
        KfSlider("Width scale", scaleXU, 0.2f, 3f, 0.01f, default = 1f, format = { String.format("%.2f×", it) },
            labelWidth = 88.dp, on = keys.on("cap_sx"), has = keys.has("cap_sx"),
            onKey = keys.key(listOf("cap_sx" to scaleXU)), onReset = { bind.text { c -> c.copy(scaleX = null) } },
            onPrev = keys.prevOf(listOf("cap_sx")), onNext = keys.nextOf(listOf("cap_sx")),
            curve = keys.curve(listOf("cap_sx" to (bind.ov.scaleX ?: 1f)), "Width scale", "×")
        ) { setCapScaleX(keys, bind, it) }
        val scaleYU = keys.valueAt("cap_sy", bind.ov.scaleY ?: 1f)
        KfSlider("Height scale", scaleYU, 0.2f, 3f, 0.01f, default = 1f, format = { String.format("%.2f×", it) },
            labelWidth = 88.dp, on = keys.on("cap_sy"), has = keys.has("cap_sy"),
            onKey = keys.key(listOf("cap_sy" to scaleYU)), onReset = { bind.text { c -> c.copy(scaleY = null) } },
            onPrev = keys.prevOf(listOf("cap_sy")), onNext = keys.nextOf(listOf("cap_sy")),
            curve = keys.curve(listOf("cap_sy" to (bind.ov.scaleY ?: 1f)), "Height scale", "×")
        ) { setCapScaleY(keys, bind, it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            RowLabel("Mirror")
            val vals = listOf<String?>(null, "x", "y", "xy")
            // indexOf finds null at index 0, so an unset mirror selects None. A value outside the
            // list gives -1, which coerceAtLeast also turns into None. For example, "y" selects
            // index 2, Vertical.
            SiteSegmented(listOf("None", "Horizontal", "Vertical", "Both"), vals.indexOf(bind.ov.mirror).coerceAtLeast(0), modifier = Modifier.weight(1f)) { selectFromList(bind, vals, it) }
        }
        // Curve edits ov.curve directly, and 0 is stored as null, so dragging back to zero has the
        // same effect as reset.
        SliderRow("Curve", bind.ov.curve ?: 0f, -180f, 180f, 1f, 0f, format = { "${it.roundToInt()}°" }, onReset = { bind.text { c -> c.copy(curve = null) } },
            onChange = { v -> bind.text("curve") { it.copy(curve = if (v == 0f) null else v) } })
        // Opacity is stored in ov as a percent but keyed as a fraction. A base of 60 becomes 0.6
        // for valueAt, and the result is multiplied back to 60 for the slider. The key divides by
        // 100 again, so keys stay within 0 to 1. The slider runs from 10 to 100 in steps of 5.
        val opU = keys.valueAt("cap_op", (bind.ov.opacity ?: 100f) / 100f) * 100f
        KfSlider("Opacity", opU, 10f, 100f, 5f, default = 100f, format = { "${it.roundToInt()}%" },
            labelWidth = 88.dp, on = keys.on("cap_op"), has = keys.has("cap_op"),
            onKey = keys.key(listOf("cap_op" to opU / 100f)), onReset = { bind.text { c -> c.copy(opacity = null) } },
            onPrev = keys.prevOf(listOf("cap_op")), onNext = keys.nextOf(listOf("cap_op")),
            curve = keys.curve(listOf("cap_op" to 1f), "Opacity", "%", scale = 100f)
        ) { setCapOpacity(keys, bind, it) }
        // How the caption composites on the video. Normal is the default; any
        // other mode exports with the full render, and a note says so.
        val blendVals = listOf("normal", "multiply", "screen", "overlay", "difference", "exclusion", "hard-light", "soft-light", "luminosity")
        // A null blend counts as normal, and an unknown name falls back to the Normal index. Only
        // a non-normal blend marks the row as overridden. A selection passes the value list and
        // the picked index to clearNormalAt.
        SelectRow("Blend with the video",
            listOf("Normal", "Multiply", "Screen", "Overlay", "Difference", "Exclusion", "Hard light", "Soft light", "Luminosity"),
            blendVals.indexOf(bind.ov.blend ?: "normal").coerceAtLeast(0),
            onReset = { bind.text { c -> c.copy(blend = null) } }, hasOverride = (bind.ov.blend ?: "normal") != "normal",
            onSelect = { clearNormalAt(bind, blendVals, it) })
        if ((bind.ov.blend ?: "normal") != "normal") Note("Exports with the full render.")
    }
    // Copies these fields to every caption; spatial-family templates apply without sync.
    ApplyToAllButton(bind.captionCount) { bind.applyToAll(
        setOf("rotate", "scaleX", "scaleY", "mirror", "curve", "opacity", "blend"),
        box = TemplateCatalogue.family(bind.templateId) != "spatial") }
}
