/*
 * Support code for the mask inspector: a slider row that writes a mask field either directly or
 * through a keyer, a canvas preview that darkens the area a mask shape covers or leaves out, and a
 * helper that strips mask keys from a keyframe map. Every slider change ends in onSet with the
 * MaskSettings built by write.
 */
package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.unit.dp
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.LookKeys
import com.rentaro.core.model.MaskSettings
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import com.rentaro.app.ui.editor.style.SliderRow

// Slider row for a mask field: keyframed under prop when a keyer is present,
// a plain slider on the settings value otherwise.
@Composable
internal fun row(
    keyer: Keyer?,
    onSet: (MaskSettings?) -> Unit,
    label: String,
    prop: String,
    base: Float,
    min: Float,
    max: Float,
    def: Float,
    unit: String,
    step: Float,
    write: (Float) -> MaskSettings,
) {
    // Without a keyer, the slider edits base and passes the result of write straight to onSet; the
    // label rounds, so 12.6 with unit "%" shows "13%".
    if (keyer == null) {
        SliderRow(label, base, min, max, 1f, def, { "${it.roundToInt()}$unit" }, onChange = { onSet(write(it)) })
    } else {
        // With a keyer, the shown value and keyframe state come from the keyer for prop, with base
        // as the fallback, and each change hands the keyer a callback that applies write.
        KfSlider(label, keyer.value(prop, base), min, max, step, def,
            { "${it.roundToInt()}$unit" },
            { keyer.change(prop, it) { v -> onSet(write(v)) } },
            kf = keyer.state(prop, base))
    }
}
/** Mask-shape preview overlay: a translucent cutout path in the frame. */
@Composable
internal fun MaskShapeOverlay(shape: String) {
    Canvas(Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        val p = Path()
        when (shape) {
            "linear" -> p.addRect(Rect(0f, 0f, w, h / 2f))
            "mirror" -> { p.addRect(Rect(0f, 0f, w, h * 0.30f)); p.addRect(Rect(0f, h * 0.70f, w, h)) }
            else -> {
                // The full-frame rect under EvenOdd turns the inner shape into a hole, so only the
                // outside is darkened; "linear" and "mirror" darken their own rects.
                p.fillType = PathFillType.EvenOdd; p.addRect(Rect(0f, 0f, w, h))
                // Middle 60% on each axis: a 1000×500 canvas gives 200..800 by 100..400.
                val rect = Rect(w * 0.20f, h * 0.20f, w * 0.80f, h * 0.80f)
                when (shape) {
                    "rect" -> p.addRect(rect)
                    "circle" -> p.addOval(rect)
                    "heart" -> { val cx = w / 2f; p.moveTo(cx, h * 0.80f)
                        // The two curves mirror each other about cx, meeting at the top notch
                        // (0.35 h) and the bottom tip (0.80 h).
                        p.cubicTo(w * 0.10f, h * 0.55f, w * 0.15f, h * 0.15f, cx, h * 0.35f)
                        p.cubicTo(w * 0.85f, h * 0.15f, w * 0.90f, h * 0.55f, cx, h * 0.80f); p.close() }
                    else -> { for (i in 0 until 10) {
                        // Ten points spaced 36° apart, starting straight up; odd points sit at
                        // 0.45 of the outer radius.
                        val an = -Math.PI / 2 + i * Math.PI / 5
                        val rr = if (i % 2 == 1) 0.45f else 1f
                        // Outer radius is 30% of width and of height separately, so a non-square
                        // canvas stretches the star.
                        val pxp = w / 2f + (cos(an) * w * 0.30f * rr).toFloat()
                        val py = h / 2f + (sin(an) * h * 0.30f * rr).toFloat()
                        if (i == 0) p.moveTo(pxp, py) else p.lineTo(pxp, py) }
                        p.close() }
                }
            }
        }
        drawPath(p, Color.Black.copy(alpha = 0.72f))
    }
}
/** Remove the mask property keys from a keyframe map; other keys stay.
 *  Returns null when nothing is left. */
fun dropMaskKf(kf: Map<String, List<Keyframe>>?): Map<String, List<Keyframe>>? {
    if (kf == null) return null
    val out = kf.filterKeys { it !in LookKeys.MASK_PROPS }
    // An empty result becomes null, matching the null returned for null input.
    return out.ifEmpty { null }
}
