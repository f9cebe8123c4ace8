package com.rentaro.core.clips

import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.doubleOrNull

/**
 * Frame boxes: the parts of the source frame a clip shows.
 *
 * A box is a rectangle {x,y,w,h} as FRACTIONS of the source frame (0..1), plus
 * the box's `share` (its fraction of the visible output height). A pane is a box.
 *
 * Each box's aspect is locked to
 *   boxW / boxH = outAspect / share / srcAspect
 * so an output pixel samples the SAME source scale in both axes, whatever the
 * box's share.
 */
object FrameBoxes {

    /** A named arrangement of panes. */
    class Preset(
        val id: String,
        val label: String,
        val note: String,
        /** Each pane's share of the visible output height; sums to 1. */
        val shares: List<Double>,
        /** What each pane is called. */
        val names: List<String>,
    )

    val STARTS = listOf(
        Preset(
            id = "one",
            label = "One frame",
            note = "One part of the picture fills the clip.",
            shares = listOf(1.0),
            names = listOf("The frame"),
        ),
        Preset(
            id = "two",
            label = "Two people",
            note = "Two faces, half the clip each.",
            shares = listOf(0.5, 0.5),
            names = listOf("Top", "Bottom"),
        ),
        Preset(
            id = "stream",
            label = "Stream",
            note = "The face cam on top, the game below.",
            shares = listOf(0.4, 0.6),
            names = listOf("Face cam", "Game"),
        ),
        Preset(
            id = "screen",
            label = "Screen on top",
            note = "The screen or the game on top, the face below.",
            shares = listOf(0.62, 0.38),
            names = listOf("Screen", "Face"),
        ),
    )

    /**
     * An unknown id falls back to the first preset, "one".
     */
    fun preset(id: String): Preset = STARTS.firstOrNull { it.id == id } ?: STARTS[0]

    private fun clamp(v: Double, lo: Double, hi: Double): Double = min(hi, max(lo, v))

    /** Round to 4 places, the precision the panes are kept at. */
    private fun round4(v: Double): Double = Math.round(v * 10000.0) / 10000.0

    /**
     * A box of height `size` and aspect `fracAspect`, centred on (cx, cy).
     * If the box would be wider or taller than the frame, it is shrunk to fit,
     * keeping the aspect; then it is clamped into the frame.
     */
    fun fitBox(cx: Double, cy: Double, fracAspect: Double, size: Double = 1.0): DoubleArray {
        // Cap the width first, then the height. With aspect 2 and size 1 the width would be 2, so
        // it becomes 1 and the height 0.5. With aspect 0.5 and size 1.2 the height is capped at 1
        // and the width becomes 0.5.
        var sy = size
        var sx = sy * fracAspect
        if (sx > 1.0) {
            sx = 1.0
            sy = 1.0 / fracAspect
        }
        if (sy > 1.0) {
            sy = 1.0
            sx = fracAspect * sy
        }
        // sx and sy are at most 1 here, so the clamp range is never empty and the box stays inside
        // the frame.
        val x = round4(clamp(cx - sx / 2.0, 0.0, 1.0 - sx))
        val y = round4(clamp(cy - sy / 2.0, 0.0, 1.0 - sy))
        return doubleArrayOf(x, y, round4(sx), round4(sy))
    }

    /** A preset's opening boxes. */
    fun presetPanes(preset: String, outAspect: Double, srcAspect: Double): List<Pane> {
        val p = preset(preset)
        fun box(i: Int, cx: Double, cy: Double, size: Double): Pane {
            // For a 9:16 output, a 16:9 source and a share of 0.5, the aspect is 0.5625 / 0.5 /
            // 1.7778, about 0.633.
            val b = fitBox(cx, cy, boxAspect(p.shares[i], outAspect, srcAspect), size)
            return Pane(b[0], b[1], b[2], b[3], p.shares[i])
        }
        // This matches on the id as passed. An unknown id lands in else, which agrees with
        // preset() falling back to "one".
        return when (preset) {
            // Two faces side by side in the source, one per row.
            "two" -> listOf(
                box(0, 0.27, 0.45, 0.75),
                box(1, 0.73, 0.45, 0.75),
            )
            // Face cam over the game: the face in the game's top-right, the game full.
            "stream" -> listOf(
                box(0, 0.84, 0.18, 0.32),
                box(1, 0.5, 0.5, 1.0),
            )
            // Screen on top: the content full, the face caught in a small frame.
            "screen" -> listOf(
                box(0, 0.5, 0.5, 1.0),
                box(1, 0.84, 0.8, 0.32),
            )
            // One frame: centred, as large as the frame allows.
            else -> listOf(box(0, 0.5, 0.5, 1.0))
        }
    }

