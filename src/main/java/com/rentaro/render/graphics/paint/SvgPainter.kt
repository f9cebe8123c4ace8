/*
 * Walks SVG element trees and draws them onto an Android Canvas, either inline for an svg layout
 * box (paint, with drawnBounds measuring the same walk) or offscreen into cached bitmaps for SVG
 * pictures (tileOf, then softNode). Every draw goes through node, which derives the element's
 * inherited St with styleOf, applies its transform, clip and group opacity inside a canvas save,
 * and then draws shapes, text, images, a nested svg or a use target. References such as url(#id),
 * use and a gradient href resolve through the shared ids map, so index or indexEl must run on the
 * containing document before drawing. Filters are never drawn by node; htmlFilter turns them into
 * RenderEffect chains for HTML boxes, and filterReach estimates how far those chains spread.
 */
package com.rentaro.render.graphics.paint

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import com.rentaro.render.edit.LookBitmap
import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.dom.GNode
import com.rentaro.render.graphics.dom.GText
import com.rentaro.render.graphics.layout.Box
import com.rentaro.render.graphics.layout.CStyle
import com.rentaro.render.graphics.text.TextKit
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Paints the inline `<svg>` elements of a graphic and rasterises SVG pictures used as images:
 * shapes, paths, groups, `use`, text, images, linear / radial gradients, clip paths and the
 * blur / offset / colour-matrix / drop-shadow filters that CSS `filter: url(#id)` may name.
 * Attribute names are camelCase (as [SvgXml] and the frame reader give them); an element's
 * style map wins over its attributes.
 */
class SvgPainter(private val tk: TextKit, private val images: Images, private val painter: Painter) {

    /** The inherited presentation state while walking a document. */
    class St(
        val fill: String = "black",
        val stroke: String = "none",
        val strokeW: Float = 1f,
        val fillOpacity: Float = 1f,
        val strokeOpacity: Float = 1f,
        val fontSize: Float = 16f,
        val fontFamily: String = "sans-serif",
        val fontWeight: Int = 400,
        val anchor: String = "start",
        val color: Int = 0xFF000000.toInt(),
        val fillRule: String = "nonzero",
        val dash: String? = null,
        val cap: String = "butt",
        val join: String = "miter",
    )

