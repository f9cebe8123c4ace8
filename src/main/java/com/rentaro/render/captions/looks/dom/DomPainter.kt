/*
 * Paints a laid-out box tree of caption markup onto an Android Canvas and records what it costs.
 * paint builds and lays out the boxes through Layout, gathers SVG filter defs into a fresh Ctx,
 * then walks the root's children in paint order through paintBox. paintBox places each box with
 * its offset, zoom, CSS transform and word pose, then draws its content in one of three ways: a
 * cached shadow picture, a live RenderEffect on a RenderNode, or paintInside directly. paintInside
 * draws backgrounds, images, inline SVG and clips, then recurses into the children, and text boxes
 * go through paintText. The Ctx carries the shared Paint and an inherited background-clip:text
 * fill with its origin, which paintBox saves and restores around every box it paints past the
 * opacity check.
 */
package com.rentaro.render.captions.looks.dom

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.RenderNode
import android.graphics.Shader
import android.os.Build
import android.util.Base64
import android.util.Log

import com.rentaro.core.model.WordKeys
import com.rentaro.render.captions.WordProbe
import com.rentaro.render.captions.engine.Advance
import com.rentaro.render.captions.engine.SvgPath
import com.rentaro.render.captions.engine.Tracking

import java.nio.ByteBuffer
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLongArray

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Paints the laid-out [Box] tree onto an Android [Canvas].
 *  - Opacity is group opacity: the subtree renders into an offscreen
 *    layer (`saveLayerAlpha`) and composites once.
 *  - Filters become a `RenderEffect` chain on a `RenderNode`; shadow-only
 *    chains can be served from cached shadow pictures.
 */
internal object DomPainter {

    /** Per-thread nanoseconds spent: `[0]` layout, `[1]` paint. */
    val stats: ThreadLocal<LongArray> = ThreadLocal.withInitial { LongArray(2) }

    /** Cost counters: `[0]` offscreen layers, `[1]` live filter renders,
     *  `[2]` total live chain length, `[3]` draws served from the shadow
     *  cache, `[4]`/`[5]` shadow picture builds and their cost (ns). */
    val counts = AtomicLongArray(6)

    /** Serve shadow-only filter chains from cached shadow pictures. */
    @Volatile var cacheShadows = true

    /** A content key must be seen this many times before its shadow
     *  picture is built. */
    @Volatile var shadowSteady = 3

    /**
     * Captures the id inside url(#id) and allows spaces around it; filterText replaces each whole
     * match with that id's def body from Ctx.filters, or with an empty string for an unknown id.
     */
    private val URL_REF = Regex("""url\(\s*#([^)\s]+)\s*\)""")

