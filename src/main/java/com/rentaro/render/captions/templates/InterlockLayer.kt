/*
 * Lays out one caption line by setting the emphasised word large in a hero font and placing the
 * other words as small caps around it, then fades each word in over time. layout() calls
 * interlockLayout, which calls build. build rasterises the hero into an alpha Profile, and
 * placeLine puts the words before the hero above it and the words after it below. A side is either
 * nested into gaps of the ink (runsOfInk, bestLine, flowLine) or set as an even line shifted clear
 * of the ink (settleLine). build shrinks the caps over up to 9 attempts, interlockLayout rescales
 * the hero up to twice to fit the box, and the resulting L is passed back into drawLine each
 * frame. The measuring helpers share one Paint, so each one sets its font and size before it reads
 * metrics.
 */
package com.rentaro.render.captions.templates

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Advance
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.Font
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.isEmph
import com.rentaro.render.captions.style.SlotFonts
import java.nio.ByteBuffer
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Caption template that sets the emphasised word large in the hero font and nests the other words,
 * in small caps, into the open space of its ink (words before it above, words after it below).
 * Without an emphasised word the line is set plain and centred in one or two lines.
 */
class InterlockLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    CaptionLayer(lines, style, w, h) {

    /**
     * Last-resort colour for both the caps and the hero when no slot or user colour is set.
     */
    private val ink = 0xFFF7F4EE.toInt()
    // Measuring paint, also used to rasterise the hero's ink profile.
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    /**
     * A getter, so it is re-read on every access: capsColor slot, then user text colour, then ink.
     */
    private val capsColor get() = kit.slotColor("capsColor") ?: userText ?: ink
    /**
     * The hero prefers the accent colour over the user text colour, unlike the caps.
     */
    private val heroColor get() = kit.slotColor("heroColor") ?: accentColor ?: userText ?: ink
    /**
     * Extra space per gap between code points, as a fraction of the caps size; for example "wide"
     * at 40px adds 4px per gap.
     */
    private val tracking get() = when (kit.slot("tracking")) { "tight" -> 0.015f; "wide" -> 0.1f; else -> 0.045f }
    private val uppercase get() = kit.slot("uppercase") != "false"
    /**
     * Scales the caps size in both the interlocked and the plain layout.
     */
    private val capsMul get() = when (kit.slot("capsSize")) { "small" -> 0.80f; "large" -> 1.22f; else -> 1.0f }
    /**
     * When false, placeLine never nests and build no longer needs nesting to stop early.
     */
    private val nest get() = kit.slot("nest") != "false"
    private fun caps(t: String) = if (uppercase) Script.upper(t) else t
    private fun heroFont(px: Float): Font = kit.font(kit.slotFamily("heroFont", Fonts.PLAYFAIR), 500, kit.slotItalic("heroFont", true), px, emph = true)
    private fun capsFont(px: Float): Font = kit.font(kit.slotFamily("capsFont", Fonts.MONTSERRAT), 600, kit.slotItalic("capsFont", false), px)

    /**
     * CAP_RATIO turns a caps font size into the cap height that bands and line spacing use; for
     * example, 20px caps give capH 14px.
     */
    private companion object {
        const val CAP_RATIO = 0.70f
        const val BAND_FILL = 0.66f
        const val AIR = 0.17f
        const val RIDE = 0.30f
    }

    /** Advance width of one caps word at capsPx, including the tracking. */
    private fun capsWidth(t: String, capsPx: Float): Float {
        // Letter spacing is zeroed because tracking is added by hand below, and the shared paint
        // may still carry a value from earlier use.
        capsFont(capsPx).apply(paint); paint.textSize = capsPx; paint.letterSpacing = 0f
        val s = caps(t)
        // Tracking counts gaps between code points, not chars; for example "WORD" at 20px with the
        // default 0.045 adds 0.045*20*3 = 2.7px.
        return Advance.of(paint, s) + tracking * capsPx * max(0, s.codePointCount(0, s.length) - 1)
    }

