package com.rentaro.render.graphics.layout

import com.rentaro.render.graphics.css.Css
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.dom.GNode
import com.rentaro.render.graphics.dom.GText
import com.rentaro.render.graphics.text.TextKit
import kotlin.math.max
import kotlin.math.min

/** Block, inline, flex and grid layout for a parsed node tree. */
class Layout(private val tk: TextKit, private val preflight: Boolean = true) {

    private lateinit var rootSize: Css.RootSize

    // Reuse of the last completed layout: a re-run with the same viewport and key
    // whose nodes differ only in paint-only styles keeps the previous geometry.
    var reuse: Boolean = false

    // Boxes in the order add() created them (null where a node made no box), so
    // a paint-only re-run can restyle in place instead of rebuilding the tree.
    private val made = java.util.ArrayList<Box?>()
    private var kept: Box? = null
    private var keptNodes: List<GNode>? = null
    private var keptW = 0f
    private var keptH = 0f
    private var keptFit = false
    private var keptStamp = 0L
    @Volatile var keptN = 0L
    @Volatile var laidOutN = 0L

    /**
     * Lay out the tree against the viewport. `stamp` is part of the reuse key:
     * a different stamp forces a fresh layout.
     */
    fun run(nodes: List<GNode>, w: Float, h: Float, fit: Boolean = false, stamp: Long = 0L): Box {
        val k = kept
        if (reuse && k != null && w == keptW && h == keptH
            && fit == keptFit && stamp == keptStamp) {
            val knodes = keptNodes!!
            // Identical node list: nothing to do. A new list is reused when it
            // matches structurally and only paint-relevant styles changed.
            if (nodes === knodes) { keptN++; return k }
            if (sameNodes(knodes, nodes) && restyle(k, nodes)) {
                keptNodes = nodes
                keptN++
                return k
            }
        }
        kept = null; keptNodes = null
        val box = layOut(nodes, w, h, fit)
        laidOutN++
        if (reuse) { kept = box; keptNodes = nodes; keptW = w; keptH = h; keptFit = fit; keptStamp = stamp }
        return box
    }

    /** Text trace of the box tree, one box per line, indented by depth. */
    fun dump(b: Box, depth: Int = 0, sb: StringBuilder = StringBuilder()): StringBuilder {
        sb.append("  ".repeat(depth)).append(b.tag).append(' ').append(b.s.display)
            .append(' ').append(b.s.position)
            .append("").append(b.x).append("").append(b.y).append("").append(b.w)
            .append("").append(b.h)
        if (b.text != null) sb.append(" \"").append(b.text!!.take(30)).append('"')
        b.lines?.let { ll -> sb.append(" lines=").append(ll.size)
            for (l in ll) sb.append("").append(l.y).append("").append(l.h)
                .append(" base=").append(l.baseline)
                .append(" ").append(l.frags.joinToString(transform = { (if (it is TextFrag) it.text else "atom") + "@" + it.x })).append("]")
        }
        sb.append('\n')
        b.anon?.forEach { dump(it, depth + 1, sb) }
        for (k in b.kids) {
            // A text child is shown through its anonymous wrapper, if it has one.
            val shown = if (k.isText) k.anonItem?.takeIf { it !== b } ?: continue else k
            dump(shown, depth + 1, sb)
        }
        return sb
    }

    private fun layOut(nodes: List<GNode>, w: Float, h: Float, fit: Boolean): Box {
        rootSize = Css.RootSize(w, h)
        made.clear()
        val root = CStyle().also {
            it.display = "block"; it.position = "relative"
            it.width = Css.Len(w); it.height = Css.Len(h)
            // Root defaults.
            it.fontStack = listOf("Geist", "sans-serif")
            it.color = 0xFFFFFFFF.toInt()
            if (preflight) { it.lineHeight = LineHeight.Mult(1.5f); it.borderBox = true }
        }
        val root0 = Box(null, root, null).also { it.cb = it }
        for (n in nodes) add(root0, n, root0)
        layoutBlock(root0, w, w, h, false, w, h)
        root0.rx = 0f; root0.ry = 0f
        place(root0, 0f, 0f)
        if (fit && fitText(root0)) {               // fonts were scaled down: lay out again
            clear(root0)
            layoutBlock(root0, w, w, h, false, w, h); place(root0, 0f, 0f)
        }
        return root0
    }

    private fun add(parent: Box, n: GNode, posAnc0: Box) {
        var posAnc = posAnc0
        val slot = made.size; made += null
        if (n is GText) {
            if (parent.isSvg) return
            val ts = parent.s.child().also { it.display = "inline" }
            val tb = Box(null, ts, parent)
            tb.text = transformText(n.text, parent.s.textTransform)
            parent.kids += tb; made[slot] = tb; return                   // raw text node
        }
        n as GEl
        // `parent` is already this element's inheritance parent, so just cascade.
        val s = CStyle.of(n.tag, n.style, parent.s, rootSize, preflight)
        if (s.display == "none") return
        if (s.display == "contents") {   // box vanishes - its children attach straight to the parent
            for (k in n.children) add(parent, k, posAnc); return
        }
        if (n.tag == "") {
            parent.kids += Box(n, s.also { it.display = "" }, parent)
            made[slot] = parent.kids.last(); return
        }
        val b = Box(n, s, parent); made[slot] = b
        // Blockify: out-of-flow items and children of flex/grid containers are blockified.
        if (s.outOfFlow || parent.s.isFlex || parent.s.isGrid) {
            s.display = blockify(s.display)
        }
        b.cb = posAnc
        if (s.outOfFlow) posAnc.absKids += b
        parent.kids += b
        if (n.tag == "svg" || n.tag == "img") return
        val newAnc = if (s.positioned || s.transform != null || s.filter != null ||
            s.perspective != null || s.translate != null || s.scale != null || s.rotate != null) b else posAnc
        for (k in n.children) add(b, k, newAnc)
    }

    // -- subtree reuse: structural diff of the parsed tree --------------------

    private fun sameNodes(a: List<GNode>, b: List<GNode>): Boolean =
        a.size == b.size && a.indices.all { sameNode(a[it], b[it]) }

    private fun sameNode(a: GNode, b: GNode): Boolean {
        if (a === b) return true
        if (a is GText) return b is GText && a.text == b.text
        a as GEl
        // Same tag and equal layout-relevant style. svg, img and canvas also need
        // equal attributes; the children of svg and img are not compared.
        if (b !is GEl || a.tag != b.tag || !sameStyle(a.style, b.style)) return false
        if ((a.tag == "svg" || a.tag == "img" || a.tag == "canvas") &&
            a.attrs != b.attrs) return false
        if (a.tag == "svg" || a.tag == "img") return true
        return sameNodes(a.children, b.children)
    }

    private companion object {
        // Properties that never enter layout: a change in any of them restyles in
        // place. Anything not here forces a relayout.
        val PAINT_ONLY: HashSet<String> = hashSetOf(
            "color", "textShadow", "WebkitTextStroke", "WebkitTextStrokeWidth",
            "WebkitTextStrokeColor", "WebkitTextFillColor", "visibility",
            "paintOrder", "textDecoration", "textDecorationLine",
            "textDecorationColor", "textDecorationThickness", "textUnderlineOffset",
            "borderColor", "borderTopColor", "borderRightColor", "borderBottomColor",
            "borderLeftColor", "borderRadius", "borderTopLeftRadius",
            "borderTopRightRadius", "borderBottomRightRadius", "borderBottomLeftRadius",
            "background", "backgroundColor", "backgroundImage", "backgroundSize",
            "backgroundPosition", "backgroundRepeat", "backgroundClip",
            "WebkitBackgroundClip", "opacity", "transform", "transformOrigin",
            "translate", "rotate", "scale", "perspective", "perspectiveOrigin",
            "transformStyle", "backfaceVisibility", "WebkitBackfaceVisibility",
            "transformBox", "zIndex", "filter", "mixBlendMode", "clipPath",
            "WebkitClipPath", "maskImage", "WebkitMaskImage", "mask", "WebkitMask",
            "maskSize", "WebkitMaskSize", "maskPosition", "WebkitMaskPosition",
            "maskRepeat", "WebkitMaskRepeat", "boxShadow", "willChange")
    }

    // Equal where it can affect geometry (same non-paint entries in the same
    // order); paint-only deltas allowed.
    private fun sameStyle(a: Map<String, Any?>, b: Map<String, Any?>): Boolean {
        if (a === b) return true
        val ea = a.entries.iterator(); val eb = b.entries.iterator()
        while (true) {
            val x: Map.Entry<String, Any?>?
            if (ea.hasNext()) {
                val e = ea.next()
                if (e.key in PAINT_ONLY) continue
                x = e
            } else x = null
            var y: Map.Entry<String, Any?>? = null
            while (eb.hasNext()) {
                val e = eb.next()
                if (e.key !in PAINT_ONLY) { y = e; break }
            }
            if (x == null) return y == null
            if (y == null) return false
            if (x.key != y.key || x.value != y.value) return false
        }
    }

