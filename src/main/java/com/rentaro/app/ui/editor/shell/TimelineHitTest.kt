/*
 * Maps a touch point on the editor timeline to a Hit target by checking lanes from top to bottom:
 * the block strip (grips, plus button, blocks), the audio lane, the layer rows, then the main-clip
 * band with keyframe marks and trim grips. Small helpers unwrap Compose state. pxPerMs turns the
 * zoom value into a pixel scale, and every x position is computed as the screen centre f/2 plus
 * (time minus playhead) times that scale. hit reads each lane's state once and returns the first
 * match, so where bands overlap, the order of the checks decides which one wins.
 */
package com.rentaro.app.ui.editor.shell

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.LaneMode
import com.rentaro.app.ui.editor.Selection
import com.rentaro.app.ui.editor.TrackEditor
import com.rentaro.core.edit.KfMarks
import com.rentaro.core.edit.LayerRows
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.TWord
import kotlin.math.abs
import kotlin.math.roundToInt

fun zoomDpOf(state: MutableFloatState): Float = state.floatValue

fun tripleOf(state: MutableState<Triple<String, Long, Long>?>): Triple<String, Long, Long>? = state.value

fun pairOfStringDouble(state: MutableState<Pair<String, Double>?>): Pair<String, Double>? = state.value

internal fun longOf(state: MutableState<Long?>): Long? = state.value

private fun pairOfStringLong(state: MutableState<Pair<String, Long>?>): Pair<String, Long>? = state.value

fun offsetPairOf(state: MutableState<Pair<Offset, Int>?>): Pair<Offset, Int>? = state.value

/**
 * The zoom state is in dp per 1000 ms. For example, 100 dp at density 2 gives 200 px, which is 0.2
 * px per ms.
 */
fun pxPerMs(density: Density, state: MutableFloatState): Float = with(density) { Dp(zoomDpOf(state)).toPx() } / 1000f

/** Main-track source→timeline projection. */
internal fun place(editor: TrackEditor, aSrc: Long, bSrc: Long): Pair<Long, Long>? {
    // If the start has no output time, this falls back to the last source ms, bSrc - 1 (never
    // below aSrc). It returns null only when neither point maps.
    val orig = editor.outMs(aSrc) ?: editor.outMs((bSrc - 1).coerceAtLeast(aSrc)) ?: return null
    val endOrig = editor.outMs((bSrc - 1).coerceAtLeast(aSrc)) ?: orig
    // The end is forced past the start so the span is never empty or reversed. If both points map
    // to 500, the result is (500, 501).
    return orig to (endOrig.coerceAtLeast(orig + 1))
}

fun boolOf(state: MutableState<Boolean>): Boolean = state.value

