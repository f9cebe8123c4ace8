package com.rentaro.render.graphics.paint

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.media.Image
import android.media.ImageReader
import android.os.Debug
import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.layout.AtomFrag
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.layout.TextFrag
import com.rentaro.render.graphics.text.TextKit
import java.util.HashMap
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicLongArray

internal class Painter(
    private val tk: TextKit,
    private val filterCounts: AtomicLongArray,
    private val rtCounts: LongArray,
    private val prof: LongArray
) {
    @Volatile private var benchNoShadows = false
    private var profOn = false
    @Volatile private var softText = false
    @Volatile private var softWarm = false
    private var turned = 0

    // Inline content of a block: inline rects and text in block coordinates, then the atomic inlines.
    private fun paintLinesOf(c: Canvas, blk: Box, chain: FloatArray, alphaMul: Float) {
        val lines = blk.lines ?: return
        // Inline rects and text use block-relative coordinates, so translate by the block's
        // origin. The state is restored before the atoms, which paint in the canvas's own
        // coordinates.
        val save = c.save()
        c.translate(blk.x, blk.y)
        paintInlineRects(c, blk, blk, alphaMul)
        val l = if (profOn) Debug.threadCpuTimeNanos() else 0L
        // Text inside a lifted subtree is left for that subtree's own pass.
        for (ln in lines) for (f in ln.frags) if (f is TextFrag) if (liftedOf(f.box, blk) == null) paintText(c, f, blk, alphaMul)
        if (profOn) prof[3] += Debug.threadCpuTimeNanos() - l
        c.restoreToCount(save)
        for (ln in lines) for (f in ln.frags) if (f is AtomFrag) {
            val child = f.box
            // atoms that are positioned, form a stacking context or sit in a lifted subtree are skipped here
            if (!child.s.positioned && !createsContext(child.s) && liftedOf(child.parent ?: child, blk) == null) paintBox(c, child, chain)
        }
    }

    // Inline backgrounds and borders: each line fragment of an inline box paints its own rect;
    // recurses through inline wrappers.
    private fun paintInlineRects(c: Canvas, k: Box, blk: Box, alphaMul: Float) {
        for (ch in k.kids) if (!ch.isText && !ch.inLine && !lifted(ch) && ch.s.display == "inline" && !ch.isReplaced) paintInlineRectsOf(c, ch, blk, alphaMul)
    }

    private fun paintInlineRectsOf(c: Canvas, x: Box, blk: Box, alphaMul: Float) {
        val rs = x.inlineRects
        // Only fragments laid out for this block are painted here.
        if (rs != null && x.inlineOwner === blk) if (x.s.visible) {
            val ix = alphaMul * inlineOpacity(x, blk)
            for (r in rs) {
                val ir = RectF(r[0], r[1], r[2], r[3])
                // a stand-in box with the fragment's geometry and the inline box's borders and padding
                val pb = Box(x.el, x.s, x.parent).also { it.x = ir.left; it.y = ir.top; it.w = ir.width(); it.h = ir.height() }
                // Border and padding widths are copied so that radii and borders come out as they
                // would on the real box.
                for (k in 0..3) { pb.b[k] = x.b[k]; pb.p[k] = x.p[k] }
                val rr = borderRadii(pb)
                paintShadows(c, pb, ir, rr, false, ix)
                // With background-clip: text the background fills the glyphs in paintText instead
                // of the rect.
                if (!x.s.bgClipText) paintBackground(c, pb, ir, rr, ix)
                paintBorder(c, pb, ir, rr, ix)
            }
        }
        // Recursion happens even when this box is invisible, so visible inline descendants still
        // paint.
        paintInlineRects(c, x, blk, alphaMul)
    }

    // Product of the opacities of the inline ancestors below blk.
    private fun inlineOpacity(t: Box, blk: Box): Float {
        // A text box starts from its parent. Only inline wrappers count: two spans at 0.5 and 0.8
        // give 0.4.
        var box: Box? = if (t.isText) t.parent else t
        var f = 1f
        while (box != null && box !== blk && box.s.display == "inline") {
            f *= box.s.opacity
            box = box.parent
        }
        return f
    }

    // Nearest ancestor through the inline wrappers with background-clip: text, else blk if it has it.
    private fun clipTextSource(t: Box, blk: Box): Box? {
        var p = t.parent
        while (p != null) {
            if (p.s.bgClipText) return p
            // The walk stops at the block or at the first non-inline ancestor, and then falls back
            // to the block.
            if (p === blk || p.s.display != "inline") return if (blk.s.bgClipText) blk else null
            p = p.parent
        }
        return null
    }

    // Paints one text fragment: shadows, fill and stroke, then its decoration line.
    private fun paintText(c: Canvas, f: TextFrag, blk: Box, alphaMul0: Float) {
        val s = f.box.s
        if (!s.visible) return
        val alphaMul = alphaMul0 * inlineOpacity(f.box, blk)
        if (alphaMul <= 0.001f) return
        rtCounts[7]++
        val tp = tk.paint(s)
        val x = f.x; val baseline = f.baselineY; val t = f.text
        // The paint comes from tk and is reused, so state left by an earlier draw is cleared here.
        tp.shader = null; tp.maskFilter = null; tp.style = Paint.Style.FILL; tp.xfermode = null
        val fg = s.fillColor ?: s.color
        val bgSrc = clipTextSource(f.box, blk)

        // background-clip: text fills the glyphs with the source's background colour and image layers;
        // without any of them the plain fill colour is used.
        fun drawFill() {
            bgSrc?.let { bs ->
                val bounds = clipTextArea(bs, blk)
                var filled = false
                val bgColor = bs.s.bgColor
                if (bgColor != null && Css.alphaOf(bgColor) > 0) {
                    // The colour's own alpha is scaled: 200 at alphaMul 0.5 draws at 100.
                    tp.color = bgColor; tp.alpha = (Css.alphaOf(bgColor) * alphaMul).toInt(); c.drawText(t, x, baseline, tp)
                    filled = true
                }
                // Reversed so the first listed layer is drawn last, on top.
                for (bg in bs.s.bg.asReversed()) {
                    val img = bg.image ?: continue
                    val sh = Shaders.shader(img, bounds, bs.s.fontSize) ?: continue
                    // Opaque black lets the shader's colours through unchanged, while alpha still
                    // applies alphaMul.
                    tp.shader = sh; tp.color = 0xFF000000.toInt(); tp.alpha = (255f * alphaMul).toInt()
                    c.drawText(t, x, baseline, tp)
                    tp.shader = null; filled = true
                }
                // When no layer filled the glyphs, control falls through to the plain colour fill.
                if (filled || Css.alphaOf(fg) == 0) return
            }
            if (Css.alphaOf(fg) != 0) { tp.color = fg; tp.alpha = (Css.alphaOf(fg) * alphaMul).toInt(); c.drawText(t, x, baseline, tp) }
        }

        fun drawStroke() {
            if (s.strokeW <= 0f) return
            val col = s.strokeColor ?: s.color
            tp.style = Paint.Style.STROKE; tp.strokeWidth = s.strokeW; tp.strokeJoin = Paint.Join.ROUND
            tp.color = col; tp.alpha = (Css.alphaOf(col) * alphaMul).toInt(); c.drawText(t, x, baseline, tp); tp.style = Paint.Style.FILL
        }

        // Text shadows, last one first.
        for (sh in s.textShadows.asReversed()) {
            // One flag turns off every shadow, not just this one.
            if (benchNoShadows) break
            val shC = sh.color ?: s.color
            if (Css.alphaOf(shC) == 0) continue
            val dx = sh.x.resolve(0f, s.fontSize)
            val dy = sh.y.resolve(0f, s.fontSize)
            val blur = sh.blur.resolve(0f, s.fontSize)
            tp.color = shC
            tp.alpha = (Css.alphaOf(shC) * alphaMul).toInt()
            val maskR = maskRadius(blur)
            if (softText && maskR > 0f) {
                val half = blur / 2f
                val key = SoftText.keyOf(t, tp, s.strokeW, half)
                if (softWarm) {
                    // warm-up pass: only build the cached shadow bitmap
                    runCatching { SoftText.make(key, t, tp, s.strokeW, half) }
                    continue
                }
                val pic = SoftText.peek(key)
                if (pic != null) {
                    filterCounts.incrementAndGet(10)
                    val bp = Paint(Paint.FILTER_BITMAP_FLAG)
                    bp.color = shC
                    bp.alpha = (Css.alphaOf(shC) * alphaMul).toInt()
                    val ox = dx + x
                    val oy = baseline + dy
                    // The cached bitmap is stretched by pic.k around the shadow's offset origin.
                    c.drawBitmap(pic.bmp, null,
                        RectF(pic.left + ox, oy + pic.top, ox + pic.left + pic.lw * pic.k, oy + pic.top + pic.lh * pic.k), bp)
                    continue
                }
                // On a cache miss the live blur below is used instead.
                filterCounts.incrementAndGet(11)
            }
            // The filter is reset to null when there is no blur, so a blur from the previous
            // shadow never carries over.
            tp.maskFilter = if (maskR > 0f) BlurMaskFilter(maskR, BlurMaskFilter.Blur.NORMAL) else null
            if (maskR > 0f) {
                rtCounts[3]++
                if (turned > 0) rtCounts[4]++
            }
            tp.style = Paint.Style.FILL
            val sx = dx + x
            val sy = baseline + dy
            c.drawText(t, sx, sy, tp)
            if (s.strokeW > 0f) {
                tp.style = Paint.Style.STROKE
                tp.strokeWidth = s.strokeW
                c.drawText(t, sx, sy, tp)
                tp.style = Paint.Style.FILL
            }
        }
        // Fill and stroke must not inherit the last shadow's blur.
        tp.maskFilter = null

        if (s.strokeFirst) { drawStroke(); drawFill() }
        else { drawFill(); drawStroke() }

        // text-decoration line under, over or through the glyphs
        s.decoLine?.let { lineRaw ->
            val m = tk.metrics(s)
            // The default thickness is fontSize / 14, at least 1: 28px text gives 2.
            val dthick = s.decoThickness ?: maxOf(1f, s.fontSize / 14f)
            val dcolor = s.decoColor ?: s.color
            val ly = when (lineRaw) {
                "line-through" -> baseline - m.xHeight / 2f
                "overline" -> baseline - m.ascent
                else -> baseline + (s.decoOffset ?: (s.fontSize * 0.11f)) + dthick / 2f
            }
            val dp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dcolor; alpha = (Css.alphaOf(dcolor) * alphaMul).toInt() }
            c.drawRect(x, ly - dthick / 2f, x + f.w, ly + dthick / 2f, dp)
        }
    }

    /** Area covered by a background-clip:text source's background, in blk's coordinates. */
    private fun clipTextArea(src: Box, blk: Box): RectF {
        val rects = src.inlineRects
        // An inline source covers the union of its fragment rects.
        if (src.s.display == "inline" && rects != null && rects.isNotEmpty()) {
            val out = RectF(rects[0][0], rects[0][1], rects[0][2], rects[0][3])
            for (r in rects) out.union(r[0], r[1], r[2], r[3])
            return out
        }
        if (src.s.display == "inline") {
            val u = RectF()
            for (ln in (blk.lines ?: emptyList())) for (f in ln.frags) if (f is TextFrag) {
                var p: Box? = f.box.parent
                // The walk stops at blk, so fragments outside src are not counted.
                while (p != null && p !== src && p !== blk) p = p.parent
                if (p === src) {
                    val m = tk.metrics(f.box.s)
                    val ir = RectF(f.x, f.baselineY - m.ascent, f.x + f.w, f.baselineY + m.descent)
                    if (u.isEmpty) u.set(ir) else u.union(ir)
                }
            }
            if (!u.isEmpty) return u
        }
        // The box rect is shifted into blk's coordinates.
        return RectF(src.x - blk.x, src.y - blk.y, src.x - blk.x + src.w, src.y - blk.y + src.h)
    }

    /** Blur radius for a Gaussian sigma; never below 0.01. */
    private fun fxRadius(sigma: Float): Float { if (sigma <= 0.5f) return 0.01f; return (sigma - 0.5f) / 0.57735f }

    /** BlurMaskFilter radius for a CSS blur length (sigma = blur / 2); 0 means no blur. */
    fun maskRadius(blur: Float): Float { val s = blur / 2f; if (s <= 0.5f) return 0f; return (s - 0.5f) / 0.57735f }

    private companion object {
        /**
         * Weak keys let tiles go once their image is unreachable. The map is shared by every
         * Painter.
         */
        val cellTiles = WeakHashMap<Css.Image, HashMap<Long, Bitmap>>()
    }

    private class FilterPic(val bmp: Bitmap, val reader: ImageReader, val image: Image) {
        val area: Long
            get() = bmp.width.toLong() * bmp.height

        fun close() {
            // The image is closed before its reader. Each close is guarded so that one failing
            // still lets the other run.
            runCatching { image.close() }
            runCatching { reader.close() }
        }
    }
}
