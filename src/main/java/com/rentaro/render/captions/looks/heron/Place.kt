package com.rentaro.render.captions.looks.heron

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.FrameInfo
import com.rentaro.render.captions.looks.contract.MaskGrid
import com.rentaro.render.captions.looks.contract.NBox
import com.rentaro.render.captions.looks.kit.MeasureFace
import com.rentaro.render.captions.looks.kit.PersonFrame
import com.rentaro.render.captions.looks.kit.measureText
import com.rentaro.render.captions.looks.kit.scriptOf
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Heron's geometry + placement. All frame-relative, proportional.
 */

const val FRONT_BIG_DROP_LESS_CAP = 0.13
const val FRONT_PRE_BASE = 0.583
const val FRONT_SHIFT_16X9 = -0.048
const val GRID_HAIR_TOP = 0.1125
const val LEFT_MARGIN = 0.07
const val LETTERBOX_FREE = 0.2
const val LETTERBOX_PRE_BELOW = 0.077
const val LINE_MAX_W = 0.9
const val NO_PRE_DROP = 1.38
const val NO_PRE_OFF = -0.115
const val POST_GAP = 0.08
private const val ROOMY_SHIFT = 0.175
private const val ROOMY_SMALL = 0.037
const val SHIFT_FLOOR = 0.92
private const val TINY_SMALL = 0.03
const val TOP_BIG_DROP = 0.72
const val TOP_SMALL_BASE = 0.0625
private const val TOP_SMALL_ROOMY_DY = -0.0078

/** The default H-01 geometry. */
val H01_GRID = HeronGrid(
    topSmallBase = TOP_SMALL_BASE,
    topBigDrop = TOP_BIG_DROP,
    frontPreBase = FRONT_PRE_BASE,
    frontBigDropLessCap = FRONT_BIG_DROP_LESS_CAP,
    postGap = POST_GAP,
    shift16x9 = FRONT_SHIFT_16X9,
    noPreDrop = NO_PRE_DROP,
    noPreOff = NO_PRE_OFF,
)

private val FIRST_LOWER = Regex("^\\p{Ll}")
private val ASCII_DIGIT = Regex("\\d")

/** Frame-fraction y of the head's hairline. Walk the person rows for the first
 *  one whose span holds the face centre; when the rows line up with the mask
 *  grid, refine by that column's cell coverage for a subpixel hairline.
 *  Falls back to the head box top. */
fun hairTop(p: PersonFrame?): Double? {
    if (p == null || !p.present) return null
    val cx = p.face.x + p.face.w / 2.0
    val grid = p.grid
    if (p.rows.isNotEmpty() && grid != null) {
        // Half of one row's share of the frame height. r.y - rowH is taken as the top of that row.
        val rowH = 0.5 / p.rows.size
        for (r in p.rows) {
            if (!(r.right > r.left && r.left <= cx && cx <= r.right)) continue
            val rows = grid.rows
            // Rows that don't match the mask grid can't be refined by cell, so the unrefined row
            // top is returned.
            if (p.rows.size != rows) return r.y - rowH
            // The clamp keeps cx = 1.0 in the last column.
            val col = max(0, min(grid.cols - 1, floor(cx * grid.cols).toInt()))
            val row = max(0, min(rows - 1, jsRound((r.y - rowH) * rows).toInt()))
            val a0 = hairTopCov(rows, grid, col, row)
            if (a0 <= 0) return r.y - rowH
            // Cell coverage is read as filled from the bottom, so the empty share moves the
            // hairline down: rows=20 and a0=0.25 give +0.75/20 = +0.0375. The coverage of the cell
            // above then lifts it again.
            val y = r.y - rowH + (1 - a0) / rows
            val a1 = hairTopCov(rows, grid, col, row - 1)
            // Returns at the first row that holds the face centre, so later rows are never
            // examined.
            return y - a1 / rows
        }
    }
    return p.head.y
}

