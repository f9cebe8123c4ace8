package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.kit.Px
import com.rentaro.render.captions.looks.contract.CBox
import com.rentaro.render.captions.looks.contract.MaskGrid
import com.rentaro.render.captions.looks.contract.NBox
import com.rentaro.render.captions.looks.contract.PersonSnap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Layout geometry: reading the person out of raw inputs, picking slots around
 * them, and building measured caption lines.
 */

/* ── derived layout constants ── */
const val LINE_PITCH = 0.93   // line pitch for ordinary script
const val INDIC_PITCH = 1.12 // line pitch when any word on the line is Indic
const val FUNCTION_SCALE = 0.72 // relative size of function words

/* ════════════════════════════════════════════════════════════════════════
 * Reading the person. Every read is guarded (present, finite, sane range)
 * and every fallback lands on a default estimate.
 * ════════════════════════════════════════════════════════════════════════ */

/** True only when this really is a normalized, finite, in-range frame rect. */
private fun validBox(b: NBox?): Boolean {
    // Boxes may overhang the frame by up to half its size on any side, but slivers of 0.5% or less
    // are rejected.
    if (b == null || !b.x.isFinite() || !b.y.isFinite() || !b.w.isFinite() || !b.h.isFinite()) return false
    if (b.w <= 0.005 || b.h <= 0.005) return false
    return b.x > -0.5 && b.y > -0.5 && b.x + b.w < 1.5 && b.y + b.h < 1.5
}

/** True only when this is a present, finite mask grid that can be sampled. */
private fun validGrid(g: MaskGrid?): Boolean {
    if (g == null || g.cols <= 1 || g.rows <= 1) return false
    // Guarantees r * cols + c stays inside alpha for every row and column the samplers visit.
    if (g.alpha.size < g.cols * g.rows) return false
    if (!g.full.isFinite() || g.full <= 0) return false
    return true
}

/* Horizontal extent of the mask (as width fractions) within a band of rows
 * given as height fractions; null when the band holds no covered cell. */
private fun gridSpan(g: MaskGrid, y0: Double, y1: Double): DoubleArray? {
    val r0 = max(0.0, floor(y0 * g.rows)).toInt()
    // ceil on the lower edge and the clamp to rows - 1 keep the band inclusive and in range. A
    // band wholly off-grid gives r0 > r1, so the loop is empty and the result is null.
    val r1 = min(g.rows - 1.0, ceil(y1 * g.rows)).toInt()
    val thr = g.full * 0.5
    var minC = Int.MAX_VALUE
    var maxC = Int.MIN_VALUE
    for (r in r0..r1) {
        for (c in 0 until g.cols) {
            if (g.alpha[r * g.cols + c] >= thr) {
                if (c < minC) minC = c
                if (c > maxC) maxC = c
            }
        }
    }
    if (minC == Int.MAX_VALUE) return null
    // maxC + 1 covers the right edge of the last covered column. With cols = 10, minC = 2 and maxC
    // = 5, this gives 0.2..0.6.
    return doubleArrayOf(minC.toDouble() / g.cols, (maxC + 1.0) / g.cols)
}

/** Topmost row holding a blob of the person (>=2% of columns), as a height fraction. */
private fun gridTop(g: MaskGrid): Double? {
    val thr = g.full * 0.5
    // At least 2% of the columns must be covered, rounded, with a minimum of one. 100 columns need
    // 2.
    val need = max(1, jsRound(g.cols * 0.02).toInt())
    for (r in 0 until g.rows) {
        var n = 0
        for (c in 0 until g.cols) if (g.alpha[r * g.cols + c] >= thr) n++
        if (n >= need) return r.toDouble() / g.rows
    }
    return null
}

/**
 * Fraction of the mask cells under a pixel box that the person covers.
 * Returns 0 when there is no usable grid or the box is empty.
 */
fun coverOf(g: MaskGrid?, box: Px, vw: Double, vh: Double): Double {
    if (!validGrid(g) || box.w <= 0 || box.h <= 0) return 0.0
    val g2 = g!!
    val c0 = max(0.0, floor(box.x / vw * g2.cols)).toInt()
    // floor on the far edge includes the cell holding the box's right or bottom edge, even when
    // the edge falls exactly on a cell boundary.
    val c1 = min(g2.cols - 1.0, floor((box.x + box.w) / vw * g2.cols)).toInt()
    val r0 = max(0.0, floor(box.y / vh * g2.rows)).toInt()
    val r1 = min(g2.rows - 1.0, floor((box.y + box.h) / vh * g2.rows)).toInt()
    if (c1 < c0 || r1 < r0) return 0.0
    val thr = g2.full * 0.5
    var n = 0
    var on = 0
    for (r in r0..r1) for (c in c0..c1) {
        n++
        if (g2.alpha[r * g2.cols + c] >= thr) on++
    }
    return if (n != 0) on.toDouble() / n else 0.0
}