    // Restyle a reused tree from the new parse: walk `made` and the nodes in
    // lockstep (the same order add() followed), copy paint-relevant CStyle
    // fields and re-point Box.el at the new GEl. Layout state is untouched.
    // Returns false on any structural mismatch; boxes may then be partly
    // restyled, and the caller lays out from scratch.
    private fun restyle(root: Box, nodes: List<GNode>): Boolean {
        var pos = 0
        fun visit(n: GNode, parentCStyle: CStyle): Boolean {
            if (pos >= made.size) return false
            val b = made[pos++]
            if (n is GText) {
                if (b == null || !b.isText) return false
                b.s.copyPaintFrom(parentCStyle.child())
                return true
            }
            n as GEl
            val s = CStyle.of(n.tag, n.style, parentCStyle, rootSize, preflight)
            if (s.display == "none") return b == null   // was not created; must still not be
            if (s.display == "contents") {
                // A contents element made no box in the original pass either.
                if (b != null) return false
                for (k in n.children) if (!visit(k, parentCStyle)) return false
                return true
            }
            if (b == null || b.el?.tag != n.tag) return false
            // A change in whether the box holds absolute children matters only
            // when there are such children below it.
            if (s.holdsAbs != b.s.holdsAbs && hasAbsInside(b)) return false
            // An inline box that starts or stops painting its own box needs a relayout.
            if (b.s.display == "inline" && s.paintsOwnBox != b.s.paintsOwnBox) return false
            b.s.copyPaintFrom(s)
            b.el = n
            if (n.tag == "" || n.tag == "svg" || n.tag == "img") return true
            for (k in n.children) if (!visit(k, s)) return false
            return true
        }
        for (n in nodes) if (!visit(n, root.s)) return false
        if (pos != made.size) return false
        restyleAnon(root)
        return true
    }

    // True when any descendant of b is out of flow.
    private fun hasAbsInside(b: Box): Boolean =
        b.kids.any { it.s.outOfFlow || hasAbsInside(it) }

    // Anonymous wrapper boxes have no element; they style as children of their parent.
    private fun restyleAnon(b: Box) {
        b.anon?.forEach { a -> a.parent?.let { a.s.copyPaintFrom(it.s.child()) } }
        for (k in b.kids) {
            if (k.isText) k.anonItem?.let { a ->
                if (a.el == null && a !== b) a.parent?.let { a.s.copyPaintFrom(it.s.child()) }
            }
            else restyleAnon(k)
        }
    }

    private fun blockify(d: String): String = when (d) {
        "inline-flex" -> "flex"; "inline-grid" -> "grid"
        "inline", "inline-block" -> "block"; else -> d
    }

    private fun transformText(t: String, tt: String): String = when (tt) {
        "uppercase" -> t.uppercase()
        "lowercase" -> t.lowercase()
        "capitalize" -> t.split(*charArrayOf()).joinToString(" ") { it.replaceFirstChar { c -> c.titlecase() } }
        else -> t
    }

    private fun clear(b: Box) {
        b.lines = null; b.inlineRects = null; b.intrinsicCache = null; b.baseline = null; b.laidOut = false
        for (k in b.kids) clear(k)
    }

    // -- dimension helpers ----------------------------------------------------------

    /** Resolve a length: percentages against `base`, em against `fs`, viewport units against the root size. */
    private fun resolveLen(len: Css.Len, base: Float, fs: Float): Float = len.resolve(base, fs, rootSize)
    private fun resolveBoxEdges(b: Box, cbW: Float) {
        val s = b.s
        for (i in 0..3) {
            b.p[i] = resolveLen(s.padding[i], cbW, s.fontSize).coerceAtLeast(0f)
            b.b[i] = if (s.borderStyle[i] == "none" || s.borderStyle[i] == "hidden") 0f else s.borderW[i]
            b.m[i] = if (s.margin[i].auto) 0f else resolveLen(s.margin[i], cbW, s.fontSize)
        }
    }

    private fun paddingBorderW(b: Box) = b.p[1] + b.p[3] + b.b[1] + b.b[3]
    private fun paddingBorderH(b: Box) = b.p[0] + b.p[2] + b.b[0] + b.b[2]

    /** Border-box specified width, or null. */
    private fun specW(b: Box, cbW: Float?): Float? {
        val w = b.s.width
        if (w == null || w.auto || (w.isPct && cbW == null)) return null
        val r = resolveLen(w, cbW ?: 0f, b.s.fontSize)
        return if (b.s.borderBox) maxOf(r, paddingBorderW(b)) else r + paddingBorderW(b)
    }

    private fun specH(b: Box, cbH: Float?): Float? {
        val h = b.s.height
        if (h == null || h.auto || (h.isPct && cbH == null)) return null
        val r = resolveLen(h, cbH ?: 0f, b.s.fontSize)
        return if (b.s.borderBox) maxOf(r, paddingBorderH(b)) else r + paddingBorderH(b)
    }

    private fun clampW(b: Box, w0: Float, cbW: Float?): Float {
        var w = w0
        b.s.maxW?.let { if (!it.isPct || cbW != null) w = minOf(w, resolveLen(it, cbW ?: 0f, b.s.fontSize) + if (b.s.borderBox) 0f else paddingBorderW(b)) }
        b.s.minW?.let { if (!it.isPct || cbW != null) w = maxOf(w, resolveLen(it, cbW ?: 0f, b.s.fontSize) + if (b.s.borderBox) 0f else paddingBorderW(b)) }
        return maxOf(w, paddingBorderW(b))
    }

    private fun clampH(b: Box, h0: Float, cbH: Float?): Float {
        var h = h0
        b.s.maxH?.let { if (!it.isPct || cbH != null) h = minOf(h, resolveLen(it, cbH ?: 0f, b.s.fontSize) + if (b.s.borderBox) 0f else paddingBorderH(b)) }
        b.s.minH?.let { if (!it.isPct || cbH != null) h = maxOf(h, resolveLen(it, cbH ?: 0f, b.s.fontSize) + if (b.s.borderBox) 0f else paddingBorderH(b)) }
        return maxOf(h, paddingBorderH(b))
    }

    /** Size of a replaced element (border box). */
    private fun replacedSize(b: Box, cbW: Float?, cbH: Float?): Pair<Float, Float> {
        val el = b.el!!
        var w = specW(b, cbW); var h = specH(b, cbH)
        val aw = el.attr("width")?.let { attrLen(it, cbW) }
        val ah = el.attr("height")?.let { attrLen(it, cbH) }
        if (w == null) w = aw?.plus(paddingBorderW(b))
        if (h == null) h = ah?.plus(paddingBorderH(b))
        val vb = el.attrStr("viewBox")?.split(' ', ',')?.mapNotNull { it.toFloatOrNull() }
        val aspect = b.s.aspectRatio ?: vb?.takeIf { it.size == 4 && it[3] > 0 }?.let { it[2] / it[3] }
        if (w == null && h != null && aspect != null) w = (h - paddingBorderH(b)) * aspect + paddingBorderW(b)
        if (h == null && w != null && aspect != null) h = (w - paddingBorderW(b)) / aspect + paddingBorderH(b)
        if (w == null && h == null && b.tag == "svg") {
            w = cbW ?: 300f; h = if (aspect != null) (w - paddingBorderW(b)) / aspect + paddingBorderH(b) else 150f
        }
        w = clampW(b, w ?: 300f, cbW); h = clampH(b, h ?: 150f, cbH)
        return w to h
    }

    private fun attrLen(v: Any, base: Float?): Float? {
        if (v is Number) return v.toFloat()
        if (v is String) Css.parseLen(v)?.takeIf { !it.auto && (!it.isPct || base != null) }?.let { return it.resolve(base ?: 0f, 16f, rootSize) }
        return null
    }

    // -- block layout ---------------------------------------------------------------

    /**
     * Size and lay out a block-level box. Sets b.w and b.h (border box). `forcedW/H`
     * come from the parent (stretch or a flex-determined size).
     */
    fun layoutBlock(b: Box, availW: Float, cbW: Float, cbH: Float?, shrink: Boolean,
                    forcedW: Float? = null, forcedH: Float? = null) {
        resolveBoxEdges(b, cbW)
        // Replaced element.
        if (b.isReplaced) {
            val (iw, ih) = replacedSize(b, cbW, cbH)
            b.w = forcedW ?: iw
            // A forced width without a specified height scales the height by the
            // aspect ratio, unless the element has a height attribute.
            b.h = forcedH ?: if (forcedW != null && b.s.height == null) {
                val el = b.el!!
                val vb = el.attrStr("viewBox")?.split(' ', ',')?.mapNotNull { it.toFloatOrNull() }
                val aspect = b.s.aspectRatio ?: vb?.takeIf { it.size == 4 && it[3] > 0 }
                    ?.let { it[2] / it[3] }
                if (aspect != null && el.attr("height") == null)
                    (forcedW - paddingBorderW(b)) / aspect + paddingBorderH(b) else ih
            } else ih
            b.baseline = b.h + b.m[0]
            layoutAbsKids(b)
            return
        }
        var w = forcedW ?: specW(b, cbW)
        val h = forcedH ?: specH(b, cbH)
        // aspect-ratio with a resolved height but no width: width from the ratio.
        if (w == null && h != null && b.s.aspectRatio != null)
            w = (h - paddingBorderH(b)) * b.s.aspectRatio!! + paddingBorderW(b)
        if (w == null) {
            val pos = (availW - b.m[1] - b.m[3])
            w = if (shrink) {
                val (mn, mx) = intrinsic(b, cbW)
                minOf(maxOf(mn, pos), mx)                   // shrink-to-fit
            } else pos
        }
        w = if (forcedW != null) w else clampW(b, w, cbW)
        b.w = w
        // Block auto margins (not for forced widths or shrink-to-fit).
        if (!shrink && forcedW == null && b.s.margin[1].auto && b.s.margin[3].auto) {
            val free = availW - w
            if (free > 0f) { b.m[3] = free / 2; b.m[1] = free / 2 }
        } else if (!shrink && forcedW == null && b.s.margin[3].auto) {
            b.m[3] = maxOf(0f, availW - w - b.m[1])       // margin-left:auto = push-right
        }

        // A fixed height becomes the height percentage children resolve against.
        val contentH = layoutContent(b, b.contentW(),
            if (h != null) (h - paddingBorderH(b)).coerceAtLeast(0f) else null)

        // aspect-ratio derives the height from the width when no height is set.
        var hh = h ?: (contentH + paddingBorderH(b))
        if (h == null && b.s.aspectRatio != null && b.s.height == null) {
            hh = maxOf(hh, (w - paddingBorderW(b)) / b.s.aspectRatio!! + paddingBorderH(b))
        }
        b.h = if (forcedH != null) hh else clampH(b, hh, cbH)
        b.laidOut = true
        layoutAbsKids(b)
    }

