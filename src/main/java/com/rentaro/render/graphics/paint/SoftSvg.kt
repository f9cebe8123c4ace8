package com.rentaro.render.graphics.paint

import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import com.rentaro.render.graphics.dom.GEl

/**
 * Draws a parsed SVG document natively. Root children whose filter contains an
 * `feTurbulence` are drawn as a noise tile; everything else goes through [SvgPainter].
 */
class SoftSvg(private val svg: SvgPainter) {

    /** Draws the root children of [doc] into a [w] x [h] space. */
    fun draw(c: Canvas, doc: GEl, w: Float, h: Float) {
        // Filters by id, collected from the whole tree.
        val ids = HashMap<String, GEl>().also { drawIndex(it, doc) }
        // Only direct children of the root are drawn, and defs and filter children are never
        // painted.
        for (kid in doc.children) {
            if (kid !is GEl || kid.tag == "defs" || kid.tag == "filter") continue
            // Both "url(#n)" and "url(%23n)" give "n". Without "url(", substringAfter keeps the
            // whole string, so a bare "#n" also resolves.
            val fid = (kid.attrs["filter"] as? String)?.substringAfter("url(")?.substringBefore(")")?.replace("%23", "#")?.removePrefix("#")
            val filter = fid?.let { ids[it] }
            // Only the first feTurbulence counts. Of the other primitives, only feColorMatrix is
            // applied.
            val fe = filter?.children?.filterIsInstance<GEl>()?.firstOrNull { it.tag == "feTurbulence" }
            if (filter != null && fe != null) {
                // feTurbulence parameters straight from the element's attributes.
                val baseFrequency = fe.attrStr("baseFrequency")?.split(' ', ',')?.mapNotNull { it.toFloatOrNull() }
                    ?.takeIf { it.isNotEmpty() } ?: listOf(0.05f)
                val bfx = baseFrequency[0]
                // A single baseFrequency value applies to both axes.
                val bfy = if (1 < baseFrequency.size) baseFrequency[1] else baseFrequency[0]
                val octaves = fe.attrNum("numOctaves")?.toInt() ?: 1
                val seed = fe.attrNum("seed") ?: 0f
                val fractal = fe.attrStr("type") == "fractalNoise"
                val stitch = fe.attrStr("stitchTiles") == "stitch"
                // Canvas pixels per logical unit.
                val factor = c.width / w
                val tile = Turbulence.tile(bfx, bfy, octaves, seed, fractal, stitch, w, h, factor)
                val paintTile = Paint(Paint.FILTER_BITMAP_FLAG)
                // The filter's feColorMatrix, when present, colors the tile.
                filter.children.filterIsInstance<GEl>().firstOrNull { it.tag == "feColorMatrix" }?.let { cm ->
                    val type = cm.attrStr("type") ?: "matrix"
                    val vals = cm.attrStr("values")?.split(' ', ',', '\n')?.mapNotNull { v ->
                        v.trim().toFloatOrNull()
                    } ?: emptyList()
                    val m = when {
                        type == "saturate" -> ColorMatrix().apply { setSaturation(vals.firstOrNull() ?: 1f) }
                        // RGB = 0, alpha = luminance.
                        type == "luminanceToAlpha" -> ColorMatrix(floatArrayOf(
                            0f, 0f, 0f, 0f, 0f,
                            0f, 0f, 0f, 0f, 0f,
                            0f, 0f, 0f, 0f, 0f,
                            0.2125f, 0.7154f, 0.0721f, 0f, 0f))
                        // SVG offsets are in 0..1, Android's in 0..255.
                        vals.size == 20 -> ColorMatrix(FloatArray(20) { i -> if (i % 5 == 4) vals[i] * 255f else vals[i] })
                        else -> ColorMatrix()
                    }
                    paintTile.colorFilter = ColorMatrixColorFilter(m)
                }
                val alphaF = ((kid.attrs["opacity"] as? String)?.toFloatOrNull() ?: 1f)
                // The 0..1 opacity is mapped to 0..255 by truncation.
                paintTile.alpha = (alphaF * 255f).toInt()
                c.drawBitmap(tile, null, RectF(0f, 0f, w, h), paintTile)
            } else svg.softNode(c, kid, w, h, doc)
        }
    }

    /**
     * Only filter elements are indexed. A later duplicate id, in depth-first order, overwrites an
     * earlier one.
     */
    private fun drawIndex(m: HashMap<String, GEl>, el: GEl) {
        (el.attrs["id"] as? String)?.let { if (el.tag == "filter") m[it] = el }
        for (k in el.children) if (k is GEl) drawIndex(m, k)
    }
}
