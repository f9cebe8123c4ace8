package com.rentaro.render.aiedits

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.RectF
import com.rentaro.render.FrameRenderer
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.dom.GNode
import com.rentaro.render.graphics.dom.GText
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.paint.Painter
import com.rentaro.render.graphics.dom.FrameReader
import com.rentaro.render.graphics.layout.Layout
import com.rentaro.render.matte.MaskPack
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import android.util.Log
import com.rentaro.render.gpu.SubjectMask
import com.rentaro.render.graphics.css.Css
import android.graphics.Matrix
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.min
import kotlin.math.sqrt
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ComposeShader
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import com.rentaro.render.graphics.GraphicRenderer
import com.rentaro.render.graphics.GraphicsEngine
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import android.graphics.HardwareRenderer
import android.graphics.RenderNode
import android.media.ImageReader
import com.rentaro.render.graphics.paint.Turbulence
import com.rentaro.render.graphics.text.TextKit
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ceil
import kotlin.math.floor

/**
 * Renders an edits project frame by frame: the engine lays each frame's scene on its lanes
 * (ahead of the playhead when the presentation step is steady), the graphics painter paints it,
 * and a frame with no scene of its own draws the decoded footage. [renderJson] is the engine's
 * render spec; [mask] the person matte; [clipAspect] the footage's aspect.
 */
