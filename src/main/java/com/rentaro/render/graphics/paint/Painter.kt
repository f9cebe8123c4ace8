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

/**
 * Paints laid-out boxes onto a Canvas.
 */
class Painter(private val tk: TextKit, private val images: Images) {
    @Volatile var benchNoShadows = false
    var external: ((Canvas, Box, Float) -> Unit)? = null
    var foreignHost: ((Canvas, GEl, Float, Float) -> Boolean)? = null
    private var noTransformOf: Box? = null
    var onPictureMask: ((Box, Bitmap, RectF, Boolean) -> Unit)? = null
    private var picArea = 0L
    private var picRenderer: HardwareRenderer? = null
    private var profOn = false
    var retainLayers = false
    @Volatile var softBox = false
    @Volatile var softText = false
    @Volatile var softWarm = false
    private var turned = 0
    var deviceScale = 1f
    private val svg = SvgPainter(tk, images, this)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val tmpPath = Path()
    @Volatile var filterPictures = true
    @Volatile var softShadows = true
    @Volatile var svgNoiseDirect = true
    @Volatile var svgPictures = true

    // Outcome counters of svgPic: 0 drawn from a picture, 1 no picture, 2 stroked subtree not eligible,
    // 3 transform not a plain scale+translate, 4 empty or oversized bounds.
    val svgPicCounts = AtomicLongArray(5)
    val filterCounts = AtomicLongArray(14)

