/*
 * Builds the editor's motion inspector, with an animation picker and a speed panel, both in
 * Compose. AnimationPanel keeps the picked kind, the search text and the library tab in saved
 * state, and filters the Anims list by them. It turns a tile choice or a slider move into a new
 * ItemAnimations, or null when every slot is empty, and passes it to onChange. SpeedPanel switches
 * between a constant rate on a log slider and curve presets. curvePath and CurveEditor share one
 * log2 mapping from 0.1x to 10x, so points are hit-tested in the same place they are drawn.
 */
package com.rentaro.app.ui.editor.inspect

import android.content.Context
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rentaro.app.ui.design.Fonts
import com.rentaro.app.ui.design.Lucide
import com.rentaro.app.ui.design.R6
import com.rentaro.app.ui.design.R8
import com.rentaro.app.ui.design.T
import com.rentaro.app.ui.design.W
import com.rentaro.app.ui.design.Wt
import com.rentaro.app.ui.design.a
import com.rentaro.app.ui.design.pill
import com.rentaro.app.ui.design.press
import com.rentaro.app.ui.design.surface
import com.rentaro.core.model.AnimRef
import com.rentaro.core.model.Anims
import com.rentaro.core.model.ItemAnimations
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.SpeedCurve
import com.rentaro.core.model.SpeedCurves
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import com.rentaro.app.ui.editor.style.SliderRow

/** Stand-in fill for a preview tile when there is no frame to show. */
val SAMPLE_GRADIENT = Brush.linearGradient(listOf(Color(0xFFF59E0B), Color(0xFFEF4444), Color(0xFF6366F1)))

/**
 * 0.1x to 10x is a factor of 100, so dividing by this log turns the log-speed span into 0..1 for
 * the slider.
 */
private val LOG = ln(100.0) // ln(100)

/** Length for an in or out: the current one (500ms if none), capped at half the clip floored to 100ms (at least 100ms). */
fun inOutMs(cur: Long?, lenMs: Long): Long {
    // Integer division floors to whole 100ms: lenMs 3450 gives 1725, then 17, then 1700. A 150ms
    // clip floors to 0 and is raised to 100.
    val cap = max(100L, (lenMs / 2 / 100) * 100)
    // min only lowers the length. With no current length on an 800ms clip, 500 is capped to 400.
    return min((cur ?: 500).toLong(), cap)
}

/** The motion panel: In / Out / Combo / Loop on one box, a search, favourites and recents,
 *  preview tiles, duration. */