/**
 * Reads the person in device pixels: the face box (measured, else estimated
 * from the hair line, else a default in the video), body and shoulder spans,
 * and the head top.
 */
fun readPerson(snap: PersonSnap?, W: Double, H: Double, video: Px): PersonRead {
    val grid: MaskGrid? = if (validGrid(snap?.grid)) snap!!.grid else null
    val faceOk = validBox(snap?.face)
    // device-pixel face (normalized box scaled by W/H).
    var face: Px? = if (faceOk) {
        val f = snap!!.face!!
        Px(f.x * W, f.y * H, f.w * W, f.h * H)
    } else null
    if (face == null && grid != null) {
        val hair = gridTop(grid)
        if (hair != null) {
            // Face estimate from the mask: take the span 3–10% of the height below the hair line,
            // widen it by 1.05, and set the face top 0.21 widths below the hair. The height is
            // 1.15 widths. A span of 0.4..0.6 with W = 1000 gives fw = 210 and fx = 395.
            val s = gridSpan(grid, hair + 0.03, hair + 0.10)
            if (s != null) {
                val fw = (s[1] - s[0]) * W * 1.05
                val fx = ((s[0] + s[1]) / 2.0) * W - fw / 2.0
                val fy = hair * H + fw * 0.21
                face = Px(fx, fy, fw, fw * 1.15)
            }
        }
    }
    val found = face != null
    if (face == null) {
        // The default face is 0.51 of the narrower of the video width and a 9:16 column of its
        // height, placed 17% down. A 1920x1080 video gives min(1920, 607.5) * 0.51 ≈ 310.
        val fw = min(video.w, video.h * 9.0 / 16.0) * 0.51
        face = Px(video.x + video.w / 2.0 - fw / 2.0, video.y + video.h * 0.17, fw, fw * 1.15)
    }

    // Body span: the mask just below the face, else the body box, else a face-based guess.
    var bodyL = face.x + face.w / 2.0 - face.w * 1.1
    var bodyR = face.x + face.w / 2.0 + face.w * 1.1
    if (grid != null) {
        val sp = gridSpan(grid, (face.y + face.h) / H, (face.y + 2.0 * face.h) / H)
        if (sp != null) { bodyL = sp[0] * W; bodyR = sp[1] * W }
    } else if (snap?.body != null && validBox(snap.body)) {
        bodyL = snap.body!!.x * W
        bodyR = (snap.body!!.x + snap.body!!.w) * W
    }
    val spanL = face.x - face.w * 0.2
    val spanR = face.x + face.w + face.w * 0.2
    val hairNb = if (grid != null)
        gridTopOver(grid, face.x / W, (face.x + face.w) / W) else null
    // Without a mask, the head top is set 0.4 face-heights above the face top.
    val headTop = if (hairNb != null) hairNb * H else face.y - face.h * 0.4
    val shY = face.y + face.h * 0.75
    var sh0 = spanL
    var sh1 = spanR
    if (grid != null) {
        val sh = gridSpan(grid, (shY - 0.02 * H) / H, (shY + 0.02 * H) / H)
        if (sh != null) { sh0 = sh[0] * W; sh1 = sh[1] * W }
    }
    // A mask alone counts as found even when no face box was measured. The head top never rises
    // above the video, and the side room from the shoulders to the video edges is clamped at zero.
    return PersonRead(
        face, max(bodyL, video.x), min(bodyR, video.x + video.w),
        max(spanL, video.x), min(spanR, video.x + video.w),
        grid, found || grid != null, max(video.y, headTop),
        max(0.0, sh0 - video.x), max(0.0, video.x + video.w - sh1),
    )
}

