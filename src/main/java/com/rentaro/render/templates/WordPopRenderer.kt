/*
 * Draws one caption group per frame as a single centered, outlined line of uppercase words, and
 * gives the caller a key that changes only when that picture changes. draw and frameKey both turn
 * microseconds into milliseconds and ask Captions for the active group and word, so they agree on
 * which word pops. The fill paint's colour is rewritten for every word.
 */
package com.rentaro.render.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

import com.rentaro.core.model.Captions
import com.rentaro.core.model.LineChunk
import com.rentaro.core.model.Word
import com.rentaro.core.motion.Ease
import com.rentaro.render.FrameRenderer

/**
 * The active word of the active group pops with a spring on a centered,
 * outlined line. The active word is drawn yellow; the others stay white.
 */
class WordPopRenderer(
    private val groups: List<LineChunk>,
    private val width: Int,
    private val height: Int,
    typeface: Typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD),
    private val forceEveryFrame: Boolean = false,
) : FrameRenderer {

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.typeface = typeface
        textSize = width * 0.078f
        color = Color.WHITE
    }
    /**
     * Copies fill, so the outline shares its typeface and size; the outline width is 14 % of the
     * text size.
     */
    private val stroke = Paint(fill).apply {
        style = Paint.Style.STROKE
        strokeWidth = fill.textSize * 0.14f
        strokeJoin = Paint.Join.ROUND
        color = Color.BLACK
    }
    private val active = Color.rgb(255, 230, 0)
    private val gap = fill.textSize * 0.28f
    private val baselineY = height * 0.70f

    override fun draw(canvas: Canvas, timeUs: Long) {
        val ms = timeUs / 1000
        val gi = Captions.activeGroup(groups, ms)
        if (gi < 0) return
        val g = groups[gi]
        val wi = Captions.activeWord(g, ms)
        val texts = g.words.map { it.text.uppercase() }
        val widths = FloatArray(texts.size) { fill.measureText(texts[it]) }
        // The line is the word widths plus one gap between each pair: three 100 px words with a 20
        // px gap give 340 px, and x starts so that width is centered.
        val total = widths.sum() + gap * (texts.size - 1)
        var x = (width - total) / 2f
        // Spring-driven pop of the active word.
        val since = (ms - g.words[wi].startMs).coerceAtLeast(0)
        val t = since / 1000f
        val spring = Ease.spring(t * 30f, 30f, 180f, 12f)
        for (i in texts.indices) {
            val isActive = i == wi
            // At spring 0 the scale is 0.82 and at spring 1 it is 1.0; the last term peaks at
            // spring 0.5, giving 0.82 + 0.09 + 0.06 = 0.97.
            val scale = if (isActive) 0.82f + 0.18f * spring + 0.06f * spring * (1 - spring) * 4f else 1f
            val cx = x + widths[i] / 2f
            canvas.save()
            // Scales about the word's center, a little above the baseline, so the word grows
            // around its middle.
            canvas.scale(scale, scale, cx, baselineY - fill.textSize * 0.35f)
            // The outline goes first so the fill covers its inner half.
            canvas.drawText(texts[i], x, baselineY, stroke)
            fill.color = if (isActive) active else Color.WHITE
            canvas.drawText(texts[i], x, baselineY, fill)
            canvas.restore()
            x += widths[i] + gap
        }
    }

    override fun frameKey(timeUs: Long): Long {
        if (forceEveryFrame) return Long.MIN_VALUE + 1
        val ms = timeUs / 1000
        val gi = Captions.activeGroup(groups, ms)
        // All frames with no active group share the key -1.
        if (gi < 0) return -1L
        val g = groups[gi]
        val wi = Captions.activeWord(g, ms)
        // Frame changes when the active word changes or when the pop animation moves.
        val sincePop = (ms - g.words[wi].startMs)
        // Splits the first 400 ms of the pop into 24 steps: 100 ms in gives 100 * 24 / 400 = 6.
        // After 400 ms it stays at 24.
        val frac = if (sincePop < POP_MS) (sincePop * POP_STEPS / POP_MS) else POP_STEPS
        // The step sits in the low 12 bits, the word index in the next 12, and the group index
        // from bit 24 up.
        return (gi.toLong() shl 24) or (wi.toLong() shl 12) or frac
    }

    private companion object {
        const val POP_MS = 400L
        const val POP_STEPS = 24L
    }
}
