/*
 * Turns a laid-out Box tree into Canvas calls in CSS stacking order. paintChildren sorts each
 * box's kids into negative-z, flow, inline and positioned lists and sends each one to paintBox,
 * paintLinesOf or paintLifted. paintBox applies the box's matrix, paintBoxIn decides whether
 * clip-path, filters, blend, opacity or mask need one isolated layer, and paintInner draws
 * shadows, background, border and replaced content before recursing. Filtered layers and SVG boxes
 * can come from pictures that cachedPic renders on a worker thread after repeated requests, keyed
 * by the layerKey hash. The soft flags switch shadows to CPU bitmaps, and softWarm makes a pass
 * only fill those caches.
 */
package com.rentaro.render.graphics.paint

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.HardwareRenderer
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.RenderNode
import android.os.Build
import android.os.HandlerThread

import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.layout.Layout
import com.rentaro.render.graphics.text.TextKit

import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLongArray

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import android.graphics.RenderEffect
import android.util.Log
import android.graphics.BlendMode
import android.graphics.PixelFormat
import android.graphics.Shader
import android.hardware.HardwareBuffer
import android.media.ImageReader
import com.rentaro.render.graphics.dom.GNode
import com.rentaro.render.graphics.dom.GText
import com.rentaro.render.graphics.layout.CStyle
import android.graphics.Rect
import android.os.Debug
import com.rentaro.render.graphics.layout.AtomFrag
import com.rentaro.render.graphics.layout.TextFrag
import kotlin.math.max
import android.graphics.BitmapShader
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Picture
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.DashPathEffect
import android.graphics.BlurMaskFilter
import android.media.Image
import java.util.HashMap

/**
 * Paints laid-out boxes onto a Canvas.
 */
class Painter(private val tk: TextKit, private val images: Images) {
    /**
     * When set, paintShadows returns at once and the text-shadow loop in paintText breaks, so no
     * box or text shadow is drawn in that pass.
     */
    @Volatile var benchNoShadows = false
    /**
     * Invoked by paintInner for every paintable box whose tag starts with "rentaro-", with the
     * canvas, the box and the alpha multiplier the box is painted at.
     */
    var external: ((Canvas, Box, Float) -> Unit)? = null
    var foreignHost: ((Canvas, GEl, Float, Float) -> Boolean)? = null
    /**
     * While this names a box, localMatrix returns null for it, so a picture recorded meanwhile
     * leaves that box's own transform out; drawRetained sets it around recording and clears it in
     * a finally block.
     */
    private var noTransformOf: Box? = null
    /**
     * Called from paintMask for url masks just before drawing, with the box, the mask bitmap, the
     * tile rect after positioning and whether the mask is no-repeat.
     */
    var onPictureMask: ((Box, Bitmap, RectF, Boolean) -> Unit)? = null
    /**
     * Sum of the pixel areas of all pictures in pics; read and written only inside
     * synchronized(pics) on the picture executor, and eviction brings it down to 8,000,000 when it
     * can.
     */
    private var picArea = 0L
    /**
     * Created on first use by renderPic on the picture executor and kept for every later picture,
     * with a non-opaque surface so cleared pixels stay transparent.
     */
    private var picRenderer: HardwareRenderer? = null
    /**
     * When on, paintInner and paintLinesOf add thread CPU nanoseconds into prof: slot 0 outer
     * shadows, 1 background, 2 SVG painting, 3 text of a line box.
     */
    var profOn = false
    /**
     * Lets drawLayered send a filtered box without a blend mode to drawRetained, where the picture
     * and CPU shadow caches are tried.
     */
    var retainLayers = false
    /**
     * Box shadows first look for a cached SoftBox bitmap before falling back to BlurMaskFilter.
     */
    @Volatile var softBox = false
    /**
     * Blurred text shadows first look for a cached SoftText bitmap.
     */
    @Volatile var softText = false
    /**
     * Warm-up mode: the soft shadow paths only build their caches and draw nothing, svgPic is
     * bypassed and drawRetained paints content without filters.
     */
    @Volatile var softWarm = false
    /**
     * Number of enclosing boxes being painted whose matrix does not keep rectangles as rectangles
     * (rotation off a multiple of 90°, skew or perspective); paintText reads it only to count
     * blurred text shadows drawn under such a transform.
     */
    private var turned = 0
    /**
     * Used when rasterizing SVG tiles, sizing gradient cells in tileShader and mixed into
     * layerKey, so pictures made at another scale never match.
     */
    var deviceScale = 1f
    /**
     * Receives this painter so SVG painting can call back into it.
     */
    private val svg = SvgPainter(tk, images, this)
    /**
     * One reusable Paint for background colour fills; it is reset before every use.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tmpPath = Path()
    /**
     * Gates the filter-picture cache in drawRetained: when off no layer key is computed and
     * filtered boxes are drawn live.
     */
    @Volatile var filterPictures = true
    /**
     * Gates the CPU drop-shadow path in drawRetained.
     */
    @Volatile var softShadows = true
    @Volatile var svgNoiseDirect = true
    /**
     * Gates svgPic.
     */
    @Volatile var svgPictures = true

    // Outcome counters of svgPic: 0 drawn from a picture, 1 no picture, 2 stroked subtree not eligible,
    // 3 transform not a plain scale+translate, 4 empty or oversized bounds.
    val svgPicCounts = AtomicLongArray(5)
    /**
     * Filter statistics by slot: 0 live filtered nodes, 1 their blur and shadow passes, 2 pictures
     * drawn, 3 pictures made, 4 nanoseconds spent on keys, 5 nanoseconds rendering, 6 draws under
     * a hoisted child's matrix, 7 drawSoft calls, 8 CPU shadow misses, 10 and 11 soft text hits
     * and misses, 12 and 13 soft box hits and misses.
     */
    val filterCounts = AtomicLongArray(14)

