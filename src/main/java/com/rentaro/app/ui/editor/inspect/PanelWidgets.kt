package com.rentaro.app.ui.editor.inspect

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.R12
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.core.edit.EditorShell
import com.rentaro.core.model.Curves
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.Kf
import kotlin.math.roundToInt

// The inspector's panel widgets: headers, sections, rows, switches and the keyframe chrome that
// the clip, item, look and AI panels (and other editor panels) are built from.

/** Time as m:ss.d, rounding to the nearest tenth. */
fun mssd(ms: Long): String = EditorShell.mssdRound(ms)

/** Inspector title bar: a title, a one-line subtitle and the head actions at the right. */
@Composable
fun InspectorHead(title: String, subtitle: String, status: @Composable RowScope.() -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            T(title, 14f, W.White, Wt.Semibold, maxLines = 1)
            T(subtitle, 11f, W.Zinc400, maxLines = 2)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) { status() }
    }
}

/** A square icon button of the head actions; a disabled one is dimmed and ignores taps. */
@Composable
fun IconBox(icon: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        Modifier.size(30.dp).alpha(if (enabled) 1f else 0.35f)
            .surface(W.white(0.05f), W.white(0.08f), R8)
            .press(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Lucide(icon, 15.dp, W.Zinc300) }
}

/** A small switch; tapping reports the flip to [onChange], the caller owns [on]. */
@Composable
fun MiniSwitch(on: Boolean, onChange: () -> Unit) {
    val x by androidx.compose.animation.core.animateFloatAsState(if (on) 14f else 2f, label = "mini")
    Box(
        Modifier.size(30.dp, 18.dp).clip(pill).background(if (on) W.Emerald500 else W.Zinc700)
            .press(shape = pill, onClick = onChange),
    ) { Box(Modifier.offset(x = x.dp, y = 2.dp).size(14.dp).clip(CircleShape).background(W.White)) }
}

/** Small segmented control: one of [labels] is selected by index (the compact [com.rentaro.app.ui.editor.style.SiteSegmented]). */
@Composable
fun SegSm(labels: List<String>, value: Int, modifier: Modifier = Modifier, onSelect: (Int) -> Unit) =
    com.rentaro.app.ui.editor.style.SiteSegmented(labels, value, modifier, compact = true, onSelect = onSelect)

/**
 * The style panel's folding [com.rentaro.app.ui.editor.style.Section] keeping its own open state:
 * [active] puts a dot by the title (the section holds a change); [section] keys the remembered
 * state, so another clip's section of the same title opens on its own.
 */
@Composable
fun Section(
    title: String,
    active: Boolean = false,
    section: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    var open by rememberSaveable(section ?: title) { mutableStateOf(true) }
    com.rentaro.app.ui.editor.style.Section(title, open, { open = !open }, active, trailing, content)
}

/** A labelled chip that shows on/off and reports a tap. */
@Composable
fun ChipToggle(label: String, on: Boolean, icon: String? = null, modifier: Modifier = Modifier, onToggle: () -> Unit) {
    Row(
        modifier.surface(if (on) W.Amber500 else W.white(0.05f), if (on) W.Amber500 else W.white(0.08f), R6)
            .press(shape = R6, onClick = onToggle).padding(horizontal = 9.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        if (icon != null) Lucide(icon, 12.dp, if (on) W.Black else W.Zinc300)
        T(label, 11f, if (on) W.Black else W.Zinc300, Wt.Medium, maxLines = 1)
    }
}

/** A line of help text under a control. */
@Composable
fun Help(def: String, modifier: Modifier = Modifier) {
    T(def, 10.5f, W.Zinc500, modifier = modifier, leading = 1.4f)
}

/** A label over one control. */
@Composable
fun Field(label: String, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        T(label, 10.5f, W.Zinc400, Wt.Medium)
        content()
    }
}

/** The inspector's top tabs, as (key, label) pairs. */
@Composable
fun TabRow(tabs: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        tabs.forEach { (key, label) ->
            val on = key == selected
            Box(
                Modifier.surface(if (on) W.white(0.10f) else Color.Transparent, null, pill)
                    .press(shape = pill) { onSelect(key) }.padding(horizontal = 12.dp, vertical = 6.dp),
            ) { T(label, 12f, if (on) W.White else W.Zinc400, if (on) Wt.Semibold else Wt.Medium, maxLines = 1) }
        }
    }
}

