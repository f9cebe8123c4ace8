package com.rentaro.render.captions.engine

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.abs
import kotlin.math.sqrt

/** Box and per-glyph drawing primitives shared by presenters and effects,
 *  a leaf layer like [Motion]/[Ink]. */
internal object GlyphBrush {
    /**
     * Each thread gets its own Paint, so draws on different threads never share the style and
     * colour changes made below.
     */
    private val bgPaint = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG) }
    private val strokePaint = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG) }

    /** Fills [r] as a rounded rect, everything scaled by [s]. [color]'s alpha
     *  is scaled by [alpha]. */
    fun roundRect(canvas: Canvas, r: RectF, radius: Float, color: Int, s: Float, alpha: Float = 1f) {
        val p = bgPaint.get()!!
        p.style = Paint.Style.FILL
        p.color = Ink.alphaTint(color, alpha)
        val rr = radius * s
        // Both the rect and the corner radius are in caption units and are scaled by s here.
        canvas.drawRoundRect(r.left * s, r.top * s, r.right * s, r.bottom * s, rr, rr, p)
    }

    /** A STROKE ring at the box edge. Inset half the width so the stroke
     *  sits inside the box. */
    fun borderRect(canvas: Canvas, r: RectF, radius: Float, width: Float, color: Int, s: Float, alpha: Float = 1f) {
        val p = bgPaint.get()!!
        p.style = Paint.Style.STROKE
        p.strokeWidth = width * s
        p.color = Ink.alphaTint(color, alpha)
        // The stroke is centred on the inset edge, so its outer edge lands on r. For example,
        // width 4 gives inset 2, and a radius of 10 shrinks to 8 so the outer curve matches the
        // filled box.
        val inset = width / 2f
        val rr = (radius - inset) * s
        canvas.drawRoundRect((r.left + inset) * s, (r.top + inset) * s,
            (r.right - inset) * s, (r.bottom - inset) * s, rr, rr, p)
        // The shared bg paint goes back to FILL, which leaves roundRect's state unchanged after
        // this call.
        p.style = Paint.Style.FILL   // the bg paint is shared — leave it as found
    }

    /** Draw one run at ([x], baseline) in presentation-space px, through
     *  [look]'s pose. [box] is the word's plate rect (the pose's scale
     *  anchor). [opacityMul] scales the pose's opacity. */
    fun draw(
        canvas: Canvas, run: Run, x: Float, baseline: Float,
        box: RectF, look: WordLook, s: Float, opacityMul: Float = 1f,
    ) {
        val pose = look.pose
        val a = pose.opacity * opacityMul
        // A word this faint is skipped, and (a * 255) would round to 0 anyway.
        if (a <= 0.002f) return
        canvas.save()
        if (pose.dx != 0f || pose.dy != 0f) canvas.translate(pose.dx * s, pose.dy * s)
        if (pose.scale != 1f) canvas.scale(pose.scale, pose.scale, box.centerX() * s, box.centerY() * s)
        val strokePx = look.strokeEm * run.px
        // A fading word with a box, shadow or stroke is drawn once into a single layer. Otherwise
        // its overlapping parts would each fade separately and show through one another.
        val grouped = a < 0.999f && (look.shadows.isNotEmpty() || strokePx > 0f || look.bg != null)
        // Inside the layer every part draws at full alpha, because the layer itself applies a.
        val fa = if (grouped) 1f else a   // a fading word rides ONE layer at [a]
        if (grouped) {
            // One layer so box, shadows, fill and stroke fade as a whole;
            // its bounds cover the widest shadow, blur and stroke reach.
            var inkR = strokePx + pose.blur * 3f
            for (sh in look.shadows)
                // For example, sigma 4, dx 2, dy 3, strokePx 2 and no blur give 12 + 3 + 2 = 17
                // beyond the box.
                inkR = maxOf(inkR, sh.sigma * 3f + maxOf(abs(sh.dx), abs(sh.dy)) + strokePx + pose.blur * 3f)
            // Half the text size is added as a margin beyond the computed ink reach.
            inkR += run.px * 0.5f
            canvas.saveLayerAlpha(
                box.left * s - inkR * s, box.top * s - inkR * s,
                box.right * s + inkR * s, box.bottom * s + inkR * s,
                (a * 255).toInt().coerceIn(0, 255),
            )
        }
        look.bg?.let { roundRect(canvas, box, look.radius, it, s, fa) }
        val paint = run.paint
        // The run's paint may carry a shader, and a shader would replace the colours set below.
        paint.shader = null
        val ox = (x + run.edgeDx) * s
        val oy = baseline * s
        // Drop shadows bottom-first so the first listed paints on top.
        for (i in look.shadows.indices.reversed()) {
            val sh = look.shadows[i]
            if (Color.alpha(sh.color) == 0) continue
            val sigma = if (pose.blur > 0f)
                // Gaussian blurs compose in quadrature. For example, a shadow sigma of 3 under a
                // pose blur of 4 gives 5.
                sqrt((sh.sigma * sh.sigma + pose.blur * pose.blur).toDouble()).toFloat()
            else sh.sigma
            Ink.textShadow(canvas, run, run.text, ox, oy, Ink.alphaTint(sh.color, fa),
                sigma * s, sh.dx * s, sh.dy * s)
        }
        // The glyph fill — or, when the pose is blurred, a blurred shadow-only
        // copy of the glyphs in the fill colour (thickened by the stroke when
        // the stroke shares the fill colour).
        paint.style = Paint.Style.FILL
        val fillColor = Ink.alphaTint(look.color, fa)
        if (pose.blur > 0f) {
            if (strokePx > 0f && look.strokeColor == look.color) {
                paint.style = Paint.Style.FILL_AND_STROKE
                paint.strokeWidth = strokePx * s
                paint.strokeJoin = Paint.Join.MITER
            }
            Ink.textShadow(canvas, run, run.text, ox, oy, fillColor, pose.blur * s, 0f, 0f)
            // run.paint is shared, so its style is put back to FILL after the blurred copy.
            paint.style = Paint.Style.FILL
        } else {
            paint.color = fillColor
            canvas.drawText(run.text, ox, oy, paint)
        }
        // The glyph stroke ring in the look's stroke colour; skipped when blurred.
        if (strokePx > 0f && pose.blur <= 0f) {
            val boldExtra = fakeBoldExtra(look, run.px * s)
            // A separate paint keeps the typeface swap from changing run.paint.
            val sp = if (boldExtra > 0f) strokePaint.get()!!.apply {
                set(paint)   // same size and settings as the fill
                // the family's heaviest face under the widened stroke
                typeface = FontBook.font(look.family, look.family.faces.maxOf { it.maxWeight }, look.italic, look.px).typeface
            } else paint
            sp.style = Paint.Style.STROKE
            sp.strokeWidth = strokePx * s + boldExtra
            sp.strokeJoin = Paint.Join.MITER
            sp.strokeMiter = 4f
            sp.color = Ink.alphaTint(look.strokeColor, fa)
            canvas.drawText(run.text, ox, oy, sp)
            paint.style = Paint.Style.FILL
        }
        // The layer is popped before the pose transform's save, in the reverse order they were
        // pushed.
        if (grouped) canvas.restore()
        canvas.restore()
    }
}
