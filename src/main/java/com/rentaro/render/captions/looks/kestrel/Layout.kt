package com.rentaro.render.captions.looks.kestrel

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.DrawInput
import com.rentaro.render.captions.looks.contract.MaskGrid
import com.rentaro.render.captions.looks.contract.NBox
import com.rentaro.render.captions.looks.kit.PersonFrame
import com.rentaro.render.captions.looks.kit.TextKnobs
import com.rentaro.render.captions.looks.kit.clamp
import com.rentaro.render.captions.looks.kit.personForSpan
import com.rentaro.render.captions.looks.kit.safeArea
import com.rentaro.render.captions.looks.kit.tuckReadable

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

// The Kestrel layout. Pure of any canvas: deterministic pixel math.
// Coordinates are canvas pixels from the TOP.

private const val BIG_OF_H = 0.14
private const val LEAD_MAX_OF_H = 0.025
private const val LEAD_MIN_OF_H = 0.012
private const val TAIL_MAX_OF_H = 0.042
private const val TAIL_MIN_OF_H = 0.018
private const val SLACK = 1.04
private const val SCALE_OF_BIG = 0.21
private const val BIG_MAX_W = 0.89
private const val LEAD_FIT_W = 0.52
private const val LEAD_WIDE_W = 0.92
private const val TAIL_FIT_W = 0.7
private const val SIDE_MARGIN = 0.04
private const val FOLLOW_FACE = 0.25
private const val SCALE_UP_CAP = 0.3
private const val SCALE_IN_FROM_RIGHT = 0.1
private const val BIG_MID_UNDER_HAIR = 0.1
private const val BIG_MID_OVER_FACE = 0.08
private const val BIG_MIN_SHRINK = 0.6
private const val TUCK_MAX = 0.6
private const val TAIL_UNDER_CHIN = 0.105
private const val TAIL_UNDER_CHIN_STILL_H = 0.0225
const val TAIL_SINK = 0.13
const val TAIL_SINK_S = 1.4
private const val CHIN_OF_WIDTH = 1.055
const val TOP_LIMIT = 0.035
private const val HANG_OF_H = 0.031
private const val HANG_GAP_EM = -0.28
private const val BAND_MID_Y = 0.522
private const val INDIC_BOOST = 1.25
private const val INDIC_DROP = 0.08
private const val BAND_LEAD_OF_H = 0.031
private const val BAND_TEXT_W = 0.85
private const val BAND_TEXT_LEFT = 0.07
private const val BAND_FONT_OF_THICK = 1.3
private const val BAND_LEAD_GAP_EM = 0.0
private const val BAND_EYE_GAP = 0.0
private const val BAND_PRE_DROP = 0.11
private const val BOX_HOME_X = 0.5
private const val BOX_HOME_Y = 0.78
private const val LEAD_GRID_HAIR = 0.1125
private const val LEAD_INSET = 0.015
private const val LEAD_ROOMY_OF_H = 0.0335
private const val LEAD_ROOMY_DROP = 0.175
private const val LEAD_OVER_BIG_EM = 0.03

/**
 * Unicode blocks from Devanagari through Sinhala; any match gives the whole tail line the Indic
 * size boost and drop.
 */
private val INDIC_CHAR = Regex("[\u0900-\u0dff]")

// JS Math.round (ties → +inf); kotlin roundToInt rounds .5 away from 0.
private fun jsRound(x: Double): Double = floor(x + 0.5)

/** Baseline position inside the em box: the measured one when known,
 *  else the ascent/descent block centred in the em. */
fun baselineIn(face: KFace): Double {
    val m = face.measured
    if (m != null) return m.base
    val v = vertOf(face)
    return (1.0 - (v.asc + v.desc)) / 2.0 + v.asc
}

// fit(): the font size that fits [text] in [maxW], clamped to [minPx..maxPx].
private fun fit(
    text: String, face: KFace, track: Double, maxW: Double, maxPx: Double, minPx: Double
): Double {
    val w = widthOf(text, face, 1.0, track) * SLACK
    // Empty text, or text with zero measured width, takes the largest allowed size.
    if (w <= 0) return maxPx
    return clamp(maxW / w, minPx, maxPx)
}