/** The second row of tabs under [TabRow], smaller and underlined. */
@Composable
fun SubTabRow(tabs: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        tabs.forEach { (key, label) ->
            val on = key == selected
            Column(Modifier.press { onSelect(key) }.padding(vertical = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                T(label, 11f, if (on) W.White else W.Zinc500, if (on) Wt.Semibold else Wt.Normal, maxLines = 1)
                Box(Modifier.padding(top = 3.dp).height(2.dp).width(18.dp).background(if (on) W.Amber400 else Color.Transparent))
            }
        }
    }
}

/** A gallery tile: a square thumbnail over its label, selected with an amber ring, with an
 *  optional favourite star (state and toggle). */
@Composable
fun Tile(
    selected: Boolean,
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    fav: Pair<Boolean, () -> Unit>? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    Column(modifier.press(onClick = onClick), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(R8)
                .border(if (selected) 2.dp else 1.dp, if (selected) W.Amber400 else W.white(0.08f), R8),
        ) {
            content()
            if (fav != null) Box(Modifier.align(Alignment.TopEnd).padding(3.dp).press(onClick = fav.second)) {
                Lucide("Star", 12.dp, if (fav.first) W.Amber400 else W.white(0.6f), filled = fav.first)
            }
        }
        T(label, 10.5f, if (selected) W.White else W.Zinc400, maxLines = 1)
    }
}

/**
 * A bare slider track from [min] to [max]: drag or tap sets the value. [colors] paints the track
 * as a gradient (else a plain fill up to the knob in [color]); [compact] makes it thinner.
 */
@Composable
fun RangeTrack(
    value: Float,
    min: Float,
    max: Float,
    onChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
    color: Color = W.Amber400,
    colors: List<Color>? = null,
    compact: Boolean = false,
) {
    val cb = rememberUpdatedState(onChange)
    val frac = if (max > min) ((value - min) / (max - min)).coerceIn(0f, 1f) else 0f
    Canvas(modifier.height(if (compact) 18.dp else 26.dp).pointerInput(min, max) { while (true) trackRangeDrag(cb, min, max) }) {
        val pad = 7.dp.toPx()
        val h = (if (compact) 3.dp else 4.dp).toPx()
        val y = size.height / 2f
        val w = size.width - 2 * pad
        val top = Offset(pad, y - h / 2f)
        if (colors != null && colors.size > 1) {
            drawRoundRect(Brush.horizontalGradient(colors, pad, pad + w), top, Size(w, h), androidx.compose.ui.geometry.CornerRadius(h))
        } else {
            drawRoundRect(W.white(0.12f), top, Size(w, h), androidx.compose.ui.geometry.CornerRadius(h))
            drawRoundRect(color, top, Size(w * frac, h), androidx.compose.ui.geometry.CornerRadius(h))
        }
        drawCircle(W.White, (if (compact) 6.dp else 7.dp).toPx(), Offset(pad + w * frac, y))
    }
}

/**
 * A keyframable slider: [SliderRow]'s label, track and value, plus the keyframe buttons of [kf]
 * (null when keying isn't offered here).
 */
@Composable
fun KfSlider(
    label: String,
    value: Float,
    min: Float,
    max: Float,
    step: Float,
    default: Float,
    format: (Float) -> String = { it.roundToInt().toString() },
    onChange: (Float) -> Unit,
    kf: KfState? = null,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { com.rentaro.app.ui.editor.style.SliderRow(label, value, min, max, step, default, format, onChange = onChange) }
        if (kf != null) Box(Modifier.padding(start = 6.dp)) { KfButtons(kf, label) }
    }
}

/**
 * The keyframe chrome for one field: step to the previous key, add or remove the key at the
 * playhead (the diamond, filled when on a key), step to the next key, and the curve of the segment
 * the playhead is in when [kf] offers one.
 */
@Composable
fun KfButtons(kf: KfState, label: String? = null, unit: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        com.rentaro.app.ui.editor.style.KeyArrows(kf.has, kf.prev, kf.next) {
            com.rentaro.app.ui.editor.style.Diamond(kf.onKey, kf.has, kf.inside, kf.toggle)
        }
        kf.curve?.let { curve -> KfGraphButton(curve(label ?: "", unit ?: "", 1f)) }
    }
}

/** A small graph button that opens the [CurveSheet] for [target]. */
@Composable
fun KfGraphButton(target: CurveTarget) {
    var open by remember { mutableStateOf(false) }
    Box(Modifier.size(22.dp).surface(W.white(0.05f), W.white(0.08f), R6).press(shape = R6) { open = true }, contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(14.dp)) { drawCurveThumb(target.ease, Offset.Zero, size.width, W.Amber200, density) }
    }
    if (open) CurveSheet(target) { open = false }
}

