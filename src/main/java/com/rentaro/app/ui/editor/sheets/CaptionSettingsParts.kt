/*
 * Small building blocks for the caption settings body, called from CaptionSettings with its shared
 * state and controller. The stepper writes straight into a MutableFloatState that the settings
 * also read for their labels and logging. The radio, reset and bar buttons take a click lambda, so
 * the caller decides what state changes. The radio and bar button pass their label or tag to
 * TouchDemo.spot, so the touch demo can name them.
 */
package com.rentaro.app.ui.editor.sheets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.r6
import com.rentaro.app.ui.design.surface
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.touch.TouchDemo
import kotlin.math.roundToInt

// The caption settings panel's small parts.

/** Draws a 1 dp hairline along the top edge. */
internal fun Modifier.hairTop(): Modifier = drawBehind {
    // The rect starts at the origin and is one dp tall in pixels, so at density 2 it covers the
    // top 2 px across the full width.
    drawRect(W.white(0.04f), Offset.Zero, Size(size.width, 1.dp.toPx()))
}

/** A setting's name with its current value at the right. */
@Composable
internal fun Label(title: String, value: Any) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        T(title, 10.5f, W.zinc400, modifier = Modifier.weight(1f))
        // The value is shown through toString, so callers may pass a number or a preformatted
        // string.
        T(value.toString(), 10.5f, W.zinc200, Wt.semibold, mono = true)
    }
}

/** Minus and plus for [state] within [min]..[max]: steps of 1, or of 0.1 unless [integral]. */
@Composable
internal fun captionStepper(state: MutableFloatState, integral: Boolean, min: Number, max: Number, controller: EditorController) {
    // Minus and plus share set(), differing only in the sign of this step.
    val step = if (integral) 1f else 0.1f
    fun set(v: Float) {
        // Rounding to whole numbers or tenths stops float drift, so 0.3 plus 0.1 lands on 0.4. The
        // clamp then runs, so 12 plus 1 stays at 12, and 0.1 minus 0.1 returns to 0.1.
        val r = if (integral) v.roundToInt().toFloat() else (v * 10f).roundToInt() / 10f
        state.floatValue = r.coerceIn(min.toFloat(), max.toFloat())
        // This is cleared on every press, even when the clamp leaves the value unchanged.
        controller.listFocus = false
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for ((icon, d) in listOf("Minus" to -step, "Plus" to step)) {
            // Each button reads state.floatValue at click time, so rapid presses build on the
            // latest stored value.
            Box(
                Modifier.size(28.dp).surface(W.white(0.05f), W.white(0.08f), r6).press(shape = r6) { set(state.floatValue + d) },
                contentAlignment = Alignment.Center,
            ) { Lucide(icon, 12.dp, W.zinc300) }
        }
    }
}

/** One choice of a radio pair. */
@Composable
internal fun lineRadio(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.then(TouchDemo.spot(Modifier, label)).press(pressScale = 1f, onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(12.dp).clip(CircleShape).border(1.5.dp, if (selected) W.amber400 else W.zinc500, CircleShape),
            contentAlignment = Alignment.Center) {
            // The inner dot is composed only for the selected choice; the ring only changes
            // colour.
            if (selected) Box(Modifier.size(6.dp).clip(CircleShape).background(W.amber400))
        }
        T(label, 10f, W.zinc300)
    }
}

/** A quiet text button that puts settings back. */
@Composable
internal fun Reset(label: String, onClick: () -> Unit) {
    Row(Modifier.press(shape = r6, onClick = onClick).padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        Lucide("RotateCcw", 11.dp, W.zinc500)
        T(label, 10.5f, W.zinc500)
    }
}

/** A toggle button of the settings bar; [tag] names it for the touch demo. */
@Composable
internal fun BarButton(label: String, selected: Boolean, tag: String, onClick: () -> Unit) {
    Box(
        Modifier.then(TouchDemo.spot(Modifier, tag))
            .surface(if (selected) W.amber400.copy(alpha = 0.15f) else W.white(0.04f), if (selected) W.amber400 else W.white(0.08f), r6)
            .press(shape = r6, onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
    ) { T(label, 10.5f, if (selected) W.amber300 else W.zinc300, Wt.medium) }
}