private fun hairTopCov(rows: Int, grid: MaskGrid, col: Int, row: Int): Double {
    if (row < 0 || row >= rows) return 0.0
    // Row-major cell index. Alpha is divided by the grid's full value and clamped to 0..1.
    return max(0.0, min(1.0, grid.alpha[row * grid.cols + col].toDouble() / grid.full))
}

/** How far (frame px) the hairline sits below the grid's hair line; 0 without a person. */
fun headShift(p: PersonFrame?, frame: FrameInfo): Double {
    val hair = hairTop(p) ?: return 0.0
    // Zero when the hairline is above the grid line. Example: hair 0.2125 at H=1920 gives (0.2125
    // - 0.1125) * 1920 = 192px.
    return max(0.0, hair - GRID_HAIR_TOP) * frame.height
}

/** Measure family by script. */
fun measureSrc(face: Face, text: String): String {
    val deva = face.measureDeva
    if (scriptOf(text) == "deva" && deva != null) return deva
    return face.measure
}

/** Width of a word set laid on one line in [face] at size [px]. */
fun lineWidth(texts: List<String>, face: Face, px: Double): Double {
    var w = 0.0
    texts.forEachIndexed { i, s ->
        w += measureText(if (i > 0) " $s" else s, MeasureFace(measureSrc(face, s), face.tracking), px)
    }
    return w * (face.measureScale ?: 1.0)
}

fun wordWidth(text: String, face: Face, px: Double): Double =
    measureText(text, MeasureFace(measureSrc(face, text), face.tracking), px) * (face.measureScale ?: 1.0)

/** Cased display text for a face; caps faces are always uppercased. */
fun shown(text: String, face: Face, casing: String? = null): String = when {
    // A caps face overrides any casing.
    face.caps || casing == "upper" -> text.uppercase(Locale.ROOT)
    casing == "lower" -> text.lowercase(Locale.ROOT)
    // Changes the text only when it starts with a lowercase letter.
    casing == "capitalize" -> FIRST_LOWER.find(text)
        ?.let { it.value.uppercase(Locale.ROOT) + text.substring(it.range.last + 1) }
        ?: text
    else -> text
}

/** The safe horizontal stage for a frame: the 9:16 inset, cropped further when
 *  the content is narrower, re-centred on the content. */
fun stageOf(frame: FrameInfo): StageOfResult {
    val W = frame.width
    val H = frame.height
    val v = frame.video ?: NBox(0.0, 0.0, 1.0, 1.0)
    // The stage is the 9:16 width, the video width, or the full frame, whichever is smallest. At
    // 1920x1080 the 9:16 width is 1080 * 9 / 16 / 1920 ≈ 0.316 of the frame.
    val stageW = min(1.0, min(H * 9.0 / 16.0 / W, v.w))
    val cx = v.x + v.w / 2.0
    // Centred on the video, then clamped to lie inside the frame.
    val stageX = min(1.0 - stageW, max(0.0, cx - stageW / 2.0))
    return StageOfResult(stageX * W, stageW * W)
}

/** top_big/front_big font size — ONE formula, used by measurement and rendering
 *  alike, so a caption measured at size S wraps to exactly S. Height-capped AND
 *  the word fit to the role's share of the stage width. */
fun bigSize(text: String, role: BigRole, frame: FrameInfo, scale: Double, stageW: Double = stageOf(frame).w): Double {
    // A zero or NaN width counts as 1, so the division can't blow up.
    val word = wordWidth(text, role.face, 1.0).let { if (it == 0.0 || it.isNaN()) 1.0 else it }
    // The word is measured at 1px, so dividing a px limit by it gives a font size. Example:
    // min(192, 864) / 4 = 48px before the max cap and scale.
    val cap = min(role.fitH * frame.height, role.maxW * stageW) / word
    // Never below 1px.
    return max(1.0, min(role.max * frame.height, cap) * scale)
}

