/*
 * Draws one phrase as a black card with its words punched out, sized to fill a fixed width.
 * `shown(t)` counts how many words have started by t, and `lay(n)` builds the layout for that many
 * words. `lay` splits the words into one or two rows, picks a text size, centres each row and sets
 * baselines, then caches the result per word count. `paint` fades a black layer in from the first
 * word's onset and erases each laid word from it with a destination-out paint.
 */
package com.rentaro.render.captions.looksdata

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Advance
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.IndicFaces
import com.rentaro.render.captions.engine.Run
import com.rentaro.render.captions.engine.Script
import com.rentaro.render.captions.engine.Stage
import kotlin.math.max
import kotlin.math.min

// A black placard with the words cut out of it, laid in one or two rows.
class Placard(words: List<TWord>, private val stage: Stage) {
    companion object {
        const val ALONE_LETTERS = 10
        const val MAX_PX = 135f
        const val FIT = 262.5f
        const val FIT_ALONE = 275f
        const val LINE_EM = 0.92f
        const val ASCENT = 0.878f
        const val DESCENT = 0.21f
        const val TRACK_EM = -0.065f
        const val FADE_MS = 60.0
        const val TWO_LINES_DOWN = 3.9f
        private const val PROBE = 100f
    }

    private val scale = stage.s
    private val texts = words.map { it.text.trim() }
    private val starts = words.map { it.startMs.toDouble() }
    private val from = starts.firstOrNull() ?: 0.0
    // laid placards, cached by the number of words shown (index n - 1)
    private val laid = arrayOfNulls<Laid>(texts.size)
    /**
     * Destination-out text clears the black inside the saved layer, so the glyphs become holes.
     * The paint is kept per thread because `paint` changes its typeface, size and spacing on every
     * run.
     */
    private val cut: ThreadLocal<Paint> = ThreadLocal.withInitial {
        Advance.exact(
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            }
        )
    }

    private fun runOf(t: String, px: Float): Run =
        if (Script.nonLatin(t)) Run(
            t,
            IndicFaces.font(t, 400),
            px,
            scale,
        )
        else Run(
            t,
            FontBook.font(LookFaces.ARCHIVO_BLACK, 400, px = px),
            px,
            scale,
            TRACK_EM,
        )

    private fun widthEm(words: List<String>): Float {
        var w = 0f
        words.forEachIndexed { i, t ->
            w += runOf(t, PROBE).width / PROBE
            // Every word after the first adds one space, so n words carry n-1 gaps; widths are
            // measured at PROBE px and divided by PROBE to give em.
            if (i > 0) w += space(PROBE).width / PROBE
        }
        return w
    }

    private fun space(px: Float) = Run(
        " ",
        FontBook.font(LookFaces.ARCHIVO_BLACK, 400, px = px),
        px,
        scale,
        TRACK_EM,
    )

    // width in em used to choose the row break, with the tracking taken out
    private fun breakEm(words: List<String>): Float {
        var w = 0f
        words.forEachIndexed { i, t ->
            val run = runOf(t, PROBE)
            // Only the break choice drops these shares; `widthEm`, which sets the text size, keeps
            // them.
            w += (run.width - run.lsEm * PROBE) / PROBE
            if (i > 0) w += (space(PROBE).width - TRACK_EM * PROBE) / PROBE
        }
        return w
    }

    private fun lay(n: Int): Laid =
        laid[n - 1] ?: run {
            val group = texts.subList(0, n)
            // best two-row break: the one whose wider row is narrowest
            val rows = if (n == 1) listOf(group)
            else {
                var best = Float.MAX_VALUE
                var cut = 1
                for (c in 1 until n) {
                    val rel = max(breakEm(group.subList(0, c)), breakEm(group.subList(c, n)))
                    // A later cut wins only if it is narrower by more than the tolerance, so
                    // near-ties keep the earliest cut.
                    if (rel < best - 0.00001f) {
                        best = rel
                        cut = c
                    }
                }
                listOf(group.subList(0, cut), group.subList(cut, n))
            }
            // The layout is sized by its widest row.
            val widthEm = rows.drop(1).fold(widthEm(rows.first())) { m, r -> max(m, widthEm(r)) }
            val fit = if (n == 1 && group[0].length <= ALONE_LETTERS) FIT_ALONE else FIT
            // With a widest row of 2.5 em the size is 262.5 / 2.5 = 105 px; at 1.5 em, 175 px is
            // capped to 135. The floor keeps an empty width from dividing by zero.
            val px = min(MAX_PX, fit / max(widthEm, 0.001f))
            val space = space(px).width
            val runs = rows.map { r -> r.map { runOf(it, px) } }
            val x = runs.map { row ->
                var pen = stage.w / 2f - (row.sumOf { it.width.toDouble() }
                    .toFloat() + space * (row.size - 1)) / 2f
                FloatArray(row.size).also { xs ->
                    row.forEachIndexed { i, r ->
                        xs[i] = pen
                        pen += r.width + space   // space rides AFTER each word
                    }
                }
            }
            // baselines centre the cap height on the stage
            val drop = (ASCENT - DESCENT) / 2f * px
            // At px 100, drop is (0.878 − 0.21) / 2 × 100 = 33.4, so a single row sits at h/2 +
            // 33.4. Two rows are shifted down by TWO_LINES_DOWN and placed 46 px either side of
            // that point, which puts them 92 px apart.
            val base = if (rows.size == 1) floatArrayOf(stage.h / 2 + drop)
            else {
                val middle = stage.h / 2 + TWO_LINES_DOWN + drop
                val half = px * (LINE_EM / 2f)
                floatArrayOf(middle - half, middle + half)
            }
            Laid(runs, x, base).also { laid[n - 1] = it }
        }

    /** number of words shown at [t], at least one */
    fun shown(t: Double): Int {
        // Counting starts at one, so the first word shows even before its onset; the count never
        // exceeds the number of words.
        var i = 1
        while (i < starts.size && starts[i] <= t) i++
        return i
    }

    // true while the placard is still fading in
    fun fading(t: Double): Boolean = t - from < FADE_MS

    /** draws the placard as a black layer over the output area with the
     * words cut out of it */
    fun paint(canvas: Canvas, t: Double) {
        if (texts.isEmpty()) return
        // Opacity rises linearly over FADE_MS from the first word's start, so 30 ms in gives 0.5
        // and a layer alpha of 127.
        val op = ((t - from) / FADE_MS).toFloat().coerceIn(0f, 1f)
        if (op <= 0.002f) return
        val laid = lay(shown(t))
        val paint = cut.get()!!
        // The layer covers the whole output, and `restore` later composites it at this alpha.
        canvas.saveLayerAlpha(0f, 0f, stage.outW.toFloat(), stage.outH.toFloat(), (op * 255).toInt().coerceIn(0, 255))
        canvas.drawColor(Color.BLACK)
        laid.runs.forEachIndexed { i, row ->
            val by = laid.base[i] * scale
            row.forEachIndexed { j, r ->
                paint.typeface = r.paint.typeface
                paint.textSize = r.paint.textSize
                paint.letterSpacing = r.paint.letterSpacing
                canvas.drawText(r.text, (laid.x[i][j] + r.lsShift + r.edgeDx) * scale, by, paint)
            }
        }
        canvas.restore()
    }

    private class Laid(val runs: List<List<Run>>, val x: List<FloatArray>, val base: FloatArray)
}
