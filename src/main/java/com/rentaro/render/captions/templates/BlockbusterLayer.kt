package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.style.SlotFonts
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Blockbuster: a two-tier headline. Tier 1 "red" words are upper-case condensed caps (ANTON) with a
 * coloured glow and black drop shadows; tier 2 "script" words are set in GREAT VIBES on a row beneath.
 * The two rows overlap by default (`overlap` slot), unless the script row holds non-Latin text.
 *
 * Each word fades in and slides into place with its own pace (faster for rapid runs). The red row is
 * additionally scaled horizontally from 0.83 to 0.885 about the column centre (`tracking` slot; when it
 * is "false" the scale stays at 0.885). Both rows are fit-shrunk to the box width.
 */
class BlockbusterLayer(
    lines: List<ResolvedLine>,
    style: CaptionStyle,
    w: Int,
    h: Int,
) : CaptionLayer(lines, style, w, h) {

    // Fraction of the stage width used for the red-tier size.
    private val redPct = 0.0705f

    /** Crimson ink — slot, then accent, then the default crimson. */
    private val red: Int get() = kit.slotColor("redColor") ?: accentColor ?: 0xFFFA232D.toInt()

    /** Script ink — slot, then user text colour, then white. */
    private val script: Int get() = kit.slotColor("scriptColor") ?: userText ?: -1

    /** Red-tier size = `max(8, sz(stageW·redPct))` — the sole unit for the ANTON block. */
    private val redPx: Float get() = max(8f, sz(stage.w * redPct))
    /** Script-tier nominal = `round(redPx·1.355)`. */
    private val scriptPx: Float get() = Fit.jsRound(redPx * 1.355f)

    /**
     * Shadow offsets and blurs are authored for a 15.5 px red size. With redPx = 31, n = 4 gives
     * 8.
     */
    private fun redScaled(n: Float): Float = max(1f, Fit.jsRound(n * redPx / 15.5f))
    private fun scriptScaled(n: Float): Float = max(1f, Fit.jsRound(n * scriptPx / 21f))

    /**
     * The colour is forced opaque first, so the tint alpha (capped at 1) alone sets the
     * transparency.
     */
    private fun rgba(c: Int, a: Float): Int = Ink.alphaTint(c or 0xFF000000.toInt(), min(1f, a))

    // ============================ timing ============================

    /** Per-word inter-reveal room = `words[i+1].start − words[i].start`, else `w.end − w.start`, floored
        so a degenerate word never divides the pace by ~0. */
    private fun wordRoomSec(ws: List<TWord>, i: Int): Float =
        max(0.05f, ((ws.getOrNull(i + 1)?.startMs ?: ws[i].endMs) - ws[i].startMs) / 1000f)

    /** `clamp(room/base, 0.28, 1)` — rapid runs speed up and ease back to normal. */
    private fun paceFactor(room: Float, full: Float): Float =
        (room / full).coerceIn(0.28f, 1f)

    /** Tracking duration = `max(700, min(2600, 0.85·span))` ms. */
    private fun trackMs(spanSec: Float): Int =
        Fit.jsRound(max(700f, min(2600f, spanSec * 1000f * 0.85f))).toInt()

    // ============================ geometry ============================

    /** Number of leading words on the red row: about 60%, fewer while too wide, but at least 35%. */
    private fun split(widths: List<Float>, limit: Float): Int {
        // Zero words gives 0 and one word gives 1, so a single word always lands on the red row.
        val n = widths.size
        if (n <= 1) return n
        // Start near 60%, but leave at least one word for the script row. For n = 5, k = 3 and
        // minA = 2.
        var k = max(1, min(n - 1, Fit.jsRound(0.60f * n).toInt()))
        val minA = max(1, kotlin.math.ceil(0.35f * n).toInt())
        var acc = 0f
        for (i in 0 until k) acc += widths[i]
        // Trailing words are moved to the script row while the red row is too wide, but never
        // below minA. The last word can therefore still overflow the limit.
        while (k > minA && acc > limit) { k -= 1; acc -= widths[k] }
        return k
    }

    // ============================ layout ============================

    private class Placed(
        val run: Run,
        val x: Float,
        val baseline: Float,
        val color: Int,
        val w: TWord,
        val idx: Int,
        val red: Boolean,
        val shadows: List<Shadow>,
        val fadeMs: Int,
        val liftMs: Int,
    )

    private class RowRect(val left: Float, val top: Float, val right: Float, val bottom: Float, val red: Boolean)

    private class Layout(
        val words: List<Placed>,
        val firstStart: Long,
        val trackMs: Int,
        /** The smaller of the two tiers' fit-to-box factors. */
        val fit: Float,
        val tier1Center: Float,
        val rows: List<RowRect>,
    )

    /** Approximate advance per codepoint, in units of the font size. */
    private fun auraUnit(cp: Int): Float {
        if (cp < 128) {
            val c = cp.toChar()
            when {
                "mwMW@".indexOf(c) >= 0 -> return 0.92f
                c in 'A'..'Z' || c in '0'..'9' -> return 0.66f
                "ilIjt.,'!|".indexOf(c) >= 0 -> return 0.30f
                "fr".indexOf(c) >= 0 -> return 0.42f
                c in 'a'..'z' -> return 0.54f
            }
        }
        /**
         * ASCII characters not listed above fall through here. A space gets 0.32, and the rest
         * defer to Fit.charUnit.
         */
        if (Character.isWhitespace(cp)) return 0.32f
        return Fit.charUnit(cp)
    }

    private fun auraW(t: String, px: Float): Float {
        var s = 0f; var i = 0
        while (i < t.length) {
            // Stepping by codepoint counts a surrogate pair once.
            val cp = t.codePointAt(i)
            s += auraUnit(cp); i += Character.charCount(cp)
        }
        return s * px
    }

    /** Extra width for capital letters in a script word. */
    private fun capsExtra(t: String, px: Float): Float {
        var e = 0f
        // Each capital is widened to 1.11 units. For example, 'A' adds (1.11 − 0.66)·px.
        for (ch in t) if (ch in 'A'..'Z') e += 1.11f - auraUnit(ch.code)
        return e * px
    }

    private fun fitOf(words: List<TWord>, px: Float, gap: Float, upper: Boolean): Float {
        var acc = 0f
        for (x in words) acc += if (upper) auraW(Script.upper(x.text), px) else (auraW(x.text, px) + capsExtra(x.text, px))
        acc += gap * max(0, words.size - 1)
        // Upper-case widths use the final 0.885 tracking scale. Script widths are taken at 0.91.
        val natural = if (upper) acc * 0.78f * 0.885f else acc * 0.91f
        // This is a shrink-only factor floored at 0.25. A natural width of 1000 in an 800 box
        // gives 0.8. An empty tier measures 0 and yields 1.
        return if (natural > boxPx) max(0.25f, boxPx / natural) else 1f
    }

    private fun runOf(word: TWord, red: Boolean): Run {
        val nominal = if (red) redPx else scriptPx
        val f = nominal * kit.zoom(word)
        if (Script.nonLatin(word.text)) {
            val fonts = IndicFaces.font(word.text, if (red) 700 else 400)
            // Non-Latin words skip upper-casing, kit.text and letter spacing. Only the weight
            // differs per tier.
            return Run(word.text, fonts, f, s, 0f, IndicFaces.metricsFor(word.text))
        }
        return if (red) {
            val text = kit.text(word, Script.upper(word.text))
            Run(text, kit.font(kit.slotFamily("condFont", Fonts.ANTON), 700,
                kit.slotItalic("condFont", false), f, word), f, s, kit.lsEm(f, 0.035f, word))
        } else {
            val text = kit.text(word, word.text)
            Run(text, kit.font(kit.slotFamily("scriptFont", Fonts.GREAT_VIBES), 400,
                kit.slotItalic("scriptFont", false), f, word, true), f, s, kit.lsEm(f, 0.02f, word))
        }
    }

    private fun place(
        rows: ArrayList<RowRect>, top: Float, aR: Float, aS: Float, all: List<TWord>,
        red: Boolean, inkRed: Int, inkScript: Int, redSh: List<Shadow>, scriptSh: List<Shadow>,
        arr: List<TWord>, runs: List<Run>, gap: Float,
        startIdx: Int, acc: ArrayList<Placed>,
    ) {
        val rowH = if (red) aR else aS
        var rw = 0.0
        for (r in runs) rw += r.width
        val rowW = rw.toFloat() + gap * max(0, runs.size - 1)
        var rx = cx - rowW / 2
        rows.add(RowRect(rx, top, rx + rowW, top + rowH, red))
        arr.forEachIndexed { k, w ->
            val r = runs[k]
            // The room is indexed in the whole line, so the last red word's room runs to the first
            // script word.
            val roomSec = wordRoomSec(all, startIdx + k)
            val roomF = paceFactor(roomSec, 0.65f)
            acc.add(Placed(r, rx, top + r.above(1f), w.color ?: if (red) inkRed else inkScript,
                w, startIdx + k, red, if (red) redSh else scriptSh,
                Fit.jsRound(300f * roomF).toInt(), Fit.jsRound(650f * roomF).toInt()))
            rx += r.width + gap
        }
    }

    override fun layout(anchorIdx: Int, line: ResolvedLine): Any {
        val words = line.words
        val aR = redPx
        val aS = scriptPx
        val inkRed = red
        val inkScript = script

        // ---- split + tier sizes + shadow stacks ----
        val nomCaps = max(8f, Fit.jsRound(stage.w * 0.0705f))
        val sizes = words.map { auraW(Script.upper(it.text), nomCaps) * 0.885f }
        // The red row aims for at most 64% of the box width, measured at the condensed 0.885
        // scale.
        val firstN = split(sizes, boxPx * 0.64f)
        val Tb = words.subList(0, firstN)
        val Ts = words.subList(firstN, words.size)
        val aGb = kit.wordGap(Fit.jsRound(0.194f * aR))
        val aGs = kit.wordGap(Fit.jsRound(0.524f * aS))

        val glow = SlotFonts.levelMul(kit.slot("glowAmount"))
        val loft = SlotFonts.levelMul(kit.slot("shadowAmount"))
        val scriptHero = Ts.any { Script.nonLatin(it.text) }
        // Both rows share the smaller factor, so they shrink together.
        val fit = min(fitOf(Tb, aR, aGb, true), fitOf(Ts, aS, aGs, false))

        // Glow in the row's ink, then black drop shadows; fully transparent ones are dropped.
        val redSh = listOf(
            Shadow(0f, 0f, Ink.textShadowSigma(redScaled(4f)), rgba(inkRed, 0.32f * glow)),
            Shadow(0f, 0f, Ink.textShadowSigma(redScaled(10f)), rgba(inkRed, 0.28f * glow)),
            Shadow(0f, 0f, Ink.textShadowSigma(redScaled(18f)), rgba(inkRed, 0.16f * glow)),
            Shadow(0f, redScaled(2f), Ink.textShadowSigma(redScaled(4f)), Ink.alphaTint(0xFF000000.toInt(), min(1f, 0.62f * loft))),
            Shadow(0f, redScaled(5f), Ink.textShadowSigma(redScaled(14f)), Ink.alphaTint(0xFF000000.toInt(), min(1f, 0.50f * loft)))
        ).filter { Color.alpha(it.color) > 0 }

        val scriptSh = listOfNotNull(
            Shadow(0f, 0f, Ink.textShadowSigma(scriptScaled(5f)), rgba(inkScript, 0.50f)),
            Shadow(0f, 0f, Ink.textShadowSigma(scriptScaled(13f)), rgba(inkScript, 0.26f)),
            Shadow(0f, scriptScaled(2f), Ink.textShadowSigma(scriptScaled(4f)), Ink.alphaTint(0xFF000000.toInt(), min(1f, loft * 0.90f))),
            Shadow(0f, scriptScaled(5f), Ink.textShadowSigma(scriptScaled(16f)), Ink.alphaTint(0xFF000000.toInt(), min(1f, 0.80f * loft)))
        ).filter { Color.alpha(it.color) > 0 }

        val Bs = Tb.map { runOf(it, true) }
        val Ss = Ts.map { runOf(it, false) }
        val overlap = kit.slot("overlap") == "false"

        // A negative stack gap pulls the script row up over the red row. For aR = 40 it is
        // −round(15.48) = −15. A non-Latin script row, or the `overlap` slot set to "false", gives
        // a positive 0.06·aR gap instead.
        val stack = kit.stackGap(if (!scriptHero && !overlap) -Fit.jsRound(0.387f * aR) else Fit.jsRound(0.060f * aR))
        val hB = if (Tb.isNotEmpty()) aR else 0f
        val hS = if (Ts.isNotEmpty()) aS else 0f
        // The stack gap counts only when both rows exist. The block is then centred on cy.
        val total = hB + hS + (if (Tb.isNotEmpty() && Ts.isNotEmpty()) stack else 0f)
        var top = cy - total / 2
        val placed = ArrayList<Placed>()
        val rows = ArrayList<RowRect>()
        // Indexing words[0] and words.last() requires a non-empty line. The span is floored at 0.3
        // s.
        val spanSec = max(0.3f, (words.last().endMs - words[0].startMs) / 1000f)
        if (Tb.isNotEmpty()) {
            place(rows, top, aR, aS, words, true, inkRed, inkScript, redSh, scriptSh, Tb, Bs, aGb, 0, placed)
            top += hB + stack
        }
        if (Ts.isNotEmpty()) {
            place(rows, top, aR, aS, words, false, inkRed, inkScript, redSh, scriptSh, Ts, Ss, aGs, firstN, placed)
        }
        // A 2 s span tracks for 1700 ms. Short spans clamp to 700 ms, long ones to 2600 ms.
        return Layout(placed, words[0].startMs, trackMs(spanSec), fit, cx, rows)
    }

    // ============================ draw ============================

    /** Horizontal tracking scale of the red row, easing from 0.83 to 0.885. */
    private fun track(elapsed: Float, trackMs: Int): Float {
        // Tracking holds at 0.83 for the first 60 ms, then eases out (exponent 2.2) to 0.885. The
        // divisor is floored at 200 ms so a tiny trackMs cannot jump straight to the end.
        val z = ((elapsed - 60f) / max(200, trackMs)).coerceIn(0f, 1f)
        val ease = 1f - (1f - z).pow(2.2f)
        return 0.830f + (0.885f - 0.830f) * ease
    }

    /** Smoothstep fade-in over [fadeMs]. */
    private fun scriptFade(elapsed: Float, fadeMs: Int): Float {
        val z = (elapsed / max(60, fadeMs)).coerceIn(0f, 1f)
        return z * z * (3f - 2f * z)
    }

    /** Remaining slide offset, easing out from [distance] to 0 over [liftMs]. */
    private fun wordSlide(elapsed: Float, distance: Float, liftMs: Int): Float {
        val z = (elapsed / max(80, liftMs)).coerceIn(0f, 1f)
        // This reduces to distance·(1−z)³, so halfway through (z = 0.5) an eighth of the distance
        // remains.
        return distance * (1f - (1f - (1f - z).pow(3f)))
    }

    /** Animated while the line enters or tracks, or while any word is still fading in; else the idle key. */
    override fun stateKey(anchorIdx: Int, line: ResolvedLine, t: Double): Long {
        val ws = line.words
        val el = (t - ws[0].startMs) * kitOf(anchorIdx).animSpeed
        // The thresholds mirror drawLine: the 100 ms line fade, and the tracking window (trackMs
        // plus its 60 ms delay).
        if (el < 100 || el < trackMs(max(0.3f, (ws.last().endMs - ws[0].startMs) / 1000f)) + 60) return moving(t)
        for (i in ws.indices) {
            val e = (t - ws[i].startMs) * kitOf(anchorIdx).animSpeed
            val hold = paceFactor(wordRoomSec(ws, i), 0.65f)
            // Only the lift is tested, because 650·pace always outlasts the 300·pace fade. The −1
            // ms tolerance treats a word starting right now as moving.
            if (e >= -1.0 && e < Fit.jsRound(650f * hold) + 1f) return moving(t)
        }
        return 0L
    }

    override fun drawLine(canvas: Canvas, anchorIdx: Int, line: ResolvedLine, layout: Any, t: Double) {
        val lay = layout as Layout
        val speed = kit.animSpeed
        val elapsed = ((t - lay.firstStart) * speed).toFloat()
        // The whole line fades in over its first 100 ms, and nothing is drawn before the first
        // word starts.
        val hold = (elapsed / 100f).coerceIn(0f, 1f)
        if (hold <= 0f) return
        val trk = if (kit.slot("tracking") == "false") 0.885f else track(elapsed, lay.trackMs)
        val aR = redPx
        val aS = scriptPx
        // Red row first, then the script row; each row's background is drawn under its words.
        for (pass in 0 until 2) {
            val red = pass == 0
            // Only the red row gets the tracking scale. The script row uses fit alone.
            val aFit = if (red) lay.fit * trk else lay.fit
            // The row background is scaled together with its words about the tier-1 centre.
            canvas.save()
            // The scale is horizontal only, so baselines and row tops keep their y.
            canvas.scale(aFit, 1f, lay.tier1Center * s, 0f)
            for (cell in lay.rows) {
                if (cell.red != red) continue
                kit.rowBackground(canvas, cell.left, cell.top, cell.right, cell.bottom)
            }
            for (cw in lay.words) {
                if (cw.red != red) continue
                val raw = ((t - cw.w.startMs) * speed).toFloat()
                // A kit-supplied entrance pose replaces the built-in fade and slide. Either one is
                // still multiplied by the line fade.
                val pose = kit.inAnimPose(cw.w.startMs.toDouble(), t, (if (cw.red) aR else aS) * 0.16f)
                val base = if (pose == null) {
                    val opacity = scriptFade(raw, cw.fadeMs)
                    // Residual offsets under 0.01 snap to 0, so a finished word rests exactly on
                    // its baseline.
                    val y = wordSlide(raw, (if (cw.red) aR else aS) * 0.16f, cw.liftMs).let { if (it > 0.01f) it else 0f }
                    Pose(opacity * hold, 0f, 0f, y)
                } else pose.copy(opacity = pose.opacity * hold)
                if (base.opacity <= 0f) continue
                val r = cw.run
                kit.paint(canvas, cw.w, r, cw.x + r.lsShift, cw.baseline, t, cw.color, shadows = cw.shadows, pose = base)
            }
            canvas.restore()
        }
    }
}
