package com.rentaro.render.captions.looksdata

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.Run
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

/**
 * Draws a single caption word with its [Daub]: offset/scale transform, optional backdrop box,
 * coloured smudge shadows, blur glow, fill and outline.
 *
 * Coordinates are laid out in logical units and multiplied by [s] when drawn.
 */
object Press {

    // Per-thread paints so drawing a word allocates nothing.
    private val boxPaint = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG) }   // tab plate, backdrop
    private val work = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG) }

    fun word(canvas: Canvas, run: Run, text: String, x: Float, baseline: Float, box: RectF, d: Daub, s: Float) {
        // Near-zero opacity draws nothing, and returning here skips the save and restore.
        if (d.opacity <= 0.002f) return
        canvas.save()
        if (d.dx != 0f || d.dy != 0f) canvas.translate(d.dx * s, d.dy * s)
        if (d.scale != 1f) canvas.scale(d.scale, d.scale, box.centerX() * s, box.centerY() * s)
        // Translucent words with overlapping layers are faded as one layer, so overlaps don't
        // darken. The paints inside then use full alpha.
        val group = d.opacity < 0.999f && (d.smudges.isNotEmpty() || d.outline > 0f || d.box != null)
        val a = if (group) 1f else d.opacity
        if (group) {
            // The flattened group must hold all the ink, so its bounds carry the furthest reach
            // plus half the run's px of slack.
            var pad = d.outline + d.blur * 3f
            // E.g. sigma 2, offset (4, -6), outline 1 gives 3*2 + 6 + 1 = 13.
            for (sm in d.smudges) pad = max(pad, 3f * sm.sigma + max(abs(sm.dx), abs(sm.dy)) + d.outline)
            pad = (pad + run.px * 0.5f) * s
            canvas.saveLayerAlpha(box.left * s - pad, box.top * s - pad, box.right * s + pad, box.bottom * s + pad,
                (d.opacity * 255f).toInt().coerceIn(0, 255),
            )
        }
        if (d.box != null) {
            val p = boxPaint.get()
            p.color = Ink.alphaTint(d.box, a)
            canvas.drawRoundRect(box.left * s, box.top * s, box.right * s, box.bottom * s,
                d.boxRadius * s, d.boxRadius * s, p,
            )
        }
        val ox = (x + run.edgeDx) * s
        val oy = baseline * s
        val p = work.get()
        // The paint is shared per thread, so each word resets it from the run before drawing.
        p.set(run.paint)                                // the run's stored style
        p.shader = null
        // Coloured offset shadows, drawn behind the word from last to first; their blur is
        // combined with the word's own blur.
        for (sm in d.smudges.asReversed()) {
            if (Color.alpha(sm.color) == 0) continue
            // Gaussian sigmas add in quadrature, so smudge 3 with blur 4 gives 5.
            val sigma = if (d.blur > 0f) sqrt(sm.sigma * sm.sigma + d.blur * d.blur) else sm.sigma
            shadow(canvas, p, text, ox, oy, Ink.alphaTint(sm.color, a), sigma * s,
                sm.dx * s, sm.dy * s, if (d.smudgeOutlined) d.outline * s else 0f,
            )
        }
        if (d.blur > 0f) {
            // a blurred word is drawn only as its own shadow
            shadow(canvas, p, text, ox, oy, Ink.alphaTint(d.fill, a), d.blur * s, 0f, 0f, 0f)
        } else {
            // With outlineUnder the stroke goes behind the fill, which hides its inner half.
            if (d.outline > 0f && d.outlineUnder) outline(canvas, p, text, ox, oy, d, a, s)
            p.style = Paint.Style.FILL
            p.clearShadowLayer()
            p.color = Ink.alphaTint(d.fill, a)
            canvas.drawText(text, ox, oy, p)
            if (d.outline > 0f && !d.outlineUnder) outline(canvas, p, text, ox, oy, d, a, s)
        }
        if (group) canvas.restore()
        canvas.restore()
    }

    fun tab(canvas: Canvas, r: RectF, color: Int, radius: Float, s: Float) {
        val p = boxPaint.get()
        p.color = color
        canvas.drawRoundRect(r.left * s, r.top * s, r.right * s, r.bottom * s, radius * s, radius * s, p)
    }

    private fun outline(canvas: Canvas, p: Paint, text: String, ox: Float, oy: Float, d: Daub, a: Float, s: Float) {
        p.clearShadowLayer()
        p.style = Paint.Style.STROKE
        p.strokeWidth = d.outline * s
        p.strokeJoin = Paint.Join.MITER
        p.strokeMiter = 4f
        p.color = Ink.alphaTint(d.outlineColor, a)
        canvas.drawText(text, ox, oy, p)
        // Later draws with this paint assume FILL.
        p.style = Paint.Style.FILL
    }

    private fun shadow(canvas: Canvas, p: Paint, text: String, ox: Float, oy: Float, color: Int,
                       sigmaOut: Float, dxOut: Float, dyOut: Float, outlineOut: Float) {
        if (outlineOut > 0f) {                      // outlined smudge: stroke in the shadow paint
            p.style = Paint.Style.FILL_AND_STROKE
            p.strokeWidth = outlineOut
            p.strokeJoin = Paint.Join.MITER
        } else p.style = Paint.Style.FILL
        // A sigma below 0.35 is drawn as plain offset text, so the shadow radius stays positive.
        if (sigmaOut < 0.35f) {
            // Too small to blur: draw the offset text itself instead of a shadow layer.
            p.clearShadowLayer()
            p.color = color
            canvas.drawText(text, ox + dxOut, oy + dyOut, p)
        } else {
            p.color = Color.TRANSPARENT                 // only the shadow layer shows
            // Android uses the paint's alpha, here zero, when the shadow colour is opaque. Capping
            // at 254 keeps the colour's own alpha.
            p.setShadowLayer(Ink.radiusForSigma(sigmaOut), dxOut, dyOut, (color and 0xFFFFFF) or (Color.alpha(color).coerceAtMost(254) shl 24))
            canvas.drawText(text, ox, oy, p)
            p.clearShadowLayer()
        }
        // Later draws with this paint assume FILL.
        p.style = Paint.Style.FILL
    }
}