/** The curve of [target] as a chip with its name; a tap opens the [CurveSheet]. */
@Composable
fun KfGraphChip(target: CurveTarget) {
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.surface(W.white(0.05f), W.white(0.08f), pill).press(shape = pill) { open = true }.padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Canvas(Modifier.size(12.dp)) { drawCurveThumb(target.ease, Offset.Zero, size.width, W.Amber200, density) }
        T(Curves.name(target.ease), 10.5f, W.Zinc300, maxLines = 1)
    }
    if (open) CurveSheet(target) { open = false }
}

/**
 * The curve picker for one keyframe stretch: the preset curves by group and the user's saved
 * curves, each drawn as a thumb. Picking one sets it through [CurveTarget.setEase] and closes.
 */
@Composable
fun CurveSheet(target: CurveTarget, onClose: () -> Unit) {
    val context = LocalContext.current
    val mine = remember { MyCurves.list(context) }
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier.fillMaxWidth().surface(W.Dialog, W.white(0.08f), R12).verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val span = "${mssd(target.fromMs)} to ${mssd(target.toMs)}"
            T(listOfNotNull(target.prop, span).joinToString(" · "), 13f, W.White, Wt.Semibold)
            target.amount?.let { T("${(it * 10f).roundToInt() / 10f}${target.unit ?: ""} across the stretch", 11f, W.Zinc400) }
            val groups = Curves.GALLERY.map { (g, l) -> g to l.map { it.id to it.name } } +
                (if (mine.isEmpty()) emptyList() else listOf("My curves" to mine.map { it to "Custom" }))
            groups.forEach { (group, presets) ->
                T(group, 11f, W.Zinc400, Wt.Medium)
                presets.chunked(4).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        row.forEach { (id, name) ->
                            val on = Curves.same(id, target.ease)
                            Column(
                                Modifier.weight(1f).surface(if (on) W.white(0.10f) else W.white(0.04f), if (on) W.Amber400 else W.white(0.08f), R8)
                                    .press { target.setEase(id ?: "linear"); onClose() }.padding(6.dp),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Canvas(Modifier.size(28.dp)) { drawCurveThumb(id, Offset.Zero, size.width, if (on) W.Amber400 else W.Zinc300, density) }
                                T(name, 9.5f, W.Zinc300, maxLines = 1)
                            }
                        }
                        repeat(4 - row.size) { Box(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/**
 * The curve target for the keyframe stretch of [props] that holds [t]: its span and ease from the
 * first keyed prop, the change of that prop across it times [scale], and a setter that eases
 * every prop's stretch at [t] and hands the new map to [write]. Null when no prop has a stretch there.
 */
fun curveTargetOf(
    kf: Map<String, List<Keyframe>>?,
    props: List<Pair<String, Float>>,
    t: Long,
    label: String?,
    unit: String?,
    scale: Float,
    write: (Map<String, List<Keyframe>>) -> Unit,
): CurveTarget? {
    val seg = props.firstNotNullOfOrNull { Kf.segmentAt(kf?.get(it.first), t) } ?: return null
    val names = props.map { it.first }
    return CurveTarget(
        prop = label,
        fromMs = seg.from.t,
        toMs = seg.to.t,
        ease = seg.from.e,
        setEase = { e -> Kf.setEaseAt(kf, names, t, e)?.let(write) },
        amount = (seg.to.v - seg.from.v) * scale,
        unit = unit,
    )
}

/** Draws the curve [ease] from bottom-left to top-right in a [side]-square box at [at]. */
fun DrawScope.drawCurveThumb(ease: String?, at: Offset, side: Float, color: Color, d: Float) {
    val path = Path()
    val n = 24
    for (i in 0..n) {
        val x = i / n.toFloat()
        val y = Curves.ease(ease, x.toDouble()).toFloat()
        val p = Offset(at.x + x * side, at.y + side - y * side)
        if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
    }
    drawPath(path, color, style = Stroke(width = 1.5f * d))
}

/** A length in seconds with one decimal, e.g. "2.5s". */
fun secs(ms: Long): String = String.format(java.util.Locale.ROOT, "%.1fs", ms / 1000.0)

/** A small fixed-width box showing a control's value. */
@Composable
fun ValuePill(text: String, width: androidx.compose.ui.unit.Dp) {
    Box(Modifier.width(width).surface(W.white(0.05f), W.white(0.08f), R6).padding(vertical = 3.dp), contentAlignment = Alignment.Center) {
        T(text, 10.5f, W.Zinc200, mono = true, maxLines = 1)
    }
}
