package com.rentaro.render.captions.looks.finch

import com.rentaro.render.captions.looks.contract.CBox
import com.rentaro.render.captions.looks.dom.fixed
import com.rentaro.render.captions.looks.dom.jsNumber
import com.rentaro.render.captions.looks.kit.MeasureFace
import com.rentaro.render.captions.looks.kit.SENTENCE_END
import com.rentaro.render.captions.looks.kit.measureText
import com.rentaro.render.captions.looks.kit.safeArea
import com.rentaro.render.captions.looks.kit.scriptOf
import com.rentaro.render.captions.looks.kit.unit
import com.rentaro.render.captions.looks.kit.verticals
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Layout: placement of a beat's words on curved rows (an arc over the head, or quadratic lines at the
 * midline and the flanks). Placement is deterministic in (beat, stage); the only variation is a seeded hash.
 */

/** Above this covered fraction a row counts as hidden behind the head. */
const val BEHIND_MAX = 0.45
private const val BIG_IN_BEAT = 1.4
private const val BOW_EM = 1.3
private const val BROW_CLEAR_BEND = 0.75
private const val BROW_CLEAR_EM = 0.9
private const val BROW_CLEAR_ROOM_EM = 2.2
private const val BROW_CLEAR_SIZE = 1.15
private const val BROW_DIP_EM = 0.40
private const val BROW_DIP_MAX_EM = 0.46
const val BROW_EDGE = 0.04
private const val BROW_FLAT = 0.45
private const val BROW_LIFT_EM = -0.05
private const val BROW_MAX = 2.6
private const val BROW_ROUND = 1.45
const val BROW_TOP = 0.04
private const val COUNT_SIZE = 2.15
private const val FLANK_LINE_EM = 1.08
private const val FLANK_MIN = 0.7
private const val FLANK_STEP_EM = 0.3
private const val FLANK_TILT = 8.0
private const val FLANK_TUCK = 0.1
private const val GAP_EM = 0.3
private const val INDIC_SCALE = 1.5
private const val LEAD_EDGE = 0.08
private const val LEAD_LINE_EM = 1.35
/** Default height of a lead-in flank, as a fraction from the face top down to the chin. */
const val LEAD_MID_FACE = 0.33
private const val LEAD_TILT = 4.0
private const val LINK_SCALE = 0.62
private const val MIDLINE_BEND = 0.35
private const val MIDLINE_CHIN_EM = 1.2
private const val MIDLINE_LOW_CHIN = 0.6
private const val MIDLINE_MAX_W = 0.86
private const val MIDLINE_ROW_EM = 1.1
private const val MIDLINE_TWO_ROWS = 0.8
private const val MIDLINE_WORD_DY = 0.1
private const val MIDLINE_WORD_TILT = 5.0
private const val MIDLINE_Y = 0.77
private const val QUAD_SAMPLES = 24
/** Tilt envelope (degrees), seeded per phrase. */
private val MIDLINE_TILT = doubleArrayOf(-6.0, 3.0)

/** The sizing part of ctxBase: min(w*.083, h*.133) * controls.size * sizeK. */
fun baseSize(st: Stage, c: FinchControls, sizeK: Double): Double =
    minOf(st.w * 0.083, st.h * 0.133) * c.size * sizeK

/** Arc length of a RowPath. */
fun pathLength(p: RowPath): Double = when (p) {
    is ArcPath -> p.r * PI
    is QuadPath -> p.len
}

/** Point + along-tangent angle (degrees) at arc length s. */
fun pointAt(p: RowPath, s: Double): PointAtResult = when (p) {
    is ArcPath -> {
        // Example: s = r·π/2 gives t = 1.5π, the point (cx, cy − r) at the crown, where deg = 360,
        // i.e. level.
        val t = s / p.r + PI // start at the left, sweep over the crown to the right
        // tangent direction at t
        PointAtResult(
            x = p.cx + p.r * cos(t),
            y = p.cy + p.r * sin(t),
            deg = t * 180.0 / PI + 90.0,
        )
    }
    is QuadPath -> {
        val cum = p.cum
        // Clamping pins samples that fall before the start or past the end to the endpoints
        // instead of extrapolating.
        val s1 = max(0.0, min(p.len, s))
        var i = 1
        // Stops at the first segment whose cumulative end reaches s1, and never past the last one,
        // so i stays in 1 until size − 1.
        while (i < cum.size - 1 && cum[i] < s1) i++
        val seg = (cum[i] - cum[i - 1]).let { if (it == 0.0 || it.isNaN()) 1.0 else it }
        val k = (s1 - cum[i - 1]) / seg
        val a = p.pts[i - 1]; val b = p.pts[i]
        val dx = b[0] - a[0]; val dy = b[1] - a[1]
        // The angle is that of the sampled chord, so it changes in 24 steps along the curve rather
        // than smoothly.
        PointAtResult(x = a[0] + dx * k, y = a[1] + dy * k, deg = atan2(dy, dx) * 180.0 / PI)
    }
}

