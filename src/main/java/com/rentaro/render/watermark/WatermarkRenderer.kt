/*
 * Draws a watermark over each frame. The first part is a pattern of the word tilted by −30° across
 * the whole frame, rendered once into a lazily built bitmap and copied in at 10 % opacity. The
 * second is a rounded pill at the frame center holding a four-bar logo and the word. The pill is
 * rebuilt from the time in seconds on every frame: it scales in, pulses in opacity, wobbles
 * slowly, and moves an amber gradient from bar to bar. Sizes are written for a small reference
 * frame and mapped to output pixels through rs and scaledPx.
 */
package com.rentaro.render.watermark

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface

import com.rentaro.render.FrameRenderer
import com.rentaro.render.captions.engine.FontBook
import com.rentaro.render.captions.engine.Fonts

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Watermark: a repeating grid of tilted "Rentaro" strings over the whole
 * frame plus a centered pill that bounces in, floats and shimmers. The tile
 * pattern itself is not animated; only the pill moves. If the Montserrat
 * face can't be loaded, a system black face is used instead.
 */
class WatermarkRenderer(private val width: Int, private val height: Int) : FrameRenderer {

    // Layout px to output px: sizes are authored for a 270-wide portrait or
    // 640-wide landscape frame.
    private val rs = width / (if (width < height) 270f else 640f)

    /**
     * 33,333 µs is one frame at 30 fps; 1,000,000 µs gives key 30.
     */
    override fun frameKey(timeUs: Long): Long = timeUs / 33_333 // ~30 fps

    /**
     * Rounds to whole output pixels: 13 layout px at rs 4 (a 1080-wide portrait frame) gives 52.
     */
    private fun scaledPx(n: Float): Float = (n * rs).roundToInt().toFloat()

    /**
     * The tile font is 7.5 % of the shorter side and never below 8 px; a 1080×1920 frame gives 81
     * px.
     */
    private val tileFs = max(8f, (min(width, height) * 0.075f).roundToInt().toFloat())

    private val bold: Typeface = runCatching {
        FontBook.font(Fonts.MONTSERRAT, 800, px = tileFs).typeface
    }.getOrElse { Typeface.create("sans-serif-black", Typeface.NORMAL) }