// Normalized top of the hair in column [xn], from the person rows. When the
// rows line up with the mask grid, the row top is refined to a sub-cell
// crossing using the coverage of the cell and the one above it.
private fun hairTopAt(pf: PersonFrame, xn: Double): Double? {
    val rows = pf.rows
    val grid = pf.grid
    if (rows.isEmpty() || grid == null) return null
    // row.y is a row centre, so subtracting half a row height gives the row top in normalized
    // units.
    val half = 0.5 / rows.size
    for (row in rows) {
        if (row.right > row.left && row.left <= xn && xn <= row.right) {
            // Clamping keeps xn = 1.0 in the last column instead of one past it.
            val c = max(0, min(grid.cols - 1, floor(xn * grid.cols).toInt()))
            val gr = grid.rows
            val rI = max(0, min(gr - 1, jsRound((row.y - half) * gr).toInt()))
            val here = hairTopCov(gr, grid, c, rI)
            // Refinement only works when person rows map one-to-one onto grid rows and the cell
            // has coverage; otherwise the plain row top is used.
            if (rows.size != gr || here <= 0.0) return row.y - half
            // Moves down by the empty share of this cell and up by the covered share of the cell
            // above; with gr = 10, here = 0.4 and above = 0.0, the top drops 0.06.
            return row.y - half + (1.0 - here) / gr - hairTopCov(gr, grid, c, rI - 1) / gr
        }
    }
    return null
}

// Coverage of a grid cell in 0..1; cells outside the grid count as empty.
private fun hairTopCov(gr: Int, grid: MaskGrid, c: Int, r: Int): Double {
    // Callers pass rI - 1, which is -1 on the first row.
    if (r < 0 || r >= gr) return 0.0
    return clamp(grid.alpha[r * grid.cols + c] / grid.full)
}

// The treatment the big anchor draws with.
fun treatOf(p: Plumage, scene: Scene): BigTreatment? {
    val a = scene.anchor ?: return null
    return when {
        a.kind == "word" -> p.word
        a.hollow && p.hollow != null -> p.hollow
        else -> p.figure
    }
}

// The big anchor text as it will draw: cased, and upper for word anchors
// when the look says so.
fun bigText(p: Plumage, scene: Scene, cased: (String) -> String): String {
    val a = scene.anchor ?: return ""
    val t = cased(a.text)
    return if (p.wordUpper == true && a.kind == "word") t.uppercase() else t
}

fun defaultBand(p: Plumage): BandStyle = BandStyle(p.accent, 0.78, -3.7, 0.07)

