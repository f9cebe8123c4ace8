package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.WordProbe
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.CaptionSpeed
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.NimbuMotion
import com.rentaro.render.captions.engine.NimbuPlanner
import com.rentaro.render.captions.engine.SvgPath
import com.rentaro.render.graphics.paint.SoftShadows
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

class NimbuLayer internal constructor() : CaptionLayer() {

    companion object {
        /** [color] with its alpha replaced by [a] (clamped to 0..1). */
        fun inkAt(color: Int, a: Float): Int = (color and 0xFFFFFF) or ((a.coerceIn(0f, 1f) * 255f).roundToInt() shl 24)

        /** [color] with its own alpha scaled by [a]. */
        fun alphaOf(color: Int, a: Float): Int = inkAt(color, (android.graphics.Color.alpha(color) / 255f) * a)
    }

    // Stage px -> device px; the drawing helpers below take stage px.
    private val density: Float
    private val glyphPaint = Paint()

    /** Reusable paints for the path-drawn line icon, the combo mark and the shadow helpers. */
    private val fill = Paint().apply { isAntiAlias = true; style = Paint.Style.FILL }
    private val stroke = Paint().apply { isAntiAlias = true; style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val shadowFill = Paint().apply { isAntiAlias = true; style = Paint.Style.FILL }

    /** Stage-px slot of a combo relation mark. */
    private class ComboBox(val x: Float, val y: Float, val size: Float, val mark: Float, val gap: Float, val w: Float)

    /** Entrance state of a word: alpha, extra blur and scale. */
    private class Fx(val alpha: Float, val blur: Float, val scale: Float = 1f)

    private class Line(val cells: List<Cell>, val x: Float, val baseline: Float, val role: LineRole)

    private enum class LineRole { LEAD, TRAIL, RIGHT }

    private enum class Role { LATIN, PANEL, SERIF }

    /** Draws one cell of a small lockup line (or records its probe rect); words tied to the hero get its ink and flare glow. */
    private fun drawLockupSmall(probing: Boolean, canvas: Canvas, lockup: NimbuPlanner.Lockup, heroInk: Int, line: Line, look: Look,
                                t: Double, speed: Double, groupAlpha: Float, heroPx: Float, shadows: List<TShadow>, blur: Float,
                                c: Cell, x: Float, baseline: Float) {
        // Probing only records hit rects, so nothing is drawn.
        if (probing) {
            probe(canvas, c, x, baseline)
            return
        }
        val hot = c.w.id == lockup.trailKey || c.w.emphasis || c.w.spot
        // An explicit word color always wins. Otherwise hot words take the hero ink, and trail
        // lines replace the default small ink with TRAIL_INK.
        val ink = c.w.color ?: if (hot) heroInk
                  else if (line.role == LineRole.TRAIL && look.smallInk == INK) TRAIL_INK else look.smallInk
        val fx = smallIn(t, c.w.startMs.toDouble(), speed, c.px)
        val flare = flareKept((t - c.w.startMs) * speed)
        drawText(canvas, c, c.text, x, baseline, ink, fx.alpha * groupAlpha,
            if (hot) glowAt(flare, heroPx, heroInk) else shadows, combine(fx.blur, blur),
            kept = CaptionSpeed.keep || !hot || flare == 1.0)
    }

    /** Draws one cell of the hero line (or records its probe rect), scaled about its center from the hero entrance. */
    private fun drawLockupHero(probing: Boolean, canvas: Canvas, t: Double, speed: Double, layout: LockupLayout, heroInk: Int,
                               groupAlpha: Float, heroPx: Float, blur: Float, c: Cell, x: Float, baseline: Float) {
        if (probing) {
            probe(canvas, c, x, baseline)
            return
        }
        // The entrance lasts the word's length plus 80 ms, held to 300..500 ms. A 150 ms word gets
        // 300 ms, and a 600 ms word gets 500 ms.
        val fx = heroIn(t, c.w.startMs.toDouble(), speed, c.px,
            max(300.0, min(500.0, (c.w.endMs - c.w.startMs + 80L).toDouble())), layout.overLand)
        val yTop = baseline - baselineIn(c)
        val flare = flareKept((t - c.w.startMs) * speed)
        drawText(canvas, c, c.text, x, baseline, c.w.color ?: heroInk, fx.alpha * groupAlpha,
            glowAt(flare, heroPx, heroInk), combine(fx.blur, blur), fx.scale,
            spanWidth(c) / 2f + x, yTop + c.px * 0.6f, kept = CaptionSpeed.keep || flare == 1.0)
    }

    private fun combine(a: Float, b: Float) = sqrt(a * a + b * b)

    /** Records the word's hit rect in device px. */
    private fun probe(canvas: Canvas, c: Cell, x: Float, baseline: Float) {
        val yTop = baseline - baselineIn(c)
        // All rects are scaled to device px, and the size is also multiplied by the canvas's probe
        // scale.
        WordProbe.record(canvas, c.w.id, x * density, yTop * density, (x + spanWidth(c)) * density, (yTop + c.px) * density, c.px * density * WordProbe.scaleOf(canvas))
    }

    /** Line-art icon at stage px (24-unit stroked paths scaled to [size]): rotated and scaled about its own
     *  pivot, alpha = m.op·[ga], with two glow shadow passes under the stroke while m.glow is up. */
    private fun lineIcon(canvas: Canvas, slug: String, x: Float, y: Float, size: Float, ink: Int, m: NimbuMotion.Pose, ga: Float) {
        // CaptionSpeed.diag == "noicon" skips the icons.
        val shapes = NimbuFonts.lineIcon(slug) ?: return
        if (CaptionSpeed.diag == "noicon") return
        val op = m.op.toFloat() * ga
        // Nearly invisible icons are skipped before canvas.save, so no save is left unbalanced.
        if (op <= 0.002f) return
        canvas.save()
        // pivot at the icon center, or at its bottom center while it rises
        val riseLand = m.rise
        val cx = (x + size / 2f) * density
        // While rising, the icon turns and scales about its bottom center so it grows up from its
        // base.
        val cy = (if (riseLand != null) y + size else y + size / 2f) * density
        canvas.rotate(m.rot.toFloat(), cx, cy)
        canvas.scale(m.sc.toFloat(), m.sc.toFloat(), cx, cy)
        if (m.clip < 1.0) canvas.clipRect(x * density, y * density, (x + m.clip.toFloat() * size) * density, (y + size) * density)
        // The rise clip reveals the icon from the bottom up. The 0.2·size margins on the sides and
        // below keep the stroke and glow from being cut.
        if (riseLand != null && riseLand < 1.0) canvas.clipRect(
            (x - 0.2f * size) * density, (y + (1f - riseLand.toFloat()) * size) * density,
            (x + 1.2f * size) * density, (y + 1.2f * size) * density,
        )
        // Icon paths use 24-unit coordinates. For example, size 48 at density 2 gives k = 4.
        val k = (density * size / 24f)
        val matrix = Matrix().apply { setScale(k, k); postTranslate(x * density, y * density) }
        // The stroke is 2 icon units wide at any size.
        stroke.strokeWidth = 2f * k
        val sigma1 = Ink.dropShadowSigma(0.08f * size) * density
        val sigma2 = Ink.dropShadowSigma(0.12f * size * m.glow.toFloat()) * density
        // Full glow gives alpha 0.55. The 0.95 cap applies only if glow runs past 1.
        val gAlpha = min(0.95f, m.glow.toFloat() * 0.55f)
        // at full glow a cached glow bitmap replaces the live shadow passes when it can be made
        if (m.glow == 1.0 && CaptionSpeed.keep && keptIcon(canvas, slug, shapes, x, y, size, ink, sigma1, sigma2, gAlpha, op)) {
            // The stroke paint is shared, so the shadow layer is cleared before the crisp stroke
            // goes over the cached glow. The early return must still restore the save above.
            stroke.clearShadowLayer(); stroke.color = inkAt(ink, op); for ((_, p0) in shapes) canvas.drawPath(Path(p0).apply { transform(matrix) }, stroke); canvas.restore(); return
        }
        for ((_, path) in shapes) {
            val p0 = Path(path).apply { transform(matrix) }
            // A transparent paint color means this pass adds only its shadow. The visible stroke
            // is drawn last, over both glows.
            stroke.color = 0
            // One Gaussian of sigma sqrt(s1² + s2²) matches blurring by s1 and then by s2. For
            // example, sigmas 3 and 4 give 5. Capping the alpha at 0.99 keeps the shadow color
            // from being opaque, because Android then takes the shadow's alpha from the paint,
            // which is transparent here.
            stroke.setShadowLayer(Ink.radiusForSigma(sqrt(sigma1 * sigma1 + sigma2 * sigma2)), 0f, 0f, inkAt(ink, minOf(0.99f, gAlpha * op)))
            canvas.drawPath(p0, stroke)
            stroke.setShadowLayer(Ink.radiusForSigma(sigma1), 0f, 0f, inkAt(ink, minOf(0.99f, 0.70f * op)))
            canvas.drawPath(p0, stroke)
            stroke.clearShadowLayer()
            stroke.color = inkAt(ink, op)
            canvas.drawPath(p0, stroke)
        }
        canvas.restore()
    }

    /** Draws the icon's glow from a cached bitmap; false if the bitmap can't be made (live fallback). */
    private fun keptIcon(canvas: Canvas, slug: String, shapes: List<Pair<String, Path>>, x: Float, y: Float, size: Float,
                         ink: Int, sigma1: Float, sigma2: Float, gAlpha: Float, op: Float): Boolean {
        // Three sigmas covers nearly all of a Gaussian tail, and the fixed and size-based terms
        // add margin for the stroke width.
        val bleedPx = 3f * (sigma1 + sigma2) + 4f + size * density * 0.1f   // room for the blur around the icon
        val ox = x * density - bleedPx; val oy = y * density - bleedPx
        // Example: size 24, density 2 and a bleed of 20 give a side of ceil(48 + 40 + 1) = 89.
        val side = ceil(density * size + 2f * bleedPx + 1f).toInt()
        val trX = x * density - ox; val trY = y * density - oy
        val k = size * density / 24f
        // The key covers every input that changes the bitmap. The ink's alpha is left out because
        // op is applied when the bitmap is drawn. Offsets are rounded to quarter device px, so
        // sub-pixel positions within 0.25 px share one bitmap.
        val key = hash64("nimbu-icon|" + slug + "|" + size + "|" + density + "|" + sigma1 + "|" + sigma2 + "|" + gAlpha + "|" +
            (ink and 0xFFFFFF) + "|" + Math.round(trX * 4f) + "|" + Math.round(4f * trY))
        val inkFull = ink or 0xFF000000.toInt()
        // Any exception while building the bitmap is treated as "can't be made", so the caller
        // draws the live shadow passes instead.
        val pic: SoftShadows.Pic? = try {
            SoftShadows.get(key, side, side, listOf(
                SoftShadows.Shadow(0f, 0f, sigma1, inkAt(inkFull, 0.70f)),
                SoftShadows.Shadow(0f, 0f, sigma2, inkAt(inkFull, gAlpha)),
            )) { cc ->
                glyphPaint.reset(); glyphPaint.isAntiAlias = true
                glyphPaint.style = Paint.Style.STROKE; glyphPaint.strokeCap = Paint.Cap.ROUND; glyphPaint.strokeJoin = Paint.Join.ROUND
                glyphPaint.strokeWidth = 2f * k; glyphPaint.color = 0xFF000000.toInt()
                val matrix = Matrix().apply { setScale(k, k); postTranslate(trX, trY) }
                for ((_, path) in shapes) cc.drawPath(Path(path).apply { transform(matrix) }, glyphPaint)
            }
        } catch (e: Exception) {
            null
        }
        if (pic == null) return false
        drawKept(canvas, pic, ox, oy, inkFull, op)
        return true
    }

    /** Combo relation mark in the stage slot (x, y, mark × size): VS is a red pill with a "VS" label, the
     *  other relations a stroked glyph in [ink]; VS and AND pop in with a back-out scale. */
    private fun comboMark(canvas: Canvas, rel: NimbuPlanner.Relation, e: Double, x: Float, y: Float, box: ComboBox, ink: Int, ga: Float) {
        val mark = box.mark; val size = box.size
        // The back-out overshoot is capped at 1.08 and settles over 260 ms.
        val popIn = minOf(1.08, NimbuMotion.easeOutBack(NimbuMotion.clamp01(e / 260.0), 2.2)).toFloat()
        if (rel == NimbuPlanner.Relation.VS) {
            val h = size * 0.62f
            val ty = y + (size - h) / 2f
            // The VS pill fades in over its first 80 ms.
            val r = NimbuMotion.clamp01(e / 80.0).toFloat() * ga
            canvas.save()
            canvas.scale(popIn, popIn, (x + mark / 2f) * density, (ty + h / 2f) * density)
            val rrect = RectF(x, ty, x + mark, ty + h)
            boxShadow(canvas, rrect, h / 2f, 0f, 0f, h * 0.35f, inkAt(RED, 0.60f * r))
            fill.color = inkAt(RED, r)
            canvas.drawRoundRect(rrect.left * density, rrect.top * density, rrect.right * density, rrect.bottom * density, h / 2f * density, h / 2f * density, fill)   // capsule
            // 76.5 is 0.3 × 255, a white rim at 30% of the pill's alpha.
            insetTop(canvas, rrect, h / 2f, android.graphics.Color.argb((76.5f * r).roundToInt(), 255, 255, 255))
            val vsPx = 0.42f * h
            val vsFace = NimbuFonts.face("fonts/Inter.ttf", 800, opsz = opszOf(vsPx))
            val vsM = measure("VS", vsFace)
            val vs = Cell(TWord("vs", "VS", 0, 0), "VS", vsFace, 800, 0.04f, vsM, vsPx, (vsM.w + 0.08f) * vsPx, Role.LATIN)
            // -1 is opaque white.
            drawText(canvas, vs, "VS", x + (mark - spanWidth(vs)) / 2f, ty + (h - vsPx) / 2f + baselineIn(vs), -1, r, emptyList())
            canvas.restore()
            return
        }
        val glyphPath = when (rel) {
            // The paths use the same 24-unit box as the line icons.
            NimbuPlanner.Relation.TO -> "M3 12h17 M14 6l6 6-6 6"   // arrow
            NimbuPlanner.Relation.IS -> "M5 9h14 M5 15h14"         // equals
            else -> "M12 5v14 M5 12h14"                            // plus
        }
        // AND pops in at full width; the other glyphs wipe in left to right
        val u = if (rel == NimbuPlanner.Relation.AND) 1f
                else NimbuMotion.easeOut(NimbuMotion.clamp01(e / 280.0)).toFloat()
        val r = NimbuMotion.clamp01(e / 60.0).toFloat() * ga
        canvas.save()
        if (rel == NimbuPlanner.Relation.AND) canvas.scale(popIn, popIn, (x + mark / 2f) * density, (y + size / 2f) * density)
        if (u < 1f) canvas.clipRect(x * density, y * density, (x + u * mark) * density, (y + size) * density)
        // The glyph fills 80% of the mark and is centered in the slot.
        val s = 0.80f * mark
        val k = density * s / 24f
        val path = Path()
        SvgPath.parse(glyphPath, path)
        val matrix = Matrix().apply { setScale(k, k); postTranslate((x + (mark - s) / 2f) * density, (y + (size - s) / 2f) * density) }
        path.transform(matrix)
        stroke.strokeWidth = 2.4f * k
        stroke.color = 0
        stroke.setShadowLayer(Ink.radiusForSigma(Ink.dropShadowSigma(size * 0.10f) * density), 0f, 0f, inkAt(ink, minOf(0.99f, 0.70f * r)))
        canvas.drawPath(path, stroke)
        stroke.clearShadowLayer()
        stroke.color = inkAt(ink, r)
        canvas.drawPath(path, stroke)
        canvas.restore()
    }

    /** Blurred shadow of a rounded rect (stage px), drawn only outside the shape. */
    private fun boxShadow(canvas: Canvas, r: RectF, radius: Float, dx: Float, dy: Float, blur: Float, color: Int) {
        // A transparent color returns before canvas.save, so there is nothing to balance.
        if (android.graphics.Color.alpha(color) == 0) return
        canvas.save()
        val clip = Path().apply { addRoundRect(r.left * density, r.top * density, r.right * density, r.bottom * density, radius * density, radius * density, Path.Direction.CW) }
        canvas.clipOutPath(clip)   // only the shadow outside the shape shows
        shadowFill.color = 0
        // Half the blur is used as the sigma. The 0.996 cap rounds to alpha 254 at most, so the
        // shadow color is never opaque while the paint is transparent.
        shadowFill.setShadowLayer(Ink.radiusForSigma(blur / 2f * density), dx * density, dy * density, inkAt(color, minOf(0.996f, android.graphics.Color.alpha(color) / 255f)))
        canvas.drawPath(clip, shadowFill)
        shadowFill.clearShadowLayer()
        canvas.restore()
    }

    /**
     * A radius equal to half the side turns the rounded rect into a full circle.
     */
    private fun circleShadow(canvas: Canvas, cx: Float, cy: Float, r: Float, dx: Float, dy: Float, blur: Float, color: Int) =
        boxShadow(canvas, RectF(cx - r, cy - r, cx + r, cy + r), r, dx, dy, blur, color)

    /** Top inner rim: the shape minus a copy moved 1 stage px down (device px). */
    private fun insetTop(canvas: Canvas, r: RectF, radius: Float, color: Int) {
        if (android.graphics.Color.alpha(color) == 0) return
        canvas.save()
        val whole = Path().apply { addRoundRect(r.left * density, r.top * density, r.right * density, r.bottom * density, radius * density, radius * density, Path.Direction.CW) }
        // Clipping out a copy moved 1 stage px down leaves only a thin crescent along the top
        // edge.
        val cut = Path().apply { addRoundRect(r.left * density, (r.top + 1f) * density, r.right * density, (r.bottom + 1f) * density, radius * density, radius * density, Path.Direction.CW) }
        canvas.clipPath(whole)
        canvas.clipOutPath(cut)
        fill.color = color
        canvas.drawRect(r.left * density, r.top * density, r.right * density, r.bottom * density, fill)
        canvas.restore()
    }

    /** Inset border: stroke centered half a width inside the rect, radius reduced by half the width. */
    private fun border(canvas: Canvas, r: RectF, radius: Float, bw: Float, color: Int) {
        if (android.graphics.Color.alpha(color) == 0 || bw <= 0f) return
        stroke.clearShadowLayer()
        stroke.strokeWidth = bw * density
        stroke.color = color
        // Butt caps are used here and round caps restored after, because the shared stroke paint
        // is expected to be ROUND elsewhere.
        stroke.strokeCap = Paint.Cap.BUTT
        val half = bw / 2f
        // The inset radius is floored at 0 when the border is wider than twice the corner radius.
        canvas.drawRoundRect((r.left + half) * density, (r.top + half) * density, (r.right - half) * density, (r.bottom - half) * density, maxOf(0f, radius - half) * density, maxOf(0f, radius - half) * density, stroke)
        stroke.strokeCap = Paint.Cap.ROUND
    }

}