    /** Lay out b's children into its content box; returns the content height.
     *  cw = content-box width; ch = content-box height, if definite. */
    private fun layoutContent(b: Box, cw: Float, ch: Float?): Float = when {
        b.s.isFlex -> layoutFlex(b, cw, ch)
        b.s.isGrid -> layoutGrid(b, cw, ch)
        else -> layoutFlow(b, cw, ch)
    }

    private fun isInlineLevel(k: Box) = k.isText || k.s.display == "" || k.s.inlineLevel

    private fun layoutFlow(b: Box, cw: Float, ch: Float?): Float {
        val flow = b.kids.filter { !it.s.outOfFlow }
        val ox = b.b[3] + b.p[3]
        val oy = b.b[0] + b.p[0]
        if (flow.isEmpty()) {
            for (k in b.kids) if (k.s.outOfFlow) setStatic(k, b, ox, oy)
            return 0f
        }
        if (flow.any { !isInlineLevel(it) }) {
            // Mixed block and inline content: blocks stack, and maximal runs of
            // inline-level content are wrapped in anonymous blocks.
            var y = 0f
            var prev = 0f
            var first = true
            val run = ArrayList<Box>()
            // Each run becomes an anonymous block registered in b.anon.
            b.anon = null                  // a re-layout drops the blocks of the earlier pass
            fun flushRun() {
                if (run.isEmpty()) return
                // Whitespace-only runs that collapse produce no box.
                if (run.all { it.isText && it.text!!.isBlank() &&
                    (it.s.whiteSpace == "normal" || it.s.whiteSpace == "nowrap") }) { run.clear(); return }
                val a = Box(null, b.s.child().also { it.display = "block" }, b)
                a.kids += run; a.cb = b.cb
                val gap = if (first) 0f else prev
                y += gap
                val ahh = layoutInline(a, run, cw, 0f, 0f)
                a.w = cw; a.h = ahh; a.rx = ox; a.ry = oy + y
                if (b.baseline == null) a.baseline?.let { b.baseline = oy + y + it }
                b.anon = (b.anon ?: ArrayList()).also { it += a }
                run.forEach { it.anonOwner = a }
                y += ahh; prev = 0f; first = false; run.clear()
            }
            for (k in b.kids) {
                if (k.s.outOfFlow) { setStatic(k, b, ox, oy + y + (if (first) 0f else prev)); continue }
                if (isInlineLevel(k)) run += k
                else {
                    flushRun()
                    layoutBlock(k, cw, cw, ch, false)
                    val gap = if (first) k.m[0] else collapseMargins(prev, k.m[0])
                    y += gap
                    k.rx = ox + k.m[3]; k.ry = oy + y
                    if (b.baseline == null) k.baseline?.let { b.baseline = oy + y + it }
                    y += k.h; prev = k.m[2]; first = false
                }
            }
            flushRun()
            y += prev
            return y
        }
        // Inline-only content: all children form one inline formatting context.
        return layoutInline(b, b.kids, cw, ox, oy)
    }

    // Collapsing of adjacent vertical margins.
    private fun collapseMargins(a: Float, b: Float): Float =
        if (a >= 0 && b >= 0) maxOf(a, b) else if (a < 0 && b < 0) minOf(a, b) else a + b

    private fun setStatic(k: Box, parent: Box, x: Float, y: Float) {
        k.staticParent = parent; k.staticX = x; k.staticY = y
    }

    private fun layoutAbsKids(cb: Box) { for (a in cb.absKids) layoutAbs(a, cb) }

    /**
     * Lay out an absolutely positioned box against the padding box of its containing
     * block. With both opposite insets set and no size, the size fills the gap; with
     * both insets auto, the box keeps its static position (resolved in place()).
     */
    private fun layoutAbs(a: Box, cb: Box) {
        val s = a.s
        val cbW = cb.paddingBoxW(); val cbH = cb.paddingBoxH()
        resolveBoxEdges(a, cbW)
        val fs = s.fontSize
        val l = s.left?.takeUnless { it.auto }?.let { resolveLen(it, cbW, fs) }
        val r = s.right?.takeUnless { it.auto }?.let { resolveLen(it, cbW, fs) }
        val t = s.top?.takeUnless { it.auto }?.let { resolveLen(it, cbH, fs) }
        val bo = s.bottom?.takeUnless { it.auto }?.let { resolveLen(it, cbH, fs) }
        if (a.isReplaced) {
            val (iw, ih) = replacedSize(a, cbW, cbH)
            val w = if (s.width == null && l != null && r != null) cbW - l - r - a.m[1] - a.m[3] else iw
            var h = if (s.height == null && t != null && bo != null) cbH - t - bo - a.m[0] - a.m[2] else ih
            if (s.width == null && l != null && r != null && s.height == null && (t == null || bo == null)) {
                // Width from the insets: height from the aspect ratio (or svg viewBox).
                val el = a.el!!
                val vb = el.attrStr("viewBox")?.split(' ', ',')?.mapNotNull { it.toFloatOrNull() }
                val aspect = s.aspectRatio ?: vb?.takeIf { it.size == 4 && it[3] > 0 }?.let { it[2] / it[3] }
                if (aspect != null && el.attr("height") == null) h = (w - paddingBorderW(a)) / aspect + paddingBorderH(a)
            }
            layoutBlock(a, cbW, cbW, cbH, true, w, h)
        } else {
            var w = specW(a, cbW); var h = specH(a, cbH)
            if (w == null && l != null && r != null) w = clampW(a, cbW - l - r - a.m[1] - a.m[3], cbW)
            if (w == null && h != null && s.aspectRatio != null) w = (h - paddingBorderH(a)) * s.aspectRatio!! + paddingBorderW(a)
            if (h == null && t != null && bo != null) h = clampH(a, cbH - t - bo - a.m[0] - a.m[2], cbH)
            if (w == null) layoutBlock(a, cbW - (l ?: 0f) - (r ?: 0f), cbW, cbH, true, null, h)
            else layoutBlock(a, cbW, cbW, cbH, true, clampW(a, w, cbW), h)
        }
        // Auto margins absorb leftover space when a size was fixed and both insets are set (centering).
        if (l != null && r != null && s.width != null) {
            val free = cbW - l - r - a.w
            if (s.margin[1].auto && s.margin[3].auto) { a.m[3] = free / 2; a.m[1] = free / 2 }
        }
        if (t != null && bo != null && s.height != null) {
            val free = cbH - t - bo - a.h
            if (s.margin[0].auto && s.margin[2].auto) { a.m[0] = free / 2; a.m[2] = free / 2 }
        }
        a.absFromStatic[0] = l == null && r == null
        a.absFromStatic[1] = t == null && bo == null
        a.rx = when {
            l != null -> l + a.m[3]
            r != null -> cbW - r - a.m[1] - a.w
            else -> 0f
        }
        a.ry = when {
            t != null -> t + a.m[0]
            bo != null -> cbH - bo - a.m[2] - a.h
            else -> 0f
        }
    }

    /** Place the laid-out tree. (ox, oy) is the parent origin. */
    private fun place(b: Box, ox: Float, oy: Float) {
        // An inline box holding absolute children is positioned from its inline owner.
        val o = if (b.s.display == "inline" && b.absKids.isNotEmpty()) b.inlineOwner else null
        val px = if (o != null) o.x else ox
        val py = if (o != null) o.y else oy
        b.x = px + b.rx
        b.y = py + b.ry
        b.anon?.forEach { a ->
            a.x = b.x + a.rx; a.y = b.y + a.ry
            placeInline(a)
        }
        if (b.lines != null) placeInline(b)
        for (k in b.kids) {
            if (k.isText) {
                k.anonItem?.let { if (it !== b) place(it, b.x, b.y) }
            } else if (!k.s.outOfFlow && !k.inLine) {
                // Children of an anonymous block are placed through it, except
                // inline boxes that hold absolute children.
                if (k.anonOwner != null) {
                    if (k.s.display == "inline" && k.absKids.isNotEmpty() && k.inlineOwner != null)
                        place(k, b.x, b.y)
                } else place(k, b.x, b.y)
            }
        }
        for (a in b.absKids) {
            var ax = b.paddingBoxX() + a.rx
            var ay = b.paddingBoxY() + a.ry
            // Axes with both insets auto use the static position in the parent.
            val sp = a.staticParent
            if (a.absFromStatic[0] && sp != null) ax = sp.x + a.staticX + a.m[3]
            if (a.absFromStatic[1] && sp != null) ay = sp.y + a.staticY + a.m[0]
            // Static position inside a flex container follows its justify/align.
            val fs = a.flexStatic
            if (fs != null && sp === fs) {
                val ir = fs.s.isRow
                val fx = fs.contentW() - a.w - a.m[1] - a.m[3]
                val fy = fs.contentH() - a.h - a.m[0] - a.m[2]
                val jc = fs.s.justify
                val ai = a.s.alignSelf.let { if (it == "auto") null else it } ?: fs.s.alignItems
                if (a.absFromStatic[0]) ax += if (ir) placeOff(jc, fx) else placeOff(ai, fx)
                if (a.absFromStatic[1]) ay += if (ir) placeOff(ai, fy) else placeOff(jc, fy)
            }
            // The position is absolute now; clear the relative offsets before recursing.
            a.rx = 0f; a.ry = 0f
            place(a, ax, ay)
        }
    }

