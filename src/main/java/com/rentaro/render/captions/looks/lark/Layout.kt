/*
 * Turns one caption beat's words into placed, timed pieces. layBeat picks a plan kind and side,
 * either from a forced saved plan or from the style's cycle, and fits a work box. It may then hand
 * the beat to a room layout or try the crown plan; otherwise it calls layPlanIn, which runs one of
 * the row plans and then shrinks and recentres the result. Each plan measures words into Items
 * with item and bigItem and groups them into Rows, by wrapping or by one word per row. placeRows
 * then stacks those rows with rowAbove, rowBelow and a gap function, bending words onto arcs where
 * a row has a bend. boundsOf and hiddenFraction measure the placed pieces; sizes are fractions of
 * the stage unit u, scaled by the plan scale s and the style's small and big scales.
 */
package com.rentaro.render.captions.looks.lark

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.kit.cased
import com.rentaro.render.captions.looks.kit.wordOwn
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Default fraction of the box height where layPlanIn puts the middle of the laid block; 0.45 sits
 * a little above the box's middle.
 */
private const val CHEST_CENTRE = 0.45
/**
 * Flush big words start at this fraction of u times s and bigScale, and bigItem never lets them
 * grow past it.
 */
private const val FLUSH_MAX = 0.26
/**
 * Width a flush big word may take, as a fraction of u times s and bigScale, further capped at the
 * box width.
 */
private const val FLUSH_FIT = 0.82
private const val FLUSH_SMALL = 0.055
private const val FLUSH_INDENT = 0.054

/**
 * Zigzag sizes: big and small text heights, the row indent (big rows use 0.3 of it), and how far
 * the second word of each pair drops.
 */
private const val ZIG_BIG = 0.132
private const val ZIG_SMALL = 0.056
private const val ZIG_INDENT = 0.035
private const val ZIG_DROP = 0.021

/**
 * Rise sizes: big words start at RISE_BIG_MAX and fit RISE_BIG_FIT wide; big rows bend on radius
 * RISE_BIG_BEND and small lines on the wider, flatter RISE_LINE_BEND, all in units of u times s.
 */
private const val RISE_BIG_MAX = 0.2
private const val RISE_BIG_FIT = 0.6
private const val RISE_BIG_BEND = 0.7
private const val RISE_SMALL = 0.066
private const val RISE_WRAP = 0.56
private const val RISE_LINE_BEND = 1.7

/**
 * Ledger sizes: big and small text heights, the wrap width for small runs, and the indent given to
 * every fourth small row after a big word.
 */
private const val LEDGER_BIG = 0.183
private const val LEDGER_SMALL = 0.038
private const val LEDGER_WRAP = 0.62
private const val LEDGER_STEP = 0.035

/**
 * Pillar sizes for big, mid and small tiers, and the wrap width of small blocks.
 */
private const val PILLAR_BIG = 0.142
private const val PILLAR_MID = 0.11
private const val PILLAR_SMALL = 0.06
private const val PILLAR_WRAP = 0.7

private const val CASCADE_BIG = 0.15
/**
 * Indent multiples for cascade words, cycling by word index; index 8 gives 8 % 6 = 2, so an indent
 * of 2 * CASCADE_STEP * u * s, and the pattern steps in for three words and back out.
 */
private val CASCADE_STEPS = intArrayOf(0, 1, 2, 3, 2, 1)
private const val CASCADE_STEP = 0.05
private const val CASCADE_SMALL = 0.05

// crown claim
private const val CROWN_MAX = 0.2
/**
 * Crown width fit, starting depth below the head top in cap heights, arc radius in units of u
 * times s, and the largest share of glyph samples the stage mask may cover.
 */
private const val CROWN_FIT = 0.77
private const val CROWN_SMALL = 0.049
private const val CROWN_START_CAPS = 1.1
private const val CROWN_BEND = 0.9
private const val CROWN_MAX_HIDDEN = 0.5

// Characters that reach below the baseline (descenders, some punctuation, Devanagari).
private val HANGS = Regex("[gjpqyQ,;()@\\u0900-\\u097f]")

/**
 * Only #rrggbb colours are taken from a word's own style; anything else falls back to the palette.
 */
private val HEX6 = Regex("^#[0-9a-f]{6}$", RegexOption.IGNORE_CASE)

/** Word timing: its start and its non-negative length. */
val timing: (CleanWord) -> TimingResult = { w -> TimingResult(w.start, max(0.0, w.end - w.start)) }

/**
 * The tier is checked first, so small and mid words get their own faces whatever the kind; only
 * big words pick by kind, and ledger, zigzag, rise and unknown kinds use the tall face.
 */
private fun faceFor(style: LarkStyle, kind: String, tier: String): Face {
    if (tier == "small") return style.faces.small
    if (tier == "mid") return style.faces.mid
    if (kind == "crown") return style.faces.crown
    return when (kind) {
        "flush", "cascade" -> style.faces.wide
        "pillar" -> style.faces.wide
        else -> style.faces.tall
    }
}

/**
 * Build one measured item, with the word's own style overrides and the chosen
 * type applied to the face.
 */