/* Topmost row where at least 10% of the columns over x0..x1 are covered. */
private fun gridTopOver(g: MaskGrid, fx0: Double, fx1: Double): Double? {
    val thr = g.full * 0.5
    val c0 = max(0.0, floor(fx0 * g.cols)).toInt()
    val c1 = min(g.cols - 1.0, ceil(fx1 * g.cols)).toInt()
    // 10% of the columns over the face, rounded, with a minimum of one. A 25-column span needs 3,
    // a 4-column span needs 1.
    val need = max(1, jsRound((c1 - c0 + 1) * 0.10).toInt())
    for (r in 0 until g.rows) {
        var n = 0
        for (c in c0..c1) if (g.alpha[r * g.cols + c] >= thr) n++
        if (n >= need) return r.toDouble() / g.rows
    }
    return null
}

/* ════════════════════════════════════════════════════════════════════════
 * Slots: crownSlots, ringSlots, slotsFor + chooseArrangement; then the line
 * builder and stackSize. The measurer is injected (em/space).
 * ════════════════════════════════════════════════════════════════════════ */

private const val BESIDE_MIN_W = 0.24    // need frame-width (fr.w) for a side region
private const val CROWN_MIN_H = 0.12     // need frame-height (fr.h) for a crown slot
private const val CROWN_GAP = 0.02
private const val CROWN_TOP = 0.04
private const val RING_SIDE_MIN = 0.15   // need frame-width (fr.w) either side for the ring

fun isPortrait(fr: Frame): Boolean = fr.h > fr.w * 1.2

/** Frame geometry from the normalized video rect, else the whole screen. */
fun frameOf(W: Double, H: Double, video: NBox? = null): Frame {
    val v = if (validBox(video)) {
        val b = video!!
        Px(b.x * W, b.y * H, b.w * W, b.h * H)
    } else Px(0.0, 0.0, W, H)
    val portrait = H > W * 1.2
    val margin = W * 0.04
    val safeTop = H * (if (portrait) 0.06 else 0.05)
    val safeBottom = H * (if (portrait) 0.885 else 0.92)
    return Frame(w = W, h = H, video = v, margin = margin, safeTop = safeTop, safeBottom = safeBottom)
}

/**
 * Picks the arrangement: the given box when it is usable, else a free region
 * beside the person when the wider side is roomy enough, else over the person.
 */
fun chooseArrangement(p: PersonRead, fr: Frame, box: CBox? = null): SideRead {
    if (box != null && box.cx.isFinite() && box.cy.isFinite() && box.width.isFinite() && box.width > 0.02) {
        return SideRead(arrangement = "box")
    }
    val wide = fr.w > fr.h * 1.2
    val ctxL = if (wide) p.headL else p.spanL
    val ctxR = if (wide) p.headR else p.spanR
    val clear = p.face.w * 0.12
    val lW = ctxL - clear - fr.margin
    val rW = (fr.w - fr.margin) - (ctxR + clear)
    val bestW = max(lW, rW)

    // The side region must be wide relative to both the frame and the face.
    if (!(bestW >= fr.w * BESIDE_MIN_W) || !(bestW >= p.face.w * 0.9)) return SideRead(arrangement = "over")
    // The right side wins unless it is more than 15% narrower than the left, so near-ties go
    // right.
    val right = rW >= lW * 0.85
    val x2 = if (right) fr.w - fr.margin else ctxL - clear
    val x1 = if (right) ctxR + clear else fr.margin
    // The region starts 0.6 face-heights above the face, but never above safeTop, and runs down to
    // safeBottom.
    val y = max(fr.safeTop, p.face.y - p.face.h * 0.6)
    return SideRead(
        "beside",
        if (right) "right" else "left",
        Px(x1, y, x2 - x1, fr.safeBottom - y),
    )
}

/** Crown slots above the head for portrait frames; null when not portrait or no room. */
fun crownSlots(p: PersonRead, fr: Frame): CrownSlotsResult? {
    if (!isPortrait(fr)) return null
    val crownY = fr.h * CROWN_TOP
    val y = p.headTop - fr.h * CROWN_GAP
    // At least 12% of the frame height must remain between the crown line and the gap above the
    // head.
    if (y - crownY < fr.h * CROWN_MIN_H) return null
    val col = min(fr.w - fr.margin * 2, fr.w * 0.40)
    val bigCol = fr.w * 0.55
    // Clamps a center so its half-width stays inside the margins. When hw exceeds half the usable
    // width, min wins and the slot hugs the right bound.
    val cl = { v: Double, hw: Double -> min(fr.w - fr.margin - hw, max(fr.margin + hw, v)) }
    val fcx = p.face.x + p.face.w / 2
    val cxC = cl(fcx, col / 2)
    val crown = Slot("crown", cxC, crownY, col, fr.w - fr.margin * 2, y, crownY, "center", null, "bottom", null, bigCol, null, true)

    // Narrow corner slots and a low centered slot inside the crown zone.
    val bigW = fr.w * 0.23
    val extras = listOf(
        Slot("crownR", fr.w - fr.margin - bigW / 2, crownY, bigW, bigW, crownY + (y - crownY) * 0.6, crownY, "right", "right", null, null, null, null, true),
        Slot("crownL", fr.margin + bigW / 2, crownY + (y - crownY) * 0.56, bigW, bigW, y, crownY, "left", "left", null, null, null, null, true),
        Slot("crownLow", cl(fcx, bigW / 2), y - (y - crownY) * 0.25, bigW, bigW, y, crownY, "center", null, "bottom", null, null, null, true),
    )
    return CrownSlotsResult(crown, extras)
}