    private fun baselineFromTop(px: Float, hero: Boolean): Float {
        (if (hero) heroFont(px) else capsFont(px)).apply(paint); paint.textSize = px
        val fm = paint.fontMetrics
        // Centres the ascent+descent span inside a px-tall box; for example px 100, ascent 90,
        // descent 20 gives 90 + (100-110)/2 = 85.
        val ascent = -fm.ascent; return ascent + (px - (ascent + fm.descent)) / 2f
    }

    /** Rasterises the word in the hero font into an alpha map, with its ink bounds and x-height. */
    private fun inkProfile(text: String, px: Float): Profile? {
        heroFont(px).apply(paint); paint.textSize = px; paint.letterSpacing = 0f
        // The path is built at baseline origin, so rect.top is negative above the baseline and
        // rect is in hero text coordinates.
        val path = Path(); val rect = RectF(); paint.getTextPath(text, 0, text.length, 0f, 0f, path); path.computeBounds(rect, true)
        // No ink (for example a blank word) returns null, and build then falls back to
        // layoutPlain.
        if (rect.isEmpty) return null
        // ox shifts the left side bearing so the ink starts at pad. descent is at least 1 so the
        // bitmap keeps some height below the baseline.
        val ox = -rect.left; val inkR = rect.right; val ascent = -rect.top; val descent = max(rect.bottom, 1f)
        val xr = RectF(); val xPath = Path(); paint.getTextPath("x", 0, 1, 0f, 0f, xPath); xPath.computeBounds(xr, true)
        // x-height comes from the "x" glyph in the same font; if that has no height, 0.62 of the
        // word's ascent stands in.
        val xH = if (-xr.top > 0f) -xr.top else ascent * 0.62f
        // A margin of 1.5×px on every side; for example at px 100 the bitmap is the ink width plus
        // 300 wide.
        val pad = ceil(px * 1.5f).toInt(); val bw = (ceil(ox + inkR).toInt() + 2 * pad); val bh = ceil(ascent + descent).toInt() + 2 * pad
        // Oversized or degenerate bitmaps are refused, which also sends build to the plain layout.
        if (bw <= 0 || bh <= 0 || bw > 8000 || bh > 8000) return null
        val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ALPHA_8); val cv = Canvas(bmp)
        paint.color = Color.WHITE; cv.drawText(text, pad + ox, pad + ascent, paint)
        // rowBytes can exceed the width, so rows are copied one by one into a tight w*h array that
        // alphaAt indexes as y*w+x.
        val bb = ByteBuffer.allocate(bmp.rowBytes * bh).also { bmp.copyPixelsToBuffer(it) }
        val rowB = bmp.rowBytes; val one = ByteArray(bw * bh); val arr = bb.array()
        for (y in 0 until bh) System.arraycopy(arr, y * rowB, one, y * bw, bw)
        bmp.recycle()
        // Pixel = text coordinate + (ox, oy); inkL and inkR are the ink's left and right edges in
        // text coordinates.
        return Profile(bw, bh, pad + ox, pad + ascent, one, ascent, descent, xH, -ox, inkR)
    }

    /**
     * The mask turns the signed byte into 0..255.
     */
    private fun alphaAt(p: Profile, x: Int, y: Int): Int = p.px[y * p.w + x].toInt() and 0xff

    /** Contiguous x-ranges (hero text coordinates, widened by pad) where ink occurs within the band [yTop, yBot]. */
    private fun runsOfInk(p: Profile, yTop: Float, yBot: Float, pad: Float): List<FloatArray> {
        // Converts the band to pixel rows and clamps it to the bitmap.
        val y0 = max(0, floor(p.oy + yTop).toInt()); val y1 = min(p.h - 1, ceil(p.oy + yBot).toInt())
        val w = BooleanArray(p.w)
        // A column counts as inked if any pixel in the band has alpha above 45.
        for (x in 0 until p.w) { var any = false; for (y in y0..y1) if (alphaAt(p, x, y) > 45) { any = true; break }; w[x] = any }
        val out = ArrayList<FloatArray>(); var s = -1
        // Runs to p.w inclusive so a run touching the right edge is still closed.
        for (x in 0..p.w) {
            val k = x < p.w && w[x]
            if (k && s < 0) s = x
            // Run ends are mapped back to text coordinates by subtracting ox.
            if (!k && s >= 0) { out += floatArrayOf(s - p.ox, (x - 1) - p.ox); s = -1 }
        }
        // Drops single-column runs, then widens each run by pad on both sides; for example columns
        // 10..30 with ox 5 and pad 6 become [-1, 31].
        return out.filter { it[1] - it[0] >= 1f }.map { floatArrayOf(it[0] - pad, it[1] + pad) }
    }

    /** Is any ink inside the rect (hero text coordinates)? */
    private fun inkInBox(p: Profile, x0: Float, x1: Float, y0: Float, y1: Float): Boolean {
        // Maps the box to clamped pixel bounds and returns on the first pixel with alpha above 40.
        val ix0 = max(0, floor(p.ox + x0).toInt()); val ix1 = min(p.w - 1, ceil(p.ox + x1).toInt())
        val iy0 = max(0, floor(p.oy + y0).toInt()); val iy1 = min(p.h - 1, ceil(p.oy + y1).toInt())
        var x = ix0; while (x <= ix1) { var y = iy0; while (y <= iy1) { if (alphaAt(p, x, y) > 40) return true; y++ }; x++ }
        return false
    }

    /**
     * x is the left edge and y the baseline, both in hero text coordinates (hero at 0,0); wi
     * indexes the line's words.
     */
    private data class Item(val hero: Boolean, val t: String, val x: Float, val y: Float, val wi: Int)
    /**
     * plain marks layoutPlain output; bbox is in the same coordinates as the items.
     */
    private class LayoutResult(val items: List<Item>, val capsPx: Float, val capH: Float, val fontPx: Float, val plain: Boolean, val bbox: Box)
    private class Box(val x0: Float, val y0: Float, val x1: Float, val y1: Float) { val w = x1 - x0; val h = y1 - y0 }

    /**
     * x is the word's left edge and w its advance including tracking.
     */
    private class PlacedWord(val t: String, val wi: Int, val x: Float, val w: Float)

    /** Flows the words left to right from x0, pushing each word past any ink range it would overlap. */
    private fun flowLine(list: List<interlockSmall>, capsPx: Float, rows: List<FloatArray>, x0: Float, gap: Float): Line {
        /**
         * Words are laid from x0 with no line breaking; the caller supplies a non-empty list.
         */
        val cur = ArrayList<PlacedWord>(); var pen = x0
        for (seg in list) {
            val w = capsWidth(seg.t, capsPx)
            // Jumps the pen to the right end of the first ink run the word would overlap, then
            // retests, up to 40 times; for example pen 10, width 50, run [40,70] moves the pen to
            // 70.
            for (step in 0 until 40) {
                val r = rows.firstOrNull { it[1] > pen && it[0] < pen + w } ?: break
                pen = r[1]
            }
            cur.add(PlacedWord(seg.t, seg.wi, pen, w)); pen += w + gap
        }
        /**
         * maxGap is the widest space between neighbours, so a large push past ink makes it grow.
         */
        var maxGap = 0f
        for (k in 1 until cur.size) maxGap = max(maxGap, cur[k].x - (cur[k - 1].x + cur[k - 1].w))
        return Line(cur, cur[0].x, cur.last().x + cur.last().w, maxGap)
    }

    private class Line(val placed: List<PlacedWord>, val x0: Float, val x1: Float, val maxGap: Float) {
        /**
         * Set by bestLine only on the winning candidate.
         */
        var coverage = 0f
        val w get() = x1 - x0
    }

    /** How far a line moves from the hero's edge toward being centred on it (0..1), by its width relative to the hero. */
    private fun lineWeight(natural: Float, heroW: Float): Float =
        ((natural / heroW - 0.34f) / 0.52f).coerceIn(0f, 1f)

    /** Tries 85 start positions across the hero and keeps the flowed line with the lowest cost. */
    private fun bestLine(list: List<interlockSmall>, capsPx: Float, rows: List<FloatArray>,
                         hWa: Float, hWt: Float, gap: Float, anchorR: Boolean, natural: Float): Line {
        // want is how far toward centred the line should sit; for example natural = 0.6·hW gives
        // (0.6-0.34)/0.52 = 0.5.
        val hW = hWt - hWa; val heroMid = (hWa + hWt) / 2f
        val want = lineWeight(natural, hW)
        val inset = hW * 0.03f
        // The anchored edge moves from just outside the hero edge toward its centred position;
        // with ink 0..200, natural 120 and anchorR, start 206 and end 160 give target 183.
        val start = if (anchorR) inset + hWt else hWa - inset
        val end = if (anchorR) heroMid + natural / 2f else heroMid - natural / 2f
        val target = (end - start) * want + start
        // Start positions run from 55% of the hero width left of the ink to 10% right of it; for
        // ink 0..200 that is -110..220 in steps of about 3.9.
        val cL = hWa - hW * 0.55f; val cR = hWt + hW * 0.10f
        var best: Line? = null; var bestCost = Float.MAX_VALUE
        for (i in 0 until 85) {
            val cand = flowLine(list, capsPx, rows, cL + (cR - cL) * (i / 84f), gap)
            // Overlap with the hero's ink span, divided by the shorter of the line and the hero
            // (at least 1).
            val coverage = max(0f, min(cand.x1, hWt) - max(cand.x0, hWa)) / max(1f, min(cand.w, hW))
            // Cost adds the anchored edge's distance from target, extra width from pushes, the
            // widest gap, and 2.2·hW for a line that misses the hero entirely.
            val cost = abs((if (anchorR) cand.x1 else cand.x0) - target) + (cand.w - natural) * 0.42f +
                    cand.maxGap * 0.55f + (1f - coverage) * hW * 2.2f
            // A strict less-than keeps the earliest start on ties.
            if (best == null || cost < bestCost) { cand.coverage = coverage; bestCost = cost; best = cand }
        }
        return best!!
    }

    /**
     * y is the baseline; nested says whether the words were fitted into the ink.
     */
    private class PlacedLine(val placed: List<PlacedWord>, val x0: Float, val x1: Float, val y: Float, val nested: Boolean)

    /** Places one side's words: nested into the hero's ink when allowed and it fits, else as an even line
     *  above (before the hero) or below (after it), settled clear of the ink. */
    private fun placeLine(list: List<interlockSmall>, capsPx: Float, profile: Profile, capH: Float,
                          anchorDown: Boolean, gap: Float, ridge: Boolean): PlacedLine {
        val hWa = profile.inkL; val hWt = profile.inkR; val hW = hWt - hWa
        val cx = (hWa + hWt) / 2f
        /**
         * Clearance kept between the caps and each ink run.
         */
        val colGap = capsPx * 0.30f
        var natural = 0f
        /**
         * Natural width is the words' advances plus one gap between each pair.
         */
        for ((k, it) in list.withIndex()) { natural += capsWidth(it.t, capsPx) + if (k > 0) gap else 0f }
        /**
         * build passes dropCap as ridge for the words before the hero and true for the words after
         * it.
         */
        if (ridge && nest) {
            // Below the hero the baseline sits at least 1.52 capH down; above it, 0.30 capH below
            // the ink top, so the caps reach into the top of the letters.
            val band = if (anchorDown) max(profile.descent + 0.37f * capH, 1.52f * capH) else -profile.ascent + 0.30f * capH
            // Ink is sampled over the caps' height plus a 10% margin of the caps size above and
            // below.
            val rows = runsOfInk(profile, band - capH - capsPx * 0.10f, band + capsPx * 0.10f, colGap)
            val fit = bestLine(list, capsPx, rows, hWa, hWt, gap, anchorDown, natural)
            // A nest is kept only with at least 60% overlap and no gap wider than 3.2 caps sizes.
            if (fit.coverage >= 0.60f && fit.maxGap <= 3.2f * capsPx) {
                // Settling moves away from the hero (down for after, up for before) in fine steps;
                // if it fails, the even line below is used.
                val settled = settleLine(profile, fit.placed, band, capH, if (anchorDown) 1 else -1, capsPx * 0.06f)
                if (settled != null) return PlacedLine(fit.placed, fit.x0, fit.x1, settled, true)
            }
        }
        // even line beside the hero, moved toward centre by its width
        val w = lineWeight(natural, hW)
        val inset = hW * 0.03f
        /**
         * Above, the left edge is placed; below, the right edge. For ink 0..200 and natural 60 the
         * weight is 0, so the left edge is at -6 or the right edge at 206.
         */
        val start = if (anchorDown) hWt + inset else hWa - inset
        val target = if (anchorDown) cx + natural / 2f else cx - natural / 2f
        val disp = start + (target - start) * w
        val cursor = ArrayList<PlacedWord>(); var l = if (anchorDown) disp - natural else disp
        for (it in list) { val adv = capsWidth(it.t, capsPx); cursor.add(PlacedWord(it.t, it.wi, l, adv)); l += adv + gap }
        /**
         * The even line's baseline sits 1.55 capH under max(descent, 0.5 capH), or 0.55 capH above
         * the ink top.
         */
        val band = if (anchorDown) max(profile.descent, 0.5f * capH) + 1.55f * capH else -profile.ascent - 0.55f * capH
        /**
         * If 22 coarser steps don't clear the ink, the unsettled band is kept.
         */
        val y = settleLine(profile, cursor, band, capH, if (anchorDown) 1 else -1, capsPx * 0.10f) ?: band
        /**
         * l - gap drops the trailing gap after the last word.
         */
        return PlacedLine(cursor, cursor[0].x, l - gap, y, false)
    }

    /** Shifts a line vertically clear of ink; returns the settled baseline y, or null when 22 steps don't clear it. */
    private fun settleLine(profile: Profile, placed: List<PlacedWord>, baseY: Float, capH: Float, sign: Int, step: Float): Float? {
        // Each word's test box is widened by 0.16 capH and spans 1.26 capH above to 0.22 capH
        // below the baseline. Positions baseY + n·step for n = 0..21 are tried.
        var y = baseY
        repeat(22) {
            if (placed.none { inkInBox(profile, it.x - 0.16f * capH, it.x + it.w + 0.16f * capH,
                    y - 1.26f * capH, y + 0.22f * capH) }) return y
            y += sign * step
        }
        return null
    }

    /** Plain centred layout in one line, or two balanced lines, used when there is no hero to interlock with. */
    private fun layoutPlain(words: List<String>, px: Float): LayoutResult {
        // The caps are 0.34 of the given size, and words are spaced by 0.62 of the caps size.
        val tttPx = 0.34f * px * capsMul; val capH = CAP_RATIO * tttPx; val gap = 0.62f * tttPx
        // Split only when twoLines is on and there are more than three words.
        val lines = if (twoLines && words.size > 3) {
            var best = 1; var bd = Int.MAX_VALUE
            // Picks the split with the smallest character-length difference, the earliest on ties;
            // for "a bb ccc dddd", splits 2 and 3 both differ by 4, so split 2 wins.
            for (i in 1 until words.size) { val dd = abs(words.subList(0, i).joinToString(" ").length - words.subList(i, words.size).joinToString(" ").length); if (dd < bd) { bd = dd; best = i } }
            listOf((0 until best).toList(), (best until words.size).toList())
        } else listOf(words.indices.toList())
        val widths = lines.map { IntLine -> var w = 0f; IntLine.forEachIndexed { i, k -> w = w + capsWidth(words[k], tttPx) + if (i > 0) gap else 0f }; w }
        val wMax = widths.max()
        val out = ArrayList<Item>(); var y = 0f
        // Each line is centred on x = 0, with the first baseline at 0 and the next 1.62 capH
        // lower.
        lines.forEachIndexed { li, IntLine -> var x = -widths[li] / 2f; IntLine.forEach { k -> out.add(Item(false, words[k], x, y, k)); x += capsWidth(words[k], tttPx) + gap }; y += 1.62f * capH }
        val bot = capH + 1.62f * capH * (lines.size - 1)
        // The box runs from the first line's cap top to the last baseline.
        return LayoutResult(out, tttPx, capH, px, true, Box(-wMax / 2f, -capH, wMax / 2f, bot - capH))
    }

    private fun build(words: List<String>, emphIdx: Int, px: Float): LayoutResult {
        // With no emphasised word, or an empty hero ink, the plain layout is used.
        if (emphIdx !in words.indices) return layoutPlain(words, px)
        val hero = words[emphIdx]
        val profile = inkProfile(hero, px) ?: return layoutPlain(words, px)
        val hW = profile.inkR - profile.inkL
        // topMass is the ink above x-height (ascenders or capitals).
        val topMass = max(0f, profile.ascent - profile.xH)
        // A tall top marks a drop-cap hero; only then do the words before it try to nest.
        val dropCap = topMass > 0.16f * px
        val before = (0 until emphIdx).map { interlockSmall(words[it], it) }
        val after = (emphIdx + 1 until words.size).map { interlockSmall(words[it], it) }
        // Sets the starting caps size from a target cap height: 66% of topMass for a drop cap,
        // else 0.125·px. This is clamped to 0.075–0.25 px and then scaled by capsMul. For example,
        // at px 100 with topMass 30, 19.8/0.7 = 28.3 clamps to 25.
        var tttPx = max(0.075f * px, min(0.25f * px, (if (dropCap) topMass * 0.66f else 0.125f * px) / CAP_RATIO)) * capsMul

        class Best(val items: List<Item>, val capH: Float, val capsPx: Float, val nestedAll: Boolean, val tidy: Boolean)

        var best: Best? = null
        // shrink the caps until both sides nest and stay tidy, keeping the best attempt
        for (attempt in 0 until 9) {
            val capH = CAP_RATIO * tttPx; val gap = 0.55f * tttPx
            val items = ArrayList<Item>(); items.add(Item(true, hero, 0f, 0f, emphIdx))
            // Side widths start at the hero width, so an empty side counts as tidy.
            var w0 = hW; var w1 = hW; var nestedAll = true
            if (before.isNotEmpty()) {
                val pL = placeLine(before, tttPx, profile, capH, false, gap, dropCap)
                pL.placed.forEach { items.add(Item(false, it.t, it.x, pL.y, it.wi)) }
                w0 = max(hW, pL.x1 - pL.x0)
                // The before side counts toward nestedAll only when it was allowed to nest.
                if (dropCap && nest) nestedAll = nestedAll && pL.nested
            }
            if (after.isNotEmpty()) {
                val pL = placeLine(after, tttPx, profile, capH, true, gap, true)
                pL.placed.forEach { items.add(Item(false, it.t, it.x, pL.y, it.wi)) }
                w1 = max(w1, pL.x1 - pL.x0)
                if (nest) nestedAll = nestedAll && pL.nested
            }
            // Tidy means neither side is wider than 1.62 times the hero.
            val tidy = w0 <= 1.62f * hW && w1 <= 1.62f * hW
            // A later attempt replaces the kept one only if it newly nests, or is equally nested
            // and newly tidy.
            if (best == null || (nestedAll && !best.nestedAll) || (nestedAll == best.nestedAll && tidy && !best.tidy))
                best = Best(items, capH, tttPx, nestedAll, tidy)
            // Stops on success, or once the caps reach 0.055·px.
            if ((nestedAll && tidy) || tttPx <= 0.055f * px) break
            // Shrinks faster, by 14%, when a side failed to nest around a drop-cap hero.
            tttPx *= if (dropCap && !nestedAll) 0.86f else 0.92f
        }
        val b = best!!
        // The box starts at the hero's ink and grows to each caps word's cap top and baseline.
        var bx0 = profile.inkL; var bx1 = profile.inkR; var by0 = -profile.ascent; var by1 = profile.descent
        for (it in b.items) if (!it.hero) {
            bx0 = min(bx0, it.x); bx1 = max(bx1, it.x + capsWidth(it.t, b.capsPx)); by0 = min(by0, it.y - b.capH); by1 = max(by1, it.y)
        }
        return LayoutResult(b.items, b.capsPx, b.capH, px, false, Box(bx0, by0, bx1, by1))
    }

    /**
     * build is not linear in px because caps size and nesting change with it, so the result is
     * rebuilt at most twice, scaled by boxW/width×0.99; for example, a 1100-wide result for a 1000
     * box is rebuilt at px·0.9.
     */
    private fun interlockLayout(words: List<String>, emphIdx: Int, px: Float, boxW: Float): LayoutResult {
        var result = build(words, emphIdx, px)
        repeat(2) { if (result.bbox.w > boxW) result = build(words, emphIdx, result.fontPx * (boxW / result.bbox.w) * 0.99f) }
        return result
    }

    /**
     * Time until the next word starts (the last word uses its own end), at least 0.05s.
     */
    private fun roomSec(ws: List<TWord>, i: Int) = max(0.05f, ((ws.getOrNull(i + 1)?.startMs ?: ws[i].endMs) - ws[i].startMs) / 1000f)
    /**
     * Base fades are 340ms for the hero and 240ms for caps, scaled by room/0.6 within 0.28..1; for
     * example, caps with 0.3s of room fade in 120ms.
     */
    private fun fadeMs(ws: List<TWord>, wi: Int, hero: Boolean) =
        (if (hero) 340f else 240f) * (roomSec(ws, wi) / 0.6f).coerceIn(0.28f, 1.0f)

    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
        val ws = line.words; val emphIdx = ws.indexOfFirst { it.isEmph }; val tSpeed = kitOf(i).animSpeed; var count = 0
        ws.forEachIndexed { k, w ->
            val tau = max(80f, fadeMs(ws, k, k == emphIdx)) / tSpeed
            val onset = appearAt(kitOf(i).slot("capsReveal"), ws, k, emphIdx)
            // From a word's onset until 260ms after its fade ends, the key comes from moving(t).
            if (t >= onset && t < onset + tau + 260.0) return moving(t)
            // Otherwise the key is the count of started words, so it changes only when a word
            // starts.
            if (t >= w.startMs) count++
        }
        return count.toLong()
    }

    /** When word k starts to appear under the capsReveal slot ("together", "before" or per word). */
    private fun appearAt(reveal: String?, ws: List<TWord>, k: Int, emph: Int): Double =
        if (reveal == "together") ws[0].startMs.toDouble()
        else if (reveal == "before" && k != emph) ws[0].startMs.toDouble()
        else ws[k].startMs.toDouble()

    override fun layout(i: Int, line: ResolvedLine): Any {
        val ws = line.words; val emphIdx = ws.indexOfFirst { it.isEmph }
        // The hero size is 0.215 of the stage width through sz, times the kit's emphasis size, and
        // at least 12.
        val baseHeroPx = max(12f, sz(stage.w * 0.215f) * kit.emphSizeNative(1f))
        val il = interlockLayout(ws.map { it.text }, emphIdx, baseHeroPx, boxPx * 0.96f)
        // fit only shrinks (capped at 1) in case the rebuilt layout still overflows.
        val fit = min(1.0f, boxPx * 0.96f / max(1f, il.bbox.w)); val iW = il.bbox.w * fit; val iH = il.bbox.h * fit
        // The scaled layout is centred on cx, cy.
        val x0 = cx - iW / 2f; val y0 = cy - iH / 2f
        // The shadow offset and blur scale with cap height; a zero shadowAmount gives zero alpha,
        // and the filter then drops the shadow.
        val shadowDy = il.capH * fit * 0.06f
        val sigma = Ink.textShadowSigma(il.capH * fit * 0.26f)
        val tint = Ink.alphaTint(Color.BLACK, min(1f, SlotFonts.levelMul(kit.slot("shadowAmount")) * 0.55f))
        val shadow = listOf(Shadow(0f, shadowDy, sigma, tint)).filter { Color.alpha(it.color) > 0 }
        val heroInk = heroColor; val capsInk = capsColor
        val placed = il.items.map { it ->
            val wd = ws[it.wi]
            val nonLatin = Script.nonLatin(it.t)
            val px = (if (it.hero) il.fontPx else il.capsPx) * fit
            val text = kit.text(wd, if (it.hero) it.t else caps(it.t))
            // Non-Latin words use IndicFaces at the same weights as the hero (500) and caps (600).
            val font = if (nonLatin) IndicFaces.font(it.t, if (it.hero) 500 else 600)
                       else if (it.hero) heroFont(px) else capsFont(px)
            // Tracking applies only to caps, and not to Indic script.
            val ls = kit.lsEm(px, if (!it.hero && !Script.indic(it.t)) tracking else 0f, wd)
            val run = Run(text, font, px, s, ls, if (nonLatin) IndicFaces.metricsFor(it.t) else null)
            // Item y is taken relative to the layout box top and scaled by fit; baselineFromTop
            // and run.above then turn it into the drawn baseline.
            val baselineY = y0 + (it.y - il.bbox.y0) * fit - baselineFromTop(px, it.hero)
            // A word's own colour overrides the template colours.
            val ink = wd.color ?: if (it.hero) heroInk else capsInk
            PlacedC(wd, run, x0 + (it.x - il.bbox.x0) * fit, baselineY + run.above(1f), ink, it.hero, text)
        }
        // The box is stored as left, top, right, bottom in stage pixels.
        return L(placed, shadow, il.plain, floatArrayOf(x0, y0, iW + x0, iH + y0))
    }

    override fun drawLine(canvas: Canvas, i: Int, line: ResolvedLine, layout: Any, t: Double) {
        val la = layout as L; val ws = line.words; val emphIdx = ws.indexOfFirst { it.isEmph }
        val reveal = kit.slot("capsReveal")
        // One background is drawn behind the whole laid-out block before the words.
        kit.rowBackground(canvas, la.box[0], la.box[1], la.box[2], la.box[3])
        for (pl in la.words) { val wi = ws.indexOf(pl.w)
            val onset = appearAt(reveal, ws, wi, emphIdx)
            // Fade progress runs 0..1; hero timing applies only outside the plain layout.
            val pe = ((t - onset) * kit.animSpeed / max(80f, fadeMs(ws, wi, pl.hero && !la.plain))).toFloat().coerceIn(0f, 1f)
            // The hero uses the kit's entry pose when it returns one. Otherwise opacity is
            // smoothstep 3p²−2p³; for example p = 0.25 gives about 0.16.
            val pose = (if (pl.hero) kit.inAnimPose(onset, t, pl.run.px * 0.30f) else null) ?: Pose(pe * pe * (3f - 2f * pe))
            // Words not yet revealed are skipped.
            if (pose.opacity <= 0f) continue
            // lsShift moves the run by the shift its letter spacing adds.
            kit.paint(canvas, pl.w, pl.run, pl.x + pl.run.lsShift, pl.baseline, t, pl.color, shadows = la.shadow, pose = pose, text = pl.text)
        }
    }

    /**
     * px holds alpha per pixel, row-major, w×h.
     */
    private class Profile(val w: Int, val h: Int, val ox: Float, val oy: Float, val px: ByteArray, val ascent: Float, val descent: Float, val xH: Float, val inkL: Float, val inkR: Float)
    /**
     * x is the left edge and baseline the draw y, both in stage pixels.
     */
    private class PlacedC(val w: TWord, val run: Run, val x: Float, val baseline: Float, val color: Int, val hero: Boolean, val text: String)
    /**
     * box is left, top, right, bottom; plain selects caps timing for every word.
     */
    private class L(val words: List<PlacedC>, val shadow: List<Shadow>, val plain: Boolean, val box: FloatArray)
    /**
     * A non-hero word's text with its index in the line's words.
     */
    private class interlockSmall(val t: String, val wi: Int)
}