fun item(ctx: LayoutCtx, kind: String, word: CleanWord, tier: String, px0: Double): Item {
    val fam = ctx.style.lean
    // Lean is a per-kind skew for big words only; a missing map or key leaves the face unskewed.
    val leanAmt = if (tier == "big" && fam != null) fam[kind] else null
    val own = wordOwn(word)
    // Without a chosen type, default TypeChoice values are used; each of the word's own family,
    // weight and italic settings overrides the type's.
    val t = ctx.type ?: TypeChoice()
    val family = own.fontFamily ?: t.family
    val weight = own.fontWeight?.toDouble() ?: t.weight
    val italic = own.italic ?: t.italic
    var face = faceFor(ctx.style, kind, tier)
    // Extra tracking used when no track is set.
    val letter = 0.0
    // Each setting replaces one face field by copy; a zero lean, empty family, zero or NaN weight,
    // or a null italic leaves that field as it is.
    if (leanAmt != null && leanAmt != 0.0) face = face.copy(skew = leanAmt)
    if (!family.isNullOrEmpty()) face = face.copy(family = family)
    if (weight != null && weight != 0.0 && !weight.isNaN()) face = face.copy(weight = weight.toInt())
    if (italic != null) face = face.copy(italic = italic)
    val trackPx = t.trackPx
    if (trackPx != null && trackPx != 0.0 && !trackPx.isNaN()) face = face.copy(extraTrackPx = trackPx)
    // The word's own size multiplier is clamped to 0.3..3: 5 becomes 3 and 0.1 becomes 0.3, while
    // NaN, infinite, zero or negative values give 1.
    val s = if (own.size.isFinite() && own.size > 0) min(3.0, max(0.3, own.size)) else 1.0
    val px = px0 * s
    val casing = t.casing
    // An explicit casing from the type wins; otherwise the face decides the casing.
    val caseText = if (!casing.isNullOrEmpty()) cased(word.text, casing) else cased(word.text, face)
    val color = own.color
    val cleanColor = if (color != null && HEX6.matches(color)) color else null
    // Palette fallback: crown big words use the crown paint, other big words the accent paint, mid
    // words the mid paint, and small words the text paint.
    val wid = cleanColor ?: run {
        if (tier == "big") {
            if (kind == "crown") ctx.paint.crown else ctx.paint.accent
        } else if (tier == "mid") ctx.paint.mid else ctx.paint.text
    }
    val base = measure(caseText, face, px)
    // Tracking goes between code points, so n code points add n - 1 gaps; "GO" with trackPx 2 adds
    // 2 px to the measured width.
    val track = if (trackPx != null && trackPx != 0.0 && !trackPx.isNaN()) {
        max(0, codePoints(caseText).size - 1) * trackPx
    } else letter
    return Item(
        text = caseText,
        w = base + track,
        px = px,
        face = face,
        tier = tier,
        color = wid,
        word = word,
    )
}

/** The word's own offsets, scale, rotation and opacity, clamped to usable ranges. */
fun pieceOwn(word: CleanWord): PieceOwn {
    val o = wordOwn(word)
    // Non-finite values fall back to defaults; scale is then clamped to 0.1..5 and opacity to
    // 0..1, while offsets and rotation stay unclamped.
    fun fin(n: Double, d: Double) = if (n.isFinite()) n else d
    return PieceOwn(
        ownGradient = o.ownGradient,
        hidden = o.hidden,
        dx = fin(o.dx, 0.0),
        dy = fin(o.dy, 0.0),
        scale = min(5.0, max(0.1, fin(o.scale, 1.0))),
        rotate = fin(o.rotate, 0.0),
        opacity = min(1.0, max(0.0, fin(o.opacity, 1.0))),
    )
}

/**
 * Sum of item widths plus one gap between each neighbouring pair; widths 40 and 60 with gap 10
 * give 110, and an empty row gives 0.
 */
fun rowWidth(r: Row): Double {
    var w = 0.0
    for (it in r.items) w += it.w
    return w + max(0, r.items.size - 1) * r.gap
}

/** Ascent above the baseline: the tallest cap height in the row. */
fun rowAbove(r: Row): Double {
    // Cap height times px of the tallest item; an empty row gives 0.
    return max(r.items.maxOfOrNull { capOf(it.face, it.text) * it.px } ?: 0.0, 0.0)
}

/** Row descent below the baseline: the deepest drop. */
fun rowBelow(r: Row): Double {
    // Big and mid words outside Indic script reserve only 2% of px below the baseline; small words
    // and Indic text reserve 80% of the face descent.
    return max(
        r.items.maxOfOrNull { if (it.tier != "small" && !isIndic(it.text)) it.px * 0.02 else descOf(it.face, it.text) * it.px * 0.8 }
            ?: 0.0,
        0.0,
    )
}

/** Greedy wrap, then narrow the width as far as it goes without adding rows. */
fun wrap(items: List<Item>, width: Double, gapEm: Double): List<Row> {
    // Fills a line until the next item, with its gap, would pass w; a line's first item always
    // goes in even when wider than w, so no row is empty.
    fun greedy(w: Double): List<Row> {
        val rows = ArrayList<Row>()
        var line = ArrayList<Item>()
        var x = 0.0
        for (it in items) {
            val gap = if (line.isEmpty()) 0.0 else it.px * gapEm
            if (line.isNotEmpty() && x + gap + it.w > w) {
                // The row gap comes from the first item's px.
                rows.add(Row(line, line[0].px * gapEm, 0.0))
                line = ArrayList()
                x = 0.0
            }
            x += (if (line.isEmpty()) 0.0 else it.px * gapEm) + it.w
            line.add(it)
        }
        if (line.isNotEmpty()) rows.add(Row(line, line[0].px * gapEm, 0.0))
        return rows
    }
    val first = greedy(width)
    // With zero or one row there is nothing to balance.
    if (first.size < 2) return first
    // Binary search for the narrowest width that keeps the same row count: widths giving more rows
    // raise lo, others lower hi. For width 600 with 2 rows, mid 300 gives lo = 300 if it makes 3
    // rows, else hi = 300. Twelve halvings leave hi within width / 4096 of that narrowest width,
    // which evens out line lengths.
    var lo = 0.0
    var hi = width
    repeat(12) {
        val mid = (lo + hi) / 2
        if (greedy(mid).size > first.size) lo = mid else hi = mid
    }
    return greedy(hi)
}