fun setBoolOf(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

/** Block index belonging to the current selection. */
fun selectedBlock(controller: EditorController): Int? {
    val sel = controller.selection
    // A multi-line selection yields null through singleOrNull. The selection kind must also match
    // the lane mode.
    if (sel is Selection.Lines && controller.laneMode == LaneMode.LINES) return sel.indices.singleOrNull()
    if (sel is Selection.Word && controller.laneMode == LaneMode.WORDS) {
        val i = controller.words.indexOfFirst { it.id == sel.wordId }
        return i.takeIf { it >= 0 }
    }
    return null
}

/**
 * getOrNull makes an out-of-range index count as not selected.
 */
internal fun isSelected(controller: EditorController, words: List<TWord>, index: Int): Boolean {
    return when (val sel = controller.selection) {
        is Selection.Lines -> controller.laneMode == LaneMode.LINES && index in sel.indices
        is Selection.Word -> controller.laneMode == LaneMode.WORDS && words.getOrNull(index)?.id == sel.wordId
        else -> false
    }
}

/** Source-time advance across `dt` of output time (follows the speed curve). */
fun srcStep(editor: TrackEditor, dt: Long, aSrc: Long): Long {
    // The speed comes from the segment containing aSrc and defaults to 1.0 if that index misses.
    // For example, dt 1000 at speed 2.0 gives 2000, and fractions are truncated.
    val sp = editor.segs.getOrNull(MainTrack.segIndexAt(editor.segs, aSrc.toDouble()))?.speed ?: 1.0
    return (dt * sp).toLong()
}

/**
 * The 54 dp minimum is converted to ms at the current zoom. At 100 dp per second it is 540 ms, so
 * short sounds stay touchable.
 */
internal fun soundWidthMs(state: MutableFloatState, s: LaneSound): Long =
    maxOf(s.durMs, (54f / zoomDpOf(state) * 1000f).toLong())

/** Layer pixel band `[x1, x2]`, with a readable 22dp minimum. */
internal fun layerX(
    controller: EditorController,
    density: Density,
    state: MutableFloatState,
    l: LayerRows.Layer,
    f: Float,
    hDp: Float
): Pair<Float, Float> {
    val x1 = f / 2f + (l.startMs - controller.positionMs) * pxPerMs(density, state)
    // hDp is the px-per-dp factor, so 22f * hDp is 22 dp in pixels.
    val w = maxOf(l.durationMs * pxPerMs(density, state), 22f * hDp)
    return x1 to (x1 + w)
}

/** Which target the touched point at `xy` hits across all content lanes. */
fun hit(
    dens: State<Density>,
    touchSound: State<Boolean>,
    rulerH: State<Int>,
    blockY: State<Int>,
    blockH: State<Long>,
    controller: EditorController,
    editor: TrackEditor,
    blocks: State<List<StripBlock?>>,
    clips: State<List<MainClip>>,
    sounds: State<List<LaneSound>>,
    packed: State<LayerRows.Packed>,
    rowH: State<Int>,
    layers: State<List<LayerRows.Layer>>,
    density: Density,
    state: MutableFloatState,
    xy: Long,
    f: Float
): Hit {
    // hDp converts the dp constants below into pixels for comparison with x and y.
    val hDp = dens.value.density
    val touch = touchSound.value
    val ruler = rulerH.value
    val blockTop = blockY.value
    val by = blockH.value

    val sel = (controller.selection as? Selection.Clip)?.let { editor.selectedClip() }
    val spans = editor.spans()
    val bl = blocks.value
    val c = clips.value
    val sounds = sounds.value
    // The touch point arrives as packed float bits: x in the high word, y in the low word.
    val x = Float.fromBits((xy shr 32).toInt())
    val y = Float.fromBits((xy and 0xffffffffL).toInt())
    // t is the timeline time under x. With f = 1000, x = 700 and 0.2 px/ms, t is the playhead plus
    // 1000 ms.
    val t = controller.positionMs + ((x - f / 2f) / pxPerMs(density, state)).toLong()
    // keyY is in dp, so each lane band below is compared in dp.
    val keyY = y / dens.value.density

    // The strip band overlaps the audio band between 62 and 66 dp, and this check wins there.
    if (keyY in 14f..66f) {
        val bk = selectedBlock(controller)
        if (bk != null) {
            val cb = bl.getOrNull(bk)
            if (cb != null) {
                val xs = (cb.s - controller.positionMs) * pxPerMs(density, state) + f / 2f
                val xe = (cb.e - controller.positionMs) * pxPerMs(density, state) + f / 2f
                val w = 28f * hDp
                val g = 12f * hDp
                // Each grip is 28 dp wide and shifted 12 dp outward. The start grip covers xs - 12
                // dp to xs + 16 dp and is tested first.
                if (x in (xs - g)..(xs - g + w)) return Hit.Grip(bk, true)
                if (x in (xe + g - w)..(xe + g)) return Hit.Grip(bk, false)
            }
        }
        // blockH is read as a time in ms here; the plus target sits 8–40 dp to the right of that
        // point.
        val plusX = f / 2f + (by - controller.positionMs) * pxPerMs(density, state)
        if (x in (plusX + 8f * hDp)..(plusX + 40f * hDp)) return Hit.Plus
        // Null slots are skipped, and a block shorter than 14 dp on screen is widened to 14 dp of
        // time so it can still be hit.
        val i = bl.indexOfFirst { it != null && t in it.s..maxOf(it.e, it.s + (14f * hDp / pxPerMs(density, state)).toLong()) }
        if (i >= 0) return Hit.Block(i)
        return Hit.Empty
    }

    if (touch && keyY in 62f..88f) {
        // Audio lane hit: the picked sound's block wins; otherwise the topmost sound under the touch.
        val s = sounds.firstOrNull {
            // The sound matching editor.soundId wins. Otherwise the search runs over the reversed
            // list, so the last-listed sound is taken as topmost.
            it.id == editor.soundId && t in it.startMs..(it.startMs + soundWidthMs(state, it))
        } ?: sounds.asReversed().firstOrNull { t in it.startMs..(it.startMs + soundWidthMs(state, it)) }
        if (s != null) return Hit.Sound(s.id)
        return Hit.Empty
    }

    // Layer rows: the selected layer's edge grips, then its body, then the topmost layer in the touched row.
    val pk = packed.value
    val tb = rowH.value
    // rowH is the top of the layer band in dp.
    if (pk.rows > 0 && keyY >= tb && keyY < tb + LayerRows.heightDp(pk.rows)) {
        // Rows are 27 dp tall, and clamping keeps rounding at the bottom edge inside the last row.
        val rr = ((keyY - tb) / 27f).toInt().coerceIn(0, pk.rows - 1)
        editor.selectedLayer()?.let { sl ->
            if (pk.rowOf[sl.key] == rr) {
                val (x1, x2) = layerX(controller, density, state, sl, f, hDp)
                // The grip size is capped at a third of the layer's width so a short layer keeps a
                // body. A 30 px layer gets 10 px grips, each reaching 6 dp outward.
                val g = minOf(18f * hDp, (x2 - x1) / 3f)
                if (x in (x1 - 6f * hDp)..(x1 + g)) return Hit.LayerGrip(sl.key, true)
                if (x in (x2 - g)..(x2 + 6f * hDp)) return Hit.LayerGrip(sl.key, false)
                if (x in x1..x2) return Hit.Layer(sl.key)
            }
        }
        val hit = layers.value
            .asReversed()
            .firstOrNull { l -> pk.rowOf[l.key] == rr && x in layerX(controller, density, state, l, f, hDp).let { it.first..it.second } }
        if (hit != null) return Hit.Layer(hit.key)
        return Hit.Empty
    }

    // Selected-clip keyframe diamonds + trim grips, before body hits.
    if (keyY >= ruler && keyY <= ruler + 40 + blockTop) {
        if (sel != null) {
            val sp = spans[sel.id]
            if (sp != null) {
                val kfs = KfMarks.times(sel.kf)
                if (kfs.isNotEmpty()) {
                    // midY is in pixels, so it is compared with the raw y: it is the ruler plus
                    // about 66% of the band height, minus 1 dp.
                    val midY = ruler * hDp + ((blockTop + 40) * hDp * 0.66f).roundToInt() - 1f * hDp
                    if (abs(y - midY) <= 14f * hDp) {
                        // The nearest keyframe by screen x counts as a hit only within 12 dp.
                        val k = kfs.minBy { abs(hitKx(f, sp, controller, density, state, it) - x) }
                        if (abs(hitKx(f, sp, controller, density, state, k) - x) <= 12f * hDp) return Hit.KfMark(sel.id, k)
                    }
                }
            }
            if (sp != null) {
                val x1 = f / 2f + (sp.outA - controller.positionMs).toFloat() * pxPerMs(density, state)
                val x2 = f / 2f + (sp.outB - controller.positionMs).toFloat() * pxPerMs(density, state)
                val w = 24f * hDp
                val g = 4f * hDp
                // A grip reaches 4 dp outside the clip and 24 dp inside it. The start grip is
                // tested first, so it wins on narrow clips.
                if (x in (x1 - g)..(x1 + w)) return Hit.ClipGrip(sel.id, true)
                if (x in (x2 - w)..(x2 + g)) return Hit.ClipGrip(sel.id, false)
            }
        }
        // The range is half-open, [outA, outB), so at a shared boundary the later clip wins. Clips
        // without a span are skipped.
        val clip = c.firstOrNull {
            val sp = spans[it.id] ?: return@firstOrNull false
            t >= sp.outA && t < sp.outB
        }
        if (clip != null) {
            return Hit.Clip(clip.id)
        }
    }
    // Reached when no band or target matches.
    return Hit.Empty
}