@Composable
fun AnimationPanel(
    anim: ItemAnimations?,
    lenMs: Long,
    frame: ImageBitmap?,
    kinds: List<String>,                       // which of in/out/combo/loop this target gets
    context: Context,
    onChange: (ItemAnimations?) -> Unit,
) {
    // Rebuilt whenever anim changes, so it always reads the current slots. Any kind other than in,
    // out or combo reads the loop slot.
    val refOf: (String) -> AnimRef? = remember(anim) {
        { k -> when (k) { "in" -> anim?.inA; "out" -> anim?.outA; "combo" -> anim?.combo; else -> anim?.loop } }
    }
    // Opens on the first offered kind that already has an animation, else on "in". The choice
    // survives recreation.
    var pick by rememberSaveable { mutableStateOf(kinds.firstOrNull { refOf(it) != null } ?: "in") }
    var search by rememberSaveable { mutableStateOf("") }
    val labels = mapOf("in" to "In", "out" to "Out", "combo" to "Combo", "loop" to "Loop")
    // list and noun follow pick, and anything that is not in, out or combo is treated as loop.
    val list = when (pick) { "in" -> Anims.IN; "out" -> Anims.OUT; "combo" -> Anims.COMBO; else -> Anims.LOOP }
    val noun = when (pick) { "in" -> "entrances"; "out" -> "exits"; "combo" -> "combos"; else -> "loops" }
    val scope = "anim-$pick"
    val favNs = "rentaro_fav_$scope"
    val recNs = "rentaro_recent_$scope"
    // Re-read when anim changes too, so a recent recorded in pickAction shows once the resulting
    // onChange comes back as a new anim.
    val recent = remember(pick, anim) { AnimPrefs.get(context, recNs) }
    // Read only when pick changes. After that, a star toggle replaces it with the list
    // AnimPrefs.toggleFav returns.
    var favs by remember(pick) { mutableStateOf(AnimPrefs.get(context, favNs)) }
    // Kept separately per kind, starting on the full category.
    var libRaw by rememberSaveable(pick) { mutableStateOf("cat") }   // "cat" | "fav" | "recent"
    val ref = refOf(pick)

    Column(Modifier.padding(top = 4.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The four-way box
        SegSm(
            labels = kinds.map { labels.getValue(it) + if (refOf(it) != null) " •" else "" },
            value = kinds.indexOf(pick),
            onSelect = { i -> pick = kinds[i]; search = "" },
        )
        // Search
        SearchBox(search, "Search ${list.size} $noun") { search = it }
        // Library chips (hidden while typing)
        if (search.isBlank()) {
            // Favourites and Recent chips appear only when those lists have entries. The category
            // chip is always there.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                if (favs.isNotEmpty()) LibChip("Favourites", libRaw == "fav") { libRaw = "fav" }
                if (recent.isNotEmpty()) LibChip("Recent", libRaw == "recent") { libRaw = "recent" }
                LibChip(labels.getValue(pick), libRaw == "cat") { libRaw = "cat" }
            }
        }

        // Search wins over the library tab. The query also matches the kind's own label, so typing
        // "lo" on the Loop tab lists every loop.
        val shown: List<Anims.Def?> = when {
            search.isNotBlank() -> {
                val q = search.trim().lowercase()
                list.filter { it.name.lowercase().contains(q) || labels.getValue(pick).lowercase().contains(q) }
            }
            // Stored order is kept, and ids that no longer exist in the list are dropped by
            // mapNotNull.
            libRaw == "recent" -> recent.mapNotNull { id -> list.find { it.id == id } }
            libRaw == "fav" -> favs.mapNotNull { id -> list.find { it.id == id } }
            else -> list
        }

        // Passing null (the None tile) clears the picked slot. Any other choice is first recorded
        // as recent.
        fun pickAction(d: Anims.Def?) {
            val newRef = d?.let {
                AnimPrefs.recent(context, scope, it.id)
                // A combo runs as the whole clip, a loop keeps its speed (1200ms if none),
                // an in or out keeps its length within half the clip.
                AnimRef(it.id, when (pick) {
                    "combo" -> null
                    "loop" -> ref?.ms ?: 1200L
                    else -> inOutMs(ref?.ms, lenMs)
                })
            }
            // In and out copy onto the existing record, so the two can coexist. Combo and loop
            // start a fresh record, which drops every other slot.
            val next = (anim ?: ItemAnimations()).let {
                when (pick) {
                    "in" -> it.copy(inA = newRef)
                    "out" -> it.copy(outA = newRef)
                    "combo" -> ItemAnimations(combo = newRef)
                    else -> ItemAnimations(loop = newRef)
                }
            }
            // An all-empty record is sent as null, so the caller never holds an ItemAnimations
            // with nothing in it.
            onChange(if (next.inA != null || next.outA != null || next.combo != null || next.loop != null) next else null)
        }

        // Tiles in 4-col rows, None leading the first.
        val all: List<Anims.Def?> = listOf(null) + shown
        // Seven entries (None plus six), for example, give a row of 4 and a row of 3.
        all.chunked(4).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                row.forEach { d ->
                    val on = if (d == null) ref == null else ref?.id == d.id
                    val name = d?.name ?: "None"
                    Tile(
                        selected = on, label = name, modifier = Modifier.weight(1f),
                        onClick = { pickAction(d) },
                        fav = if (d == null) null else (favs.contains(d.id) to { favs = AnimPrefs.toggleFav(context, scope, d.id) }),
                    ) {
                        if (d == null) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            T("None", 11f, W.zinc400)
                        } else AnimTilePreview(frame, d)
                    }
                }
                // Empty weighted boxes fill a short last row, so its tiles keep the same width as
                // full rows.
                repeat(4 - row.size) { Box(Modifier.weight(1f)) }
            }
        }
        // The text matches why the list is empty. A "fav" tab left selected with no favourites
        // still shows the star hint.
        if (shown.isEmpty()) {
            T(
                if (search.isNotBlank()) "Nothing by that name." else if (libRaw == "fav") "Star a tile to keep it here." else "Nothing here yet.",
                11f, W.zinc500, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), align = TextAlign.Center,
            )
        }

        // The length slider appears only when the picked kind is set.
        if (ref != null) {
            when (pick) {
                "combo" -> {
                    // The top is at least 400, so the 300-to-max range never collapses. A stored
                    // null length starts the thumb at the top.
                    val max = max(400L, lenMs).toFloat()
                    val v = (ref.ms ?: lenMs).toFloat().coerceIn(300f, max)
                    // Within 1 of the top counts as the top: on a 5000ms clip, 4999.5 reads and
                    // saves as whole clip.
                    SliderRow("Each time", v, 300f, max, 100f, max, { if (it >= max - 1) "whole clip" else secs(it.toLong()) }) { n ->
                        // At the top end the combo runs the whole clip: no length is stored.
                        onChange(ItemAnimations(combo = ref.copy(ms = if (n >= max - 1) null else n.toLong())))
                    }
                }
                "loop" -> {
                    // A loop with no stored speed shows 1200ms, and the range runs from 300 to
                    // 4000.
                    val v = (ref.ms ?: 1200L).toFloat()
                    SliderRow("Speed", v, 300f, 4000f, 100f, 1200f, { secs(it.toLong()) }) { n ->
                        onChange(ItemAnimations(loop = ref.copy(ms = n.toLong())))
                    }
                }
                else -> {
                    // Half the clip floored to 100ms, but never below 200: a 3000ms clip allows up
                    // to 1500.
                    val max = max(200L, (lenMs / 2 / 100) * 100).toFloat()
                    val v = (ref.ms ?: 500L).toFloat().coerceIn(100f, max)
                    SliderRow("Duration", v, 100f, max, 100f, 500f, { secs(it.toLong()) }) { n ->
                        val updated = ref.copy(ms = n.toLong())
                        // Copies onto anim, so setting the in length keeps the out slot, and the
                        // reverse.
                        onChange(if (pick == "in") anim?.copy(inA = updated) else anim?.copy(outA = updated))
                    }
                }
            }
        }
        // The loop sentence is added only when this target offers loops.
        Help("An in plays from its start, an out up to its end, and the two go together. A combo plays across the whole of it and replaces both." + if (kinds.contains("loop")) " A loop repeats all the way through and replaces both." else "")
    }
}