/** SVG path data for a row's path; coordinates at 2 decimals, formatted like a JS number. */
private fun fmt(n: Double): String = jsNumber(fixed(n, 2))

fun pathD(p: RowPath): String = when (p) {
    is ArcPath -> { // the crown arc: left to right, bowed like a forehead
        // Large-arc 0 and sweep 1 in SVG's y-down space draw the half circle from the left end
        // over the top, the same path pointAt walks, of length r·π.
        val r = p.r
        "M ${fmt(p.cx - r)} ${fmt(p.cy)} A ${fmt(r)} ${fmt(r)} 0 0 1 ${fmt(p.cx + r)} ${fmt(p.cy)}"
    }
    is QuadPath ->
        "M ${fmt(p.x0)} ${fmt(p.y0)} Q ${fmt(p.qx)} ${fmt(p.qy)} ${fmt(p.x1)} ${fmt(p.y1)}"
}

/**
 * Hypotenuse with JavaScript's `Math.hypot` semantics: an infinite argument wins over NaN, and the squares
 * are scaled by the larger magnitude and summed with compensation.
 */
fun jsHypot(a: Double, b: Double): Double {
    // As with Math.hypot, an infinite argument yields +∞ even when the other one is NaN.
    if (a.isNaN() || b.isNaN()) {
        return if (a.isInfinite() || b.isInfinite()) Double.POSITIVE_INFINITY else Double.NaN
    }
    val absA = abs(a)
    val absB = abs(b)
    val largest = max(absA, absB)
    if (largest == Double.POSITIVE_INFINITY) return largest
    // Both zero: returning here avoids the 0/0 scaling below.
    if (largest == 0.0) return 0.0
    var sum = 0.0
    var compensation = 0.0
    // Scaling by the larger magnitude keeps the squares from overflowing or underflowing.
    // Reordering the terms or dropping the compensation can change the last bits of the result.
    for (v in doubleArrayOf(absA, absB)) {
        val scaled = v / largest
        val term = scaled * scaled - compensation
        val next = sum + term
        compensation = next - sum - term
        sum = next
    }
    return sqrt(sum) * largest
}

/** Quad path sampled in 24 segments for arc length + pointAt. Bezier at t: x = (1-t)²x0+2(1-t)t·qx+t²x1. */
fun quad(x0: Double, y0: Double, qx: Double, qy: Double, x1: Double, y1: Double): QuadPath {
    val steps = QUAD_SAMPLES
    val pts = ArrayList<DoubleArray>(steps + 1)
    val cum = DoubleArray(steps + 1)
    var len = 0.0
    // Inclusive range: 25 points and 24 chords. cum[0] is 0 and cum[24] equals len.
    for (i in 0..steps) {
        val t = i.toDouble() / steps
        val u = 1 - t
        val x = u * u * x0 + 2 * u * t * qx + t * t * x1
        val y = u * u * y0 + 2 * u * t * qy + t * t * y1
        // Summed chords slightly undershoot the true curve length, and pointAt works on the same
        // chords, so the two stay consistent.
        if (i > 0) len += jsHypot(x - pts[i - 1][0], y - pts[i - 1][1])
        pts.add(doubleArrayOf(x, y))
        cum[i] = len
    }
    return QuadPath(x0, y0, qx, qy, x1, y1, len, pts, cum)
}

private fun sizeWords(beat: Beat, texts: List<String>, fb: Double, m: Measurer, nominalCount: Int = beat.words.size): List<Sized> {
    // A beat sized as one word ignores its words' small and big flags.
    val foldPhrase = nominalCount == 1
    return beat.words.mapIndexed { i, bw ->
        val wShift = bw.w.style?.size?.let { when { !it.isFinite() -> 1.0; else -> minOf(3.0, maxOf(0.5, it)) } } ?: 1.0
        // Scripts other than Latin (and unclassified text) are set larger.
        val sz = scriptOf(texts[i])
        val bScale = if (sz == "latn" || sz == "other") 1.0 else INDIC_SCALE
        val smallScale = if (bw.small && !foldPhrase) LINK_SCALE else 1.0
        val bigScale = if (bw.big && !foldPhrase) BIG_IN_BEAT else 1.0
        // Example: base 40, a big word in a script other than "latn" or "other" gives 40 · 1.4 ·
        // 1.5 = 84.
        val px = fb * (smallScale * bigScale * wShift * bScale)
        // Gap after the word, in em; never below 0.05.
        val gap = maxOf(0.05, (m.gapEm ?: 0.0) + GAP_EM)
        Sized(bw, texts[i], px, measureText(texts[i], MeasureFace(m.measure, m.tracking), px), gap)
    }
}

