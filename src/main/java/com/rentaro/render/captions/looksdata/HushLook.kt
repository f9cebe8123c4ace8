package com.rentaro.render.captions.looksdata

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.rentaro.core.model.CaptionStyle
import com.rentaro.core.model.ResolvedLine
import com.rentaro.core.model.TWord
import com.rentaro.render.FrameRenderer
import com.rentaro.render.captions.engine.FaceFile
import com.rentaro.render.captions.engine.Family
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Stage
import com.rentaro.render.gpu.Plane
import kotlin.math.min

/**
 * HushLook — near-white sans caption centered on the style's y position.
 * Words are paired two to a line, each glyph squeezed narrow, and the
 * whole caption sized to fit the frame. A word appears once it starts,
 * drawn with a soft glow in its own color.
 */
class HushLook(
    private val lines: List<ResolvedLine>,
    private val style: CaptionStyle,
    width: Int, height: Int
) : FrameRenderer {
    private val stage = Stage(width, height)
    private val s = stage.s
    /**
     * A non-finite or non-positive scale falls back to 1.
     */
    private val fontScale = style.sizeScale.takeIf { it.isFinite() && it > 0 } ?: 1f
    private val cy = stage.h * style.yPercent / 100f

    // Visible words of each cue; a cue whose words are all hidden keeps them all.
    private val caps = lines.map { l -> l.words.filter { !it.hidden }.ifEmpty { l.words } }
    private val from = DoubleArray(caps.size) { caps[it].first().startMs.toDouble() }
    private val until = DoubleArray(caps.size) { i ->
        if (i + 1 < caps.size) from[i + 1] - GAP_MS else caps[i].last().endMs + 4000.0
    }
    private val ink = style.textColor ?: INK

    private fun runOf(t: String, px: Float) =
        Run(t, if (Script.nonLatin(t)) IndicFaces.font(t, 400) else FontBook.font(ARIMO, weight = 400, px = px), px, s)

    private fun widthSum(idx: IntRange, runs: List<Run>) = idx.sumOf { runs[it].width.toDouble() }
    private fun spanOf(idx: IntRange, runs: List<Run>, gap: Float): Float =
        (widthSum(idx, runs).toFloat() + (idx.count() - 1) * gap)

    /** A laid-out cue. Built once per cue, replayed every frame. */
    private class Block(val runs: List<Run>, val x: FloatArray, val base: FloatArray)

    private val blocks = arrayOfNulls<Block>(caps.size)
    /** Per-thread scratch paint for drawing words. */
    private val work = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG) }

    /**
     * Laid out on first use and stored.
     */
    private fun block(i: Int): Block = blocks[i] ?: run {
        val ws = caps[i]
        val texts = ws.map { it.text.trim() }
        // width at a 100px reference font, so the size we apply scales it.
        val ref = texts.map { runOf(it, 100f) }
        val sp = Run(" ", ref.first().font, 100f, s).width

        // ── line shapes: two per line while the squeezed pair fits
        //    560px at the reference size, else a word alone. ──
        val idxs = ArrayList<IntRange>()
        var i2 = 0
        while (i2 < texts.size) {
            // Words of 300 and 350 with a 28 space give 678 × 0.82 ≈ 556, which is within 560, so
            // they share a line.
            val pair = i2 + 1 < texts.size &&
                (ref[i2].width + sp + ref[i2 + 1].width) * SQUEEZE <= 560f
            idxs.add(if (pair) i2..(i2 + 1) else i2..i2)
            i2 += if (pair) 2 else 1
        }

        // ── size: capped by MAX, by FIT·width for the widest line and
        //    by the TALL band for the whole stack. ──
        val naturalPx = run {
            // 71.5 is FIT times 100: widths are measured at a 100px font, so dividing by the
            // squeezed widest span gives the font size at which that line fills 71.5% of the
            // width. With w = 1000 and a widest span of 1000, that is 71500 / 820 ≈ 87.2px.
            val wPx = 71.5f * stage.w                // FIT·width in 100px-reference units
            val widest = idxs.maxOf { spanOf(it, ref, sp) }
            val bandH = stage.h * TALL
            // The smallest of three limits wins. With h = 1000 and two lines, MAX allows 122.4 and
            // TALL allows 280 / 2.04 ≈ 137.3, so the 87.2 width limit applies before fontScale.
            min(stage.h * MAX, min(wPx / (widest * SQUEEZE), bandH / (idxs.size * PITCH))) * fontScale
        }
        val runs = texts.map { runOf(it, naturalPx) }
        val space = sp * naturalPx / 100f
        val naturalWidest = idxs.maxOf { spanOf(it, runs, space) }
        // Centers the whole stack on cy, so the caption grows up and down from the style's y
        // position.
        val top = cy - idxs.size * PITCH * naturalPx / 2f
        val x = FloatArray(texts.size); val base = FloatArray(texts.size)
        idxs.forEachIndexed { li, r ->
            val lineTop = top + li * PITCH * naturalPx
            val ln = spanOf(r, runs, space) * SQUEEZE
            if (li == idxs.size - 1 || r.count() == 1) {
                // the last line and single words stay centered.
                var p = stage.w / 2f - ln / 2f
                for (j in r) { x[j] = p; base[j] = lineTop + BASELINE * naturalPx; p += (runs[j].width + space) * SQUEEZE }
            } else {
                // spread the pair to both edges of the widest line.
                val gap = (naturalWidest * SQUEEZE - widthSum(r, runs).toFloat() * SQUEEZE) / (r.count() - 1)
                var p = stage.w / 2f - naturalWidest * SQUEEZE / 2f
                for (j in r) { x[j] = p; base[j] = lineTop + BASELINE * naturalPx; p += runs[j].width * SQUEEZE + gap }
            }
        }
        Block(runs, x, base).also { blocks[i] = it }
    }

    /** caps hold in order, so the active one is a binary search. */
    private fun capAt(t: Double): Int {
        var lo = 0; var hi = from.size - 1; var a = -1
        // Finds the last cue starting at or before t. That cue is shown only until its end, which
        // is GAP_MS before the next start or 4000ms after its last word for the final cue.
        while (lo <= hi) { val mid = (lo + hi) ushr 1; if (from[mid] <= t) { a = mid; lo = mid + 1 } else hi = mid - 1 }
        return if (a >= 0 && t < until[a]) a else -1
    }

    /** The ink changes only when the active cue changes or a word in it
     *  starts. Key = cue index + count of started words. */
    override fun frameKey(timeUs: Long): Long {
        val t = timeUs / 1000.0
        val c = capAt(t); if (c < 0) return -1L
        // The count sits in the low 40 bits and the cue index above it, so any change to either
        // gives a new key. No active cue gives -1.
        var n = 0L; for (w in caps[c]) if (w.startMs <= t) n++
        return (c.toLong() shl 40) or n
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        val t = timeUs / 1000.0
        val c = capAt(t); if (c < 0) return   // no active cue: nothing drawn
        val b = block(c)
        val ws = caps[c]

        // Reset from the run's paint for every word, since the scratch paint keeps the last word's
        // color, shadow and scale.
        val paint = work.get()!!
        for (i in ws.indices) {
            if (ws[i].startMs > t) continue   // not started yet
            val run = b.runs[i]
            // glow pass: transparent text casting a shadow in the word's
            // color, then the text itself at 85% alpha. A word without its
            // own color uses the style color.
            paint.set(run.paint); paint.textScaleX = SQUEEZE
            // A transparent fill with a shadow paints only the glow; the shadow must be cleared
            // before the second pass or the text would glow twice.
            paint.color = Color.TRANSPARENT
            // An opaque shadow color would take the fill's zero alpha, so it is kept just below opaque.
            val glow = (ws[i].color ?: ink).let { if (Color.alpha(it) == 255) (it and 0x00FFFFFF) or (254 shl 24) else it }
            paint.setShadowLayer(Ink.radiusForSigma(s * SOFT), 0f, 0f, glow)
            // Layout is in stage units; multiplying by s gives canvas pixels.
            canvas.drawText(run.text, b.x[i] * s, b.base[i] * s, paint)
            paint.clearShadowLayer()
            paint.color = Ink.alphaTint(ws[i].color ?: ink, 0.85f)
            canvas.drawText(run.text, b.x[i] * s, b.base[i] * s, paint)
        }
    }

    companion object {
        /** horizontal glyph squeeze (text scale X). */
        private const val SQUEEZE  = 0.82f
        /** share of the frame width the widest line may take. */
        private const val FIT      = 0.715f
        /** baseline offset inside a line, in font sizes. */
        private const val BASELINE = 0.86f
        /** line pitch, in font sizes. */
        private const val PITCH    = 1.02f
        /** max stack height, as a share of the frame height. */
        private const val TALL     = 0.28f
        /** max font size, as a share of the frame height. */
        private const val MAX      = 0.1224f

        private const val PAIR_EM = 5.6f
        private const val SOFT    = 0.6f   // glow sigma, in stage units
        private const val GAP_MS  = 163.0  // a cue ends this long before the next starts

        private val INK = Color.rgb(242, 242, 242)
        val ARIMO = Family("\"LyricArimo\", sans-serif", FaceFile("fonts/LyricArimo-Latin.ttf", 400))
    }
}