/** A tile preview: the frame (or a sample gradient) posed as the animation is at its midpoint. */
@Composable
private fun AnimTilePreview(frame: ImageBitmap?, d: Anims.Def?) {
    // The pose halfway through the animation. With a null def, p stays null and the tile shows
    // unmoved.
    val p = d?.at?.invoke(0.5)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .fillMaxSize(0.64f)
                .graphicsLayer {
                    if (p != null) {
                        // dx and dy are percentages of the tile size: dx 10 on an 80px-wide tile
                        // moves it 8px.
                        translationX = (p.dx / 100.0 * size.width).toFloat()
                        translationY = (p.dy / 100.0 * size.height).toFloat()
                        // Overall scale times per-axis scale, clamped to 0..4 so an extreme pose
                        // stays inside a visible size.
                        scaleX = (p.scale * p.sx).toFloat().coerceIn(0f, 4f)
                        scaleY = (p.scale * p.sy).toFloat().coerceIn(0f, 4f)
                        rotationZ = p.rot.toFloat()
                        rotationX = p.rx.toFloat(); rotationY = p.ry.toFloat()
                        alpha = p.opacity.toFloat().coerceIn(0f, 1f)
                        // px and py are percentage offsets from the centre: 0 pivots at the middle
                        // (0.5), and 50 pivots at the right or bottom edge (1.0).
                        transformOrigin = TransformOrigin((0.5 + p.px / 100.0).toFloat(), (0.5 + p.py / 100.0).toFloat())
                    }
                    // Clipping in the same layer rounds the corners of the moved content with R6.
                    clip = true; shape = R6
                },
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop fills the box whatever the frame's aspect ratio is. Without a frame, the sample
            // gradient is shown.
            if (frame != null) Image(bitmap = frame, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else Box(Modifier.fillMaxSize().background(SAMPLE_GRADIENT))
        }
    }
}