    /** A box's aspect (w/h) so each output pixel keeps the source's scale. */
    fun boxAspect(share: Double, outAspect: Double, srcAspect: Double): Double =
        (outAspect / share) / srcAspect

    /**
     * Read boxes from JSON, defensively.
     * Accepted: 1..2 boxes, each finite, each w,h ≥ 0.02, x,y ≥ 0, x+w,y+h ≤ 1
     * (within 0.001), share in [0.15,1], shares summing to 1 ±0.01.
     * Anything else → null.
     */
    fun sanitize(raw: JsonElement?): List<Pane>? {
        val arr = raw as? JsonArray ?: return null
        if (arr.size !in 1..2) return null
        fun num(o: JsonObject, k: String): Double {
            // A quoted number such as "0.5" is refused, not parsed.
            val p = o[k] as? JsonPrimitive ?: return Double.NaN
            if (p.isString) return Double.NaN
            val d = p.doubleOrNull ?: return Double.NaN
            // NaN and infinities both fail this test, so only finite values pass.
            return if (kotlin.math.abs(d) <= Double.MAX_VALUE) d else Double.NaN
        }
        val out = ArrayList<Pane>()
        for (el in arr) {
            val o = el as? JsonObject ?: return null
            val x = num(o, "x"); val y = num(o, "y"); val w = num(o, "w")
            val h = num(o, "h"); val s = num(o, "share")
            if (listOf(x, y, w, h, s).any { it.isNaN() }) return null
            if (w < 0.02 || h < 0.02) return null
            // The 0.001 slack allows for rounding. x and y are clamped back into 0..1 below.
            if (x < -0.001 || y < -0.001 || x + w > 1.001 || y + h > 1.001) return null
            if (s < 0.15 || s > 1.0) return null
            out.add(Pane(round4(clamp(x, 0.0, 1.0)), round4(clamp(y, 0.0, 1.0)), round4(w), round4(h), round4(s)))
        }
        val sum = out.sumOf { it.share }
        // The sum is taken after each share is rounded to 4 places.
        if (kotlin.math.abs(sum - 1.0) > 0.01) return null
        return out
    }

    /** Panes → a JsonArray. */
    fun toJson(panes: List<Pane>): JsonArray = buildJsonArray {
        for (p in panes) add(p.toJson())
    }

    // ── Gestures: each returns a new pane or a new list ───────────────────────

    /** Move a box by a (dx, dy) fraction, kept inside the frame. */
    fun moveBox(p: Pane, dx: Double, dy: Double): Pane = p.copy(
        x = round4(clamp(p.x + dx, 0.0, 1.0 - p.w)),
        y = round4(clamp(p.y + dy, 0.0, 1.0 - p.h)),
    )

    /** Resize keeping the aspect, clamped to the frame; the share stays — the row keeps its height. */
    fun resizeBox(p: Pane, w: Double): Pane {
        val aspect = p.w / p.h
        // The width is at least 0.06 and ends at or before the right edge. If the height then
        // overruns, the width shrinks with it and can end up below 0.06.
        var nw = clamp(w, 0.06, 1.0 - p.x)
        var nh = nw / aspect
        if (p.y + nh > 1.0) {
            nh = 1.0 - p.y
            nw = nh * aspect
        }
        return p.copy(w = round4(nw), h = round4(nh))
    }

    /**
     * Re-apportion two boxes to `topShare` for the top pane (clamped so
     * neither row vanishes). Each box re-fits its new row, keeping its centre and
     * as much of its size as fits.
     */
    fun reshare(panes: List<Pane>, topShare: Double, outAspect: Double, srcAspect: Double): List<Pane> {
        if (panes.size != 2) return panes
        // The shares are rounded so the two always sum to 1.
        val top = round4(clamp(topShare, 0.2, 0.8))
        val shares = listOf(top, round4(1.0 - top))
        return panes.mapIndexed { i, p ->
            val asp = boxAspect(shares[i], outAspect, srcAspect)
            val cx = p.x + p.w / 2.0
            val cy = p.y + p.h / 2.0
            // This is the height the new box needs to cover the old one in both axes. For h 0.5, w
            // 0.6 and aspect 0.8 it is max(0.5, 0.75) = 0.75. fitBox shrinks it if that would
            // spill out of the frame.
            val biggest = max(p.h, p.w / asp)
            val b = fitBox(cx, cy, asp, min(1.0, biggest))
            Pane(b[0], b[1], b[2], b[3], shares[i])
        }
    }

    /**
     * Each pane's span of output rows, by its share; the last pane takes
     * whatever rows remain.
     */
    fun rows(panes: List<Pane>, outH: Int): List<IntRange> {
        var start = 0
        return panes.mapIndexed { i, p ->
            val h = if (i == panes.lastIndex) outH - start else Math.round(outH * p.share).toInt()
            val range = start until (start + h)
            start += h
            range
        }
    }
}