    // Place the atomic inline boxes of c's lines relative to c.
    private fun placeInline(c: Box) {
        c.lines?.forEach { l -> l.frags.forEach { f ->
            if (f is AtomFrag) place(f.box, c.x, c.y)
        } }
    }

    private fun placeOff(s: String?, f: Float): Float = when (s) {
        "end", "flex-end", "right" -> f
        "center" -> f / 2
        else -> 0f
    }

    // -- intrinsic sizes (border box; min-content to max-content) -------------------

    fun intrinsic(b: Box, cbW: Float?): Pair<Float, Float> {
        b.intrinsicCache?.let { return it[0] to it[1] }
        resolveBoxEdges(b, cbW ?: 0f)    // percentage padding resolves against the query's cb
        val res: Pair<Float, Float> = when {
            b.isReplaced -> { val (w, _) = replacedSize(b, cbW, null); w to w }
            else -> specW(b, cbW)?.let { it to it } ?: run {
                val (mn, mx) = intrinsicContent(b, cbW)
                clampW(b, mn + paddingBorderW(b), cbW) to clampW(b, mx + paddingBorderW(b), cbW)
            }
        }
        b.intrinsicCache = floatArrayOf(res.first, res.second)
        return res
    }

    private fun kidMargins(k: Box, cbW: Float?): Float {
        var m = 0f
        if (!k.s.margin[1].auto) m += resolveLen(k.s.margin[1], cbW ?: 0f, k.s.fontSize)
        if (!k.s.margin[3].auto) m += resolveLen(k.s.margin[3], cbW ?: 0f, k.s.fontSize)
        return m
    }

    /** Content-box intrinsic min/max widths. */
    private fun intrinsicContent(b: Box, cbW: Float?): Pair<Float, Float> {
        val kids = b.kids.filter { !it.s.outOfFlow }
        if (kids.isEmpty()) return 0f to 0f
        val contentW = cbW?.let { (specW(b, it) ?: it) - paddingBorderW(b) }
        if (b.s.isFlex) {
            val mainGap = resolveLen(if (b.s.isRow) b.s.colGap else b.s.rowGap, contentW ?: 0f, b.s.fontSize)
            var mn = 0f; var mx = 0f
            var first = true
            for (k0 in kids) {
                val k = if (k0.isText) wrapText(b, k0) else k0
                val (iw, ih) = intrinsic(k, contentW)
                val km = kidMargins(k, contentW)
                val outA = ih + km
                if (b.s.isRow) {
                    mx += outA + if (!first) mainGap else 0f
                    if (b.s.flexWrap) mn = maxOf(mn, iw + km) else mn += iw + km + if (!first) mainGap else 0f
                } else { mx = maxOf(mx, outA); mn = maxOf(mn, iw + km) }
                first = false
            }
            return mn to mx
        }
        if (b.s.isGrid) {
            val tracks = gridTracks(b.s.gridCols, contentW ?: 0f, b.s.fontSize)
            val ncols = maxOf(1, tracks.size)
            val colGap = resolveLen(b.s.colGap, contentW ?: 0f, b.s.fontSize)
            // widestMax: largest max-content item; widestMin: largest min-content item.
            var widestMax = 0f; var widestMin = 0f
            for (k in kids) { val (mi, ma) = intrinsic(if (k.isText) wrapText(b, k) else k, contentW)
                widestMax = maxOf(widestMax, ma + kidMargins(k, contentW)); widestMin = maxOf(widestMin, mi + kidMargins(k, contentW)) }
            val fixed = tracks.filter { it > 0 }.sum(); val flexN = tracks.count { it <= 0f }.coerceAtLeast(if (tracks.isEmpty()) 1 else 0)
            return (widestMin * flexN + fixed + colGap * (ncols - 1)) to (fixed + flexN * widestMax + colGap * (ncols - 1))
        }
        // Block content with any block-level child: block items include their margins,
        // runs of inline-level items are measured as line boxes.
        if (kids.any { !isInlineLevel(it) }) {
            var mn = 0f; var mx = 0f
            var i = 0
            while (i < kids.size) {
                val k = kids[i]
                if (isInlineLevel(k)) {
                    val run = ArrayList<Box>()
                    while (i < kids.size && isInlineLevel(kids[i])) { run += kids[i]; i++ }
                    val (rmn, rmx) = inlineIntrinsic(run, contentW)
                    mn = maxOf(mn, rmn); mx = maxOf(mx, rmx)
                    continue
                }
                val (kmn, kmx) = intrinsic(k, contentW)
                val km = kidMargins(k, contentW)
                mn = maxOf(mn, kmn + km); mx = maxOf(mx, kmx + km)
                i++
            }
            return mn to mx
        }
        return inlineIntrinsic(kids, contentW)
    }

    /** Wrap a bare text child in an anonymous block (flex/grid item rule). Memoized
     *  on the child, so the wrapper is the same in the intrinsic pass and layout. */
    private fun wrapText(parent: Box, t: Box): Box {
        t.anonItem?.let { return it }
        val a = Box(null, parent.s.child().also { it.display = "block" }, parent)
        a.kids += t; a.cb = parent.cb
        t.anonItem = a
        return a
    }

    // -- inline formatting context ------------------------------------------------

    private fun whiteSpaceOf(s: CStyle) = s.whiteSpace
    private fun wraps(s: CStyle) = whiteSpaceOf(s) != "nowrap" && whiteSpaceOf(s) != ""

    /**
     * Flatten inline content into tokens. Text boxes become word/space tokens;
     * inline elements wrap their children in edge tokens.
     */
    private fun tokens(items: List<Box>, cw: Float?): List<Tok> {
        val out = ArrayList<Tok>()
        var needBreak = true          // leading spaces collapse
        fun walk(k: Box) {
            if (k.s.outOfFlow) { out += AbsTok(k); return }   // keeps its static position in the flow
            if (k.isText) {
                val s = k.s; val ws = whiteSpaceOf(s)
                val pre = ws == "" || ws == "" || ws == "break-spaces"
                val keepBreaks = pre || ws == ""
                val prepped = if (!keepBreaks)
                    k.text!!.replace('\n', ' ').replace('\t', ' ').replace('\r', ' ')
                else k.text!!.replace('\r', ' ').replace('\t', if (pre) '\t' else ' ')
                val lines = prepped.split(*charArrayOf())
                for ((li, line) in lines.withIndex()) {
                    if (li > 0) { out += BrTok; needBreak = true }
                    var i = 0
                    while (i < line.length) {
                        val c = line[i]
                        if (c == ' ' || c == '\t' || c == '\u200B') {
                            var j = i; while (j < line.length && (line[j] == ' ' || line[j] == '\t' || line[j] == '\u200B')) j++
                            if (line[i] == '\u200B') out += WordTok(k, "", 0f, true, true, true)
                            else {
                                if (pre) out += WordTok(k, line.substring(i, j), tk.width(line.substring(i, j), s), true, false, false)
                                else if (!needBreak) out += WordTok(k, " ", tk.width(" ", s) + s.wordSpacing, true, false, true)
                                needBreak = !pre
                            }
                            i = j
                        } else {
                            var j = i; while (j < line.length && line[j] != ' ' && line[j] != '\t' && line[j] != '\u200B') j++
                            // Break after hyphens between letters; later pieces may break before.
                            val word = line.substring(i, j)
                            var start = 0
                            for (hi in word.indices) {
                                if (word[hi] == '-' && hi > 0 && hi < word.length - 1 &&
                                    word[hi - 1].isLetter() && word[hi + 1].isLetter()) {
                                    val piece = word.substring(start, hi + 1)
                                    out += WordTok(k, piece, tk.width(piece, s), false, start > 0, false)
                                    start = hi + 1
                                }
                            }
                            val rest = word.substring(start)
                            out += WordTok(k, rest, tk.width(rest, s), false, start > 0, false)
                            needBreak = false; i = j
                        }
                    }
                }
            } else if (k.s.display == "") {     // forced line break
                out += BrTok; needBreak = true
            } else if (k.s.display == "inline" && !k.isReplaced) {
                resolveBoxEdges(k, cw ?: 0f)
                out += EdgeTok(k, true, k.m[3] + k.b[3] + k.p[3])
                for (c in k.kids) walk(c)
                out += EdgeTok(k, false, k.m[1] + k.b[1] + k.p[1])
            } else {
                out += AtomTok(k); needBreak = false
            }
        }
        for (k in items) walk(k)
        return out
    }

    /** Min/max intrinsic widths of an inline run. */
    private fun inlineIntrinsic(items: List<Box>, cw: Float?): Pair<Float, Float> {
        var mn = 0f; var mx = 0f; var line = 0f; var lineMin = 0f
        for (t in tokens(items, cw)) when (t) {
            is WordTok -> if (!t.space) {
                line += t.w
                if (t.breakBefore && wraps(t.box.s)) { mn = maxOf(mn, lineMin); lineMin = 0f }
                lineMin += t.w
                if (t.box.s.breakAnywhere) {
                    // break-anywhere: every character is a potential break point
                    val ch = t.text.firstOrNull()?.let { tk.width(it.toString(), t.box.s) } ?: 0f
                    mn = maxOf(mn, ch); lineMin = 0f
                }
            } else {
                line += t.w
                if (wraps(t.box.s)) { mn = maxOf(mn, lineMin); lineMin = 0f } else lineMin += t.w
            }
            is AtomTok -> { val (ai, aa) = intrinsic(t.box, cw); val km = kidMargins(t.box, cw); line += aa + km
                mn = maxOf(mn, maxOf(lineMin, ai + km)); lineMin = 0f }
            is EdgeTok -> { line += t.w; lineMin += t.w }
            is BrTok -> { mx = maxOf(mx, line); mn = maxOf(mn, lineMin); line = 0f; lineMin = 0f }
            is AbsTok -> {}
        }
        mx = maxOf(mx, line); mn = maxOf(mn, lineMin)
        return mn to mx
    }