/** One reusable search input. */
@Composable
fun SearchBox(value: String, placeholder: String, focusBorder: Color = W.amber400.a(0.4f), onChange: (String) -> Unit) {
    // The field has no state of its own. value and onChange come from the caller.
    Row(
        Modifier
            .fillMaxWidth()
            .surface(W.white(0.04f), W.white(0.08f), R8)
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        Lucide("Search", 14.dp, W.zinc600)
        Box(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            // Drawn first in the same Box, so the placeholder sits under the empty field until
            // text is typed.
            if (value.isEmpty()) T(placeholder, 11.5f, W.zinc600, maxLines = 1)
            BasicTextField(
                value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(), singleLine = true,
                textStyle = TextStyle(color = W.white, fontSize = 11.5.sp, fontFamily = Fonts.geist),
                cursorBrush = SolidColor(W.amber400),
            )
        }
        // The clear button shows only when there is text to clear, and it sends an empty string
        // through onChange.
        if (value.isNotEmpty()) Box(Modifier.press { onChange("") }) { Lucide("X", 12.dp, W.zinc500) }
    }
}

/**
 * A pill toggle for a library tab, lighter in fill, border and text when on.
 */
@Composable
private fun LibChip(label: String, on: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .surface(if (on) W.white(0.12f) else Color.Transparent, if (on) W.white(0.2f) else W.white(0.06f), pill)
            .press(shape = pill, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 2.dp),
    ) { T(label, 10.5f, if (on) W.white else W.zinc400, maxLines = 1) }
}

// Speed slider: 0..1 on a log scale over 0.1x..10x; a value near a tenth snaps to it, else rounds to hundredths.
private fun toSlider(s: Float): Float = (ln(s.toDouble() / 0.1f) / LOG).toFloat()
/**
 * raw is 0.1 × 100^v, so v = 0.5 gives 1x. If raw sits within 0.04 of a tenth it snaps: 1.585
 * becomes 1.6. Otherwise it keeps hundredths: 1.75 stays 1.75.
 */
private fun fromSlider(v: Float): Float {
    val raw = 0.1f * exp(v * LOG)
    val round1 = (raw * 10).roundToInt() / 10.0
    return if (abs(raw - round1) < 0.04) round1.toFloat() else ((raw * 100).roundToInt() / 100.0).toFloat()
}

/** The speed panel: a constant rate or a curve you draw. */
@Composable
fun SpeedPanel(c: MainClip, onSpeed: (Float) -> Unit, onCurve: (SpeedCurve?) -> Unit) {
    // The shown rate comes from MainTrack.clipSpeed rather than a field on the clip.
    val speed = MainTrack.clipSpeed(c)
    // Saved per clip id. The mode starts on Curve when the clip already has one, and switching
    // mode on its own changes nothing on the clip.
    var mode by rememberSaveable(c.id) { mutableStateOf(if (c.curve != null) "curve" else "normal") }

    Column(Modifier.padding(top = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SegSm(labels = listOf("Normal", "Curve" + if (c.curve != null) " •" else ""), value = if (mode == "normal") 0 else 1, onSelect = { i -> mode = if (i == 0) "normal" else "curve" })

        // The slider works in 0..1 positions, and its reset value, toSlider(1f), is 0.5.
        if (mode == "normal") {
            // One box of quick rates and the slider: the presets snap it, the slider fills the gaps.
            SliderRow("Speed", toSlider(speed), 0f, 1f, 0f, toSlider(1f), { "${fmtSpeed(speed)}x" }) { onSpeed(fromSlider(it)) }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A preset is lit only when the speed equals it exactly. A slider value such as
                // 1.49 lights none.
                listOf(0.5f, 1f, 1.5f, 2f, 3f).forEach { v ->
                    val on = speed == v
                    Box(
                        Modifier.weight(1f)
                            .surface(if (on) W.amber500 else W.white(0.05f), if (on) W.amber500 else W.white(0.08f), R6)
                            .press { onSpeed(v) }
                            .padding(vertical = 4.dp),
                        contentAlignment = Alignment.Center,
                    ) { T("${fmtSpeed(v)}x", 11f, if (on) W.black else W.zinc300, weight = Wt.semibold) }
                }
            }
        } else {
            // Curves: a small graph for each shape, straight across at 1x for none.
            val shapes: List<SpeedCurves.Preset?> = listOf(null) + SpeedCurves.CURVES
            // None leads, followed by the curve presets, in rows of four.
            shapes.chunked(4).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { preset ->
                        val on = if (preset == null) c.curve == null else c.curve?.id == preset.id
                        Column(
                            Modifier.weight(1f)
                                .surface(if (on) W.amber400.a(0.10f) else W.white(0.03f), if (on) W.amber400 else W.white(0.07f), R8)
                                .press { onCurve(preset?.let { SpeedCurve(it.id, it.pts) }) }
                                .padding(4.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // The dashed line at half height is 1x, because log2(1) sits midway
                            // between log2(0.1) and log2(10).
                            Canvas(
                                Modifier.fillMaxWidth().aspectRatio(1.5f).clip(R6).background(W.black(0.4f)),
                                onDraw = {
                                    // The same log scale the editor uses: the dashed middle line is 1x.
                                    drawLine(W.white(0.12f), Offset(3f, size.height / 2f), Offset(size.width - 3f, size.height / 2f), strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
                                    if (preset != null) drawPath(curvePath(preset.pts, size.width, size.height, 3f), if (on) Color(0xFFFBBF24) else W.zinc200, style = Stroke(width = 1.6.dp.toPx()))
                                },
                            )
                            T(preset?.name ?: "None", 10f, if (on) W.amber200 else W.zinc300, maxLines = 1)
                        }
                    }
                    repeat(4 - row.size) { Box(Modifier.weight(1f)) }
                }
            }
            // The editor and the length line appear only when a curve is set. Any edit is saved
            // under the id "custom" instead of a preset id.
            c.curve?.let { curve ->
                CurveEditor(curve.pts) { onCurve(SpeedCurve("custom", it)) }
                // The footage span is the clip's out point minus its in point. curvedLength gives
                // its length under the curve, which is then divided by the constant speed.
                val rawMs = c.outMs - c.inMs
                val curved = SpeedCurves.curvedLength(rawMs.toDouble(), curve.pts) / speed
                // The "(at …x)" note is added only when the constant speed is not 1.
                T("${secs(rawMs)} of footage plays in ${secs(curved.toLong())}${if (speed == 1f) "" else " (at ${fmtSpeed(speed)}x)"}.", 10.5f, W.zinc400)
            }
        }
        // This help text is shown in both modes.
        Help("Faster makes the clip shorter on the timeline, slower makes it longer. The captions, graphics and sounds on it keep pace. A curve changes the speed across the clip: drag a point up to speed up there, down to slow down.")
    }
}