// width of a row = sum of word widths + gaps
private fun rowWidth(ws: List<Sized>): Double {
    var wd = 0.0
    ws.forEachIndexed { i, w ->
        wd += w.width + (if (i != 0) ws[i - 1].gap * max(w.px, ws[i - 1].px) else 0.0)
    }
    return wd
}

/** Resize a measured set: the glyphs shrink, so the widths scale with them. */
private fun scaleSized(ws: List<Sized>, k: Double): List<Sized> =
    ws.map { it.copy(px = it.px * k, width = it.width * k) }

// lay words along a path, centred at centre; j supplies each word's offset and tilt
private fun along(ws: List<Sized>, centre: Double, j: (w: Sized, idx: Int) -> Jitter): List<PlacedWord> {
    val total = rowWidth(ws)
    var cur = centre - total / 2 // centre maps to the row's middle s
    val out = ArrayList<PlacedWord>()
    ws.forEachIndexed { i, w ->
        if (i != 0) cur += ws[i - 1].gap * max(w.px, ws[i - 1].px)
        val at = cur + w.width / 2
        cur += w.width
        val jit = j(w, i)
        out.add(PlacedWord(w.bw, w.text, w.px, w.width, at, jit.dy, jit.tilt))
    }
    return out
}

/**
 * Worst fraction, over a row's words, of sample points that land on covered cells of the stage's mask grid
 * (alpha at least half of full). Each word is sampled at 13 points along its width and at three heights
 * across its size. Without a grid nothing counts as covered.
 */
fun worstCover(row: Row, st: Stage): Double {
    val grid = st.grid ?: return 0.0
    var worst = 0.0
    for (w in row.words) {
        val start = w.at - w.width / 2
        var cov = 0
        var n = 0
        for (step in 0..12) {
            val o = pointAt(row.path, start + w.width * step / 12.0)
            val rad = o.deg * PI / 180.0
            // 13 steps × 3 lanes give 39 samples per word.
            for (lane in doubleArrayOf(0.1, 0.3, 0.5)) { // in from the base along the word's own normal
                val px = o.x + sin(rad) * (w.px * lane - w.dy)
                val py = o.y - cos(rad) * (w.px * lane - w.dy)
                // Samples off the stage still count in n but never as covered, so a word partly
                // off-screen reads as less hidden.
                val mx = floor((px / st.w) * grid.cols)
                val my = floor((py / st.h) * grid.rows)
                n++
                if (mx < 0 || mx >= grid.cols || my < 0 || my >= grid.rows) continue
                if (grid.alpha[(grid.cols * my + mx).toInt()] / grid.full >= 0.5) cov++
            }
        }
        worst = maxOf(worst, if (n != 0) cov.toDouble() / n else 0.0)
    }
    return worst
}

// Half the horizontal extent of an arc of radius r swept through angle `sweep` (capped at half a turn),
// plus half a word size of margin.
private fun halfSpan(px: Double, r: Double, sweep: Double): Double =
    r * sin(minOf(sweep, PI) / 2) + px * 0.5

/** One brow row: the words laid over the crown of a circle of radius `rise` whose top sits at `baseY`. */
private fun browRow(
    centre: Double, rise: Double, ws: List<Sized>, key: String, px: Double, baseY: Double,
): Row {
    val path = ArcPath(centre, baseY + rise, rise)
    val words = along(ws, PI * rise / 2) { w, _ ->
        val sc = (unit("fd$key${w.bw.w.id}") - 0.5) * 0.12
        Jitter(sc * w.px - (px - w.px) * 0.6, 0.0)
    }
    return Row(path, words)
}

