package com.rentaro.render.captions.templates

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import com.rentaro.core.model.TWord
import com.rentaro.render.captions.engine.Advance
import com.rentaro.render.captions.engine.CaptionLayer
import com.rentaro.render.captions.engine.CaptionSpeed
import com.rentaro.render.captions.engine.Fonts
import com.rentaro.render.captions.engine.Ink
import com.rentaro.render.captions.engine.NimbuData
import com.rentaro.render.captions.engine.NimbuMotion
import com.rentaro.render.captions.style.CaptionKit
import com.rentaro.render.graphics.paint.SoftShadows
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

class NimbuLayer : CaptionLayer() {

    private enum class Role { LATIN, PANEL, SERIF }

    private class TShadow(val dx: Float, val dy: Float, val blur: Float, val color: Int)

    // Scene units to render px.
    private val density: Float

    // ---- persistent paints, reset per draw
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // Capitalises a lowercase ASCII first letter of a latin hero word.
    private fun heroText(t: String, latin: Boolean): String =
        if (latin && t.isNotEmpty() && t[0] in 'a'..'z') t[0].uppercaseChar() + t.substring(1)
        else t

    private fun faceOf(text: String, weight: Int, role: Role, px: Float, kit: CaptionKit): NimbuFonts.Face {
        val script = NimbuFonts.scriptOf(text)
        if (script != null) return NimbuFonts.face(script.file, weight, role == Role.SERIF,
            fb = when (role) { Role.LATIN -> "fonts/Inter.ttf"
                Role.PANEL -> "fonts/ArchivoVar-Latin.ttf"
                Role.SERIF -> "fonts/PlayfairDisplay-Italic.ttf" })
        return if (role == Role.LATIN && kit.picked()) {
            val f = kit.font(Fonts.INTER, weight, px = px)
            // The "picked" prefix keeps picked fonts from sharing metrics cache keys with the
            // bundled faces.
            NimbuFonts.Face("picked|${f.css}|$weight", f.typeface, true)
        } else when (role) {
            Role.LATIN -> NimbuFonts.face("fonts/Inter.ttf", weight, opsz = opszOf(px))
            Role.PANEL -> NimbuFonts.face("fonts/ArchivoVar-Latin.ttf", weight)
            Role.SERIF -> NimbuFonts.face("fonts/PlayfairDisplay-Italic.ttf", weight, true)
        }
    }

    /** Inter optical size: quarter-px steps clamped to 14..32; 32 below 2 px. */
    private fun opszOf(px: Float): Float =
        if (px < 2) 32f else ((kotlin.math.floor(px * 4) / 4).coerceIn(14f, 32f))

    /** Advance, ink and font metrics measured at 100 px, per em, cached per face and text. */
    private fun measure(text: String, face: NimbuFonts.Face): NimbuFonts.Metrics {
        val key = "${face.key}|$text"
        return NimbuFonts.metrics.getOrPut(key) {
            val p = NimbuFonts.measurePaint.get()!!
            // The paint is shared, so typeface, size and spacing are all reset before measuring.
            p.typeface = face.tf; p.textSize = 100f; p.letterSpacing = 0f
            val adv = Advance.of(p, text)
            val path = Path(); p.getTextPath(text, 0, text.length, 0f, 0f, path)
            val b = RectF(); path.computeBounds(b, true)
            val fm = p.fontMetrics
            NimbuFonts.Metrics(
                w = adv / 100f,
                ca = (if (b.top == 0f) 72f else -b.top) / 100f,
                cd = maxOf(0f, b.bottom) / 100f,
                fa = (if (fm.ascent == 0f) 97f else -fm.ascent) / 100f,
                fd = (if (fm.descent == 0f) 24f else fm.descent) / 100f,
                il = maxOf(0f, -b.left) / 100f,
                ir = (if (b.right == 0f) adv else b.right) / 100f,
            )
        }
    }

    // ---- layout: measured cells
    private fun cellOf(w: TWord, px: Float, weight: Int, kit: CaptionKit,
                       hero: Boolean, first: Boolean = true,
                       role: Role = Role.LATIN): Cell {
        val f = faceOf(w.text, weight, role, px, kit)
        val text = if (hero && first) heroText(w.text, f.latin) else w.text
        // Non-latin faces always get zero tracking.
        val lsEm = if (!f.latin) 0f else if (hero) -0.035f else -0.015f
        val m = measure(text, f)
        return Cell(w, text, f, weight, lsEm, m, px,
            (m.w + NimbuData.graphemeLength(text) * lsEm) * px, role)
    }