    /** Place inline content into lines starting at content origin (ox, oy). Returns total content height. */
    private fun layoutInline(c: Box, items: List<Box>, cw: Float, ox: Float, oy: Float): Float {
        val toks = tokens(items, cw)
        for (t in toks) if (t is EdgeTok) t.box.inlineRects = null   // rects of an earlier pass
        val s = c.s
        var lines = ArrayList<ArrayList<Placed>>()
        var hard = ArrayList<Boolean>()
        var cur = ArrayList<Placed>(); var curW = 0f
        // Atomic inline boxes are sized shrink-to-fit before line breaking.
        for (t in toks) if (t is AtomTok) layoutBlock(t.box, cw, cw, null, true)
        fun endLine(h: Boolean) {
            // Trim trailing collapsible spaces.
            while (cur.isNotEmpty()) {
                val lt = cur.last().tok
                if (lt !is WordTok || !lt.space || !lt.collapsible) break
                curW -= cur.last().w; cur.removeAt(cur.size - 1)
            }
            lines.add(cur); hard.add(h); cur = ArrayList(); curW = 0f
        }
        fun append(pp: Placed) { cur.add(pp) }
        fun hasContent() = cur.any { it.tok !is EdgeTok && it.tok !is AbsTok }
        // Greedy line breaking at width lw; text-wrap:balance re-runs it at
        // narrower widths.
        fun wrapAt(lw: Float) {
            lines = ArrayList(); hard = ArrayList(); cur = ArrayList(); curW = 0f
            var i = 0
            while (i < toks.size) {
                val t = toks[i]
                when (t) {
                    is BrTok -> endLine(true)
                    is AbsTok -> append(Placed(t, curW, 0f))
                    is EdgeTok -> { append(Placed(t, curW, t.w)); curW += t.w }
                    is AtomTok -> {
                        val aw = t.box.w + t.box.m[1] + t.box.m[3]
                        if (wraps(c.s) && curW + aw > lw + 0.01f && hasContent()) endLine(false)
                        append(Placed(t, curW, aw)); curW += aw
                    }
                    is WordTok -> {
                        if (t.space) {
                            // Collapsible spaces at the start of a line are dropped.
                            if (hasContent() || !t.collapsible) { append(Placed(t, curW, t.w)); curW += t.w }
                        } else {
                            // The unbreakable unit: the word plus following pieces,
                            // edges and non-wrapping spaces.
                            var wlen = 0f; var j = i
                            while (j < toks.size) {
                                val t2 = toks[j]
                                val w = when {
                                    t2 is WordTok && !t2.space && (j == i || !t2.breakBefore || !wraps(t2.box.s)) -> t2.w
                                    t2 is EdgeTok -> t2.w
                                    t2 is WordTok && t2.space && !wraps(t2.box.s) -> t2.w
                                    else -> break
                                }
                                wlen += w
                                j++
                            }
                            if (wraps(t.box.s) && curW + wlen > lw + 0.01f && hasContent()) endLine(false)
                            if (t.box.s.breakAnywhere && wlen > lw && t.w > lw) {
                                // Character-granular break only for words that cannot fit a
                                // line otherwise.
                                var acc = StringBuilder(); var accW = 0f
                                for (ch in t.text) {
                                    val cwc = tk.width(ch.toString(), t.box.s)
                                    if (accW + cwc > lw - curW && acc.isNotEmpty()) {
                                        append(Placed(WordTok(t.box, acc.toString(), accW, false, false, false), curW, accW))
                                        endLine(false); acc = StringBuilder(); accW = 0f
                                    }
                                    acc.append(ch); accW += cwc
                                }
                                if (acc.isNotEmpty()) { append(Placed(WordTok(t.box, acc.toString(), accW, false, false, false), curW, accW)); curW += accW }
                                i++; continue
                            }
                            for (k in i until j) {
                                val tk2 = toks[k]; val tw = when (tk2) { is WordTok -> tk2.w; is EdgeTok -> tk2.w; else -> 0f }
                                append(Placed(tok = tk2, x = curW, w = tw)); curW += tw
                            }
                            i = j; continue
                        }
                    }
                }
                i++
            }
            if (cur.isNotEmpty() || lines.isEmpty()) endLine(true)
        }
        wrapAt(cw)

        // text-wrap:balance: binary-search the narrowest width that keeps the
        // greedy line count, then re-split there.
        if (s.textWrapBalance && lines.size in 2..6 && hard.count { it } <= 1 && wraps(s)) {
            val target = lines.size; var lo = 0f; var hi = cw
            repeat(14) {
                val mid = (lo + hi) / 2f
                wrapAt(mid)
                if (lines.size > target) lo = mid else hi = mid
            }
            wrapAt(hi)
        }

        // Only lines with visible content become line boxes.
        val shown = lines.indices.filter { li -> lines[li].any { val t = it.tok
            t is WordTok && t.text.isNotEmpty() || t is AtomTok || (t is EdgeTok && it.w > 0f) } }
        if (shown.isEmpty()) {    // only absolutely positioned content: record static positions
            for (l in lines) for (pp in l) if (pp.tok is AbsTok) setStatic(pp.tok.box, c, ox, oy)
            c.lines = emptyList()
            return 0f
        }
        val nl = if (s.lineClamp > 0) min(s.lineClamp, shown.size) else shown.size
        val m0 = tk.metrics(s)
        val lh = tk.lineHeight(s)
        val lineBoxes = ArrayList<Line>()
        var cy = 0f
        for ((li, idx) in shown.withIndex()) {
            if (li >= nl) break
            val l = lines[idx]
            val lw = l.sumOf { it.w.toDouble() }.toFloat()
            val align = s.textAlign
            val hardLine = li == shown.size - 1 || hard[idx]
            val innerW = cw - lw
            var lx = when (align) {
                "center", "-webkit-center" -> innerW / 2f
                "right", "end", "-webkit-right" -> innerW
                else -> 0f
            }
            if (s.direction == "rtl" && align == "start") lx = innerW
            // justify: stretch spaces to fill (not on the last or a hard-broken line)
            var justExtra = 0f
            if (align == "justify" && !hardLine && innerW > 0) {
                val gaps = l.count { it.tok is WordTok && (it.tok as WordTok).space }
                if (gaps > 0) justExtra = innerW / gaps
            }
            val ascent = -(m0.ascent + (lh - m0.ascent - m0.descent) / 2)
            var lineAsc = ascent
            var lineDesc = ascent + lh
            // First pass: x positions and vertical extent of the line box.
            class VA(val p: Placed, val dy: Float)
            val vas = ArrayList<VA>()
            run {
                var extra = 0f
                for (p in l) {
                    p.x += lx + extra
                    if (p.tok is WordTok && (p.tok as WordTok).space) extra += justExtra
                    when (val t = p.tok) {
                        is WordTok -> {
                            val ts = t.box.s
                            val dy = vshift(t.box, c)      // inline ancestors' vertical-align shifts this run
                            val mm = tk.metrics(ts)
                            val wlh = tk.lineHeight(ts)
                            val wa = -(mm.ascent + (wlh - mm.ascent - mm.descent) / 2) + dy
                            lineAsc = min(lineAsc, wa)
                            lineDesc = max(lineDesc, wa + wlh)
                            vas += VA(p, dy)
                        }
                        is AtomTok -> {
                            val ai = t.box
                            val va = ai.s.verticalAlign
                            val outer = ai.h + ai.m[0] + ai.m[2]
                            // Height above the baseline: the last line's baseline for
                            // non-replaced visible-overflow boxes, else the bottom margin edge.
                            var above = if (!ai.isReplaced && !ai.s.overflowHidden && ai.lastBaseline != null)
                                ai.m[0] + ai.lastBaseline!! else outer
                            val below: Float
                            when (va) {
                                "bottom", "text-top", "top", "text-bottom" -> below = outer - above
                                "middle" -> {
                                    val xh = tk.metrics(c.s).xHeight / 2f
                                    val half = outer / 2f
                                    above = half + xh
                                    below = half - xh
                                }
                                else -> {
                                    val dv = vlen(va, ai)
                                    below = outer - above - dv
                                    above += dv
                                }
                            }
                            val dv = vshift(ai.parent ?: c, c)   // inline-ancestor shifts move atoms too
                            lineAsc = min(lineAsc, -above + dv)
                            lineDesc = max(lineDesc, below + dv)
                            vas += VA(p, dv - above)        // baseline offset
                        }
                        else -> vas += VA(p, 0f)
                    }
                }
            }
            val height = lineDesc - lineAsc
            val top = oy + cy
            val baseline = top - lineAsc
            // Second pass: build fragments (runs of one box).
            val frags = ArrayList<Frag>()
            for (va in vas) {
                val pp = va.p
                when (val t0 = pp.tok) {
                    is WordTok -> {
                        val t = t0
                        if (t.text.isNotEmpty()) {
                            val lf = frags.lastOrNull() as? TextFrag
                            if (lf != null && lf.box === t.box && Css.near(lf.x + lf.w, ox + pp.x) &&
                                Css.near(lf.baselineY, va.dy + baseline)) {
                                frags[frags.size - 1] = TextFrag(lf.x, lf.w + pp.w, t.box, lf.text + t.text, lf.baselineY)
                            } else frags += TextFrag(ox + pp.x, pp.w, t.box, t.text, baseline + va.dy)
                        }
                    }
                    is AtomTok -> {
                        val ai = t0.box
                        val va0 = ai.s.verticalAlign
                        ai.rx = ox + pp.x + ai.m[3]
                        ai.ry = when (va0) {
                            "top" -> ai.m[0] + top
                            "bottom" -> top + height - ai.h - ai.m[2]
                            else -> va.dy + baseline + ai.m[0]
                        }
                        ai.inLine = true
                        frags += AtomFrag(ox + pp.x, pp.w, ai)
                    }
                    is AbsTok -> setStatic(t0.box, c, ox + pp.x, top)
                    is EdgeTok -> {}
                    is BrTok -> {}
                }
            }

            // Per-line rectangles of styled inline boxes.
            inlineRects(l, c, ox, baseline)

            // text-overflow: ellipsis, or the last line of a line-clamp cut.
            val clamped = s.lineClamp > 0 && li == nl - 1 && shown.size > nl
            if ((s.ellipsis && s.overflowHidden && lw > cw + 0.5f) || clamped) {
                ellipsize(frags, ox + cw, c)
            }
            lineBoxes += Line(ox, top, cw, height, baseline, frags)
            if (li == 0) c.baseline = baseline
            c.lastBaseline = baseline
            cy += height
        }
        c.lines = lineBoxes
        inlineContainingBlocks(c, items)
        return cy
    }

