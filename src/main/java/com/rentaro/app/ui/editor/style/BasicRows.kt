package com.rentaro.app.ui.editor.style

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.render.captions.style.StyleMath
import kotlin.math.roundToInt

/** One section open/closed check: an explicit choice in the map first, else
 *  the given default or the debug override of open sections. */
private fun SnapshotStateMap<String, Boolean>.sectionOpen(s: String, default: Boolean = false) =
    this[s] ?: (default || s in StyleDebug.openSections)

/**
 * An unset section flips from the given default, so its first toggle stores !default.
 */
internal fun SnapshotStateMap<String, Boolean>.toggle(s: String, default: Boolean = false) {
    this[s] = !(this[s] ?: default)
}



/** Writes the caption position. When editing all segments and the position is
 *  keyframed, cap_x/cap_y are written to the keys that exist (else y goes to
 *  the box) and the lines' own box override is cleared; otherwise only the box's
 *  y changes. */
internal fun StyleBind.place(keys: CaptionKeys, x: Float, y: Float) {
    if (scope == "all" && (keys.has("cap_x") || keys.has("cap_y"))) {
        if (keys.has("cap_x")) keys.set("cap_x", x)
        // When only cap_x is keyed, y still has to go somewhere, so it falls back to the box.
        if (keys.has("cap_y")) keys.set("cap_y", y) else box(null) { it.copy(yPercent = y) }
        clearOwnAfterKey { it.copy(box = null) }
        return
    }
    // Outside the keyframed all-segments case, x is dropped and only y is written.
    box(null) { it.copy(yPercent = y) }
}


/** Labelled row: a fixed-width label, then the content filling the rest. */
@Composable fun BasicRow(label: String, content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 28.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 58dp matches the labelWidth SizeRow gives KfSlider, so labelled sliders line up with
        // these rows.
        T(label, 11f, W.Zinc400, modifier = Modifier.width(58.dp))
        Box(Modifier.weight(1f)) { content() }
    }
}


@Composable internal fun SizeRow(b: StyleBind, keys: CaptionKeys, label: String?) {
    val base = b.fontScale
    val v = keys.valueAt("cap_scale", base)
    // Display px is the scale times 32, rounded; for example, a scale of 1.5 shows as 48px. Curve
    // edits divide by 32 to get back to scale.
    val display = (v * StyleMath.BASE_FONT_PX).roundToInt()
    // Size slider in display px (scale × 32), clamped to 12–96.
    KfSlider(
        label ?: "", display.toFloat().coerceIn(12f, 96f), 12f, 96f, 1f, StyleMath.BASE_FONT_PX,
        format = { "${it.roundToInt()}px" },
        labelWidth = if (label != null) 58.dp else 0.dp,
        on = keys.on("cap_scale"), has = keys.has("cap_scale"), onKey = keys.key(listOf("cap_scale" to v)),
        onReset = { b.size(1f) },
        onPrev = keys.prevOf(listOf("cap_scale")), onNext = keys.nextOf(listOf("cap_scale")),
        curve = keys.curve(listOf("cap_scale" to base), label ?: "Size", "px", StyleMath.BASE_FONT_PX),
        onChange = { keys.change("cap_scale", it / StyleMath.BASE_FONT_PX) { c -> b.size(c) }
                    if (keys.has("cap_scale")) b.clearOwnAfterKey { it.copy(fontScale = null) } },
    )
}