    /** PANEL cell: weight 300, +0.02em tracking on latin faces. */
    private fun panelCell(w: TWord, px: Float, kit: CaptionKit): Cell {
        val c = cellOf(w, px, 300, kit, hero = false, role = Role.PANEL)
        // This replaces the -0.015 em tracking that cellOf set, and the width is recomputed with
        // the new value.
        val lsEm = if (c.face.latin) 0.02f else 0f
        return Cell(c.w, c.text, c.face, c.weight, lsEm, c.m, px,
            (c.m.w + NimbuData.graphemeLength(c.text) * lsEm) * px, Role.PANEL)
    }

    private fun rowWidth(cells: List<Cell>, gapEm: Float): Float =
        cells.withIndex().fold(0f) { acc, (i, c) -> acc + c.width + if (i > 0) c.px * gapEm else 0f }

    private class Over(val l: Float, val r: Float)

    /** Overhang of the first/last ink past each pen origin. */
    private fun overhang(cells: List<Cell>): Over {
        if (cells.isEmpty()) return Over(0f, 0f)
        val f = cells.first(); val l = cells.last()
        return Over(max(0f, f.m.il * f.px), max(0f, l.m.ir * l.px - l.width))
    }

    private fun inkWidth(cells: List<Cell>, gapEm: Float): Float =
        rowWidth(cells, gapEm).let { it + overhang(cells).let { o -> o.l + o.r } }

    /** Baseline offset that centres the font's ascent + descent in a px-high box. */
    private fun baselineIn(c: Cell): Float =
        (c.px - (c.m.fa + c.m.fd) * c.px) / 2f + c.m.fa * c.px

    /** Greedy wrap; a row still wider than maxW is scaled down to fit. */
    private fun wrap(cells: List<Cell>, maxW: Float, gapEm: Float): List<List<Cell>> {
        val rows = mutableListOf<MutableList<Cell>>()
        var row = mutableListOf<Cell>()
        for (c in cells) {
            // A row always takes at least one cell, so a single cell wider than maxW sits alone
            // and is scaled below.
            if (row.isNotEmpty() && inkWidth(row + c, gapEm) > maxW) { rows.add(row); row = mutableListOf() }
            row.add(c)
        }
        if (row.isNotEmpty()) rows.add(row)
        return rows.map { r ->
            val iw = inkWidth(r, gapEm)
            // For example, an ink width of 500 against a maxW of 400 scales every cell in that row
            // by 0.8.
            if (iw <= maxW) r else r.map { it.scaled(maxW / iw) }
        }
    }

    private fun spanWidth(c: Cell): Float = c.m.w * c.px + c.lsEm * c.px * NimbuData.cpLength(c.text)