fun layScene(
    input: DrawInput, p: Plumage, scene: Scene, ctl: TextKnobs,
    leadFace: KFace, tailFace: KFace, cased: (String) -> String
): SceneLayout {
    val W = input.frame.width
    val H = input.frame.height
    // Without a video rect the whole frame counts as video.
    val vr = input.frame.video ?: NBox(0.0, 0.0, 1.0, 1.0)
    val vl = max(0.0, vr.x) * W
    val vRight = min(1.0, vr.x + vr.w) * W
    // At least 1px, so a zero-width video rect never yields a zero or negative width.
    val vw = max(1.0, vRight - vl)

    val sa = safeArea(input.frame.aspect)
    val pf = personForSpan(input, scene.open)
    val face = pf.face

    val fyp = face.y * H
    val fhp = face.h * H
    // The chin is the lower of the face-box bottom and face top plus 1.055 face widths, both in
    // pixels.
    val chinY = max((face.y + face.h) * H, face.y * H + face.w * CHIN_OF_WIDTH * W)
    val fccx = (face.x + face.w / 2) * W
    val scx = (vl + vRight) / 2
    // The block centre follows the face a quarter of the way from the video centre.
    val boxCx = scx + (fccx - scx) * FOLLOW_FACE
    val targetCap = ctl.fontPx
    // A fixed font size wins over the size knob, expressed relative to the tail's max size.
    val sz = when {
        // Solves TAIL_MAX_OF_H * H * sz * sizeMul = fontPx, so the tail's max size equals the
        // fixed size; with H = 1920, sizeMul = 1 and fontPx = 60, sz ≈ 0.744. Zero or NaN falls
        // back to the knob.
        targetCap != null && targetCap != 0.0 && !targetCap.isNaN() -> targetCap / (TAIL_MAX_OF_H * H * p.tail.sizeMul)
        else -> ctl.size
    }
    // A user box moves everything by its offset from the home position.
    val box = ctl.box
    val boxDx = if (box != null) (box.cx - BOX_HOME_X) * W else 0.0
    val boxDy = if (box != null) (box.cy - BOX_HOME_Y) * H else 0.0
    var bigCx = boxCx + boxDx
    val lay = SceneLayout(W, H, vl, vRight, pf, ArrayList(), fhp, fccx, (face.y + face.h * 0.5) * H)

    val margin = SIDE_MARGIN * vw
    val marginL = vl + margin
    val marginR = vRight - margin
    // Keeps a line of width w inside the margins; wider lines are centred.
    val place = { x: Double, w: Double ->
        if (w >= marginR - marginL) (marginL + marginR) / 2 - w / 2
        else clamp(x, marginL, marginR - w)
    }

    // roomy (0..1): how much headroom there is above the hair; only without a user box.
    val hairTopY = hairTopAt(pf, face.x + face.w / 2)
    // Hair top at 0.1125 gives 0 and at 0.2875 gives 1; for example 0.2 gives 0.5.
    val roomy = if (hairTopY != null && box == null) clamp((hairTopY - LEAD_GRID_HAIR) / LEAD_ROOMY_DROP) else 0.0

    val bt = treatOf(p, scene); val anchor = scene.anchor
    var bigTop = fyp   // the top of the big cap (the face top without a big)
    var leadRoomyDy = 0.0
    if (bt != null && anchor != null) {
        val bigW0 = bigText(p, scene, cased)
        val capFace = vertOf(bt.face)
        val bigPx0 = BIG_OF_H * H * sz * bt.sizeMul
        val bigMaxW = BIG_MAX_W * vw
        // fit() multiplies the measured width by SLACK and this maxW does too, so the two cancel:
        // the unslacked width fits bigMaxW.
        var bigPx = min(bigPx0, fit(bigW0, bt.face, bt.trackingEm, bigMaxW * SLACK, bigPx0, 1.0))
        var realCap = capFace.cap * bigPx
        // The big's middle sits under the hair top, or above the face box when no hair is found.
        val lift = p.lift ?: 0.0
        val faceTop = if (hairTopY != null) hairTopY * H + (BIG_MID_UNDER_HAIR - lift) * fhp
            else fyp - (lift + BIG_MID_OVER_FACE) * fhp
        // bigBase is the baseline; adding half the cap centres the cap on faceTop.
        var bigBase = faceTop + realCap / 2 + (p.roomyBigDy ?: 0.0) * roomy * H
        leadRoomyDy = (p.roomyLeadDy ?: 0.0) * roomy * H
        bigBase += boxDy
        val lineH = if (scene.lead.isEmpty()) 0.0 else H * LEAD_MAX_OF_H * sz * (1 - (p.leadOverlap ?: 0.0))
        val floor = H * TOP_LIMIT + lineH
        // With a user box the big is pushed down to the floor first, so the shrink below does not
        // run.
        if (box != null && bigBase - realCap < floor) bigBase = floor + realCap
        // Too close to the top: shrink the big, then push it down no further than the eyes.
        if (bigBase - realCap < floor) {
            // Shrinks to the size whose cap just clears the floor, but never below 60% of the
            // current size and never larger.
            bigPx = min(bigPx, max(bigPx * BIG_MIN_SHRINK, (bigBase - floor) / capFace.cap))
            realCap = capFace.cap * bigPx
            // Still too high: push down, but keep the cap top at least 0.02·H above the eye box
            // top.
            if (bigBase - realCap < floor) bigBase = min(floor + realCap, pf.eyes.y * H - 0.02 * H)
        }
        var bigW = widthOf(bigW0, bt.face, bigPx, bt.trackingEm)
        val stretch = bt.stretch
        val stretchX: Double
        if (stretch != null && stretch > 1.0) {
            // Stretch only widens, up to bigMaxW and at most by the look's factor; max(1.0, …)
            // guards a zero width.
            stretchX = clamp(bigMaxW / max(1.0, bigW), 1.0, stretch)
            bigW *= stretchX
        } else {
            stretchX = 1.0
        }
        val halfW = bigW / 2
        val bigX = place(bigCx - halfW, bigW)
        bigCx = bigX + halfW
        val bigBB = NBox(bigX / W, (bigBase - realCap) / H, bigW / W, realCap / H)
        val tk = tuckReadable(bigBB, pf.grid, TUCK_MAX)
        val bigBehind: String = if (tk.side == "front") "front" else {
            // Tucking moves only the centre and baseline; the width and halfW stay as computed.
            if (tk.box != bigBB) { bigCx = (tk.box.x + tk.box.w / 2) * W; bigBase = (tk.box.y + tk.box.h) * H }
            "behind"
        }
        lay.big = BigBox(stretchX, bigPx, bigBase, bigCx, bigW, realCap, bt, bigBehind)
        bigTop = bigBase - realCap
        // scale: small text hung near the big's top right corner.
        val sc = anchor.scale
        if (sc != null) {
            val sct = cased(sc.text)
            val scf = p.scale
            val scPx = bigPx * SCALE_OF_BIG
            val scW = widthOf(sct, scf.face, scPx)
            // The scale's right edge sits 10% of the big's width in from the big's right edge.
            val sx = bigCx + halfW - bigW * SCALE_IN_FROM_RIGHT - scW
            // Baseline 30% of the cap height above the big's baseline.
            lay.scale = LineBox(scPx, bigBase - realCap * SCALE_UP_CAP, sx, scW, "left")
        }
    }

    // ── lead — grows with roomy; sits just above the big.
    if (scene.lead.isNotEmpty()) {
        val ld = cased(scene.lead.joinToString(" ") { it.text })
        val ldTr = p.head.trackingEm
        val max0 = p.head.sizeMul * LEAD_MAX_OF_H
        // Interpolates the max size from max0 at roomy 0 to roomyLead at roomy 1.
        val maxPx = (max0 + ((p.roomyLead ?: (p.head.sizeMul * LEAD_ROOMY_OF_H)) - max0) * roomy) * H * sz
        val leadMinPx = H * LEAD_MIN_OF_H * sz
        var stPx = fit(ld, leadFace, ldTr, LEAD_FIT_W * vw, maxPx, p.head.sizeMul * leadMinPx)
        val leadW0 = widthOf(ld, leadFace, stPx, ldTr) * SLACK
        // If even the min size overflows 52% of the video width, refit to 92% with a 1px floor.
        if (leadW0 > LEAD_WIDE_W * vw) stPx = fit(ld, leadFace, ldTr, LEAD_WIDE_W * vw, maxPx, 1.0)
        val lineW = widthOf(ld, leadFace, stPx, ldTr) * SLACK
        val lv = vertOf(leadFace)
        val big = lay.big
        // Baseline 3% of the big's size above the big's cap top; leadOverlap pulls it down into
        // the big.
        val leadTopY = if (big != null) bigTop - big.px * LEAD_OVER_BIG_EM + (p.leadOverlap ?: 0.0) * stPx + leadRoomyDy
            else fyp - fhp * 0.1
        // Keeps 75% of the lead's ascent below the top limit.
        val leadY = max(leadTopY, H * TOP_LIMIT + lv.asc * stPx * 0.75)
        val halfW = lineW / 2
        var leadX = bigCx - halfW
        var leadAlign = "center"
        // Narrower than the big: alternate left/right alignment on its edges by scene index.
        if (big != null) {
            if (lineW < big.w) {
                // Even scenes align left, odd scenes align right.
                if (scene.index % 2 == 0) {
                    leadX = big.cx - big.w / 2 + LEAD_INSET * roomy * vw
                    leadAlign = "left"
                } else {
                    leadX = big.cx + big.w / 2 - lineW
                    leadAlign = "right"
                }
            } else leadX = big.cx - halfW
        }
        lay.lead = LineBox(stPx, leadY, place(leadX, lineW), lineW, leadAlign)
    }

    val bigNow = lay.big
    // The tail centre drops the box's horizontal offset when there is an anchor. A lone tail keeps
    // it and so follows the box.
    if (bigNow != null) bigCx = bigNow.cx - boxDx
    else if (scene.anchor != null) bigCx -= boxDx
    val tailCx = bigCx

    // ── tail — below the chin, bounded by the safe area bottom.
    val bl = { words: List<CleanWord>, yDrop: Double ->
        val lt = cased(words.joinToString(" ") { it.text })
        val tlTr = p.tail.trackingEm
        val indicBoost = if (words.any { INDIC_CHAR.containsMatchIn(it.text) }) INDIC_BOOST else 1.0
        val stMaxPx = TAIL_MAX_OF_H * H * sz * p.tail.sizeMul * indicBoost
        val stMinPx = p.tail.sizeMul * (TAIL_MIN_OF_H * H * sz)
        val stPx = fit(lt, tailFace, tlTr, (if (ctl.lines == 2) 0.86 else TAIL_FIT_W) * vw * SLACK, stMaxPx, stMinPx)
        val lineW = min(widthOf(lt, tailFace, stPx, tlTr) * SLACK, (if (ctl.lines != 2) 0.92 else 0.86) * vw)
        val tailCap = vertOf(tailFace).cap * 0.78 * stPx
        val underChin = chinY + (if (p.tailSink == true) TAIL_UNDER_CHIN * fhp else TAIL_UNDER_CHIN_STILL_H * H)
        val halfCap = tailCap / 2
        val chinMax = underChin + (p.roomyTailDy ?: 0.0) * roomy * H + halfCap +
            (if (indicBoost > 1.0 && p.tailSink != true) INDIC_DROP * fhp else 0.0) + yDrop * fhp
        // A user box places a lone tail directly; otherwise it hangs under the chin.
        val wanted = if (box != null && scene.anchor == null && scene.band == null) box.cy * H + halfCap else chinMax
        val ttop = min(
            wanted,
            sa.bottom * H - vertOf(tailFace).desc * stPx - (if (p.tailSink == true) fhp * TAIL_SINK else 0.0)
        )
        LineBox(stPx, ttop, place(tailCx - lineW / 2, lineW), lineW, "center")
    }
    // Every run gets yDrop 0 and the same centre, so runs differ only by their own text size.
    for (rn in scene.runs) lay.runs.add(bl(rn.words, 0.0))

    // hang: a single run set right-aligned under the big.
    val hangBig = lay.big
    if (scene.hang && hangBig != null && scene.runs.size == 1) {
        val ht = cased(scene.runs[0].words.joinToString(" ") { it.text })
        val tl = p.tail
        val hPx = H * HANG_OF_H * sz * tl.sizeMul
        val hW = widthOf(ht, tailFace, hPx, tl.trackingEm) * SLACK
        // The hang's cap top sits 0.28 em above the big's baseline.
        val hty = hangBig.base + HANG_GAP_EM * hPx + vertOf(tailFace).cap * hPx
        lay.hang = LineBox(hPx, hty, place(hangBig.cx + hangBig.w / 2 - hW, hW), hW, "right")
    }

    // ── band: a tilted strip with its words, never above the eyes.
    val sceneBand = scene.band
    if (sceneBand != null) {
        val band = p.band ?: defaultBand(p)
        val bandFace = band.face ?: p.word.face
        val wordUpper = p.wordUpper == true
        var bandText = cased(sceneBand.words.joinToString(" ") { it.text })
        if (wordUpper) bandText = bandText.uppercase()
        val bandThick = band.thickOfH * H * sz
        val cr = vertOf(bandFace)
        val stPx = fit(bandText, bandFace, p.word.trackingEm, BAND_TEXT_W * vw * SLACK, bandThick * BAND_FONT_OF_THICK, 1.0)
        val bandW = widthOf(bandText, bandFace, stPx, p.word.trackingEm) * SLACK
        // The band's middle is at 52.2% of the height, shifted by the box, but never higher than
        // half its thickness below the eye box bottom.
        val bandY0 = max(BAND_MID_Y * H + boxDy, (pf.eyes.y + pf.eyes.h) * H + H * BAND_EYE_GAP + bandThick / 2)
        val topV = bandY0 + (band.dy ?: 0.0) * H
        // The band centres on the video, ignoring the face-follow offset.
        val bCx = scx + boxDx
        // Text that is not forced upper uses 70% of the cap height.
        val capPx = (if (!wordUpper) cr.cap * 0.7 else cr.cap) * stPx
        val textBox = LineBox(
            stPx,
            topV + capPx / 2 + (band.wordsDy ?: 0.0) * H,
            place(vl + BAND_TEXT_LEFT * vw + boxDx, bandW),
            bandW,
            "left"
        )
        lay.band = BandBox(bCx, topV, band.tiltDeg, bandThick, textBox, wordUpper)
        // With a band, the lead sits just above the band text, left-aligned with it.
        if (scene.lead.isNotEmpty()) {
            val ld = cased(scene.lead.joinToString(" ") { it.text })
            val ldPx = fit(ld, tailFace, p.tail.trackingEm, vw * 0.6,
                p.tail.sizeMul * (H * BAND_LEAD_OF_H * sz), H * LEAD_MIN_OF_H * sz)
            val ldW = widthOf(ld, tailFace, ldPx, p.tail.trackingEm) * SLACK
            // With a zero gap the lead's baseline sits at the band text's cap top.
            val ldY = textBox.base - capPx - ldPx * BAND_LEAD_GAP_EM
            lay.lead = LineBox(ldPx, ldY + (band.leadDy ?: 0.0) * H, textBox.x, ldW, "left")
        }
        if (scene.pre.isNotEmpty()) {
            lay.pre = bl(scene.pre, BAND_PRE_DROP)
        }
    }
    return lay
}