private fun browPlace(
    beat: Beat, ws0: List<Sized>, st: Stage, aspect: String, flat: Boolean, m: Measurer,
    mayClear: Boolean = false,
): Placement? {
    val sa = safeArea(aspect)
    val edgeL = st.w * BROW_EDGE
    val edgeR = st.w * (1 - BROW_EDGE)
    val top = st.h * minOf(sa.top, BROW_TOP)
    var ws = ws0
    val px0 = ws0.maxOf { it.px }
    // With enough room above the head, the beat is set larger and rides clear of the crown.
    val clear = mayClear && st.person && st.head.top - top >= px0 * BROW_CLEAR_ROOM_EM * BROW_CLEAR_SIZE
    // The room test already allows for the 1.15 enlargement.
    if (clear) ws = scaleSized(ws0, BROW_CLEAR_SIZE)
    // Up to six attempts, shrinking the words whenever the arc or its cap block doesn't fit.
    for (k in 0 until 6) {
        val scaleOf = ws.maxOf { it.px }
        val w = rowWidth(ws)
        val rise0 = if (clear) BROW_CLEAR_BEND else if (flat) BROW_FLAT else BROW_ROUND
        // The radius is chosen so the sweep equals rise0 radians, but it is never smaller than
        // half the head width.
        var rise = maxOf(w / rise0, st.head.half)
        var sweep = w / rise
        val usableW = (edgeR - edgeL) / 2 * 0.96
        // Flat arcs shrink for their first two attempts instead of widening the radius.
        if (halfSpan(scaleOf, rise, sweep) > usableW && flat && k < 2) {
            ws = scaleSized(ws, 0.88)
            continue
        }
        if (halfSpan(scaleOf, rise, sweep) > usableW) {
            // Widen the radius until the half-span fits, as long as the sweep stays within BROW_MAX.
            val fitted = (usableW - 0.5 * scaleOf) / sin(minOf(BROW_MAX, PI) / 2)
            if (fitted > 0 && w / fitted <= BROW_MAX) {
                // The lower bound w/BROW_MAX keeps the sweep within BROW_MAX.
                rise = maxOf(fitted, w / BROW_MAX)
                sweep = w / rise
            }
        }
        if (halfSpan(scaleOf, rise, sweep) > usableW || sweep > BROW_MAX) {
            // Shrinks compound across the six attempts: six 0.8 steps leave about 26% of the size.
            ws = scaleSized(ws, 0.8)
            continue
        }
        val cap = verticals(m.measure).cap
        // A negative block lifts the baseline above the head top. A positive dip on a cutout
        // lowers it into the head.
        var block = if (clear) -BROW_CLEAR_EM * scaleOf else (if (st.cutout) BROW_DIP_EM else BROW_LIFT_EM) * scaleOf
        // Keep the cap height below the top margin; if that pushes the row too far down, shrink and retry.
        if (st.head.top + block - cap * scaleOf < top) {
            block = top - st.head.top + cap * scaleOf
            // The clamp may lower the row only up to 0.46 em on a cutout, or 0.30 em otherwise.
            if (block > (if (st.cutout) BROW_DIP_MAX_EM else 0.30) * scaleOf) {
                ws = scaleSized(ws, 0.88)
                continue
            }
        }
        // Centre on the head, but clamp inside the band so a long phrase never runs into an edge.
        val centre = minOf(edgeR - halfSpan(scaleOf, rise, sweep), maxOf(edgeL + halfSpan(scaleOf, rise, sweep), st.head.cx))
        val key = beat.words.joinToString("|") { it.w.id }
        var baseY = st.head.top + block
        var row = browRow(centre, rise, ws, key, scaleOf, baseY)
        // On a cutout, raise a covered row step by step while it stays below the top margin.
        if (st.cutout && st.grid != null && !clear) {
            var tries = 0
            // At most 8 steps of 0.1 em, so the row rises by at most 0.8 em.
            while (tries < 8 && worstCover(row, st) > BEHIND_MAX) {
                val raised = baseY - 0.1 * scaleOf
                if (raised - cap * scaleOf < top) break
                baseY = raised
                row = browRow(centre, rise, ws, key, scaleOf, baseY)
                tries++
            }
        }
        val cutout = st.cutout && (st.grid == null || !(worstCover(row, st) > BEHIND_MAX))
        return Placement("brow", listOf(row), scaleOf, behind = cutout, ax = centre, ay = baseY - scaleOf * 0.35)
    }
    return null
}