    /** Elements by id across the painted document(s), for url(#id), `use` and `href`. */
    private val ids = ConcurrentHashMap<String, GEl>()
    /**
     * LRU cache of rasterised tiles keyed by "scale|url": the access-order LinkedHashMap (third
     * argument true) moves an entry to the end on every get, and removeEldestEntry drops the least
     * recently used one once more than 48 are held. The map is not synchronized by itself, so
     * every access in tileOf locks on it.
     */
    private val tiles = object : LinkedHashMap<String, Triple<Bitmap, Float, Float>>(16, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, Triple<Bitmap, Float, Float>>?) = size > 48
    }

    /** Indexes the ids of every svg element under [root] (called once per paint). */
    fun index(root: Box) {
        // Clearing first stops ids from an earlier paint from resolving; indexEl, called later
        // from paint and softNode, only adds to the map.
        ids.clear()
        fun walk(b: Box) {
            // Only boxes flagged isSvg index their element; indexEl then covers that element's
            // whole subtree.
            b.el?.let { if (b.isSvg) indexEl(it) }
            for (k in b.kids) walk(k)
            // Anonymous boxes are walked too, so svg boxes wrapped in them are still found.
            b.anon?.forEach { walk(it) }
        }
        walk(root)
    }

    /**
     * Recursive over element children; when two elements share an id, the one visited later
     * overwrites the earlier, so the last in document order wins.
     */
    private fun indexEl(el: GEl) {
        el.attrStr("id")?.let { ids[it] = el }
        for (k in el.children) if (k is GEl) indexEl(k)
    }

    /** Paints the svg box [b] into its content box. */
    fun paint(c: Canvas, b: Box, alphaMul: Float) {
        val el = b.el ?: return
        // Re-indexes this svg so its own ids resolve even when index was not called on the current
        // root.
        indexEl(el)
        val save = c.save()
        // Everything below draws in content-box coordinates, with the origin at the content box's
        // top-left corner.
        c.translate(b.contentX(), b.contentY())
        val w = b.contentW(); val h = b.contentH()
        // Clips to the content box unless overflow is "visible" in either the style map or the
        // attribute.
        if ((el.style["overflow"] as? String) != "visible" && el.attrStr("overflow") != "visible") c.clipRect(0f, 0f, w, h)
        // Maps viewBox units onto the w x h content box; this is the identity matrix when the
        // viewBox is missing or invalid.
        c.concat(viewBoxMatrix(el, w, h))
        // The root state takes the box's CSS colour (used by currentColor) and font size; all
        // other St fields keep their defaults.
        val root = St(color = b.s.color, fontSize = b.s.fontSize)
        val st = styleOf(el, root)
        // The alpha layer makes the whole svg fade as one image; for example alphaMul 0.5 gives
        // layer alpha 127. restoreToCount(save) pops it along with the clip and matrix.
        if (alphaMul < 0.999f) c.saveLayerAlpha(null, (alphaMul * 255f).toInt())
        // Only element children are drawn; bare text directly under the svg element is skipped.
        for (k in el.children) if (k is GEl) node(c, k, st)
        c.restoreToCount(save)
    }

    /** The page-space bounds of what [b]'s svg draws (strokes included), or null when it draws nothing. */
    fun drawnBounds(b: Box): RectF? {
        // Works out bounds without drawing, repeating node's matrix chain, so this walk must stay
        // in step with how node applies transforms.
        val el = b.el ?: return null
        // Copies the viewBox matrix and then post-translates, so the content-box offset applies
        // after viewBox scaling and the results land in page space.
        val m = Matrix(viewBoxMatrix(el, b.contentW(), b.contentH()))
        m.postTranslate(b.contentX(), b.contentY())
        val out = RectF(); var any = false
        fun walk(e: GEl, mm: Matrix, st: St) {
            // Returning here also skips the children, as node does for the same non-rendering
            // tags.
            if (e.tag == "defs" || e.tag == "clipPath" || e.tag == "mask" || e.tag == "filter" || e.tag.endsWith("Gradient") || e.tag == "symbol") return
            val s = styleOf(e, st)
            // preConcat applies the element's own transform before its parents' transforms,
            // matching the way canvas.concat accumulates in node.
            val local = Matrix(mm); transformOf(e)?.let { local.preConcat(it) }
            val p = shapePath(e)
            if (p != null) {
                // Exact bounds (true) of the outline in local user units.
                val r = RectF(); p.computeBounds(r, true)
                // Pads by half the stroke width before mapping, so the padding scales with the
                // transform; for example a 10x10 rect with strokeW 4 becomes 14x14.
                if (s.stroke != "none") r.inset(-s.strokeW / 2f, -s.strokeW / 2f)
                local.mapRect(r)
                if (!any) { out.set(r); any = true } else out.union(r)
            } else if (e.tag == "text" || e.tag == "image") {
                // Text and image extents are estimated from attributes, not measured.
                val r = RectF(0f, 0f, 1e4f, 1e4f)
                if (e.tag == "image") r.set(num(e, "x"), num(e, "y"), num(e, "x") + num(e, "width"), num(e, "y") + num(e, "height"))
                else r.set(num(e, "x") - s.fontSize * 20f, num(e, "y") - s.fontSize * 1.2f, num(e, "x") + s.fontSize * 20f, num(e, "y") + s.fontSize * 0.4f)
                // mapRect returns the axis-aligned bounds of the transformed rect, so a rotation
                // enlarges the result.
                local.mapRect(r)
                if (!any) { out.set(r); any = true } else out.union(r)
            }
            // Children inherit this element's accumulated matrix and computed style.
            for (k in e.children) if (k is GEl) walk(k, local, s)
        }
        val st = styleOf(el, St(color = b.s.color, fontSize = b.s.fontSize))
        for (k in el.children) if (k is GEl) walk(k, m, st)
        // Null when no shape, text or image produced a rect.
        return if (any) out else null
    }

    /** [svg] rasterised at [scale] with its intrinsic size, cached by url and scale; null when unreadable. */
    fun tileOf(url: String, svg: String, scale: Float): Triple<Bitmap, Float, Float>? {
        // The scale is part of the key, so one url drawn at two scales yields two cached bitmaps.
        val key = "$scale|$url"
        // The lookup happens under the lock, but parsing and rasterising happen outside it, so two
        // threads missing the same key can both render, and the later put replaces the earlier
        // one.
        synchronized(tiles) { tiles[key]?.let { return it } }
        val doc = SvgXml.parse(svg) ?: return null
        val vb = viewBox(doc)
        // Intrinsic size comes from the width/height attribute, else the viewBox size, else 300 x
        // 150.
        val w = lenAttr(doc, "width") ?: vb?.get(2) ?: 300f
        val h = lenAttr(doc, "height") ?: vb?.get(3) ?: 150f
        // Pixel size is truncated and clamped to 1..4096; for example w 24 at scale 2 gives 48 px.
        val bw = (w * scale).toInt().coerceIn(1, 4096); val bh = (h * scale).toInt().coerceIn(1, 4096)
        val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // The canvas scale comes from the clamped pixel size, so the picture still fills the
        // bitmap: w 24 at scale 2 gives 48/24 = 2, while w 3000 at scale 2 is clamped to 4096,
        // which gives 4096/3000 ≈ 1.365.
        c.scale(bw / w, bh / h)
        softNode(c, doc, w, h, doc)
        // Returns the intrinsic size in user units alongside the bitmap, so callers can size the
        // picture independently of the raster scale.
        val t = Triple(bmp, w, h)
        synchronized(tiles) { tiles[key] = t }
        return t
    }

    /** Draws [el] (a whole document when it is an `<svg>`) into a [w] x [h] space. */
    fun softNode(c: Canvas, el: GEl, w: Float, h: Float, doc: GEl) {
        // Indexing the document first lets url(#id) and use references inside this picture
        // resolve; these ids are added to the shared map.
        indexEl(doc)
        val save = c.save()
        // For a whole document, its viewBox maps onto w x h and its own presentation attributes
        // form the root state. For a single element, the document's viewBox and style apply, and
        // only the document's style is inherited, not the style of elements in between.
        if (el.tag == "svg") {
            c.concat(viewBoxMatrix(el, w, h))
            val st = styleOf(el, St())
            for (k in el.children) if (k is GEl) node(c, k, st)
        } else {
            c.concat(viewBoxMatrix(doc, w, h))
            node(c, el, styleOf(doc, St()))
        }
        c.restoreToCount(save)
    }

    /** How far (px) the filter [id] can reach past its element: blur spread plus offsets. */
    fun filterReach(id: String): Float {
        // An unknown id reaches 0 px.
        val f = ids[id] ?: return 0f
        var reach = 0f
        for (k in f.children) if (k is GEl) {
            // Takes the largest stdDeviation value; "2 5" gives 5.
            val sd = k.attrStr("stdDeviation")?.split(' ', ',')?.mapNotNull { it.toFloatOrNull() }?.maxOrNull() ?: 0f
            // Each primitive adds three times its blur plus its larger offset, and the amounts add
            // up across primitives; a blur with stdDeviation 4 followed by feOffset dx 3 dy -6
            // gives 12 + 6 = 18 px.
            reach += sd * 3f + max(abs(num(k, "dx")), abs(num(k, "dy")))
        }
        return reach
    }

    /** The filter [id] as a render effect for an HTML box at [rect]; null when it names no usable filter. */
    fun htmlFilter(id: String, rect: RectF, color: Int, fontSize: Float): RenderEffect? {
        // RenderEffect needs API 31.
        if (Build.VERSION.SDK_INT < 31) return null
        val f = ids[id]?.takeIf { it.tag == "filter" } ?: return null
        // fx holds the chain built so far, and each primitive takes it as input, so primitives
        // apply in document order; in and result attributes are not read.
        var fx: RenderEffect? = null
        for (k in f.children) if (k is GEl) {
            val sd = k.attrStr("stdDeviation")?.split(' ', ',')?.mapNotNull { it.toFloatOrNull() } ?: emptyList()
            // A single stdDeviation value serves both axes.
            val sx = sd.getOrElse(0) { 0f }; val sy = sd.getOrElse(1) { sx }
            // A blur whose values are all zero, or an unknown tag, yields null and leaves the
            // chain as it was.
            val next: RenderEffect? = when (k.tag) {
                "feGaussianBlur" -> if (sx <= 0f && sy <= 0f) null else blur(sx, sy, fx)
                "feOffset" -> if (fx == null) RenderEffect.createOffsetEffect(num(k, "dx"), num(k, "dy"))
                    else RenderEffect.createOffsetEffect(num(k, "dx"), num(k, "dy"), fx)
                "feColorMatrix" -> colorMatrixOf(k)?.let { cf -> if (fx == null) RenderEffect.createColorFilterEffect(cf) else RenderEffect.createColorFilterEffect(cf, fx) }
                "feDropShadow" -> {
                    // The flood colour falls back to the caller's colour.
                    val flood = Css.color(str(k, "floodColor")) ?: color
                    val a = (k.attrStr("floodOpacity")?.toFloatOrNull() ?: 1f).coerceIn(0f, 1f)
                    // Scales the flood alpha by floodOpacity and keeps the RGB; for example alpha
                    // 255 with floodOpacity 0.5 puts 127 in the top byte.
                    val tint = (flood and 0xFFFFFF) or ((Css.alphaOf(flood) * a).toInt() shl 24)
                    // SRC_IN with the tint recolours every covered pixel to the tint while keeping
                    // coverage, which turns the input into a silhouette.
                    val cf = PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
                    // The silhouette is offset by dx/dy and then blurred when stdDeviation is
                    // positive.
                    var sh = if (fx == null) RenderEffect.createColorFilterEffect(cf) else RenderEffect.createColorFilterEffect(cf, fx)
                    sh = RenderEffect.createOffsetEffect(num(k, "dx"), num(k, "dy"), sh)
                    if (sx > 0f) sh = blur(sx, sy, sh)
                    // The blend draws the unshadowed input (or, with no prior chain, a zero offset
                    // of the untouched content) over the shadow.
                    RenderEffect.createBlendModeEffect(sh, fx ?: RenderEffect.createOffsetEffect(0f, 0f), BlendMode.SRC_OVER)
                }
                else -> null
            }
            // A null result leaves fx unchanged.
            if (next != null) fx = next
        }
        return fx
    }

    private fun blur(sx: Float, sy: Float, input: RenderEffect?): RenderEffect {
        // Keeps both radii positive; (3, 0) becomes (3, 0.01).
        val rx = max(0.01f, sx); val ry = max(0.01f, sy)
        // DECAL treats pixels outside the content as transparent, so the blur fades out at the
        // edges.
        return if (input == null) RenderEffect.createBlurEffect(rx, ry, Shader.TileMode.DECAL)
        else RenderEffect.createBlurEffect(rx, ry, input, Shader.TileMode.DECAL)
    }

    private fun colorMatrixOf(k: GEl): ColorMatrixColorFilter? {
        // Values may be separated by spaces, commas or newlines; tokens that are not numbers are
        // dropped.
        val vals = k.attrStr("values")?.split(' ', ',', '\n')?.mapNotNull { it.trim().toFloatOrNull() } ?: emptyList()
        // type defaults to matrix, which needs exactly 20 values or yields null. Its fifth column
        // (i % 5 == 4) is scaled by 255 because Android offsets are in 0..255, so 0.5 becomes
        // 127.5.
        val m = when (k.attrStr("type") ?: "matrix") {
            "saturate" -> ColorMatrix().apply { setSaturation(vals.firstOrNull() ?: 1f) }
            "hueRotate" -> hueMatrix(vals.firstOrNull() ?: 0f)
            else -> if (vals.size == 20) ColorMatrix(FloatArray(20) { i -> if (i % 5 == 4) vals[i] * 255f else vals[i] }) else return null
        }
        return ColorMatrixColorFilter(m)
    }

    /** The SVG hueRotate colour matrix for [deg] degrees: LookBitmap's hue rotation, alpha kept. */
    private fun hueMatrix(deg: Float): ColorMatrix {
        // The first nine entries of LookBitmap's matrix become the RGB block row by row; the alpha
        // row is the identity and all offsets are 0.
        val h = LookBitmap.hueMatrix(deg.toDouble())
        return ColorMatrix(floatArrayOf(
            h[0], h[1], h[2], 0f, 0f,
            h[3], h[4], h[5], 0f, 0f,
            h[6], h[7], h[8], 0f, 0f,
            0f, 0f, 0f, 1f, 0f,
        ))
    }

    // ---------------------------------------------------------------- drawing

    private fun node(c: Canvas, el: GEl, parent: St) {
        // Non-rendering elements and their subtrees are skipped here; they are reached only
        // through ids.
        when (el.tag) {
            "defs", "clipPath", "mask", "filter", "linearGradient", "radialGradient", "symbol", "style", "title", "desc", "metadata" -> return
        }
        // Only this element's own display and visibility are checked, and a hit skips the whole
        // subtree.
        if (str(el, "display") == "none" || str(el, "visibility") == "hidden") return
        val st = styleOf(el, parent)
        // Group opacity is clamped to 0..1, and zero skips the subtree before any canvas state
        // changes.
        val opacity = (str(el, "opacity")?.toFloatOrNull() ?: 1f).coerceIn(0f, 1f)
        if (opacity <= 0f) return
        // Saving before the transform, clip and layer lets the single restoreToCount at the end
        // undo all three.
        val save = c.save()
        // The transform goes first, so the clip path is read in the element's transformed space.
        transformOf(el)?.let { c.concat(it) }
        clipOf(el)?.let { c.clipPath(it) }
        // The subtree composites once at this alpha, so overlapping children do not stack their
        // transparency; opacity 0.4 gives 102.
        if (opacity < 0.999f) c.saveLayerAlpha(null, (opacity * 255f).toInt())
        when (el.tag) {
            "g", "a", "switch" -> for (k in el.children) if (k is GEl) node(c, k, st)
            "svg" -> {
                // A nested svg is offset by x/y and maps its viewBox only when both width and
                // height are positive.
                c.translate(num(el, "x"), num(el, "y"))
                val w = lenAttr(el, "width") ?: 0f; val h = lenAttr(el, "height") ?: 0f
                if (w > 0f && h > 0f) c.concat(viewBoxMatrix(el, w, h))
                for (k in el.children) if (k is GEl) node(c, k, st)
            }
            "use" -> {
                // Reads href or xlinkHref, drops a leading #, and resolves the id through ids; an
                // unresolved reference draws nothing.
                val ref = (el.attrStr("href") ?: el.attrStr("xlinkHref"))?.removePrefix("#")?.let { ids[it] }
                if (ref != null) {
                    // A symbol's children are drawn with the symbol's style layered over the use
                    // element's style; other targets go through node with the use element's style
                    // as parent.
                    c.translate(num(el, "x"), num(el, "y"))
                    if (ref.tag == "symbol") { for (k in ref.children) if (k is GEl) node(c, k, styleOf(ref, st)) }
                    else node(c, ref, st)
                }
            }
            "text" -> text(c, el, st)
            "image" -> {
                val href = el.attrStr("href") ?: el.attrStr("xlinkHref")
                // SVG sources are rasterised at 2x through tileOf, and other sources come from
                // Images.get; while a picture is loading both return null and nothing is drawn.
                val bmp = href?.let { h -> images.svgOf(h)?.let { tileOf(h, it, 2f)?.first } ?: images.get(h) }
                // The bitmap is stretched to fill the x, y, width, height rect, with bitmap
                // filtering.
                if (bmp != null) c.drawBitmap(bmp, null, RectF(num(el, "x"), num(el, "y"), num(el, "x") + num(el, "width"), num(el, "y") + num(el, "height")), Paint(Paint.FILTER_BITMAP_FLAG))
            }
            else -> shapePath(el)?.let { drawShape(c, it, st) }
        }
        // Pops the transform, clip and opacity layer.
        c.restoreToCount(save)
    }

    private fun drawShape(c: Canvas, p: Path, st: St) {
        // "evenodd" selects EVEN_ODD; any other value selects WINDING.
        p.fillType = if (st.fillRule == "evenodd") Path.FillType.EVEN_ODD else Path.FillType.WINDING
        // These bounds place objectBoundingBox gradients.
        val bounds = RectF(); p.computeBounds(bounds, true)
        // The fill draws first, so the stroke lies on top of it.
        paintOf(st.fill, st.fillOpacity, st, bounds)?.let { c.drawPath(p, it.apply { style = Paint.Style.FILL }) }
        // A stroke of "none" yields a null paint, so only a positive width with a real paint
        // strokes.
        if (st.strokeW > 0f) paintOf(st.stroke, st.strokeOpacity, st, bounds)?.let { sp ->
            sp.style = Paint.Style.STROKE
            sp.strokeWidth = st.strokeW
            sp.strokeCap = when (st.cap) { "round" -> Paint.Cap.ROUND; "square" -> Paint.Cap.SQUARE; else -> Paint.Cap.BUTT }
            sp.strokeJoin = when (st.join) { "round" -> Paint.Join.ROUND; "bevel" -> Paint.Join.BEVEL; else -> Paint.Join.MITER }
            // "5, 3px" parses to [5, 3]; "none", an empty list or all zeros sets no dash; an
            // odd-length list is repeated, so "4 2 1" becomes [4, 2, 1, 4, 2, 1] and on/off
            // segments keep alternating.
            st.dash?.takeIf { it != "none" }?.split(' ', ',')?.mapNotNull { it.trim().removeSuffix("px").toFloatOrNull() }
                ?.takeIf { it.isNotEmpty() && it.any { v -> v > 0f } }
                ?.let { d -> val arr = if (d.size % 2 == 1) d + d else d; sp.pathEffect = DashPathEffect(arr.toFloatArray(), 0f) }
            c.drawPath(p, sp)
        }
    }

    private fun text(c: Canvas, el: GEl, st: St) {
        val cs = CStyle().also {
            // Builds a CStyle from the inherited font fields so TextKit supplies the typeface and
            // size.
            it.fontStack = Css.families(st.fontFamily); it.fontSize = st.fontSize; it.fontWeight = st.fontWeight
        }
        // Concatenates direct text with the text of child elements one level down, then trims;
        // child element positions are not read.
        val s = el.children.joinToString("") { k -> when (k) { is GText -> k.text; is GEl -> k.children.filterIsInstance<GText>().joinToString("") { it.text }; else -> "" } }.trim()
        if (s.isEmpty()) return
        // A copy of TextKit's paint, used here only for measuring and for its font.
        val tp = Paint(tk.paint(cs))
        val w = tp.measureText(s)
        var x = num(el, "x") + num(el, "dx"); val y = num(el, "y") + num(el, "dy")
        // Anchors shift the start; width 60 with "middle" at x 100 starts at 70.
        x -= when (st.anchor) { "middle" -> w / 2f; "end" -> w; else -> 0f }
        // Approximate bounds, one font size above the baseline, used to place gradients.
        val bounds = RectF(x, y - st.fontSize, x + w, y)
        // paintOf returns a paint without font settings, so the typeface and size are copied over.
        paintOf(st.fill, st.fillOpacity, st, bounds)?.let { p -> p.typeface = tp.typeface; p.textSize = tp.textSize; p.style = Paint.Style.FILL; c.drawText(s, x, y, p) }
        // Stroked text is drawn on top of the fill, only when a stroke is set.
        if (st.stroke != "none" && st.strokeW > 0f) paintOf(st.stroke, st.strokeOpacity, st, bounds)?.let { p ->
            p.typeface = tp.typeface; p.textSize = tp.textSize; p.style = Paint.Style.STROKE; p.strokeWidth = st.strokeW; c.drawText(s, x, y, p)
        }
    }

    /** A fill or stroke paint for [spec] (colour, currentColor or url(#gradient)); null for none. */
    private fun paintOf(spec: String, opacity: Float, st: St, bounds: RectF): Paint? {
        val v = spec.trim()
        // "none" and "transparent" give null, so the caller skips that pass.
        if (v == "none" || v == "transparent") return null
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        if (v.startsWith("url(")) {
            // Takes the id between # and ), stripping quotes, so url('#g1') gives g1; an unknown
            // id returns null.
            val g = ids[v.substringAfter("#").substringBefore(")").trim('"', '\'')] ?: return null
            p.shader = gradient(g, bounds) ?: return null
            // Opacity becomes the paint's alpha, which is applied over the gradient.
            p.alpha = (opacity * 255f).toInt()
            return p
        }
        // currentColor takes the inherited colour; an unparseable colour gives null.
        val col = if (v.equals("currentColor", true)) st.color else Css.color(v) ?: return null
        p.color = col
        // Multiplies the colour's own alpha by the opacity; alpha 255 with opacity 0.5 gives 127.
        p.alpha = (Css.alphaOf(col) * opacity).toInt()
        return p
    }

    private fun gradient(g: GEl, r: RectF): Shader? {
        // Stops come from the gradient's own children, or else from those of the gradient its href
        // names; only the stops carry over, not other attributes.
        val stops = g.children.filterIsInstance<GEl>().filter { it.tag == "stop" }
            .ifEmpty { (g.attrStr("href") ?: g.attrStr("xlinkHref"))?.removePrefix("#")?.let { ids[it] }?.children?.filterIsInstance<GEl>()?.filter { it.tag == "stop" } ?: emptyList() }
        if (stops.isEmpty()) return null
        val colors = IntArray(stops.size) { i ->
            val s = stops[i]
            // A missing stopColor is black, and stopOpacity scales its alpha.
            val col = Css.color(str(s, "stopColor")) ?: 0xFF000000.toInt()
            val a = (str(s, "stopOpacity")?.toFloatOrNull() ?: 1f).coerceIn(0f, 1f)
            (col and 0xFFFFFF) or ((Css.alphaOf(col) * a).toInt() shl 24)
        }
        var last = 0f
        // Offsets are forced to be non-decreasing and within 0..1; "0.6", "0.3", "120%" become
        // 0.6, 0.6, 1.
        val pos = FloatArray(stops.size) { i -> frac(stops[i].attrStr("offset"), 0f).coerceIn(last, 1f).also { last = it } }
        // objectBoundingBox, the default, reads coordinates as fractions of the bounds;
        // userSpaceOnUse reads lengths, with missing ones falling back to fractions of the bounds.
        val box = g.attrStr("gradientUnits") != "userSpaceOnUse"
        // With bounds left 10 and width 200, x1 "25%" gives 10 + 0.25 * 200 = 60.
        fun x(k: String, d: Float) = if (box) r.left + frac(g.attrStr(k), d) * r.width() else lenAttr(g, k) ?: (r.left + d * r.width())
        fun y(k: String, d: Float) = if (box) r.top + frac(g.attrStr(k), d) * r.height() else lenAttr(g, k) ?: (r.top + d * r.height())
        return if (g.tag == "radialGradient") {
            // In box units r is a fraction of sqrt((w² + h²) / 2); a 100x100 box with r 0.5 gives
            // 50.
            val rr = if (box) frac(g.attrStr("r"), 0.5f) * sqrt((r.width() * r.width() + r.height() * r.height()) / 2f) else lenAttr(g, "r") ?: (r.width() / 2f)
            // The radius is floored at 0.01 so it stays positive.
            RadialGradient(x("cx", 0.5f), y("cy", 0.5f), max(0.01f, rr), colors, pos, Shader.TileMode.CLAMP)
        } else {
            // The default runs horizontally from the left edge to the right edge.
            LinearGradient(x("x1", 0f), y("y1", 0f), x("x2", 1f), y("y2", 0f), colors, pos, Shader.TileMode.CLAMP)
        }
    }

    private fun clipOf(el: GEl): Path? {
        // Only the url(...) form clips.
        val ref = str(el, "clipPath")?.takeIf { it.startsWith("url(") } ?: return null
        val cp = ids[ref.substringAfter("#").substringBefore(")").trim('"', '\'')] ?: return null
        val out = Path()
        // Unions the outlines of the clip children, each moved by its own transform.
        for (k in cp.children) if (k is GEl) shapePath(k)?.let { p -> transformOf(k)?.let { p.transform(it) }; out.addPath(p) }
        return out
    }

    /** The outline of a basic shape or path element, in its own user space; null for other tags. */
    private fun shapePath(el: GEl): Path? {
        val p = Path()
        when (el.tag) {
            "rect" -> {
                val w = num(el, "width"); val h = num(el, "height")
                // A non-positive width or height draws nothing.
                if (w <= 0f || h <= 0f) return null
                var rx = lenAttr(el, "rx"); var ry = lenAttr(el, "ry")
                // A missing radius copies the other one (rx 5 alone gives ry 5); radii are then
                // capped at half the width and half the height.
                if (rx == null) rx = ry; if (ry == null) ry = rx
                val r = RectF(num(el, "x"), num(el, "y"), num(el, "x") + w, num(el, "y") + h)
                if ((rx ?: 0f) > 0f) p.addRoundRect(r, min(rx!!, w / 2f), min(ry!!, h / 2f), Path.Direction.CW) else p.addRect(r, Path.Direction.CW)
            }
            "circle" -> { val r = num(el, "r"); if (r <= 0f) return null; p.addCircle(num(el, "cx"), num(el, "cy"), r, Path.Direction.CW) }
            "ellipse" -> {
                val rx = num(el, "rx"); val ry = num(el, "ry"); if (rx <= 0f || ry <= 0f) return null
                p.addOval(RectF(num(el, "cx") - rx, num(el, "cy") - ry, num(el, "cx") + rx, num(el, "cy") + ry), Path.Direction.CW)
            }
            "line" -> { p.moveTo(num(el, "x1"), num(el, "y1")); p.lineTo(num(el, "x2"), num(el, "y2")) }
            "polyline", "polygon" -> {
                // Splits on spaces, commas, newlines and tabs; an odd trailing coordinate is
                // ignored.
                val v = el.attrStr("points")?.split(' ', ',', '\n', '\t')?.mapNotNull { it.trim().toFloatOrNull() } ?: return null
                // Fewer than two points gives no path.
                if (v.size < 4) return null
                p.moveTo(v[0], v[1])
                var i = 2
                while (i + 1 < v.size) { p.lineTo(v[i], v[i + 1]); i += 2 }
                if (el.tag == "polygon") p.close()
            }
            "path" -> return el.attrStr("d")?.let { SvgPath.parse(it) }
            else -> return null
        }
        return p
    }

    // ---------------------------------------------------------------- attributes

    private fun str(el: GEl, k: String): String? = (el.style[k] ?: el.attrs[k])?.let {
        // An integral Double is printed without ".0" (2.0 gives "2"); style values win over
        // attributes.
        if (it is Double && it == Math.floor(it)) it.toLong().toString() else it.toString()
    }

    /**
     * Missing or unparseable lengths count as 0.
     */
    private fun num(el: GEl, k: String): Float = lenAttr(el, k) ?: 0f

    private fun lenAttr(el: GEl, k: String): Float? {
        // Numbers are used as they are; strings go through Css.parseLen, and auto or percentage
        // values give null, so callers fall back to their defaults.
        val v = el.style[k] ?: el.attrs[k] ?: return null
        if (v is Number) return v.toFloat()
        return Css.parseLen(v.toString())?.takeIf { !it.auto && !it.isPct }?.resolve(0f, 16f)
    }

    /** "50%" → 0.5, "0.3" → 0.3. */
    private fun frac(v: String?, d: Float): Float {
        // "50%" gives 0.5; an unparseable value returns d.
        val t = v?.trim() ?: return d
        return if (t.endsWith("%")) (t.dropLast(1).toFloatOrNull() ?: return d) / 100f else t.toFloatOrNull() ?: d
    }

    private fun styleOf(el: GEl, p: St): St {
        // Each field takes this element's value or else the parent's; opacity is not part of St,
        // because node applies it as a group layer.
        val fill = str(el, "fill") ?: p.fill
        val stroke = str(el, "stroke") ?: p.stroke
        // An unparseable colour keeps the parent's colour.
        val color = str(el, "color")?.let { Css.color(it) } ?: p.color
        return St(
            fill = fill, stroke = stroke,
            strokeW = lenAttr(el, "strokeWidth") ?: p.strokeW,
            fillOpacity = str(el, "fillOpacity")?.toFloatOrNull()?.coerceIn(0f, 1f) ?: p.fillOpacity,
            strokeOpacity = str(el, "strokeOpacity")?.toFloatOrNull()?.coerceIn(0f, 1f) ?: p.strokeOpacity,
            fontSize = lenAttr(el, "fontSize") ?: p.fontSize,
            fontFamily = str(el, "fontFamily") ?: p.fontFamily,
            fontWeight = str(el, "fontWeight")?.let { if (it == "bold") 700 else if (it == "normal") 400 else it.toIntOrNull() } ?: p.fontWeight,
            anchor = str(el, "textAnchor") ?: p.anchor,
            color = color,
            fillRule = str(el, "fillRule") ?: p.fillRule,
            dash = str(el, "strokeDasharray") ?: p.dash,
            cap = str(el, "strokeLinecap") ?: p.cap,
            join = str(el, "strokeLinejoin") ?: p.join,
        )
    }

    /**
     * Requires exactly four numbers with positive width and height, else null.
     */
    private fun viewBox(el: GEl): List<Float>? =
        el.attrStr("viewBox")?.split(' ', ',')?.mapNotNull { it.trim().toFloatOrNull() }?.takeIf { it.size == 4 && it[2] > 0f && it[3] > 0f }

    /** Maps [el]'s viewBox onto a [w] x [h] viewport per preserveAspectRatio (default xMidYMid meet). */
    private fun viewBoxMatrix(el: GEl, w: Float, h: Float): Matrix {
        val m = Matrix()
        val vb = viewBox(el) ?: return m
        val par = el.attrStr("preserveAspectRatio")?.trim() ?: "xMidYMid meet"
        // viewBox 0 0 100 50 into 200 x 200 gives sx 2, sy 4; meet picks 2, ty = (200 - 100) * 0.5
        // = 50; slice picks 4, tx = (200 - 400) * 0.5 = -100.
        var sx = w / vb[2]; var sy = h / vb[3]
        if (!par.startsWith("none")) {
            val s = if (par.endsWith("slice")) max(sx, sy) else min(sx, sy)
            sx = s; sy = s
        }
        // The alignment token comes before the space; with "none" the offsets are forced to 0.
        val align = par.substringBefore(' ')
        val ax = when { align.startsWith("xMin") -> 0f; align.startsWith("xMax") -> 1f; else -> 0.5f }
        val ay = when { align.endsWith("YMin") -> 0f; align.endsWith("YMax") -> 1f; else -> 0.5f }
        val tx = if (par.startsWith("none")) 0f else (w - vb[2] * sx) * ax
        val ty = if (par.startsWith("none")) 0f else (h - vb[3] * sy) * ay
        // Moves the viewBox origin to 0, then scales, then shifts for alignment.
        m.setTranslate(-vb[0], -vb[1])
        m.postScale(sx, sy)
        m.postTranslate(tx, ty)
        return m
    }

    /** The SVG `transform` attribute (matrix, translate, scale, rotate, skewX, skewY) as a matrix. */
    private fun transformOf(el: GEl): Matrix? {
        // Functions are applied with preConcat from left to right, so the leftmost one is
        // outermost; "translate(10) scale(2)" maps (1, 0) to (12, 0).
        val t = el.attrStr("transform")?.takeIf { it.isNotBlank() } ?: return null
        val m = Matrix()
        // Captures each function name and its argument list.
        Regex("""(\w+)\s*\(([^)]*)\)""").findAll(t).forEach { r ->
            val a = r.groupValues[2].split(' ', ',').mapNotNull { it.trim().toFloatOrNull() }
            val one = Matrix()
            // matrix(a b c d e f) fills Android's row-major layout [a c e; b d f; 0 0 1]; rotate
            // takes an optional pivot; skew uses the tangent of degrees; a wrong argument count or
            // an unknown name adds the identity.
            when (r.groupValues[1]) {
                "matrix" -> if (a.size == 6) one.setValues(floatArrayOf(a[0], a[2], a[4], a[1], a[3], a[5], 0f, 0f, 1f))
                "translate" -> one.setTranslate(a.getOrElse(0) { 0f }, a.getOrElse(1) { 0f })
                "scale" -> one.setScale(a.getOrElse(0) { 1f }, a.getOrElse(1) { a.getOrElse(0) { 1f } })
                "rotate" -> if (a.size >= 3) one.setRotate(a[0], a[1], a[2]) else one.setRotate(a.getOrElse(0) { 0f })
                "skewX" -> one.setSkew(Math.tan(Math.toRadians(a.getOrElse(0) { 0f }.toDouble())).toFloat(), 0f)
                "skewY" -> one.setSkew(0f, Math.tan(Math.toRadians(a.getOrElse(0) { 0f }.toDouble())).toFloat())
            }
            m.preConcat(one)
        }
        return m
    }
}