/** Runs of small words; each big word is a segment of its own. */
private fun segments(words: List<CleanWord>, big: Set<String>): List<Segment> {
    // Consecutive small words share one segment and each big word starts its own; small, small,
    // BIG, small gives [small, small], [BIG], [small].
    val segs = ArrayList<Segment>()
    for (w in words) {
        val isBig = big.contains(w.id)
        val last = segs.lastOrNull()
        if (last != null && last.big == isBig && !isBig) last.words.add(w)
        else segs.add(Segment(isBig, mutableListOf(w)))
    }
    return segs
}

/**
 * Stack rows down from `top`, or up from `bottom` (the box bottom when
 * neither is given), and turn each item into a placed piece.
 */
fun placeRows(
    rows: List<Row>,
    box: WorkBox,
    align: String,
    side: String,
    top: Double? = null,
    bottom: Double? = null,
    gaps: (Row, Row) -> Double,
    kind: String,
    style: LarkStyle,
    at: (CleanWord) -> TimingResult,
): List<Piece> {
    // Each entry is a row's baseline y. Downward, the previous row's descent plus the gap and then
    // this row's ascent are added. Upward, row 0 sits lowest and each later row goes above it.
    val topYs = DoubleArray(rows.size)
    if (top != null) {
        var yy: Double = top
        rows.forEachIndexed { i, r ->
            if (i > 0) yy += rowBelow(rows[i - 1]) + gaps(rows[i - 1], r)
            yy += rowAbove(r)
            topYs[i] = yy
        }
    } else {
        var yy = bottom ?: box.y1
        rows.forEachIndexed { i, r ->
            if (i > 0) yy -= rowAbove(rows[i - 1]) + gaps(rows[i - 1], r)
            yy -= rowBelow(r)
            topYs[i] = yy
        }
    }
    val pieces = ArrayList<Piece>()
    rows.forEachIndexed { i, r ->
        val rw = rowWidth(r)
        // Centred rows centre on box.cx and are then shifted by the indent; left rows start at x0
        // plus the indent; right rows end at x1 minus the indent.
        val baseX =
            if (align == "center") box.cx - rw / 2.0 + (r.indent)
            else if (side == "left") box.x0 + (r.indent)
            else box.x1 - (r.indent) - rw
        val yTop = topYs[i]
        val cx = baseX + rw / 2.0
        // Rows are named after their first word, or "r" plus the index when empty.
        val rowId = r.items.firstOrNull()?.word?.id ?: ("r$i")
        // A bend counts only when it is non-null, non-zero and not NaN.
        val bent = r.bend != null && r.bend != 0.0 && !r.bend.isNaN()
        var x = baseX
        r.items.forEachIndexed { ii, it ->
            val timing = at(it.word)
            // Missing per-item drops count as 0.
            val drop = r.drops?.getOrNull(ii) ?: 0.0
            val dy = yTop + drop
            // chest entrances apply to every plan but the crown
            val chestIn = style.chestIn
            // Crown pieces never get an entrance. In pillar and rise, small words use the centred
            // entrance and big or mid words the bowed one; in other plans, small words use the
            // line entrance and the rest get none.
            val entrance =
                if (kind == "crown" || chestIn == null) null
                else {
                    val spoke = kind == "pillar" || kind == "rise"
                    if (it.tier == "small") (if (spoke) chestIn.centred else chestIn.line)
                    else if (spoke) chestIn.bowed else null
                }
            // The anchor is start or end by side for non-centred, unbent rows, and middle
            // otherwise.
            val piece = Piece(
                it.word.id,
                it.text,
                it.tier,
                it.face,
                it.px,
                it.color,
                x,
                dy,
                it.w,
                r.tilt ?: 0.0,
                null,
                "front",
                timing.at,
                timing.len,
                if (it.tier == "big") (style.finish[kind] ?: "flat") else "flat",
                if (it.tier == "big") style.arrive.big else if (it.tier == "mid") style.arrive.mid else style.arrive.small,
                side,
                if (align != "center" && !bent) (if (side == "left") "start" else "end") else "middle",
                rowId,
                drop,
                r.gap,
                it.word.start,
                it.word.end,
                it.word.style,
                pieceOwn(it.word),
                entrance,
            )
            // A single bent word keeps its flat place and gets a Bend centred on it, with the arc
            // centre r0 below the baseline; a negative r0 puts the centre above, so the arc curves
            // the other way.
            if (bent) {
                if (!isIndic(it.text)) {
                    val r0 = r.bend!!
                    val cxA = wordMid(x, it)
                    val dxA = cxA - cx
                    if (r.items.size == 1) piece.bend = Bend(cxA, yTop + r0, r0)
                    else {
                        // The horizontal offset is turned into an arc angle. For r0 = 200 and a
                        // word middle 50 px right of the row centre, th = 0.25 rad, x = cx + 49.5
                        // - w / 2, y moves down by about 6.2 px, and the word turns about 14.3
                        // degrees.
                        val th = dxA / r0
                        // multi-word rows: each word sits on the arc around the row centre
                        piece.x = cx + r0 * sin(th) - it.w / 2
                        piece.y = yTop + r0 - r0 * cos(th) + drop
                        piece.rot = (r.tilt ?: 0.0) + th * 180.0 / PI
                    }
                } else if (isIndic(it.text)) {
                    val dxA = wordMid(x, it) - cx
                    piece.rot = (dxA / r.bend!!) * 180.0 / PI
                }
            }
            pieces.add(piece)
            // The next word starts from the flat position, not the arc position.
            x += it.w + r.gap
        }
    }
    return pieces
}

private fun wordMid(x: Double, it: Item) = x + it.w / 2.0