    /**
     * Inline boxes owned by c that hold absolute children get their bounds from the
     * union of their inline rects; their absolute children are then laid out
     * against those bounds.
     */
    private fun inlineContainingBlocks(c: Box, items: List<Box>) {
        fun walk(k: Box, depth: Int) {
            if (depth > 40 || k.isText || k.s.outOfFlow) return
            if (k.s.display == "inline" && !k.isReplaced) {
                if (k.absKids.isNotEmpty() && k.inlineOwner === c) {
                    val rs = k.inlineRects
                    if (rs != null && rs.isNotEmpty()) {
                        var l = Float.MAX_VALUE; var t = Float.MAX_VALUE
                        var r = -Float.MAX_VALUE; var bo = -Float.MAX_VALUE
                        for (q in rs) { l = minOf(l, q[0]); t = minOf(t, q[1])
                            r = maxOf(r, q[2]); bo = maxOf(bo, q[3]) }
                        k.rx = l; k.ry = t; k.w = r - l; k.h = bo - t
                        layoutAbsKids(k)
                    }
                }
                k.kids.forEach { walk(it, depth + 1) }
            }
        }
        items.forEach { walk(it, 0) }
    }

    /** Vertical-align offsets accumulated along the inline ancestor chain up to c. */
    private fun vshift(b0: Box, c: Box): Float {
        var b: Box? = if (b0.isText) b0.parent else b0
        var sum = 0f
        while (b != null && b !== c && b.s.display == "inline") {
            val va = b.s.verticalAlign
            sum += when (va) {
                "sub" -> b.s.fontSize * 0.2f
                "super" -> -b.s.fontSize * 0.34f
                "baseline", "top", "bottom", "text-top", "text-bottom", "middle" -> 0f
                else -> -vlen(va, b)
            }
            b = b.parent
        }
        return sum
    }

    /** A vertical-align length (percent of line-height, plain length against the font). */
    private fun vlen(va: String, b: Box): Float {
        when (va) { "baseline" -> return 0f; "sub" -> return -b.s.fontSize * 0.2f; "super" -> return b.s.fontSize * 0.34f }
        val l = Css.parseLen(va) ?: return 0f
        return if (l.isPct) l.pct * tk.lineHeight(b.s) / 100f else l.px + l.em * b.s.fontSize
    }

    /** A styled inline box's fragment bounds on one line, appended to its inlineRects. */
    private fun inlineRects(line: List<Placed>, c: Box, ox: Float, baseY: Float) {
        val open = HashMap<Box, Float>()
        val bounds = LinkedHashMap<Box, Pair<Float, Float>>()
        for (p in line) {
            val t = p.tok
            if (t is EdgeTok) {
                if (t.open) open[t.box] = p.x + t.box.m[3]
                else {
                    val s = open.remove(t.box) ?: line.first().x
                    bounds[t.box] = s to (p.x + p.w - t.box.m[1])
                }
            }
        }
        // Boxes still open at the end of the line extend to its end.
        val end = line.lastOrNull()?.let { it.x + it.w } ?: 0f
        for ((b, s) in open) bounds[b] = s to end
        // Inline ancestors with no edge on this line span the whole line.
        for (p in line) {
            val t = p.tok
            if (t is WordTok) {
                var b = t.box.parent
                while (b != null && b !== c && b.s.display == "inline") {
                    if (!bounds.containsKey(b))
                        bounds[b] = line.first().x to end
                    b = b.parent
                }
            }
        }
        for ((b, se) in bounds) {
            // Only boxes that paint something or hold absolute children need rects.
            if (b.s.bgColor == null && b.s.bg.isEmpty() && b.b.none { it > 0f } &&
                b.s.boxShadow == null && b.absKids.isEmpty()) continue
            val m = tk.metrics(b.s)
            val y0 = baseY + vshift(b, c)
            val top = y0 - m.ascent - b.p[0] - b.b[0]
            val bot = y0 + m.descent + b.p[2] + b.b[2]
            val rects = b.inlineRects ?: ArrayList<FloatArray>().also { b.inlineRects = it }
            rects.add(floatArrayOf(se.first + ox, top, se.second + ox, bot))
            b.inlineOwner = c
        }
    }

    /** Trim the last text fragment until it and the trailing marker fit before
     *  `right`, and drop every fragment after it. */
    private fun ellipsize(frags: ArrayList<Frag>, right: Float, c: Box) {
        val t = frags.lastOrNull { it is TextFrag } as? TextFrag ?: return
        val dotsW = tk.width("", t.box.s)
        var keep = t.text
        var w = tk.width(keep, t.box.s)
        while (keep.isNotEmpty() && t.x + w + dotsW > right + 0.5f) {
            keep = keep.dropLast(1).trimEnd(); w = tk.width(keep, t.box.s)
        }
        val idx = frags.indexOf(t)
        frags[idx] = TextFrag(t.x, w + dotsW, t.box, keep + "", t.baselineY, true)
        while (frags.size > idx + 1) frags.removeAt(frags.size - 1)
    }

    // -- tokens ---------------------------------------------------------------------

    internal sealed class Tok

    private class WordTok(val box: Box, val text: String, val w: Float, val space: Boolean,
                          val breakBefore: Boolean, val collapsible: Boolean) : Tok()

    private class AtomTok(val box: Box) : Tok()

    private class EdgeTok(val box: Box, val open: Boolean, val w: Float) : Tok()

    private class AbsTok(val box: Box) : Tok()

    private object BrTok : Tok()

    internal class Placed(val tok: Tok, var x: Float, val w: Float)

    // -- flex -----------------------------------------------------------------------

    private class Item(val box: Box) {
        var hypo = 0f; var basis = 0f; var main = 0f; var cross = 0f
        var minMain = 0f; var maxMain = Float.MAX_VALUE
        var mMainA = 0f; var mMainB = 0f; var mCrossA = 0f; var mCrossB = 0f   // resolved margins
        var autoMainA = false; var autoMainB = false; var autoCrossA = false; var autoCrossB = false
        var frozen = false
    }