private fun midlinePlace(
    beat: Beat, ws0: List<Sized>, st: Stage, aspect: String, c: FinchControls, rows: Int, m: Measurer, bow: Boolean = false,
): Placement? {
    val sa = safeArea(aspect)
    val key = beat.words.joinToString("|") { it.w.id }
    val px0 = ws0.maxOf { it.px }
    val bw = if (c.box != null) c.box.width else minOf(MIDLINE_MAX_W, sa.right - sa.left)
    val maxW = st.w * bw * 0.96

    // Two-word bow: the row sags as one smile under the chin, bottoming out between the words.
    if (bow && ws0.size == 2 && c.box == null) {
        val fit = if (rowWidth(ws0) > maxW) maxW / rowWidth(ws0) else 1.0
        // Below 55% the bow is dropped rather than shrunk further.
        if (fit >= 0.55) {
            val ws1 = scaleSized(ws0, fit)
            val px = ws1.maxOf { it.px }
            val w = rowWidth(ws1)
            val m0 = ws1[0].width + ws1[0].gap * max(ws1[0].px, ws1[1].px) / 2 // row start → middle of the gap
            val arcD = max(m0, w - m0)
            val rise = BOW_EM * px
            val chinLine = maxOf(st.h * MIDLINE_Y, st.head.chin + px * MIDLINE_CHIN_EM) - st.h * 0.055
            val clearChin = st.head.chin + px * 0.3
            // The row's ends ride at baseY0 − rise, so they must also stay 0.3 em below the chin.
            val baseY0 = if (chinLine - rise < clearChin) clearChin + rise else chinLine
            // Here top and bot are horizontal bounds from the safe area's left and right.
            val top = sa.left * st.w
            val bot = sa.right * st.w
            val centre0 = st.head.cx
            val m1 = w / 2 - m0
            val startX = minOf(bot - (w - m0), maxOf(top + m0, centre0 - m1))
            // Both ends sit at baseY0 − rise and the control point at baseY0 + rise, so the
            // curve's midpoint is at 0.25·(baseY0 − rise) + 0.5·(baseY0 + rise) + 0.25·(baseY0 −
            // rise) = baseY0, directly under startX.
            val path = quad(startX - arcD, baseY0 - rise, startX, baseY0 + rise, startX + arcD, baseY0 - rise)
            val sArc = beat.words.joinToString("|") { it.w.id }
            // Along centres the row on this s, so the row starts at len/2 − m0 and the middle of
            // the gap lands at len/2, the bottom of the curve.
            val arcRow = along(ws1, path.len / 2 + w / 2 - m0) { wd, _ ->
                Jitter((unit("fy$sArc${wd.bw.w.id}") * 2 - 1) * MIDLINE_WORD_DY * wd.px, 0.0)
            }
            return Placement("midline", listOf(Row(path, arcRow)), px, behind = false, ax = startX + m1, ay = baseY0 - px * 0.35)
        }
        // too small at bow size: fall through to the straight placement
    }
    var plan: List<List<Sized>> = listOf(ws0)
    val fitsOne = rowWidth(ws0) <= maxW
    // Two rows are used when asked for, or when a single row would need shrinking below 80%; a
    // one-word beat always stays on one row.
    if ((rows == 2 || (!fitsOne && maxW / rowWidth(ws0) < MIDLINE_TWO_ROWS)) && ws0.size >= 2) {
        // Split into two rows at the point where their widths are most balanced.
        var bestK = 1; var bestDiff = Double.POSITIVE_INFINITY // ties → earlier split
        for (k in 1 until ws0.size) {
            val diff = abs(rowWidth(ws0.subList(0, k)) - rowWidth(ws0.subList(k, ws0.size)))
            if (diff < bestDiff) { bestDiff = diff; bestK = k }
        }
        plan = listOf(ws0.subList(0, bestK), ws0.subList(bestK, ws0.size))
    }
    val widest = plan.maxOf { rowWidth(it) }
    val r = if (widest > maxW) maxW / widest else 1.0
    // Both rows share one scale, set by the wider row, so their sizes match.
    if (r < 0.55) return null
    val rows2 = plan.map { scaleSized(it, r) }
    val scaleOf = px0 * r
    val v = verticals(m.measure)
    // First baseline below the chin (or at the box centre), with the stack lifted back above the safe bottom.
    var baseY0 = if (c.box != null) c.box.cy * st.h else maxOf(st.h * MIDLINE_Y, st.head.chin + scaleOf * MIDLINE_CHIN_EM)
    val lines0 = rows2.size - 1
    val extent0 = lines0 * MIDLINE_ROW_EM * scaleOf
    if (c.box != null) baseY0 -= extent0 / 2
    // The stack may overrun the safe bottom by 2% of the height before it is lifted, and it is
    // then lifted all the way to the bottom.
    if (c.box == null && baseY0 + extent0 + v.desc * scaleOf > sa.bottom * st.h + st.h * 0.02) {
        baseY0 = sa.bottom * st.h - extent0 - v.desc * scaleOf
        // Declined when lifting brings the first baseline within 0.6 em of the chin.
        if (baseY0 < st.head.chin + MIDLINE_LOW_CHIN * scaleOf) return null
    }
    // Tilt: per-phrase seeded envelope + the controls' rotation.
    val tiltDeg = MIDLINE_TILT[0] + (MIDLINE_TILT[1] - MIDLINE_TILT[0]) * unit("ft$key") + c.rotate
    val tiltRad = tiltDeg * PI / 180.0

    // Sag of a row: a fixed bow, or a seeded gentle bend either way.
    fun arcBend(bowed: Boolean, em: Double, seed: String, width: Double): Double =
        if (bowed) em * BOW_EM else (unit("fb$seed") * 2 - 1) * MIDLINE_BEND * em

    val placedRows = ArrayList<Row>()
    val centreX = if (c.box != null) c.box.cx * st.w else st.head.cx
    val half = widest * r / 2 + scaleOf * 0.3 // half the longest row plus margin
    val top = (if (c.box != null) 0.02 else sa.left) * st.w
    val bot = (if (c.box != null) 0.98 else sa.right) * st.w
    val centreX1 = minOf(bot - half, maxOf(top + half, centreX))
    rows2.forEachIndexed { n, ws ->
        val px = scaleOf
        val cL = centreX1
        val cy = baseY0 + n * MIDLINE_ROW_EM * px
        // Every row uses the same seed, so all rows bend alike.
        val rise = arcBend(bow, px, key, rowWidth(ws))
        // One em of margin on each side, so the centred words never reach the path's clamped ends.
        val span = rowWidth(ws) + 2.0 * px // row length including margins
        val dx = cos(tiltRad) * span / 2
        val dy = sin(tiltRad) * span / 2
        // The control point is offset by 2·rise along the row's normal, so the row's middle
        // deviates by rise. A positive rise sags downwards at zero tilt.
        val path = quad(cL - dx, cy - dy, cL + -sin(tiltRad) * rise * 2, cy + cos(tiltRad) * rise * 2, cL + dx, cy + dy)
        val laid = along(ws, path.len / 2) { wd, _ ->
            Jitter((unit("fy$key${wd.bw.w.id}") * 2 - 1) * MIDLINE_WORD_DY * wd.px, if (ws.size > 1) (unit("fw$key${wd.bw.w.id}") * 2 - 1) * MIDLINE_WORD_TILT else 0.0)
        }
        placedRows.add(Row(path, laid))
    }
    return Placement("midline", placedRows, scaleOf, behind = false, ax = centreX1, ay = baseY0 + extent0 / 2 - scaleOf * 0.35)
}