/** pre/post font size for a word set (one line): role fraction, width-fit to
 *  [room] (90% of the stage width by default). */
fun smallSize(
    texts: List<String>,
    face: Face,
    sizeH: Double,
    frame: FrameInfo,
    scale: Double,
    room: Double = stageOf(frame).w * LINE_MAX_W,
): Double {
    val px = sizeH * frame.height * scale
    val w = lineWidth(texts, face, px)
    // Shrinks only when the line overflows [room]; w > 0 guards the division.
    return if (w > room && w > 0) px * (room / w) else px
}

/** The big face for one word — the role's alt face for words with figures, or
 *  (hash3) for words with figures and a hashed third of the rest. */
fun bigFace(role: BigRole, w: CleanWord): Face {
    val b = role.alt ?: return role.face
    val hasFigures = ASCII_DIGIT.containsMatchIn(w.text)
    val use = if (role.altFor == "figures") {
        hasFigures
    } else if (role.altFor == "hash3") {
        hasFigures || run {
            // 32-bit string hash, stepping by code point over the first UTF-16 unit of each
            val s = w.text.lowercase(Locale.ROOT)
            var h = 0L
            var i = 0
            while (i < s.length) {
                val cp = s.codePointAt(i)
                // The mask keeps h below 2^32, so h * 31 can't overflow a Long and h % 3 is never
                // negative.
                h = (h * 31L + s[i].code) and 0xffffffffL
                i += Character.charCount(cp)
            }
            h % 3L == 0L
        }
    } else {
        false
    }
    return if (use) b else role.face
}

// ─── H-01 layout ─────────────────────────────────────────────────────────────

private fun textAt(all: List<CleanWord>, c: PlaceCtx, i: Int, face: Face): String =
    shown(all[i].text, face, c.casing)

/** Does the text block (top..bottom shifted by [dy], spanning [width] at the
 *  alignment anchor) overlap [r] (frame-fraction box)? */
private fun hits(
    top: Double, H: Double, bottom: Double, W: Double,
    align: String, width: Double, r: NBox, dy: Double, cxDrop: Double,
): Boolean {
    val span = spanX(align, width, cxDrop)
    // Strict comparisons, so edges that only touch don't count as overlap.
    return top + dy < (r.y + r.h) * H && bottom + dy > r.y * H &&
        span[0] < (r.x + r.w) * W && span[1] > r.x * W
}

private fun isIndic(all: List<CleanWord>, j: Int): Boolean = scriptOf(all[j].text) != "latn"

/** Lays out one word set: the big word with its small words above it (top side)
 *  or split into pre/post lines around it (front side). */