    private fun layoutFlex(c: Box, cw: Float, ch: Float?): Float {
        val s = c.s
        val row = s.isRow
        val ox = c.b[3] + c.p[3]
        val oy = c.b[0] + c.p[0]
        // In-flow items; bare text is wrapped in anonymous blocks, then ordered.
        val kids = c.kids.filter { !it.s.outOfFlow && !(it.isText && it.text!!.isBlank()) }
            .map { k -> if (k.isText) wrapText(c, k) else k }
            .sortedBy { it.s.order }
        val mainGap = resolveLen(if (row) s.colGap else s.rowGap, if (row) cw else (ch ?: 0f), s.fontSize)
        val crossGap = resolveLen(if (row) s.rowGap else s.colGap, if (row) (ch ?: 0f) else cw, s.fontSize)
        val mainSize = if (row) cw else ch       // null = indefinite (column without definite height)

        val items = kids.map { Item(it) }
        for (item in items) {
            val b = item.box
            resolveBoxEdges(b, cw)
            val s0 = b.s
            if (row) {
                item.mMainA = b.m[3]; item.mMainB = b.m[1]; item.mCrossA = b.m[0]; item.mCrossB = b.m[2]
                item.autoMainA = s0.margin[3].auto; item.autoMainB = s0.margin[1].auto
                item.autoCrossA = s0.margin[0].auto; item.autoCrossB = s0.margin[2].auto
            } else {
                item.mMainA = b.m[0]; item.mMainB = b.m[2]; item.mCrossA = b.m[3]; item.mCrossB = b.m[1]
                item.autoMainA = s0.margin[0].auto; item.autoMainB = s0.margin[2].auto
                item.autoCrossA = s0.margin[3].auto; item.autoCrossB = s0.margin[1].auto
            }
            // A reversed direction starts at the right (bottom): that margin leads.
            if (s.reverse) { item.mMainA = item.mMainB.also { item.mMainB = item.mMainA }
                item.autoMainA = item.autoMainB.also { item.autoMainB = item.autoMainA } }
            // flex base size
            val basis = s0.basis?.takeIf { !it.auto && !(it.isPct && mainSize == null) }
            val basisPx = basis?.let {
                val r = resolveLen(it, mainSize ?: 0f, s0.fontSize)
                if (s0.borderBox) maxOf(r, if (row) paddingBorderW(b) else paddingBorderH(b))
                else r + if (row) paddingBorderW(b) else paddingBorderH(b)
            }
            item.basis = when {
                basisPx != null -> basisPx
                row -> specW(b, cw) ?: intrinsic(b, cw).second
                else -> {
                    // column item: height from content at the item's width
                    val sh = specH(b, ch)
                    if (sh != null) sh
                    else {
                        val w = specW(b, cw) ?: if (alignOf(c, b) == "stretch" && !item.autoCrossA && !item.autoCrossB)
                            cw - item.mCrossA - item.mCrossB
                        else minOf(intrinsic(b, cw).second, cw - item.mCrossA - item.mCrossB)
                        layoutBlock(b, w, cw, ch, false, w)
                        b.h
                    }
                }
            }
            val minS = if (row) s0.minW else s0.minH
            val maxS = if (row) s0.maxW else s0.maxH
            // Automatic minimum: min(min-content, specified width) in a row, else 0.
            item.minMain = when {
                minS != null && !minS.auto && !(minS.isPct && mainSize == null) ->
                    resolveLen(minS, mainSize ?: 0f, s0.fontSize) + if (s0.borderBox) 0f else if (row) paddingBorderW(b) else paddingBorderH(b)
                s0.overflowHidden -> if (row) paddingBorderW(b) else paddingBorderH(b)
                row -> minOf(intrinsic(b, cw).first, specW(b, cw) ?: Float.MAX_VALUE)
                else -> 0f
            }
            item.maxMain = maxS?.takeIf { !it.auto && !(it.isPct && mainSize == null) }?.let {
                resolveLen(it, mainSize ?: 0f, s0.fontSize) + if (s0.borderBox) 0f else if (row) paddingBorderW(b) else paddingBorderH(b)
            } ?: Float.MAX_VALUE
            item.hypo = item.basis.coerceIn(item.minMain, max(item.minMain, item.maxMain))
        }

        // Lines.
        val lines = ArrayList<List<Item>>()
        if (s.flexWrap && mainSize != null) {
            var line = ArrayList<Item>(); var used = 0f
            for (item in items) {
                val o = item.hypo + item.mMainA + item.mMainB
                if (line.isNotEmpty() && used + mainGap + o > mainSize + 0.01f) { lines.add(line); line = ArrayList(); used = 0f }
                used += (if (line.isEmpty()) 0f else mainGap) + o
                line.add(item)
            }
            if (line.isNotEmpty()) lines.add(line)
        } else lines.add(items)

        val mainAvail = mainSize ?: run {
            // No definite main size: the widest line's content size.
            lines.maxOfOrNull { v -> v.sumOf { (it.hypo + it.mMainA + it.mMainB).toDouble() }.toFloat() + mainGap * (v.size - 1).coerceAtLeast(0) } ?: 0f
        }

        // Resolve flexible lengths per line.
        for (line in lines) resolveFlexible(line, mainAvail, mainGap)

        // Determine cross sizes per line.
        val lineCross = ArrayList<Float>()
        val baselines = HashMap<Item, Float>()
        for (line in lines) {
            var crossExtent = 0f; var maxBaseAbove = 0f; var maxBaseBelow = 0f
            for (item in line) {
                val b = item.box
                if (row) {
                    layoutBlock(b, item.main, cw, ch, false, item.main, specH(b, ch))
                    item.cross = b.h
                } else {
                    val stretch = alignOf(c, b) == "stretch" && specW(b, cw) == null && !item.autoCrossA && !item.autoCrossB
                    val w = specW(b, cw) ?: if (stretch) cw - item.mCrossA - item.mCrossB
                        else minOf(intrinsic(b, cw).second, cw - item.mCrossA - item.mCrossB).coerceAtLeast(intrinsic(b, cw).first)
                    layoutBlock(b, w, cw, ch, false, clampW(b, w, cw), item.main)
                    item.cross = b.w
                }
                val outer = item.cross + item.mCrossA + item.mCrossB
                if (row && alignOf(c, b) == "baseline") {
                    val base = (b.baseline ?: b.h) + item.mCrossA
                    baselines[item] = base
                    maxBaseAbove = max(maxBaseAbove, base)
                    maxBaseBelow = max(maxBaseBelow, outer - base)
                }
                crossExtent = max(crossExtent, outer)
            }
            lineCross += max(crossExtent, maxBaseAbove + maxBaseBelow)
        }

        val crossAvail = if (row) ch else cw
        // A single line with a definite cross size takes the container's full cross size.
        if (lines.size == 1 && crossAvail != null) lineCross[0] = crossAvail
        val totalCross = lineCross.sum() + crossGap * (lines.size - 1)

        // align-content offset for multi-line flex.
        var crossCursor = 0f
        if (lines.size > 1 && crossAvail != null) {
            val free = crossAvail - totalCross
            when (s.alignContent) {
                "center" -> crossCursor = free / 2
                "end", "flex-end" -> crossCursor = free
            }
        }

        for ((li, line) in lines.withIndex()) {
            val L = lineCross[li]
            // Free main space, absorbed first by auto margins.
            val used = line.sumOf { (it.main + it.mMainA + it.mMainB).toDouble() }.toFloat() + mainGap * (line.size - 1)
            var free = mainAvail - used
            val autoCount = line.sumOf { (if (it.autoMainA) 1 else 0) + (if (it.autoMainB) 1 else 0) }
            if (autoCount > 0 && free > 0) {
                val share = free / autoCount
                for (item in line) { if (item.autoMainA) item.mMainA += share; if (item.autoMainB) item.mMainB += share }
                free = 0f
            }
            var lead = 0f; var spacing = mainGap
            val n = line.size
            when (s.justify) {
                "flex-end", "end", "right" -> lead = free
                "center" -> lead = free / 2
                "space-between" -> if (n > 1 && free > 0) spacing += free / (n - 1) else lead = 0f
                "space-around" -> if (free > 0) { spacing += free / n; lead = free / n / 2 } else lead = free / 2
                "space-evenly" -> if (free > 0) { spacing += free / (n + 1); lead = free / (n + 1) } else lead = free / 2
            }
            var mainCursor = lead
            val iter = line                 // from main-start; mainPos mirrors a reversed direction
            val maxBase = baselines.filterKeys { it in line }.values.maxOrNull() ?: 0f
            for (item in iter) {
                val b = item.box
                mainCursor += item.mMainA
                val mainStart = mainCursor
                mainCursor += item.main + item.mMainB + spacing

                // cross placement
                val ca = alignOf(c, b)
                val crossSpace = L - item.mCrossA - item.mCrossB
                var crossLen = item.cross
                if (ca == "stretch" && !item.autoCrossA && !item.autoCrossB) {
                    val lengthSpec = if (row) specH(b, ch) != null || b.s.height != null
                        else specW(b, cw) != null || b.s.width != null
                    if (!lengthSpec) {
                        crossLen = if (row) clampH(b, crossSpace, ch) else clampW(b, crossSpace, cw)
                        if (!Css.near(crossLen, item.cross)) {
                            if (row) layoutBlock(b, item.main, cw, ch, false, item.main, crossLen)
                            else layoutBlock(b, crossLen, cw, ch, false, crossLen, item.main)
                        }
                    }
                }
                val cs = when {
                    item.autoCrossA && item.autoCrossB -> (L - crossLen) / 2
                    item.autoCrossA -> L - crossLen - item.mCrossB
                    item.autoCrossB -> item.mCrossA
                    ca == "center" -> item.mCrossA + (crossSpace - crossLen) / 2
                    ca == "flex-end" || ca == "end" || ca == "self-end" -> L - crossLen - item.mCrossB
                    ca == "baseline" && row -> maxBase - (baselines[item] ?: 0f) + item.mCrossA
                    else -> item.mCrossA      // flex-start / stretch
                }

                val mainPos = if (s.reverse) (mainSize ?: mainAvail) - mainStart - item.main else mainStart
                if (row) { b.rx = ox + mainPos; b.ry = oy + crossCursor + cs }
                else { b.rx = ox + crossCursor + cs; b.ry = oy + mainPos }
                if (c.baseline == null && li == 0) b.baseline?.let { c.baseline = b.ry + it }
            }
            crossCursor += L + crossGap
        }

        for (k in c.kids) if (k.s.outOfFlow) {
            k.flexStatic = c; setStatic(k, c, ox, oy)
        }
        c.lastBaseline = c.baseline
        return if (row) totalCross else mainAvail
    }

    private fun alignOf(c: Box, k: Box): String {
        val ai = k.s.alignSelf.let { if (it == "auto") null else it } ?: c.s.alignItems
        return when (ai) { "normal" -> "stretch"; "first baseline" -> "baseline"
            "left", "start", "self-start" -> "flex-start"; "right", "end", "self-end" -> "flex-end"; else -> ai }
    }

    // -- flexible lengths: grow/shrink with freezing of min/max violations ----------