    // ---- drawing helpers
    /** Draws text at pen origin (x, baseline) in scene units, with its shadows. */
    private fun drawText(canvas: Canvas, c: Cell, text: String, x: Float, baseline: Float,
                         color: Int, alpha: Float, shadows: List<TShadow>,
                         blur: Float = 0f, scale: Float = 1f, ox: Float = 0f, oy: Float = 0f,
                         px: Float = c.px, ls: Float = c.lsEm, steady: Boolean = false) {
        // An alpha of 0.002 or less rounds to nothing visible, so the call returns before touching
        // the canvas.
        if (alpha <= 0.002f || CaptionSpeed.diag == "notext") return
        val tp = textPaint
        tp.typeface = c.face.tf
        tp.textSize = px * density
        tp.letterSpacing = ls
        tp.textSkewX = 0f
        // Shift the pen left by half the letter spacing.
        val prW = px
        // letterSpacing is in em, so ls × px is the per-glyph spacing. For example, ls -0.035 at
        // px 40 moves the pen 0.7 scene units right.
        val x0 = (x - ls * prW / 2f) * density
        val y0 = baseline * density
        canvas.save()
        // Scale about (ox, oy) before shadows and text are drawn
        if (scale != 1f) canvas.scale(scale, scale, ox * density, oy * density)
        // Shadows, drawn last to first
        for (s in shadows.asReversed()) {
            if (CaptionSpeed.diag == "noshadow") break
            val a = Color.alpha(s.color) / 255f * alpha
            if (a <= 0.002f) continue
            // Shadow blur combined with the text's own blur
            val eff = sqrt((s.blur / 2f).let { it * it } + blur * blur)
            val sig = eff * density       // scene-px σ → render px
            // The cached bitmap is used only for steady, unblurred text with keep on and a sigma
            // of at least 0.7 render px. If it fails, the live shadow layer below is drawn
            // instead.
            if (steady && blur == 0f && CaptionSpeed.keep && sig >= 0.7f
                && keptText(canvas, tp, text, x0, y0, s, sig, a)) continue
            // Shadows draw with a copy, so tp's colour stays free for the text pass.
            shadowPaint.set(tp)
            textShadow(canvas, shadowPaint, text, x0, y0, inkAt(s.color, a), sig, s.dx * density, s.dy * density)
        }
        val col = inkAt(color, (Color.alpha(color) / 255f) * alpha)
        // Blurred above 0.35 render px, crisp below.
        if (blur * density > 0.35f) {
            shadowPaint.set(tp)
            textShadow(canvas, shadowPaint, text, x0, y0, col, blur * density, 0f, 0f)
        } else {
            tp.color = col
            canvas.drawText(text, x0, y0, tp)
        }
        // This restore undoes the scale, so later draws are not affected by it.
        canvas.restore()
    }

    // 64-bit FNV-1a
    private fun hash64(s: String): Long {
        // FNV-1a over UTF-16 code units. The multiply overflows and wraps modulo 2^64 on purpose.
        var x = 0xCBF29CE484222325u.toLong()
        for (i in s.indices) { x = (x xor s[i].code.toLong()) * 1099511628211L }
        return x
    }

    private fun drawKept(canvas: Canvas, pic: SoftShadows.Pic, l: Float, t: Float, color: Int, a: Float) {
        keptPaint.color = inkAt(pic.tint ?: color, a)
        canvas.drawBitmap(pic.bmp, null,
            RectF(l, t, pic.lw * pic.k + l, pic.lh * pic.k + t), keptPaint)
    }

    /** Kept bitmap text: alpha-mask once, blit per frame — the flat tinted shadow path. */
    private val textBounds = Rect()