/** Ring real estate either side → face-framing slots available. */
fun ringRoom(p: PersonRead, fr: Frame): Boolean {
    if (!isPortrait(fr)) return false
    // The narrower side, less one margin, must still reach 15% of the frame width.
    return (min(p.sideFreeL, p.sideFreeR) - fr.margin) >= fr.w * RING_SIDE_MIN
}

/** Face-framing slots: high on the first side, mid on the other, foot centered below the chin. */
fun ringSlots(p: PersonRead, fr: Frame, first: String): List<Slot> {
    val fcx = p.face.x + p.face.w / 2
    val fb = p.face.y + p.face.h
    val m = fr.margin
    val neckRoom = max(0.0, fr.safeBottom - fb)
    val cl = { v: Double, hw: Double -> min(fr.w - m - hw, max(m + hw, v)) }
    val highCol = min(fr.w - m * 2, max(fr.w * 0.2, p.face.w * 0.5))
    val other = if (first == "left") "right" else "left"
    // x of a slot hugging the given side's margin.
    val sideX = { side: String, hw: Double -> if (side == "left") m + hw else fr.w - m - hw }
    val footCol = min(fr.w - m * 2, max(fr.w * 0.18, p.face.w * 0.4))
    return listOf(
        Slot("high", sideX(first, highCol / 2), max(fr.safeTop, fb + p.face.h * 0.05), highCol, min(fr.w - m * 2, max(fr.w * 0.45, p.face.w * 1.15)), fr.safeBottom, fr.safeTop, first, first, null, p.face.y + p.face.h * 0.75, null, null, true),
        Slot("mid", sideX(other, highCol / 2), max(fr.safeTop, fb + neckRoom * 0.45), min(fr.w - m * 2, max(fr.w * 0.2, p.face.w * 0.45)), min(fr.w - m * 2, max(fr.w * 0.45, p.face.w * 1.0)), fr.safeBottom, fr.safeTop, other, other),
        Slot("foot", cl(fcx, footCol / 2), max(fr.safeTop, fb + neckRoom * 0.65), footCol, min(fr.w - m * 2, max(fr.w * 0.4, p.face.w * 1.0)), fr.safeBottom, fr.safeTop, "center"),
    )
}