    // Access-ordered so the eldest entry is the least recently used picture.
    private val pics = LinkedHashMap<Long, FilterPic>(32, 0.75f, true)
    /**
     * How many times each uncached key has been asked for; cachedPic renders a key only on its
     * third request, and the whole map is dropped once it passes 4096 entries.
     */
    private val picSeen = HashMap<Long, Int>()
    /**
     * Looper thread for the ImageReader callback, so renderPic's latch is counted down while the
     * executor thread is blocked waiting on it.
     */
    private val picThread by lazy {
        val thread = HandlerThread("rentaro-filter-pic")
        thread.start()
        thread
    }
    /**
     * One worker, so pictures render one at a time and picRenderer is only ever used from that
     * thread.
     */
    private val picExec by lazy { Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "rentaro-filter-make") } }
    /**
     * Keys queued or rendering; a failed add means another request already owns the key.
     */
    private val picMaking = HashSet<Long>()
    /**
     * Style keys ignored on the root element passed to layerKey, so a picture keyed on a hoisted
     * child stays valid while that child's transform changes.
     */
    private val MOVES = setOf("transform", "translate", "rotate", "scale", "transformOrigin")
    /**
     * hoistOf refuses any box whose inline style sets a key outside this list.
     */
    private val HOIST_PLAIN = setOf("position", "left", "top", "right", "bottom", "inset", "width",
        "height", "display", "filter", "transform", "transformOrigin", "translate", "rotate", "scale",
        "opacity", "zIndex", "willChange", "boxSizing", "pointerEvents", "lineHeight", "fontSize", "fontFamily",
        "fontWeight", "fontStyle", "letterSpacing", "color", "textAlign", "whiteSpace")
    /**
     * Keys skipped on the layer's own element in layerKey: they place or composite the layer
     * (drawRetained applies opacity when drawing the picture) rather than change the recorded
     * pixels.
     */
    private val OUTSIDE = setOf("left", "top", "right", "bottom", "transform", "translate", "rotate",
        "scale", "opacity", "transformOrigin", "zIndex", "willChange")
    /**
     * Ancestor style keys that layerKey mixes in, along with any custom property starting with
     * "--".
     */
    private val INHERITED = setOf("color", "font", "fontFamily", "fontSize", "fontWeight", "fontStyle",
        "fontVariant", "fontStretch", "fontFeatureSettings", "fontVariationSettings", "letterSpacing",
        "wordSpacing", "lineHeight", "textAlign", "textTransform", "textShadow", "textIndent", "whiteSpace",
        "wordBreak", "overflowWrap", "direction", "visibility", "WebkitTextStroke", "WebkitTextStrokeColor",
        "WebkitTextStrokeWidth", "WebkitTextFillColor", "textDecoration", "textDecorationColor", "paintOrder",
        "hyphens", "tabSize", "cursor")
    /**
     * Caps softMissed logging at 12 lines for the painter's lifetime.
     */
    private val softMisses = AtomicInteger()
    /**
     * Render statistics by slot: 0 paintBox calls, 1 group layers, 2 blur and drop-shadow filters
     * run on hardware, 3 blurred text shadows, 4 those under a turned transform, 5 blurred box
     * shadows, 6 clip-paths plus box shadows drawn without a cached bitmap, 7 text fragments.
     */
    val rtCounts = LongArray(8)
    /**
     * CPU-time accumulators filled while profOn is set.
     */
    private val prof = LongArray(4)
    /**
     * A separate Layout so paintForeign can lay out foreign nodes without touching the main
     * layout.
     */
    private val foreignLayout: Layout by lazy { Layout(tk) }
    /**
     * Boxes already claimed by hoistFrom for an ancestor's stacking lists; paintChildren skips
     * them under their own parent so each is painted once, at the ancestor's level. Membership is
     * by identity.
     */
    private val deferred: MutableSet<Box> = Collections.newSetFromMap(IdentityHashMap())

    /**
     * Rasterizes the url's SVG tile at deviceScale ahead of use; the returned tile is discarded,
     * and nothing happens for a non-SVG url.
     */
    fun warmPictureTile(url: String) {
        val s = images.svgOf(url)
        if (s != null) {
            svg.tileOf(url, s, deviceScale)
        }
    }

    // Rasterized SVG tile for the url when it is a vector, else the loaded bitmap.
    fun pictureOf(url: String, scale: Float = 1f): Bitmap? {
        val s = images.svgOf(url)
        if (s != null) {
            // An SVG whose tile cannot be made falls through to the raster lookup.
            svg.tileOf(url, s, scale)?.first?.let { return it }
        }
        return images.get(url)
    }

    // Draws an SVG box from a cached hardware-recorded picture when its accumulated transform is a plain
    // positive scale plus translation; returns false when the caller has to paint it directly.
    private fun svgPic(c: Canvas, b: Box, alphaMul: Float): Boolean {
        // Needs API 31 and a hardware canvas because the picture is a GPU-rendered bitmap; in
        // warm-up passes the SVG is painted directly.
        if (!svgPictures || softWarm || Build.VERSION.SDK_INT < 31 || !c.isHardwareAccelerated) return false
        val el = b.el ?: return false
        // Only subtrees with a stroke take the picture path; a stroke-free one returns false
        // without being counted.
        val shapes = svgStrokedShapes(el)
        if (shapes == 0) return false
        if (shapes == 2) {
            svgPicCounts.incrementAndGet(2)
            return false
        }
        val contentX = b.contentX()
        val contentY = b.contentY()
        val contentW = b.contentW()
        val contentH = b.contentH()
        if (contentW <= 0f || contentH <= 0f) return false
        // Builds the box's full canvas matrix: the chain is collected leaf to root, then walked
        // root first so each box's own matrix is pre-concatenated after its ancestors'.
        val matrix = Matrix()
        val chain = ArrayList<Box>(8)
        var box: Box? = b
        while (box != null) {
            chain.add(box)
            box = box.parent
        }
        for (i in chain.indices.reversed()) {
            boxMatrix(chain[i])?.let { matrix.preConcat(it) }
        }
        val values = FloatArray(9)
        matrix.getValues(values)
        // Accepts only a positive axis-aligned scale of at least 0.05 plus translation: no skew or
        // rotation terms and no perspective row. A 90° rotation puts -1 in values[1] and is
        // counted in slot 3.
        if (abs(values[1]) > 0.0001f || abs(values[3]) > 0.0001f || values[6] != 0f || values[7] != 0f
            || abs(values[8] - 1f) > 1e-05f || values[0] < 0.05f || values[4] < 0.05f) {
            svgPicCounts.incrementAndGet(3)
            return false
        }
        // Overflow counts as visible from either the style or the SVG attribute.
        val overflowVisible = (el.style["overflow"] as? String) == "visible" || el.attrStr("overflow") == "visible"
        var bounds: RectF? = svg.drawnBounds(b)
        // Unless overflow is visible the picture is limited to the content box intersected with
        // what the SVG draws; with no drawn bounds the whole content box is used, and with no
        // overlap the rect becomes empty and is rejected below.
        if (!overflowVisible) {
            val clip = RectF(contentX, contentY, contentW + contentX, contentH + contentY)
            if (bounds != null && !clip.intersect(bounds)) {
                clip.setEmpty()
            }
            bounds = clip
        }
        if (bounds == null || bounds.isEmpty) {
            svgPicCounts.incrementAndGet(4)
            return false
        }
        // The picture's origin snaps to whole local units so it is the same at every draw.
        val left = floor(bounds.left)
        val top = floor(bounds.top)
        // Scales snapped to 1/32 so near-identical transforms share a picture.
        val scaleX = Math.round(values[0] * 32f) / 32f
        // Both scales are snapped to 1/32 so near-identical transforms share one picture; 1.51
        // becomes round(48.32)/32 = 1.5.
        val scaleY = Math.round(values[4] * 32f) / 32f
        // Pixel size is the snapped local extent times the scale, rounded up: bounds 10.2 to 110.7
        // at scale 1.5 give (111 - 10) * 1.5 = 151.5, so 152.
        val w = ceil((ceil(bounds.right) - left) * scaleX).toInt()
        val h = ceil((ceil(bounds.bottom) - top) * scaleY).toInt()
        // Pictures over 2,400,000 pixels are refused, matching the cap passed to cachedPic.
        if (w <= 0 || h <= 0 || w.toLong() * h > 2400000L) {
            svgPicCounts.incrementAndGet(4)
            return false
        }
        // layerKey returns null for a subtree holding a "rentaro-" element; that case is not
        // counted.
        val layer = layerKey(b, null, w, h) ?: return false
        // The layer hash is salted so these SVG keys stay apart from filter-picture keys of the
        // same box, then the snapped scales and origin are folded in with the same
        // xor-and-multiply step layerKey uses.
        var key = layer xor 0x5f3759df2b1a4c3dL
        val parts = longArrayOf(Math.round(scaleX * 32f).toLong(), Math.round(32f * scaleY).toLong(), left.toLong(), top.toLong())
        for (part in parts) {
            key = (key xor part) * 1099511628211L
        }
        // The recording clears the node, scales to device resolution and moves the bounds'
        // top-left to (0,0); svg.paint runs at full alpha because alphaMul is applied when the
        // picture is drawn.
        val pic = cachedPic(key, w, h, 2400000L) {
            val node = RenderNode("svg-pic")
            node.setPosition(0, 0, w, h)
            val canvas = node.beginRecording()
            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            canvas.scale(scaleX, scaleY)
            canvas.translate(-left, -top)
            svg.paint(canvas, b, 1f)
            node.endRecording()
            node
        }
        // Null is the normal answer for the first two requests and while the worker is still
        // rendering.
        if (pic == null) {
            svgPicCounts.incrementAndGet(1)
            return false
        }
        svgPicCounts.incrementAndGet(0)
        // Draws the bitmap back in local units: translate to the bounds' corner and undo the
        // scale, so each picture pixel lands on about one device pixel.
        val saved = c.save()
        c.translate(left, top)
        c.scale(1f / scaleX, 1f / scaleY)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        if (alphaMul < 1f) {
            // Alpha is rounded: alphaMul 0.5 gives 128.
            paint.alpha = (255f * alphaMul + 0.5f).toInt().coerceIn(0, 255)
        }
        c.drawBitmap(pic.bmp, 0f, 0f, paint)
        c.restoreToCount(saved)
        return true
    }

    // 0: no stroke anywhere in the subtree; 1: stroked and every element fits a picture; 2: stroked but not all fit.
    private fun svgStrokedShapes(e: GEl): Int {
        var stroked = false
        // Returns whether el and everything below it can be recorded; as a side effect it sets
        // stroked when any visited element has a stroke other than none or transparent.
        fun ok(el: GEl, depth: Int): Boolean {
            // The attribute wins over the style value when both are set.
            val stroke = (el.attrs["stroke"] ?: el.style["stroke"])?.toString()
            if (stroke != null && stroke != "none" && stroke != "transparent") {
                stroked = true
            }
            // An element fits when it is at most 24 deep, its tag is in SVG_PIC_TAGS and it has no
            // filter, mask or clipPath in attributes or style.
            var fits = depth <= 24 && el.tag in SVG_PIC_TAGS && el.attrs["filter"] == null
                && el.style["filter"] == null && el.attrs["mask"] == null
                && el.style["mask"] == null && el.attrs["clipPath"] == null
                && el.style["clipPath"] == null
            // Children are still visited after a failure so a stroke anywhere within 24 levels is
            // noticed; deeper children are never visited.
            if (depth <= 24) {
                for (child in el.children) {
                    if (child is GEl && !ok(child, depth + 1)) {
                        fits = false
                    }
                }
            }
            return fits
        }
        val allFit = ok(e, 0)
        if (!stroked) return 0
        return if (allFit) 1 else 2
    }

    private companion object {
        /**
         * Gradient cell bitmaps per image, keyed by the cell hash from tileShader; weak keys let
         * an entry go once its Css.Image is unreachable. Shared by all painters and guarded by
         * synchronized(cellTiles).
         */
        val cellTiles = WeakHashMap<Css.Image, HashMap<Long, Bitmap>>()
    }


    /**
     * Draws a filtered box from the cheapest source available: a CPU drop-shadow bitmap, a GPU
     * picture with the filter baked in, a shadow-only picture under a hoisted child's matrix, or
     * finally a live filtered RenderNode. vb is the layer's visual bounds; passes only feeds
     * statistics.
     */
    private fun drawRetained(
        c: Canvas, box: Box, chain: FloatArray?, effect: RenderEffect, vb: RectF, passes: Int,
    ) {
        val x = box.x
        val y = box.y
        // The layer rect in whole pixels relative to the box origin: with box.x 10 and vb.left
        // -52.3, l is floor(-62.3) = -63.
        val l = floor(vb.left - x).toInt()
        val t = floor(vb.top - y).toInt()
        val pw = ceil(vb.right - x).toInt() - l
        val ph = ceil(vb.bottom - y).toInt() - t
        if (pw <= 0 || ph <= 0) return
        val tStall = System.nanoTime()
        // Time spent hashing goes into slot 4.
        val hutchHut = if (filterPictures) layerKey(box, chain, pw, ph) else null
        filterCounts.addAndGet(4, System.nanoTime() - tStall)
        if (softShadows && hutchHut != null) {
            // The CPU path needs every filter to be a drop-shadow and a subtree that softOk
            // accepts.
            val sl = softList(box)
            if (sl != null && softOk(box, 0, true)) {
                // When the box is a plain wrapper around one almost untransformed child, the
                // cached bitmap is keyed with that child as root and recorded without the child's
                // transform, so it can be drawn under stock.second while the child's transform
                // changes.
                val stock = hoistOf(box)
                val stockPile: Long? = if (stock != null) {
                    layerKey(box, chain, pw, ph, stock.first.el)?.let { it xor 0xa27241c07c46608L }
                } else null
                // Warm-up: paint the unfiltered content into the CPU shadow cache and draw nothing
                // on the real canvas.
                if (softWarm) {
                    if (stock != null && stockPile != null) {
                        softPic(stockPile, pw, ph, sl) { sc ->
                            noTransformOf = stock.first
                            // The finally block clears noTransformOf even if painting throws,
                            // since any later localMatrix call for that box would otherwise drop
                            // its transform.
                            try {
                                // Moves the layer's top-left, at (x + l, y + t), to the picture's
                                // origin.
                                sc.translate(-l - x, -t - y)
                                paintInner(sc, box, chain, 1f)
                            } finally {
                                noTransformOf = null
                            }
                        }
                        return
                    }
                    softPic(hutchHut xor 0x50f75a0d0c9a11e5L, pw, ph, sl) { sc ->
                        sc.translate(-l - x, -t - y)
                        paintInner(sc, box, chain, 1f)
                    }
                    return
                }
                // Outside warm-up the CPU cache is only peeked, never built, so a missing bitmap
                // costs nothing here.
                if (stock != null && stockPile != null) {
                    val soft = SoftShadows.peek(stockPile)
                    if (soft != null) {
                        filterCounts.incrementAndGet(6)
                        drawSoft(c, box, chain, soft, vb, l, t, stock.second)
                        return
                    }
                } else {
                    val soft = SoftShadows.peek(hutchHut xor 0x50f75a0d0c9a11e5L)
                    if (soft != null) {
                        drawSoft(c, box, chain, soft, vb, l, t, null)
                        return
                    }
                }
                // A miss is counted and logged, then painting falls through to the GPU picture
                // path.
                filterCounts.incrementAndGet(8)
                softMissed(
                    box,
                    if (stock != null && stockPile != null) stockPile else hutchHut xor 0x50f75a0d0c9a11e5L,
                    pw, ph,
                )
            } else if (softWarm) {
                // A warm-up pass still paints the content so caches below this box get built; the
                // filter itself is skipped.
                paintInner(c, box, chain, 1f)
                return
            }
        } else if (softWarm) {
            paintInner(c, box, chain, 1f)
            return
        }
        // A picture with the whole filter baked in, rendered through picRoot; it exists only after
        // repeated requests.
        val pic = if (hutchHut != null)
            cachedPic(hutchHut, pw, ph) { picRoot(box, chain, effect, l, t, pw, ph) }
        else null
        // no picture with the shadows baked in: try one of the shadows alone, drawn
        // under the hoisted ancestor's matrix with the box's content painted live on top
        if (pic == null && hutchHut != null) {
            val stock = hoistOf(box)
            if (stock != null) {
                // shadowsOf yields the shadows without the source, so the content can be painted
                // live over them.
                val wantsShadow = shadowsOf(Css.filters(box.s.filter), box)
                val shadowKey: Long? = if (wantsShadow != null) {
                    layerKey(box, chain, pw, ph, stock.first.el)?.let { it xor 0x5ad07e110b5e77edL }
                } else null
                val shadowPic = if (shadowKey != null) {
                    cachedPic(shadowKey, pw, ph) {
                        noTransformOf = stock.first
                        try {
                            picRoot(box, chain, wantsShadow!!, l, t, pw, ph)
                        } finally {
                            noTransformOf = null
                        }
                    }
                } else null
                if (shadowPic != null) {
                    filterCounts.incrementAndGet(2)
                    filterCounts.incrementAndGet(6)
                    val sl = c.save()
                    // One alpha layer around shadow and content so opacity applies to the pair
                    // once rather than to each.
                    val ol = if (box.s.opacity < 1f) c.saveLayerAlpha(
                        vb, (box.s.opacity * 255f + 0.5f).toInt().coerceIn(0, 255),
                    ) else -1
                    val ul = c.save()
                    // The shadow picture is placed under the hoisted child's matrix at the layer
                    // origin; that matrix is dropped before the content paints, because paintInner
                    // reaches the child and applies its transform itself.
                    c.concat(stock.second)
                    c.translate(l + x, y + t)
                    c.drawBitmap(shadowPic.bmp, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
                    c.restoreToCount(ul)
                    paintInner(c, box, chain, 1f)
                    if (ol >= 0) c.restoreToCount(ol)
                    c.restoreToCount(sl)
                    return
                }
            }
        }
        // Both remaining branches draw in layer coordinates, with (0,0) at the layer's top-left.
        val s = c.save()
        c.translate(l + x, t + y)
        if (pic != null) {
            filterCounts.incrementAndGet(2)
            val p = Paint(Paint.FILTER_BITMAP_FLAG)
            if (box.s.opacity < 1f) {
                p.alpha = (box.s.opacity * 255f + 0.5f).toInt().coerceIn(0, 255)
            }
            c.drawBitmap(pic.bmp, 0f, 0f, p)
        } else {
            // Slot 0 counts a live filter, slot 1 adds its blur and shadow passes.
            filterCounts.incrementAndGet(0)
            filterCounts.addAndGet(1, passes.toLong())
            val node = filteredNode(box, chain, effect, l, t, pw, ph)
            // Opacity goes on the node, and overlapping rendering makes it apply to the composited
            // result.
            if (box.s.opacity < 1f) { node.setAlpha(box.s.opacity); node.setHasOverlappingRendering(true) }
            c.drawRenderNode(node)
        }
        c.restoreToCount(s)
    }

    /** The box's filters as cpu shadows, or null unless every filter is a drop-shadow. */
    private fun softList(box: Box): List<SoftShadows.Shadow>? {
        val list = Css.filters(box.s.filter)
        if (list.isEmpty()) return null
        if (!list.all { it is Css.DropShadow }) return null
        val fontSize = box.s.fontSize
        // Offsets resolve against zero, so percentages give 0; the blur length is halved to a
        // sigma, as in shadowsOf, and a missing colour falls back to the box's text colour.
        return list.map {
            val shadow = it as Css.DropShadow
            SoftShadows.Shadow(
                shadow.x.resolve(0f, fontSize),
                shadow.y.resolve(0f, fontSize),
                shadow.blur.resolve(0f, fontSize) / 2f,
                shadow.color ?: box.s.color,
            )
        }
    }

    /** Whether the subtree can be painted into a software picture for cpu shadows. */
    private fun softOk(box: Box, depth: Int, top: Boolean): Boolean {
        // Trees deeper than 60 levels are refused.
        if (depth > 60) return false
        val s = box.s
        // Replaced content and "rentaro-" elements are painted by other code and cannot go into
        // the CPU picture.
        if (box.isReplaced) return false
        val tag = box.el?.tag
        if (tag != null && tag.startsWith("rentaro-")) return false
        // Masks, blend modes and clip-paths need layers the CPU path does not build.
        if (s.mask != null || s.blend != null || s.clipPath != null) return false
        // Only the top box may carry a filter; a descendant with a non-empty filter list is
        // refused.
        if (!top && !s.filter.isNullOrBlank() && Css.filters(s.filter).isNotEmpty()) return false
        // Url background images are refused; gradient backgrounds pass.
        if (s.bg.any { it.image is Css.Url }) return false
        for (kid in box.kids) {
            if (!softOk(kid, depth + 1, false)) return false
        }
        // Anonymous boxes are checked like kids.
        val anon = box.anon
        if (anon != null) {
            for (a in anon) {
                if (!softOk(a, depth + 1, false)) return false
            }
        }
        return true
    }

    private fun softMissed(box: Box, key: Long, w: Int, h: Int) {
        // After 12 misses nothing more is logged; the counter is never reset.
        if (softMisses.incrementAndGet() > 12) return
        // Reports whether the CPU cache once held this key and dropped it, along with the box's
        // depth and how many ancestors carry a filter.
        val made = if (SoftShadows.wasMade(key)) "made and let go" else "never made"
        var depth = 0
        var filtered = 0
        var parent = box.parent
        while (parent != null) {
            depth++
            if (!parent.s.filter.isNullOrBlank()) filtered++
            parent = parent.parent
        }
        Log.i(
            "PagePaint",
            "cpu shadows not there ($made): <${box.el?.tag}> ${box.w.toInt()}x${box.h.toInt()} (layer ${w}x$h)" +
                ", depth $depth, $filtered filtered above, kids ${box.kids.size}, filter ${box.s.filter?.take(60)}",
        )
    }

    private fun softPic(
        key: Long, w: Int, h: Int, sh: List<SoftShadows.Shadow>, paint: (Canvas) -> Unit,
    ): SoftShadows.Pic? {
        // A failure while building is logged and yields null; callers ignore the result, so
        // warm-up goes on.
        return try {
            SoftShadows.get(key, w, h, sh, paint)
        } catch (e: Exception) {
            Log.w("PagePaint", "cpu shadows: " + e.message)
            null
        }
    }

    private fun drawSoft(
        c: Canvas, box: Box, chain: FloatArray?, sp: SoftShadows.Pic, vb: RectF, l: Int, t: Int, under: Matrix?,
    ) {
        filterCounts.incrementAndGet(7)
        val x = box.x
        val y = box.y
        val sl = c.save()
        val ol = if (box.s.opacity < 1f) c.saveLayerAlpha(
            vb, (box.s.opacity * 255f + 0.5f).toInt().coerceIn(0, 255),
        ) else -1
        val ul = c.save()
        // The bitmap is drawn under the hoisted child's matrix when given, which is undone before
        // the content paints.
        if (under != null) c.concat(under)
        val left = x + l
        val top = y + t
        // The bitmap covers sp.lw * sp.k by sp.lh * sp.k units from the layer origin, so a picture
        // stored at reduced size is stretched back.
        val dst = RectF(left, top, sp.lw * sp.k + left, sp.lh * sp.k + top)
        val tint = sp.tint
        // A picture carrying a tint is drawn with a paint of that colour; otherwise the shared
        // SOFT_PAINT is used.
        val paint = if (tint != null) {
            Paint(Paint.FILTER_BITMAP_FLAG).apply { color = tint }
        } else {
            SOFT_PAINT
        }
        c.drawBitmap(sp.bmp, null, dst, paint)
        c.restoreToCount(ul)
        // Content paints over its own shadow bitmap inside the same opacity layer.
        paintInner(c, box, chain, 1f)
        if (ol >= 0) c.restoreToCount(ol)
        c.restoreToCount(sl)
    }

    private fun filteredNode(
        box: Box, chain: FloatArray?, effect: RenderEffect?, l: Int, t: Int, w: Int, h: Int,
    ): RenderNode {
        // Records the box's content into a w×h node at (0,0) with the layer's top-left translated
        // to the origin; the caller places it with a canvas translate.
        val node = RenderNode("f")
        node.setPosition(0, 0, w, h)
        // Clipping is off so blurs and shadows may spread past the node bounds.
        node.setClipToBounds(false)
        val canvas = node.beginRecording()
        canvas.translate(-l - box.x, -t - box.y)
        paintInner(canvas, box, chain, 1f)
        node.endRecording()
        // A null effect leaves the node unfiltered.
        node.setRenderEffect(effect)
        return node
    }

    /**
     * The cached picture for [key], or null. A key seen often enough is rendered
     * off-thread and only returned once it is ready.
     */
    private fun cachedPic(
        key: Long, w: Int, h: Int, maxPx: Long = 2_000_000L, root: () -> RenderNode,
    ): FilterPic? {
        // A hit is returned regardless of size or API level; reading it through get also marks it
        // most recently used.
        val cached = synchronized(pics) { pics[key] }
        if (cached != null) return cached
        // Too large or pre-API-31 layers are never rendered.
        if (w.toLong() * h > maxPx || Build.VERSION.SDK_INT < 31) return null
        // Counts requests per key; the first two calls return null and the third goes on. Crossing
        // 4096 tracked keys drops every count, so counting restarts.
        val seen = synchronized(pics) {
            if (picSeen.size > 4096) picSeen.clear()
            val n = (picSeen[key] ?: 0) + 1
            picSeen[key] = n
            n
        }
        if (seen < 3) return null
        // Only one caller may queue a key; a duplicate add returns false.
        val claimed = synchronized(pics) { picMaking.add(key) }
        if (!claimed) return null
        // The node is recorded here on the calling thread, where the painter's state is used; only
        // rasterization moves to picExec.
        val node = root()
        // The worker renders, then under the lock clears the claim and files the result. A failed
        // render leaves the seen count in place, so the next request claims the key again.
        picExec.execute {
            val t0 = System.nanoTime()
            val made = renderPic(node, w, h)
            filterCounts.addAndGet(5, System.nanoTime() - t0)
            synchronized(pics) {
                picMaking.remove(key)
                if (made != null) {
                    filterCounts.incrementAndGet(3)
                    picSeen.remove(key)
                    // Replacing a key closes the picture it displaces.
                    pics.put(key, made)?.close()
                    picArea += made.area
                    // evict the oldest pictures, never the one just made
                    val iterator = pics.entries.iterator()
                    // Evicts from the least recently used end until the total area is 8,000,000 or
                    // less, skipping the new picture: at 8,500,000 with an oldest picture of
                    // 1,000,000, one eviction suffices.
                    while (picArea > 8_000_000L && pics.size > 1 && iterator.hasNext()) {
                        val entry = iterator.next()
                        if (entry.key == key) continue
                        picArea -= entry.value.area
                        entry.value.close()
                        iterator.remove()
                    }
                }
            }
        }
        // Even a freshly queued picture is not returned here; a later call finds it in pics.
        return null
    }

    /**
     * Returns the single child of a plain wrapper box, with the child's matrix, when that matrix
     * is near identity; drawRetained then keys and records the layer without the child's
     * transform.
     */
    private fun hoistOf(b: Box): Pair<Box, Matrix>? {
        val s = b.s
        // Anything that would clip, mask or project the wrapper rules it out.
        if (s.perspective != null || s.preserve3d || s.clipPath != null || s.mask != null
            || s.overflowHidden) return null
        // A box with its own lines holds inline content and is refused.
        if (b.lines != null) return null
        val el = b.el ?: return null
        for (k in el.style.keys) if (k !in HOIST_PLAIN) return null
        var kid: Box? = null
        // Exactly one element kid is allowed; text kids must be blank.
        for (k in b.kids) {
            if (k.isText) {
                if (!k.text.isNullOrBlank()) return null
            } else {
                if (kid != null) return null
                kid = k
            }
        }
        kid ?: return null
        if (kid.el == null || kid.s.preserve3d || kid.s.perspective != null) return null
        if (b.anon != null) return null
        // A child without a transform has no matrix and is refused too.
        val m = boxMatrix(kid) ?: return null
        if (!m.isAffine) return null
        val v = FloatArray(9)
        m.getValues(v)
        // Decomposes the affine part: column lengths give the scales, atan2 the rotation, and the
        // normalized dot product of the columns the shear.
        val sx = Math.hypot(v[0].toDouble(), v[3].toDouble()).toFloat()
        val sy = Math.hypot(v[1].toDouble(), v[4].toDouble()).toFloat()
        val rot = Math.toDegrees(Math.atan2(v[3].toDouble(), v[0].toDouble()))
        val shear = Math.abs(v[0] * v[1] + v[3] * v[4]) / (sx * sy).coerceAtLeast(1e-6f)
        // Only near-identity transforms pass: scale within 4%, rotation within 1.5°, shear under
        // 0.02. rotate(1deg) scale(1.02) is accepted, rotate(2deg) is not.
        if (Math.abs(sx - 1f) > 0.04f || Math.abs(sy - 1f) > 0.04f
            || Math.abs(rot) > 1.5 || shear > 0.02f) return null
        return kid to m
    }

    /**
     * Builds a RenderEffect of only the drop shadows, without the source image; null below API 31
     * or when any filter is not a drop-shadow.
     */
    private fun shadowsOf(fs: List<Css.Filter>, b: Box): RenderEffect? {
        if (Build.VERSION.SDK_INT < 31 || fs.isEmpty() || fs.any { it !is Css.DropShadow }) return null
        val fs32 = b.s.fontSize
        var shadows: RenderEffect? = null
        var blur: RenderEffect? = null
        for (f in fs) {
            if (f !is Css.DropShadow) continue
            val color = f.color ?: b.s.color
            val sigma = f.blur.resolve(0f, fs32) / 2f
            // Each shadow is the current input recoloured with SRC_IN, keeping alpha but taking
            // the shadow colour; after the first, the input is the previous full result, source
            // plus earlier shadows, as in a chained filter list.
            val ff = if (blur == null) RenderEffect.createColorFilterEffect(
                android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN))
                else RenderEffect.createColorFilterEffect(
                    android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN), blur!!)
            val off = RenderEffect.createOffsetEffect(
                f.x.resolve(0f, fs32), f.y.resolve(0f, fs32), ff)
            // Blur uses the sigma through fxRadius; zero blur keeps the offset result as it is.
            val bl = if (sigma > 0f) RenderEffect.createBlurEffect(
                fxRadius(sigma), fxRadius(sigma), off, Shader.TileMode.DECAL) else off
            // Adds this shadow to the shadows so far; createBlendModeEffect takes dst then src, so
            // earlier shadows are drawn over later ones.
            shadows = shadows?.let { RenderEffect.createBlendModeEffect(bl, it, BlendMode.SRC_OVER) } ?: bl
            // Keeps the full result, the source drawn over this shadow, as input for the next
            // filter; the zero offset effect passes the unfiltered source through on the first
            // round.
            blur = RenderEffect.createBlendModeEffect(
                bl, blur ?: RenderEffect.createOffsetEffect(0f, 0f), BlendMode.SRC_OVER)
        }
        return shadows
    }

    private fun picRoot(b: Box, mtx: FloatArray?, rfx: RenderEffect?, ox: Int, oy: Int, w: Int, h: Int): RenderNode {
        // The renderer draws this cleared root, which holds the filtered node as a child, so the
        // picture starts transparent and the effect applies to the child.
        val root = RenderNode("pic")
        root.setPosition(0, 0, w, h)
        val rc = root.beginRecording()
        rc.drawColor(0, PorterDuff.Mode.CLEAR)
        rc.drawRenderNode(filteredNode(b, mtx, rfx, ox, oy, w, h))
        root.endRecording()
        return root
    }

    private fun renderPic(root: RenderNode, w: Int, h: Int): FilterPic? {
        // One RGBA image the GPU can render into and sample from, so the result can be wrapped as
        // a hardware bitmap.
        val reader = ImageReader.newInstance(
            w, h, PixelFormat.RGBA_8888, 1,
            HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE or HardwareBuffer.USAGE_GPU_COLOR_OUTPUT)
        try {
            val latch = java.util.concurrent.CountDownLatch(1)
            // The listener fires on picThread, so the worker can wait on the latch.
            reader.setOnImageAvailableListener({ latch.countDown() }, android.os.Handler(picThread.looper))
            val hr = picRenderer
                ?: HardwareRenderer().apply { setOpaque(false); picRenderer = this }
            hr.setContentRoot(root)
            hr.setSurface(reader.surface)
            // syncAndDraw blocks until the frame is presented to the reader's surface, so
            // detaching it next is in order.
            hr.createRenderRequest().setWaitForPresent(true).syncAndDraw()
            // Detached so the next picture can render into its own reader.
            hr.setSurface(null)
            // Gives up after two seconds, closing the reader; cachedPic then leaves the key free
            // for a later try.
            if (!latch.await(2000, java.util.concurrent.TimeUnit.MILLISECONDS)) { reader.close(); return null }
            val img = reader.acquireLatestImage() ?: run { reader.close(); return null }
            val hb = img.hardwareBuffer ?: run { img.close(); reader.close(); return null }
            // The bitmap reads the buffer directly; the reader and image stay open inside
            // FilterPic until it is closed.
            val bmp = Bitmap.wrapHardwareBuffer(hb, android.graphics.ColorSpace.get(
                android.graphics.ColorSpace.Named.SRGB))
            hb.close()
            if (bmp == null) { img.close(); reader.close(); return null }
            return FilterPic(bmp, reader, img)
        } catch (e: Exception) {
            // Any exception yields null after the reader is closed.
            Log.w("ExamplePaint", "filter picture: ${e.message}")
            runCatching { reader.close() }
        }
        return null
    }


    /**
     * 64-bit FNV-1a hash of everything that affects the layer's pixels. Returns null when the
     * subtree holds a "rentaro-" element.
     */
    private fun layerKey(b: Box, mtx: FloatArray?, ox: Int, oy: Int, root: GEl? = null): Long? {
        // FNV-1a offset basis; mix xors a value in and multiplies by the FNV prime, so every field
        // changes the hash in order.
        var h = 1469598103934665603L
        var dead = false
        fun mix(v: Long) { h = (h xor v) * 0x100000001b3L }
        // Geometry is quantized to quarter units: 10.13 becomes round(40.52) = 41, so sub-quarter
        // jitter does not change the key.
        fun q(f: Float) { mix(Math.round(f * 4).toLong()) }
        // Hashes a DOM node: text content, or tag, styles, attributes, child count and children in
        // order.
        fun n(node: GNode, asSubtree: Boolean) {
            when (node) {
                is GText -> mix(node.text.hashCode().toLong())
                is GEl -> {
                    val e = node
                    // Such elements are painted through the external callback and make the layer
                    // uncacheable.
                    if (e.tag.startsWith("rentaro-")) dead = true
                    mix(e.tag.hashCode().toLong())
                    for ((k, v) in e.style) {
                        // asSubtree is true only for the layer's own element.
                        if (asSubtree && k in OUTSIDE) continue
                        // For the hoisted child passed as root, transform keys are left out, since
                        // its transform is not recorded.
                        if (node === root && k in MOVES) continue
                        mix(k.hashCode().toLong())
                        mix(v?.hashCode()?.toLong() ?: 0)
                    }
                    for ((k, v) in e.attrs) { mix(k.hashCode().toLong()); mix(v?.hashCode()?.toLong() ?: 0) }
                    mix(e.children.size.toLong())
                    for (c in e.children) n(c, false)
                }
            }
        }
        val self = b.el
        if (self != null) n(self, true)
        if (dead) return null
        // Inherited and custom properties on ancestors reach this subtree through the cascade.
        var p = b.parent
        // Walks every ancestor, mixing only inherited and custom properties.
        while (p != null) {
            val pe = p.el
            if (pe?.style != null) for ((k, v) in pe.style) {
                if (k !in INHERITED && !k.startsWith("--")) continue
                mix(k.hashCode().toLong()); mix(v?.hashCode()?.toLong() ?: 0)
            }
            p = p.parent
        }
        fun box(bx: Box, depth: Int) {
            // Positions are relative to the layer box, so moving the whole subtree keeps its key;
            // line and fragment geometry are included.
            q(bx.x - b.x); q(bx.y - b.y); q(bx.w); q(bx.h)
            bx.lines?.forEach { l ->
                q(l.x); q(l.y); q(l.w)
                l.frags.forEach { f -> q(f.x); q(f.w) }
            }
            bx.anon?.forEach { box(it, depth + 1) }
            // Kids below depth 40 are not hashed; anonymous boxes are hashed at any depth.
            if (depth < 40) bx.kids.forEach { box(it, depth + 1) }
        }
        box(b, 0)
        // The layer size arrives as ox and oy and is packed: 300 and 120 mix as (300 shl 20) or
        // 120.
        mix((ox.toLong() shl 20) or oy.toLong())
        // A preserve-3d box also hashes its 3D chain to three decimals, since that chain is
        // painted into the layer.
        if (b.s.preserve3d && mtx != null) for (v in mtx) mix(Math.round(v * 1000f).toLong())
        // Device scale to hundredths, then the image store's version, so a newly loaded image
        // invalidates every key.
        mix(Math.round(deviceScale * 100f).toLong())
        mix(images.version.get().toLong())
        return h
    }

    fun paint(c: Canvas, root: Box) {
        // Indexes the tree for SVG painting before anything is drawn.
        svg.index(root)
        // Cleared on entry and exit so hoisting from another pass never hides a box.
        deferred.clear()
        paintChildren(c, root, null)
        deferred.clear()
    }

    fun paintForeign(c: Canvas, nodes: List<GNode>, w: Float, h: Float) {
        // Lays out the nodes in a w×h area with the separate layout, then paints the result like a
        // root.
        paintChildren(c, foreignLayout.run(nodes, w, h, false), null)
    }


    /**
     * Collects stacking participants from inside a plain-flow kid into the parent's lists:
     * positioned boxes into pos, or neg when z-index is negative, and lifted inlines with their
     * positioned descendants into pos. Each goes into deferred so its own parent skips it.
     */
    private fun hoistFrom(k: Box, pos: MutableList<Box>, neg: MutableList<Box>, depth: Int = 0) {
        // Stops at 40 levels.
        if (depth > 40) return
        for (c in k.kids) {
            // Text, anonymous and on-line boxes are never hoisted from here.
            if (c.isText || c.el == null || c.inLine) continue
            if (c.s.display == "inline") {
                // Only a lifted inline moves; any other inline stays where it is and its subtree
                // is not searched further.
                if (!c.isReplaced && lifted(c)) {
                    pos.add(c); deferred.add(c)
                    val dp = ArrayList<Box>(); collectPositioned(c, dp)
                    for (p in dp) { pos.add(p); deferred.add(p) }
                }
                continue
            }
            // Boxes owned by an anonymous wrapper are left to that wrapper.
            if (c.anonOwner != null) continue
            if (c.s.positioned) {
                val z = c.s.zIndex
                if (z != null && z < 0) neg.add(c) else pos.add(c)
                deferred.add(c); continue
            }
            // Only a plainFlow box lets its positioned descendants through to the enclosing
            // stacking context, so only those are searched deeper.
            if (plainFlow(c)) hoistFrom(c, pos, neg, depth + 1)
        }
    }

    /**
     * An element box that neither positions, forms a stacking context, clips overflow, sits on a
     * line nor is replaced or SVG.
     */
    private fun plainFlow(k: Box) = k.el != null && !k.s.positioned && !createsContext(k.s) &&
        !k.s.overflowHidden && k.s.display != "inline" && !k.isReplaced &&
        !k.inLine && k.anonOwner == null && !k.isSvg

    private fun createsContext(s: CStyle): Boolean {
        // && binds tighter than ||, so blend counts only when it is set and not "normal"; z-index
        // counts only on a positioned box.
        return s.opacity < 1f || s.transform != null || s.translate != null ||
            s.rotate != null || s.scale != null || s.filter != null ||
            s.blend != null && s.blend != "normal" || s.clipPath != null ||
            s.mask != null || (s.positioned && s.zIndex != null)
    }

  /** Paints [b] with its transform, effects and children; [parentChain] is the 3D chain of a preserve-3d parent. */
  fun paintBox(c: Canvas, b: Box, parentChain: FloatArray?) {
    val s = b.s
    // Below 0.001 opacity the box and its whole subtree are skipped.
    if (s.opacity <= .001f) return
    val save = c.save()
    // The box's own 4×4 matrix, or null when it has none.
    var inheritedChain = localMatrix(b)
    // A preserve-3d child is drawn with the parent's full chain composed with its own matrix,
    // undoing the parent's 2D transform that is already on the canvas.
    if (b.parent?.s?.preserve3d == true && parentChain != null) {
      // Composes the parent's chain with this box's matrix, or identity when it has none.
      val full = Mat4.mul(parentChain, inheritedChain ?: Mat4.identity())
      inheritedChain = full
      val pcInv = Matrix()
      // If the parent's 2D matrix cannot be inverted nothing is concatenated for this box.
      if (Mat4.to3x3(parentChain).invert(pcInv)) {
        pcInv.preConcat(Matrix())
        c.concat(Matrix(pcInv).apply { preConcat(Mat4.to3x3(full)) })
      }
    } else if (inheritedChain != null) {
      c.concat(Mat4.to3x3(inheritedChain))
    }
    // A backface-hidden box turned away skips its descendants too.
    if (s.backfaceHidden && inheritedChain != null && Mat4.backFacing(inheritedChain)) {
      // Restores the canvas before leaving.
      c.restoreToCount(save)
      return
    }
    // Counts every box that gets past the backface test.
    rtCounts[0]++
    val inVisualBounds = inheritedChain != null && !Mat4.to3x3(inheritedChain).rectStaysRect()
    // turned rises for this subtree and falls in finally, so an exception cannot leave it raised.
    if (inVisualBounds) turned++
    try {
      paintBoxIn(c, b, s, inheritedChain)
    } finally {
      if (inVisualBounds) turned--
    }
    c.restoreToCount(save)
  }

  private fun paintBoxIn(c: Canvas, b: Box, s: CStyle, chain: FloatArray?) {
    // Compositing: shape first (clip-path), then group filters + blend, then opacity, then the mask.
    val shape = s.clipPath?.let { clipPathOf(it, b) }
    // The clip stays on the canvas save taken in paintBox.
    shape?.let { c.clipPath(it) }
    val filterList = Css.filters(s.filter)
    val blend = blendOf(s.blend)
    val canUseRealEffects = c.isHardwareAccelerated && Build.VERSION.SDK_INT >= 31
    // Real filters exist only on a hardware canvas at API 31 or later; elsewhere the filter list
    // only widens the layer bounds.
    val hardware = if (canUseRealEffects && filterList.isNotEmpty()) effectOf(filterList, b) else null
    // A simple leaf takes opacity through alphaMul on each draw, with no layer: a box with only a
    // background colour at opacity 0.5 paints its fill at half alpha directly.
    val needsGroup =
        (s.opacity < 1f && !simpleLeaf(b)) || blend != null || hardware != null || s.mask != null
    if (s.clipPath != null) {
        rtCounts[6] += 1
    }
    if (hardware != null) {
        var n = 0
        // Counts only the blur and drop-shadow filters handed to hardware.
        for (x in filterList) if (x is Css.Blur || x is Css.DropShadow) n++
        rtCounts[2] += n
    }
    if (!needsGroup) {
        paintInner(c, b, chain, if (s.opacity < 1f) s.opacity else 1f)
    } else {
        // One isolated group layer serves effect + blend + opacity.
        rtCounts[1] += 1
        // The layer bounds: visual bounds with their margin, grown again by the filters' reach; a
        // 4px blur adds 12 on each side.
        val bounds = visualBounds(b)
        // Grow the bounds by how far the filters reach.
        val grow = -filterExtent(filterList, b)
        // inset with a negative amount grows the rect.
        bounds.inset(grow, grow)
        if (s.mask != null) {
            // An outer layer so the mask's DST_IN acts only on this group's pixels, not on what is
            // already below.
            val m = c.saveLayer(bounds, null)
            drawLayered(c, b, chain, hardware, blend, bounds, canUseRealEffects)
            paintMask(c, b)
            c.restoreToCount(m)
        } else {
            drawLayered(c, b, chain = chain, effect = hardware, blend = blend, vb = bounds, hw = canUseRealEffects)
        }
    }
  }

  private fun drawLayered(c: Canvas, b: Box, chain: FloatArray?, effect: RenderEffect?,
                          blend: BlendMode?, vb: RectF, hw: Boolean) {
    val s = b.s
    // effect is never set when hw is false, since paintBoxIn builds it only under the same
    // conditions.
    if (hw && (effect != null || blend != null || s.opacity < 1f)) {
      val bound = Rect(floor(vb.left).toInt(), floor(vb.top).toInt(),
                       ceil(vb.right).toInt(), ceil(vb.bottom).toInt())
      if (bound.width() <= 0 || bound.height() <= 0) return
      // Retained drawing handles filters alone; with a blend mode the node path below is used.
      if (retainLayers && effect != null && blend == null) {
          var n = 0
          for (x in Css.filters(s.filter)) if (x is Css.Blur || x is Css.DropShadow) n++
          drawRetained(c, b, chain = chain, effect = effect, vb = vb, passes = n)
          return
      }
      val rn = RenderNode("g").apply {
        setPosition(bound)  // <- layer is bounds-sized, not canvas-sized
        setClipToBounds(false)
      }
      val rc = rn.beginRecording()
      // The node sits at bound's top-left, so recording moves content back by that amount to keep
      // canvas coordinates.
      rc.translate(-bound.left.toFloat(), -bound.top.toFloat())
      paintInner(rc, b, chain, 1f)
      rn.endRecording()
      effect?.let { rn.setRenderEffect(it) }
      if (s.opacity < 1f) rn.alpha = s.opacity
      // A blend mode needs a compositing layer with that mode; otherwise opacity alone uses
      // overlapping rendering so it applies to the group as a whole.
      if (blend != null) rn.setUseCompositingLayer(true, Paint().apply { this.blendMode = blend })
      else if (s.opacity < 1f) rn.setHasOverlappingRendering(true)
      c.drawRenderNode(rn)
    } else {
      val paint = Paint().apply {
        // Software layer alpha is truncated, so opacity 0.5 gives 127; blend modes are applied
        // only from API 29.
        if (s.opacity < 1f) alpha = (s.opacity * 255f).toInt()
        blend?.let { if (Build.VERSION.SDK_INT >= 29) blendMode = it }
      }
      // Software path: an offscreen layer carries opacity and blend.
      val m = c.saveLayer(vb, paint)
      // The whole box is drawn at full alpha into the layer; the layer's paint applies the rest.
      paintInner(c, b, chain, 1f)
      c.restoreToCount(m)
    }
  }

  /** True for a childless, textless, non-replaced box that paints at most one piece, so its opacity needs no layer. */
  private fun simpleLeaf(b: Box): Boolean {
    // Kids, lines or replaced content always need a layer.
    if (!(b.kids.isEmpty() && b.lines.isNullOrEmpty() && !b.isReplaced)) return false
    val s = b.s
    var pieces = 0
    if (s.bgColor != null) pieces++
    pieces += s.bg.count { it.image != null }
    // Any border width above zero adds one piece; a box shadow adds two, so any shadow forces a
    // layer.
    if (b.b.any { it > 0f }) pieces++
    if (s.boxShadow != null) pieces += 2
    // Zero or one piece can take opacity directly without overlap artefacts.
    return pieces <= 1
  }

  /** A box's own surface, then its children — [paintBox] minus the opacity gate and the compositing decision. */
  private fun paintInner(c: Canvas, b: Box, chain: FloatArray?, alphaMul: Float) {
    val s = b.s
    // Anonymous boxes and invisible ones paint no surface of their own, but their children are
    // still painted.
    val paintable = b.el != null && s.visible
    if (paintable) {
      // Radii and the border rect are shared by shadows, background and border.
      val rr = borderRadii(b)
      val outer = RectF(b.x, b.y, b.x + b.w, b.y + b.h)
      var t = if (profOn) Debug.threadCpuTimeNanos() else 0L
      // Order: outer shadows, background, inset shadows, border, then replaced content.
      paintShadows(c, b, outer, rr, inset = false, alphaMul = alphaMul)
      if (profOn) { val t2 = Debug.threadCpuTimeNanos(); prof[0] += t2 - t; t = t2 }
      // With background-clip: text the background is painted through the glyphs in paintText
      // instead.
      if (!s.bgClipText) paintBackground(c, b, outer, rr, alphaMul)
      if (profOn) prof[1] += Debug.threadCpuTimeNanos() - t
      paintShadows(c, b, outer, rr, inset = true, alphaMul = alphaMul)
      paintBorder(c, b, outer, rr, alphaMul)
      when {
        b.tag == "img" -> paintImg(c, b, alphaMul)
        // "rentaro-" elements are left to the external callback; with none set they paint nothing
        // extra.
        b.tag.startsWith("rentaro-") -> external?.invoke(c, b, alphaMul)
      }
      if (b.isSvg) {
        var svgStart = 0L
        if (profOn) svgStart = Debug.threadCpuTimeNanos()
        // An SVG box is drawn from a picture when svgPic accepts it, else painted directly; either
        // way its children are not walked here, so the method returns.
        if (!svgPic(c, b, alphaMul)) svg.paint(c, b, alphaMul)
        if (profOn) prof[2] += Debug.threadCpuTimeNanos() - svgStart
        return
      }
    }
    // A preserve-3d box hands its chain (or identity) to its children; any other box clears it.
    paintChildren(c, b, chain = if (s.preserve3d) (chain ?: Mat4.identity()) else null, alphaMul = alphaMul)
  }

  private fun paintChildren(c: Canvas, b: Box, chain: FloatArray?, alphaMul: Float = 1f) {
    val s = b.s
    // Only element boxes clip, to the padding box, rounded by the inner radii when the box is
    // rounded.
    val hasClip = s.overflowHidden && b.el != null
    var save = -1
    if (hasClip) {
      save = c.save()
      val rr = borderRadii(b)
      val pp = RectF(b.paddingBoxX(), b.paddingBoxY(), b.paddingBoxX() + b.paddingBoxW(), b.paddingBoxY() + b.paddingBoxH())
      if (rr != null) c.clipPath(rrectPath(pp, innerRadii(rr, b)))
      else c.clipRect(pp)
    }
    val oofClip = ArrayList<Box>()   // out-of-flow kids of another CB, painted after the overflow clip
    val layers = ArrayList<Box>()    // negative z-index
    val flow = ArrayList<Box>()      // non-positioned flow
    val posCtx = ArrayList<Box>()    // positioned / stacking contexts and lifted inlines
    for (k in b.kids) {
      // A text kid stands for its anonymous item, which paints as flow unless it is this box.
      if (k.isText) { k.anonItem?.let { if (it !== b) flow.add(it) }; continue }
      // Already hoisted to an ancestor's lists.
      if (k in deferred) continue
      if (k.anonOwner == null && !k.inLine) {
        // A non-replaced inline paints through its lines; only the inline itself, if lifted, and
        // its positioned descendants join posCtx.
        if (k.s.display == "inline" && !k.isReplaced) {
          if (lifted(k)) posCtx.add(k)
          collectPositioned(k, posCtx)
        } else if (s.overflowHidden && k.s.outOfFlow && k.cb !== b) {
          oofClip.add(k)
        } else {
          val z = k.s.zIndex
          // Negative-z positioned kids go below the flow; plain flow kids go into flow and, when
          // plainFlow, also pass up their positioned descendants; everything else goes to posCtx.
          if (k.s.positioned && z != null && z < 0) layers.add(k)
          else if (!k.s.positioned && !createsContext(k.s)) { flow.add(k); if (plainFlow(k)) hoistFrom(k, posCtx, layers) }
          else posCtx.add(k)
        }
      } else {
        // Boxes owned by an anonymous wrapper or sitting on a line join posCtx only when
        // positioned or forming a context.
        if (k.inLine && (k.s.positioned || createsContext(k.s))) posCtx.add(k)
        else if (!k.inLine && k.s.display == "inline" && !k.isReplaced) {
          if (lifted(k)) posCtx.add(k)
          collectPositioned(k, posCtx)
        }
      }
    }
    // positioned with negative z-index paint below the flow
    layers.sortBy { it.s.zIndex ?: 0 }
    // The sort is stable, so equal z-indices keep document order.
    for (k in layers) paintBox(c, k, chain)
    // Flow kids without an element are anonymous line holders.
    for (k in flow) if (k.el == null) paintLinesOf(c, k, chain, alphaMul) else paintBox(c, k, chain)
    // Then this box's anonymous blocks and its own lines.
    b.anon?.forEach { paintLinesOf(c, it, chain, alphaMul) }
    if (b.lines != null) paintLinesOf(c, b, chain, alphaMul)
    // z-index (negative counted as 0), then document order
    posCtx.withIndex()
      .sortedWith(compareBy<IndexedValue<Box>>({ (it.value.s.zIndex ?: 0).coerceAtLeast(0) }, { it.index }))
      .map { it.value }
      .forEach { k ->
        if (lifted(k)) paintLifted(c, k, chain, alphaMul) else paintBox(c, k, chain)
      }
    // The overflow clip ends before out-of-flow kids contained elsewhere are painted.
    if (save >= 0) c.restoreToCount(save)
    oofClip.forEach { paintBox(c, it, chain) }
  }

  /** Collects the positioned and lifted descendants of [k] into [out], looking through nested inlines. */
  private fun collectPositioned(k: Box, out: MutableList<Box>) {
    for (d in k.kids) {
      if (d.isText) continue
      // A lifted inline is added and searched further; positioned boxes and on-line contexts are
      // added without descending; other inlines are looked through.
      if (lifted(d)) { out.add(d); collectPositioned(d, out) }
      else if ((d.s.positioned || (d.inLine && createsContext(d.s))) && d.anonOwner == null) out.add(d)
      else if (d.s.display == "inline") collectPositioned(d, out)
    }
  }

  /** An in-flow positioned, non-replaced inline that is not itself on a line and has a [linesOwner]. */
  private fun lifted(x: Box): Boolean {
    // Needs an element, inline display, not replaced, not on a line, positioned but not out of
    // flow.
    if (x.el == null || x.s.display != "inline" || x.isReplaced || x.inLine || !x.s.positioned || x.s.outOfFlow) return false
    return linesOwner(x) != null
  }

  /** The box whose lines hold [x]'s fragments. */
  private fun linesOwner(x: Box): Box? {
    // An explicit inline or anonymous owner is preferred.
    x.inlineOwner?.let { return it }
    x.anonOwner?.let { return it }
    var p = x.parent
    while (p != null) {
      val owner = p.anonOwner
      // An inline inside an anonymous wrapper belongs to the wrapper's owner.
      if (owner != null && p.s.display == "inline") return owner
      if (p.s.display != "inline") return p // the block that lays out this inline subtree
      p = p.parent
    }
    // Null when the inline chain reaches the root.
    return null
  }

  /** The nearest lifted inline at or above [t0] (its parent if [t0] is text), below [blk]. */
  private fun liftedOf(t0: Box, blk: Box): Box? {
    var t: Box? = if (t0.isText) t0.parent else t0
    // Stops at blk or at the first non-inline box.
    while (t != null && t !== blk && t.s.display == "inline") { if (lifted(t)) return t; t = t.parent }
    return null
  }

    /**
     * Paints the inline content of [k]'s line owner that is lifted to [k]:
     * inline rects and text frags, then non-positioned atoms that create no
     * stacking context.
     */
    private fun paintLifted(c: Canvas, k: Box, chain: FloatArray?, alphaMul: Float) {
        // Nothing is painted when k has no line owner or the owner has no lines.
        val blk = linesOwner(k) ?: return
        val lines = blk.lines ?: return
        // Text and inline rects are painted in the line owner's coordinates.
        val save = c.save(); c.translate(blk.x, blk.y)
        // Rects and text go in the owner's coordinates.
        paintInlineRectsOf(c, k, blk, alphaMul)
        for (l in lines) for (fr in l.frags) if (fr is TextFrag)
            // Only fragments whose nearest lifted ancestor is k, so nested lifted inlines paint
            // their own.
            if (liftedOf(fr.box, blk) === k) paintText(c, fr, blk, alphaMul)
        c.restoreToCount(save)
        // Non-positioned, non-contexted atoms; positioned ones are painted elsewhere.
        for (l in lines) for (fr in l.frags) if (fr is AtomFrag && !fr.box.s.positioned && !createsContext(fr.box.s))
            // Atoms are painted in canvas coordinates after the translation is undone.
            if (liftedOf(fr.box.parent ?: fr.box, blk) === k) paintBox(c, fr.box, chain)
    }

    /** Resolves an origin spec (keywords or lengths) to box-local x/y; keyword order may be swapped. */
    private fun originOf(spec: String?, b: Box, svgDefault: Boolean): Pair<Float, Float> {
        // Defaults to the centre, or to 0 0 for SVG; an empty token list also yields the centre.
        val toks = Css.tokens(spec ?: if (svgDefault) "0 0" else "50% 50%")
        if (toks.isEmpty()) return b.w / 2 to b.h / 2
        var a = toks[0]; var c = toks.getOrElse(1) { "center" }
        // A leading vertical keyword is moved to second place: "top left" becomes "left top",
        // giving (0,0).
        if (a == "top" || a == "bottom") { val t = a; a = c; c = t }
        fun kw(s: String, len: Float, vert: Boolean): Float = when (s) {
            "left", "top" -> 0f; "right", "bottom" -> len; "center" -> len / 2
            else -> Css.parseLen(s)?.resolve(len, b.s.fontSize) ?: len / 2
        }
        // Unparsable tokens fall back to the middle of that side; "25% bottom" gives (0.25·w, h).
        return kw(a, b.w, true) to kw(c, b.h, false)
    }

    /** The box's local transform as a 3×3 matrix, or null when it has none. */
    fun boxMatrix(b: Box): Matrix? = localMatrix(b)?.let { Mat4.to3x3(it) }

    /** Clip radii: the box's border radii made inner, or null when it has none. */
    fun clipRadii(b: Box): FloatArray? = borderRadii(b)?.let { innerRadii(it, b) }

    private fun localMatrix(b: Box): FloatArray? {
        // A box named by noTransformOf is painted without its transform.
        if (b === noTransformOf) return null
        // The parent's `perspective` also projects this box.
        val s = b.s; val perspective = b.parent?.s?.perspective
        // No matrix when neither own transform nor parent perspective is set.
        if (s.transform == null && s.translate == null && s.rotate == null && s.scale == null && perspective == null) return null
        // Decomposed properties compose translate → rotate → scale, then
        // `transform`, all about the same transform-origin.
        var m = Mat4.identity()
        val (ox, oy) = originOf(s.origin, b, false)
        // The origin in canvas coordinates, since boxes carry absolute positions; a 40×20 box at
        // (100,50) with the default origin turns about (120,60).
        val px = b.x + ox; val py = b.y + oy
        s.translate?.let { spec ->
            // x% of width, y% of height, z against 0.
            val parts = Css.tokens(spec)
            // Missing or unparsable parts translate by 0; the third part resolves against 0, so a
            // percentage there gives 0.
            fun lp(t: String?, len: Float) = t?.let { Css.parseLen(it)?.resolve(len, s.fontSize) } ?: 0f
            m = Mat4.mul(m, Mat4.translate(lp(parts.getOrNull(0), b.w), lp(parts.getOrNull(1), b.h),
                lp(parts.getOrNull(2), 0f)))
        }
        s.rotate?.let { spec ->
            val ang = Css.tokens(spec)
            m = when {
                // Four tokens are axis x, y, z and angle; two are an axis letter and angle, any
                // letter but x or y meaning z; otherwise the first token is a z angle.
                ang.size >= 4 -> Mat4.mul(m, Mat4.rotate3d(ang[0].toFloatOrNull() ?: 0f,
                    ang[1].toFloatOrNull() ?: 0f, ang[2].toFloatOrNull() ?: 1f,
                    Css.angle(ang[3]) ?: 0f))
                ang.size == 2 -> Mat4.mul(m, when (ang[0]) {
                    "x" -> Mat4.rotateX(Css.angle(ang[1]) ?: 0f)
                    "y" -> Mat4.rotateY(Css.angle(ang[1]) ?: 0f)
                    else -> Mat4.rotateZ(Css.angle(ang[1]) ?: 0f)
                })
                else -> Mat4.mul(m, Mat4.rotateZ(Css.angle(ang[0]) ?: 0f))
            }
        }
        s.scale?.let { spec ->
            val f = Css.tokens(spec).map { it.removeSuffix("%").toFloatOrNull()?.let { v ->
                if (it.endsWith("%")) v / 100f else v } ?: 1f }
            // "150%" becomes 1.5; one value scales both x and y, z defaults to 1, and an
            // unparsable token counts as 1.
            if (f.isNotEmpty())
                m = Mat4.mul(m, Mat4.scale(f[0], f.getOrElse(1) { f[0] }, f.getOrElse(2) { 1f }))
        }
        // The transform property applies after translate, rotate and scale.
        m = s.transform?.let { Mat4.mul(m,
            Mat4.parse(Css.transformFns(it), b.w, b.h, s.fontSize)) } ?: m
        // Sandwiching between translations makes every part act about the origin.
        val mv = Mat4.mul(Mat4.translate(px, py), Mat4.mul(m, Mat4.translate(-px, -py)))
        // Parent perspective is applied about the parent's perspective-origin.
        if (perspective != null && perspective > 0f) {
            // parent is non-null here because perspective came from it; a perspective of 0 or less
            // never reaches this branch.
            val cb = b.parent!!; val (ppx, ppy) = originOf(cb.s.perspectiveOrigin, cb, false)
            val PX = cb.x + ppx; val PY = cb.y + ppy
            // Perspective is applied last, around the parent's perspective-origin.
            return Mat4.mul(Mat4.mul(Mat4.translate(PX, PY),
                Mat4.mul(Mat4.perspective(perspective), Mat4.translate(-PX, -PY))), mv)
        }
        return mv
    }

    /** The box's bounds grown by its visible descendants, plus a generous margin. */
    fun visualBounds(b: Box): RectF {
        val bb = RectF(b.x, b.y, b.x + b.w, b.y + b.h)
        visualBoundsAdd(bb, b, 0)
        // Margin: a quarter of the larger side plus 40.
        bb.inset(-(40f + 0.25f * max(bb.width(), bb.height())), -(40f + 0.25f * max(bb.width(), bb.height())))
        // A 100×40 union gets 40 + 0.25·100 = 65 added on every side before it is returned.
        return bb
    }

    // Unions an element's box, its lines/frags, anon boxes and kids into [bb].
    // Kid recursion stops at depth 40.
    private fun visualBoundsAdd(bb: RectF, b: Box, depth: Int) {
        // Text and anonymous boxes add only their lines and descendants, not their own rect.
        if (!b.isText && b.el != null) bb.union(b.x, b.y, b.x + b.w, b.y + b.h)
        if (b.s.overflowHidden && b.el != null && depth < 40) {
            // Clipped content stays inside; only out-of-flow kids contained
            // elsewhere can extend past the clip.
            b.kids.forEach { k -> if (!k.isText && k.s.outOfFlow && k.cb !== b) visualBoundsAdd(bb, k, depth + 1) }
            // The box's own rect was already added above.
            return
        }
        // Line rects and fragment spans, each at full line height, in canvas coordinates.
        b.lines?.forEach { l ->
            bb.union(b.x + l.x, b.y + l.y, b.x + l.x + l.w, b.y + l.y + l.h)
            l.frags.forEach { f ->
                bb.union(b.x + f.x, b.y + l.y, b.x + f.x + f.w, b.y + l.y + l.h)
            }
        }
        // Anonymous boxes are walked at any depth; kids stop at 40.
        b.anon?.forEach { visualBoundsAdd(bb, it, depth + 1) }
        if (depth < 40) for (k in b.kids) {
            // A text kid counts only through its anon item, unless that is this box.
            val host = if (k.isText) (k.anonItem?.takeIf { it !== b } ?: continue) else k
            visualBoundsAdd(bb, host, depth + 1)
        }
    }

    /** How far the filters paint beyond the element. */
    private fun filterExtent(filters: List<Css.Filter>, b: Box): Float {
        var ext = 0f
        // Reaches add up across the list: blur(4px) gives 12, drop-shadow(3px 5px 6px) gives 6 ·
        // 1.5 + 5 = 14, and a url filter asks the SVG painter.
        for (it in filters) ext += when (it) {
            is Css.Blur -> it.r.resolve(0f, b.s.fontSize) * 3f
            is Css.DropShadow -> it.blur.resolve(0f, b.s.fontSize) * 1.5f +
                max(abs(it.x.resolve(0f, b.s.fontSize)), abs(it.y.resolve(0f, b.s.fontSize)))
            is Css.UrlFilter -> svg.filterReach(it.id)
            else -> 0f
        }
        return ext
    }

    /** Chains the CSS `filter` list into one [RenderEffect]; null below API 31 or when nothing applies. */
    private fun effectOf(filters: List<Css.Filter>, b: Box): RenderEffect? {
        // Each filter wraps the effect built so far as its input, so they apply in list order.
        var effect: RenderEffect? = null
        if (Build.VERSION.SDK_INT >= 31 && filters.isNotEmpty()) {
            val fontSize = b.s.fontSize
            for (filter in filters) {
                effect = when (filter) {
                    is Css.Blur -> {
                        val r = filter.r.resolve(0f, fontSize)
                        // The blur length goes straight to fxRadius as a sigma; at 0.5 or less the
                        // blur is skipped.
                        if (r <= 0.5f) continue
                        val radius = fxRadius(r)
                        if (effect == null) RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.DECAL)
                        else RenderEffect.createBlurEffect(radius, radius, effect, Shader.TileMode.DECAL)
                    }
                    is Css.DropShadow -> {
                        val color = filter.color ?: b.s.color
                        // Drop-shadow blur is halved to a sigma first.
                        val blur = filter.blur.resolve(0f, fontSize) / 2f
                        // Tint the source to the shadow colour, offset and blur it, then draw the source over it.
                        val tinted = if (effect == null) {
                            RenderEffect.createColorFilterEffect(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN))
                        } else {
                            RenderEffect.createColorFilterEffect(PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN), effect)
                        }
                        var shadow = RenderEffect.createOffsetEffect(
                            filter.x.resolve(0f, fontSize), filter.y.resolve(0f, fontSize), tinted)
                        if (blur > 0f) {
                            val radius = fxRadius(blur)
                            shadow = RenderEffect.createBlurEffect(radius, radius, shadow, Shader.TileMode.DECAL)
                        }
                        // A zero offset effect passes the source through unchanged when nothing
                        // came before.
                        val source = effect ?: RenderEffect.createOffsetEffect(0f, 0f)
                        // The input, source or earlier effects, is drawn over its shadow.
                        RenderEffect.createBlendModeEffect(shadow, source, BlendMode.SRC_OVER)
                    }
                    is Css.ColorFn -> {
                        val colorFilter = ColorMatrixColorFilter(colorMatrix(filter.name, filter.amount))
                        if (effect == null) RenderEffect.createColorFilterEffect(colorFilter)
                        else RenderEffect.createColorFilterEffect(colorFilter, effect)
                    }
                    is Css.UrlFilter -> {
                        // A url filter the SVG painter cannot build is skipped.
                        val urlEffect = svg.htmlFilter(filter.id, RectF(b.x, b.y, b.x + b.w, b.y + b.h),
                            b.s.color, fontSize) ?: continue
                        // The url filter runs on the result so far.
                        if (effect != null) RenderEffect.createChainEffect(urlEffect, effect) else urlEffect
                    }
                }
            }
        }
        return effect
    }

    /** Colour matrix for a CSS colour filter function [name] with argument [a0]; identity when unknown. */
    fun colorMatrix(name: String, a0: Float): ColorMatrix {
        val matrix = ColorMatrix()
        // Matrices are 4×5 row-major, one row per output channel with the offset last; unknown
        // names leave identity.
        when (name) {
            "saturate" -> matrix.setSaturation(a0)
            "opacity" -> matrix.setScale(1f, 1f, 1f, a0.coerceIn(0f, 1f))
            "invert" -> {
                // invert(1) gives scale -1 and offset 255, so each channel c becomes 255 - c;
                // invert(0.5) maps every value to 127.5.
                val amount = a0.coerceIn(0f, 1f)
                val scale = 1f - 2f * amount
                val offset = 255f * amount
                matrix.set(floatArrayOf(
                    scale, 0f, 0f, 0f, offset,
                    0f, scale, 0f, 0f, offset,
                    0f, 0f, scale, 0f, offset,
                    0f, 0f, 0f, 1f, 0f))
            }
            "grayscale" -> matrix.setSaturation(1f - a0.coerceIn(0f, 1f))
            "contrast" -> {
                // The offset keeps 127.5 fixed: contrast(2) gives 2 · 127.5 - 127.5 = 127.5.
                val offset = (1f - a0) * 127.5f
                matrix.set(floatArrayOf(
                    a0, 0f, 0f, 0f, offset,
                    0f, a0, 0f, 0f, offset,
                    0f, 0f, a0, 0f, offset,
                    0f, 0f, 0f, 1f, 0f))
            }
            "sepia" -> {
                // inv is 1 at amount 0, which gives identity; amount 1 gives the full sepia
                // matrix.
                val inv = 1f - a0.coerceIn(0f, 1f)
                matrix.set(floatArrayOf(
                    0.607f * inv + 0.393f, 0.769f - 0.769f * inv, 0.189f - 0.189f * inv, 0f, 0f,
                    0.349f - 0.349f * inv, 0.314f * inv + 0.686f, 0.168f - 0.168f * inv, 0f, 0f,
                    0.272f - 0.272f * inv, 0.534f - 0.534f * inv, inv * 0.869f + 0.131f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f))
            }
            "hue-rotate" -> {
                // At 0 degrees cos is 1 and sin 0, every diagonal term is 1 and every other term
                // 0, so the matrix is identity.
                val rad = Math.toRadians(a0.toDouble())
                val cos = Math.cos(rad).toFloat()
                val sin = Math.sin(rad).toFloat()
                val g = 0.715f - 0.715f * cos
                val gs = 0.715f * sin
                val bl = 0.072f - 0.072f * cos
                val r = 0.213f - 0.213f * cos
                matrix.set(floatArrayOf(
                    0.787f * cos + 0.213f - 0.213f * sin, g - gs, bl + 0.928f * sin, 0f, 0f,
                    r + 0.143f * sin, 0.285f * cos + 0.715f + 0.14f * sin, bl - 0.283f * sin, 0f, 0f,
                    r - 0.787f * sin, g + gs, cos * 0.928f + 0.072f + sin * 0.072f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f))
            }
            "brightness" -> matrix.setScale(a0, a0, a0, 1f)
        }
        return matrix
    }

    /** Maps a CSS `mix-blend-mode` keyword to a [BlendMode]; null for `normal`, unknown values or below API 29. */
    private fun blendOf(v: String?): BlendMode? {
        // Blend modes need API 29.
        if (v == null || v == "normal" || Build.VERSION.SDK_INT < 29) return null
        return when (v) {
            "luminosity" -> BlendMode.LUMINOSITY
            "hard-light" -> BlendMode.HARD_LIGHT
            "darken" -> BlendMode.DARKEN
            "soft-light" -> BlendMode.SOFT_LIGHT
            "plus-lighter" -> BlendMode.PLUS
            "overlay" -> BlendMode.OVERLAY
            "screen" -> BlendMode.SCREEN
            "saturation" -> BlendMode.SATURATION
            "color-dodge" -> BlendMode.COLOR_DODGE
            "hue" -> BlendMode.HUE
            "color" -> BlendMode.COLOR
            "lighten" -> BlendMode.LIGHTEN
            "multiply" -> BlendMode.MULTIPLY
            "color-burn" -> BlendMode.COLOR_BURN
            "exclusion" -> BlendMode.EXCLUSION
            "difference" -> BlendMode.DIFFERENCE
            else -> null
        }
    }

    /** Applies `mask-image`: keeps only the parts of the box covered by the mask's alpha (DST_IN). */
    private fun paintMask(c: Canvas, b: Box) {
        val s = b.s
        val mask = s.mask ?: return
        // The mask value is parsed like a background list.
        val layers = Css.background(mask)
        val area = RectF(b.x, b.y, b.x + b.w, b.y + b.h)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // DST_IN keeps the existing pixels only where the mask is opaque.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        // The first layer that carries an image is the mask.
        val image = layers.firstOrNull { it.image != null }?.image ?: return
        val maskSize = s.maskSize
        if (image is Css.Url) {
            val bitmap: Bitmap
            val intrinsicW: Float
            val intrinsicH: Float
            // An SVG mask rasterizes at deviceScale and reports its intrinsic size; a raster mask
            // uses its pixel size.
            val svgText = images.svgOf(image.url)
            if (svgText != null) {
                val tile = svg.tileOf(image.url, svgText, deviceScale) ?: return
                bitmap = tile.first
                intrinsicW = tile.second
                intrinsicH = tile.third
            } else {
                bitmap = images.get(image.url) ?: return
                intrinsicW = bitmap.width.toFloat()
                intrinsicH = bitmap.height.toFloat()
            }
            // Without a usable mask-size the tile is the intrinsic size at the area's corner.
            val tile = tileRect(maskSize, area, b, intrinsicW, intrinsicH)
                ?: RectF(area.left, area.top, area.left + intrinsicW, area.top + intrinsicH)
            // Default position is 0% 0%.
            val (posX, posY) = Css.position(s.maskPosition?.let { Css.tokens(it) } ?: listOf("0%", "0%"))
            // A zero percentage resolves the length directly; otherwise the percentage aligns the
            // tile within the area, so 50% of a 200 wide area with a 50 wide tile offsets by 75
            // plus any pixel part.
            val offX = if (posX.pct == 0f) {
                posX.resolve(area.width(), s.fontSize)
            } else {
                (area.width() - tile.width()) * posX.pct / 100f + posX.px
            }
            val offY = if (posY.pct == 0f) {
                posY.resolve(area.height(), s.fontSize)
            } else {
                (area.height() - tile.height()) * posY.pct / 100f + posY.px
            }
            tile.offset(offX, offY)
            val noRepeat = (s.maskRepeat ?: "repeat").startsWith("no-repeat")
            onPictureMask?.invoke(b, bitmap, tile, noRepeat)
            // DECAL leaves the area outside a no-repeat tile transparent, which DST_IN turns into
            // cleared pixels.
            val mode = if (noRepeat) Shader.TileMode.DECAL else Shader.TileMode.REPEAT
            val shader = BitmapShader(bitmap, mode, mode)
            val matrix = Matrix()
            matrix.setScale(tile.width() / bitmap.width, tile.height() / bitmap.height)
            matrix.postTranslate(tile.left, tile.top)
            shader.setLocalMatrix(matrix)
            paint.isFilterBitmap = true
            paint.shader = shader
            c.drawRect(area, paint)
            return
        }
        // Gradient masks use the whole area when unsized.
        val tile = tileRect(maskSize, area, b) ?: area
        val shader = Shaders.shader(image, tile, s.fontSize) ?: return
        // An unsized gradient mask defaults to no-repeat, a sized one to repeat.
        val repeat = s.maskRepeat ?: if (maskSize == null) "no-repeat" else "repeat"
        if (!repeat.startsWith("no-repeat") && maskSize != null) {
            // A repeating sized gradient is tiled through a cached cell, or drawn as one shader
            // when no cell is made.
            paint.shader = tileShader(image, s.fontSize, shader, tile) ?: shader
            c.drawRect(area, paint)
            return
        }
        paint.shader = shader
        c.drawRect(area, paint)
        if (!tile.contains(area)) {
            // Outside a single non-repeating tile the mask is empty: clear it.
            val clear = Paint()
            clear.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
            c.save()
            c.clipOutRect(tile)
            c.drawRect(area, clear)
            c.restore()
        }
    }

    /**
     * Paints the background colour and image layers, clipped to [outer] (rounded by [rr] when given).
     * Image layers are painted last-to-first over the padding box.
     */
    private fun paintBackground(c: Canvas, b: Box, outer: RectF, rr: FloatArray?, alphaMul: Float) {
        val s = b.s
        // Nothing is drawn without a colour or an image layer.
        val hasImage = s.bg.any { it.image != null }
        if (s.bgColor == null && !hasImage) return
        val save = c.save()
        // Everything below is clipped to the border box, rounded when radii exist.
        if (rr != null) {
            c.clipPath(rrectPath(outer, rr))
        } else {
            c.clipRect(outer)
        }
        s.bgColor?.let { color ->
            if (Css.alphaOf(color) > 0) {
                fill.reset()
                fill.isAntiAlias = true
                fill.color = color
                // Colour alpha is scaled by alphaMul and truncated: alpha 255 at 0.5 gives 127.
                fill.alpha = (Css.alphaOf(color) * alphaMul).toInt()
                c.drawRect(outer, fill)
            }
        }
        val sizes = s.bgSize?.let { Css.splitTop(it) }
        val positions = s.bgPosition?.let { Css.splitTop(it) }
        val repeats = s.bgRepeat?.let { Css.splitTop(it) }
        // Image layers are painted last-declared first, so the first declared ends on top; each
        // keeps its original index.
        val layers = s.bg.withIndex().filter { it.value.image != null }.reversed()
        // Images are positioned in the padding box, while the clip and the repeat fill use the
        // border box.
        val paddingBox = RectF(b.paddingBoxX(), b.paddingBoxY(),
            b.paddingBoxX() + b.paddingBoxW(), b.paddingBoxY() + b.paddingBoxH())
        for ((i, layer) in layers) {
            // Per-layer values win; otherwise the comma lists cycle by index: with three layers
            // and two sizes, layer 2 uses sizes[0]. Repeat defaults to "repeat".
            val size = layer.size ?: sizes?.get(i % sizes.size)
            val position = layer.position ?: positions?.get(i % positions.size)
            val repeat = layer.repeat ?: repeats?.get(i % repeats.size) ?: "repeat"
            paintImageLayer(c, b, layer.image!!, paddingBox, outer, size, position, repeat, alphaMul)
        }
        c.restoreToCount(save)
    }


    /** The tile rect for one layer: the background-size spec resolved
     *  against the area and the intrinsic image size. Returns null when
     *  the layer is unsized and has no intrinsic size; `contain`/`cover`
     *  without an intrinsic size fall back to the whole area. */
    private fun tileRect(size: String?, area: RectF, b: Box, iw: Float? = null, ih: Float? = null): RectF? {
        // Unsized layers take the intrinsic size at the area's corner, or null when there is none.
        if (size == null || size == "auto" || size == "auto auto")
            return if (iw != null && ih != null) RectF(area.left, area.top, area.left + iw, area.top + ih)
                else null
        val t = Css.tokens(size)
        // cover scales to fill, contain to fit: a 300×200 area with a 100×100 image gives 300×300
        // for cover and 200×200 for contain.
        if (t[0] == "cover" || t[0] == "contain") {
            // Without an intrinsic size both keywords fill the area.
            if (iw == null || ih == null) return RectF(area)
            val k = if (t[0] == "cover") maxOf(area.width() / iw, area.height() / ih)
                else minOf(area.width() / iw, area.height() / ih)
            return RectF(area.left, area.top, area.left + iw * k, area.top + ih * k)
        }
        // Lengths resolve against the area's sides; "auto" and unparsable values give null.
        val cw = if (t[0] != "auto") Css.parseLen(t[0])?.resolve(area.width(), b.s.fontSize) else null
        val ch = if (t.size >= 2 && t[1] != "auto") Css.parseLen(t[1])?.resolve(area.height(), b.s.fontSize) else null
        // A missing side follows the intrinsic ratio, else the area: "auto 50px" on a 200×100
        // image gives 100×50, and with no image a missing width is the area's width.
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
            // SVGs rasterize at deviceScale with their intrinsic size; gradients have none.
            val v = images.svgOf(img.url)
            if (v != null) {
                val t = svg.tileOf(img.url, v, deviceScale) ?: return
                bm = t.first; iw = t.second; ih = t.third
            } else {
                bm = images.get(img.url) ?: return
                iw = bm.width.toFloat()
                ih = bm.height.toFloat()
            }
        } else { bm = null; iw = null; ih = null }
        // Without a rect from tileRect the tile is the whole area.
        var tile = tileRect(size, area, b, iw, ih) ?: RectF(area)
        val (ph, pv) = Css.position(if (position == null) listOf("0%", "0%") else Css.tokens(position))
        // Same placement as masks: a zero percentage uses the length directly, otherwise the
        // percentage aligns the tile inside the area plus any pixel part.
        val ox = if (ph.pct == 0f) ph.resolve(area.width(), b.s.fontSize)
            else (area.width() - tile.width()) * ph.pct / 100f + ph.px
        val oy = if (pv.pct == 0f) pv.resolve(area.height(), b.s.fontSize)
            else (area.height() - tile.height()) * pv.pct / 100f + pv.px
        tile.offset(ox, oy)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // Layer alpha is truncated, so 0.5 gives 127.
        paint.alpha = (alpha * 255f).toInt()
        val noX = repeat.startsWith("no-repeat")
        if (bm != null) {
            // DECAL leaves nothing outside a no-repeat tile; REPEAT tiles across the whole origin
            // rect.
            val mode = if (noX) Shader.TileMode.DECAL else Shader.TileMode.REPEAT
            paint.shader = BitmapShader(bm, mode, mode).also {
                it.setLocalMatrix(Matrix().apply {
                    setScale(tile.width() / bm.width, tile.height() / bm.height)
                    postTranslate(tile.left, tile.top)
                })
            }
            // No-repeat draws only the tile's rect; repeat fills the origin rect.
            c.drawRect(if (noX) tile else origin, paint)
        } else {
            // Gradient layer: a shader sized to this layer's tile.
            val sh = Shaders.shader(img, tile, b.s.fontSize) ?: return
            // A repeating gradient whose tile falls short of the origin rect by more than half a
            // unit, or starts inside it, is tiled through a cell.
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
        // Cells render at twice the device scale, at least 1, with each side between 1 and 2048
        // pixels: deviceScale 2.75 on a 100 wide tile gives 550 pixels.
        val scale = maxOf(1f, deviceScale * 2f)
        val iw = ceil(tile.width() * scale).toInt().coerceIn(1, 2048)
        val ih = ceil(tile.height() * scale).toInt().coerceIn(1, 2048)
        // Key on the cell size plus the exact float tile size and font size.
        val key = (iw.toLong() shl 40) xor (ih.toLong() shl 20) xor
            // The key combines the cell size with the exact float bits of the tile size and the
            // font size.
            tile.width().toBits().toLong() xor
            (tile.height().toBits().toLong() shl 7) xor
            fontSize.toBits().toLong()
        // A cached cell is reused; otherwise one is rendered outside the lock and then stored.
        val cell = synchronized(cellTiles) { cellTiles[img]?.get(key) } ?: Bitmap.createBitmap(iw, ih, Bitmap.Config.ARGB_8888).also {
            val cv = Canvas(it)
            // Draw at the device-sized bitmap while keeping world coordinates.
            cv.scale(iw / tile.width(), ih / tile.height())
            cv.translate(-tile.left, -tile.top)
            val pp = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = sh }
            cv.drawRect(tile, pp)
            synchronized(cellTiles) {
                val map = cellTiles.getOrPut(img) { HashMap() }
                // An image's map is emptied once it holds more than eight cells, before the new
                // one is added.
                if (map.size > 8) map.clear()
                map[key] = it
            }
        }
        return BitmapShader(cell, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT).also {
            it.setLocalMatrix(Matrix().apply {
                // The shader maps the cell back onto the tile rect and repeats it.
                setScale(tile.width() / iw, tile.height() / ih)
                postTranslate(tile.left, tile.top)
            })
        }
    }

    /** Per-corner arc radii clamped so adjacent corners never exceed the
     *  box edge (CSS radius overlap rule). */
    fun borderRadii(b: Box): FloatArray? {
        val s = b.s
        // Null when the style has no radius.
        if (!s.hasRadius) return null
        val r = FloatArray(8)
        for (i in 0..3) {
            // Layout is (x, y) per corner: top-left, top-right, bottom-right, bottom-left.
            // Horizontal radii resolve against width, vertical against height; negatives become 0.
            r[i * 2] = s.radiusX[i].resolve(b.w, s.fontSize).coerceAtLeast(0f)
            r[i * 2 + 1] = s.radiusY[i].resolve(b.h, s.fontSize).coerceAtLeast(0f)
        }
        var f = 1f
        // One factor scales all radii when any side's pair overflows: on a 100 wide box with top
        // radii 80 and 60 the factor is 100/140 ≈ 0.714.
        fun lim(sum: Float, d: Float) { if (sum > d && sum > 0f) f = minOf(f, d / sum) }
        lim(r[0] + r[2], b.w); lim(r[4] + r[6], b.w)
        lim(r[1] + r[7], b.h); lim(r[3] + r[5], b.h)
        if (f < 1f) for (i in r.indices) r[i] *= f
        // Null when every radius is 0 or less.
        return if (r.any { !(it <= 0f) }) r else null
    }

    /** The 8-value radius array contracted by the border widths (the
     *  inner/padding edge of a rounded box). */
    private fun innerRadii(r: FloatArray, b: Box): FloatArray {
        val bw = b.b
        // Each radius shrinks by the adjacent border; b holds top, right, bottom, left. A top-left
        // radius of 10 with left border 4 and top border 2 becomes (6, 8).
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
        // A missing side colour falls back to the text colour.
        val colors = IntArray(4) { s.borderColor[it] ?: s.color }
        val inner = RectF(outer.left + bw[3], outer.top + bw[0],
            outer.right - bw[1], outer.bottom - bw[2])
        val rri = if (rr != null) innerRadii(rr, b) else null
        // Uniform needs equal widths, colours and styles on all four sides.
        val uniform = bw.all { it == bw[0] } && colors.all { it == colors[0] } &&
            s.borderStyle.all { it == s.borderStyle[0] }
        val style = s.borderStyle[0]
        if (uniform && (style == "dashed" || style == "dotted")) {
            val w = bw[0]
            // The centre line of the border, half a width inside the outer edge.
            val rc = RectF(outer.left + w / 2f, outer.top + w / 2f,
                outer.right - w / 2f, outer.bottom - w / 2f)
            // The stroke runs half a width inside the edge, so its outer side lines up with the
            // border edge.
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                this.style = Paint.Style.STROKE
                strokeWidth = w
                color = colors[0]
                this.alpha = (Css.alphaOf(colors[0]) * alpha).toInt()
                if (style == "dashed")
                    // Dashes and gaps of three widths each; dotted draws near-zero dashes with
                    // round caps, giving dots one width across spaced two widths apart.
                    pathEffect = DashPathEffect(floatArrayOf(w * 3f, w * 3f), 0f)
                else {
                    pathEffect = DashPathEffect(floatArrayOf(0.01f, w * 2f), 0f)
                    strokeCap = Paint.Cap.ROUND
                }
            }
            // Convert outer border radii into centre-line radii.
            val crr = rr?.let { FloatArray(8) { i -> maxOf(0f, it[i] - w / 2f) } }
            // Radii shrink by half a width to follow the centre line.
            c.drawPath(rrectPath(rc, crr), p)
            return
        }
        // Even-odd fill of the outer and inner contour leaves the border band.
        val band = Path().apply {
            // Even-odd fill of outer and inner contours leaves only the ring between them.
            fillType = Path.FillType.EVEN_ODD
            addPath(rrectPath(outer, rr)); addPath(rrectPath(inner, rri))
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Uniform borders in any style other than dashed or dotted are one fill of the band.
        if (uniform) {
            paint.color = colors[0]
            paint.alpha = (Css.alphaOf(colors[0]) * alpha).toInt()
            c.drawPath(band, paint); return
        }
        val save = c.save()
        c.clipPath(band)
        val cx = outer.centerX(); val cy = outer.centerY()
        // Each side is a trapezoid from its outer edge to the inner corners, so neighbouring sides
        // meet on the diagonal; the band clip keeps rounded corners.
        val quads = listOf(
            floatArrayOf(outer.left, outer.top, outer.right, outer.top, inner.right, inner.top, inner.left, inner.top),
            floatArrayOf(outer.right, outer.top, outer.right, outer.bottom, inner.right, inner.bottom, inner.right, inner.top),
            floatArrayOf(outer.right, outer.bottom, outer.left, outer.bottom, inner.left, inner.bottom, inner.right, inner.bottom),
            floatArrayOf(outer.left, outer.bottom, outer.left, outer.top, inner.left, inner.top, inner.left, inner.bottom),
        )
        for (i in 0..3) {
            // Zero-width and "none" sides are skipped; every other style draws as a solid fill.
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

    /** Draws the box's outer or inset box-shadows (matching [inset]), last-declared first. */
    private fun paintShadows(c: Canvas, b: Box, outer: RectF, rr: FloatArray?, inset: Boolean, alphaMul: Float) {
        if (benchNoShadows) return
        val boxShadow = b.s.boxShadow ?: return
        // Only shadows of the requested kind; paintInner calls this once for outer and once for
        // inset shadows.
        val shadows = Css.shadows(boxShadow).filter { it.inset == inset }
        if (shadows.isEmpty()) return
        val fs = b.s.fontSize
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Last-declared first, so the first declared ends on top.
        for (sh in shadows.asReversed()) {
            val color = sh.color ?: b.s.color
            // Fully transparent colours are skipped.
            if (Css.alphaOf(color) == 0) continue
            val dx = sh.x.resolve(0f, fs)
            val dy = sh.y.resolve(0f, fs)
            val blur = sh.blur.resolve(0f, fs).coerceAtLeast(0f)
            val spread = sh.spread.resolve(0f, fs)
            p.color = color
            p.alpha = (Css.alphaOf(color) * alphaMul).toInt()
            val mr = maskRadius(blur)
            if (softBox) {
                // A cached bitmap is keyed by size, radii, offset, spread, sigma and kind; the
                // position is applied when drawing.
                val sigma = if (mr > 0f) blur / 2f else 0f
                val rect = if (inset) RectF(
                    b.paddingBoxX(), b.paddingBoxY(),
                    b.paddingBoxX() + b.paddingBoxW(), b.paddingBoxY() + b.paddingBoxH()
                ) else outer
                val radii = if (inset) rr?.let { innerRadii(it, b) } else rr
                val key = SoftBox.keyOf(rect.width(), rect.height(), radii, dx, dy, spread, sigma, inset)
                if (softWarm) {
                    // warm-up only: build the cached picture, draw nothing
                    runCatching {
                        // Failures in warm-up are swallowed.
                        SoftBox.make(key, rect.width(), rect.height(), radii, dx, dy, spread, sigma, inset)
                    }
                    continue
                }
                val pic = SoftBox.peek(key)
                if (pic != null) {
                    filterCounts.incrementAndGet(12)
                    val picPaint = Paint(Paint.FILTER_BITMAP_FLAG).also {
                        it.color = color
                        it.alpha = (Css.alphaOf(color) * alphaMul).toInt()
                    }
                    // A hit is drawn at the rect's corner with the shadow colour and alpha.
                    SoftBox.draw(c, pic, rect.left, rect.top, rect.width(), rect.height(), picPaint)
                    continue
                }
                filterCounts.incrementAndGet(13)
            }
            // Slot 5 counts blurred shadows, slot 6 every shadow drawn this way.
            if (mr > 0f) rtCounts[5]++
            rtCounts[6]++
            p.maskFilter = if (mr > 0f) BlurMaskFilter(mr, BlurMaskFilter.Blur.NORMAL) else null
            val sc = c.save()
            if (!inset) {
                // outer shadow: never paint under the box itself
                c.clipOutPath(rrectPath(outer, rr))
                // The shadow shape is the border box grown by spread and moved by the offset.
                val sr = RectF(outer)
                sr.inset(-spread, -spread)
                sr.offset(dx, dy)
                // Rounded corners grow by spread and square ones stay square: radius 8 with spread
                // 4 gives 12.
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
                // Inset shadows stay inside the padding box.
                c.clipPath(rrectPath(pad, padRadii))
                // The hole is the padding box shrunk by spread and shifted; the frame around it
                // casts the shadow inward.
                val hole = RectF(pad)
                hole.inset(spread, spread)
                hole.offset(dx, dy)
                // inset shadow: a large frame with the shifted, shrunk padding box cut out of it
                val frame = RectF(pad)
                val b2 = blur * 2f
                // The frame must outreach the blur: dx 3, dy 4, blur 5, spread 2 gives 3 + 4 + 10
                // + 2 + 10 = 29 on each side.
                frame.inset(
                    -(abs(dx) + b2 + abs(dy) + abs(spread) + 10f),
                    -(b2 + abs(dx) + abs(dy) + abs(spread) + 10f)
                )
                val path = Path()
                path.fillType = Path.FillType.EVEN_ODD
                path.addRect(frame, Path.Direction.CW)
                // When spread leaves no hole the whole padding box is shadowed.
                if (hole.width() > 0f && hole.height() > 0f) {
                    // Hole radii shrink by spread.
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
                // cover: a 200×100 box with a 100×100 image scales by 2 to 200×200, centred and
                // cropped by the clip.
                val s = maxOf(dst.width() / bw, dst.height() / bh)
                val dw = bw * s; val dh = bh * s
                RectF(
                    dst.centerX() - dw / 2f, dst.centerY() - dh / 2f,
                    dst.centerX() + dw / 2f, dst.centerY() + dh / 2f
                )
            }
            "contain" -> {
                // contain: the same case scales by 1 to 100×100, centred with empty bands at the
                // sides.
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
        val crf = borderRadii(b)
        // A rounded box clips to its rounded border box, otherwise to the content box.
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
        // Only the function forms below are understood; anything else returns null and means no
        // clip.
        val (n, args) = Css.fn(v.trim()) ?: return null
        val fs = b.s.fontSize
        val p = Path()
        when (n) {
            "inset" -> {
                // "round" splits the offsets from the radii.
                val segs = args.split(" round ")
                val o = Css.box4(segs[0].trim())
                // Top and bottom resolve against height, right and left against width; missing
                // values are 0.
                val t = Css.parseLen(o[0])?.resolve(b.h, fs) ?: 0f
                val r = Css.parseLen(o[1])?.resolve(b.w, fs) ?: 0f
                val bo = Css.parseLen(o[2])?.resolve(b.h, fs) ?: 0f
                val lf = Css.parseLen(o[3])?.resolve(b.w, fs) ?: 0f
                val rz = RectF(b.x + lf, b.y + t, b.x + b.w - r, b.y + b.h - bo)
                // Offsets that cross leave a zero-size rect, so the clip hides everything.
                if (rz.width() <= 0f || rz.height() <= 0f) {
                    p.addRect(RectF(b.x, b.y, b.x, b.y), Path.Direction.CW); return p
                }
                if (segs.size > 1) {
                    // Radii resolve against the shorter side of the inset rect, one value per
                    // corner for both axes.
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
                // Path data is in box coordinates, so it is offset by the box's origin; unparsable
                // data leaves an empty path.
                SvgPath.parse(d)?.let { p.addPath(it, b.x, b.y) }
            }
            "polygon" -> {
                // a fill-rule ("nonzero"/"evenodd") is NOT a coordinate pair — skip it
                val toks = Css.splitTop(args).filter { it != "nonzero" && it != "evenodd" }
                for ((i, pt) in toks.withIndex()) {
                    val xy = Css.tokens(pt)
                    if (xy.size < 2) continue
                    // Each point resolves x against width and y against height, relative to the
                    // box's corner; unparsable values give 0.
                    val x = b.x + (Css.parseLen(xy[0])?.resolve(b.w, fs) ?: 0f)
                    val y = b.y + (Css.parseLen(xy[1])?.resolve(b.h, fs) ?: 0f)
                    if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
                }
                p.close()
            }
            "circle", "ellipse" -> {
                // "at" splits the size from the position, which defaults to the centre.
                val parts = args.split(" at ")
                val sz = Css.tokens(parts[0].trim())
                val pos = if (parts.size > 1) Css.tokens(parts[1].trim()) else listOf("center")
                val posPair = Css.position(pos)
                val cx = b.x + posPair.first.resolve(b.w, fs)
                val cy = b.y + posPair.second.resolve(b.h, fs)
                if (n == "circle") {
                    // Percent radii resolve against sqrt((w² + h²) / 2): a 300×400 box gives about
                    // 353.6, so 50% is about 176.8.
                    val diag = kotlin.math.sqrt((b.w * b.w + b.h * b.h) / 2f)
                    var rad = when (val s0 = sz.firstOrNull()) {
                        // No radius, or an unparsable one, means the distance to the closest side.
                        null -> minOf(cx - b.x, b.x + b.w - cx, cy - b.y, b.y + b.h - cy)
                        "closest-side" -> minOf(cx - b.x, b.x + b.w - cx, cy - b.y, b.y + b.h - cy)
                        "farthest-side" -> maxOf(cx - b.x, b.x + b.w - cx, cy - b.y, b.y + b.h - cy)
                        else -> Css.parseLen(s0)?.resolve(diag, fs)
                            ?: minOf(cx - b.x, b.x + b.w - cx, cy - b.y, b.y + b.h - cy)
                    }
                    p.addCircle(cx, cy, maxOf(0f, rad), Path.Direction.CW)
                } else {
                    // Ellipse radii default to half the width and height.
                    val rxv = sz.getOrNull(0)?.let { Css.parseLen(it) }?.resolve(b.w, fs) ?: (b.w / 2f)
                    val ryv = sz.getOrNull(1)?.let { Css.parseLen(it) }?.resolve(b.h, fs) ?: (b.h / 2f)
                    p.addOval(RectF(cx - rxv, cy - ryv, cx + rxv, cy + ryv), Path.Direction.CW)
                }
            }
            else -> return null
        }
        return p
    }

    // Inline content of a block: inline rects and text in block coordinates, then the atomic inlines.
    private fun paintLinesOf(c: Canvas, blk: Box, chain: FloatArray?, alphaMul: Float) {
        val lines = blk.lines ?: return
        val save = c.save()
        c.translate(blk.x, blk.y)
        paintInlineRects(c, blk, blk, alphaMul)
        val l = if (profOn) Debug.threadCpuTimeNanos() else 0L
        // Text inside a lifted inline is left to paintLifted.
        for (ln in lines) for (f in ln.frags) if (f is TextFrag) if (liftedOf(f.box, blk) == null) paintText(c, f, blk, alphaMul)
        if (profOn) prof[3] += Debug.threadCpuTimeNanos() - l
        c.restoreToCount(save)
        // Atoms are painted in canvas coordinates after the translation is undone.
        for (ln in lines) for (f in ln.frags) if (f is AtomFrag) {
            val child = f.box
            // atoms that are positioned, form a stacking context or sit in a lifted subtree are skipped here
            if (!child.s.positioned && !createsContext(child.s) && liftedOf(child.parent ?: child, blk) == null) paintBox(c, child, chain)
        }
    }

    // Inline backgrounds and borders: each line fragment of an inline box paints its own rect;
    // recurses through inline wrappers.
    private fun paintInlineRects(c: Canvas, k: Box, blk: Box, alphaMul: Float) {
        // Only non-replaced inline element kids that are neither on a line nor lifted; lifted ones
        // paint their rects through paintLifted.
        for (ch in k.kids) if (!ch.isText && !ch.inLine && !lifted(ch) && ch.s.display == "inline" && !ch.isReplaced) paintInlineRectsOf(c, ch, blk, alphaMul)
    }

    private fun paintInlineRectsOf(c: Canvas, x: Box, blk: Box, alphaMul: Float) {
        val rs = x.inlineRects
        // Rects are painted only when blk owns the fragments and the box is visible; nested
        // inlines are still walked.
        if (rs != null && x.inlineOwner === blk) if (x.s.visible) {
            // Opacity of inline ancestors multiplies in, since inlines get no layer.
            val ix = alphaMul * inlineOpacity(x, blk)
            for (r in rs) {
                val ir = RectF(r[0], r[1], r[2], r[3])
                // a stand-in box with the fragment's geometry and the inline box's borders and padding
                val pb = Box(x.el, x.s, x.parent).also { it.x = ir.left; it.y = ir.top; it.w = ir.width(); it.h = ir.height() }
                // Border and padding widths are copied so radii and inset shadows follow the
                // inline box.
                for (k in 0..3) { pb.b[k] = x.b[k]; pb.p[k] = x.p[k] }
                val rr = borderRadii(pb)
                paintShadows(c, pb, ir, rr, false, ix)
                if (!x.s.bgClipText) paintBackground(c, pb, ir, rr, ix)
                paintBorder(c, pb, ir, rr, ix)
            }
        }
        // Nested inline boxes follow, after this one's rects.
        paintInlineRects(c, x, blk, alphaMul)
    }

    // Product of the opacities of the inline ancestors below blk.
    private fun inlineOpacity(t: Box, blk: Box): Float {
        // Two nested inlines at 0.5 give 0.25; blk itself is not counted.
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
        // Near-transparent text draws nothing.
        if (alphaMul <= 0.001f) return
        rtCounts[7]++
        val tp = tk.paint(s)
        val x = f.x; val baseline = f.baselineY; val t = f.text
        // These paint fields are set later in this method, so they are cleared for every fragment
        // first.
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
                    // The source's background colour fills the glyphs.
                    tp.color = bgColor; tp.alpha = (Css.alphaOf(bgColor) * alphaMul).toInt(); c.drawText(t, x, baseline, tp)
                    filled = true
                }
                // Image layers follow, last-declared first, with shaders sized to the source's
                // background area.
                for (bg in bs.s.bg.asReversed()) {
                    val img = bg.image ?: continue
                    val sh = Shaders.shader(img, bounds, bs.s.fontSize) ?: continue
                    tp.shader = sh; tp.color = 0xFF000000.toInt(); tp.alpha = (255f * alphaMul).toInt()
                    c.drawText(t, x, baseline, tp)
                    tp.shader = null; filled = true
                }
                // Once anything filled the glyphs, or with a transparent fill colour, the plain
                // fill is skipped.
                if (filled || Css.alphaOf(fg) == 0) return
            }
            if (Css.alphaOf(fg) != 0) { tp.color = fg; tp.alpha = (Css.alphaOf(fg) * alphaMul).toInt(); c.drawText(t, x, baseline, tp) }
        }

        fun drawStroke() {
            // Stroke widths of 0 or less draw nothing; the stroke colour defaults to the text
            // colour.
            if (s.strokeW <= 0f) return
            val col = s.strokeColor ?: s.color
            tp.style = Paint.Style.STROKE; tp.strokeWidth = s.strokeW; tp.strokeJoin = Paint.Join.ROUND
            tp.color = col; tp.alpha = (Css.alphaOf(col) * alphaMul).toInt(); c.drawText(t, x, baseline, tp); tp.style = Paint.Style.FILL
        }

        // Text shadows, last one first.
        for (sh in s.textShadows.asReversed()) {
            if (benchNoShadows) break
            val shC = sh.color ?: s.color
            if (Css.alphaOf(shC) == 0) continue
            val dx = sh.x.resolve(0f, s.fontSize)
            val dy = sh.y.resolve(0f, s.fontSize)
            val blur = sh.blur.resolve(0f, s.fontSize)
            tp.color = shC
            tp.alpha = (Css.alphaOf(shC) * alphaMul).toInt()
            val maskR = maskRadius(blur)
            // Only blurred shadows use the cached bitmap; sharp ones always draw directly.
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
                    // The bitmap is placed at the pen position plus the shadow offset.
                    val ox = dx + x
                    val oy = baseline + dy
                    c.drawBitmap(pic.bmp, null,
                        RectF(pic.left + ox, oy + pic.top, ox + pic.left + pic.lw * pic.k, oy + pic.top + pic.lh * pic.k), bp)
                    continue
                }
                filterCounts.incrementAndGet(11)
            }
            // Sharp shadows clear any mask filter left from an earlier shadow.
            tp.maskFilter = if (maskR > 0f) BlurMaskFilter(maskR, BlurMaskFilter.Blur.NORMAL) else null
            if (maskR > 0f) {
                rtCounts[3]++
                if (turned > 0) rtCounts[4]++
            }
            tp.style = Paint.Style.FILL
            val sx = dx + x
            val sy = baseline + dy
            c.drawText(t, sx, sy, tp)
            // Stroked text casts its stroke's shadow too.
            if (s.strokeW > 0f) {
                tp.style = Paint.Style.STROKE
                tp.strokeWidth = s.strokeW
                c.drawText(t, sx, sy, tp)
                tp.style = Paint.Style.FILL
            }
        }
        // Cleared so the fill and stroke are sharp.
        tp.maskFilter = null

        // strokeFirst puts the stroke under the fill.
        if (s.strokeFirst) { drawStroke(); drawFill() }
        else { drawFill(); drawStroke() }

        // text-decoration line under, over or through the glyphs
        s.decoLine?.let { lineRaw ->
            val m = tk.metrics(s)
            // Default thickness is one fourteenth of the font size, at least 1: 28px text gives 2.
            val dthick = s.decoThickness ?: maxOf(1f, s.fontSize / 14f)
            val dcolor = s.decoColor ?: s.color
            // An underline sits below the baseline by the offset, default 0.11em, plus half the
            // thickness: 16px text with its default 1.14 thickness gives about 2.33.
            val ly = when (lineRaw) {
                "line-through" -> baseline - m.xHeight / 2f
                "overline" -> baseline - m.ascent
                else -> baseline + (s.decoOffset ?: (s.fontSize * 0.11f)) + dthick / 2f
            }
            val dp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = dcolor; alpha = (Css.alphaOf(dcolor) * alphaMul).toInt() }
            // The line spans the fragment's width only.
            c.drawRect(x, ly - dthick / 2f, x + f.w, ly + dthick / 2f, dp)
        }
    }

    /** Area covered by a background-clip:text source's background, in blk's coordinates. */
    private fun clipTextArea(src: Box, blk: Box): RectF {
        val rects = src.inlineRects
        // An inline source uses the union of its fragment rects.
        if (src.s.display == "inline" && rects != null && rects.isNotEmpty()) {
            val out = RectF(rects[0][0], rects[0][1], rects[0][2], rects[0][3])
            for (r in rects) out.union(r[0], r[1], r[2], r[3])
            return out
        }
        // Without rects, an inline source uses the union of its descendants' text fragments from
        // ascent to descent.
        if (src.s.display == "inline") {
            val u = RectF()
            for (ln in (blk.lines ?: emptyList())) for (f in ln.frags) if (f is TextFrag) {
                var p: Box? = f.box.parent
                while (p != null && p !== src && p !== blk) p = p.parent
                if (p === src) {
                    val m = tk.metrics(f.box.s)
                    val ir = RectF(f.x, f.baselineY - m.ascent, f.x + f.w, f.baselineY + m.descent)
                    if (u.isEmpty) u.set(ir) else u.union(ir)
                }
            }
            if (!u.isEmpty) return u
        }
        // Anything else uses the source's own box, moved into blk's coordinates.
        return RectF(src.x - blk.x, src.y - blk.y, src.x - blk.x + src.w, src.y - blk.y + src.h)
    }

    /** Blur radius for a Gaussian sigma; never below 0.01. */
    private fun fxRadius(sigma: Float): Float { if (sigma <= 0.5f) return 0.01f; return (sigma - 0.5f) / 0.57735f }

    /** BlurMaskFilter radius for a CSS blur length (sigma = blur / 2); 0 means no blur. */
    fun maskRadius(blur: Float): Float { val s = blur / 2f; if (s <= 0.5f) return 0f; return (s - 0.5f) / 0.57735f }


    /**
     * A rendered picture: the hardware bitmap together with the reader and image holding its
     * buffer.
     */
    private class FilterPic(val bmp: Bitmap, val reader: ImageReader, val image: Image) {
        /**
         * Pixel area counted against the 8,000,000 budget in cachedPic.
         */
        val area: Long
            get() = bmp.width.toLong() * bmp.height

        /**
         * Releases image and reader, each failure ignored; the bitmap itself is not recycled here.
         */
        fun close() {
            runCatching { image.close() }
            runCatching { reader.close() }
        }
    }
}

/**
 * Paints the laid-out box tree onto a [Canvas].
 */

/**
 * Paints layout boxes to an android.graphics.Canvas.
 */
