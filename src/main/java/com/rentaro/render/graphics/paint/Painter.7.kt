package com.rentaro.render.graphics.paint

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.layout.Box
import java.util.WeakHashMap
import kotlin.math.ceil

class Painter(
    private val images: Images,
    private var deviceScale: Float,
    private val svg: SvgPainter,
) {
    /**
     * Shared by every painter. WeakHashMap is not thread-safe, so every access locks it, and an
     * image's cells go once the image is unreachable.
     */
    internal companion object {
        // Rendered gradient cells per image, keyed by cell size, tile size and font size.
        private val cellTiles = WeakHashMap<Css.Image, HashMap<Long, Bitmap>>()
    }

    /** The tile rect for one layer: the background-size spec resolved
     *  against the area and the intrinsic image size. Returns null when
     *  the layer is unsized and has no intrinsic size; `contain`/`cover`
     *  without an intrinsic size fall back to the whole area. */
    private fun tileRect(size: String?, area: RectF, b: Box, iw: Float?, ih: Float?): RectF? {
        if (size == null || size == "auto" || size == "auto auto")
            return if (iw != null && ih != null) RectF(area.left, area.top, area.left + iw, area.top + ih)
                else null
        val t = Css.tokens(size)
        if (t[0] == "cover" || t[0] == "contain") {
            if (iw == null || ih == null) return RectF(area)
            // Cover takes the larger ratio and contain the smaller. For area 300x100 and image
            // 100x100, cover gives 300x300 and contain gives 100x100.
            val k = if (t[0] == "cover") maxOf(area.width() / iw, area.height() / ih)
                else minOf(area.width() / iw, area.height() / ih)
            return RectF(area.left, area.top, area.left + iw * k, area.top + ih * k)
        }
        val cw = if (t[0] != "auto") Css.parseLen(t[0])?.resolve(area.width(), b.s.fontSize) else null
        val ch = if (t.size >= 2 && t[1] != "auto") Css.parseLen(t[1])?.resolve(area.height(), b.s.fontSize) else null
        // A missing width follows the given height through the aspect ratio. Height 50 on a
        // 200x100 image gives 100.
        val w = when { cw != null -> cw; ch != null && iw != null && ih != null -> ch * iw / ih; else -> area.width() }
        val h = when { ch != null -> ch; iw != null && ih != null -> w * ih / iw; else -> area.height() }
        return RectF(area.left, area.top, area.left + w, area.top + h)
    }

    /** One background layer: `img`'s bitmap (or rasterised SVG) tiled
     *  through a bitmap shader, or a gradient shader over the tile.
     *  `size`/`position`/`repeat` are the layer's CSS values; `no-repeat`
     *  paints the tile once, otherwise `origin` is filled. A gradient tile
     *  that does not cover `origin` is repeated through a cached cell bitmap. */
    private fun paintImageLayer(
        c: Canvas, b: Box, img: Css.Image, area: RectF, origin: RectF,
        size: String?, position: String?, repeat: String, alpha: Float,
    ) {
        val bm: Bitmap?
        val iw: Float?
        val ih: Float?
        if (img is Css.Url) {
            val v = images.svgOf(img.url)
            if (v != null) {
                // Without a rasterised tile the layer is skipped.
                val t = svg.tileOf(img.url, v, deviceScale) ?: return
                bm = t.first; iw = t.second; ih = t.third
            } else {
                bm = images.get(img.url) ?: return
                iw = bm.width.toFloat()
                ih = bm.height.toFloat()
            }
        } else { bm = null; iw = null; ih = null }
        // A gradient with no explicit size spans the whole area.
        var tile = tileRect(size, area, b, iw, ih) ?: RectF(area)
        val (ph, pv) = Css.position(if (position == null) listOf("0%", "0%") else Css.tokens(position))
        // A nonzero percentage applies to the free space, area minus tile. For example, area 200,
        // tile 50 and 50% give 75.
        val ox = if (ph.pct == 0f) ph.resolve(area.width(), b.s.fontSize)
            else (area.width() - tile.width()) * ph.pct / 100f + ph.px
        val oy = if (pv.pct == 0f) pv.resolve(area.height(), b.s.fontSize)
            else (area.height() - tile.height()) * pv.pct / 100f + pv.px
        tile.offset(ox, oy)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // Layer alpha 0..1 maps to paint alpha 0..255.
        paint.alpha = (alpha * 255f).toInt()
        // Only a leading no-repeat disables repetition, and then on both axes.
        val noX = repeat.startsWith("no-repeat")
        if (bm != null) {
            // DECAL draws nothing outside the bitmap, so a single tile leaves no smeared edges.
            val mode = if (noX) Shader.TileMode.DECAL else Shader.TileMode.REPEAT
            paint.shader = BitmapShader(bm, mode, mode).also {
                it.setLocalMatrix(Matrix().apply {
                    setScale(tile.width() / bm.width, tile.height() / bm.height)
                    postTranslate(tile.left, tile.top)
                })
            }
            c.drawRect(if (noX) tile else origin, paint)
        } else {
            // Gradient layer: a shader sized to this layer's tile.
            val sh = Shaders.shader(img, tile, b.s.fontSize) ?: return
            // With 0.5 px of slack, a gradient tile smaller than the origin box, or starting right
            // of or below its top-left, is baked into a repeating cell. The gradient shader alone
            // covers only its own tile.
            if (!noX && (tile.width() < origin.width() - 0.5f || tile.height() < origin.height() - 0.5f ||
                    tile.left > origin.left + 0.5f || tile.top > origin.top + 0.5f)) {
                paint.shader = tileShader(img, b.s.fontSize, sh, tile) ?: sh
                c.drawRect(origin, paint)
                return
            }
            paint.shader = sh
            c.drawRect(if (noX) tile else origin, paint)
        }
    }

    /** Renders `sh` over `tile` once into a cached cell bitmap (at up to
     *  twice the device scale, capped at 2048 px per side) and returns a
     *  repeating shader that maps the cell back onto `tile`. */
    private fun tileShader(img: Css.Image, fontSize: Float, sh: Shader, tile: RectF): Shader? {
        val scale = maxOf(1f, deviceScale * 2f)
        // The cap keeps each cell at most 2048x2048; larger tiles are stored at lower resolution.
        val iw = ceil(tile.width() * scale).toInt().coerceIn(1, 2048)
        val ih = ceil(tile.height() * scale).toInt().coerceIn(1, 2048)
        // Key on the cell size plus the exact float tile size and font size.
        val key = (iw.toLong() shl 40) xor (ih.toLong() shl 20) xor
            tile.width().toBits().toLong() xor
            (tile.height().toBits().toLong() shl 7) xor
            fontSize.toBits().toLong()
        // The cell is drawn outside the lock. Two threads may render the same key, and the later
        // insert replaces the earlier one.
        val cell = synchronized(cellTiles) { cellTiles[img]?.get(key) } ?: Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888).also {
            val cv = Canvas(it)
            // Draw at the device-sized bitmap while keeping world coordinates.
            cv.scale(iw / tile.width(), ih / tile.height())
            cv.translate(-tile.left, -tile.top)
            val pp = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = sh }
            cv.drawRect(tile, pp)
            synchronized(cellTiles) {
                val map = cellTiles.getOrPut(img) { HashMap() }
                // Once a map holds more than 8 entries it is emptied before the insert, so one
                // image keeps at most 9 cells.
                if (map.size > 8) map.clear()
                map[key] = it
            }
        }
        return BitmapShader(cell, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT).also {
            it.setLocalMatrix(Matrix().apply {
                // Inverse of the scale used to draw the cell, mapping cell pixels back to tile
                // size.
                setScale(tile.width() / iw, tile.height() / ih)
                postTranslate(tile.left, tile.top)
            })
        }
    }

    /** Per-corner arc radii clamped so adjacent corners never exceed the
     *  box edge (CSS radius overlap rule). */
    fun borderRadii(b: Box): FloatArray? {
        val s = b.s
        if (!s.hasRadius) return null
        val r = FloatArray(8)
        for (i in 0..3) {
            r[i * 2] = s.radiusX[i].resolve(b.w, s.fontSize).coerceAtLeast(0f)
            r[i * 2 + 1] = s.radiusY[i].resolve(b.h, s.fontSize).coerceAtLeast(0f)
        }
        var f = 1f
        // One factor scales all eight radii, so corner shapes keep their proportions. For example,
        // top radii of 60 and 60 on a 100-wide box give f = 100/120, so each becomes 50.
        fun lim(sum: Float, d: Float) { if (sum > d && sum > 0f) f = minOf(f, d / sum) }
        // The radii are in x/y pairs from top-left clockwise. Top and bottom edges sum x radii;
        // left and right edges sum y radii.
        lim(r[0] + r[2], b.w); lim(r[4] + r[6], b.w)
        lim(r[1] + r[7], b.h); lim(r[3] + r[5], b.h)
        if (f < 1f) for (i in r.indices) r[i] *= f
        // A NaN radius also counts as non-zero here. Only when every radius is zero or negative
        // does the caller get null and draw a plain rectangle.
        return if (r.any { !(it <= 0f) }) r else null
    }

    /** The 8-value radius array contracted by the border widths (the
     *  inner/padding edge of a rounded box). */
    private fun innerRadii(r: FloatArray, b: Box): FloatArray {
        val bw = b.b
        // Border widths are ordered top, right, bottom, left. Each x radius loses its side's width
        // and each y radius loses the top or bottom width.
        return floatArrayOf(
            maxOf(0f, r[0] - bw[3]), maxOf(0f, r[1] - bw[0]), maxOf(0f, r[2] - bw[1]),
            maxOf(0f, r[3] - bw[0]), maxOf(0f, r[4] - bw[1]), maxOf(0f, r[5] - bw[2]),
            maxOf(0f, r[6] - bw[3]), maxOf(0f, r[7] - bw[2]),
        )
    }

    fun rrectPath(r: RectF, radii: FloatArray?): Path = Path().apply {
        if (radii == null) addRect(r, Path.Direction.CW)
        else addRoundRect(r, radii, Path.Direction.CW)
    }

    /** Borders as the band between the outer and inner edge: uniform widths,
     *  colours and style become a single fill, or a dashed/dotted stroke
     *  along the centre line; otherwise one trapezoid per side, clipped to
     *  the band. */
    private fun paintBorder(c: Canvas, b: Box, outer: RectF, rr: FloatArray?, alpha: Float) {
        val bw = b.b
        if (bw.all { it <= 0f }) return
        val s = b.s
        val colors = IntArray(4) { s.borderColor[it] ?: s.color }
        val inner = RectF(outer.left + bw[3], outer.top + bw[0],
            outer.right - bw[1], outer.bottom - bw[2])
        val rri = if (rr != null) innerRadii(rr, b) else null
        val uniform = bw.all { it == bw[0] } && colors.all { it == colors[0] } &&
            s.borderStyle.all { it == s.borderStyle[0] }
        val style = s.borderStyle[0]
        if (uniform && (style == "dashed" || style == "dotted")) {
            val w = bw[0]
            // The centre line of the border, half a width inside the outer edge.
            val rc = RectF(outer.left + w / 2f, outer.top + w / 2f,
                outer.right - w / 2f, outer.bottom - w / 2f)
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.style = Paint.Style.STROKE
                strokeWidth = w
                color = colors[0]
                this.alpha = (Css.alphaOf(colors[0]) * alpha).toInt()
                if (style == "dashed")
                    pathEffect = DashPathEffect(floatArrayOf(w * 3f, w * 3f), 0f)
                else {
                    // A near-zero dash with round caps draws dots of diameter w, 2w apart.
                    pathEffect = DashPathEffect(floatArrayOf(0.01f, w * 2f), 0f)
                    strokeCap = Paint.Cap.ROUND
                }
            }
            // Convert outer border radii into centre-line radii.
            val crr = rr?.let { FloatArray(8) { i -> maxOf(0f, it[i] - w / 2f) } }
            c.drawPath(rrectPath(rc, crr), p)
            return
        }
        // Even-odd fill of the outer and inner contour leaves the border band.
        val band = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addPath(rrectPath(outer, rr)); addPath(rrectPath(inner, rri))
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        if (uniform) {
            paint.color = colors[0]
            paint.alpha = (Css.alphaOf(colors[0]) * alpha).toInt()
            c.drawPath(band, paint); return
        }
        val save = c.save()
        // The clip trims each trapezoid's diagonal joins to the rounded band.
        c.clipPath(band)
        val cx = outer.centerX(); val cy = outer.centerY()
        val quads = listOf(
            floatArrayOf(outer.left, outer.top, outer.right, outer.top, inner.right, inner.top, inner.left, inner.top),
            floatArrayOf(outer.right, outer.top, outer.right, outer.bottom, inner.right, inner.bottom, inner.right, inner.top),
            floatArrayOf(outer.right, outer.bottom, outer.left, outer.bottom, inner.left, inner.bottom, inner.right, inner.bottom),
            floatArrayOf(outer.left, outer.bottom, outer.left, outer.top, inner.left, inner.top, inner.left, inner.bottom),
        )
        for (i in 0..3) {
            // Quads follow the border-width order top, right, bottom, left.
            if (bw[i] <= 0f || s.borderStyle[i] == "none") continue
            val q = quads[i]
            val p = Path().apply {
                moveTo(q[0], q[1]); lineTo(q[2], q[3]); lineTo(q[4], q[5]); lineTo(q[6], q[7]); close()
            }
            paint.color = colors[i]; paint.alpha = (Css.alphaOf(colors[i]) * alpha).toInt()
            c.drawPath(p, paint)
        }
        c.restoreToCount(save)
    }

}