/** Slots for the chosen arrangement; spread gives right, left and low slots instead of the chest. */
fun slotsFor(sr: SideRead, p: PersonRead, fr: Frame, spread: Boolean, box: CBox? = null): List<Slot> {
    val fcx = p.face.x + p.face.w / 2
    val fb = p.face.y + p.face.h
    val m = fr.margin
    val cl = { v: Double, hw: Double -> min(fr.w - m - hw, max(fr.margin + hw, v)) }
    if (sr.arrangement == "box" && box != null) {
        val col = min(fr.w - m * 2, box.width * fr.w)
        // The slot is 48% of the box column, and its center is clamped using that narrower
        // half-width.
        return listOf(Slot("box", cl(box.cx * fr.w, (col * 0.48) / 2), box.cy * fr.h, col * 0.48, col, fr.h - m, fr.safeTop))
    }
    if (sr.arrangement == "beside" && sr.region != null) {
        val r = sr.region
        return listOf(Slot("side", r.x + r.w / 2, r.y, r.w * 0.9, r.w, r.y + r.h, r.y))
    }
    // The chest column widens to 34% of the frame when the video fills less than 75% of the frame
    // height.
    val col = min(fr.w - m * 2, max(fr.w * (if (fr.video.h < fr.h * 0.75) 0.34 else 0.20), p.face.w * 0.79))
    val chestCx = cl(fcx, col / 2)
    // Very tall frames anchor the chest to the video; others sit below the chin.
    val maskTall = fr.h > fr.w * 1.6
    val chestY = max(fr.safeTop, if (maskTall) max(fr.video.y + fr.video.h * 0.628, fb + p.face.h * 0.05) else fb + p.face.h * 0.28)
    val chest = Slot("chest", chestCx, chestY, col, min(fr.w - m * 2, max(fr.w * 0.7, p.face.w * 1.48)), fr.safeBottom, fr.safeTop, null, null, null, null, null, (max(col, min(fr.w - m * 2, fr.w * 0.34)) + col) / 2)
    if (!spread) return listOf(chest)
    val rCol = min(fr.w - m * 2, max(fr.w * 0.2, p.face.w * 0.5))
    val lCol = min(fr.w - m * 2, max(fr.w * 0.18, p.face.w * 0.4))
    // Every slot clamps its center to the frame margins.
    return listOf(
        Slot("right", cl(fcx + p.face.w * 0.16, rCol / 2), max(fr.safeTop, fb + p.face.h * 0.05), rCol, min(fr.w - m * 2, max(fr.w * 0.45, p.face.w * 1.15)), fr.safeBottom, fr.safeTop, "right"),
        Slot("left", cl(p.face.x - p.face.w * 0.18, rCol / 2), max(fr.safeTop, fb + p.face.h * 0.47), min(fr.w - m * 2, max(fr.w * 0.2, p.face.w * 0.45)), min(fr.w - m * 2, max(fr.w * 0.45, p.face.w * 1.0)), fr.safeBottom, fr.safeTop, "left"),
        Slot("low", cl(fcx, lCol / 2), max(fr.safeTop, fb + p.face.h * 0.7), lCol, min(fr.w - m * 2, max(fr.w * 0.4, p.face.w * 1.0)), fr.safeBottom, fr.safeTop),
    )
}

/* ── line building ── */

/** Truthiness for optional numbers: present, non-zero and not NaN. */
private fun truthy(v: Double?): Boolean = v != null && v != 0.0 && !v.isNaN()