    private val tileFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = bold
        textSize = tileFs
        textAlign = Paint.Align.CENTER
        color = Color.WHITE
        letterSpacing = 0.02f
    }
    private val tileStroke = Paint(tileFill).apply {
        style = Paint.Style.STROKE
        // The outline is 6 % of the tile font size but at least 1 px.
        strokeWidth = max(1f, tileFs * 0.06f)
        strokeJoin = Paint.Join.ROUND
        color = Color.BLACK
    }

    // Grid cell size, derived from the tile font size.
    private val tileW = (5.2f * tileFs).roundToInt().toFloat()
    /**
     * With 81 px text, cells are 421 px wide and 194 px tall.
     */
    private val rowH = (tileFs * 2.4f).roundToInt().toFloat()
    // Full-frame bitmap with the tile pattern pre-drawn once, built lazily.
    private val tileBitmap: Bitmap by lazy {
        // Built on first access, not in the constructor. It holds width×height ARGB pixels, about
        // 8.3 MB for 1080×1920.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { drawTilePattern(Canvas(it)) }
    }

    private val pillBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(128, 0, 0, 0) }
    private val pillBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1f; color = Color.argb(46, 255, 255, 255)
    }
    private val tileBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(20, 20, 24) }
    private val tileBorder = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1f; color = Color.argb(26, 255, 255, 255)
    }
    /**
     * Its colour and shadow are set in drawPill just before it is used.
     */
    private val tileGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.TRANSPARENT }

    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val word = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        textSize = scaledPx(13f)
        color = Color.argb(242, 255, 255, 255)
        letterSpacing = 0.01f
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        val t = timeUs / 1_000_000f
        drawTile(canvas)
        drawPill(canvas, t)
    }

    private fun drawTile(canvas: Canvas) {
        // tilePaint is declared further down, but property initialisers all run during
        // construction, so it is ready before any draw.
        canvas.drawBitmap(tileBitmap, 0f, 0f, tilePaint)
    }

    /** Draws the pre-rendered tile at about 10 % opacity. */
    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG).apply {
        alpha = (255 * 0.1f).roundToInt()
    }

    /** Test/perf hook: draws the tile pattern and returns its stroke width. */
    fun drawTileForCheck(canvas: Canvas): Float {
        // Draws straight onto the given canvas, without the cached bitmap or the 10 % alpha, and
        // leaves that canvas rotated.
        drawTilePattern(canvas)
        return tileStroke.strokeWidth
    }

    private fun drawTilePattern(canvas: Canvas) {
        // Rotation is about the origin, so the grid spans −(width+height) to width+height on both
        // axes to keep the frame covered after turning.
        canvas.rotate(-30f)
        val span = (width + height).toFloat()
        val start = -span
        // Ascent is negative, so this offset is half the glyph height, and it centers the text on
        // the row's middle.
        val textOffset = -(tileFill.descent() + tileFill.ascent()) / 2f
        var y = start
        var row = 0
        while (y < span) {
            // Even-indexed rows start half a cell further right, so the rows alternate like
            // bricks.
            var x = start + (if (row % 2 == 0) tileW / 2f else 0f)
            val cy = y + rowH / 2f + textOffset
            while (x < span) {
                canvas.drawText("Rentaro", x, cy, tileStroke)
                canvas.drawText("Rentaro", x, cy, tileFill)
                x += tileW
            }
            y += rowH
            row++
        }
    }

    private fun drawPill(canvas: Canvas, t: Float) {
        // Opacity ramps in linearly over the first 0.27 s; t = 0.135 gives 0.5.
        val appear = (t / 0.27f).coerceIn(0f, 1f)
        // Scale rises from 0.5 to 1.07 by 0.315 s, settles back to 1 at 0.45 s, and stays there.
        val scale = interp(t, floatArrayOf(0f, 0.315f, APPEAR_S), floatArrayOf(0.5f, 1.07f, 1f))
        // idle moves between 0.9 and 1.0 and wobble between 0.985 and 1.015, both over a 3 s
        // period. The final alpha peaks at 0.3.
        val idle = 0.9f + 0.1f * (0.5f + 0.5f * sin((2 * PI * t / 3).toFloat()))
        val wobble = 1f + 0.015f * sin((2 * PI * t / 3).toFloat())
        val alpha = appear * idle * 0.3f
        val s = scale * wobble * 1.5f
        // At t = 0 or earlier, appear is 0, so the pill is skipped.
        if (alpha <= 0.001f) return

        // Pill geometry in layout px, scaled by rs: a 22-px icon square holding
        // a logo of 0.78 of its size drawn on a 24-unit grid.
        val tile = scaledPx(22f)
        val ti = (tile * 0.78f).roundToInt().toFloat()
        val u = ti / 24f
        val icon = tile
        val px = scaledPx(6f)
        val iconGap = scaledPx(7f)
        val pr = scaledPx(11f)
        val py = scaledPx(5f)
        val tw = word.measureText("Rentaro")
        // The width is the left pad, icon, gap, text and right pad; the height is the icon plus
        // top and bottom padding.
        val pillW = px + icon + iconGap + tw + pr
        val pillH = py * 2 + icon
        // The layer adds an 8 px margin to the scaled half-sizes. That matches the icon shadow's 6
        // px blur plus its 2 px offset, so the shadow is not clipped.
        val halfW = pillW * s / 2f + scaledPx(8f)
        val halfH = pillH * s / 2f + scaledPx(8f)

        // Drawing into an offscreen layer applies one alpha to the whole pill, so overlapping
        // shapes don't stack their opacity.
        val layer = canvas.saveLayerAlpha(
            width / 2f - halfW,
            height / 2f - halfH,
            width / 2f + halfW,
            height / 2f + halfH,
            (255 * alpha).roundToInt(),
        )
        // Read from the last call back: the pill is centered on the origin, then scaled, then
        // moved to the frame center, so it scales about the frame center.
        canvas.translate(width / 2f, height / 2f)
        canvas.scale(s, s)
        canvas.translate(-pillW / 2f, -pillH / 2f)

        rect.set(0f, 0f, pillW, pillH)
        canvas.drawRoundRect(rect, pillH / 2, pillH / 2, pillBg)
        canvas.drawRoundRect(rect, pillH / 2, pillH / 2, pillBorder)

        rect.set(px, py, px + icon, py + icon)
        // This pass paints an amber shadow under the icon square; the opaque fill and then the
        // border are painted over it.
        tileGlow.setShadowLayer(scaledPx(6f), 0f, scaledPx(2f), Color.argb(71, 245, 158, 11))
        tileGlow.setColor(Color.rgb(20, 20, 24))
        canvas.drawRoundRect(rect, scaledPx(7f), scaledPx(7f), tileGlow)
        canvas.drawRoundRect(rect, scaledPx(7f), scaledPx(7f), tileBg)
        canvas.drawRoundRect(rect, scaledPx(7f), scaledPx(7f), tileBorder)

        // Draw the logo bars scaled into the icon tile; the highlighted bar
        // advances every STEP_S seconds in sequence.
        val ox = px + (icon - ti) / 2f
        val oy = py + (icon - ti) / 2f
        // The highlighted bar changes every 0.5 s: t = 1.3 gives floor(2.6) = 2. A negative
        // remainder, which comes from negative t, is shifted back into 0..3.
        val active = ((floor(t / STEP_S).toInt()) % BARS.size).let { if (it < 0) it + BARS.size else it }
        BARS.forEachIndexed { i, b ->
            rect.set(ox + b[0] * u, oy + b[1] * u, ox + (b[0] + b[2]) * u, oy + (b[1] + b[3]) * u)
            if (i == active) {
                // A new gradient is built on each call because its colours depend on t.
                bar.shader = LinearGradient(
                    rect.left, rect.top, rect.right, rect.bottom,
                    amber(t, 0f), amber(t, 2.2f), Shader.TileMode.CLAMP,
                )
                bar.alpha = 255
            } else {
                bar.shader = null
                bar.color = Color.WHITE
                bar.alpha = (255 * 0.3f).roundToInt()
            }
            canvas.drawRoundRect(rect, b[4] * u, b[4] * u, bar)
        }
        bar.shader = null

        // Moving the baseline down by half of ascent+descent centers the word vertically in the
        // pill.
        canvas.drawText("Rentaro", px + icon + iconGap, pillH / 2f - (word.descent() + word.ascent()) / 2f, word)
        // Undoes the transforms and composites the layer at the computed alpha.
        canvas.restoreToCount(layer)
    }

    /**
     * Shared by every rounded rect in drawPill; its value only holds between a set call and the
     * draw after it.
     */
    private val rect = RectF()

    private fun amber(t: Float, phase: Float): Int {
        // Hue swings between 31° and 49° and lightness between 0.50 and 0.62 over 2.4 s. The
        // gradient's two ends differ in phase by 2.2 rad, so the gradient drifts.
        val h = 40f + 9f * sin((2 * PI * t / GRAD_S).toFloat() + phase)
        val l = (56f + 6f * sin((2 * PI * t / GRAD_S).toFloat() + phase + 1.1f)) / 100f
        return hsl(h, 0.95f, l)
    }

    override fun softOk(): Boolean = true

    private companion object {
        const val APPEAR_S = 0.45f
        const val STEP_S = 0.5f
        const val GRAD_S = 2.4f

        // Logo bars as (x, y, w, h, radius) in a 24-unit square
        val BARS = arrayOf(
            floatArrayOf(3.4f, 6.1f, 10.4f, 5.4f, 2.7f),
            floatArrayOf(15.8f, 6.1f, 4.8f, 5.4f, 2.4f),
            floatArrayOf(3.4f, 13.6f, 6.6f, 5.4f, 2.7f),
            floatArrayOf(12.0f, 13.6f, 8.6f, 5.4f, 2.7f),
        )

        /**
         * Piecewise-linear lookup that clamps to the first or last y outside the range. With xs
         * (0, 0.315, 0.45), x = 0.38 gives 1.07 + 0.48 × (1 − 1.07) ≈ 1.036. xs must be ascending.
         */
        fun interp(x: Float, xs: FloatArray, ys: FloatArray): Float {
            if (x <= xs[0]) return ys[0]
            for (i in 1 until xs.size) {
                if (x <= xs[i]) {
                    val f = (x - xs[i - 1]) / (xs[i] - xs[i - 1])
                    return ys[i - 1] + f * (ys[i] - ys[i - 1])
                }
            }
            return ys.last()
        }

        /**
         * h is in degrees and s, l are in 0..1. The code uses chroma c, sector hp and offset m: h
         * 40, s 0.95, l 0.56 gives c 0.836, x 0.557 and m 0.142, so rgb(249, 178, 36).
         */
        fun hsl(h: Float, s: Float, l: Float): Int {
            val c = (1 - abs(2 * l - 1)) * s
            val hp = (h / 60f) % 6f
            val x = c * (1 - abs(hp % 2 - 1))
            val (r, g, b) = when {
                hp < 1 -> Triple(c, x, 0f)
                hp < 2 -> Triple(x, c, 0f)
                hp < 3 -> Triple(0f, c, x)
                hp < 4 -> Triple(0f, x, c)
                hp < 5 -> Triple(x, 0f, c)
                else -> Triple(c, 0f, x)
            }
            val m = l - c / 2
            return Color.rgb(((r + m) * 255).roundToInt(), ((g + m) * 255).roundToInt(), ((b + m) * 255).roundToInt())
        }
    }
}