/** Size boost for short beats: one word ×1.5, two or three ×1.1. */
fun countScale(n: Int): Double = if (n <= 1) 1.5 else if (n <= 3) 1.1 else 1.0

fun ctxBase(ctx: PlaceCtx): Double = baseSize(ctx.stage, ctx.controls, ctx.sizeK)

/**
 * Place one beat: return its rows (words on a path), or null if nothing fits. Deterministic. Each placed
 * word carries the size it was measured at and its centre along its row's path.
 */
fun placeBeat(beat: Beat, texts: List<String>, ctx: PlaceCtx): Placement? {
    val st = ctx.stage
    // A bowed beat on a chest bow is sized as a single word.
    val bowSpan = beat.bow == true && ctx.chestBow == true
    // Count beats are set 2.15× larger on top of the short-beat boost.
    val size = ctxBase(ctx) * countScale(if (bowSpan) 1 else beat.words.size) *
        (if (beat.count == true) COUNT_SIZE else 1.0) // count beat: the row blows up
    val ws = sizeWords(beat, texts, size, ctx.measurer, if (bowSpan) 1 else beat.words.size)
    val key = ctx.seed + "|" + beat.words.joinToString("|") { it.w.id }
    // Flat arcs never occur for a big beat or a single word. Otherwise they occur when the beat
    // holds a big word, or for a seeded 40% of beats.
    val flat = !beat.big && beat.words.size >= 2 && (beat.words.any { it.big } || unit("fl$key") < 0.4)

    // Explicit forcing; if the forced place doesn't fit, the automatic order below takes over.
    if (ctx.force != "auto" && !beat.big) {
        val order = when (ctx.force) {
            "brow" -> listOf("brow")
            "midline" -> listOf("midline")
            else -> flanksByRoom(st)
        }
        val p = tryOrder(beat, ws, st, ctx, flat, bowSpan, order)
        if (p != null) return p
    }

    // Above another placement: a one-row midline in a box just above its first word.
    if (ctx.aboveOf != null) {
        val r0 = ctx.aboveOf.rows.getOrNull(0)
        val bw0 = r0?.words?.getOrNull(0)
        if (r0 != null && bw0 != null) {
            val baseY0 = pointAt(r0.path, bw0.at).y + bw0.dy
            val scale1 = ws.maxOf { it.px }
            // The box centre sits 0.75 of the above placement's size plus 0.1 of this beat's size
            // above that word's baseline.
            val by = baseY0 - ctx.aboveOf.px * 0.75 - scale1 * 0.1
            val laidBox = CBox(ctx.aboveOf.ax / st.w, by / st.h, 0.86)
            val placed = midlinePlace(beat, ws, st, ctx.aspect, ctx.controls.copy(box = laidBox), 1, ctx.measurer)
            if (placed != null) return placed
        }
    }

    // A big beat that fits nowhere in this order returns null without trying the weighted pick.
    if (beat.big) {
        val order = listOf("brow") + flanksByRoom(st) + "midline"
        return tryOrder(beat, ws, st, ctx, flat, bowSpan, order)
    }

    // A short sentence-ending lead beat takes the brow on a tall frame with room above the head.
    if (ctx.force == "auto" && beat.lead && beat.words.size <= 3 &&
        SENTENCE_END.containsMatchIn(beat.words[beat.words.size - 1].w.text) && st.person && st.h > st.w * 1.2 &&
        st.head.top - minOf(safeArea(ctx.aspect).top, BROW_TOP) * st.h >= BROW_CLEAR_ROOM_EM * size
    ) {
        val p = tryOrder(beat, ws, st, ctx, flat, bowSpan, listOf("brow"))
        if (p != null) return p
    }
    // A lead-in beat goes beside the face when both sides of the head have room in the video.
    if (beat.leadsIn == true && ctx.force == "auto" && st.person && st.h > st.w * 1.2 &&
        min(st.head.cx - st.head.half - st.video.x, st.video.x + st.video.w - (st.head.cx + st.head.half)) >= st.w * 0.2
    ) {
        for (side in flanksByRoom(st)) {
            val lm = ctx.leadInMid ?: LEAD_MID_FACE
            val midFace = st.head.faceTop + lm * (st.head.chin - st.head.faceTop)
            val f = flankPlace(beat, ws, st, ctx.aspect, if (side == "flankL") "L" else "R", ctx.measurer, midFace)
            if (f != null) return f.copy(leadIn = true)
        }
    }
    // A beat holding a big word tries the brow first.
    if (beat.words.any { it.big } && ctx.afterHeld == null) {
        val p = tryOrder(beat, ws, st, ctx, flat, bowSpan, listOf("brow"))
        if (p != null) return p
    }
    // After a held placement: the midline, then the other flank.
    if (ctx.afterHeld != null) {
        val afterHeld = ctx.afterHeld
        // The held flank is never reused. For other held places both flanks are tried after the
        // midline.
        val fallbacks = (if (afterHeld == "flankL") listOf("flankR") else if (afterHeld == "flankR") listOf("flankL") else flanksByRoom(st)).filter { it != afterHeld }
        val order = listOf("midline") + fallbacks
        return tryOrder(beat, ws, st, ctx, flat, bowSpan, order)
    }
    val w = weights(beat, st)
    // deterministic weighted pick
    val total = listOf("midline", "brow", "flankL", "flankR").sumOf { w.getValue(it) }
    // Example: a tall frame, a chin above 60% and a non-lead beat give weights 0.6, 0.15, 0.08 and
    // 0.08 (total 0.91). A unit of 0.7 gives r = 0.637, which passes midline and lands on brow.
    var r = unit("fp$key") * total
    var primary = "midline"
    for (placeKey in listOf("midline", "brow", "flankL", "flankR")) {
        r -= w.getValue(placeKey)
        if (r <= 0) { primary = placeKey; break }
    }
    // distinct keeps the first occurrence, so the pick leads and the rest keep their fallback
    // order.
    val order = (listOf(primary, "midline", "brow") + flanksByRoom(st)).distinct()
    return tryOrder(beat, ws, st, ctx, flat, bowSpan, order)
}