/** Bounds of the pieces — rotation-aware, and spanning arcs. */
fun boundsOf(pieces: List<Piece>, tight: Boolean = false): Rect {
    var x0 = Double.POSITIVE_INFINITY
    var y0 = Double.POSITIVE_INFINITY
    var x1 = Double.NEGATIVE_INFINITY
    var y1 = Double.NEGATIVE_INFINITY
    for (p in pieces) {
        val cap = capOf(p.face, p.text) * p.px
        // In tight mode, text without hanging characters reserves 2% of px below the baseline;
        // otherwise it reserves the face descent.
        val below = if (tight && !HANGS.containsMatchIn(p.text)) p.px * 0.02 else (descOf(p.face, p.text) * p.px)
        val bend = p.bend
        if (bend != null) {
            // wHalf is the half width as an angle on the arc. The tight half width is the chord
            // r·sin(angle), with the angle capped at 90 degrees. Cap height leaning outward adds
            // sin(wHalf)·cap on each side. The bulge is the sagitta: for w = 200 and r = 400,
            // wHalf = 0.25 and the bulge is about 12.4.
            val half = p.w / 2.0
            val wHalf = half / abs(bend.r)
            val wPlan = if (tight) abs(bend.r) * sin(min(wHalf, PI / 2)) else half
            val bulge = abs(bend.r) * (1 - cos(min(wHalf, PI / 2)))
            // Baseline height of the word's middle, at the top of a positive arc.
            val bot = bend.cy - bend.r
            x0 = min(x0, bend.cx - wPlan - sin(wHalf) * cap)
            x1 = max(x1, bend.cx + wPlan + sin(wHalf) * cap)
            // With a positive radius the ends droop below the middle; with a negative radius they
            // rise above it.
            y0 = min(y0, bot - cap - if (bend.r < 0) bulge else 0.0)
            y1 = max(y1, bot + below + if (bend.r > 0) bulge else 0.0)
        } else {
            // Rotation tilts the ends up and down by half the width times sin(rot); w = 100 at 30
            // degrees adds 25 above and below, and the x extent is not widened.
            val half = (p.w / 2.0) * sin(abs(p.rot) * PI / 180.0)
            x0 = min(x0, p.x)
            x1 = max(x1, p.x + p.w)
            y0 = min(y0, p.y - cap - half)
            y1 = max(y1, p.y + below + half)
        }
    }
    return Rect(x0, y0, x1, y1)
}

/**
 * A row counts as big if any item is not small, so mid rows count. The factor for the (upper,
 * lower) pair is scaled by u * s; in ledger, a small row above a big one gets 0.026 * u * s.
 */
private fun columnGaps(u: Double, s: Double, smallSmall: Double, smallBig: Double, bigSmall: Double, bigBig: Double): (Row, Row) -> Double =
    { a, b ->
        val aBig = a.items.any { it.tier != "small" }
        val bBig = b.items.any { it.tier != "small" }
        (if (aBig) (if (bBig) bigBig else bigSmall) else (if (bBig) smallBig else smallSmall)) * u * s
    }

/** Fit a big row to a band, shrinking if it would overflow. */
private fun bigItem(a: PlanArgs, kind: String, w: CleanWord, px: Double, fit: Double, maxPx: Double): Item {
    val it = item(a.ctx, kind, w, "big", px)
    // A word wider than fit is scaled by fit / width; px 100, width 500 and fit 400 give 80. The
    // result is capped at maxPx, and the word is measured again only when the size changed.
    val f = if (it.w > fit) fit * px / it.w else px
    val sized = min(maxPx, if (f != px) f else px)
    return if (sized == px) it else item(a.ctx, kind, w, "big", sized)
}

private fun bowOf(a: PlanArgs, kind: String): Double? {
    // The style's per-kind bow is a radius in units of u * s; a missing, zero or NaN bow means a
    // flat row.
    val v = a.ctx.style.bow?.get(kind) ?: return null
    if (v == 0.0 || v.isNaN()) return null
    return v * a.ctx.st.u * a.s
}

/** Ledger: rows stacked down one side of the box. */
internal fun ledger(a: PlanArgs): List<Piece> {
    val ctx = a.ctx
    val box = a.box
    val s = a.s
    val u = ctx.st.u
    // small and big turn a fraction of u into px with the plan scale and the style's tier scale.
    fun small(f: Double) = f * u * s * ctx.style.smallScale
    fun big(f: Double) = f * u * s * ctx.style.bigScale
    val rows = ArrayList<Row>()
    var afterBig = false
    var step = 0
    for (seg in segments(a.beat.words, a.big)) {
        if (seg.big) {
            // Each big word gets a row fitted to the full box width, with no size cap and with the
            // ledger bow.
            seg.words.forEach { w ->
                rows.add(Row(listOf(bigItem(a, "ledger", w, big(LEDGER_BIG), box.x1 - box.x0, Double.POSITIVE_INFINITY)), 0.0, 0.0, bend = bowOf(a, "ledger")))
            }
            afterBig = true
            continue
        }
        val items = seg.words.map { item(ctx, "ledger", it, "small", small(LEDGER_SMALL)) }
        // before the first big word the small run wraps; after it, each word takes
        // its own row and every fourth one is stepped in
        if (!afterBig) {
            // Before any big word, small runs wrap to LEDGER_WRAP with a 0.28 em gap.
            wrap(items, LEDGER_WRAP * u * s, 0.28).forEach { rows.add(it) }
        } else {
            items.forEach {
                // The step counter runs across every small word after the first big word, so the
                // 4th, 8th, 12th and later rows get the extra indent.
                rows.add(Row(listOf(it), 0.0, if (step % 4 == 3) LEDGER_STEP * u * s else 0.0))
                step++
            }
        }
    }
    // Rows stack down from the box top.
    return placeRows(rows, box, "start", a.side, top = box.y0, bottom = null, gaps = columnGaps(u, s, 0.019, 0.026, 0.039, 0.012), kind = "ledger", style = ctx.style, at = timing)
}

