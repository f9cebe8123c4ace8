package com.rentaro.render.graphics.paint

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.layout.Box
import java.util.concurrent.atomic.AtomicLongArray
import kotlin.math.abs

/**
 * Paints layout boxes to an android.graphics.Canvas.
 */
class Painter(private var deviceScale: Float, private val images: Images) {

    private val svg = SvgPainter(images)

    /** SoftBox path: a cached blurred shadow picture replaces the per-frame blur. */
    @Volatile var softBox: Boolean = false
    /** When set, shadow painting only builds SoftBox entries and draws nothing. */
    @Volatile var softWarm: Boolean = false
    /** SoftBox counters: 12 hit, 13 miss. */
    val filterCounts = AtomicLongArray(16)
    /** Shadow counters: 5 blurred shadows, 6 all shadows. */
    val rtCounts = LongArray(8)
    /** Shadow ablation: skip all shadow painting. */
    @Volatile var benchNoShadows: Boolean = false

    /** Draws the box's outer or inset box-shadows (matching [inset]), last-declared first. */
    private fun paintShadows(c: Canvas, b: Box, outer: RectF, rr: FloatArray?, inset: Boolean, alphaMul: Float) {
        if (benchNoShadows) return
        val boxShadow = b.s.boxShadow ?: return
        val shadows = Css.shadows(boxShadow).filter { it.inset == inset }
        if (shadows.isEmpty()) return
        val fs = b.s.fontSize
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // CSS paints the first declared shadow on top, so drawing in reverse puts it last.
        for (sh in shadows.asReversed()) {
            val color = sh.color ?: b.s.color
            if (Css.alphaOf(color) == 0) continue
            val dx = sh.x.resolve(0f, fs)
            val dy = sh.y.resolve(0f, fs)
            val blur = sh.blur.resolve(0f, fs).coerceAtLeast(0f)
            val spread = sh.spread.resolve(0f, fs)
            p.color = color
            // Shadow alpha is scaled by the caller's opacity. Example: alpha 200 with alphaMul 0.5
            // gives 100.
            p.alpha = (Css.alphaOf(color) * alphaMul).toInt()
            val mr = maskRadius(blur)
            if (softBox) {
                // CSS treats the blur radius as twice the Gaussian standard deviation. A shadow
                // with no mask radius is keyed as unblurred.
                val sigma = if (mr > 0f) blur / 2f else 0f
                val rect = if (inset) RectF(
                    b.paddingBoxX(), b.paddingBoxY(),
                    b.paddingBoxX() + b.paddingBoxW(), b.paddingBoxY() + b.paddingBoxH()
                ) else outer
                val radii = if (inset) rr?.let { innerRadii(it, b) } else rr
                val key = SoftBox.keyOf(rect.width(), rect.height(), radii, dx, dy, spread, sigma, inset)
                // Warm-up failures are swallowed, and the shadow skips both drawing and the
                // hit/miss counters.
                if (softWarm) {
                    // warm-up only: build the cached picture, draw nothing
                    runCatching {
                        SoftBox.make(key, rect.width(), rect.height(), radii, dx, dy, spread, sigma, inset)
                    }
                    continue
                }
                // On a miss, painting falls through to the per-frame BlurMaskFilter path below.
                val pic = SoftBox.peek(key)
                if (pic != null) {
                    filterCounts.incrementAndGet(12)
                    val picPaint = Paint(Paint.FILTER_BITMAP_FLAG).also {
                        it.color = color
                        it.alpha = (Css.alphaOf(color) * alphaMul).toInt()
                    }
                    SoftBox.draw(c, pic, rect.left, rect.top, rect.width(), rect.height(), picPaint)
                    continue
                }
                filterCounts.incrementAndGet(13)
            }
            if (mr > 0f) rtCounts[5]++
            rtCounts[6]++
            p.maskFilter = if (mr > 0f) BlurMaskFilter(mr, BlurMaskFilter.Blur.NORMAL) else null
            val sc = c.save()
            if (!inset) {
                // outer shadow: never paint under the box itself
                c.clipOutPath(rrectPath(outer, rr))
                val sr = RectF(outer)
                sr.inset(-spread, -spread)
                sr.offset(dx, dy)
                // Only rounded corners grow with spread, and a negative spread stops them at 0.
                // Example: 8 with spread 4 becomes 12, 8 with spread -10 becomes 0, and a square
                // corner stays 0.
                val sRadii = rr?.let { r ->
                    FloatArray(8) { i -> if (r[i] > 0f) maxOf(0f, r[i] + spread) else 0f }
                }
                c.drawPath(rrectPath(sr, sRadii), p)
            } else {
                val pad = RectF(
                    b.paddingBoxX(), b.paddingBoxY(),
                    b.paddingBoxX() + b.paddingBoxW(), b.paddingBoxY() + b.paddingBoxH()
                )
                val padRadii = rr?.let { innerRadii(it, b) }
                c.clipPath(rrectPath(pad, padRadii))
                val hole = RectF(pad)
                hole.inset(spread, spread)
                hole.offset(dx, dy)
                // inset shadow: a large frame with the shifted, shrunk padding box cut out of it
                val frame = RectF(pad)
                val b2 = blur * 2f
                // The frame reaches past the padding box on every side by 2×blur + |dx| + |dy| +
                // |spread| + 10, so the blurred outer edge of the frame stays outside the clip.
                // Example: dx 4, dy 0, blur 6, spread 2 gives a margin of 28.
                frame.inset(
                    -(abs(dx) + b2 + abs(dy) + abs(spread) + 10f),
                    -(b2 + abs(dx) + abs(dy) + abs(spread) + 10f)
                )
                val path = Path()
                // With even-odd fill, the hole is cut out of the frame whatever direction its path
                // winds.
                path.fillType = Path.FillType.EVEN_ODD
                path.addRect(frame, Path.Direction.CW)
                // If spread consumes the whole padding box, no hole is added and the shadow fills
                // the padding box.
                if (hole.width() > 0f && hole.height() > 0f) {
                    // Hole corners shrink by spread and stop at 0. Example: radius 8 with spread 3
                    // becomes 5.
                    val holeRadii = padRadii?.let { r -> FloatArray(8) { i -> maxOf(0f, r[i] - spread) } }
                    path.addPath(rrectPath(hole, holeRadii))
                }
                c.drawPath(path, p)
            }
            c.restoreToCount(sc)
        }
    }