// Try one place for the beat with the current sized words.
private fun placeBeatOption(beat: Beat, ws: List<Sized>, st: Stage, ctx: PlaceCtx, flat: Boolean, bowSpan: Boolean, place: String): Placement? {
    return when (place) {
        "brow" -> browPlace(beat, ws, st, ctx.aspect, flat, ctx.measurer, ctx.browClear == true)
        "midline" -> {
            // A dense beat may be scaled by the context's chest factor.
            val dense = ctx.denseChest
            // The chest factor never applies to big, count or chest-bow beats.
            val k = if (beat.dense == true && !beat.big && beat.count != true && !bowSpan && dense != null) dense else 1.0
            midlinePlace(beat, if (k != 1.0) scaleSized(ws, k) else ws, st, ctx.aspect, ctx.controls, ctx.controls.lines, ctx.measurer, bow = bowSpan)
        }
        "flankL", "flankR" -> flankPlace(beat, ws, st, ctx.aspect, if (place == "flankL") "L" else "R", ctx.measurer)
        else -> null
    }
}

private fun tryOrder(beat: Beat, ws: List<Sized>, st: Stage, ctx: PlaceCtx, flat: Boolean, bowSpan: Boolean, order: List<String>): Placement? {
    for (o in order) { val r = placeBeatOption(beat, ws, st, ctx, flat, bowSpan, o); if (r != null) return r }
    return null
}