fun placeSet(set: HSet, c: PlaceCtx): SetLayout {
    val frame = c.frame
    val style = c.style
    val G: HeronGrid = style.grid?.over(H01_GRID) ?: H01_GRID
    val W = frame.width
    val H = frame.height
    val v = frame.video ?: NBox(0.0, 0.0, 1.0, 1.0)
    // Letterboxed: enough free frame below the video to hold the text.
    val narrow = 1.0 - (v.y + v.h) > LETTERBOX_FREE
    val textAlign = if (style.align == "left") "start" else if (style.align == "right") "end" else "middle"
    val all = set.words

    // An out-of-range big index is clamped to the first or last word.
    val bi = max(0, min(all.size - 1, set.big))
    val smallIdx = all.indices.filter { it != bi }
    val stage = stageOf(frame)
    val dbx = c.box
    // With a box, its width capped at 90% of the frame; otherwise 90% of the stage.
    val maxW = if (dbx != null) minOf(LINE_MAX_W * W, dbx.width * W) else LINE_MAX_W * stage.w
    var cxDrop = if (c.style.align == "left") {
        if (dbx != null) (dbx.cx - dbx.width / 2.0) * W else stage.x0 + (G.left ?: LEFT_MARGIN) * stage.w
    } else if (c.style.align == "right") {
        if (dbx != null) (dbx.cx + dbx.width / 2.0) * W else stage.x0 + (G.right ?: (1.0 - LEFT_MARGIN)) * stage.w
    } else if (dbx != null) {
        dbx.cx * W
    } else {
        stage.x0 + stage.w / 2.0
    }
    val stageW = if (dbx != null) dbx.width * W else stage.w

    if (set.side == "top") {
        // The small group sits above the big word as one top block, pushed down
        // by the head shift when there is no box and no letterbox.
        val base = style.topBig
        val bigFace = bigFace(base, all[bi])
        val bigText = textAt(all, c, bi, bigFace)
        val bigPx = bigSize(bigText, base.copy(face = bigFace), frame, c.scale, stageW)
        val shotY = if (dbx == null && !narrow) min(1.0, headShift(c.person, frame) / (H * ROOMY_SHIFT)) else 0.0
        var smallSizeH = style.topSmall.size
        // Only tiny small sizes grow toward ROOMY_SMALL. Example: 0.025 with shotY 0.5 becomes
        // 0.031.
        if (smallSizeH < TINY_SMALL) smallSizeH += (ROOMY_SMALL - smallSizeH) * shotY
        val smallTexts = smallIdx.map { textAt(all, c, it, style.topSmall.face) }
        val smallPx = smallSize(smallTexts, style.topSmall.face, smallSizeH, frame, c.scale, maxW)
        val smallY0 = if (dbx != null) {
            // Puts the small baseline half the big drop above the box centre.
            dbx.cy * H - G.topBigDrop * bigPx / 2.0
        } else if (narrow) {
            // Kept at or below the grid base and just inside the video top.
            max(G.topSmallBase, v.y + 0.001) * H
        } else {
            G.topSmallBase * H + headShift(c.person, frame)
        }
        val lift = if (dbx == null && !narrow) min(1.0, headShift(c.person, frame) / (H * ROOMY_SHIFT)) else 0.0
        val bigY = smallY0 + G.topBigDrop * bigPx + (G.roomyTopDy ?: 0.0) * lift * H
        val smallFinalY = smallY0 + (G.roomyTopSmallDy ?: TOP_SMALL_ROOMY_DY) * lift * H
        val bbW = wordWidth(bigText, bigFace, bigPx)
        val lineStartY = if (textAlign == "middle") cxDrop - bbW / 2.0 else if (textAlign == "end") cxDrop - bbW else cxDrop
        val bigBoxRect = NBox(lineStartY / W, (bigY - bigFace.cap * bigPx) / H, bbW / W, bigFace.cap * bigPx / H)
        val sbTop = if (smallIdx.isNotEmpty()) smallFinalY - style.topSmall.face.cap * smallPx else bigY - bigFace.cap * bigPx
        return SetLayout(
            cxDrop,
            textAlign,
            cxDrop,
            if (smallIdx.isNotEmpty()) LineSpec(smallIdx, style.topSmall.face, smallPx, smallFinalY, style.topSmall.color) else null,
            null,
            null,
            SetLayoutBig(bi, bigFace, bigPx, bigY, bigText),
            bigBoxRect,
            NBox(max(0.0, lineStartY / W - 0.02), sbTop / H, min(1.0, bbW / W + 0.04), (bigY + bigFace.desc * 0.5 * bigPx - sbTop) / H),
            max(maxW, max(bbW * 1.04 + 4.0, lineWidth(smallTexts, style.topSmall.face, smallPx) * 1.04 + 4.0)),
        )
    }

    // Front placement: PRE words above the big word, POST words below it.
    val base = style.frontBig
    val bigFace = bigFace(base, all[bi])
    val bigText = textAt(all, c, bi, bigFace)
    val bigPx = bigSize(bigText, base.copy(face = bigFace), frame, c.scale, stageW)
    val pre = smallIdx.filter { it < bi }
    val post = smallIdx.filter { it > bi }

    val preF = style.pre.face
    val preTexts = pre.map { textAt(all, c, it, preF) }
    val preS = smallSize(preTexts, preF, style.pre.size, frame, c.scale, maxW)
    // POST size: absolute when given, else a ratio of the big word.
    val postF = style.post.face
    // postSize is a frame-height fraction; postRatio is relative to the big word's px.
    val postPx = style.postSize?.let { it * H * c.scale } ?: (style.postRatio * bigPx)
    val postTexts = post.map { textAt(all, c, it, postF) }
    // Scale 1.0 because postPx already includes c.scale, either directly or through bigPx.
    val postS = smallSize(postTexts, postF, postPx / H, frame, 1.0, maxW)
    // When letterboxed, the PRE baseline sits 7.7% of the height below the video. Otherwise it is
    // on the grid base, shifted for 16:9.
    val frontY = if (narrow) (v.y + v.h + LETTERBOX_PRE_BELOW) * H else (G.frontPreBase + (if (frame.aspect == "16:9") G.shift16x9 else 0.0)) * H
    val shift = if (!narrow && dbx == null) headShift(c.person, frame) else 0.0
    val bigY = if (pre.isNotEmpty()) {
        frontY + (bigFace.cap - G.frontBigDropLessCap) * bigPx
    } else {
        frontY + G.noPreOff * H + G.noPreDrop * bigPx
    }
    // Without uppercase, POST glyph tops sit at x-height rather than cap height.
    val postCap = if (postF.caps || c.casing == "upper") postF.cap else postF.xh
    val postY = bigY + G.postGap * bigPx + postCap * postS

    // y extent of all lines + width for the side nudge.
    var top = if (pre.isNotEmpty()) frontY - preF.cap * preS else bigY - bigFace.cap * bigPx
    var bottom = if (post.isNotEmpty()) postY + postF.desc * 0.6 * postS else bigY + bigFace.desc * 0.4 * bigPx
    val bwW = wordWidth(bigText, bigFace, bigPx)
    val maxLine = max(bwW, max(lineWidth(preTexts, preF, preS), lineWidth(postTexts, postF, postS)))

    // Vertical offset: centre the block on the grid's centre line when it has one.
    val centreY = G.centreY
    var dy = if (centreY != null && !narrow) {
        val lastY = if (post.isNotEmpty()) postY else bigY
        (centreY + (if (frame.aspect == "16:9") G.shift16x9 else 0.0)) * H - (top + lastY) / 2.0
    } else {
        0.0
    }
    if (shift > 0.0) {
        val roomy = min(1.0, shift / (H * ROOMY_SHIFT))
        val roomyDy = if (pre.isNotEmpty()) (G.roomyFrontDy ?: 0.0) else (G.roomyNoPreDy ?: G.roomyFrontDy ?: 0.0)
        // The head-shift push is never negative, and it stops once the block bottom reaches
        // SHIFT_FLOOR (92%) of the frame height.
        dy += max(0.0, min(shift + roomyDy * roomy * H, SHIFT_FLOOR * H - (bottom + dy)))
    }

    // Keep the text off the face: drop below it, move aside, or push down.
    val person = c.person
    // A caption box overrides every earlier offset: the block is centred on the box's cy.
    if (dbx != null) {
        dy = dbx.cy * H - (top + bottom) / 2.0
    } else if (person != null && person.present && onFace(person, top, H, bottom, W, textAlign, maxLine, dy, cxDrop)) {
        val below = (person.face.y + person.face.h + 0.02) * H - top
        val freeL = person.face.x * W
        val freeR = (1 - person.face.x - person.face.w) * W
        val clr = W * 0.04
        val sideX = if (freeR >= freeL) (person.face.x + person.face.w) * W + clr + maxLine / 2.0 else person.face.x * W - clr - maxLine / 2.0
        val room = max(freeL, freeR)
        // First choice is to drop below the face, if the bottom stays within 95% of the height.
        // Next is the wider side, when it fits the widest line plus a 4% clearance on each side.
        // Last is a push toward the bottom.
        if (bottom + below <= 0.95 * H) {
            dy = below
        } else if (room >= 2 * clr + maxLine) {
            cxDrop = if (textAlign == "middle") sideX else if (textAlign == "end") sideX + maxLine / 2.0 else sideX - maxLine / 2.0
        } else {
            // Takes the larger of the current offset and the one that puts the bottom at 97% of
            // the height.
            dy = max(dy, H * 0.97 - bottom)
        }
    }

    // Non-Latin text: keep its ink top (with a matra floor for Indic words)
    // below the face when it overlaps the face horizontally.
    if (dbx == null && person != null && all.any { scriptOf(it.text) != "latn" }) {
        val preTop = if (pre.isNotEmpty()) {
            // Indic words get a cap of at least 0.896 so their matras count toward the ink top.
            val preCap = if (pre.any { isIndic(all, it) }) max(0.896, preF.cap) else preF.cap
            frontY - preCap * preS
        } else {
            Double.POSITIVE_INFINITY
        }
        val bigCap = if (isIndic(all, bi)) max(0.896, bigFace.cap) else bigFace.cap
        val inkTop = min(preTop, bigY - bigCap * bigPx) + dy
        val clearY = (person.face.y + person.face.h + 0.015) * H
        val span = spanX(textAlign, maxLine, cxDrop)
        if (span[0] < (person.face.x + person.face.w) * W && span[1] > person.face.x * W && inkTop < clearY) {
            // Never pushes the block bottom past 97% of the frame height.
            dy += max(0.0, min(clearY - inkTop, H * 0.97 - (bottom + dy)))
        }
    }

    // The offset is applied to the extent here; the line baselines get it in the result.
    top += dy
    bottom += dy
    val bigY0 = bigY + dy
    val wrap = NBox(
        (if (textAlign == "middle") cxDrop - maxLine / 2.0 else if (textAlign == "end") cxDrop - maxLine else cxDrop) / W,
        top / H, maxLine / W, (bottom - top) / H,
    )
    val cxBig = if (textAlign == "middle") cxDrop - bwW / 2.0 else if (textAlign == "end") cxDrop - bwW else cxDrop
    val bigBoxRect = NBox(cxBig / W, (bigY0 - bigFace.cap * bigPx) / H, bwW / W, bigFace.cap * bigPx / H)
    return SetLayout(
        cxDrop,
        textAlign,
        cxDrop,
        null,
        if (pre.isNotEmpty()) LineSpec(pre, preF, preS, frontY + dy, style.pre.color) else null,
        if (post.isNotEmpty()) LineSpec(post, postF, postS, postY + dy, style.post.color) else null,
        SetLayoutBig(bi, bigFace, bigPx, bigY0, bigText),
        bigBoxRect,
        wrap,
        max(maxW, maxLine * 1.04 + 4.0),
    )
}

private fun spanX(align: String, w: Double, cxDrop: Double): DoubleArray =
    if (align == "middle") doubleArrayOf(cxDrop - w / 2.0, cxDrop + w / 2.0)
    else if (align == "end") doubleArrayOf(cxDrop - w, cxDrop)
    else doubleArrayOf(cxDrop, cxDrop + w)

private fun onFace(
    frame: PersonFrame, top: Double, H: Double, bottom: Double, W: Double,
    textAlign: String, maxW: Double, dy: Double, cxDrop: Double,
): Boolean =
    hits(top, H, bottom, W, textAlign, maxW, frame.mouth, dy, cxDrop) ||
    hits(top, H, bottom, W, textAlign, maxW, frame.eyes, dy, cxDrop)