    private fun keptText(canvas: Canvas, tp: Paint, text: String, sx: Float, sy: Float,
                         sh: TShadow, sigma: Float, a: Float): Boolean {
        tp.getTextBounds(text, 0, text.length, textBounds)
        val tdx = sh.dx * density; val tdy = sh.dy * density
        // For example, a sigma of 2 px gives a pad of 8 px on every side.
        val pad = 3f * sigma + 2f                       // gaussian tail + rounding margin
        val x0 = sx + textBounds.left + minOf(0f, tdx) - pad
        val y0 = sy + textBounds.top + minOf(0f, tdy) - pad
        val bw = ceil(sx + textBounds.right + maxOf(0f, tdx) + pad - x0).toInt()
        val bh = ceil(sy + textBounds.bottom + maxOf(0f, tdy) + pad - y0).toInt()
        val glyphX = sx - x0; val glyphY = sy - y0
        // Glyph offsets are keyed in quarter pixels, so smaller moves reuse one bitmap. Only the
        // RGB of the colour is keyed, because alpha is applied per blit.
        val key = hash64("nimbu-text|${System.identityHashCode(tp.typeface)}|$text|${tp.textSize}|${tp.letterSpacing}|${tdx}|${tdy}|${sigma}|${sh.color and 0xffffff}|${bw}|${bh}|${Math.round(glyphX * 4f)}|${Math.round(4f * glyphY)}")
        val pic = try {
            SoftShadows.get(key, bw, bh,
                listOf(SoftShadows.Shadow(tdx, tdy, sigma, 0xFF000000.toInt() or sh.color)),
            ) { c ->
                glyphPaint.set(tp)
                // The mask is drawn as opaque black, with no shader or shadow layer; tint and
                // alpha come from drawKept.
                glyphPaint.setShader(null); glyphPaint.clearShadowLayer(); glyphPaint.color = 0xFF000000.toInt()
                c.drawText(text, glyphX, glyphY, glyphPaint)
            }
        } catch (_: Exception) { null } ?: return false
        drawKept(canvas, pic, x0, y0, 0xFF000000.toInt() or sh.color, a)
        return true
    }
    private val keptPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG)


    /** One text shadow: a crisp offset copy below 0.35 px sigma, else a blurred shadow layer
     * under transparent text. */
    private fun textShadow(canvas: Canvas, p: Paint, text: String, x: Float, y: Float, color: Int,
                           sigma: Float, dx: Float, dy: Float) {
        p.setShader(null)
        // blurless: draw it crisp at the offset
        if (sigma < 0.35f) { p.clearShadowLayer(); p.color = color
            canvas.drawText(text, x + dx, y + dy, p); return }
        // Capped at 254 because a fully opaque shadow colour takes the paint's alpha, which is 0
        // here and would hide the shadow; a non-opaque colour keeps its own alpha.
        val a = Color.alpha(color).coerceAtMost(254)
        // The glyphs are drawn fully transparent, so only the shadow layer shows.
        p.color = 0
        p.setShadowLayer(Ink.radiusForSigma(sigma), dx, dy,
            (color and 0xffffff) or (a shl 24))
        canvas.drawText(text, x, y, p)
        p.clearShadowLayer()
    }

    // ---- motion curves
    private class Fx(val alpha: Float, val blur: Float, val scale: Float = 1f)

    /** Fade in over 120 ms while a px-relative blur eases out over 130 ms. */
    private fun smallIn(t: Double, start: Double, sp: Double, px: Float): Fx {
        /**
         * Elapsed time is in ms, multiplied by the speed factor sp.
         */
        val e = (t - start) * sp
        if (e < 0.0) return Fx(0f, 0f)
        if (e >= 130.0) return Fx(1f, 0f)
        val k = NimbuMotion.easeOut(e / 130.0)
        /**
         * The start blur is 5% of px. For example, px 40 starts at 2 and eases to 0 by 130 ms,
         * while alpha reaches 1 at 120 ms.
         */
        return Fx(NimbuMotion.clamp01(e / 120.0).toFloat(), ((1.0 - k) * 0.05 * px).toFloat())
    }

    /** Hero entry: fade in over 70 ms, blur gone by 90 ms, scale settles from 1 + over to 1. */
    private fun heroIn(t: Double, start: Double, sp: Double, px: Float, settleMs: Double, over: Float): Fx {
        val e = (t - start) * sp
        if (e < 0.0) return Fx(0f, 0f)
        if (e >= settleMs) return Fx(1f, 0f)
        val k = NimbuMotion.easeOut3(e / settleMs)
        return Fx(NimbuMotion.clamp01(e / 70.0).toFloat(),
            if (e < 90.0) ((1.0 - e / 90.0) * 0.05 * px).toFloat() else 0f,
            (1.0 + over * (1.0 - k)).toFloat())
    }

    /** Flare factor easing back to 1 over 420 ms; 1 before it starts. */
    private fun flareAt(e: Double): Double =
        if (e < 0) 1.0 else 1.0 + (1.0 - NimbuMotion.easeOut(NimbuMotion.clamp01(e / 420.0))) * 0.8

    private fun flareKept(e: Double): Double {
        val f = flareAt(e); if (!CaptionSpeed.keep) return f
        // For example, 1.537 rounds to 1.525. The quantised steps limit how many distinct sizes
        // are produced while keeping.
        return Math.round(f * 40.0) / 40.0                    // 1/40 steps while keeping
    }

    /** Fade and blur out over the last 140 ms before winEnd. */
    private fun leave(t: Double, winEnd: Double?, sp: Double): Fx {
        if (winEnd == null) return Fx(1f, 0f)
        val d = (winEnd - t) * sp
        if (d >= 140.0) return Fx(1f, 0f)
        val r = NimbuMotion.clamp01(d / 140.0)
        // The blur grows to 6 scene units as t reaches winEnd.
        return Fx(r.toFloat(), ((1.0 - r) * 6.0).toFloat())
    }

    companion object {
        /** [color] with its alpha set to [a] (0..1). */
        fun inkAt(color: Int, a: Float): Int =
            (color and 0x00ffffff) or ((a.coerceIn(0f, 1f) * 255f).roundToInt() shl 24)
        fun alphaOf(color: Int, a: Float) = inkAt(color, (Color.alpha(color) / 255f) * a)

    }
}