/** Prefer the flank with more free margin beside the head. */
private fun flanksByRoom(st: Stage): List<String> {
    val leftRoom = st.head.cx - st.head.half
    val rightRoom = st.w - (st.head.cx + st.head.half)
    // Room is measured against the full stage width, not the video.
    return if (leftRoom >= rightRoom) listOf("flankL", "flankR") else listOf("flankR", "flankL")
}

private fun weights(beat: Beat, st: Stage): Map<String, Double> {
    // Staging bias: wide frame → flanks; a low chin makes the midline unlikely; lead beats favour the brow.
    val wide = st.w > st.h * 1.2
    val lowChin = st.head.chin > st.h * 0.6
    return mapOf(
        "midline" to if (lowChin) 0.12 else 0.6,
        "brow" to if (beat.lead) 0.45 else 0.15,
        "flankL" to if (wide) 0.35 else 0.08,
        "flankR" to if (wide) 0.35 else 0.08,
    )
}

/**
 * Flank column: one word per row between the head's side and the safe edge. With `leadAt` the column is a
 * lead-in, centred vertically on that height and aligned to the edge; otherwise it starts at the face top and
 * steps sideways row by row. Declined when the words would shrink below FLANK_MIN or there is no room.
 */
private fun flankPlace(
    beat: Beat, ws: List<Sized>, st: Stage, aspect: String, side: String, m: Measurer, leadAt: Double? = null,
): Placement? {
    val sa = safeArea(aspect)
    val key = beat.words.joinToString("|") { it.w.id }
    val lead = leadAt != null
    // The inner edge sits at 0.9 of the half-width from the head centre.
    val cxv = if (side == "L") st.head.cx - st.head.half * 0.9 else st.head.cx + st.head.half * 0.9
    val xv = if (lead) (if (side == "L") maxOf(sa.left, LEAD_EDGE) else minOf(sa.right, 1 - LEAD_EDGE)) * st.w else if (side == "L") sa.left * st.w else sa.right * st.w
    val vw = if (side == "L") cxv - xv else xv - cxv
    val pitch = if (lead) 0.0 else (ws.size - 1) * FLANK_STEP_EM * ws.maxOf { it.px }
    // The widest word plus the whole sideways staircase must fit between the head edge and the
    // safe edge.
    val skel = ws.maxOf { it.width } + pitch
    val k = if (skel > vw) vw / skel else 1.0
    if (k < FLANK_MIN || vw <= 0) return null
    val ws2 = scaleSized(ws, k)
    val px = ws2.maxOf { it.px }
    val v = verticals(m.measure)
    val lineH = (if (lead) LEAD_LINE_EM else FLANK_LINE_EM) * px
    // A lead-in centres the block, from the first cap top to the last baseline, on leadAt.
    // Otherwise the first cap top starts 0.4 cap above the face top.
    var y = if (leadAt != null) leadAt - ((ws2.size - 1) * lineH + v.cap * px) / 2 + v.cap * px else st.head.faceTop + v.cap * px * 0.6
    val blockBot = y + (ws2.size - 1) * lineH + v.desc * px
    if (blockBot > sa.bottom * st.h) y -= blockBot - sa.bottom * st.h
    // After being pushed up off the safe bottom, the column is declined if its first cap crosses
    // the safe top.
    if (y - v.cap * px < sa.top * st.h) return null
    val mid = (cxv + xv) / 2
    val rs = ws2.mapIndexed { i, wd ->
        val lx = if (lead) {
            if (side == "L") xv + wd.width / 2 else xv - wd.width / 2
        } else (i - (ws2.size - 1) / 2.0) * FLANK_STEP_EM * px + mid
        val ty = y + i * lineH
        val w = (wd.width + px * 2) / 2
        val tilt = (unit("fk$key${wd.bw.w.id}") * 2 - 1) * (if (lead) LEAD_TILT else FLANK_TILT)
        // The control point lies on the line, so the path is straight, one em longer than the word
        // on each side. The word's position along it, w, is its middle.
        Row(quad(lx - w, ty, lx, ty, lx + w, ty), listOf(PlacedWord(wd.bw, wd.text, wd.px, wd.width, w, 0.0, tilt)))
    }
    val side2 = if (side == "L") "flankL" else "flankR"
    val ay = y + (ws2.size - 1) * lineH / 2 - px * 0.35
    val cutout = st.cutout && (st.grid == null || rs.none { worstCover(it, st) > BEHIND_MAX })
    return Placement(side2, rs, px, behind = cutout, ax = if (lead) (if (side == "L") xv + vw / 2 else xv - vw / 2) else mid, ay = ay)
}