/** Flush: one word per row down one side; small words indented. */
internal fun flush(a: PlanArgs): List<Piece> {
    val ctx = a.ctx
    val box = a.box
    val s = a.s
    val u = ctx.st.u
    fun small(f: Double) = f * u * s * ctx.style.smallScale
    fun big(f: Double) = f * u * s * ctx.style.bigScale
    // Fit width for big words: the smaller of FLUSH_FIT times u, s and bigScale, and the box
    // width.
    val maxPx = min(u * FLUSH_FIT * s * ctx.style.bigScale, box.x1 - box.x0)
    val rows = ArrayList<Row>()
    for (seg in segments(a.beat.words, a.big)) {
        if (seg.big) {
            seg.words.forEach { w -> rows.add(Row(listOf(bigItem(a, "flush", w, big(FLUSH_MAX), maxPx, big(FLUSH_MAX))), 0.0, 0.0)) }
        } else {
            // Every small word takes its own row, indented by FLUSH_INDENT.
            seg.words.forEach { w ->
                rows.add(Row(listOf(item(ctx, "flush", w, "small", small(FLUSH_SMALL))), 0.0, u * FLUSH_INDENT * s))
            }
        }
    }
    val laid = placeRows(rows, box, "start", a.side, top = box.y0, bottom = null, gaps = columnGaps(u, s, 0.012, 0.03, 0.03, 0.01), kind = "flush", style = ctx.style, at = timing)
    // Runs only when flushSmallFar is exactly true.
    if (ctx.style.flushSmallFar != true) return laid
    // the small words line up against the far edge of the big ones
    val bigs = laid.filter { it.tier != "small" }
    if (bigs.isEmpty()) return laid
    // On the left side, the far edge is the rightmost right edge of the big pieces; on the right
    // side, it is the leftmost left edge. Small pieces then end at it or start from it.
    val far = if (a.side == "left") bigs.maxOf { it.x + it.w } else bigs.minOf { it.x }
    return laid.map { p ->
        if (p.tier != "small") p
        else p.copy(
            x = if (a.side == "left") far - p.w else far,
            anchor = if (a.side == "left") "end" else "start",
        )
    }
}

/** Cascade: one word per row, small words stepped in and out. */
internal fun cascade(a: PlanArgs): List<Piece> {
    val ctx = a.ctx
    val box = a.box
    val s = a.s
    val u = ctx.st.u
    fun small(f: Double) = f * u * s * ctx.style.smallScale
    fun big(f: Double) = f * u * s * ctx.style.bigScale
    val rows = ArrayList<Row>()
    // The step pattern follows each word's index among all words, so big words advance it too,
    // though big rows ignore it.
    a.beat.words.forEachIndexed { i, w ->
        val step = CASCADE_STEPS[i % 6] * CASCADE_STEP * u * s
        if (a.big.contains(w.id)) {
            rows.add(Row(listOf(bigItem(a, "cascade", w, big(CASCADE_BIG), box.x1 - box.x0, Double.POSITIVE_INFINITY)), 0.0, 0.0, bend = bowOf(a, "cascade")))
        } else {
            // Small indent: the pattern step plus a fixed 0.04 * u * s.
            rows.add(Row(listOf(item(ctx, "cascade", w, "small", small(CASCADE_SMALL))), 0.0, step + u * 0.04 * s))
        }
    }
    return placeRows(rows, box, "start", a.side, top = box.y0, bottom = null, gaps = columnGaps(u, s, 0.004, 0.02, 0.02, 0.01), kind = "cascade", style = ctx.style, at = timing)
}

/** Pillar: centred rows; the mid word gets a row of its own. */
internal fun pillar(a: PlanArgs): List<Piece> {
    val ctx = a.ctx
    val box = a.box
    val s = a.s
    val u = ctx.st.u
    fun small(f: Double) = f * u * s * ctx.style.smallScale
    fun big(f: Double) = f * u * s * ctx.style.bigScale
    // Fit width for big and mid words: 0.86 * u or the box width, whichever is smaller.
    val maxPx = min(0.86 * u, box.x1 - box.x0)
    val rows = ArrayList<Row>()
    for (seg in segments(a.beat.words, a.big)) {
        if (seg.big) {
            seg.words.forEach { w -> rows.add(Row(listOf(bigItem(a, "pillar", w, big(PILLAR_BIG), maxPx, Double.POSITIVE_INFINITY)), 0.0, 0.0)) }
            continue
        }
        var block = ArrayList<Item>()
        // This local helper wraps the pending small words into rows and empties the block; inside
        // pillar, calls to flush() reach it, not the flush plan.
        fun flush() {
            if (block.isNotEmpty()) {
                wrap(block, PILLAR_WRAP * u * s, 0.28).forEach { rows.add(it) }
                block = ArrayList()
            }
        }
        seg.words.forEach { w ->
            if (w.id == a.mid) {
                // Small words before the mid word are wrapped first so word order holds; the mid
                // word then gets its own row.
                flush()
                var mi = item(ctx, "pillar", w, "mid", big(PILLAR_MID))
                // A mid word wider than maxPx is shrunk by maxPx / width so it fits.
                if (mi.w > maxPx) mi = item(ctx, "pillar", w, "mid", mi.px * maxPx / mi.w)
                rows.add(Row(listOf(mi), 0.0, 0.0))
            } else {
                block.add(item(ctx, "pillar", w, "small", small(PILLAR_SMALL)))
            }
        }
        // Wraps whatever small words remain after the last mid word.
        flush()
    }
    return placeRows(rows, box, "center", a.side, top = box.y0, bottom = null, gaps = columnGaps(u, s, 0.016, 0.021, 0.018, 0.004), kind = "pillar", style = ctx.style, at = timing)
}

