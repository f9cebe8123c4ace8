/*
 * Lays out content against a height taller than the incoming bounds and then scales it to fit,
 * forces a height read from a State, wraps measure and draw in trace sections, and can zero export
 * progress. measuredAtFinal fixes its scale during layout. DrawnFit measures once and computes
 * scale and offset inside the graphics layer from the shift lambda, so a different shift does not
 * require remeasuring. traced also reports regions to RoomDemo while RoomDemo.counting is true.
 */
package com.rentaro.app.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.rentaro.app.export.ExportCenter
import com.rentaro.app.ui.editor.exportflow.ExportCalm
import com.rentaro.app.ui.editor.room.RoomDemo
import kotlin.math.abs
import kotlin.math.roundToInt

// Measures with the max height grown by delta, then scales the result back down
// so it fits the incoming bounds (anchored at the top-left corner).
private fun Modifier.measuredAtFinal(delta: () -> Dp): Modifier = layout { m, c ->
    if (!c.hasBoundedHeight || !c.hasBoundedWidth) {
        // With an unbounded dimension there is no box to fit into, so the content is measured and
        // placed as is.
        val p = m.measure(c)
        layout(p.width, p.height) { p.place(0, 0) }
    } else {
        val mh = (c.maxHeight + delta().roundToPx()).coerceAtLeast(1)
        val p = m.measure(c.copy(minWidth = 0, minHeight = 0, maxHeight = mh))
        val s = if (p.width > 0 && p.height > 0) {
            // Taking the minimum of both ratios keeps the aspect ratio. The third term caps s at 1
            // when delta adds nothing. For example, maxHeight 1000 and delta 200px give mh 1200; a
            // 400x1200 child at maxWidth 800 gives s = min(0.833, 2) = 0.833, placed at 333x1000.
            minOf(c.maxHeight.toFloat() / p.height, c.maxWidth.toFloat() / p.width,
                if (mh == c.maxHeight) 1f else Float.MAX_VALUE)
        } else 1f
        // Scales within 0.002 of 1 skip the extra layer.
        if (abs(s - 1f) < 0.002f) layout(p.width, p.height) { p.place(0, 0) }
        else layout((p.width * s).toInt(), (p.height * s).toInt()) {
            // The top-left origin makes the reported scaled size match the drawn area.
            p.placeWithLayer(0, 0) { scaleX = s; scaleY = s; transformOrigin = TransformOrigin(0f, 0f) }
        }
    }
}

@Composable
private fun DrawnFit(
    // Height change in pixels applied at draw time to the available height.
    shift: (Density) -> Float,
    // Extra max height allowed when measuring the content.
    restExtra: Dp,
    modifier: Modifier,
    content: @Composable () -> Unit,
) {
    // Children are measured once against the enlarged height; the shift is
    // applied only as a layer scale and translation during placement.
    val policy = remember(restExtra, shift) {
        object : MeasurePolicy {
            override fun MeasureScope.measure(measurables: List<Measurable>, c: Constraints): MeasureResult {
                val W = c.maxWidth; val H = c.maxHeight
                val mh = (H + restExtra.roundToPx()).coerceAtLeast(1)
                // Every child may use the full width and the enlarged height mh.
                val ps = measurables.map { it.measure(Constraints(0, W, 0, mh)) }
                return layout(W, H) {
                    // Children are centred by their measured size, which can exceed H and give a
                    // negative y.
                    for (p in ps) p.placeWithLayer(((W - p.width) / 2f).roundToInt(), ((H - p.height) / 2f).roundToInt(), 0f) {
                        val fw = p.width.coerceAtLeast(1).toFloat()
                        val fh = p.height.coerceAtLeast(1).toFloat()
                        val h0 = H.toFloat()
                        val hEff = (shift(this) + h0).coerceAtLeast(1f)
                        val fitW = W / fw
                        // Fit scale for the shifted height relative to the fit scale at the measured height.
                        val s = (minOf(hEff / fh, fitW) / minOf(mh / fh, fitW)).coerceAtLeast(0.01f)
                        scaleX = s; scaleY = s
                        transformOrigin = TransformOrigin(0.5f, 0f)
                        // This moves the scaled content to the centre of the top hEff pixels. With
                        // the example numbers it is (900 - 900 + 200) / 2 = 100, which cancels the
                        // -100 placement.
                        translationY = (hEff - s * fh - (h0 - fh)) / 2f
                    }
                }
            }
        }
    }
    Layout(content = content, modifier = modifier, measurePolicy = policy)
}

private fun Modifier.animatedHeight(h: State<Dp>): Modifier = layout { m, c ->
    val px = h.value.roundToPx().coerceIn(c.minHeight, c.maxHeight)
    val p = m.measure(c.copy(minHeight = px, maxHeight = px))
    layout(p.width, px) { p.place(0, 0) }
}

internal fun Modifier.traced(name: String): Modifier = this
    .layout { m, c ->
        if (RoomDemo.counting) RoomDemo.region("$name measure")
        android.os.Trace.beginSection("$name measure")
        // Ending the section in finally keeps begin and end paired even if measure throws.
        val p = try { m.measure(c) } finally { android.os.Trace.endSection() }
        layout(p.width, p.height) { p.place(0, 0) }
    }.drawWithContent {
    if (RoomDemo.counting) RoomDemo.region(name)
    android.os.Trace.beginSection(name); try { drawContent() } finally { android.os.Trace.endSection() }
}

/**
 * With calmUi set, a running export reports 0 percent; every other state passes through unchanged.
 */
internal fun calmState(s: ExportCenter.State): ExportCenter.State =
    if (ExportCalm.calmUi && s is ExportCenter.State.Running) s.copy(percent = 0) else s