class EditsRenderer(
    context: Context,
    renderJson: String,
    private val outW: Int,
    private val outH: Int,
    private val mask: MaskPack?,
    clipAspect: Float,
    private val lite: Boolean = false,
    val sourcePath: String? = null,
) : FrameRenderer {

    companion object {
        /** Style keys a footage foreignObject may carry and still be placed as video. */
        private val FOREIGN_KEYS: Set<String> = setOf("overflow")
        /** Attributes a footage foreignObject may carry. */
        private val FO_ATTRS: Set<String> = setOf("x", "y", "width", "height")
        /** `url(#id)`, the id captured. */
        private val URL_REF: Regex = Regex("""url\(\s*['"]?#([^'")\s]+)['"]?\s*\)""")
    
        private const val TAG = "RentaroEdits"

        private const val DEPTH_MAX = 60

        /** The key of a layer that paints the video itself: Long.MIN_VALUE + 2. */
        private const val VIDEO_KEY = -9223372036854775806L
    
        @Volatile var benchCentred = false
        @Volatile var benchFootMask = false
        /**
         * Three frames are planned ahead per lane.
         */
        private val AHEAD = EditsEngine.LANES * 3
        /**
         * SRC with colour 0 writes transparent pixels instead of blending.
         */
        private val PUNCH = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC); color = 0 }
        private val FILTER = Paint(Paint.FILTER_BITMAP_FLAG)
        private val FOOT_MASK = Paint().apply { color = 0xFF000000.toInt(); style = Paint.Style.FILL }
    
        private const val CLEAR = 0
    
    }

    private val gfx = GraphicsEngine.get(context)
    private val painter: Painter = Painter(TextKit(gfx.fonts), gfx.images).also { it.external = ::drawOwn }
    private val perf = Perf("EditsRenderer")
    private val engine = EditsEngine.get(context)
    private val renderId = engine.register(renderJson)
    private val footWindow = FootWindow.of(renderJson, outW, outH)

    private class Foreign(val fo: GEl, val rect: RectF, val color: ColorMatrix, val clip: Boolean = false)

    /**
     * The single foreignObject placement of [svg] when exactly one footage element sits at time [t];
     * [bad] is invoked whenever the shape can't be used as is.
     */
    private fun foreignOf(box: Box, svg: GEl, t: Double, bad: () -> Unit): Foreign? {
        val hits = Ref.IntRef()
        val refused = Ref.BooleanRef()
        foreignOfScan(refused, t, hits, svg, 0)
        if (refused.element) {
            bad()
            return null
        }
        /**
         * No footage element at t means there is nothing to place, and this is not reported
         * through bad.
         */
        if (hits.element == 0) return null
        val foreign = foreignPlace(box, svg)
        if (hits.element == 1 && foreign != null) return foreign
        /**
         * More than one footage element near t, or a shape foreignPlace rejects, is reported
         * through bad; with several hits the placement is still returned.
         */
        bad()
        return foreign
    }

    private fun foreignOfScan(refused: Ref.BooleanRef, t: Double, hits: Ref.IntRef, el: GEl, depth: Int) {
        // The scan stops below depth 40, so deeper footage or hosted elements are neither counted
        // nor refused.
        if (depth > 40) return
        when (el.tag) {
            "rentaro-footage" -> {
                val f = el.attrNum("data-ft")?.toDouble()
                // A footage element without data-ft refuses the whole svg; one counts as a hit
                // within 0.05 of t either way.
                if (f == null) { refused.element = true } else if (kotlin.math.abs(f - t) <= 0.05) hits.element += 1
            }
            // Hosted elements rule out the foreign placement.
            "rentaro-person", "rentaro-clip" -> { refused.element = true }
        }
        for (c in el.children) if (c is GEl) foreignOfScan(refused, t, hits, c, depth + 1)
    }

    /**
     * perf.no receives the negated code, so 156 is recorded as -156.
     */
    private fun noF(at: Int): Foreign? { perf.no(-at); return null }

    /** Children of [el] without whitespace-only text nodes. */
    private fun foreignPlaceKidsOf(el: GEl): List<GNode> =
        el.children.filter { it !is GText || it.text.isNotBlank() }

    private fun foreignPlace(box: Box, svg: GEl): Foreign? {
        // defs siblings are ignored; exactly one other element child must remain.
        val top = foreignPlaceKidsOf(svg).filter { it !is GEl || it.tag != "defs" }
            .singleOrNull() as? GEl ?: return noF(156)
        if (top.tag != "foreignObject") return noF(157)
        // Only allow-listed style keys and attributes are accepted on the foreignObject.
        if (top.style.keys.any { it !in FOREIGN_KEYS }) return noF(157)
        val fx = top.attrNum("x") ?: 0f
        val fy = top.attrNum("y") ?: 0f
        val fw = top.attrNum("width") ?: return noF(159)
        val fh = top.attrNum("height") ?: return noF(159)
        if (fw <= 0f || fh <= 0f) return noF(160)
        if (top.attrs.keys.any { it !in FO_ATTRS }) return noF(160)
        val kid = foreignPlaceKidsOf(top).singleOrNull() as? GEl ?: return noF(161)
        val fp = foreignPlaceKidsOf(kid).singleOrNull() as? GEl ?: return noF(162)
        // The accepted shape is svg > foreignObject > div > rentaro-footage, and the footage
        // element must have no content.
        if (kid.tag != "div" || fp.tag != "rentaro-footage" || foreignPlaceKidsOf(fp).isNotEmpty()) return noF(163)
        if (!foreignPlaceFills(fw, fh, kid) || !foreignPlaceFills(fw, fh, fp)
            || fp.style.containsKey("filter")) return noF(180)
        val fit = fp.style["objectFit"]
        if (fit != null && fit != "fill" && fit != "cover") return noF(181)

        // The div's filter, folded into one color matrix.
        val color = ColorMatrix()
        val filter = kid.style["filter"]?.toString()?.trim()
        if (filter != null && filter != "none") {
            val id = URL_REF.find(filter)?.groupValues?.get(1) ?: return noF(186)
            val fe = findId(svg, id, 0) ?: return noF(187)
            if (fe.tag != "filter" || fe.attrStr("filterUnits") == "userSpaceOnUse") return noF(188)
            // The defaults -0.1 and 1.2 match the SVG filter region default of -10% and 120%, so x
            // + width = 1.1 already covers 0..1.
            val rx = foreignPlaceFrac(fe, "x", -0.1f) ?: return noF(190)
            val ry = foreignPlaceFrac(fe, "y", -0.1f) ?: return noF(190)
            val rw = foreignPlaceFrac(fe, "width", 1.2f) ?: return noF(191)
            val rh = foreignPlaceFrac(fe, "height", 1.2f) ?: return noF(191)
            // The filter region must cover the whole element.
            if (rx > 0.001f || ry > 0.001f || rx + rw < 0.999f || ry + rh < 0.999f) return noF(192)
            val prims = fe.children.filterIsInstance<GEl>()
            if (prims.isEmpty()) return noF(194)
            for ((i, prim) in prims.withIndex()) {
                // Each primitive must read the previous one's result (or the source graphic first).
                val input = prim.attrStr("in")
                // A missing in is accepted; SourceGraphic is accepted only on the first primitive.
                if (input != null && (i != 0 || input != "SourceGraphic")
                    && input != prims.getOrNull(i - 1)?.attrStr("result")) return noF(197)
                val step = when (prim.tag) {
                    "feColorMatrix" -> {
                        val values = prim.attrStr("values")?.split(' ', ',', '\n')
                            ?.mapNotNull { it.trim().toFloatOrNull() } ?: emptyList()
                        when (prim.attrStr("type") ?: "matrix") {
                            "saturate" -> ColorMatrix().apply { setSaturation(values.firstOrNull() ?: 1f) }
                            "matrix" -> if (values.size == 20) {
                                // SVG offsets are in 0..1, ColorMatrix offsets in 0..255.
                                ColorMatrix(FloatArray(20) { if (it % 5 == 4) values[it] * 255f else values[it] })
                            } else {
                                // Any other value count leaves this step as the identity.
                                ColorMatrix()
                            }
                            "hueRotate" -> painter.colorMatrix("hue-rotate", values.firstOrNull() ?: 0f)
                            else -> return noF(205)
                        }
                    }
                    "feComponentTransfer" -> {
                        // The array starts zeroed, so only the diagonal and the offset column are
                        // ever set.
                        val fs = FloatArray(20)
                        for ((ch, name) in listOf("feFuncR", "feFuncG", "feFuncB", "feFuncA").withIndex()) {
                            val func = prim.children.filterIsInstance<GEl>().firstOrNull { it.tag == name }
                            val type = func?.attrStr("type")
                            var slope = 1f
                            var intercept = 0f
                            if (func != null && type != null) {
                                when (type) {
                                    "linear" -> {
                                        slope = func.attrNum("slope") ?: 1f
                                        intercept = func.attrNum("intercept") ?: 0f
                                    }
                                    "identity" -> {}
                                    "table" -> {
                                        val table = func.attrStr("tableValues")?.split(' ', ',')
                                            ?.mapNotNull { it.toFloatOrNull() } ?: emptyList()
                                        when (table.size) {
                                            0 -> {}
                                            1 -> { slope = 0f; intercept = table[0] }
                                            // Two table values interpolate linearly: "0.2 0.8"
                                            // gives slope 0.6 and intercept 0.2, stored below as
                                            // 51 after scaling by 255.
                                            2 -> { slope = table[1] - table[0]; intercept = table[0] }
                                            else -> return noF(218)
                                        }
                                    }
                                    else -> return noF(220)
                                }
                            }
                            // Alpha must stay untouched.
                            if (ch == 3 && (slope != 1f || intercept != 0f)) return noF(222)
                            // ch * 5 + ch is the diagonal; alpha's entry is index 18.
                            fs[ch * 5 + ch] = slope
                            fs[ch * 5 + 4] = intercept * 255f
                        }
                        ColorMatrix(fs)
                    }
                    else -> return noF(227)
                }
                // postConcat puts step after the matrix built so far, so primitives apply in
                // document order.
                color.postConcat(step)
                // A single folded matrix can't clamp between primitives, so inUnitRange is checked
                // after every step except the last.
                if (i < prims.size - 1 && !inUnitRange(color)) return noF(231)
            }
            // The combined matrix must leave alpha as it is.
            val a = color.array
            // Row 15..19 is the alpha row; the offset tolerance of 0.01 is on the 0..255 scale.
            if (abs(a[15]) > 0.0001f || abs(a[16]) > 0.0001f || abs(a[17]) > 0.0001f
                || abs(a[18] - 1f) > 0.0001f || abs(a[19]) > 0.01f) return noF(235)
        }

        val vb = svg.attrStr("viewBox")?.split(' ', ',')?.mapNotNull { it.trim().toFloatOrNull() }
        val sx: Float; val sy: Float; val tx: Float; val ty: Float
        if (vb != null && vb.size == 4 && vb[2] > 0f && vb[3] > 0f) {
            // With content 200 by 100 and viewBox "0 0 100 50", sx = sy = 2.
            sx = box.contentW() / vb[2]
            sy = box.contentH() / vb[3]
            // A non-uniform scale is only accepted with an explicit preserveAspectRatio="none".
            if (abs(sx - sy) > max(sx, sy) * 1e-3f
                && svg.attrStr("preserveAspectRatio")?.startsWith("none") != true) return noF(243)
            tx = -vb[0] * sx
            ty = -vb[1] * sy
        } else { sx = 1f; sy = 1f; tx = 0f; ty = 0f }
        val l = box.contentX() + tx + fx * sx
        val t = box.contentY() + ty + fy * sy
        val r = box.contentX() + tx + (fx + fw) * sx
        val b = box.contentY() + ty + (fy + fh) * sy
        // Half a pixel of overflow on any side is tolerated before clipping is considered.
        val overflows = l < box.contentX() - 0.5f || t < box.contentY() - 0.5f ||
            r > box.contentX() + box.contentW() + 0.5f || b > box.contentY() + box.contentH() + 0.5f
        // Clip only when the rect leaves the content box and the svg doesn't allow visible overflow.
        val clip = overflows && svg.style["overflow"] as? String != "visible" &&
            svg.attrStr("overflow") != "visible"
        return Foreign(
            fo = top,
            rect = RectF(l, t, r, b),
            color = color,
            clip = clip,
        )
    }

    @Volatile var extendedPlaces: Boolean = false
    @Volatile var clipsOn: Boolean = false
    @Volatile var sigOn: Boolean = false

    /** Pre-warms SVG data-URL mask tiles throughout the box tree, skipping text boxes. */
    private fun warmMasks(box: Box, depth: Int) {
        if (depth > DEPTH_MAX) return
        box.s.mask?.let { ms ->
            Css.background(ms).firstOrNull { it.image != null }?.image?.let { img ->
                if (img is Css.Url && img.url.startsWith("data:image/svg"))
                    // A failed warm is only logged; the walk still visits the children.
                    try { softPainter.get()!!.warmPictureTile(img.url) }
                    catch (e: Exception) { Log.w(TAG, "mask ahead: ${e.message}") }
            }
        }
        for (k in box.kids) if (!k.isText) warmMasks(k, depth + 1)
        box.anon?.forEach { warmMasks(it, depth + 1) }
    }

    // ---------------- Internals ----------------

    private fun clipDst(r: RectF, aspect: Float, position: String?): RectF {
        // Cover fit: both sides reach the rect, one overflows. E.g. a 200x100 rect at aspect 1
        // gives 200x200, shifted up by (100-200)*0.5 = 50.
        val h = max(r.width() / aspect, r.height())
        val w = h * aspect
        // Non-numeric words are dropped, so "left 30%" puts 30 on x; missing values centre at 50%.
        val pct = position?.split(' ')?.mapNotNull { it.trim().removeSuffix("%").toFloatOrNull() }
        val px = ((pct?.getOrNull(0) ?: 50f) / 100f)
        val py = ((pct?.getOrNull(1) ?: 50f) / 100f)
        val l = r.left + (r.width() - w) * px
        val t = r.top + (r.height() - h) * py
        return RectF(l, t, l + w, t + h)
    }

    /** True when every quoted "rentaro-…" token in the tree is "rentaro-footage". */
    private fun onlyFootageHosts(tree: String): Boolean {
        var i = tree.indexOf("\"rentaro-", 0)
        while (i >= 0) {
            if (!tree.startsWith("\"rentaro-footage\"", i)) return false
            // Searching from i+1 steps past this match, so the loop always ends.
            i = tree.indexOf("\"rentaro-", i + 1)
        }
        // A tree with no such token also counts as true.
        return true
    }

    @Volatile private var placesMore = false

    // A foreign-object box: the element it draws, its rect, its color matrix and whether it clips to its content.

    // Builds one place per live footage box, or returns null (after recording why) when the fast path can't draw them.
    private fun placesOf(root: Box, t: Double): List<EditsVideo.Place>? {
        val at = Ref.ObjectRef<Box?>()
        val label = Ref.ObjectRef<String>()
        label.element = ""
        val live = ArrayList<Box>(2)
        val bail = Ref.BooleanRef()
        val foreigns = IdentityHashMap<Box, Foreign>(1)
        val clips = IdentityHashMap<Box, Pair<ClipFrames.Info, Double>>(1)
        val skipped = Ref.IntRef()
        placesOfFind(bail, skipped, label, live, clips, t, foreigns, root, 0)
        if (live.size > 2) {
            // The label is used only when failing before any box is being checked.
            label.element = "${live.size} live: " + live.joinToString(" ") { describe(it) }
        }
        val limit = if (placesMore) EditsVideo.maxPlaces else 2
        if (bail.element) return placesOfNo(at, label, -1)
        /**
         * When every footage box was skipped there is nothing to draw, which is an empty list
         * rather than a failure.
         */
        if (live.isEmpty() && skipped.element > 0) return emptyList()
        if (live.isEmpty()) return placesOfNo(at, label, -2)
        if (live.size > limit) return placesOfNo(at, label, -3)

        val w = outW.toFloat(); val h = outH.toFloat()
        val toOut = Matrix(); toOut.setScale(w, h)
        val places = ArrayList<EditsVideo.Place>(live.size)
        val unfiltered = ArrayList<Box>(2)
        val holes: MutableSet<Box> = Collections.newSetFromMap(IdentityHashMap())
        for (b in live) {
            // Ancestors from just below the root down to the box itself.
            val chain = ArrayList<Box>()
            var up: Box? = b
            while (up != null && up !== root) {
                chain.add(0, up)
                up = up.parent
            }
            // The box never reached root, so it is not under this tree.
            if (up !== root) return placesOfNo(at, label, 463)
            val m = Matrix()
            val clipShapes = ArrayList<FloatArray>(2)
            val clipRects = ArrayList<RectF?>(2)
            val foreign = foreigns[b]
            var color = foreign?.let { ColorMatrix(it.color) }
            val cull = RectF(0f, 0f, w, h)
            var blurScale = 1f
            var opacity = 1f
            var filterBox: Box? = null
            var blurPx = 0f
            var maskBox: Box? = null
            var maskMatrix: FloatArray? = null
            var clipMask: EditsVideo.Mask? = null
            var sharedFilter = false
            for ((i, anc) in chain.withIndex()) {
                at.element = anc
                val s = anc.s
                // && binds tighter than ||, so clip-path is rejected only when placesMore is off.
                if (!s.visible || s.preserve3d || s.perspective != null || s.clipPath != null && !placesMore) {
                    return placesOfNo(at, label, 479)
                }
                if (s.opacity < 0.999f && !extendedPlaces) return placesOfNo(at, label, 0)
                if (s.opacity < 0.999f) {
                    // A translucent ancestor shared by two live boxes fails here, because holes
                    // spans the whole live list.
                    if (!holes.add(anc)) return placesOfNo(at, label, 482)
                    opacity *= s.opacity
                }
                if (s.blend != null && s.blend != "normal") return placesOfNo(at, label, 483)
                if (s.display == "inline") return placesOfNo(at, label, 484)
                val own = painter.boxMatrix(anc)
                if (own != null) {
                    if (!own.isAffine) return placesOfNo(at, label, 486)
                    // preConcat builds m from root down, mapping box-local coordinates to output
                    // pixels.
                    m.preConcat(own)
                }
                if (s.mask != null && !extendedPlaces) return placesOfNo(at, label, 0)
                val maskCss = s.mask
                if (maskCss != null) {
                    val image = Css.background(maskCss).firstOrNull { it.image != null }?.image
                    if (maskBox != null || image !is Css.Url) return placesOfNo(at, label, 490)
                    val inv = Matrix()
                    if (!m.invert(inv)) return placesOfNo(at, label, 492)
                    inv.preConcat(toOut)
                    // A translucent box was already added to holes above; adding it again only
                    // fails when another live box claimed it first.
                    if (s.opacity >= 0.999f && !holes.add(anc)) return placesOfNo(at, label, 495)
                    maskMatrix = mat3(inv)
                    maskBox = anc
                }
                if (s.clipPath != null) {
                    if (maskBox != null) return placesOfNo(at, label, 479)
                    val clip = clipMaskOf(anc) ?: return placesOfNo(at, label, 479)
                    val inv = Matrix()
                    if (!m.invert(inv)) return placesOfNo(at, label, 492)
                    inv.preConcat(toOut)
                    maskMatrix = mat3(inv)
                    val toMask = Matrix(inv)
                    toMask.postTranslate(-clip.second.left, -clip.second.top)
                    // toMask maps unit output coordinates into 0..1 across the clip bounds; e.g.
                    // bounds left 10, width 100 put local x 60 at 0.5.
                    toMask.postScale(1f / clip.second.width(), 1f / clip.second.height())
                    clipMask = EditsVideo.Mask(clip.first, mat3(toMask), false)
                    maskBox = anc
                }
                var filters = Css.filters(s.filter)
                if (placesMore) {
                    // Blurs of half a pixel or less are dropped.
                    filters = filters.filter { it !is Css.Blur || !(it.r.resolve(0f, s.fontSize) <= 0.5f) }
                }
                if (filters.isNotEmpty()) {
                    val footageBelow = onlyFootageBelow(anc, chain.subList(i, chain.size))
                    // A lone blur over non-footage content is allowed only with placesMore, no
                    // opacity so far and no mask; its box then becomes a hole.
                    val blurOnly = !footageBelow && placesMore && filters.size == 1 && filters[0] is Css.Blur &&
                        opacity >= 0.999f && s.opacity >= 0.999f && maskBox == null
                    if (filterBox != null || !footageBelow && !blurOnly) return placesOfNo(at, label, 501)
                    if (blurOnly) sharedFilter = true
                    for (filter in filters) {
                        if (filter is Css.Blur) {
                            if (blurPx > 0f) return placesOfNo(at, label, 503)
                            blurPx = filter.r.resolve(0f, s.fontSize)
                            continue
                        }
                        if (filter is Css.ColorFn) {
                            if (color == null) color = ColorMatrix()
                            color.postConcat(painter.colorMatrix(filter.name, filter.amount))
                            continue
                        }
                        return placesOfNo(at, label, 505)
                    }
                    val v = FloatArray(9)
                    m.getValues(v)
                    // This is the square root of the linear part's determinant, an average scale;
                    // e.g. a scale of 2 on both axes gives det 4 and blurScale 2.
                    blurScale = sqrt(abs(v[0] * v[4] - v[1] * v[3]))
                    filterBox = anc
                }
                val next = chain.getOrNull(i + 1)
                // An out-of-flow child escapes this clip unless this box is its containing block.
                if (s.overflowHidden && anc.el != null && next != null && (!next.s.outOfFlow || next.cb === anc)) {
                    val radii = painter.clipRadii(anc)
                    val radius = radii?.get(0) ?: 0f
                    if (radii != null) {
                        for (r in radii) {
                            // Corner radii must all be within 0.5px of the first, because one clip
                            // shape holds a single radius.
                            if (abs(r - radius) > 0.5f) return placesOfNo(at, label, 515)
                        }
                    }
                    val pw = anc.paddingBoxW()
                    val ph = anc.paddingBoxH()
                    val pad = RectF(anc.paddingBoxX(), anc.paddingBoxY(), anc.paddingBoxX() + pw, anc.paddingBoxY() + ph)
                    val rounded = radius.compareTo(0.5f) >= 0
                    // A square clip that covers the whole frame clips nothing.
                    if (rounded || !m.rectStaysRect() || !m.mapRect(pad) || !(pad.left <= 0.5f) ||
                        !(pad.top <= 0.5f) || !(pad.right >= w - 0.5f) || !(pad.bottom >= h - 0.5f)) {
                        // When the test above reached mapRect, pad was already mapped in place, so
                        // it is reset before being mapped exactly once.
                        pad.set(anc.paddingBoxX(), anc.paddingBoxY(), anc.paddingBoxX() + pw, anc.paddingBoxY() + ph)
                        m.mapRect(pad)
                        // intersect leaves cull unchanged when the rects are disjoint, so it is
                        // emptied explicitly.
                        if (!cull.intersect(pad)) cull.setEmpty()
                        // An unrounded axis-aligned clip that needs no shape is carried by the
                        // cull rect alone.
                        if (rounded || !m.rectStaysRect() || !placesOfInside(clipRects, pad)) {
                            val inv = Matrix()
                            if (!m.invert(inv)) return placesOfNo(at, label, 526)
                            inv.preConcat(toOut)
                            val x = anc.paddingBoxX()
                            val hw = pw / 2f
                            val y = anc.paddingBoxY()
                            val hh = ph / 2f
                            inv.postTranslate(-(x + hw), -(y + hh))
                            // Each place holds at most two clip shapes.
                            if (clipShapes.size == 2) return placesOfNo(at, label, 529)
                            // The radius is clamped to half the shorter side; e.g. a 200x100 box
                            // with radius 80 keeps 50.
                            clipShapes.add(mat3(inv) + floatArrayOf(hw, hh, min(radius, min(hw, hh)), 1f))
                            // This is null when the clip is rotated or skewed.
                            clipRects.add(if (m.rectStaysRect()) RectF(pad) else null)
                        }
                    }
                }
            }
            if (foreign != null && foreign.clip) {
                val cw = b.contentW()
                val ch = b.contentH()
                val content = RectF(b.contentX(), b.contentY(), b.contentX() + cw, b.contentY() + ch)
                m.mapRect(content)
                if (!cull.intersect(content)) cull.setEmpty()
                val inv = Matrix()
                if (!m.invert(inv)) return placesOfNo(at, label, 700)
                inv.preConcat(toOut)
                val x = b.contentX()
                val hw = cw / 2f
                val y = b.contentY()
                val hh = ch / 2f
                inv.postTranslate(-(x + hw), -(y + hh))
                if (clipShapes.size == 2) return placesOfNo(at, label, 701)
                clipShapes.add(mat3(inv) + floatArrayOf(hw, hh, 0f, 1f))
            }
            val src = foreign?.rect?.let { RectF(it) }
                ?: RectF(b.contentX(), b.contentY(), b.contentX() + b.contentW(), b.contentY() + b.contentH())
            // A zero-area source leaves no dst to scale into.
            if (src.width() <= 0f || src.height() <= 0f) return placesOfNo(at, label, 548)
            val clip = clips[b]
            val dst = if (clip != null) {
                clipDst(src, clip.first.aspect, b.el?.style?.get("objectPosition") as? String)
            } else {
                footDst(src, w / h, t)
            }
            val shown = RectF(src)
            m.mapRect(shown)
            // A clip whose frame spills past its box gets the box as an extra clip shape.
            if (clip != null && !src.contains(dst) && (!m.rectStaysRect() || !placesOfInside(clipRects, shown))) {
                if (!cull.intersect(RectF(shown))) cull.setEmpty()
                val inv = Matrix()
                if (!m.invert(inv)) return placesOfNo(at, label, 702)
                inv.preConcat(toOut)
                inv.postTranslate(-src.centerX(), -src.centerY())
                if (clipShapes.size == 2) return placesOfNo(at, label, 703)
                clipShapes.add(mat3(inv) + floatArrayOf(src.width() / 2f, src.height() / 2f, 0f, 1f))
            }
            val toDst = Matrix()
            if (!m.invert(toDst)) return placesOfNo(at, label, 551)
            toDst.preConcat(toOut)
            toDst.postTranslate(-dst.left, -dst.top)
            // This maps unit output coordinates into 0..1 across dst; e.g. dst left 100, width 400
            // puts local x 300 at 0.5.
            toDst.postScale(1f / dst.width(), 1f / dst.height())
            val blur: Float
            if (blurPx > 0f) {
                val v = FloatArray(9)
                m.getValues(v)
                // The blur in output pixels is rescaled to a dst stretched across the full frame
                // width; e.g. a 10px blur on a dst shown at half the frame width gives 20.
                val dstScale = sqrt(abs(v[0] * v[4] - v[1] * v[3])) * dst.width() / w
                if (dstScale <= 0f) return placesOfNo(at, label, 561)
                blur = blurPx * blurScale / dstScale
                // Blurs above 120 are refused.
                if (blur > 120f) return placesOfNo(at, label, 563)
            } else {
                blur = 0f
            }
            val onScreen = RectF(dst)
            m.mapRect(onScreen)
            if (!cull.intersect(onScreen)) cull.setEmpty()
            val visible = RectF(cull.left / w, cull.top / h, cull.right / w, cull.bottom / h)
            toDst.mapRect(visible)
            places.add(
                EditsVideo.Place(
                    b,
                    mat3(toDst),
                    clipShapes,
                    blur,
                    color?.array?.copyOf(),
                    floatArrayOf(visible.left, visible.top, visible.right, visible.bottom),
                    maskBox,
                    maskMatrix,
                    foreign?.fo,
                    opacity,
                    clip?.first?.path,
                    if (clip != null) Math.round(clip.second * 1E06) else 0L,
                    clip?.first?.rotation ?: 0,
                    clipMask,
                )
            )
            if (filterBox != null) {
                if (sharedFilter) holes.add(filterBox) else unfiltered.add(filterBox)
            }
        }
        val liveSet: MutableSet<Box> = Collections.newSetFromMap(IdentityHashMap())
        liveSet.addAll(live)
        /**
         * Each translucent, masked or shared-filter box must have nothing but live footage under
         * it.
         */
        for (hole in holes) {
            if (!nothingUnder(hole, root, liveSet)) return placesOfNo(at, label, 704)
        }
        // Two blurred places must blur by about the same amount.
        val blurs = places.map { it.blur }.filter { it > 0f }
        /**
         * Only the first two blurs are compared, and they must be within 15% of the larger; 10 and
         * 12 fail, while 10 and 11 pass.
         */
        if (blurs.size > 1 && abs(blurs[0] - blurs[1]) > max(blurs[0], blurs[1]) * 0.15f) {
            return placesOfNo(at, label, 579)
        }
        /**
         * Clearing the filter of footage-only filter boxes comes last, so every earlier null
         * return leaves the styles untouched.
         */
        for (fb in unfiltered) fb.s.filter = null
        return places
    }

    // Records why no places were built, naming the box being checked when there is one.
    private fun placesOfNo(at: Ref.ObjectRef<Box?>, label: Ref.ObjectRef<String>, code: Int): List<EditsVideo.Place>? {
        val detail = at.element?.let { describe(it) } ?: label.element
        perf.no(code, detail)
        return null
    }

    private val moments: GraphicRenderer by lazy(LazyThreadSafetyMode.NONE) { GraphicRenderer(gfx, false) }
    private val sourceAspect = clipAspect
    private val clips = ClipFrames(sourcePath, Handler(Looper.getMainLooper()), ::post)
    @Volatile private var benchNoPaint = false
    /** Time the frame is being drawn at, in seconds. */
    @Volatile private var drawingAtSec = 0.0
    /** Frames computed ahead of the playhead on the engine's lanes, keyed by presentation time. */
    private val ahead = ConcurrentHashMap<Long, Future<Laid>>()
    /** Round-robin so consecutive frames land on different lanes. */
    private val nextLane = AtomicInteger()
    /** Measured presentation step, µs. 0 while no step is established. */
    @Volatile private var stepUs = 0L
    /** A lone irregular step waiting on confirmation — see [plan]. */
    @Volatile private var oddStepUs = 0L
    /** Last presentation time seen: backward = seek, big forward jump = new clip. */
    @Volatile private var lastAskUs = Long.MIN_VALUE
    /** Frames laid for exact presentation times; read under its own lock. */
    private val planned = LinkedHashMap<Long, Laid>()

    /** Tracks the presentation step and submits frames ahead of the playhead. A first ask or a
     *  jump back of more than a second only resets the step model. */
    private fun plan(timeUs: Long) {
        val last = lastAskUs
        if (last == Long.MIN_VALUE || timeUs < last - 1_000_000L) {
            lastAskUs = timeUs; stepUs = 0; return
        }
        if (timeUs <= last) return  // no forward step
        val step = timeUs - last  // presentation step actually taken
        lastAskUs = timeUs
        // A step near the current model moves it; a single irregular step is held in oddStepUs
        // and only taken when it repeats. With no model yet, any plausible step is taken.
        when {
            // A step under 4 ms or over 250 ms (a pause or a jump) clears the model, so nothing is
            // planned ahead until a plausible step arrives; a pending odd step survives this.
            step !in 4_000L..250_000L -> stepUs = 0
            // With stepUs = 33_333 the accepted range is 19_999 < step < 53_332 (integer
            // division). A pending odd step of 16_667 is confirmed by a step within 3_333 of it.
            stepUs <= 0 ||
                ((step > stepUs * 6 / 10 && step < stepUs * 16 / 10) ||
                    (oddStepUs > 0 && abs(step - oddStepUs) < oddStepUs / 5)) -> stepUs = step
            else -> oddStepUs = step
        }
        // Once the model matches the step taken, any pending odd step is dropped.
        if (stepUs == step) oddStepUs = 0
        val dt = stepUs
        // Release frames behind the playhead.
        val cutoff = timeUs - (maxOf(dt, 33_333L) * 2)
        // cancel(false) does not interrupt a computation already running. Removing while iterating
        // is allowed on a ConcurrentHashMap.
        ahead.forEach { if (it.key < cutoff) { it.value.cancel(false); ahead.remove(it.key) } }
        if (dt <= 0) return
        val l = engine.lanes
        // Build the next AHEAD frames on the lanes, round-robin.
        for (i in 1..AHEAD) {
            // Keys are exact future times, so they only match later asks if presentation keeps
            // this step.
            val at = timeUs + i * dt
            if (find(at) == null) {
                // floorMod keeps the lane index non-negative after the counter wraps past
                // Int.MAX_VALUE.
                val lane = Math.floorMod(nextLane.getAndIncrement(), l.size)
                val ctx = l[lane]
                ahead.putIfAbsent(at, ctx.submit { compute(at, lane, ctx) })
            }
        }
        // Masks for the next step.
        prefetchMask(timeUs + dt)
    }

    override fun draw(canvas: Canvas, timeUs: Long) {
        drawingAtSec = timeUs / 1e6
        plan(timeUs)
        // A frame laid for this exact time is used; otherwise it is laid now, on this thread.
        val laid = synchronized(planned) { planned[timeUs] } ?: laidAt(timeUs)
        val t0 = System.nanoTime()
        // A fast frame with no scene, or painting benched: nothing to draw.
        if ((laid.root == null && laid.fast) || benchNoPaint) return
        if (laid.root == null) {
            val frame = EditsVideo.current.get() ?: return
            // Crop to the foot window only when the decoded frame has the source's aspect.
            val foot = footWindowAt(timeUs)
            // The aspect must be within 1% of the source's; e.g. a 16:9 source allows ±0.0178.
            val crop = foot?.takeIf {
                abs(frame.bitmap.width.toFloat() / frame.bitmap.height - sourceAspect) <=
                    sourceAspect * 0.01f
            }?.let {
                // The foot window holds x, y, width and height as fractions of the frame: [0.25,
                // 0, 0.5, 1] on 1920x1080 gives Rect(480, 0, 1440, 1080).
                Rect(
                    (it[0] * frame.bitmap.width).roundToInt(),
                    (it[1] * frame.bitmap.height).roundToInt(),
                    ((it[0] + it[2]) * frame.bitmap.width).roundToInt(),
                    ((it[1] + it[3]) * frame.bitmap.height).roundToInt(),
                )
            }
            // With no crop the whole frame is stretched to the output size.
            canvas.drawBitmap(frame.bitmap, crop, RectF(0f, 0f, outW.toFloat(), outH.toFloat()), FILTER)
            return
        }
        painter.deviceScale = 1f
        EditsVideo.pictureTags = laid.tags
        // Only OutOfMemoryError escapes; any other failure leaves the canvas as painted so far.
        try { painter.paint(canvas, laid.root) }
        catch (t: Throwable) { if (t is OutOfMemoryError) throw t; Log.w("RentaroEdits", "frame not drawn", t) }
        perf.paint(System.nanoTime() - t0)
    }

    private fun drawOwn(c: Canvas, b: Box, alpha: Float) {
        val el = b.el ?: return
        val dst = RectF(b.contentX(), b.contentY(), b.contentX() + b.contentW(), b.contentY() + b.contentH())
        if (dst.width() <= 0f || dst.height() <= 0f) return
        when (b.tag) {
            "rentaro-footage" -> {
                run {
                    // A data-ft away from the drawing time draws the source still; otherwise a
                    // punch place for this box cuts a hole for the video beneath.
                    val ft = el.attrNum("data-ft")?.toDouble()
                    // The still is used only when data-ft is more than 50 ms from the drawing
                    // time.
                    val still = if (ft != null && sourcePath != null && abs(ft - drawingAtSec) > 0.05) stillFor(ft, dst) else null
                    val pu = if (still == null) EditsVideo.punch.get() else null
                    val i = pu?.places?.indexOfFirst { it.box === b } ?: -1
                    when {
                        pu != null && i >= 0 -> {
                            // A transparent SRC rect clears these pixels for the video beneath;
                            // order records this place's index in drawing order.
                            c.drawRect(footDst(dst, if (pu.whole) sourceAspect else outW.toFloat() / outH, drawingAtSec), PUNCH)
                            pu.order.add(i)
                            return
                        }
                        still != null -> drawCover(c, still, dst, "fill", alpha)
                        else -> footage(c, dst, alpha, null, null)
                    }
                }
            }
            "rentaro-graphic" -> el.attrStr("data-g")?.let { moment(c, dst, it, alpha) }
            // A cut-out person: the footage through the mask, with an optional ring around it.
            "rentaro-person" -> {
                // Only a data-cut of exactly 1 cuts the person out; with no mask at that time
                // nothing is drawn.
                val cut = el.attrNum("data-cut") == 1f
                val ft = el.attrNum("data-ft") ?: 0f
                if (cut) {
                    maskAt(ft)?.let { m ->
                        el.attrStr("data-ring")?.let { s ->
                            val p = s.split(' ')
                            // data-ring is "width colour"; the ring goes first so the footage
                            // covers its centre.
                            val w = p.getOrNull(0)?.toFloatOrNull() ?: 0f
                            p.getOrNull(1)?.let { Css.color(it) }?.let { col ->
                                if (w > 0) ring(c, dst, m, w, col, alpha)
                            }
                        }
                        footage(c, dst, alpha, m, null)
                    }
                } else footage(c, dst, alpha, null, null)
            }
            "rentaro-clip" -> {
                EditsVideo.punch.get()?.let { pu ->
                    val i = pu.places.indexOfFirst { it.box === b }
                    if (i >= 0) { c.drawRect(dst, PUNCH); pu.order.add(i); return }
                }
                val fit = b.s.objectFit ?: "cover"
                // A decoded clip frame near the time, else the poster (or the source) as an image.
                val src = el.attrStr("data-src")
                val ttl = el.attrNum("data-time")?.toDouble()
                var bmp: Bitmap? = null
                if (src != null && ttl != null && !src.startsWith("data:")) {
                    // Lite mode does not wait for decoding; otherwise it waits up to 1500 ms, then
                    // takes a frame within 0.5 s.
                    bmp = clips.frameWaiting(src, ttl, if (lite) 0L else 1500L, dst.width(), dst.height(), fit == "contain")
                        ?: clips.frameNear(src, ttl, 0.5)
                }
                // With no decoded frame and no cached image, the box stays empty.
                if (bmp == null) bmp = (el.attrStr("data-poster") ?: src)?.let { gfx.images.get(it) } ?: return
                drawCover(c, bmp, dst, fit, alpha)
            }
        }
    }

    /** Whether the visible part of the box reaches past where the footage lands, so the source
     *  still should fill behind it. Only for frames whose aspect differs from the source's. */
    private fun wantsWhole(c: Canvas, crop: RectF, dst: RectF, bmp: Bitmap): Boolean {
        if (footWindow == null || benchCentred || sourcePath == null) return false
        if (abs(bmp.width.toFloat() / bmp.height - sourceAspect) <= sourceAspect * 0.01f) return false
        val clip = Rect()
        // An empty clip, or getClipBounds throwing, counts as not visible.
        if (!runCatching { c.getClipBounds(clip) }.getOrDefault(false)) return false
        val vis = RectF(clip)
        if (!vis.intersect(crop)) return false  // not this box's pixels
        // One pixel of slack keeps rounding from triggering the still.
        return vis.left < dst.left - 1f || vis.top < dst.top - 1f ||
            vis.right > dst.right + 1f || vis.bottom > dst.bottom + 1f
    }

    /** Draws the current decoded frame into [crop]; with a [matte], only where the matte is
     *  opaque, optionally tinted with [match]. */
    private fun footage(c: Canvas, crop: RectF, alpha: Float, matte: Bitmap?, match: Int?) {
        // Benchmark mode paints the footage area solid black.
        if (benchFootMask && matte == null) { c.drawRect(crop, FOOT_MASK); return }
        val frame = EditsVideo.current.get() ?: return
        val dst = footDst(crop, frame.bitmap.width.toFloat() / frame.bitmap.height, drawingAtSec)
        val fp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        if (alpha < 1f) fp.alpha = (alpha * 255).toInt().coerceIn(0, 255)
        if (matte == null) {
            // The source still fills the parts of the box the footage does not reach.
            if (wantsWhole(c, crop, dst, frame.bitmap)) {
                stillFor(drawingAtSec, crop)?.let { drawCover(c, it, crop, "fill", alpha) }
            }
            c.drawBitmap(frame.bitmap, null, dst, fp)
            return
        }
        // masked: the frame mapped onto dst, kept where the matte (mapped onto crop) is opaque.
        val src = Matrix().apply {
            setRectToRect(RectF(0f, 0f, frame.bitmap.width.toFloat(), frame.bitmap.height.toFloat()),
                dst, Matrix.ScaleToFit.FILL)
        }
        val msk = Matrix().apply {
            setRectToRect(RectF(0f, 0f, matte.width.toFloat(), matte.height.toFloat()),
                crop, Matrix.ScaleToFit.FILL)
        }
        val srcSh = BitmapShader(frame.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply { setLocalMatrix(src) }
        val mskSh = BitmapShader(matte, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply { setLocalMatrix(msk) }
        // SRC_IN keeps the frame (source) only where the matte (destination) has alpha.
        fp.shader = ComposeShader(mskSh, srcSh, PorterDuff.Mode.SRC_IN)
        // A second SRC_IN replaces the colour while keeping that alpha, giving a flat silhouette.
        if (match != null) fp.colorFilter = PorterDuffColorFilter(match, PorterDuff.Mode.SRC_IN)
        c.drawRect(dst, fp)
    }

    /** Draws the mask in [color] at the eight neighbouring offsets of [width], so a ring shows
     *  around the cut-out drawn over it. */
    private fun ring(c: Canvas, box: RectF, m: Bitmap, width: Float, color: Int, alphaMul: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // The tint turns the mask into solid colour with the mask's alpha.
        paint.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        if (alphaMul < 1f) paint.alpha = (alphaMul * 255f).toInt().coerceIn(0, 255)
        // Eight copies, diagonals included: width 4 shifts each by ±4 px in x and/or y.
        for (dx in -1..1) {
            for (dy in -1..1) {
                if (dx != 0 || dy != 0) {
                    val ox = dx * width
                    val oy = dy * width
                    c.drawBitmap(m, null, RectF(box.left + ox, box.top + oy, box.right + ox, box.bottom + oy), paint)
                }
            }
        }
    }

    /** Draws [bmp] centred in [box], scaled to cover it ("contain": to fit inside), clipped to the box. */
    private fun drawCover(c: Canvas, bmp: Bitmap, box: RectF, fit: String, alphaMul: Float) {
        val w = bmp.width.toFloat()
        val h = bmp.height.toFloat()
        // Example: 1920x1080 into a 500x500 box covers at scale 0.463 (889x500, sides clipped);
        // contain uses 0.26 (500x281, centred).
        val scale = if (fit == "contain") {
            minOf(box.width() / w, box.height() / h)
        } else {
            maxOf(box.width() / w, box.height() / h)
        }
        val halfW = w * scale / 2f
        val halfH = h * scale / 2f
        val dst = RectF(box.centerX() - halfW, box.centerY() - halfH, box.centerX() + halfW, box.centerY() + halfH)
        val save = c.save()
        c.clipRect(box)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            alpha = (alphaMul * 255f).toInt().coerceIn(0, 255)
        }
        c.drawBitmap(bmp, null, dst, paint)
        c.restoreToCount(save)
    }

    // One painter per thread for painting ahead; its external content draws nothing.
    private val softPainter: ThreadLocal<Painter> = ThreadLocal.withInitial {
        Painter(TextKit(gfx.fonts), gfx.images).apply {
            retainLayers = true
            softShadows = true
            softWarm = true
            external = { _, _, _ -> }
        }
    }

    @Volatile
    var noiseAhead = false

    // Counters for the stills summary line: stills from the decoder, their total wait in
    // nanoseconds, and stills from a retriever.
    private val stillsDecoded = AtomicLong()

    private val stillsWaitNs = AtomicLong()

    private val stillsRetrieved = AtomicLong()

    // Walks the box tree (at most 60 levels deep) and precomputes the noise of every svg element.
    private fun noiseOf(b: Box, depth: Int) {
        // Stops runaway nesting, and noise below that depth is not precomputed.
        if (depth > 60) return
        (b.el)?.takeIf { it.tag == "svg" }?.let { turbulenceIn(it, 0) }
        for (k in b.kids) noiseOf(k, depth + 1)
        b.anon?.let { for (k in it) noiseOf(k, depth + 1) }
    }

    // Precomputes the feTurbulence primitives under e. With direct noise a filter is filled whole
    // and its children are skipped once that succeeds; failures are ignored.
    private fun turbulenceIn(e: GEl, depth: Int) {
        if (depth > 30) return
        if (e.tag == "filter" && painter.svgNoiseDirect) runCatching { Turbulence.noiseFill(e) }.getOrNull()?.let { return }
        if (e.tag == "feTurbulence") runCatching {
            // Accepts "0.1 0.2" or "0.1,0.2", and a single value is used for both axes. With no
            // attribute the default is 0.05. An attribute with no numbers throws on bf[0] and the
            // element is skipped.
            val bf = e.attrStr("baseFrequency")?.split(',', ' ')?.mapNotNull { it.toFloatOrNull() } ?: listOf(0.05f)
            Turbulence.tile(bf.getOrElse(0) { 0.05f }, bf.getOrElse(1) { bf[0] },
                (e.attrNum("numOctaves") ?: 1f).toInt(), e.attrNum("seed") ?: 0f,
                e.attrStr("type") == "fractalNoise", e.attrStr("stitchTiles") == "stitch")
        }
        e.children.forEach { if (it is GEl) turbulenceIn(it, depth + 1) }
    }

    // Clip masks keyed by clip-path and box geometry.
    private val clipMasks = object : LinkedHashMap<String, Pair<Bitmap, RectF>>() {}

    private fun clipMaskOf(b: Box): Pair<Bitmap, RectF>? {
        val csrc = b.s.clipPath ?: return null
        // Geometry is part of the key, so a box that moves or resizes gets a new mask instead of a
        // stale one.
        val key = "$csrc|${b.x}|${b.y}|${b.w}|${b.h}"
        // Only the lookup and the insert are locked and the mask is built between them. Two
        // threads may build the same mask, and the last put wins.
        synchronized(clipMasks) { clipMasks[key] }?.let { return it }
        val fill = painter.clipShape(b) ?: return null
        val bb = RectF().also { fill.computeBounds(it, true) }
        // Floors the bounds and adds a 1-pixel margin on each side so anti-aliased edges fit. A
        // left edge of 10.3 starts the mask at 9.
        val rx = floor(bb.left) - 1f
        val ry = floor(bb.top) - 1f
        // Rounds the mask width up to a multiple of 4, so a 37-pixel-wide shape gets a 40-pixel
        // mask. The extra columns stay empty.
        val rw = (ceil(bb.right) + 1f - rx).toInt().let { (it + 3) and 3.inv() }
        val rh = (ceil(bb.bottom) + 1f - ry).toInt()
        // Rejects empty or negative sizes and anything over 6,000,000 pixels. That is about 6 MB,
        // since ALPHA_8 uses one byte per pixel.
        if (rw <= 0 || rh <= 0 || rw.toLong() * rh > 6_000_000L) return null
        // When the mask cannot be allocated the box gets no mask.
        val mask = try {
            Bitmap.createBitmap(rw, rh, Bitmap.Config.ALPHA_8)
        } catch (_: OutOfMemoryError) {
            return null
        }
        Canvas(mask).apply { translate(-rx, -ry) }.drawPath(fill, Paint(Paint.ANTI_ALIAS_FLAG))
        mask.prepareToDraw()
        val out = mask to RectF(rx, ry, rx + rw, ry + rh)
        synchronized(clipMasks) { clipMasks.put(key, out) }
        return out
    }

    // Paints each root once through a throwaway GPU renderer; with footage, footage, person and
    // clip boxes get a plain grey still in their place.
    private fun warmGpu(roots: List<Box>, footage: Boolean) {
        if (roots.isEmpty()) return
        // RGBA_8888, two images, GPU sampled image and colour output usage.
        val reader = ImageReader.newInstance(outW, outH, 1, 2, 768L)
        val renderer = HardwareRenderer()
        try {
            renderer.setOpaque(false)
            renderer.setSurface(reader.surface)
            val stand = if (footage) {
                Bitmap.createBitmap(64, 112, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF6E6A66.toInt()) }
            } else {
                null
            }
            val warm = Painter(TextKit(gfx.fonts), gfx.images)
            warm.external = if (stand == null) {
                { _, _, _ -> }
            } else {
                { c, b, alpha ->
                    val dst = RectF(b.contentX(), b.contentY(), b.contentX() + b.contentW(), b.contentY() + b.contentH())
                    if (dst.width() > 0f && dst.height() > 0f &&
                        (b.tag == "rentaro-footage" || b.tag == "rentaro-person" || b.tag == "rentaro-clip")
                    ) {
                        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                        // Maps opacity to 0–255, so 0.5 becomes 127.
                        if (alpha < 1f) paint.alpha = (alpha * 255f).toInt().coerceIn(0, 255)
                        c.drawBitmap(stand, null, dst, paint)
                    }
                }
            }
            warm.retainLayers = true
            warm.softShadows = painter.softShadows
            warm.softText = painter.softText
            warm.softBox = painter.softBox
            for (root in roots) {
                val node = RenderNode("warm")
                node.setPosition(0, 0, outW, outH)
                val canvas = node.beginRecording()
                try {
                    // The surface is not opaque, so every root starts from fully transparent
                    // pixels.
                    canvas.drawColor(CLEAR, PorterDuff.Mode.CLEAR)
                    warm.paint(canvas, root)
                } finally {
                    node.endRecording()
                }
                renderer.setContentRoot(node)
                renderer.createRenderRequest().setWaitForPresent(true).syncAndDraw()
                // Takes and closes the frame so the reader, which holds at most two images, always
                // has a free one for the next draw.
                runCatching { reader.acquireLatestImage()?.close() }
            }
        } finally {
            // Each cleanup step is guarded so a failing destroy still lets the reader close.
            runCatching { renderer.destroy() }
            runCatching { reader.close() }
        }
    }

    // Bench switches, passed through to the painter.
    var benchNoPictures: Boolean
        get() = !painter.filterPictures
        set(v) { painter.filterPictures = !v }

    var benchNoShadows: Boolean
        get() = painter.benchNoShadows
        set(v) { painter.benchNoShadows = v }

    var benchPaintProf: Boolean
        get() = painter.profOn
        set(v) { painter.profOn = v }

    var softShadows: Boolean
        get() = painter.softShadows
        set(v) { painter.softShadows = v }

    var softText: Boolean
        get() = painter.softText
        set(v) { painter.softText = v }

    var softBox: Boolean
        get() = painter.softBox
        set(v) { painter.softBox = v }

    var svgPictures: Boolean
        get() = painter.svgPictures
        set(v) { painter.svgPictures = v }

    var noiseDirect: Boolean
        get() = painter.svgNoiseDirect
        set(v) { painter.svgNoiseDirect = v }

    // One-line summary of what a box asks of the renderer.
    private fun describe(b: Box): String {
        val s = b.s
        val facts = buildList {
            if (!s.visible) add("hidden")
            if (s.preserve3d) add("preserve-3d")
            s.perspective?.let { add("perspective $it") }
            s.clipPath?.let { add("clip-path ${it.take(48)}") }
            if (s.opacity < 0.999f) add("opacity %.2f".format(s.opacity))
            s.blend?.takeIf { it != "normal" }?.let { add("blend $it") }
            s.mask?.let { add("mask ${it.take(48)}") }
            s.filter?.let { add("filter ${it.take(48)}") }
            if (s.display == "inline") add("inline")
        }
        return "${b.tag} ${b.contentW().toInt()}x${b.contentH().toInt()}{${facts.joinToString("; ")}}"
    }

    // Records root with this thread's soft painter and throws the recording away; only an
    // OutOfMemoryError gets through.
    private fun softAhead(root: Box) {
        // Never null, because withInitial supplies a painter per thread.
        val soft = softPainter.get()!!
        // The flags are copied on every call because the setters below can change the main
        // painter's flags at any time.
        soft.softShadows = painter.softShadows
        soft.softText = painter.softText
        soft.softBox = painter.softBox
        val node = RenderNode("soft")
        node.setPosition(0, 0, outW, outH)
        val canvas = node.beginRecording()
        try {
            soft.paint(canvas, root)
        } catch (e: Throwable) {
            // Other failures are swallowed because the recording is thrown away anyway.
            if (e is OutOfMemoryError) throw e
        } finally {
            node.endRecording()
            node.discardDisplayList()
        }
    }

    private fun filterLine(): String = stillLine() + filterCountsLine()

    private fun stillLine(): String {
        val n = stillsDecoded.get()
        val r = stillsRetrieved.get()
        // With no stills the summary adds nothing.
        if (n + r == 0L) return ""
        return " | stills of the footage: $n from the decoder " +
            "(waited ${"%.1f".format(if (n > 0) stillsWaitNs.get() / 1e6 / n else 0.0)} ms each), " +
            "$r by a retriever"
    }

    /** One laid frame: its box tree (null when the frame has no scene), whether the video path
     *  draws it, and the tags of what it uses. */
    private class Laid(val root: Box?, val fast: Boolean, val tags: Int)

    /** Layout is not thread-safe: one a thread. */
    private val layouts: ThreadLocal<Layout> = ThreadLocal.withInitial { Layout(TextKit(gfx.fonts)) }

    /** The footage layer's key: this layer paints the video itself, so every frame is drawn afresh
     *  ([com.rentaro.render.gpu.LayerCompositorEffect] takes the video program for it). */
    override fun frameKey(timeUs: Long): Long = VIDEO_KEY

    /** The crop window of the footage at [timeUs]; a negative time asks whether there is one. */
    override fun footWindowAt(timeUs: Long): FloatArray? = footWindow?.at(if (timeUs < 0) 0.0 else timeUs / 1e6)

    private fun find(at: Long): Future<Laid>? = ahead[at]

    /** Warms the engine's lanes, then lays the opening frames and paints them once off-screen (soft
     *  painters, svg noise and a throwaway GPU renderer), so the first frames shown are quick. */
    fun warm() {
        engine.warmLanes().forEach { runCatching { it.get() } }
        val roots = (0 until 3).mapNotNull { i -> laidAt(i * 33_333L).root }
        for (r in roots) { softAhead(r); noiseOf(r, 0) }
        warmGpu(roots, sourcePath != null)
    }

    /** The frame for [timeUs]: laid ahead on a lane when it was asked for, else laid now on the engine's own lane. */
    private fun laidAt(timeUs: Long): Laid {
        ahead.remove(timeUs)?.let { f -> runCatching { f.get(2, java.util.concurrent.TimeUnit.SECONDS) }.onFailure { Log.w(TAG, "frame ahead not laid", it) }.getOrNull()?.let { return it } }
        val now = engine.now
        return runCatching { now.await { compute(timeUs, -1, now) } }
            .getOrElse { Log.w(TAG, "frame not laid", it); Laid(null, true, 0) } ?: Laid(null, false, 0)
    }

    /** Lays the frame at [timeUs] on [ctx]'s thread: the engine's scene read into nodes and laid out at the output size. */
    private fun compute(timeUs: Long, lane: Int, ctx: EditsEngine.Ctx): Laid {
        val json = engine.frame(ctx, renderId, timeUs / 1e6, outW, outH, lite) ?: return Laid(null, false, 0)
        val tags = EditsVideo.tagsOf(json)
        val nodes = FrameReader(json, FrameReader.Texts()).read()
        if (nodes.isEmpty()) return Laid(null, false, tags)
        val root = layouts.get()!!.run(nodes, outW.toFloat(), outH.toFloat(), false, gfx.stamp())
        // Lanes other than the one drawing now warm the mask tiles and noise the painter will ask for.
        if (lane >= 0) { warmMasks(root, 0); if (noiseAhead) noiseOf(root, 0) }
        return Laid(root, false, tags)
    }

    /** Decodes the matte frame for [tUs] ahead, so it is ready when drawn. */
    private fun prefetchMask(tUs: Long) {
        val m = mask ?: return
        val idx = m.indexAt(tUs)
        if (idx >= 0) engine.lanes.firstOrNull()?.submit { runCatching { m.bitmap(idx) } }
    }

    /** The matte at footage time [ftSec]. */
    private fun maskAt(ftSec: Float): Bitmap? {
        val m = mask ?: return null
        val idx = m.indexAt((ftSec * 1_000_000L).toLong())
        return if (idx < 0) null else m.bitmap(idx)
    }

    /** Where footage of [aspect] lands for [crop] at [tSec]: the foot window's crop of the source
     *  mapped onto the box, or the source covering the box, centred. */
    private fun footDst(crop: RectF, aspect: Float, tSec: Double): RectF {
        val win = if (benchCentred || abs(aspect - sourceAspect) > sourceAspect * 0.01f) null else footWindow?.at(tSec)
        if (win != null && win[2] > 0f && win[3] > 0f) {
            val w = crop.width() / win[2]; val h = crop.height() / win[3]
            val l = crop.left - win[0] * w; val t = crop.top - win[1] * h
            return RectF(l, t, l + w, t + h)
        }
        return clipDst(crop, aspect, null)
    }

    /** A still of the source footage at [ftSec] sized for [dst]; null when none can be had. */
    private fun stillFor(ftSec: Double, dst: RectF): Bitmap? {
        val t0 = System.nanoTime()
        val b = clips.frameWaiting("source", ftSec, if (lite) 0L else 1500L, dst.width(), dst.height(), false)
            ?: clips.frameNear("source", ftSec, 0.05)
        if (b != null) { stillsRetrieved.incrementAndGet(); stillsWaitNs.addAndGet(System.nanoTime() - t0) }
        return b
    }

    /** A graphics moment (`rentaro-graphic`, template [id]) drawn into [dst] at the drawing time. */
    private fun moment(c: Canvas, dst: RectF, id: String, alpha: Float) {
        if (gfx.meta(id) == null) { gfx.prefetch(id); return }
        val json = moments.tree(id, emptyMap(), (drawingAtSec * 1000.0).toFloat(), gfx.meta(id)?.defaultDurationMs?.toFloat() ?: 4000f,
            dst.width(), dst.height(), id) ?: return
        val save = if (alpha < 1f) c.saveLayerAlpha(dst, (alpha * 255f).toInt()) else c.save()
        c.translate(dst.left, dst.top)
        moments.paint(c, json, dst.width(), dst.height(), 1f, true)
        c.restoreToCount(save)
    }

    /** A clip frame has arrived; frames are painted from the clips when drawn, so nothing laid is stale. */
    private fun post() {}

    /** The 3x3 values of [m], row by row. */
    private fun mat3(m: Matrix): FloatArray = FloatArray(9).also { m.getValues(it) }

    /** Collects the live footage boxes at [t] (within 50 ms), the clips' frames and the foreignObject placements;
     *  footage at another time counts as skipped, a cut-out person bails. */
    private fun placesOfFind(
        bail: Ref.BooleanRef, skipped: Ref.IntRef, label: Ref.ObjectRef<String>, live: ArrayList<Box>,
        clipsAt: IdentityHashMap<Box, Pair<ClipFrames.Info, Double>>, t: Double,
        foreigns: IdentityHashMap<Box, Foreign>, b: Box, depth: Int,
    ) {
        if (bail.element || depth > DEPTH_MAX) return
        val el = b.el
        when (b.tag) {
            "rentaro-footage" -> {
                val ft = el?.attrNum("data-ft")?.toDouble()
                if (ft != null && abs(ft - t) > 0.05) skipped.element++ else live.add(b)
                return
            }
            "rentaro-person" -> { label.element = "person"; bail.element = true; return }
            "rentaro-clip" -> {
                val src = el?.attrStr("data-src"); val tt = el?.attrNum("data-time")?.toDouble()
                val info = if (clipsOn && src != null && tt != null) clips.info(src) else null
                if (info == null) { label.element = "clip"; bail.element = true; return }
                clipsAt[b] = info to tt!!
                live.add(b)
                return
            }
            "svg" -> if (el != null) {
                val f = foreignOf(b, el, t) { bail.element = true; label.element = "svg" }
                if (f != null) { foreigns[b] = f; live.add(b) }
                return
            }
        }
        for (k in b.kids) if (!k.isText) placesOfFind(bail, skipped, label, live, clipsAt, t, foreigns, k, depth + 1)
        b.anon?.forEach { placesOfFind(bail, skipped, label, live, clipsAt, t, foreigns, it, depth + 1) }
    }

    /** Whether [r] lies inside one of the axis-aligned [rects] (half a pixel of slack). */
    private fun placesOfInside(rects: List<RectF?>, r: RectF): Boolean =
        rects.any { it != null && r.left >= it.left - 0.5f && r.top >= it.top - 0.5f && r.right <= it.right + 0.5f && r.bottom <= it.bottom + 0.5f }

    /** Whether a box paints anything of its own. */
    private fun paintsOwn(b: Box): Boolean =
        b.isText || b.s.paintsOwnBox || b.isReplaced || (b.s.borderW.any { it > 0f }) || b.tag.startsWith("rentaro-")

    /** Whether everything [anc] paints is the footage on [chain] (its descendants off the chain paint nothing). */
    private fun onlyFootageBelow(anc: Box, chain: List<Box>): Boolean {
        val on: MutableSet<Box> = Collections.newSetFromMap(IdentityHashMap())
        on.addAll(chain)
        fun clean(b: Box, depth: Int): Boolean {
            if (depth > DEPTH_MAX) return false
            if (b !== anc && b !in on) return !paintsOwn(b) && b.kids.all { clean(it, depth + 1) } && (b.anon?.all { clean(it, depth + 1) } ?: true)
            if (b === chain.last()) return true
            if (b !== anc && paintsOwn(b)) return false
            return b.kids.all { clean(it, depth + 1) } && (b.anon?.all { clean(it, depth + 1) } ?: true)
        }
        return clean(anc, 0)
    }

    /** Whether nothing but [live] footage (and boxes that paint nothing) lies under [hole], in the whole tree. */
    private fun nothingUnder(hole: Box, root: Box, live: Set<Box>): Boolean {
        val area = RectF(hole.x, hole.y, hole.x + hole.w, hole.y + hole.h)
        val inHole: MutableSet<Box> = Collections.newSetFromMap(IdentityHashMap())
        fun mark(b: Box) { inHole.add(b); b.kids.forEach { mark(it) }; b.anon?.forEach { mark(it) } }
        mark(hole)
        var ok = true
        fun walk(b: Box, depth: Int) {
            if (!ok || depth > DEPTH_MAX) return
            if (b in live) return
            if (b !in inHole && b !== root && paintsOwn(b) && RectF.intersects(area, RectF(b.x, b.y, b.x + b.w, b.y + b.h))) {
                // A box painted before the hole (outside it) shows through it.
                ok = false; return
            }
            if (b in inHole && b !== hole && paintsOwn(b) && !b.tag.startsWith("rentaro-")) { ok = false; return }
            b.kids.forEach { walk(it, depth + 1) }
            b.anon?.forEach { walk(it, depth + 1) }
        }
        walk(root, 0)
        return ok
    }

    /** Whether [el] fills a [fw] x [fh] foreignObject: no offset, and its size unset, 100% or the same. */
    private fun foreignPlaceFills(fw: Float, fh: Float, el: GEl): Boolean {
        fun fills(k: String, full: Float): Boolean = when (val v = el.style[k]) {
            null, "auto", "100%" -> true
            is Number -> abs(v.toFloat() - full) < 0.5f
            else -> Css.parseLen(v.toString())?.let { !it.auto && abs(it.resolve(full, 16f) - full) < 0.5f } ?: false
        }
        if (listOf("left", "top", "right", "bottom", "margin", "transform", "translate", "rotate", "scale").any { el.style[it] != null }) {
            val pos = el.style["position"]
            if (pos != null && pos != "static") return false
            if (listOf("margin", "transform", "translate", "rotate", "scale").any { el.style[it] != null }) return false
        }
        return fills("width", fw) && fills("height", fh)
    }

    /** The element with id [id] under [el] (depth-first, 40 levels at most). */
    private fun findId(el: GEl, id: String, depth: Int): GEl? {
        if (depth > 40) return null
        if (el.attrStr("id") == id) return el
        for (k in el.children) if (k is GEl) findId(k, id, depth + 1)?.let { return it }
        return null
    }

    /** A filter region value as a fraction of the element: "-10%" is -0.1, a number as is, absent [d]; null when unreadable. */
    private fun foreignPlaceFrac(fe: GEl, k: String, d: Float): Float? {
        val v = fe.attrStr(k)?.trim() ?: return d
        return if (v.endsWith("%")) v.dropLast(1).toFloatOrNull()?.div(100f) else v.toFloatOrNull()
    }

    /** Whether [m] keeps every colour channel of any input within 0..255. */
    private fun inUnitRange(m: ColorMatrix): Boolean {
        val a = m.array
        for (row in 0..2) {
            var lo = a[row * 5 + 4]; var hi = a[row * 5 + 4]
            for (c in 0..3) { val v = a[row * 5 + c] * 255f; if (v < 0f) lo += v else hi += v }
            if (lo < -0.5f || hi > 255.5f) return false
        }
        return true
    }

    /** The painter's filter counters for the stats line. */
    private fun filterCountsLine(): String {
        val n = painter.filterCounts
        return " | filters: " + (0 until n.length()).joinToString(" ") { n.get(it).toString() }
    }
}