/** Zigzag: small words in pairs, the second one dropped a little. */
internal fun zigzag(a: PlanArgs): List<Piece> {
    val ctx = a.ctx
    val box = a.box
    val s = a.s
    val u = ctx.st.u
    fun small(f: Double) = f * u * s * ctx.style.smallScale
    fun big(f: Double) = f * u * s * ctx.style.bigScale
    val rows = ArrayList<Row>()
    for (seg in segments(a.beat.words, a.big)) {
        if (seg.big) {
            // Big rows are indented by 0.3 of the small indent and may bow.
            seg.words.forEach { w ->
                rows.add(Row(listOf(bigItem(a, "zigzag", w, big(ZIG_BIG), box.x1 - box.x0, Double.POSITIVE_INFINITY)), 0.0, u * ZIG_INDENT * s * 0.3, bend = bowOf(a, "zigzag")))
            }
        } else {
            val items = seg.words.map { item(ctx, "zigzag", it, "small", small(ZIG_SMALL)) }
            var i = 0
            while (i < items.size) {
                // Pairs of small words; an odd count leaves a last row with one word, which only
                // uses the first drop.
                val pair = items.subList(i, min(items.size, i + 2)).toList()
                val drops = listOf(0.0, ZIG_DROP * u * s)
                // The second word of a pair sits ZIG_DROP lower, and the gap is 0.6 of the first
                // word's px.
                rows.add(Row(pair, pair[0].px * 0.6, u * ZIG_INDENT * s, drops))
                i += 2
            }
        }
    }
    return placeRows(rows, box, "start", a.side, top = box.y0, bottom = null, gaps = columnGaps(u, s, 0.03, 0.033, 0.02, 0.01), kind = "zigzag", style = ctx.style, at = timing)
}

/** Rise: centred rows stacked up from the foot of the box, each bent on an arc. */
internal fun rise(a: PlanArgs): List<Piece> {
    val ctx = a.ctx
    val box = a.box
    val s = a.s
    val u = ctx.st.u
    fun small(f: Double) = f * u * s * ctx.style.smallScale
    fun big(f: Double) = f * u * s * ctx.style.bigScale
    val rows = ArrayList<Row>()
    for (seg in segments(a.beat.words, a.big)) {
        if (seg.big) {
            // Big words fit a width of bigScale * RISE_BIG_FIT * u * s, are capped at
            // big(RISE_BIG_MAX), and bend on RISE_BIG_BEND.
            seg.words.forEach { w ->
                rows.add(Row(listOf(bigItem(a, "rise", w, big(RISE_BIG_MAX), ctx.style.bigScale * (RISE_BIG_FIT * u * s), big(RISE_BIG_MAX))), 0.0, 0.0, bend = RISE_BIG_BEND * u * s))
            }
        } else {
            val items = seg.words.map { item(ctx, "rise", it, "small", small(RISE_SMALL)) }
            // Small lines are wrapped and each one is bent on the wider line radius.
            wrap(items, RISE_WRAP * u * s, 0.28).forEach { ln -> rows.add(ln.copy(bend = RISE_LINE_BEND * u * s)) }
        }
    }
    // Rows stack upward from 0.04 * u * s above the box foot, so the first row is the lowest.
    return placeRows(rows, box, "center", a.side, top = null, bottom = box.y1 - 0.04 * u * s, gaps = columnGaps(u, s, 0.03, 0.035, 0.02, 0.01), kind = "rise", style = ctx.style, at = timing)
}

/** Fraction of the piece's glyph samples that fall on the stage mask. */
fun hiddenFraction(st: Stage, p: Piece): Double {
    // Without a mask grid nothing counts as hidden.
    val grid = st.grid ?: return 0.0
    var hidden = 0
    var total = 0
    val bend = p.bend
    if (bend == null) {
        val cap = capOf(p.face, p.text) * p.px
        // Flat words are sampled on 16 columns across the width and 4 heights from 10% to 90% of
        // the cap height above the baseline; a sample counts as hidden when the mask alpha is
        // above 0.5.
        for (i in 0 until 16) {
            for (k in 0 until 4) {
                total++
                val gx = p.x + (i + 0.5) / 16.0 * p.w
                val gy = p.y - (0.1 + (k / 3.0) * 0.8) * cap
                if (alphaAt(grid, gx, gy, st.w, st.h) > 0.5) hidden++
            }
        }
    } else {
        // Sample a small grid on each letter at its pose on the arc.
        val letters = letterAdvances(p.text, p.face, p.px)
        // Each letter centre is an offset from the word middle, turned into an arc angle th. Its
        // baseline point on the arc is (cx + r sin th, cy - r cos th). A 3 by 4 grid spanning 70%
        // of the letter's advance is rotated by th around that point, and spaces are skipped.
        val total0 = letters.fold(0.0) { s, a -> s + a.w }
        var cum = 0.0
        val cap = capOf(p.face, p.text) * p.px
        for (a in letters) {
            val lcx = cum + a.w / 2.0 - total0 / 2.0
            cum += a.w
            if (a.ch == " ") continue
            val th = lcx / bend.r
            val bx = bend.cx + bend.r * sin(th)
            val by = bend.cy - bend.r * cos(th)
            for (i in 0 until 3) {
                for (k in 0 until 4) {
                    val lx = (i / 2.0 - 0.5) * 0.7 * a.w
                    val ly = -(0.1 + (k / 3.0) * 0.8) * cap
                    val ax = bx + cos(th) * lx - sin(th) * ly
                    val ay = by + sin(th) * lx + cos(th) * ly
                    total++
                    if (alphaAt(grid, ax, ay, st.w, st.h) > 0.5) hidden++
                }
            }
        }
        // Text with no letters, or only spaces, has no samples; returning 0 avoids dividing by
        // zero. The flat branch always takes 64 samples.
        if (total <= 0) return 0.0
    }
    return hidden.toDouble() / total
}