    // Access-ordered so the eldest entry is the least recently used picture.
    private val pics = LinkedHashMap<Long, FilterPic>(32, 0.75f, true)
    private val picSeen = HashMap<Long, Int>()
    private val picThread by lazy {
        val thread = HandlerThread("rentaro-filter-pic")
        thread.start()
        thread
    }
    /**
     * Runs one task at a time, in submission order.
     */
    private val picExec by lazy { Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "rentaro-filter-make") } }
    private val picMaking = HashSet<Long>()
    private val MOVES = setOf("transform", "translate", "rotate", "scale", "transformOrigin")
    private val HOIST_PLAIN = setOf("position", "left", "top", "right", "bottom", "inset", "width",
        "height", "display", "filter", "transform", "transformOrigin", "translate", "rotate", "scale",
        "opacity", "zIndex", "willChange", "boxSizing", "pointerEvents", "lineHeight", "fontSize", "fontFamily",
        "fontWeight", "fontStyle", "letterSpacing", "color", "textAlign", "whiteSpace")
    private val OUTSIDE = setOf("left", "top", "right", "bottom", "transform", "translate", "rotate",
        "scale", "opacity", "transformOrigin", "zIndex", "willChange")
    private val INHERITED = setOf("color", "font", "fontFamily", "fontSize", "fontWeight", "fontStyle",
        "fontVariant", "fontStretch", "fontFeatureSettings", "fontVariationSettings", "letterSpacing",
        "wordSpacing", "lineHeight", "textAlign", "textTransform", "textShadow", "textIndent", "whiteSpace",
        "wordBreak", "overflowWrap", "direction", "visibility", "WebkitTextStroke", "WebkitTextStrokeColor",
        "WebkitTextStrokeWidth", "WebkitTextFillColor", "textDecoration", "textDecorationColor", "paintOrder",
        "hyphens", "tabSize", "cursor")
    private val softMisses = AtomicInteger()
    private val rtCounts = LongArray(8)
    private val prof = LongArray(4)
    private val foreignLayout: Layout by lazy { Layout(tk) }
    /**
     * Boxes are compared by identity, not by equals.
     */
    private val deferred: MutableSet<Box> = Collections.newSetFromMap(IdentityHashMap())

    /**
     * Only vector urls are warmed, at the current deviceScale.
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
            svg.tileOf(url, s, scale)?.first?.let { return it }
        }
        return images.get(url)
    }

    // Draws an SVG box from a cached hardware-recorded picture when its accumulated transform is a plain
    // positive scale plus translation; returns false when the caller has to paint it directly.
    private fun svgPic(c: Canvas, b: Box, alphaMul: Float): Boolean {
        if (!svgPictures || softWarm || Build.VERSION.SDK_INT < 31 || !c.isHardwareAccelerated) return false
        val el = b.el ?: return false
        val shapes = svgStrokedShapes(el)
        // Unstroked subtrees return here without touching any counter.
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
        val matrix = Matrix()
        val chain = ArrayList<Box>(8)
        var box: Box? = b
        while (box != null) {
            chain.add(box)
            box = box.parent
        }
        // Root first: preConcat multiplies each child's matrix on the right, so the outermost
        // ancestor's transform ends up leftmost.
        for (i in chain.indices.reversed()) {
            boxMatrix(chain[i])?.let { matrix.preConcat(it) }
        }
        val values = FloatArray(9)
        matrix.getValues(values)
        // Accepts only no skew or rotation, no perspective, and scales of at least 0.05. This also
        // rejects mirrored (negative) scales.
        if (abs(values[1]) > 0.0001f || abs(values[3]) > 0.0001f || values[6] != 0f || values[7] != 0f
            || abs(values[8] - 1f) > 1e-05f || values[0] < 0.05f || values[4] < 0.05f) {
            svgPicCounts.incrementAndGet(3)
            return false
        }
        // The overflow value is read from the style first, then from the attribute.
        val overflowVisible = (el.style["overflow"] as? String) == "visible" || el.attrStr("overflow") == "visible"
        var bounds: RectF? = svg.drawnBounds(b)
        // With hidden overflow, drawing is limited to the content box. If there are no drawn
        // bounds, the whole content box is used. If the bounds miss the box, the clip is emptied
        // and counted as outcome 4.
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
        val left = floor(bounds.left)
        val top = floor(bounds.top)
        // Scales snapped to 1/32 so near-identical transforms share a picture.
        val scaleX = Math.round(values[0] * 32f) / 32f
        val scaleY = Math.round(values[4] * 32f) / 32f
        // Example: bounds 10.3..50.2 at scale 1.5 gives left 10, right 51, so w = ceil(41 * 1.5) =
        // 62.
        val w = ceil((ceil(bounds.right) - left) * scaleX).toInt()
        val h = ceil((ceil(bounds.bottom) - top) * scaleY).toInt()
        // The cap of 2,400,000 pixels is roughly 1549 x 1549.
        if (w <= 0 || h <= 0 || w.toLong() * h > 2400000L) {
            svgPicCounts.incrementAndGet(4)
            return false
        }
        // With no layer key the box is painted directly and no outcome is counted.
        val layer = layerKey(b, null, w, h) ?: return false
        // Snapped scales and the floored origin are mixed into the layer key. The same layer at
        // another scale or offset gets its own picture. Long multiplication wraps on overflow.
        var key = layer xor 0x5f3759df2b1a4c3dL
        val parts = longArrayOf(Math.round(scaleX * 32f).toLong(), Math.round(32f * scaleY).toLong(), left.toLong(), top.toLong())
        for (part in parts) {
            key = (key xor part) * 1099511628211L
        }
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
        if (pic == null) {
            svgPicCounts.incrementAndGet(1)
            return false
        }
        svgPicCounts.incrementAndGet(0)
        val saved = c.save()
        // This undoes the recording's translate(-left, -top) and scale, so the picture lands on
        // the same pixels it was recorded for.
        c.translate(left, top)
        c.scale(1f / scaleX, 1f / scaleY)
        val paint = Paint(Paint.FILTER_BITMAP_FLAG)
        if (alphaMul < 1f) {
            // Example: alphaMul 0.5 gives alpha 128.
            paint.alpha = (255f * alphaMul + 0.5f).toInt().coerceIn(0, 255)
        }
        c.drawBitmap(pic.bmp, 0f, 0f, paint)
        c.restoreToCount(saved)
        return true
    }

    // 0: no stroke anywhere in the subtree; 1: stroked and every element fits a picture; 2: stroked but not all fit.
    private fun svgStrokedShapes(e: GEl): Int {
        var stroked = false
        fun ok(el: GEl, depth: Int): Boolean {
            val stroke = (el.attrs["stroke"] ?: el.style["stroke"])?.toString()
            // The values "none" and "transparent" do not count as strokes.
            if (stroke != null && stroke != "none" && stroke != "transparent") {
                stroked = true
            }
            // Any filter, mask or clipPath on an element rules out the picture. So does a tag
            // outside SVG_PIC_TAGS or a depth past 24.
            var fits = depth <= 24 && el.tag in SVG_PIC_TAGS && el.attrs["filter"] == null
                && el.style["filter"] == null && el.attrs["mask"] == null
                && el.style["mask"] == null && el.attrs["clipPath"] == null
                && el.style["clipPath"] == null
            // Children deeper than 24 levels are never visited, so their strokes go unseen. The
            // loop does not stop at the first misfit, so stroke detection still covers every
            // sibling.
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
         * Entries disappear once their Css.Image is no longer reachable. The map is shared by
         * every Painter.
         */
        val cellTiles = WeakHashMap<Css.Image, HashMap<Long, Bitmap>>()
    }
}