    /** Image bitmap or SVG tile -> scaled into the content box, honoring object-fit cover/contain. */
    private fun paintImg(c: Canvas, b: Box, alpha: Float) {
        val src = b.el?.attrStr("src") ?: return
        // SVG source -> rasterized tile; otherwise (or without a tile) the raster image
        val tile = images.svgOf(src)
            ?.let { svg.tileOf(src, it, (deviceScale * 2f).coerceAtLeast(1f)) }
            ?.first ?: images.get(src) ?: return
        val handle: Bitmap = tile
        val dst = RectF(
            b.contentX(), b.contentY(),
            b.contentX() + b.contentW(), b.contentY() + b.contentH()
        )
        val bw = handle.width.toFloat()
        val bh = handle.height.toFloat()
        // object-fit cover: scale so the image covers the box, then center-crop; contain: whole image.
        val target = when (b.s.objectFit) {
            "cover" -> {
                // Cover uses the larger scale factor. Example: a 200×200 image in a 100×50 box
                // scales by 0.5 to 100×100, and the clip crops the overflow. Contain uses the
                // smaller factor, 0.25, giving 50×50.
                val s = maxOf(dst.width() / bw, dst.height() / bh)
                val dw = bw * s; val dh = bh * s
                RectF(
                    dst.centerX() - dw / 2f, dst.centerY() - dh / 2f,
                    dst.centerX() + dw / 2f, dst.centerY() + dh / 2f
                )
            }
            "contain" -> {
                val s = minOf(dst.width() / bw, dst.height() / bh)
                val dw = bw * s; val dh = bh * s
                RectF(
                    dst.centerX() - dw / 2f, dst.centerY() - dh / 2f,
                    dst.centerX() + dw / 2f, dst.centerY() + dh / 2f
                )
            }
            else -> dst // fill (default) stretches to the box
        }
        val sc = c.save()
        // With border radii the clip is the rounded border box; otherwise it is the content box.
        val crf = borderRadii(b)
        if (crf != null) c.clipPath(rrectPath(RectF(b.x, b.y, b.x + b.w, b.y + b.h), crf))
        else c.clipRect(dst)
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).also {
            it.alpha = (255f * alpha).toInt()
        }
        c.drawBitmap(handle, null, target, p)
        c.restoreToCount(sc)
    }

    // ---- clip-path ----
    fun clipShape(b: Box): Path? = b.s.clipPath?.let { clipPathOf(it, b) }

    private fun clipPathOf(v: String, b: Box): Path? {
        // Unknown shape functions give null.
        val (n, args) = Css.fn(v.trim()) ?: return null
        val fs = b.s.fontSize
        val p = Path()
        when (n) {
            "inset" -> {
                // Top and bottom offsets resolve against the box height, and left and right
                // against its width.
                val segs = args.split(" round ")
                val o = Css.box4(segs[0].trim())
                val t = Css.parseLen(o[0])?.resolve(b.h, fs) ?: 0f
                val r = Css.parseLen(o[1])?.resolve(b.w, fs) ?: 0f
                val bo = Css.parseLen(o[2])?.resolve(b.h, fs) ?: 0f
                val lf = Css.parseLen(o[3])?.resolve(b.w, fs) ?: 0f
                val rz = RectF(b.x + lf, b.y + t, b.x + b.w - r, b.y + b.h - bo)
                // An inset with no area yields a zero-size path instead of null.
                if (rz.width() <= 0f || rz.height() <= 0f) {
                    p.addRect(RectF(b.x, b.y, b.x, b.y), Path.Direction.CW); return p
                }
                if (segs.size > 1) {
                    // Percentage radii resolve against the shorter side of the inset rectangle,
                    // and each value is used for both x and y of its corner.
                    val rr = Css.box4(segs[1].trim()).map {
                        (Css.parseLen(it)?.resolve(minOf(rz.width(), rz.height()), fs) ?: 0f)
                    }
                    p.addRoundRect(
                        rz,
                        floatArrayOf(
                            rr[0], rr[0], rr[1], rr[1], rr[2], rr[2], rr[3], rr[3]
                        ),
                        Path.Direction.CW
                    )
                } else p.addRect(rz, Path.Direction.CW)
            }
            "path" -> {
                // clip-path: path("M…") — SVG path data, offset to the box origin
                val d = args.trim().trim('"', '\'')
                SvgPath.parse(d)?.let { p.addPath(it, b.x, b.y) }
            }
            "polygon" -> {
                // a fill-rule ("nonzero"/"evenodd") is NOT a coordinate pair — skip it
                val toks = Css.splitTop(args).filter { it != "nonzero" && it != "evenodd" }
                for ((i, pt) in toks.withIndex()) {
                    val xy = Css.tokens(pt)
                    if (xy.size < 2) continue
                    val x = b.x + (Css.parseLen(xy[0])?.resolve(b.w, fs) ?: 0f)
                    val y = b.y + (Css.parseLen(xy[1])?.resolve(b.h, fs) ?: 0f)
                    if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
                }
                p.close()
            }
            "circle", "ellipse" -> {
                val parts = args.split(" at ")
                val sz = Css.tokens(parts[0].trim())
                val pos = if (parts.size > 1) Css.tokens(parts[1].trim()) else listOf("center")
                val posPair = Css.position(pos)
                val cx = b.x + posPair.first.resolve(b.w, fs)
                val cy = b.y + posPair.second.resolve(b.h, fs)
                if (n == "circle") {
                    // Percentage circle radii resolve against sqrt((w² + h²) / 2). Example: a
                    // 300×400 box gives about 353.6.
                    val diag = kotlin.math.sqrt((b.w * b.w + b.h * b.h) / 2f)
                    var rad = when (val s0 = sz.firstOrNull()) {
                        // A missing or unparsable radius falls back to closest-side.
                        null -> minOf(cx - b.x, b.x + b.w - cx, cy - b.y, b.y + b.h - cy)
                        "closest-side" -> minOf(cx - b.x, b.x + b.w - cx, cy - b.y, b.y + b.h - cy)
                        "farthest-side" -> maxOf(cx - b.x, b.x + b.w - cx, cy - b.y, b.y + b.h - cy)
                        else -> Css.parseLen(s0)?.resolve(diag, fs)
                            ?: minOf(cx - b.x, b.x + b.w - cx, cy - b.y, b.y + b.h - cy)
                    }
                    // A negative radius is clamped to 0.
                    p.addCircle(cx, cy, maxOf(0f, rad), Path.Direction.CW)
                } else {
                    // Missing ellipse radii fall back to half the box width and height.
                    val rxv = sz.getOrNull(0)?.let { Css.parseLen(it) }?.resolve(b.w, fs) ?: (b.w / 2f)
                    val ryv = sz.getOrNull(1)?.let { Css.parseLen(it) }?.resolve(b.h, fs) ?: (b.h / 2f)
                    p.addOval(RectF(cx - rxv, cy - ryv, cx + rxv, cy + ryv), Path.Direction.CW)
                }
            }
            else -> return null
        }
        return p
    }

}