/** Crown: the single big word arcs over the head; the words before and after it are set around it. */
private fun crown(a: PlanArgs): List<Piece>? {
    val ctx = a.ctx
    val s = a.s
    val st = ctx.st
    val u = st.u
    // Returns null when the stage has no cutout, when there is not exactly one big word, when the
    // mask still covers too much, or when the arc leaves the stage; layBeat then uses flush.
    if (!st.cutout) return null
    val keptBig = a.beat.words.filter { a.big.contains(it.id) }
    if (keptBig.size != 1) return null
    val w = keptBig[0]
    val maxPx = CROWN_MAX * u * s
    // Starts at CROWN_MAX scaled by bigScale and shrinks to fit CROWN_FIT wide.
    val crownItem = bigItem(a, "crown", w, maxPx * ctx.style.bigScale, CROWN_FIT * u * s * ctx.style.bigScale, maxPx * ctx.style.bigScale)
    val indic = isIndic(crownItem.text)
    val capPx = capOf(crownItem.face, crownItem.text) * crownItem.px
    val bend = CROWN_BEND * u * s
    val cx = st.cx
    // The first try puts the baseline CROWN_START_CAPS cap heights below the head top.
    var crownY = st.headTop + CROWN_START_CAPS * capPx
    val smallPx = CROWN_SMALL * u * s * ctx.style.smallScale
    // The crown word splits the beat: words before it go above, words after it go below.
    val smallIdx = a.beat.words.indexOf(w)
    // Words BEFORE the crown sit above it.
    val beforeItems = a.beat.words.subList(0, smallIdx).map { item(ctx, "crown", it, "small", smallPx) }
    val beforeRows = wrap(beforeItems, u * 0.5 * s, 0.28)
    // Height kept for the words before the crown: 1.3 small line heights per row plus a 0.06 * u *
    // s gap, or 0 with no such words.
    val beforeH = if (beforeRows.isNotEmpty()) beforeRows.size * smallPx * 1.3 + 0.06 * u * s else 0.0
    // The highest baseline the crown may take: the safe top, plus that room, plus one cap height.
    val floorY = st.topSafe + beforeH + capPx
    // Drawn behind the figure, with the arc centre one radius below the baseline, so the word's
    // middle is its highest point.
    val piece = Piece(
        w.id,
        crownItem.text,
        "big",
        crownItem.face,
        crownItem.px,
        crownItem.color,
        cx - crownItem.w / 2.0,
        crownY,
        crownItem.w,
        0.0,
        Bend(cx, crownY + bend, bend),
        "behind",
        w.start,
        max(0.0, w.end - w.start),
        ctx.style.finish["crown"] ?: "flat",
        ctx.style.arrive.big,
        a.side,
        "middle",
        w.id,
        0.0,
        0.0,
        w.start,
        w.end,
        w.style,
        pieceOwn(w),
    )
    // Indic crowns are laid flat.
    if (indic) piece.bend = null
    // Move the crown up until the mask hides no more than allowed, but not above
    // the room kept for the words before it.
    for (i in 0 until 12) {
        val y = max(crownY, floorY)
        piece.y = y
        if (!indic) piece.bend = Bend(cx, y + bend, bend)
        if (hiddenFraction(st, piece) <= CROWN_MAX_HIDDEN) break
        if (y <= floorY) return null
        crownY = y - 0.15 * capPx
    }
    // Also catches the case where all 12 tries stayed masked.
    if (hiddenFraction(st, piece) > CROWN_MAX_HIDDEN) return null
    val b = boundsOf(listOf(piece))
    // The crown's bounds must stay at least half a margin inside the stage width.
    if (b.x0 < st.margin * 0.5 || b.x1 > st.w - st.margin * 0.5) return null
    val out = arrayListOf(piece)
    // Words AFTER the crown go under it, on arcs bent the other way.
    val afterItems = a.beat.words.subList(smallIdx + 1, a.beat.words.size).map { item(ctx, "crown", it, "small", smallPx * 1.2) }
    if (beforeRows.isNotEmpty()) {
        // Words before the crown are placed just above the crown's top, never above topSafe, in a
        // box whose left edge moves to the crown's left bound (at least the margin).
        val top = max(st.topSafe, b.y0 - beforeH)
        out.addAll(placeRows(beforeRows, a.box.copy(x0 = max(st.margin, b.x0)), "start", a.side, top = top, bottom = null, gaps = { _, _ -> u * 0.012 * s }, kind = "crown", style = ctx.style, at = timing))
    }
    if (afterItems.isNotEmpty()) {
        // Words after the crown, at 1.2 times the small size, wrap to 0.7 * u * s and bend with a
        // negative radius, curving opposite to the crown; they are centred on the crown in the
        // side box.
        val afterRows = wrap(afterItems, 0.7 * u * s, 0.28).map { it.copy(bend = -1.6 * u * s) }
        val under = workBox(st, a.side)
        out.addAll(placeRows(afterRows, under.copy(cx = cx), "center", a.side, top = under.y0, bottom = null, gaps = { _, _ -> u * 0.02 * s }, kind = "crown", style = ctx.style, at = timing))
    }
    return out
}

/**
 * Unknown kinds, crown included, fall back to ledger.
 */
private fun planOf(kind: String): (PlanArgs) -> List<Piece> = when (kind) {
    "ledger" -> ::ledger
    "flush" -> ::flush
    "pillar" -> ::pillar
    "zigzag" -> ::zigzag
    "rise" -> ::rise
    "cascade" -> ::cascade
    else -> ::ledger
}

/** The plan kind and side for a beat, taken from the style's cycle ("kind" or "kind:side"). */
fun planFor(style: LarkStyle, beatIndex: Int): PlanForResult {
    // An empty cycle counts as size 1 and gives ledger. The double modulo keeps negative indices
    // in range: size 3 and index -1 give 2.
    val size = if (style.cycle.isNotEmpty()) style.cycle.size else 1
    val entry = style.cycle.getOrNull((beatIndex % size + size) % size) ?: "ledger"
    val parts = entry.split(":")
    val kind = parts[0]
    // The side after the colon wins; otherwise the style's side is used.
    val side = parts.getOrNull(1) ?: style.side
    // Passes through the cycle: index 4 with size 3 is pass 1, so a flush entry switches side.
    val round = Math.floorDiv(beatIndex, size)
    // flush swaps sides on every other pass through the cycle
    val laidSide = if (kind == "flush" && round % 2 != 0) (if (side == "left") "right" else "left") else side
    return PlanForResult(kind, laidSide)
}