    private fun resolveFlexible(line: List<Item>, mainAvail: Float, gap: Float) {
        var used = line.sumOf { (it.hypo + it.mMainA + it.mMainB).toDouble() }.toFloat() + gap * (line.size - 1)
        val grow = used < mainAvail
        for (item in line) {
            item.main = item.hypo
            val factor = if (grow) item.box.s.grow else item.box.s.shrink
            item.frozen = factor == 0f || (if (grow) item.basis > item.hypo else item.basis < item.hypo)
        }
        repeat(6) {
            val unfrozen = line.filter { !it.frozen }
            if (unfrozen.isEmpty()) return
            // remaining free space
            used = line.sumOf { (if (it.frozen) it.main else it.basis).let { b -> (b + it.mMainA + it.mMainB).toDouble() } }.toFloat() + gap * (line.size - 1)
            var free = mainAvail - used
            if (grow) {
                val growSum = unfrozen.sumOf { it.box.s.grow.toDouble() }.toFloat()
                if (growSum < 1f) free *= growSum.coerceAtLeast(0f)
                for (item in unfrozen) item.main = item.basis + if (growSum > 0f) item.box.s.grow * free / growSum else 0f
            } else {
                val total = unfrozen.sumOf { (it.box.s.shrink * it.basis).toDouble() }.toFloat()
                for (item in unfrozen) item.main = item.basis + if (total > 0f) item.box.s.shrink * free * item.basis / total else 0f
            }
            var violation = 0f
            for (item in unfrozen) { val c = item.main.coerceIn(item.minMain, max(item.minMain, item.maxMain)); violation += c - item.main; item.main = c }
            if (Css.near(violation, 0f)) { unfrozen.forEach { it.frozen = true }; return }
            if (violation > 0f) unfrozen.filter { Css.near(it.main, it.minMain) }.forEach { it.frozen = true }
            else unfrozen.filter { Css.near(it.main, it.maxMain) }.forEach { it.frozen = true }
        }
    }

    // -- grid -----------------------------------------------------------------------

    /** Parse a track list; fixed tracks are positive, flexible tracks are stored negative. */
    private fun gridTracks(spec: String?, cw: Float, fs: Float): List<Float> {
        if (spec == null || spec == "none") return emptyList()
        val out = ArrayList<Float>()
        for (tok in Css.tokens(spec)) {
            val fn = Css.fn(tok)
            if (fn != null) {
                if (fn.first == "repeat") {
                    val args = Css.splitTop(fn.second)
                    val n = args[0].trim().toIntOrNull() ?: 1
                    val inner = if (args.size > 1) args[1] else ""
                    val tr = gridTracks(inner, cw, fs)
                    repeat(n) { out += tr }
                    continue
                }
                if (fn.first == "minmax") {
                    val a = Css.splitTop(fn.second); out += gridTracks(if (a.size > 1) a[1] else "", cw, fs); continue
                }
            }
            when {
                tok.endsWith("") -> out += -(tok.dropLast(2).toFloatOrNull() ?: 1f)
                tok == "auto" || tok == "min-content" || tok == "max-content" -> out += -1f
                else -> Css.parseLen(tok)?.let { out += it.resolve(cw, fs, rootSize) }
            }
        }
        return out
    }

    /** Resolve a mixed track list (fixed px + flexible) against the available space. */
    private fun resolveTracks(tracks: List<Float>, avail: Float, gap: Float): List<Float> {
        val fixed = tracks.filter { it > 0 }.sum() + gap * (tracks.size - 1)
        // flexible tracks are stored negative
        val flexTotal = tracks.filter { it <= 0 }.sumOf { (-it).toDouble() }.toFloat()
        val leftover = max(0f, avail - fixed)
        return tracks.map { t -> if (t > 0) t else if (flexTotal > 0) (-t) * leftover / flexTotal else 0f }
    }

    private fun layoutGrid(c: Box, cw: Float, ch: Float?): Float {
        // A grid item placed by auto-flow.
        class Cell(val box: Box, val col: Int, val row: Int, val span: Int)

        val s = c.s
        val ox = c.b[3] + c.p[3]
        val oy = c.b[0] + c.p[0]
        // In-flow items; bare text is wrapped in anonymous blocks, then ordered.
        val gkids = c.kids.filter { !it.s.outOfFlow && !(it.isText && it.text!!.isBlank()) }
            .map { k -> if (k.isText) wrapText(c, k) else k }
            .sortedBy { it.s.order }
        val colGap = resolveLen(s.colGap, cw, s.fontSize)
        val rowGap = resolveLen(s.rowGap, ch ?: 0f, s.fontSize)
        // Column tracks from the template (one flexible column when none).
        val colSpecs = gridTracks(s.gridCols, cw, s.fontSize).ifEmpty { listOf(-1f) }
        val cols = resolveTracks(colSpecs, cw, colGap)
        val ncols = cols.size
        // Auto-flow placement: fill rows left-to-right, honoring grid-column spans.
        val cells = ArrayList<Cell>()
        var ci = 0; var cri = 0
        for (k in gkids) {
            val span = k.s.gridColumn?.let { Regex("span\\s+(\\d+)").find(it)?.groupValues?.get(1)?.toIntOrNull() ?: 1 }?.coerceIn(1, ncols) ?: 1
            if (ci + span > ncols) { ci = 0; cri++ }
            cells += Cell(k, ci, cri, span)
            ci += span
            if (ci >= ncols) { ci = 0; cri++ }
        }
        val rows = (cells.maxOfOrNull { it.row } ?: -1) + 1
        val rowSpecs = gridTracks(s.gridRows, ch ?: 0f, s.fontSize)
        val autoRow = s.gridAutoRows?.let { gridTracks(it, ch ?: 0f, s.fontSize).firstOrNull() }

        // Pass 1: lay out items and collect row heights.
        val rowH = FloatArray(rows)
        val justify = s.justifyItems
        val align = s.alignItems
        for (cell in cells) {
            val b = cell.box
            val span = cell.span
            val cellW = (cell.col until cell.col + span).sumOf { cols[it].toDouble() }.toFloat() + colGap * (span - 1)
            resolveBoxEdges(b, cw)
            val inW = if (justify in setOf("stretch", "normal") && specW(b, cw) == null)
                cellW - b.m[1] - b.m[3] else minOf(intrinsic(b, cw).second, cellW - b.m[1] - b.m[3])
            val cellH = rowSpecs.getOrNull(cell.row)?.takeIf { it > 0 } ?: autoRow?.takeIf { it > 0 }
            layoutBlock(b, inW, cellW, cellH, false, clampW(b, inW, cellW), null)
            rowH[cell.row] = max(rowH[cell.row], cellH ?: (b.h + b.m[0] + b.m[2]))
        }
        // With a definite height and flexible row tracks, rows grow to their resolved size.
        if (ch != null && rowSpecs.any { it <= 0 } && rowSpecs.size >= rows) {
            val rows2 = resolveTracks(rowSpecs, ch, rowGap)
            for (i in 0 until rows) rowH[i] = max(rowH[i], rows2[i])
        }
        val rowY = FloatArray(rows)
        var y = 0f
        for (i in 0 until rows) { rowY[i] = y; y += rowH[i] + rowGap }
        // Pass 2: stretch and place items inside their cells.
        for (cell in cells) {
            val b = cell.box
            val span = cell.span
            val cellX = (0 until cell.col).sumOf { cols[it].toDouble() }.toFloat() + colGap * cell.col
            val cellW = (cell.col until cell.col + span).sumOf { cols[it].toDouble() }.toFloat() + colGap * (span - 1)
            val ai = b.s.alignSelf.let { if (it == "auto") null else it } ?: align
            // Items without a specified height stretch to their row.
            if ((ai == "stretch" || ai == "normal") && specH(b, null) == null &&
                !Css.near(b.h + b.m[0] + b.m[2], rowH[cell.row])) {
                layoutBlock(b, b.w, cellW, rowH[cell.row], false, b.w, rowH[cell.row] - b.m[0] - b.m[2])
            }
            var dx = 0f; var dy = 0f
            when (justify) { "center" -> dx = (cellW - b.w - b.m[1] - b.m[3]) / 2
                "end", "flex-end" -> dx = cellW - b.w - b.m[1] - b.m[3] }
            when (ai) { "center" -> dy = (rowH[cell.row] - b.h - b.m[0] - b.m[2]) / 2
                "end", "flex-end" -> dy = rowH[cell.row] - b.h - b.m[0] - b.m[2] }
            b.rx = ox + cellX + dx + b.m[3]
            b.ry = oy + rowY[cell.row] + dy + b.m[0]
        }
        for (k in c.kids) if (k.s.outOfFlow) setStatic(k, c, ox, oy)
        return (y - rowGap).coerceAtLeast(0f)
    }

    // -- fitting: shrink fonts of boxes whose text lines overflow their content width --

    private fun fitText(root: Box): Boolean {
        var any = false

        fun visit(rb: Box) {
            val lines = rb.lines
            if (lines != null && !rb.s.ellipsis) {
                val contentW = rb.contentW()
                // Rightmost fragment edge over all lines, measured from the content edge.
                val maxLineW = lines.maxOfOrNull { l ->
                    (l.frags.maxOfOrNull { it.x + it.w } ?: 0f) - (rb.b[3] + rb.p[3])
                } ?: 0f
                if (contentW >= 4f && maxLineW > contentW + 1f &&
                    lines.any { l -> l.frags.any { it is TextFrag } }) {
                    scaleFont(rb, (contentW / maxLineW * 0.98f).coerceAtLeast(0.25f))
                    any = true
                }
            }
            rb.kids.forEach(::visit); rb.anon?.forEach(::visit)
        }
        visit(root); return any
    }

    /** Scale the font size of `b` and its subtree by `k`, never below a quarter of b's size. */
    private fun scaleFont(b: Box, k: Float) {
        val from0 = b.s.fontSize
        scaleFontApply(b, k, b)
        val m = b.s.fontSize
        if (m < from0 * 0.25f) b.s.fontSize = from0 * 0.25f
    }

    private fun scaleFontApply(anchor: Box, k: Float, bx: Box) {
        // A descendant that declares its own font size keeps it, with its subtree.
        if (bx !== anchor && bx.el?.style?.containsKey("fontSize") == true) return
        bx.s.fontSize = (bx.s.fontSize * k * 10f).toInt() / 10f
        for (kk in bx.kids) scaleFontApply(anchor, k, kk)
    }
}
