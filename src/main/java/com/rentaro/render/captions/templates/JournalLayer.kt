/*
 * Computes each word's look for a caption row whose words write in as they are spoken, hold, then
 * shift toward an exit colour and fade out before the line's window closes. slotsOf turns the
 * kit's slot strings into a Slots bundle of timings and looks. prepare fits the row once per line
 * and stores the font size, gap, exit start and per-word stagger in a Prep, which rowBox and look
 * read back. stateKey repeats the same entrance and exit timing, returning moving(t) while a word
 * is writing or the exit runs, and the spoken-word count otherwise.
 */
package com.rentaro.render.captions.templates

import android.graphics.Color

import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Family
import com.rentaro.render.captions.engine.Fit
import com.rentaro.render.captions.engine.Font
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Metrics
import com.rentaro.render.captions.engine.Motion
import com.rentaro.render.captions.engine.Pose
import com.rentaro.render.captions.engine.RowBox
import com.rentaro.render.captions.engine.RowTemplate
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Shadow
import com.rentaro.render.captions.engine.WordLook
import com.rentaro.render.captions.style.CaptionKit
import com.rentaro.render.captions.style.SlotFonts

import kotlin.math.max
import kotlin.math.roundToInt

/**
 * JOURNAL — handwritten ink. Each word writes in (fade, scale and blur settle) as it is spoken,
 * the line then holds in the hand, and before the line's window ends each word travels toward the
 * exit ink and erases, in sequence or together. States are exclusive: writing | travel | hand.
 * Motion/travel/fade timings are in milliseconds.
 */