/**
 * Whole rates print without decimals ("2"). Others round to hundredths: 1.234 gives "1.23", and
 * 1.5 gives "1.5".
 */
fun fmtSpeed(s: Float): String = if (s == s.toInt().toFloat()) "${s.toInt()}" else "${(s * 100).roundToInt() / 100f}"

/**
 * Samples the curve and maps each speed onto log2 between 0.1x and 10x inside the padding. 1x
 * lands at mid-height, and 10x lands at the top pad.
 */
private fun curvePath(pts: List<List<Float>>, w: Float, h: Float, pad: Float): Path {
    val path = Path()
    val lo = log2(0.1); val hi = log2(10.0)
    // 40 steps give 41 samples, from t = 0 to t = 1.
    val n = 40
    for (i in 0..n) {
        val t = i.toDouble() / n
        val s = SpeedCurves.speedAt(pts, t)
        val y = h - pad - ((log2(s) - lo) / (hi - lo) * (h - 2 * pad)).toFloat()
        val x = pad + (t * (w - 2 * pad)).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    return path
}

/** The big draw-it-yourself speed curve. Tap to add a point, double-tap a point to delete it. */
@Composable
private fun CurveEditor(pts: List<List<Float>>, onChange: (List<List<Float>>) -> Unit) {
    // pointerInput(Unit) never restarts, so the gesture code reads the latest points and callback
    // through these holders.
    val cur = rememberUpdatedState(pts); val cb = rememberUpdatedState(onChange)
    // Holds the time and pointer id of the last single tap. A double tap resets them, so a third
    // quick tap counts as a new single tap.
    val lastTap = remember { longArrayOf(0L, -1L) }
    Canvas(
        Modifier.fillMaxWidth().aspectRatio(2f).surface(W.black(0.5f), W.white(0.08f), R8)
            .pointerInput(Unit) {
                awaitEachGesture {
                    // The point drawn under (px, py), if any.
                    fun pxToPts(px: Float, py: Float, pts: List<List<Float>>, w: Float, h: Float): List<Float>? {
                        val pad = w * 10f / 260f
                        val lo = log2(0.1); val hi = log2(10.0)
                        val thresh = w * 12f / 260f
                        for (p in pts) {
                            val cx = pad + p[0] * (w - 2 * pad)
                            val cy = h - pad - ((log2(p[1].toDouble()) - lo) / (hi - lo) * (h - 2 * pad)).toFloat()
                            if (abs(px - cx) < thresh && abs(py - cy) < thresh) return p
                        }
                        return null
                    }
                    // A tap is a down followed by an up. If the gesture is cancelled instead, it
                    // is dropped without any change.
                    val down = awaitFirstDown()
                    val up = waitForUpOrCancellation() ?: return@awaitEachGesture
                    val now = up.uptimeMillis
                    // An up within 320ms of the last single tap counts as a double tap. The hit
                    // test then uses the up position.
                    if (now - lastTap[0] < 320) {
                        // A second tap: take the point under it down.
                        val w = size.width.toFloat(); val h = size.height.toFloat()
                        // Removes every point with the same x and speed as the hit one, so a
                        // duplicate goes too.
                        pxToPts(up.position.x, up.position.y, cur.value, w, h)?.let { n -> cb.value(cur.value.filterNot { it[0] == n[0] && it[1] == n[1] }) }
                        lastTap[0] = 0; lastTap[1] = -1
                    } else {
                        val w = size.width.toFloat(); val h = size.height.toFloat()
                        // A tap adds a point only off existing points. Speed runs 10^(-1 + 2y)
                        // from the bottom pad: y = 0 gives 0.1x, y = 0.5 gives 1x, and y = 0.75
                        // gives about 3.16x.
                        if (pxToPts(down.position.x, down.position.y, cur.value, w, h) == null) {
                            // Padding is 10/260 of the width, the same as the drawing and the hit
                            // test.
                            val pad = w * 10f / 260f
                            // Taps in the padding clamp to the edges, so x stays in 0..1 and speed
                            // stays between 0.1x and 10x.
                            val x = ((down.position.x - pad) / (w - 2 * pad)).toDouble().coerceIn(0.0, 1.0)
                            val y = (1.0 - (down.position.y - pad) / (h - 2 * pad)).coerceIn(0.0, 1.0)
                            val speed = 10.0.pow(-1.0 + 2.0 * y)
                            // The new point is appended and the list re-sorted by x, so points
                            // stay in time order.
                            cb.value((cur.value + listOf(listOf(x.toFloat(), speed.toFloat()))).sortedBy { it[0] })
                        }
                        lastTap[0] = now; lastTap[1] = up.id.value
                    }
                }
            },
    ) {
        // Every measure scales with the width: on a 260px-wide canvas, pad is 10px and the label
        // text is 8px.
        val pad = size.width * 10f / 260f
        val lo = log2(0.1); val hi = log2(10.0)
        // The same log mapping as curvePath, so grid lines, curve and points line up.
        fun toY(s: Double): Float = size.height - pad - ((log2(s) - lo) / (hi - lo) * (size.height - 2 * pad)).toFloat()
        // 1x guide + log-speed grid
        val labelPaint = Paint().apply { color = 0x59FFFFFF; textSize = size.width * 8f / 260f; textAlign = Paint.Align.RIGHT; isAntiAlias = true }
        // Grid at 0.2x, 0.5x, 1x, 2x and 5x, with the 1x line brighter. Speeds below 1 print as
        // decimals ("0.5x") and the rest as integers ("2x").
        listOf(1.0, 2.0, 5.0, 0.5, 0.2).forEach { s ->
            val y = toY(s)
            drawLine(W.white(if (s == 1.0) 0.18f else 0.06f), Offset(pad, y), Offset(size.width - pad, y), strokeWidth = 1f)
            drawContext.canvas.nativeCanvas.drawText("${if (s < 1) "$s" else "${s.toInt()}"}x", size.width - pad - 2f, y - 2f, labelPaint)
        }
        // The curve is drawn before the points, so the handles sit on top of the line.
        drawPath(curvePath(pts, size.width, size.height, pad), Color(0xFFFBBF24), style = Stroke(width = 2.dp.toPx()))
        pts.forEach { p ->
            val cx = pad + p[0] * (size.width - 2 * pad)
            val cy = toY(p[1].toDouble())
            // Each handle is a filled amber dot, with a dark ring drawn over it in the next call.
            drawCircle(Color(0xFFFBBF24), 5.5.dp.toPx(), Offset(cx, cy))
            drawCircle(Color(0xFF0B0B0D), 5.5.dp.toPx(), Offset(cx, cy), style = Stroke(width = 1.5.dp.toPx()))
        }
    }
}