/** Line builder: groups words into lines, sizes each line, and positions words and lines. */
fun buildLines(stack: StackWords, slot: Slot, m: Measurer, o: LineOptions): List<LineBox> {
    val isCol = slot.name == "side"
    val roughEm = if (isCol) max(slot.col / 8.5, if (o.landscape == true) o.long * 0.05 else 0.0) else slot.col / 6.0

    // Grouping: big and plain words never share a line; loose slots and short
    // lead words let a line take up to three words while the rough width fits.
    val lines = ArrayList<Draft>()
    val szOf = { w: TalkWord ->
        val s = w.src.style?.size
        if (s != null && s.isFinite()) min(3.0, max(0.5, s)) else 1.0
    }
    val funcScale = { w: TalkWord -> if (isFunctionWord(w.text)) FUNCTION_SCALE else 1.0 }
    val widthOf = { l: Draft ->
        var t = 0.0
        l.words.forEachIndexed { i, w -> t += w.aem * w.rel * w.user + (if (i != 0) m.space else 0.0) }
        t
    }
    for (w in stack.words) {
        val big = w.id in stack.big || w.id in (stack.plain ?: emptySet())
        val casing = w.src.style?.text?.let {
            when (it.casing) { "lower", "upper", "capitalize" -> it.casing; else -> o.casing }
        } ?: o.casing
        val sw = cased(w.text, casing)
        val em = m.em(sw, big)
        val rel = if (big) 1.0 else funcScale(w)
        val tail = lines.lastOrNull()
        val full = o.maxLines != null && lines.size >= o.maxLines
        val loose = isCol || slot.name == "crown" || (slot.name in setOf("high", "mid", "foot")) || (tail != null && tail.words.size == 1 && ((isFunctionWord(tail.words[0].text) && cpLen(tail.words[0].text) <= 4) || (isLinkWord(sw) && cpLen(tail.words[0].text) <= 6)))
        val userSize = szOf(w)
        // A full stack forces every later word onto the last line. Otherwise big words always join
        // a big tail. Plain words join only in a loose slot, below three words, and while the
        // rough width times roughEm fits the column.
        if (tail != null && (full || (big == tail.big && (big || (loose && (widthOf(tail) + m.space + em * rel * userSize) * roughEm <= slot.col && tail.words.size < 3))))) {
            tail.words.add(DraftWord(w, sw, big, rel, em, userSize))
            if (big) tail.big = true
        } else {
            lines.add(Draft(arrayListOf(DraftWord(w, sw, big, rel, em, userSize)), big))
        }
    }

    val built = lines.map { l0 ->
        if (l0.words.size == 1 && !l0.big && o.lightAloneSmall != true) l0.words[0].rel = 1.0
        var raw = 0.0
        // raw divides the sizes below, so zero or NaN is replaced by 1.
        l0.words.forEachIndexed { i, w -> raw += w.aem * w.rel + (if (i != 0) m.space else 0.0) }; if (raw == 0.0 || raw.isNaN()) raw = 1.0
        val lens = l0.words.map { cpLen(it.text) }
        val minLen = lens.min()
        val alone = o.loneBig == true && lines.size == 1 && l0.words.size == 1
        if (alone) l0.words[0].rel = 1.0
        // Base size: all-plain big lines use plainEm; other lines are capped by
        // the column, the slot and the frame's long side.
        val base = if (l0.big && truthy(o.plainEm) && l0.words.all { stack.plain?.contains(it.w.id) == true }) {
            o.plainEm!! * (o.bigScale ?: 1.0)
        } else if (!l0.big && !alone) {
            // Light lines fit the column by raw width, capped at 36% of the column (22% for one
            // short word) and at a share of the long side. For example, col = 400 and raw = 4 give
            // at most 100 before the caps.
            var f = min(slot.col / raw, min((if (minLen < 4 && l0.words.size <= 1) 0.22 else 0.36) * slot.col, (if (o.landscape == true) 0.11 else 0.075) * o.long))
            if (isCol) f = min(f, 1.15 * roughEm)
            f
        } else {
            var f = min(slot.colBig / raw, min((slot.bigCol ?: slot.col) * 0.5, o.long * (if (o.landscape == true) 0.15 else 0.11))) * (o.bigScale ?: 1.0)
            if (truthy(slot.bigWordMax)) {
                val longest = l0.words.maxOf { it.aem * it.rel }
                f = min(f, slot.bigWordMax!! / max(longest, 1e-6) * (o.bigScale ?: 1.0))
            }
            f
        }
        // Fit-width squeeze: a line never sets wider than maxWidth; once it
        // touches the limit the per-word minimum no longer applies.
        val maxWidth = o.maxWidth
        var fs = max(o.minEm, base * (o.fitScale ?: 1.0)) * o.scale
        // Shrinks the whole line so that raw * fs never exceeds maxWidth.
        if (truthy(maxWidth) && raw * fs > maxWidth!!) fs = maxWidth / raw
        // Once the line sits within half a pixel of maxWidth, the per-word minimum is dropped so
        // it cannot push the line back over the limit.
        val minFs = if (truthy(maxWidth) && raw * fs >= maxWidth!! - 0.5) 0.0 else o.minEm * o.scale
        var x = 0.0
        val sizes = l0.words.mapIndexed { i, w ->
            val av = max(minFs, fs * w.rel) * w.user
            // A per-word cap, so a single word can never set wider than maxWidth on its own.
            val fit = if (truthy(maxWidth)) maxWidth!! / max(w.aem, 1e-6) else Double.POSITIVE_INFINITY
            val fs2 = min(av, fit)
            val done = w.aem * fs2
            val bigWord = w.big && stack.plain?.contains(w.w.id) != true
            // Gaps scale with the line size fs, not with each word's own size.
            val gap = if (i != 0) m.space * fs else 0.0
            val box = WordBox(w.w, w.text, bigWord, fs2, done, x + gap)
            x = box.x + done
            box
        }
        val em = sizes.maxOf { it.em }
        // The line height is the largest word size times the pitch. Any Indic word switches the
        // line to the taller 1.12 pitch.
        LineBox(sizes, l0.big, em, x, em * (if (sizes.any { isIndic(it.text) }) INDIC_PITCH else LINE_PITCH), 0.0)
    }
    // Stack the lines top-down from 0.
    var y = 0.0
    for (line in built) {
        line.y = y
        y += line.height
    }
    return built
}

/* Block extent: the widest line and the summed line heights. */
fun stackSize(lines: List<LineBox>): StackSizeResult {
    // An empty list gives a width and height of zero.
    val width = max(0.0, lines.maxOfOrNull { it.width } ?: 0.0)
    val height = lines.sumOf { it.height }
    return StackSizeResult(width, height)
}