fun layBeat(ctx: LayoutCtx, beat: Beat, forced: SavedPlan? = null): LaidBeat {
    val st = ctx.st
    // A forced saved plan replaces the cycle.
    val plan = if (forced != null) PlanForResult(forced.kind, forced.side ?: ctx.style.side) else planFor(ctx.style, beat.index)
    // Big words are picked with the user-marked flag on unless userMarked is explicitly false.
    val bigIds = pickBig(beat.words, beat.userMarked != false)
    val big = bigIds.toHashSet()
    val mid = pickMid(beat.words, bigIds)
    var kind = plan.kind
    var box = workBox(st, plan.side)
    val boxCy = ctx.boxCy
    // boxCy is a fraction of the stage height. The box centre moves there but stays between
    // topSafe and bottomSafe by half the box height; with h = 1000, box height 300 and boxCy 0.1,
    // the target 100 is raised to topSafe + 150.
    if (boxCy != null && boxCy.isFinite()) {
        val half = (box.y1 - box.y0) / 2.0
        val cy = min(st.bottomSafe - half, max(st.topSafe + half, boxCy * st.h))
        box = box.copy(y0 = cy - half, y1 = cy + half)
    }
    val side = box.side
    // Room layouts are tried only in a chest box with no set boxCy and room above; a chest room,
    // or a null or empty result, falls through to the normal plans.
    if (box.mode == "chest" && ctx.boxCy == null && hasRoomAbove(st)) {
        val room = if (forced != null) roomOfPlan(forced.kind) else roomFor(ctx.style, beat.index)
        if (room != "chest") {
            val roomPieces = layRoom(room, RoomArgs(ctx, beat, bigIds, side, box, ctx.sizeScale))
            if (!roomPieces.isNullOrEmpty()) return LaidBeat(plan.kind, side, roomPieces, room)
        }
    }
    // A side box lays out with its own unit from sideUnit.
    val laidCtx = if (box.mode == "side") ctx.copy(st = st.copy(u = sideUnit(st, box))) else ctx
    val args = { scale: Double -> PlanArgs(laidCtx, beat, box, big, mid, side, scale * ctx.sizeScale) }
    // The crown is tried only in a chest box with no set boxCy; when it cannot be used, the beat
    // is laid as flush.
    if (kind == "crown" && box.mode == "chest" && ctx.boxCy == null) {
        val crowned = crown(args(1.0))
        if (crowned != null) return LaidBeat(kind, side, crowned)
    }
    if (kind == "crown") kind = "flush"
    // On a stage wider than 1.3 times its height, pillar in a side box is laid as ledger.
    val laidKind = if (kind == "pillar" && box.mode == "side" && st.w > st.h * 1.3) "ledger" else kind
    return LaidBeat(laidKind, side, layPlanIn(laidCtx, beat, laidKind, box, big, mid, side, ctx.sizeScale))
}

/**
 * Lay the plan at its natural size, shrinking it (at most four times) while it
 * overflows the box, then move it toward `centre` of the box height, keeping it
 * inside the box.
 */
fun layPlanIn(
    ctx: LayoutCtx,
    beat: Beat,
    kind: String,
    box: WorkBox,
    big: Set<String>,
    mid: String?,
    side: String,
    size: Double,
    centre: Double = CHEST_CENTRE,
): List<Piece> {
    val st = ctx.st
    val args = { scale: Double -> PlanArgs(ctx, beat, box, big, mid, side, scale * size) }
    val plan = planOf(kind)
    // The plan is laid again at each new scale, not scaled, so wrapping and fitting are
    // recomputed.
    var pieces = plan(args(1.0))
    var scale = 1.0
    for (i in 0 until 4) {
        val b = boundsOf(pieces)
        val h = b.y1 - b.y0
        val availH = box.y1 - box.y0
        val availW = box.x1 - box.x0 + st.margin
        // Fit is the smaller of available height over block height and available width (box width
        // plus margin) over block width, capped at 1. A 500-high block in a 400-high box gives
        // 0.8, and the scale becomes 0.8 * 0.98 = 0.784.
        val fit = min(availH / max(1.0, h), min(availW / max(1.0, b.x1 - b.x0), 1.0))
        if (fit >= 0.995) break
        scale *= fit * 0.98
        pieces = plan(args(scale))
    }
    val b = boundsOf(pieces)
    // Moves the block's middle to the centre fraction of the box height; the clamps keep its
    // bottom at or above y1 and then its top at or below y0, so the top wins for blocks taller
    // than the box. Box 100..500 with centre 0.45 targets 280, and a block at 200..300 moves down
    // 30.
    val dy = max(min(box.y0 + (box.y1 - box.y0) * centre - (b.y0 + b.y1) / 2.0, box.y1 - b.y1), box.y0 - b.y0)
    // Shifts under half a pixel are skipped.
    if (abs(dy) > 0.5) pieces = pieces.map { shiftPiece(it, 0.0, dy) }
    return pieces
}

/**
 * The arc centre moves with the piece, so bent words stay on their arc.
 */
fun shiftPiece(p: Piece, dx: Double, dy: Double): Piece {
    val bend = p.bend
    return p.copy(
        x = p.x + dx,
        y = p.y + dy,
        bend = bend?.copy(cx = bend.cx + dx, cy = bend.cy + dy),
    )
}

fun beatSeed(beat: Beat): Long {
    // The same word ids in the same order always give the same seed.
    return hash32(beat.words.joinToString("|") { it.id })
}