    /**
     * The third constructor argument makes the map access-ordered, so each lookup moves its entry
     * to the end and removeEldestEntry drops the least recently used one once more than 12 are
     * held. bitmapOf reads and writes this map only inside synchronized(images).
     */
    private val images = object : LinkedHashMap<String, Bitmap?>(8, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Bitmap?>?): Boolean = size > 12
    }

    /**
     * The root box itself paints nothing; only its children are painted, in the order given by
     * ordered. A null root returns at once and leaves stats untouched. words maps a data-w value
     * to that word's pose for the current frame.
     */
    fun paint(canvas: Canvas, root: Node?, width: Float, height: Float, words: ((String) -> WordKeys.Pose?)? = null) {
        if (root == null) return
        val t0 = System.nanoTime()
        // Building and laying out the boxes both count as layout time in stats[0]; everything
        // after t1 counts as paint time.
        val box = Layout.build(root, width, height)
        Layout.layout(box)
        val t1 = System.nanoTime()
        // A fresh Ctx per call keeps the clip fill, the filter defs and the shared Paint from
        // carrying over between frames.
        val ctx = Ctx()
        ctx.words = words
        // CSS url(#id) filter references resolve through <filter> defs.
        svgFilters(root, ctx.filters)
        for (child in ordered(box)) paintBox(canvas, child, ctx)
        // stats is per thread, so painters on different threads keep separate totals; the values
        // add up across calls until something outside this code clears them.
        val times = stats.get()!!
        times[0] += t1 - t0; times[1] += System.nanoTime() - t1
    }

    /**
     * Clears the cached pictures and the sighting counts. Builds already running in
     * ShadowCache.making are not stopped and still store their result when they finish.
     */
    fun resetShadowPictures() {
        ShadowCache.reset()
    }

    /** True when the chain has a drop-shadow and no blur of its own. */
    private fun shadowsOnly(fs: List<CssValues.Filter>): Boolean =
        fs.any { it.name == "drop-shadow" } && fs.none {
            // && binds tighter than ||, so each side tests one filter. Example: drop-shadow plus
            // blur(0) counts as shadow-only, while drop-shadow plus gauss(0px 3px) does not,
            // because its b is above 0.
            it.name == "blur" && it.a > 0f || it.name == "gauss" && (it.a > 0f || it.b > 0f) }

    /** True when any descendant carries its own filter. */
    private fun filterBelow(b: Box): Boolean =
        b.kids.any { it.st["filter"] != null || filterBelow(it) }

    /** Renders the box's alpha once at reduced scale, then composites every
     *  drop-shadow of the chain (each casting from the content plus the
     *  shadows before it) into one premultiplied bitmap. */
    private fun shadowPicture(b: Box, ctx: Ctx, drops: List<CssValues.Filter>): ShadowPic? {
        // times[0] is the element mask, [1] the shadow compositing and [2] the output bitmap; each
        // lap adds the time since the previous one.
        val times = LongArray(3)
        var last = System.nanoTime()
        fun lap(i: Int) {
            val now = System.nanoTime()
            times[i] += now - last
            last = now
        }
        // The sharpest shadow decides the grid scale so it keeps its detail: a smallest blur of 20
        // gives 1/4, 8 gives 1/2 and 3 gives full size.
        val minBlur = drops.minOf { it.shadow!!.blur }
        val scale = if (minBlur >= 16f) 4 else if (minBlur >= 6f) 2 else 1
        val ink = inkBounds(b, ctx)
        val pad = filterPad(drops)
        val left = ink.left - pad
        val top = ink.top - pad
        val sf = scale.toFloat()
        // Example: ink 100×40 and one drop-shadow with dx 4, dy 4, blur 8 give pad 4 + 24 + 2 = 30
        // and scale 2, so w = ceil(160 / 2) = 80 and h = ceil(100 / 2) = 50.
        val w = max(1, ceil((ink.width() + 2f * pad) / sf).toInt())
        val h = max(1, ceil((ink.height() + 2f * pad) / sf).toInt())
        // A grid over two million cells returns null. ShadowCache does not store a null result, so
        // paintBox falls back to the live RenderEffect path.
        if (w.toLong() * h > 2000000L) return null
        val n = w * h
        val alpha = FloatArray(n)
        // An ALPHA_8 mask keeps only coverage; colour comes later from each shadow's own colour.
        val mask = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8)
        val mc = Canvas(mask)
        // The scale is applied before the translate, so box coordinates first shift (left, top) to
        // the origin and are then shrunk by sf onto the grid.
        mc.scale(1f / sf, 1f / sf)
        mc.translate(-left, -top)
        // The fresh Ctx carries the filter defs and word poses. Opacity is 1 here because the
        // caller applies opacity when it draws the picture.
        paintInside(mc, b, Ctx().apply { filters.putAll(ctx.filters); words = ctx.words }, 1f)
        readAlpha(mask, alpha)
        mask.recycle()
        lap(0)
        val red = FloatArray(n)
        val green = FloatArray(n)
        val blue = FloatArray(n)
        // red, green and blue accumulate premultiplied colour, and acc holds the total shadow
        // alpha for each cell.
        val acc = FloatArray(n)
        var src = alpha
        for ((i, f) in drops.withIndex()) {
            val s = f.shadow!!
            // A shadow with no colour of its own uses the element's computed color.
            val colour = s.colour ?: b.cs.color
            val ca = Color.alpha(colour) / 255f
            val cr = Color.red(colour) / 255f
            val cg = Color.green(colour) / 255f
            val cb = Color.blue(colour) / 255f
            // The blur is given in box pixels, so dividing by sf converts it to grid cells. k
            // shrinks the grid again for very wide blurs: a grid sigma of 30 gives k = 4, so the
            // blur runs with sigma 7.5 on a quarter-size grid.
            val sigma = s.blur / sf
            val k = if (sigma >= 24f) 4 else if (sigma >= 12f) 2 else 1
            // Rounding up keeps a partial block at the right and bottom edges.
            var sw = (w + k - 1) / k
            var sh = (h + k - 1) / k
            // kept holds the unshrunk source so the last shadow can put it back.
            val kept = src
            if (k != 1) src = shrink(src, w, h, k, sw, sh)
            val ox: Int
            val oy: Int
            if (sigma > 0f) {
                // BlurMaskFilter with extractAlpha returns a larger bitmap and, in offset, the
                // position of its origin relative to the source, which is normally negative; ox
                // and oy carry that shift into the resample below.
                val bm = toAlpha8(src, sw, sh)
                val offset = IntArray(2)
                val paint = Paint()
                paint.maskFilter = BlurMaskFilter(sigmaToRadius(sigma / k), BlurMaskFilter.Blur.NORMAL)
                val blurred = bm.extractAlpha(paint, offset)
                bm.recycle()
                sw = blurred.width
                sh = blurred.height
                ox = offset[0]
                oy = offset[1]
                src = FloatArray(sw * sh)
                readAlpha(blurred, src)
                blurred.recycle()
            } else {
                // Without blur the grid is used as it is, at the same origin.
                ox = 0
                oy = 0
            }
            val dx = s.dx / sf
            val dy = s.dy / sf
            // Bilinear resample of the (shrunk, blurred) alpha back onto the
            // full grid, shifted by the shadow offset.
            val colIdx = IntArray(w)
            val colFrac = FloatArray(w)
            for (x in 0 until w) {
                // Maps the centre of full-grid column x into source coordinates: remove the shadow
                // offset, divide by k, take off half a cell and the blur origin. Example: k 2, dx
                // 0, ox −3 and x 10 give 10.5 / 2 − 0.5 + 3 = 7.75, which blends source columns 7
                // and 8 at u 0.75.
                val fx = (x + 0.5f - dx) / k - 0.5f - ox
                val fl = floor(fx)
                colIdx[x] = fl.toInt()
                colFrac[x] = fx - fl
            }
            for (y in 0 until h) {
                val fy = (y + 0.5f - dy) / k - 0.5f - oy
                val fl = floor(fy)
                val ry = fl.toInt()
                val t = fy - fl
                // A row or column outside the source adds nothing, so cells beyond the blurred
                // bitmap read as transparent.
                val row0 = if (ry >= 0 && ry < sh) ry * sw else -1
                val row1 = if (ry + 1 >= 0 && ry + 1 < sh) (ry + 1) * sw else -1
                val base = y * w
                for (x in 0 until w) {
                    val cx = colIdx[x]
                    val u = colFrac[x]
                    var upper = 0f
                    if (row0 >= 0) {
                        if (cx >= 0 && cx < sw) upper += src[row0 + cx] * (1f - u)
                        if (cx + 1 >= 0 && cx + 1 < sw) upper += src[row0 + cx + 1] * u
                    }
                    var lower = 0f
                    if (row1 >= 0) {
                        if (cx >= 0 && cx < sw) lower += src[row1 + cx] * (1f - u)
                        if (cx + 1 >= 0 && cx + 1 < sw) lower += src[row1 + cx + 1] * u
                    }
                    // The shadow colour's own alpha scales the interpolated coverage.
                    val a = (upper * (1f - t) + lower * t) * ca
                    if (a <= 0f) continue
                    val j = base + x
                    // The new shadow fills only what earlier shadows left uncovered, so the first
                    // drop-shadow in the list ends up on top. Example: acc 0.6 and a 0.5 add 0.2,
                    // and acc becomes 0.8.
                    val add = a * (1f - acc[j])
                    red[j] += cr * add
                    green[j] += cg * add
                    blue[j] += cb * add
                    acc[j] += add
                }
            }
            // Before the next shadow, the source becomes the content over the shadows so far, c0 +
            // acc·(1 − c0), so each later shadow casts from the content plus the shadows before
            // it.
            if (i < drops.size - 1) {
                src = FloatArray(n)
                for (j in 0 until n) {
                    val c0 = alpha[j]
                    src[j] = c0 + acc[j] * (1f - c0)
                }
            } else {
                src = kept
            }
        }
        lap(1)
        // The float grids are written as bytes in R, G, B, A order; the colours are already
        // premultiplied because each channel accumulates colour × add.
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val rowBytes = out.rowBytes
        val bytes = ByteArray(rowBytes * h)
        for (y in 0 until h) {
            var o = y * rowBytes
            var j = y * w
            for (x in 0 until w) {
                bytes[o] = (red[j] * 255f + 0.5f).toInt().coerceIn(0, 255).toByte()
                bytes[o + 1] = (green[j] * 255f + 0.5f).toInt().coerceIn(0, 255).toByte()
                bytes[o + 2] = (blue[j] * 255f + 0.5f).toInt().coerceIn(0, 255).toByte()
                bytes[o + 3] = (acc[j] * 255f + 0.5f).toInt().coerceIn(0, 255).toByte()
                o += 4
                j++
            }
        }
        out.copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
        // Keeps an immutable copy and recycles the working bitmap.
        val pic = out.copy(Bitmap.Config.ARGB_8888, false)
        out.recycle()
        lap(2)
        if (Log.isLoggable("RentaroPerf", Log.DEBUG)) {
            Log.d("RentaroPerf", String.format(
                "shadow picture %dx%d at 1/%d, %d shadows: element %.1f, shadows %.1f, kept %.1f ms",
                w, h, scale, drops.size, times[0] / 1e6, times[1] / 1e6, times[2] / 1e6))
        }
        // w and h are multiplied back to full pixels, so drawing into (l, t, l + w, t + h)
        // stretches the reduced bitmap to box scale. Because of the ceil, that rect can be up to
        // scale − 1 pixels larger than ink plus twice the pad.
        return ShadowPic(pic!!, left, top, (w * scale).toFloat(), (h * scale).toFloat())
    }

    /**
     * Rows in the bitmap buffer are rowBytes apart, which can exceed the width, while out is
     * packed at width per row; out must hold at least width × height floats.
     */
    private fun readAlpha(bm: Bitmap, out: FloatArray) {
        val rowBytes = bm.rowBytes
        val buffer = ByteBuffer.allocate(bm.height * rowBytes)
        bm.copyPixelsToBuffer(buffer)
        val bytes = buffer.array()
        val w = bm.width
        val h = bm.height
        for (y in 0 until h) {
            val o = y * rowBytes
            val j = y * w
            for (x in 0 until w) out[j + x] = (bytes[o + x].toInt() and 0xff) / 255f
        }
    }

    /**
     * Inverse of readAlpha: rounds each value to the nearest byte, clamps it to 0..255 and pads
     * every row to rowBytes.
     */
    private fun toAlpha8(v: FloatArray, w: Int, h: Int): Bitmap {
        val bm = Bitmap.createBitmap(w, h, Bitmap.Config.ALPHA_8)
        val rowBytes = bm.rowBytes
        val bytes = ByteArray(rowBytes * h)
        for (y in 0 until h) {
            for (x in 0 until w) {
                bytes[y * rowBytes + x] = (v[y * w + x] * 255f + 0.5f).toInt().coerceIn(0, 255).toByte()
            }
        }
        bm.copyPixelsFromBuffer(ByteBuffer.wrap(bytes))
        return bm
    }

    /** Box-downsamples a w×h alpha grid by k into sw×sh (outside counts as 0). */
    private fun shrink(v: FloatArray, w: Int, h: Int, k: Int, sw: Int, sh: Int): FloatArray {
        // Each sum is divided by k·k even for a partial edge block. Example: k 2 and an edge block
        // with one column of two full pixels gives 2 / 4 = 0.5.
        val out = FloatArray(sw * sh)
        for (y in 0 until sh) {
            for (x in 0 until sw) {
                var sum = 0f
                var count = 0
                for (yy in y * k until min(h, y * k + k)) {
                    for (xx in x * k until min(w, x * k + k)) {
                        sum += v[yy * w + xx]
                        count++
                    }
                }
                out[y * sw + x] = if (count > 0) sum / (k * k) else 0f
            }
        }
        return out
    }

    /** Hash of everything that changes the box's pixels apart from its own
     *  placement (transform, opacity, position); 0 when there is no node. */
    private fun contentKey(b: Box, filters: List<CssValues.Filter>, words: ((String) -> WordKeys.Pose?)? = null): Long {
        // Starts from a fixed basis, and each mix xors a value in and then multiplies by a fixed
        // prime, so the order of values changes the key.
        var key = 1469598103934665603L
        fun mix(v: Int) {
            key = (key xor v.toLong()) * 1099511628211L
        }
        fun walk(n: Node, top: Boolean) {
            mix(n.tag.hashCode())
            n.text?.let { mix(it.hashCode()) }
            for ((k, v) in n.style) {
                // The top node's placement and opacity are left out because paintBox applies them
                // outside the picture. Descendants keep them, since those shift pixels inside the
                // picture.
                if (top && (k == "transform" || k == "transformOrigin" || k == "opacity" || k == "left" ||
                        k == "top" || k == "right" || k == "bottom")) continue
                mix(k.hashCode())
                mix(v?.hashCode() ?: 0)
            }
            for ((k, v) in n.attrs) {
                mix(k.hashCode())
                mix(v?.hashCode() ?: 0)
            }
            // A descendant's data-w pose is mixed in, so animating a word inside the box changes
            // the key. The top node's own pose is applied by paintBox as a canvas transform and
            // opacity, outside the picture.
            if (!top && words != null) {
                (n.attrs["data-w"] as? String)?.let { w -> words(w)?.let { mix(it.hashCode()) } }
            }
            // Mixing the child count separates trees that hold the same nodes nested differently.
            mix(n.children.size)
            for (child in n.children) walk(child, false)
        }
        // A box with no node returns 0, which paintBox treats as uncacheable.
        val node = b.node ?: return 0L
        walk(node, true)
        // Box size and the computed text style change layout inside the box, so they join the key
        // along with every filter parameter.
        mix(b.w.toBits())
        mix(b.h.toBits())
        val cs = b.cs
        mix(cs.fontFamilyCss?.hashCode() ?: 0)
        mix(cs.fontSize.toBits())
        mix(cs.weight)
        mix(if (cs.italic) 1 else 0)
        mix(cs.color)
        mix(cs.letterSpacing.toBits())
        mix(cs.lhMul.toBits())
        mix(cs.lhPx.toBits())
        mix(if (cs.lhNormal) 1 else 0)
        mix(cs.textShadow?.hashCode() ?: 0)
        mix(cs.textStroke?.hashCode() ?: 0)
        mix(cs.fillColor?.hashCode() ?: 0)
        mix(cs.paintOrder?.hashCode() ?: 0)
        mix(cs.variation?.hashCode() ?: 0)
        mix(if (cs.kerning) 1 else 0)
        mix(cs.synthesis?.hashCode() ?: 0)
        mix(if (cs.opticalAuto) 1 else 0)
        mix(cs.inlineOp.toBits())
        mix(if (cs.visible) 1 else 0)
        mix(cs.whiteSpace.hashCode())
        mix(cs.textAlign.hashCode())
        for (f in filters) {
            mix(f.name.hashCode())
            mix(f.a.toBits())
            mix(f.b.toBits())
            val s = f.shadow
            if (s != null) {
                mix(s.dx.toBits())
                mix(s.dy.toBits())
                mix(s.blur.toBits())
                mix(s.colour?.hashCode() ?: 0)
            }
        }
        // 0 is reserved for "no key", so a hash that lands on 0 becomes 1.
        return if (key == 0L) 1L else key
    }

    /** `<filter id><feGaussianBlur stdDeviation=N/></filter>` →
     *  `url(#id)` resolves like any other token of the filter chain. */
    private fun svgFilters(n: Node, out: MutableMap<String, String>) {
        // Example: stdDeviation "3 5" becomes gauss(3px 5px), and "4" becomes gauss(4px 4px). Only
        // the first feGaussianBlur child counts, and a later filter with the same id overwrites an
        // earlier one.
        if (n.tag == "filter") {
            val id = n.attrs["id"] as? String
            val std = n.children.firstOrNull { it.tag == "feGaussianBlur" }?.attrs?.get("stdDeviation")?.toString()
            if (id != null && std != null) {
                val p = std.trim().split(Regex("[ ,]+"))
                out[id] = "gauss(${p[0]}px ${p.getOrElse(1) { p[0] }}px)"
            }
        }
        for (c in n.children) svgFilters(c, out)
    }
    private fun filterText(v: Any?, ctx: Ctx): Any? = if (v is String && "url(" in v)
        URL_REF.replace(v) { ctx.filters[it.groupValues[1]] ?: "" } else v

    /** Layout without paint. */
    internal fun layoutOf(root: Node, width: Float, height: Float): Box =
        Layout.build(root, width, height).also(Layout::layout)

    /** Paint order: in-flow static boxes first in DOM order, then the rest
     *  by z-index (stable — equal z keeps DOM order). */
    private fun ordered(b: Box): List<Box> =
        b.kids.filter { it.inFlow && it.position == "static" } +
            b.kids.filterNot { it.inFlow && it.position == "static" }.withIndex()
                .sortedWith(compareBy({ it.value.zIndex }, { it.index })).map { it.value }

    /**
     * A missing or unparsable opacity counts as 1; the result is clamped to 0..1.
     */
    private fun opacityOf(st: Map<String, Any?>): Float =
        (CssValues.num(st["opacity"]) ?: 1f).coerceIn(0f, 1f)

    /**
     * Text boxes go to paintText and line breaks paint nothing. Any other box is placed on the
     * canvas and then painted through one of three paths. Every return after c.save() restores
     * both the canvas and ctx's clip fill and origin, so what a subtree changes never leaks to its
     * siblings.
     */
    private fun paintBox(c: Canvas, b: Box, ctx: Ctx) {
        if (b.kind == Kind.TEXT) {
            paintText(c, b, ctx); return
        }
        if (b.kind == Kind.BREAK) return
        val st = b.st
        // Word pose: a <span data-w> paints through the pose supplied for
        // this frame (opacity multiplies, translate in em, rotate, scale
        // about the box center).
        val w = if (ctx.words != null || WordProbe.on) b.node?.attrs?.get("data-w") as? String else null
        val pose = w?.let { ctx.words?.invoke(it) }
        // A listened word is recorded even when it paints nothing.
        val listening = w != null && WordProbe.listening()
        // Example: opacity 0.5, extraOp 0.8 and pose op 0.5 give 0.2.
        val op = opacityOf(st) * b.extraOp * (pose?.op ?: 1f)
        // A fully transparent box is skipped unless the probe is listening, because it still has
        // to be recorded.
        if (op <= 0f && !listening) return
        val fsPx = b.cs.fontSize
        val sw = if (listening) WordProbe.scaleOf(c) * fsPx else 0f
        val save = c.save()
        c.translate(b.x, b.y)
        CssValues.num(st["zoom"])?.let { if (it > 0f && it != 1f) c.scale(it, it) }
        // cx and cy add up only box offsets, not zoom or transforms; paintTextNow uses them to
        // anchor an ancestor's clip-fill shader.
        val oldClip = ctx.clip; val oldCx = ctx.cx; val oldCy = ctx.cy
        ctx.cx += b.x; ctx.cy += b.y
        CssValues.transform(st["transform"], b.w, b.h, fsPx)?.let { m ->
            val (ox, oy) = CssValues.origin(st["transformOrigin"], b.w, b.h, fsPx)
            // Applies the matrix about the transform origin: move to the origin, apply the matrix,
            // move back.
            c.translate(ox, oy); c.concat(m); c.translate(-ox, -oy)
        }
        if (pose != null) {
            if (pose.dxEm != 0f || pose.dyEm != 0f) c.translate(pose.dxEm * fsPx, pose.dyEm * fsPx)
            // Rotation and scale pivot on the box centre, after the translate in em.
            if (pose.rot != 0f) c.rotate(pose.rot, b.w / 2f, b.h / 2f)
            if (pose.sx != 1f || pose.sy != 1f) c.scale(pose.sx, pose.sy, b.w / 2f, b.h / 2f)
        }
        if (listening) {
            // The word is recorded after every transform, so the probe sees where it lands on
            // screen.
            WordProbe.record(c, w!!, 0f, 0f, b.w, b.h, sw)
            if (op <= 0f) {
                ctx.clip = oldClip; ctx.cx = oldCx; ctx.cy = oldCy
                c.restoreToCount(save); return
            }
        }
        // url(#id) tokens are replaced before parsing; the font size resolves em lengths in the
        // chain.
        val filters = CssValues.filters(filterText(st["filter"], ctx), b.cs.fontSize)
        // RenderEffect needs API 31 and a hardware-accelerated canvas; otherwise effect is null,
        // the filters are ignored and the box paints directly.
        val effect = if (filters.isNotEmpty() && Build.VERSION.SDK_INT >= 31 &&
            c.isHardwareAccelerated) renderEffect(filters, b) else null
        // Shadow-only chains without filtered descendants and outside any
        // text clip may come from the shadow picture cache.
        val shadowPic = if (effect != null && cacheShadows && ctx.clip == null &&
            shadowsOnly(filters) && !filterBelow(b)) contentKey(b, filters, ctx.words)
            .takeIf { it != 0L }?.let { k ->
            ShadowCache.get(k) {
                // ShadowCache runs this builder only once it decides to build; counts[4] and [5]
                // record each build and its time.
                counts.incrementAndGet(4); val tb = System.nanoTime()
                // Only the drop-shadow entries go into the picture; zero blurs that shadowsOnly
                // allowed do nothing anyway.
                shadowPicture(b, ctx, filters.filter { it.name == "drop-shadow" }).also {
                    counts.addAndGet(5, System.nanoTime() - tb) } }
        } else null
        // The cache is used only when the effect is live, caching is on, no text clip is active,
        // the chain is shadow-only and no descendant has its own filter. Opacity then comes from
        // one layer over the picture rect, so shadows and content fade as one group.
        if (shadowPic != null) {
            counts.incrementAndGet(3)
            val ink = RectF(shadowPic.l, shadowPic.t,
                shadowPic.l + shadowPic.w, shadowPic.t + shadowPic.h)
            val preOp = if (op < 1f) {
                val layer = c.saveLayerAlpha(ink, (255f * op + 0.5f).toInt())
                counts.incrementAndGet(0)
                layer
            } else -1
            // Bitmap filtering smooths the picture when it was built at 1/2 or 1/4 scale.
            c.drawBitmap(shadowPic.bmp, null, ink, ctx.reset().apply { isFilterBitmap = true })
            // Only the content itself is painted live, on top of the cached shadows.
            val ib = inkBounds(b, ctx)
            // The interior node spans from the picture's top-left to the content's ink right and
            // bottom edges plus one pixel, since it holds only the content.
            val iw = max(1, ceil(ib.right - shadowPic.l).toInt() + 1)
            val ih = max(1, ceil(ib.bottom - shadowPic.t).toInt() + 1)
            val interior = RenderNode("look-shadowed").apply {
                setPosition(0, 0, iw, ih)
                val rc = beginRecording()
                rc.translate(-shadowPic.l, -shadowPic.t)
                // Opacity is 1 here because the layer opened above already applies it.
                paintInside(rc, b, ctx, 1f)
                endRecording()
                setUseCompositingLayer(true, null)
            }
            counts.incrementAndGet(0)
            // Moving the canvas to the picture origin cancels the rc.translate of the recording.
            c.translate(shadowPic.l, shadowPic.t)
            c.drawRenderNode(interior)
            if (preOp >= 0) c.restoreToCount(preOp)
        } else if (effect != null) {
            // counts[2] adds one for each effect that does work. Example: drop-shadow, blur(0) and
            // gauss(2px 0px) add 2.
            counts.incrementAndGet(1)
            counts.addAndGet(2, filters.count {
                it.name == "drop-shadow" || it.name == "blur" && it.a > 0f ||
                it.name == "gauss" && (it.a > 0f || it.b > 0f) }.toLong())
            // Size the filter buffer over the ink plus the chain's pad.
            val ink = inkBounds(b, ctx)
            // The pad is negated because inset with negative values grows the rect. Example: ink
            // (0, 0, 100, 40) and pad 30 give (−30, −30, 130, 70) and a 160×100 node.
            val pad = -filterPad(filters)
            ink.inset(pad, pad)
            val node = RenderNode("look-filter").apply {
                setPosition(0, 0, max(1, (ink.width() + 0.5f).toInt()),
                                  max(1, (ink.height() + 0.5f).toInt()))
                val rc = beginRecording()
                rc.translate(-ink.left, -ink.top)
                paintInside(rc, b, ctx, 1f)
                endRecording()
                setRenderEffect(effect)
                // RenderNode alpha applies after the effect, so shadow and content fade together.
                if (op < 1f) alpha = op
            }
            // Moving the canvas to the ink origin cancels the rc.translate inside the node.
            c.translate(ink.left, ink.top)
            c.drawRenderNode(node)
        } else {
            paintInside(c, b, ctx, op)
        }
        // Descendants with background-clip:text may have replaced clip, cx and cy; restoring them
        // keeps their fill out of the siblings.
        ctx.clip = oldClip; ctx.cx = oldCx; ctx.cy = oldCy
        c.restoreToCount(save)
    }

    /** Backgrounds, content and children under a group opacity: below 1 the
     *  ink bounds are buffered so everything composites as one alpha. */
    private fun paintInside(c: Canvas, b: Box, ctx: Ctx, op: Float) {
        // Draws the box's own background layers, then its content, under an optional group-opacity
        // layer over the ink bounds. SVG and image boxes return right after their content, and
        // other boxes clip and then paint their children. Every return closes the group layer it
        // opened.
        val st = b.st
        val grouped = op < 1f
        val preGroup = if (grouped) {
            val layer = c.saveLayerAlpha(inkBounds(b, ctx), (255f * op + 0.5f).toInt())
            counts.incrementAndGet(0)
            layer
        } else -1
        // Hidden visibility skips only this box's own painting; children are still visited and
        // check their own visibility.
        if (b.cs.visible) paintOwn(c, b, ctx)
        if (b.kind == Kind.SVG) {
            if (b.cs.visible) Svg.paint(c, b, ctx.reset())
            if (grouped) c.restoreToCount(preGroup)
            return
        }
        if (b.kind == Kind.IMG) {
            if (b.cs.visible) paintImg(c, b, ctx)
            if (grouped) c.restoreToCount(preGroup)
            return
        }
        // overflow clip and clip-path compose by intersection.
        val clipCount = c.save()
        val overflow = st["overflow"] as? String
        if (overflow == "hidden" || overflow == "clip") {
            val r = radius(st, b)
            if (r > 0f) { ctx.path.reset(); ctx.path.addRoundRect(0f, 0f, b.w, b.h, r, r, Path.Direction.CW)
                c.clipPath(ctx.path) }
            else c.clipRect(0f, 0f, b.w, b.h)
        }
        clipPathOf(st, b)?.let { c.clipPath(it) }
        // background-clip:text: descendant glyphs paint with this element's
        // background (gradient or flat colour) instead of their own colour.
        (st["WebkitBackgroundClip"] ?: st["backgroundClip"]).let { if (it == "text") {
            val fill = st["backgroundImage"] ?: st["background"]
            CssValues.gradient(fill)?.let { ctx.clip = ClipFill(gradientShader(it, b.w, b.h), 0f, 0f); ctx.cx = 0f; ctx.cy = 0f }
                ?: CssValues.colour(fill)?.let { ctx.clip = ClipFill(LinearGradient(
                    0f, 0f, 1f, 0f, it, it, Shader.TileMode.CLAMP), 0f, 0f); ctx.cx = 0f; ctx.cy = 0f }
        } }
        // Children paint in order, stacked by z-index after the in-flow ones.
        for (child in ordered(b)) paintBox(c, child, ctx)
        c.restoreToCount(clipCount)
        if (grouped) c.restoreToCount(preGroup)
    }

    /** Bitmap for `src` (cached; only data: URIs are decoded). */
    private fun bitmapOf(src: String): Bitmap? = synchronized(images) { images.getOrPut(src) {
        // Decodes the Base64 text after the first comma. A src that is not a data: URI, or any
        // decode error, gives null and nothing is drawn.
        try {
            if (src.startsWith("data:")) {
                val b = Base64.decode(src.substringAfter(','), Base64.DEFAULT)
                BitmapFactory.decodeByteArray(b, 0, b.size)
            } else null
        } catch (e: Throwable) { null } } }

    /**
     * Holds the background-clip:text shader; paintTextNow reads only shader and anchors it by
     * ctx.cx and ctx.cy.
     */
    private class ClipFill(val shader: Shader, val ox: Float, val oy: Float)

    /** Object-fit paint: fill by default, `cover`/`contain` keep the
     *  bitmap's aspect ratio. */
    private fun paintImg(c: Canvas, b: Box, ctx: Ctx) {
        /**
         * A missing src or an undecodable bitmap paints nothing.
         */
        val bmp = bitmapOf(b.node?.attrs?.get("src") as? String ?: return) ?: return
        val save = c.save()
        val r = radius(b.st, b)
        /**
         * The image is clipped to the box rounded by its border-radius; with radius 0 the clip is
         * the plain rect.
         */
        ctx.path.reset(); ctx.path.addRoundRect(0f, 0f, b.w, b.h, r, r, Path.Direction.CW)
        c.clipPath(ctx.path)
        val fit = b.st["objectFit"] as? String ?: "fill"
        val iw = bmp.width.toFloat(); val ih = bmp.height.toFloat()
        val dst = RectF(0f, 0f, b.w, b.h)
        if (fit == "cover" || fit == "contain") {
            // Example: a 200×100 box and a 400×400 image. cover gives s = max(0.5, 0.25) = 0.5, a
            // centred 200×200 image spanning y −50..150 that the clip cuts. contain gives s =
            // 0.25, a 100×100 image at x 50..150.
            val s = if (fit == "cover") max(b.w / iw, b.h / ih)
                    else min(b.w / iw, b.h / ih)
            val sw = iw * s; val sh = ih * s
            dst.set((b.w - sw) / 2, (b.h - sh) / 2, (b.w + sw) / 2, (b.h + sh) / 2)
        }
        c.drawBitmap(bmp, null, dst, ctx.reset().apply { isFilterBitmap = true })
        c.restoreToCount(save)
    }

    /** Extra ink (px) a chain adds around its content, summed across
     *  effects — an upper bound for buffer sizing (3σ per blur; a shadow
     *  adds its largest offset). */
    private fun filterPad(fs: List<CssValues.Filter>): Float {
        // Example: drop-shadow dx 4, dy −6, blur 2 adds 6 + 6 = 12; gauss(1px 3px) adds 9; the
        // final 2 makes 23. The pads are summed because effects in a chain stack.
        var pad = 0f
        for (f in fs) {
            pad += when (f.name) {
                "drop-shadow" -> {
                    val s = f.shadow!!
                    max(abs(s.dx), abs(s.dy)) + s.blur * 3f
                }
                "blur" -> f.a * 3f
                "gauss" -> max(f.a, f.b) * 3f
                else -> 0f
            }
        }
        return pad + 2f
    }

    /** A RenderEffect chain (API 31+) in list order: drop-shadow is a
     *  SRC_IN recolour, blur and offset drawn under the content. */
    private fun renderEffect(fs: List<CssValues.Filter>, b: Box): RenderEffect? {
        // This check repeats the caller's API test so the function stands on its own.
        if (Build.VERSION.SDK_INT < 31) return null
        var effect: RenderEffect? = null
        for (f in fs) {
            val next = when (f.name) {
                "drop-shadow" -> {
                    val s = f.shadow!!
                    val color = s.colour ?: b.cs.color
                    // The SRC_IN colour filter turns the content into solid shadow colour while
                    // keeping its alpha; the result is blurred, offset, then blended as the
                    // destination under the unfiltered content, which SRC_OVER draws on top.
                    var e = RenderEffect.createColorFilterEffect(
                        BlendModeColorFilter(color, BlendMode.SRC_IN))
                    if (s.blur > 0f) e = RenderEffect.createBlurEffect(
                        sigmaToRadius(s.blur), sigmaToRadius(s.blur), e, Shader.TileMode.DECAL)
                    e = RenderEffect.createOffsetEffect(s.dx, s.dy, e)
                    RenderEffect.createBlendModeEffect(e,
                        RenderEffect.createOffsetEffect(0f, 0f), BlendMode.SRC_OVER)
                }
                "blur" -> if (f.a > 0f) RenderEffect.createBlurEffect(
                    sigmaToRadius(f.a), sigmaToRadius(f.a), Shader.TileMode.DECAL) else null
                // Non-uniform gaussian: the second value is the vertical sigma.
                "gauss" -> if (f.a > 0f || f.b > 0f) RenderEffect.createBlurEffect(
                    sigmaToRadius(f.a), sigmaToRadius(f.b), Shader.TileMode.DECAL) else null
                else -> null
            }
            // Earlier effects apply first: the new one wraps the chain so far.
            if (next != null) effect = if (effect == null) next else RenderEffect.createChainEffect(next, effect)
        }
        // Returns null when no entry produces an effect, for example only blur(0) or unknown
        // names; paintBox then paints the box directly.
        return effect
    }

    /**
     * One per paint call and not meant for shared use across threads: the Paint, rect and path are
     * scratch objects reused by every draw, so each user must finish with p before the next reset.
     */
    private class Ctx {
        /** Ancestor background-clip:text fill and the origin its shader is
         *  anchored to. */
        var clip: ClipFill? = null; var cx = 0f; var cy = 0f
        /**
         * Pose source for data-w words, copied into the Ctx that shadowPicture creates.
         */
        var words: ((String) -> WordKeys.Pose?)? = null
        /** `<filter id>` bodies that CSS url(#id) tokens resolve to. */
        val filters = HashMap<String, String>()
        /** The shared paint, reset for each use. */
        fun reset(): Paint { p.reset(); p.isAntiAlias = true;
            // reset clears the flags, so anti-aliasing and subpixel text are switched back on each
            // time.
            p.flags = p.flags or Paint.SUBPIXEL_TEXT_FLAG; return p }
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        /**
         * Scratch rect used by paintOwn for shadows, backgrounds and borders.
         */
        val r = RectF()
        /**
         * Scratch path reused for rounded clips; each use resets it first.
         */
        val path = Path()
    }

    /**
     * Bounds in the box's own coordinates: the border box, joined with each child's ink mapped
     * through its offset and transform and grown by its filter pad, unless overflow is hidden or
     * clip, then joined with the box-shadow reach. Text child bounds already include the child's x
     * and y, so they need no matrix.
     */
    private fun inkBounds(b: Box, ctx: Ctx): RectF {
        val r = RectF(0f, 0f, b.w, b.h)
        // For a text box the result is in its parent's coordinates, because textBounds adds b.x
        // and b.y.
        if (b.kind == Kind.TEXT) { textBounds(b, r); return r }
        val overflow = b.st["overflow"] as? String
        if (overflow != "hidden" && overflow != "clip") for (child in b.kids) {
            val cr = if (child.kind == Kind.TEXT)
                RectF().also { textBounds(child, it) } else inkBounds(child, ctx)
            // paintBox's transform placement, without painting.
            if (child.kind != Kind.TEXT) {
                val m = Matrix().apply { setTranslate(child.x, child.y) }
                CssValues.transform(child.st["transform"], child.w, child.h, child.cs.fontSize)
                    ?.let { t -> val (ox, oy) = CssValues.origin(child.st["transformOrigin"],
                        child.w, child.h, child.cs.fontSize)
                        m.preTranslate(ox, oy); m.preConcat(t); m.preTranslate(-ox, -oy) }
                m.mapRect(cr)
                // Filter outputs escape the border box (shadow offset+blur).
                val ch = CssValues.filters(filterText(child.st["filter"], ctx), child.cs.fontSize)
                if (ch.isNotEmpty()) { val pad = filterPad(ch); cr.inset(-pad, -pad) }
            }
            r.union(cr)
        }
        CssValues.shadows(b.st["boxShadow"], b.cs.fontSize).forEach {
            // A box-shadow reaches blur × 1.5 + |spread| past its offset box. Example: blur 10,
            // spread −2 and dx 5 give p 17, so the left edge moves to 5 − 17 = −12.
            val p = it.blur * 1.5f + abs(it.spread); r.union(it.dx - p, it.dy - p, b.w + it.dx + p, b.h + it.dy + p) }
        return r
    }

    private fun textBounds(b: Box, r: RectF) {
        val cs = b.cs
        // Pads half the font size left and right and above, 0.6 of it below, with the height at
        // least one font size. Example: font 20 and a box at (10, 5) sized 80×18 give (0, −7, 100,
        // 37).
        val asc = cs.fontSize * 0.5f; val desc = cs.fontSize * 0.6f
        r.set(b.x - asc, b.y - desc, b.x + b.w + asc, b.y + max(b.h, cs.fontSize) + desc)
        CssValues.shadows(cs.textShadow, cs.fontSize).forEach {
            val p = it.blur * 1.5f
            r.union(b.x + it.dx - p - asc, b.y + it.dy - p - desc,
                    b.x + b.w + it.dx + p + asc, b.y + b.h + it.dy + p + desc) }
    }

    /** Corner radius from the first value of `borderRadius`, capped at half
     *  the shorter side. */
    private fun radius(st: Map<String, Any?>, b: Box): Float {
        // Example: "10px 20px" uses 10px; on a 30×16 box the result is min(10, 8) = 8. Percentages
        // resolve against the shorter side.
        val r = st["borderRadius"] ?: return 0f
        val tok = if (r is String) CssValues.splitTop(r, ' ').firstOrNull() ?: return 0f else r
        val len = CssValues.len(tok) ?: return 0f
        return min(len.px(min(b.w, b.h), b.cs.fontSize), min(b.w, b.h) / 2f)
    }

    /** clip-path: `polygon(...)` and `inset(...)` lengths; circle and
     *  ellipse fill the box's oval. */
    private fun clipPathOf(st: Map<String, Any?>, b: Box): Path? {
        // Only the first function in the value counts; any other name returns null and adds no
        // clip.
        val raw = st["clipPath"] as? String ?: return null
        val f = CssValues.functions(raw).firstOrNull() ?: return null
        val p = Path()
        when (f.name) {
            "polygon" -> CssValues.splitTop(raw.substringAfter('(').substringBeforeLast(')'), ',').forEachIndexed { i, pt ->
                val t = CssValues.splitTop(pt, ' ')
                // x percentages resolve against the width and y against the height; a missing or
                // unparsable coordinate is 0.
                val x = CssValues.len(t.getOrElse(0) { "0" })?.px(b.w, b.cs.fontSize) ?: 0f
                val y = CssValues.len(t.getOrElse(1) { "0" })?.px(b.h, b.cs.fontSize) ?: 0f
                if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
            }.also { p.close() }
            "ellipse", "circle" -> p.addOval(0f, 0f, b.w, b.h, Path.Direction.CW)
            "inset" -> {
                // Shorthand with 1 to 4 values.
                val n = f.args.size
                fun side(i: Int, basis: Float) = CssValues.len(f.args.getOrElse(i) { "0" })
                    ?.px(basis, b.cs.fontSize) ?: 0f
                // The usual 1-to-4 value shorthand. Example: inset(10px 20px) gives top and bottom
                // 10, right and left 20.
                val t = side(0, b.h); val r = if (n > 1) side(1, b.w) else side(0, b.w)
                val bo = if (n > 2) side(2, b.h) else t; val l = if (n > 3) side(3, b.w) else r
                p.addRect(l, t, b.w - r, b.h - bo, Path.Direction.CW)
            }
            else -> return null
        }
        return p
    }

    /** Shader for a CSS gradient in a w×h box: linear along its gradient
     *  line, radial centered and scaled by √2 of the half sizes. */
    private fun gradientShader(g: CssValues.Gradient, w: Float, h: Float): Shader {
        // Resolves the stops to colours and positions before building the shader.
        val (ci, cp) = CssValues.resolvedStops(g.stops)
        // A single stop is repeated so it still paints as a flat gradient.
        val colors = if (ci.size == 1) intArrayOf(ci[0], ci[0]) else ci
        val pos = if (cp.size == 1) floatArrayOf(0f, 1f) else cp
        return if (g.kind == 'r') {
            // The unit circle is scaled to √2 times the half sizes, so the ellipse passes through
            // the box corners. Example: 100×60 gives radii 70.7 and 42.4 centred at (50, 30).
            val off = Matrix().apply { setScale(max(sqrt(2.0).toFloat() * (w / 2f), .001f),
                max(sqrt(2.0).toFloat() * (h / 2f), .001f))
                postTranslate(w / 2f, h / 2f) }
            RadialGradient(0f, 0f, 1f, colors, pos, Shader.TileMode.CLAMP).apply { setLocalMatrix(off) }
        } else {
            // Sizes are floored at 0.001 so a zero-size box still yields a gradient line.
            val l = CssValues.gradientLine(g, max(w, .001f), max(h, .001f))
            LinearGradient(l[0], l[1], l[2], l[3], colors, pos, Shader.TileMode.CLAMP)
        }
    }

    /** Backgrounds, borders and outer box-shadows. */
    private fun paintOwn(c: Canvas, b: Box, ctx: Ctx) {
        // Paint order is outer shadows, then background colour, then gradient, then border.
        val st = b.st
        if (st.isEmpty()) return
        val fs = b.cs.fontSize
        val r = radius(st, b)
        val shadows = CssValues.shadows(st["boxShadow"], fs)
        val bgFull = st["background"]
        // backgroundColor wins; the background shorthand serves as a colour only when it holds no
        // gradient.
        val bg = CssValues.colour(st["backgroundColor"])
            ?: (bgFull as? String)?.takeIf { !it.contains("gradient(") }?.let { CssValues.colour(it) }
        // With background-clip:text the background fills the glyphs instead.
        val textClip = (st["WebkitBackgroundClip"] ?: st["backgroundClip"]) == "text"
        val grad = if (textClip) null else CssValues.gradient(st["backgroundImage"])
            ?: (bgFull as? String)?.takeIf { it.contains("gradient(") }?.let { CssValues.gradient(it) }
        val border = Layout.border(st["border"], fs)

        // Returns early when there is nothing of its own to draw.
        if (shadows.isEmpty() && (bg == null || textClip) && grad == null && border == null) return
        val r2 = ctx.r
        // box-shadows paint beneath the box, clipped to its exterior.
        for (s in shadows.asReversed()) {
            // Inset shadows are skipped here, and so are fully transparent colours.
            if (s.inset) continue
            val color = s.colour ?: b.cs.color
            if (Color.alpha(color) == 0) continue
            val p = ctx.reset(); p.color = color
            // Half the CSS blur is used as the sigma for the mask blur.
            if (s.blur > 0f) p.maskFilter = BlurMaskFilter(sigmaToRadius(s.blur / 2f), BlurMaskFilter.Blur.NORMAL)
            val sv = c.save()
            ctx.path.reset(); ctx.path.addRoundRect(0f, 0f, b.w, b.h, r, r, Path.Direction.CW)
            // Clipping out the box keeps the shadow from showing through a translucent background.
            c.clipOutPath(ctx.path)
            r2.set(s.dx - s.spread, s.dy - s.spread, b.w + s.dx + s.spread, b.h + s.dy + s.spread)
            // Spread grows or shrinks the corner radius, never below 0. Example: r 8 and spread
            // −10 give square corners.
            val sr = if (r > 0f) max(0f, r + s.spread) else 0f
            c.drawRoundRect(r2, sr, sr, p); c.restoreToCount(sv)
        }
        if (bg != null && !textClip && Color.alpha(bg) > 0) {
            ctx.reset().color = bg
            r2.set(0f, 0f, b.w, b.h); c.drawRoundRect(r2, r, r, ctx.p)
        }
        grad?.let {
            ctx.reset().shader = gradientShader(it, b.w, b.h)
            r2.set(0f, 0f, b.w, b.h); c.drawRoundRect(r2, r, r, ctx.p)
        }
        if (border != null && border > 0f) {
            // The border colour is the first colour token in the shorthand, otherwise the text
            // color.
            val bc = (st["border"] as? String)?.let { s -> CssValues.splitTop(s, ' ').firstNotNullOfOrNull {
                if (CssValues.isColour(it)) CssValues.colour(it, b.cs.color) else null } } ?: b.cs.color
            ctx.reset().apply { style = Paint.Style.STROKE; strokeWidth = border; color = bc }
            // The stroke is centred half a width inside the edge so it stays within the box.
            // Example: border 4 and r 10 give a rect from 2 to w − 2 with radius 8.
            r2.set(border / 2, border / 2, b.w - border / 2, b.h - border / 2)
            c.drawRoundRect(r2, max(0f, r - border / 2), max(0f, r - border / 2), ctx.p)
        }
    }

    /** `-webkit-text-stroke` as (width, colour), or null when it has no width. */
    private fun stroke(v: Any?, em: Float, current: Int): Pair<Float, Int>? {
        // Example: "2px red" gives (2, red); "red" alone has no width and returns null. Lengths
        // resolve with percentage basis 0.
        if (v !is String || v.isBlank()) return null
        var w = 0f; var col = current
        for (it in CssValues.splitTop(v, ' ')) {
            if (CssValues.isColour(it)) {
                CssValues.colour(it, current)?.let { c -> col = c }
                continue
            }
            val len = CssValues.len(it)
            if (len != null && !len.auto) w = len.px(0f, em)
        }
        return if (w > 0f) w to col else null
    }

    /**
     * Each run sets its own face on p before drawing at its x plus the tracking shift.
     */
    private fun drawRuns(c: Canvas, b: Box, p: Paint, x: Float, y: Float) {
        for (run in b.runs) {
            run.paint(p)
            c.drawText(run.text, run.x + x + Tracking.drawDx(run.ls), y, p)
        }
    }

    private fun paintText(c: Canvas, b: Box, ctx: Ctx) {
        val cs = b.cs
        // Skips invisible, empty or zero-opacity text.
        if (!cs.visible || b.runs.isEmpty() || cs.inlineOp <= 0f) return
        // Inline opacity below 1 composites the text in one layer over its text bounds.
        if (cs.inlineOp < 1f) {
            val ink = RectF(); textBounds(b, ink)
            val mark = c.saveLayerAlpha(ink, (cs.inlineOp * 255f + 0.5f).toInt())
            counts.incrementAndGet(0); paintTextNow(c, b, ctx); c.restoreToCount(mark); return
        }
        paintTextNow(c, b, ctx)
    }

    private fun paintTextNow(c: Canvas, b: Box, ctx: Ctx) {
        val cs = b.cs
        // y is the baseline, b.y plus the box's baseline offset.
        val fs = cs.fontSize; val x = b.x; val y = b.y + b.baseline
        // -webkit-text-fill-color wins over `color` for the fill.
        val fillC = cs.fillColor ?: cs.color; val stroke = stroke(cs.textStroke, fs, cs.color)
        // Paint order starting with "stroke" draws the stroke before the fill.
        val strokeFirst = cs.paintOrder?.trim()?.startsWith("stroke") == true
        fun strokeIt() {
            val (w, col) = stroke ?: return
            if (Color.alpha(col) == 0) return
            val p = ctx.reset()
            p.style = Paint.Style.STROKE
            p.strokeWidth = w
            p.strokeJoin = Paint.Join.MITER
            p.strokeMiter = 4f
            p.color = col
            drawRuns(c, b, p, x, y)
        }
        // Layer order: ancestor clip fill, then text shadows, then stroke and fill in paint order,
        // then the underline.
        val ctxFill = ctx.clip
        if (ctxFill != null) {
            val p = ctx.reset()
            // Anchor the ancestor's fill shader at its own origin.
            val m = Matrix().apply { setTranslate(-ctx.cx, -ctx.cy) }
            ctxFill.shader.setLocalMatrix(m)
            p.shader = ctxFill.shader
            drawRuns(c, b, p, x, y)
        }
        // Reversed so the first listed shadow paints last and ends on top.
        for (s in CssValues.shadows(cs.textShadow, fs).asReversed()) {
            val color = s.colour ?: cs.color; if (Color.alpha(color) == 0) continue
            val p = ctx.reset(); p.color = color
            if (s.blur > 0f) p.maskFilter = BlurMaskFilter(sigmaToRadius(s.blur / 2f), BlurMaskFilter.Blur.NORMAL)
            drawRuns(c, b, p, x + s.dx, y + s.dy)
        }
        if (strokeFirst) strokeIt()
        if (Color.alpha(fillC) > 0) {
            val p = ctx.reset(); p.color = fillC
            drawRuns(c, b, p, x, y)
        }
        if (!strokeFirst) strokeIt()
        decorate(c, b, ctx, x, y)
    }

    /** Underline taken from the parent box's `textDecoration`. */
    private fun decorate(c: Canvas, b: Box, ctx: Ctx, x: Float, y: Float) {
        // Without a parent there is no decoration to read.
        val st = b.parent?.st ?: return
        val deco = st["textDecoration"] ?: st["textDecorationLine"]
        if (deco !is String || !deco.contains("underline")) return
        val fs = b.cs.fontSize
        val paint = ctx.reset()
        b.runs.firstOrNull()?.paint(paint)
        // On API 29 and later the font's own underline metrics are used; before that, fixed
        // fractions of the font size are.
        val pos = if (Build.VERSION.SDK_INT >= 29) paint.underlinePosition else 0.1f * fs
        val thickness = CssValues.len(st["textDecorationThickness"])?.px(0f, fs)
            ?: if (Build.VERSION.SDK_INT >= 29) paint.underlineThickness else fs * 0.06f
        val colour = CssValues.colour(st["textDecorationColor"], b.cs.color) ?: b.cs.color
        val line = ctx.reset()
        line.color = colour
        val top = y + pos
        // The line spans the box width and is at least 1 pixel thick.
        c.drawRect(x, top, x + b.w, top + max(1f, thickness), line)
    }

    /** CSS blur sigma → blur radius (inverse of sigma = 0.57735·radius + 0.5). */
    private fun sigmaToRadius(sigma: Float): Float =
        if (sigma <= 0.5f) 0.01f else (sigma - 0.5f) / 0.57735f

    /** LRU of shadow pictures by content key, bounded by total pixel area.
     *  A key is only built once it has been seen [shadowSteady] times;
     *  concurrent requests for the same key wait for one builder. */
    private object ShadowCache {
        /**
         * Limit on the total bitmap area of cached pictures, in pixels.
         */
        private const val BUDGET = 8000000L
        /**
         * Sum of cached picture areas; changed only inside synchronized(this).
         */
        private var area = 0L
        private val map = object : LinkedHashMap<Long, ShadowPic>(32, 0.75f, true) {}
        /**
         * Builds in progress, one future per key; waiters for that key block on it.
         */
        private val making = ConcurrentHashMap<Long, CompletableFuture<ShadowPic?>>()
        /**
         * Sighting counts per key before a picture is built.
         */
        private val seen = ConcurrentHashMap<Long, AtomicInteger>()

        /**
         * Example with shadowSteady 3: the first two requests for a key return null and paint
         * live, and the third builds. After that the map hit returns the picture at once.
         */
        fun get(k: Long, make: () -> ShadowPic?): ShadowPic? {
            synchronized(this) { map[k] }?.let { return it }
            // While a build is in progress, counting is skipped and the caller joins the wait
            // below.
            if (making[k] == null) {
                // Above 4096 keys the whole count table is cleared, so counts start again from
                // zero.
                if (seen.size > 4096) seen.clear()
                if (seen.getOrPut(k) { AtomicInteger() }.incrementAndGet() < DomPainter.shadowSteady) return null
            }
            val mine = CompletableFuture<ShadowPic?>()
            // putIfAbsent picks a single builder; every other caller gets the winner's future.
            val owner = making.putIfAbsent(k, mine) ?: mine
            if (owner !== mine) {
                return try {
                    // Waiters block up to 3 seconds; a timeout or failure gives null and the
                    // caller paints live.
                    owner.get(3L, TimeUnit.SECONDS)
                } catch (e: Exception) {
                    null
                }
            }
            val pic: ShadowPic? = try {
                make()
            } catch (e: Throwable) {
                // On out-of-memory, waiters get null and the key is freed before the error
                // propagates; other errors just give null.
                if (e is OutOfMemoryError) {
                    making.remove(k)
                    mine.complete(null)
                    throw e
                }
                null
            }
            if (pic != null) {
                synchronized(this) {
                    map.put(k, pic)?.let { area -= it.area }
                    area += pic.area
                    val it = map.entries.iterator()
                    // Evicts least recently used entries until the area fits, skipping the new key
                    // and keeping at least one entry, so a single picture over the budget stays
                    // alone.
                    while (area > BUDGET && map.size > 1 && it.hasNext()) {
                        val e = it.next()
                        if (e.key == k) continue
                        area -= e.value.area
                        it.remove()
                    }
                }
            }
            // Whether or not a picture was made, the key leaves both tables; after a null result,
            // counting begins again.
            making.remove(k)
            seen.remove(k)
            mine.complete(pic)
            return pic
        }

        fun reset() {
            synchronized(this) {
                map.clear()
                area = 0L
            }
            seen.clear()
        }
    }

    /**
     * l and t are the picture's top-left in box coordinates, w and h its full-scale size; area
     * counts the stored, possibly reduced, pixels.
     */
    private class ShadowPic(val bmp: Bitmap, val l: Float, val t: Float, val w: Float, val h: Float) {
        val area: Long
            get() = bmp.width.toLong() * bmp.height
    }

    /** Minimal SVG painter for inline `<svg>` boxes. */
    internal object Svg {

        /** Attribute or style value, also under its kebab-case name. */
        fun attr(n: Node, k: String): Any? {
            // Attributes win over style. Example: strokeWidth is tried as is, then as
            // stroke-width.
            n.attrs[k]?.let { return it }
            n.style[k]?.let { return it }
            val kebab = Regex("([A-Z])").replace(k) { "-" + it.value.lowercase() }
            return n.attrs[kebab] ?: n.style[kebab]
        }

        /**
         * Example: "12px" gives 12; "1em" gives null, so the inherited value stays.
         */
        private fun f(v: Any?): Float? = when (v) {
            is Number -> v.toFloat()
            is String -> v.removeSuffix("px").trim().toFloatOrNull()
            else -> null
        }

        /**
         * Font size resolves first because an em letter-spacing depends on it; auto gives 0.
         */
        fun inherit(n: Node, p: SvgSt): SvgSt {
            val fs = f(attr(n, "fontSize")) ?: p.fontSize
            val lsAttr = attr(n, "letterSpacing")
            val ls = if (lsAttr != null) {
                CssValues.len(lsAttr)?.let { if (!it.auto) it.px(0f, fs) else 0f } ?: p.letterSpacing
            } else p.letterSpacing
            return inheritAt(n, p, fs, ls)
        }

        /**
         * Each property falls back to the parent's value. opacity is set to 1 because draw applies
         * element opacity itself.
         */
        private fun inheritAt(n: Node, p: SvgSt, fs: Float, ls: Float): SvgSt {
            val fill = attr(n, "fill")?.toString() ?: p.fill
            val stroke = attr(n, "stroke")?.toString() ?: p.stroke
            val strokeWidth = f(attr(n, "strokeWidth")) ?: p.strokeWidth
            val fillOpacity = f(attr(n, "fillOpacity")) ?: p.fillOpacity
            val strokeOpacity = f(attr(n, "strokeOpacity")) ?: p.strokeOpacity
            val linecap = attr(n, "strokeLinecap")?.toString() ?: p.linecap
            val linejoin = attr(n, "strokeLinejoin")?.toString() ?: p.linejoin
            val dash = attr(n, "strokeDasharray")?.toString() ?: p.dash
            val fontFamily = attr(n, "fontFamily")?.toString() ?: p.fontFamily
            val weightAttr = attr(n, "fontWeight")
            val fontWeight = if (weightAttr != null) {
                // A number, "bold" as 700 or a numeric string are accepted; other words such as
                // "normal" keep the parent's weight.
                val parsed = if (weightAttr is Number) weightAttr.toInt() else {
                    val s = weightAttr.toString()
                    if (s == "bold") 700 else s.toIntOrNull()
                }
                parsed ?: p.fontWeight
            } else p.fontWeight
            val anchor = attr(n, "textAnchor")?.toString() ?: p.anchor
            val baseline = attr(n, "dominantBaseline")?.toString() ?: p.baseline
            val paintOrder = attr(n, "paintOrder")?.toString() ?: p.paintOrder
            val color = CssValues.colour(attr(n, "color"), p.color) ?: p.color
            val italic = attr(n, "fontStyle")?.toString()?.let { it == "italic" } ?: p.italic
            return SvgSt(fill, stroke, strokeWidth, 1f, fillOpacity, strokeOpacity, linecap, linejoin, dash,
                fs, fontFamily, fontWeight, anchor, baseline, ls, paintOrder, color, italic)
        }

        /**
         * Collects every id in the subtree, clips if asked, maps the viewBox, then draws each
         * child from a root state built from the box's computed style.
         */
        fun paint(c: Canvas, b: Box, p: Paint) {
            val node = b.node ?: return
            val defs = HashMap<String, Node>()
            collect(node, defs)
            val save = c.save()
            val overflow = node.style["overflow"] as? String ?: node.attrs["overflow"] as? String
            if (overflow == "hidden") c.clipRect(0f, 0f, b.w, b.h)
            val viewBox = node.attrs["viewBox"] as? String
            if (viewBox != null) {
                val v = viewBox.split(Regex("[ ,]+")).mapNotNull { it.toFloatOrNull() }
                if (v.size == 4 && v[2] > 0f && v[3] > 0f) {
                    // Fit the view box centered (xMidYMid meet).
                    val s = min(b.w / v[2], b.h / v[3])
                    c.translate((b.w - v[2] * s) / 2f, (b.h - v[3] * s) / 2f)
                    c.scale(s, s)
                    c.translate(-v[0], -v[1])
                }
            }
            // SVG defaults: black fill, no stroke, stroke width 1.
            val root = SvgSt("black", null, 1f, 1f, 1f, 1f, null, null, null, b.cs.fontSize,
                b.cs.fontFamilyCss, b.cs.weight, null, null, 0f, null, b.cs.color, b.cs.italic)
            for (child in node.children) draw(c, child, inherit(node, root), defs, p)
            c.restoreToCount(save)
        }

        private fun collect(n: Node, defs: MutableMap<String, Node>) {
            (n.attrs["id"] as? String)?.let { defs[it] = n }
            for (child in n.children) collect(child, defs)
        }

        /** Sets up `p` for a fill/stroke spec; false when nothing would paint. */
        private fun paintOf(spec: String?, opacity: Float, s: SvgSt, defs: Map<String, Node>, bounds: RectF,
                            p: Paint): Boolean {
            // null or "none" paints nothing. url(#id) looks up a gradient by id, and the opacity
            // goes into the paint alpha over its shader. A colour is combined with the opacity
            // through fadeColour, and fully transparent results return false.
            if (spec == null || spec == "none") return false
            if (spec.startsWith("url(")) {
                val ref = defs[spec.substringAfter("#").substringBefore(")").trim()] ?: return false
                p.shader = gradient(ref, bounds)
                p.alpha = (opacity * 255f).toInt().coerceIn(0, 255)
                return p.shader != null
            }
            val colour = CssValues.colour(spec, s.color) ?: return false
            p.color = CssValues.fadeColour(colour, opacity)
            return Color.alpha(p.color) > 0
        }

        /**
         * Example: offsets "0", "50%" and "0.3" give 0, 0.5 and 0.3, which the clamp below turns
         * into 0, 0.5, 0.5.
         */
        private fun gradient(g: Node, bb: RectF): Shader? {
            val stops = g.children.filter { it.tag == "stop" }
            if (stops.isEmpty()) return null
            var colors = IntArray(stops.size)
            val pos = FloatArray(stops.size)
            stops.forEachIndexed { i, stop ->
                val off = attr(stop, "offset")?.toString() ?: "0"
                pos[i] = if (off.endsWith("%")) off.dropLast(1).toFloat() / 100f else off.toFloatOrNull() ?: 0f
                val colour = CssValues.colour(attr(stop, "stopColor")?.toString()) ?: Color.BLACK
                val opacity = f(attr(stop, "stopOpacity")) ?: 1f
                colors[i] = CssValues.fadeColour(colour, opacity)
            }
            // Offsets never go backwards.
            for (i in 1 until pos.size) if (pos[i] < pos[i - 1]) pos[i] = pos[i - 1]
            val user = attr(g, "gradientUnits") == "userSpaceOnUse"
            // In the default bounding-box units, values are fractions of the shape bounds from
            // their origin; with userSpaceOnUse they are absolute and percentages scale size only.
            // Example: bounds left 10, width 80: "50%" gives 50 and "0.25" gives 30; in user space
            // "50%" gives 40.
            fun coord(name: String, def: String, size: Float, origin: Float): Float {
                val v = attr(g, name)?.toString() ?: def
                if (v.endsWith("%")) {
                    return if (user) v.dropLast(1).toFloat() / 100f * size
                    else origin + v.dropLast(1).toFloat() / 100f * size
                }
                val n = v.toFloatOrNull() ?: 0f
                return if (user) n else origin + n * size
            }
            if (stops.size == 1) colors = intArrayOf(colors[0], colors[0])
            val at = if (pos.size == 1) floatArrayOf(0f, 1f) else pos
            if (g.tag == "radialGradient") {
                val cx = coord("cx", "50%", bb.width(), bb.left)
                val cy = coord("cy", "50%", bb.height(), bb.top)
                // The radius resolves against the larger side with origin 0.
                val r = coord("r", "50%", max(bb.width(), bb.height()), 0f)
                return RadialGradient(cx, cy, max(0.001f, r), colors, at, Shader.TileMode.CLAMP)
            }
            return LinearGradient(coord("x1", "0%", bb.width(), bb.left),
                coord("y1", "0%", bb.height(), bb.top),
                coord("x2", "100%", bb.width(), bb.left),
                coord("y2", "0%", bb.height(), bb.top), colors, at, Shader.TileMode.CLAMP)
        }

        /** Blur sigma from a CSS `blur()` filter or a `url(#id)` feGaussianBlur. */
        private fun blurOf(n: Node, defs: Map<String, Node>): Float {
            // A CSS filter resolves em at 16; only its first blur counts. A url reference takes
            // the first stdDeviation value.
            val spec = attr(n, "filter")?.toString() ?: return 0f
            if (!spec.startsWith("url(")) {
                return CssValues.filters(spec, 16f).firstOrNull { it.name == "blur" }?.a ?: 0f
            }
            val filter = defs[spec.substringAfter("#").substringBefore(")").trim()] ?: return 0f
            val blur = filter.children.firstOrNull { it.tag == "feGaussianBlur" } ?: return 0f
            return attr(blur, "stdDeviation")?.toString()?.split(Regex("[ ,]+"))?.firstOrNull()
                ?.toFloatOrNull() ?: 0f
        }

        /**
         * Style entries override attributes with the same key, since the right-hand map wins in +.
         */
        private fun strs(n: Node): Map<String, String> =
            (n.attrs + n.style).mapValues { it.value.toString() }

        /**
         * Non-rendering tags and display:none draw nothing; the opacity attribute and style
         * multiply.
         */
        fun draw(c: Canvas, n: Node, s: SvgSt, defs: Map<String, Node>, p: Paint) {
            when (n.tag) {
                "defs", "linearGradient", "radialGradient", "stop", "clipPath", "mask", "filter", "title" -> return
            }
            if ((n.style["display"] as? String) == "none") return
            val op = (f(n.attrs["opacity"]) ?: 1f) * (CssValues.num(n.style["opacity"]) ?: 1f)
            if (op <= 0f) return
            val save = c.save()
            (attr(n, "transform") as? String)?.let { t ->
                CssValues.transform(t, 0f, 0f, s.fontSize)?.let { c.concat(it) }
            }
            // Groups under partial opacity composite as one layer.
            val layer = if (op < 1f && n.children.isNotEmpty()) {
                // Only elements with children get a layer, which is unbounded; leaves fold opacity
                // into paint alpha instead.
                val l = c.saveLayerAlpha(null, (255f * op).toInt())
                DomPainter.counts.incrementAndGet(0)
                l
            } else -1
            // Presentation state is inherited after the transform is applied.
            val st = inherit(n, s)
            val blur = blurOf(n, defs)
            when (n.tag) {
                "g", "svg" -> for (child in n.children) draw(c, child, st, defs, p)
                "text" -> text(c, n, st, defs, p, if (layer >= 0) 1f else op, blur)
                "rect", "circle", "ellipse", "line", "polyline", "polygon", "path" -> {
                    val path = SvgPath.node(n.tag, strs(n))
                    val bounds = RectF()
                    // The path bounds serve bounding-box gradients.
                    path.computeBounds(bounds, true)
                    val a = if (layer >= 0) 1f else op
                    // The paint is reset between fill and stroke so the fill's shader or colour
                    // cannot leak into the stroke.
                    p.reset()
                    p.isAntiAlias = true
                    if (blur > 0f) p.maskFilter = BlurMaskFilter(DomPainter.sigmaToRadius(blur), BlurMaskFilter.Blur.NORMAL)
                    if (paintOf(st.fill, st.fillOpacity * a, st, defs, bounds, p)) {
                        p.style = Paint.Style.FILL
                        c.drawPath(path, p)
                    }
                    p.reset()
                    p.isAntiAlias = true
                    if (blur > 0f) p.maskFilter = BlurMaskFilter(DomPainter.sigmaToRadius(blur), BlurMaskFilter.Blur.NORMAL)
                    if (paintOf(st.stroke, st.strokeOpacity * a, st, defs, bounds, p)) {
                        p.style = Paint.Style.STROKE
                        p.strokeWidth = st.strokeWidth
                        p.strokeCap = when (st.linecap) {
                            "round" -> Paint.Cap.ROUND
                            "square" -> Paint.Cap.SQUARE
                            else -> Paint.Cap.BUTT
                        }
                        p.strokeJoin = when (st.linejoin) {
                            "round" -> Paint.Join.ROUND
                            "bevel" -> Paint.Join.BEVEL
                            else -> Paint.Join.MITER
                        }
                        // Example: "4 2 1" becomes 4 2 1 4 2 1.
                        st.dash?.takeIf { it != "none" }?.let { d ->
                            d.split(Regex("[ ,]+")).mapNotNull { it.toFloatOrNull() }.takeIf { it.isNotEmpty() }
                                ?.let { v ->
                                    // An odd dash list repeats to an even one.
                                    p.pathEffect = DashPathEffect((if (v.size % 2 == 1) v + v else v).toFloatArray(), 0f)
                                }
                        }
                        c.drawPath(path, p)
                    }
                }
            }
            if (layer >= 0) c.restoreToCount(layer)
            c.restoreToCount(save)
        }

        /** `<text>` with its `#text` and `<tspan>` pieces, anchored and
         *  baseline-shifted like the web. */
        private fun text(c: Canvas, n: Node, s: SvgSt, defs: Map<String, Node>, p: Paint, op: Float, sigma: Float) {
            // Anchoring first uses the total width of all pieces; a tspan with its own x
            // re-anchors against its own width. Example: x 100, widths 40 and 20, middle gives a
            // start of 70.
            val x0 = f(attr(n, "x")) ?: 0f
            var y = f(attr(n, "y")) ?: 0f
            class Piece(val text: String, val st: SvgSt, val x: Float?, val y: Float?, val dx: Float, val dy: Float)
            val pieces = ArrayList<Piece>()
            for (child in n.children) {
                if (child.tag == "#text") {
                    pieces.add(Piece(child.text ?: "", s, null, null, 0f, 0f))
                } else if (child.tag == "tspan") {
                    val st = inherit(child, s)
                    pieces.add(Piece(child.children.joinToString("") { it.text ?: "" }, st,
                        f(attr(child, "x")), f(attr(child, "y")),
                        f(attr(child, "dx")) ?: 0f, f(attr(child, "dy")) ?: 0f))
                }
            }
            val base = Computed(s.fontSize, LookFonts.stack(s.fontFamily), s.fontFamily, s.fontWeight,
                s.italic, 1f, Float.NaN, true, s.color, s.letterSpacing, "pre", "start", true,
                null, null, null, null, null, true)
            val widths = pieces.map {
                measure(it.text, Computed(it.st.fontSize, LookFonts.stack(it.st.fontFamily), it.st.fontFamily,
                    it.st.fontWeight, it.st.italic, 1f, Float.NaN, true, it.st.color, it.st.letterSpacing,
                    "pre", "start", true, null, null, null, null, null, true))
            }
            val total = widths.sum()
            val anchor = s.anchor
            var x = x0 - when (anchor) {
                "middle" -> total / 2f
                "end" -> total
                else -> 0f
            }
            for ((i, piece) in pieces.withIndex()) {
                if (piece.x != null) x = piece.x - when (anchor) {
                    "middle" -> widths[i] / 2f
                    "end" -> widths[i]
                    else -> 0f
                }
                if (piece.y != null) y = piece.y
                x += piece.dx
                y += piece.dy
                val cs = Computed(piece.st.fontSize, LookFonts.stack(piece.st.fontFamily), piece.st.fontFamily,
                    piece.st.fontWeight, piece.st.italic, 1f, Float.NaN, true, piece.st.color,
                    piece.st.letterSpacing, "pre", "start", true, null, null, null, null, null, true)
                val (ascent, descent) = Layout.metrics(cs)
                // Example: ascent 16, descent 4 and y 50 give 66 for hanging and (16 − 4) / 2 + 50
                // = 56 for middle.
                val baseY = when (piece.st.baseline) {
                    "text-before-edge", "hanging" -> y + ascent
                    "middle", "central" -> (ascent - descent) / 2f + y
                    else -> y
                }
                val segments = Layout.segments(piece.text, cs)
                // These bounds serve bounding-box gradients on the text.
                val bounds = RectF(x, baseY - ascent, x + widths[i], baseY + descent)
                fun go(fill: Boolean) {
                    p.reset()
                    p.isAntiAlias = true
                    if (sigma > 0f) p.maskFilter = BlurMaskFilter(DomPainter.sigmaToRadius(sigma), BlurMaskFilter.Blur.NORMAL)
                    val spec = if (fill) piece.st.fill else piece.st.stroke
                    val opacity = if (fill) piece.st.fillOpacity else piece.st.strokeOpacity
                    if (!paintOf(spec, opacity * op, piece.st, defs, bounds, p)) return
                    if (!fill) {
                        p.style = Paint.Style.STROKE
                        p.strokeWidth = piece.st.strokeWidth
                        p.strokeJoin = when (piece.st.linejoin) {
                            "round" -> Paint.Join.ROUND
                            "bevel" -> Paint.Join.BEVEL
                            else -> Paint.Join.MITER
                        }
                    }
                    var at = x
                    for ((t, face) in segments) {
                        // The face setup must not drop a gradient shader.
                        val shader = p.shader
                        face.apply(p)
                        p.textSize = cs.fontSize
                        // Paint letter spacing is in ems. Example: 2px at size 20 gives 0.1.
                        p.letterSpacing = if (cs.fontSize > 0f) cs.letterSpacing / cs.fontSize else 0f
                        p.shader = shader
                        c.drawText(t, Tracking.drawDx(cs.letterSpacing) + at, baseY, p)
                        at += Advance.of(p, t) +
                            (if (cs.letterSpacing == 0f) 0f else Tracking.boxExtra(cs.letterSpacing))
                    }
                }
                if (piece.st.paintOrder?.startsWith("stroke") == true) {
                    go(false); go(true)
                } else {
                    go(true); go(false)
                }
                // x moves on by the measured width, so the next piece follows unless it sets its
                // own x.
                x += widths[i]
            }
            base.fontSize
        }

        /**
         * Sums the advance of each font segment the same way text draws them, so measured widths
         * match what is drawn.
         */
        private fun measure(t: String, cs: Computed): Float {
            val paint = Paint()
            var w = 0f
            for ((s, face) in Layout.segments(t, cs)) {
                face.apply(paint)
                paint.textSize = cs.fontSize
                paint.letterSpacing = if (cs.fontSize > 0f) cs.letterSpacing / cs.fontSize else 0f
                w += Advance.of(paint, s) +
                    (if (cs.letterSpacing == 0f) 0f else Tracking.boxExtra(cs.letterSpacing))
            }
            return w
        }

        /** Inherited SVG presentation state. */
        class SvgSt(
            val fill: String?,
            val stroke: String?,
            val strokeWidth: Float,
            val opacity: Float,
            val fillOpacity: Float,
            val strokeOpacity: Float,
            val linecap: String?,
            val linejoin: String?,
            val dash: String?,
            val fontSize: Float,
            val fontFamily: String?,
            val fontWeight: Int,
            val anchor: String?,
            val baseline: String?,
            val letterSpacing: Float,
            val paintOrder: String?,
            val color: Int,
            val italic: Boolean,
        )
    }
}