class JournalLayer(lines: List<ResolvedLine>, style: CaptionStyle, w: Int, h: Int) :
    RowTemplate(lines, style, w, h) {

    private val accent: Int? = style.accentColor

    /**
     * Resolved slot values; wTravel and wFade are the per-word exit travel and fade durations in
     * ms, and seq is true when words leave one after another.
     */
    private class Slots(
        val family: Family, val italic: Boolean, val color: Int?, val exitInk: Int, val blur: Float,
        val strokeEm: Float, val wTravel: Double, val wFade: Double, val seq: Boolean,
        val sweep: Double, val shadow: Float, val upper: Boolean,
    )

    /**
     * Per-line values from prepare: font px, row gap, the time the first word starts its exit, and
     * the delay between successive words' exits.
     */
    private class Prep(val px: Float, val gap: Float, val exitFrom: Double, val stagger: Double, val sl: Slots)

    private fun slotsOf(k: CaptionKit): Slots {
        // the slot's value when it is one of the allowed values, else the default
        fun one(name: String, allowed: Set<String>, default: String): String =
            k.slot(name)?.takeIf { it in allowed } ?: default

        /**
         * exitLead picks a (travel, fade) pair in ms: short 90/70, normal 150/100, long 260/140.
         */
        val ico = one("exitLead", setOf("short", "normal", "long"), "normal")
        val pair = when (ico) {
            "short" -> Pair(90.0, 70.0)
            "long" -> Pair(260.0, 140.0)
            else -> Pair(150.0, 100.0)
        }
        var seq = pair.first; var un = pair.second
        val seq2 = one("exitOrder", setOf("together", "sequence"), "sequence") == "sequence"
        val ff = k.slotFamily("font", Fonts.CAVEAT)
        val fi = k.slotItalic("font", false)
        val fc = k.slotColor("color")
        val exitC = k.slotColor("exitColor") ?: -1564630       // #E8202A
        val bl = one("entrance", setOf("soft", "normal", "strong"), "normal")
        val blur = if (bl == "soft") 0.13f else if (bl == "strong") 0.36f else 0.22f
        val st = one("weight", setOf("regular", "medium", "bold"), "medium")
        val strokeEm = if (st == "regular") 0.0f else if (st == "bold") 0.055f else 0.03f
        /**
         * Sequenced exits shorten each word's own motion, since they are spread out in time;
         * normal becomes 63 ms travel and 46 ms fade.
         */
        if (seq2) { seq *= 0.42; un *= 0.46 }
        val sw = one("sweep", setOf("tight", "normal", "wide"), "normal")
        val sweep = if (sw == "tight") 0.55 else if (sw == "wide") 1.6 else 1.0
        /**
         * Unknown or missing shadowAmount values reach levelMul as null.
         */
        val sh = SlotFonts.levelMul(k.slot("shadowAmount")?.takeIf { it in setOf("off", "low", "normal", "high") })
        return Slots(ff, fi, fc, exitC, blur, strokeEm, seq, un, seq2, sweep, sh, k.slot("uppercase") == "true")
    }

    private fun roomMs(line: ResolvedLine, k: Int): Double {
        val w = line.words[k]
        // The last word has no successor, so its room runs to its own end time.
        val next = line.words.getOrNull(k + 1)?.startMs ?: w.endMs
        // Floored at 50 ms so zero or negative gaps still give a usable duration; a start of 1000
        // and next start of 1300 gives 300.
        return maxOf(50.0, (next - w.startMs).toDouble())
    }

    /**
     * 85% of the room, clamped to 170..460 ms: a 300 ms room gives 255, a 100 ms room gives 170.
     */
    private fun entranceMs(line: ResolvedLine, k: Int): Double =
        maxOf(170.0, minOf(460.0, roomMs(line, k) * 0.85))

    override fun stateKey(i: Int, line: ResolvedLine, t: Double): Long {
        for (k in line.words.indices)
            // The writing check runs first, so a word still writing during the exit phase also
            // keeps the key moving.
            if (t - line.words[k].startMs in 0.0..<entranceMs(line, k)) return moving(t)   // writing
        val sl = slotsOf(kitOf(i))
        val stagger = stagger(line.words.size, sl)
        // Total exit span: the last word starts (n-1) staggers after the first and then travels
        // and fades.
        val seqTotal = sl.wTravel + sl.wFade + stagger * (line.words.size - 1)
        if (t >= clock.windowEnd(i) - seqTotal) return moving(t)                         // travel
        return spokenCount(line, t).toLong()                                             // hand
    }

    /**
     * Returns 0 when words leave together or there is only one word; otherwise the smallest of
     * three caps, all scaled by sweep.
     */
    private fun stagger(n: Int, sl: Slots): Double {
        if (!sl.seq || n < 2) return 0.0
        val wp = sl.wTravel + sl.wFade
        // Normal sequence, sweep 1, 4 words: wp = 109, so min(80, 87.2, 72.67) = 72.67 ms between
        // exits.
        return minOf(sl.sweep * 80.0, 0.8 * wp * sl.sweep / 1.0, 2.0 * wp * sl.sweep / (n - 1))
    }

    override fun prepare(line: ResolvedLine): Any {
        val sl = slotsOf(kit)
        val target = sz(28f)
        // Also serves as the unfitted row gap, 0.34 of the target size.
        val exitPxMax = target * 0.34f
        // Uppercasing happens before measuring so the fitted widths match the text look later
        // draws with upper set.
        val fit = rowFit(line.words.map { Fit.Item(if (sl.upper) Script.upper(it.text) else it.text, target * it.scale, 0.86f) }, exitPxMax, 0.92f)
        // Mirrors stateKey's exit span so the last word's fade ends exactly at the window end.
        val exitFrom = clock.windowEnd(line.index) - (sl.wTravel + sl.wFade + (line.words.size - 1) * stagger(line.words.size, sl))
        // Font size never drops below 8; the gap shrinks by the same fit factor as the text.
        return Prep(maxOf(8f, target * fit), exitPxMax * fit, exitFrom, stagger(line.words.size, sl), sl)
    }

    override fun rowBox(line: ResolvedLine, prep: Any, t: Double): RowBox {
        val gap = (prep as Prep).gap
        return RowBox(gap, gap, true, 1.0f, true)
    }

    override fun look(line: ResolvedLine, prep: Any, k: Int, w: TWord, t: Double): WordLook {
        prep as Prep
        val sl = prep.sl
        // Entrance progress from 0 before the word starts to 1 after its entrance duration, eased.
        val write = Motion.easeOut(Motion.clamp01(((t - w.startMs) / entranceMs(line, k)).toFloat()))
        // Words leave in index order, each delayed by stagger; with together exits stagger is 0
        // and all leave at once.
        val exitStart = prep.exitFrom + k * prep.stagger
        val p = t - exitStart
        // Before exitStart p is negative and clamps to 0; max(1.0, …) keeps the divisor non-zero.
        val travel = smooth((p / max(1.0, sl.wTravel)).toFloat())
        // Fading begins only once travel has finished, going from 1 to 0 over wFade.
        val erase = 1f - smooth(((p - sl.wTravel) / max(1.0, sl.wFade)).toFloat())
        // The settled hand uses the selected line colour when set, then the user text colour,
        // else white.
        val base = sl.color ?: userText ?: -1
        // A word's own colour wins outright and ignores the exit travel; otherwise the accent (for
        // emphasis words) or base is blended toward exitInk.
        val ink = w.color ?: mix(if (accent != null && w.emphasis) accent else base, sl.exitInk, travel)
        val px = prep.px * w.scale
        // non-Latin words use the Indic faces and are never slanted
        val nonLatin = Script.nonLatin(w.text)
        val font: Font?
        val metrics: Metrics?
        if (nonLatin) {
            font = IndicFaces.font(w.text, 400)
            metrics = IndicFaces.metricsFor(w.text)
        } else {
            metrics = null
            font = null
        }
        // Shadow for px 40 and shadow 1: y offset 1.4, blur input 6.4, alpha round(127.5) = 128;
        // blur while writing is blur·px·(1−write), e.g. 0.22·40·0.5 = 4.4.
        return WordLook(
            family = sl.family, weight = 400, px = px, color = ink, upper = sl.upper, italic = sl.italic && !nonLatin,
            shadows = if (sl.shadow <= 0f) emptyList() else listOf(Shadow(0f, oneDecimal(0.035f * px * sl.shadow), Ink.textShadowSigma(oneDecimal(0.16f * px * sl.shadow)), Color.argb(Math.round(sl.shadow * 0.5f * 255f).coerceIn(0, 255), 0, 0, 0))),
            strokeEm = sl.strokeEm, strokeColor = ink, metrics = metrics,
            pose = Pose(opacity = write * erase, scale = 0.95f + write * 0.05f, blur = if (write >= 1f) 0f else sl.blur * px * (1f - write)),
            lineHeight = 1.24f, fontOverride = font,
        )
    }

    /**
     * Smoothstep 3c²−2c³ on the clamped input; 0.5 maps to 0.5, 0.25 to 0.15625.
     */
    private fun smooth(t: Float): Float { val c = Motion.clamp01(t); return c * c * (3f - 2f * c) }
    /**
     * Rounds to one decimal place, so 1.44 becomes 1.4.
     */
    private fun oneDecimal(v: Float): Float = (v * 10f).roundToInt() / 10f
    /**
     * Per-channel linear blend of RGB; the result is fully opaque, as Color.rgb drops alpha.
     * Channels 0 and 200 at t 0.5 give 100.
     */
    private fun mix(a: Int, b: Int, t: Float): Int {
        val c = Motion.clamp01(t)
        fun m(x: Int, y: Int) = Fit.jsRound((x + (y - x) * c).toDouble()).toInt()
        return Color.rgb(m(Color.red(a), Color.red(b)), m(Color.green(a), Color.green(b)), m(Color.blue(a), Color.blue(b)))
    }
}
