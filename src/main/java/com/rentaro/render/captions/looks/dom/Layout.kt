/*
 * Turns a styled node tree into positioned boxes for drawing caption looks. `build` turns nodes
 * into a `Box` tree, resolving each node's style over its parent's with `compute`. `layout` then
 * sizes and places that tree: block children stack, inline content is shaped into runs and broken
 * into lines, and flex containers lay out in rows or columns. A final pass sets absolute
 * coordinates (`rx`/`ry`) and applies relative and absolute offsets. The run-segment, width and
 * metric caches are shared across threads, while each thread measures with its own `Paint`.
 * Measuring passes and inline line breaking change box fields and the `kids` lists as they run.
 */
package com.rentaro.render.captions.looks.dom

import android.graphics.Paint
import android.util.Log
import com.rentaro.render.captions.engine.Advance
import com.rentaro.render.captions.engine.Tracking
import java.text.BreakIterator
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * CSS-like box layout for caption looks: builds a box tree from the node tree,
 * resolves the computed style, shapes text and positions every box.
 */
object Layout {
    /**
     * Style inherited by the root box and by the root node's own resolution in `build`.
     */
    private val INHERIT_DEFAULT = Computed.ROOT

    /** Numeric weight for a `font-weight` value; relative keywords step from the parent weight. */
    private fun weightOf(v: Any?, parent: Int): Int {
        // Numbers are taken as they are; strings are trimmed before matching, so " bold " gives
        // 700.
        if (v is Number) return v.toInt()
        if (v is String) {
            // The relative keywords step from the parent weight: a parent of 500 makes "bolder"
            // 700, and a parent of 700 makes "lighter" 400.
            when (v.trim()) {
                "bolder" -> return if (parent < 400) 400 else if (parent < 600) 700 else 900
                "normal" -> return 400
                "bold" -> return 700
                "lighter" -> return if (parent < 600) 100 else if (parent < 800) 400 else 700
            }
            // A numeric string such as "300" is parsed directly; any other unknown value keeps the
            // parent weight.
            v.trim().toIntOrNull()?.let { return it }
        }
        return parent
    }

    /** Resolves a node's own style over the inherited computed style. */
    fun compute(st: Map<String, Any?>, p: Computed): Computed {
        // An empty style map reuses the parent's `Computed` instance as it is, with no copy.
        if (st.isEmpty()) return p
        val em = p.fontSize
        // The font size resolves with the parent size as both percentage base and em; `auto` or a
        // missing value inherits the parent size.
        val fs = CssValues.len(st["fontSize"])?.let { if (it.auto) null else it.px(em, em) } ?: em
        var lhMul = p.lhMul; var lhPx = p.lhPx; var lhNormal = p.lhNormal
        // A plain number or a numeric string sets a multiplier and clears the pixel height (NaN).
        // "normal" sets the normal flag. Any other length becomes a pixel height, resolved against
        // this node's new font size.
        st["lineHeight"]?.let { v ->
            when (v) {
                is Number -> { lhMul = v.toFloat(); lhPx = Float.NaN; lhNormal = false }
                is String -> when {
                    v.trim() == "normal" -> { lhNormal = true; lhPx = Float.NaN }
                    v.trim().toFloatOrNull() != null -> { lhMul = v.trim().toFloat(); lhPx = Float.NaN; lhNormal = false }
                    else -> CssValues.len(v)?.let { if (!it.auto) { lhPx = it.px(fs, fs); lhNormal = false } }
                }
                else -> {}
            }
        }
        if (!p.let{it.lhNormal} && st["lineHeight"] == null && !p.let{a->a.lhPx}.isNaN()) lhPx = p.let{a->a.lhPx}
        val ff = (st["fontFamily"] as? String) ?: p.let{a->a.fontFamilyCss}
        // The parent colour is passed as the fallback for the colour parser, and is also used if
        // parsing yields null.
        val col = CssValues.colour(st["color"], p.let{a->a.color}) ?: p.let{a->a.color}
        // `families` is rebuilt only when the family string is not the parent's instance, which
        // saves re-parsing the stack for inherited families. `inlineOp` is always copied from the
        // parent, and `addChildren` adjusts it afterwards.
        return Computed(
            fontSize = fs,
            families = if (ff === p.let{a->a.fontFamilyCss}) p.let{a->a.families} else LookFonts.stack(ff),
            fontFamilyCss = ff,
            weight = weightOf(st["fontWeight"], p.let{a->a.weight}),
            italic = (st["fontStyle"] as? String)?.let { it == "italic" || it.startsWith("oblique") } ?: p.let{a->a.italic},
            lhMul = lhMul, lhPx = lhPx, lhNormal = lhNormal,
            color = col,
            letterSpacing = st["letterSpacing"]?.let { if (it == "normal") 0f else CssValues.len(it)?.px(fs, fs) } ?: p.let{a->a.letterSpacing},
            whiteSpace = (st["whiteSpace"] as? String) ?: p.let{a->a.whiteSpace},
            textAlign = (st["textAlign"] as? String) ?: p.let{a->a.textAlign},
            visible = when (st["visibility"]) { "hidden", "collapse" -> false; "visible" -> true; else -> p.let{a->a.visible} },
            textShadow = if ("textShadow" in st) st["textShadow"] else p.let{a->a.textShadow},
            textStroke = if ("WebkitTextStroke" in st) st["WebkitTextStroke"] else p.let{a->a.textStroke},
            fillColor = if ("WebkitTextFillColor" in st) CssValues.colour(st["WebkitTextFillColor"], col) else p.let{a->a.fillColor},
            paintOrder = (st["paintOrder"] as? String) ?: p.let{a->a.paintOrder},
            variation = (st["fontVariationSettings"] as? String) ?: p.let{a->a.variation},
            kerning = when (val k = st["fontKerning"]) { is String -> k != "none"; else -> p.let{a->a.kerning} },
            inlineOp = p.inlineOp,
            synthesis = (st["fontSynthesis"] as? String) ?: p.let{a->a.synthesis},
            opticalAuto = when (val os = st["fontOpticalSizing"]) { is String -> os != "none"; else -> p.let{a->a.opticalAuto} })
    }

    // ---------- Build: content tree → box tree ----------

    /** Minimal UA display default. */
    private fun displayOf(n: Node): String {
        (n.style["display"] as? String)?.let { return it.trim() }
        // Without an explicit `display`, only the listed phrasing tags are inline, `img`/`svg` are
        // inline-block, and every other tag is block.
        return when (n.tag) {
            "span", "b", "i", "em", "strong", "a" -> "inline"
            "img", "svg" -> "inline-block"
            else -> "block"
        }
    }

    /**
     * Returns a root box of the viewport's size that wraps the box of `root`; `layout` must be
     * called on it before positions are used.
     */
    fun build(root: Node, viewW: Float, viewH: Float): Box {
        // The synthetic root has no node, is relatively positioned and carries the default
        // inherited style.
        val rootBox = Box(null, css("position" to "relative"), Layout.INHERIT_DEFAULT, Kind.BLOCK, null)
        rootBox.w = viewW; rootBox.h = viewH
        // The root node is resolved over the default style like any other child, so its own
        // `display` can still dissolve or hide it.
        addChildren(rootBox, listOf(root), Layout.INHERIT_DEFAULT)
        return rootBox
    }

    /**
     * Appends boxes for `nodes` to `parent`, with `cs` as the style inherited from the enclosing
     * box.
     */
    private fun addChildren(parent: Box, nodes: List<Node>, cs: Computed) {
        for (n in nodes) {
            if (n.tag == "#text") {
                // Text boxes take the inherited style `cs`, because a text node has no style of
                // its own.
                parent.kids += Box(n, NO_CSS, cs, Kind.TEXT, parent).also { it.text = n.text ?: "" }
                continue
            }
            if (n.tag == "br") {
                parent.kids += Box(n, NO_CSS, cs, Kind.BREAK, parent)
                continue
            }
            val display = displayOf(n)
            // `display: none` drops the node and its whole subtree.
            if (display == "none") continue
            val own = compute(n.style, cs)
            // `display: contents` adds no box: its children join `parent` directly but inherit
            // this node's resolved style.
            if (display == "contents") {
                addChildren(parent, n.children, own)
                continue
            }
            // `fixed` is treated the same as `absolute`.
            val absolute = (n.style["position"] as? String).let {it == "absolute" || it == "fixed" }
            // A plain inline element adds no box; its children join `parent` with the element's
            // style. Opacity is clamped to 0..1 and multiplied into the inline op, so an op of 0.5
            // with opacity 0.4 gives 0.2.
            if (display == "inline" && !absolute && n.tag != "svg" && n.tag != "img") {
                // Inline boxes dissolve; their opacity multiplies into the inherited inline op.
                addChildren(parent, n.children,
                    own.withOp(cs.inlineOp * ((CssValues.num(n.style["opacity"]) ?: 1f).coerceIn(0f, 1f))))
                continue
            }
            // Children start from a fresh inline op; the ancestors' op applies to this box itself.
            val kids = own.withOp(1f)
            // Absolutely positioned inline-level displays become block-level kinds (FLEX or
            // BLOCK), so they are sized like ordinary blocks.
            val kind = when {
                n.tag == "svg" -> Kind.SVG
                n.tag == "img" -> Kind.IMG
                display == "inline-block" || display == "inline-grid" || display == "inline-flex" ->
                    if (absolute) (if (display == "inline-flex") Kind.FLEX else Kind.BLOCK)
                    else (if (display == "inline-flex") Kind.INLINE_FLEX else Kind.INLINE_BLOCK)
                display == "flex" -> Kind.FLEX
                else -> Kind.BLOCK
            }
            val box = Box(n, n.style, kids, kind, parent)
            // The dissolved inline ancestors' opacity is kept on this box instead of being passed
            // down again, so it is applied once.
            box.extraOp = cs.inlineOp   // its own paint opacity multiplier
            parent.kids += box
            // Only container kinds get children, so the subtrees of `svg` and `img` boxes are not
            // built.
            if (kind == Kind.FLEX || kind == Kind.BLOCK || kind == Kind.INLINE_BLOCK || kind == Kind.INLINE_FLEX)
                addChildren(box, n.children, kids)
        }
    }

    // ---------- Shaping: one shaped unit per glyph cluster ----------
    // Segment cache: bounded LRU keyed by text and font style.
    private val segCache = object : LinkedHashMap<String, List<Pair<String, LookFonts.Face>>>(256, 0.75f, true) {
        // Because the map uses access order, it drops the least recently read or written entry
        // once it holds more than 2048.
        override fun removeEldestEntry(e: MutableMap.MutableEntry<String, List<Pair<String, LookFonts.Face>>>?) = size > 2048
    }
    // One measuring paint per thread.
    private val measurePaint = ThreadLocal.withInitial { Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG) }

    /** Rounds to the nearest 1/64 px. */
    fun roundHalf(v: Float): Float = (v * 64f).roundToInt() / 64f

    /** Splits text into runs of grapheme clusters that resolve to the same face. */
    fun segments(text: String, cs: Computed): List<Pair<String, LookFonts.Face>> {
        // The optical size is floored to quarter-pixel steps in the key, so sizes within the same
        // quarter share an entry.
        val key = text + "|" + cs.fontFamilyCss + "|" + cs.weight + "|" + cs.italic +
            "|" + cs.variation + "|" + cs.synthesis + "|" + floor(cs.opszSize * 4.0)
        // Only the map access is locked; on a miss the segmentation runs unlocked, and two threads
        // may both compute and store the same key.
        synchronized(segCache) { segCache[key] }?.let { return it }
        val segs = mutableListOf<Pair<String, LookFonts.Face>>()
        val it = BreakIterator.getCharacterInstance(); it.setText(text)
        var s = it.first(); var e = it.next(); var cur: LookFonts.Face? = null; val buf = StringBuilder()
        // Each grapheme cluster gets its face on its own; for empty text the first `next()` is
        // already DONE and the result is empty.
        while (e != BreakIterator.DONE) {
            val ch = text.substring(s, e)
            val f = LookFonts.faceFor(cs.families, ch, cs.weight, cs.italic, cs.variation, cs.synthesis, cs.opszSize)
            // A run is flushed only when the face key changes, so neighbouring clusters that share
            // a face form one run.
            if (cur != null && f.key != cur.key) { segs += buf.toString() to cur; buf.setLength(0) }
            buf.append(ch); cur = f
            s = e; e = it.next()
        }
        if (cur != null && buf.isNotEmpty()) segs += buf.toString() to cur
        synchronized(segCache) { segCache[key] = segs }
        return segs
    }

    // Measured run widths, bounded LRU.
    private data class WidthKey(val text: String, val face: String, val size: Float, val ls: Float, val kerning: Boolean)
    private val widths = object : LinkedHashMap<WidthKey, Float>(256, 0.75f, true) {
        override fun removeEldestEntry(e: MutableMap.MutableEntry<WidthKey, Float>?) = size > 4096
    }

    /**
     * Fills the box's text, runs, width and ascent/descent; the runs sit end to end from x = 0.
     */
    fun shapeText(b: Box, text: String) {
        val cs = b.cs
        val p = measurePaint.get()!!
        var x = 0f
        val runs = mutableListOf<TextRun>()
        for ((segText, face) in segments(text, cs)) {
            // Widths are cached per run text, face, size, spacing and kerning, so the same word in
            // the same style is measured once.
            val wk = WidthKey(segText, face.key, cs.fontSize, cs.letterSpacing, cs.kerning)
            val w = synchronized(widths) { widths[wk] } ?: run {
                // The shared paint is fully set up before each measurement, because the previous
                // call left another face and settings on it.
                face.apply(p); p.textSize = cs.fontSize
                // Android's `letterSpacing` is in ems, so 2 px at a 20 px size becomes 0.1; a zero
                // size uses 0 to avoid dividing by zero.
                p.letterSpacing = if (cs.fontSize > 0f) cs.letterSpacing / cs.fontSize else 0f
                // Setting null when kerning is on clears any "'kern' 0" left on the reused paint
                // by an earlier measurement.
                p.fontFeatureSettings = if (!cs.kerning) "'kern' 0" else null
                val measured = Advance.of(p, segText)
                synchronized(widths) { widths[wk] = measured }
                measured
            }
            // The tracking extra is added after the cache lookup, so cached widths hold only the
            // measured advance.
            val wAdv = if (cs.letterSpacing != 0f) w + Tracking.boxExtra(cs.letterSpacing) else w
            runs += TextRun(segText, face, cs.fontSize, cs.letterSpacing, x, wAdv, cs.kerning)
            x += wAdv
        }
        b.text = text; b.runs = runs; b.w = x
        if (LookFonts.DEBUG) Log.d("LookFonts", "shape '$text' w=$x runs=${runs.map { "${it.text}:${it.width}:${it.face.decl?.src}:${it.size}:${it.ls}" }}")
        // Vertical metrics come from the style's primary face, not from the faces of the runs.
        metrics(cs).let { b.textAscent = it.first; b.textDescent = it.second }
    }

    // Memoised primary-face ascent/descent per font style.
    private val metricCache = ConcurrentHashMap<String, Pair<Float, Float>>()
    /**
     * The key includes the font size, because the metrics are in pixels at that size.
     */
    fun metrics(cs: Computed): Pair<Float, Float> = metricCache.getOrPut(cs.fontFamilyCss + "|" + cs.weight + "|" + cs.italic +
        "|" + cs.fontSize + "|" + cs.variation + "|" + cs.synthesis + "|" + cs.opticalAuto) {
        val face = LookFonts.primary(cs.families, cs.weight, cs.italic, cs.variation, cs.synthesis, cs.opszSize)   // metrics from the primary family
        val p = Paint(); face.apply(p); p.textSize = cs.fontSize
        // It uses a fresh `Paint` rather than the thread's measuring paint, so the paint's
        // settings are left as they were. Ascent is negative in `Paint.FontMetrics`, so it is
        // negated; both values are rounded to whole pixels.
        val fm = p.fontMetrics
        (-fm.ascent).roundToInt().toFloat() to fm.descent.roundToInt().toFloat()
    }

    fun ceilPx(v: Float): Float = ceil(v)

    /** Line ascent/descent for a style: font metrics padded by half the leading. */
    fun strut(cs: Computed): Pair<Float, Float> {
        val (asc, desc) = metrics(cs)
        // The second value takes the rest of the line height, so the two always add up to it.
        // Ascent 16, descent 4 and line height 27 give half = floor(3.5) = 3, so the result is 19
        // and 8.
        val lh = cs.lineHeightPx(asc, desc)
        val half = floor((lh - (asc + desc)) / 2f)
        return (asc + half) to (lh - (asc + half))
    }

    // ---------- Margin / padding / border resolution ----------
    private fun l(st: Map<String, Any?>, k: String, base: Float, em: Float) =
        CssValues.len(st[k])?.let { if (it.auto) 0f else it.px(base, em) } ?: 0f

    /**
     * Sets the box's margins, padding and borders. Percentages resolve against `cbW`, the
     * containing block's width, for the vertical sides as well.
     */
    private fun boxModel(b: Box, cbW: Float) {
        val st = b.st
        val em = b.cs.fontSize
        // A longhand such as `marginTop` wins over the `margin` shorthand whatever order they are
        // written in.
        val margin = st["margin"]?.let { sides(it, cbW, em) }
        b.mt = when {
            st["marginTop"] != null -> l(st, "marginTop", cbW, em)
            margin != null -> margin[0]; else -> 0f
        }
        b.mr = when { st["marginRight"] != null -> l(st, "marginRight", cbW, em); margin != null -> margin[1]; else -> 0f }
        b.mb = when { st["marginBottom"] != null -> l(st, "marginBottom", cbW, em); margin != null -> margin[2]; else -> 0f }
        b.ml = when { st["marginLeft"] != null -> l(st, "marginLeft", cbW, em); margin != null -> margin[3]; else -> 0f }
        val pad = st["padding"]?.let { sides(it, cbW, em) }
        b.pt = when { st["paddingTop"] != null -> l(st, "paddingTop", cbW, em); pad != null -> pad[0]; else -> 0f }
        b.pr = when { st["paddingRight"] != null -> l(st, "paddingRight", cbW, em); pad != null -> pad[1]; else -> 0f }
        b.pb = when { st["paddingBottom"] != null -> l(st, "paddingBottom", cbW, em); pad != null -> pad[2]; else -> 0f }
        b.pl = when { st["paddingLeft"] != null -> l(st, "paddingLeft", cbW, em); pad != null -> pad[3]; else -> 0f }
        // Only the `border` shorthand is read, and its one width goes to all four sides.
        val border = border(st["border"], em)
        b.bt = border ?: 0f; b.br = border ?: 0f; b.bb = border ?: 0f; b.bl = border ?: 0f
    }

    /** `border:` shorthand → the first length-valued component. */
    fun border(v: Any?, em: Float): Float? = when (v) {
        is Number -> v.toFloat()
        is String -> if (v == "none") null else CssValues.splitTop(v, ' ').firstNotNullOfOrNull { part ->
            if (CssValues.isColour(part)) null
            else CssValues.len(part)?.let { if (it.auto) null else it.px(0f, em) }
        }
        else -> null
    }

    /** Expands a 1–4 value shorthand to top, right, bottom, left. */
    private fun sides(v: Any, base: Float, em: Float): FloatArray {
        // A numeric value is used as one whole length, not split.
        val isNum = v is Number
        val parts = if (isNum) listOf(v.toString()) else CssValues.splitTop(v.toString(), ' ')
        val r = parts.map { (CssValues.len(if (isNum) v else it)?.let { l -> if (l.auto) 0f else l.px(base, em) } ?: 0f) }
        // Missing values copy the opposite side, so "4px 8px" gives top 4, right 8, bottom 4, left
        // 8; parts after the fourth are ignored.
        return when (r.size) {
            0 -> floatArrayOf(0f, 0f, 0f, 0f); 1 -> floatArrayOf(r[0], r[0], r[0], r[0])
            2 -> floatArrayOf(r[0], r[1], r[0], r[1]); 3 -> floatArrayOf(r[0], r[1], r[2], r[1])
            else -> floatArrayOf(r[0], r[1], r[2], r[3])
        }
    }

    // ---------- Layout ----------
    private fun lenOrNull(b: Box, k: String, base: Float): Float? {
        // A null result means missing, `auto`, or a percentage with no known base (NaN). Callers
        // use null to choose automatic sizing.
        val l = CssValues.len(b.st[k]) ?: return null
        if (l.auto) return null
        if (l.unit == '%' && base.isNaN()) return null
        return l.px(base, b.cs.fontSize)
    }

    /**
     * In-flow layout must finish before positioning, because `placeAbsolutes` reads the finished
     * sizes and local offsets to build absolute coordinates.
     */
    fun layout(top: Box) {
        top.rx = 0f; top.ry = 0f
        layoutChildren(top, top.w, top.h)
        placeAbsolutes(top)
    }

    /**
     * `availW` is the width for the margin box (it may be infinite), `cbW` and `cbH` are the
     * percentage bases (they may be NaN), and `stretch` makes an auto width fill `availW`.
     */
    private fun layoutBox(b: Box, availW: Float, cbW: Float, cbH: Float, stretch: Boolean) {
        // An infinite or unknown containing block gives 0 for percentage margins and padding.
        val cb = if (cbW.isInfinite() || cbW.isNaN()) 0f else cbW
        // Margins and padding must be resolved first, because the content-width calculation below
        // subtracts them.
        boxModel(b, cb)
        when (b.kind) {
            // Text and break boxes get only their box-model fields here; their size comes from
            // shaping and line layout.
            Kind.TEXT, Kind.BREAK -> return
            Kind.IMG, Kind.SVG -> {
                val wa = b.node?.attrs?.get("width"); val ha = b.node?.attrs?.get("height")
                // Size order: CSS `width`/`height`, then the node's `width`/`height` attributes,
                // then 300×150 for SVG or 0 for images.
                b.w = lenOrNull(b, "width", cbW) ?: wa?.let { CssValues.len(it)?.px(cbW, b.cs.fontSize) } ?: if (b.kind == Kind.SVG) 300f else 0f
                b.h = lenOrNull(b, "height", cbH) ?: ha?.let { CssValues.len(it)?.px(cbH, b.cs.fontSize) } ?: if (b.kind == Kind.SVG) 150f else 0f
                // Replaced boxes sit on the line by their bottom edge.
                b.baseline = b.h
                return
            }
            else -> {}
        }
        val bp = b.pl + b.pr + b.bl + b.br
        val bpV = b.pt + b.pb + b.bt + b.bb
        val width = lenOrNull(b, "width", cbW)
        val height = lenOrNull(b, "height", cbH)
        val minW = lenOrNull(b, "minWidth", cbW)
        val maxW = lenOrNull(b, "maxWidth", cbW)
        // Width is the content-box width; padding and borders are added on top of it when `b.w` is
        // set.
        var contentW =
            if (width != null) width
            else if (stretch && !availW.isInfinite()) max(0f, availW - b.ml - b.mr - bp)
            else {
                // Shrink-to-fit: max-content, clamped to the available width
                // but never below min-content.
                var mx = intrinsicWidth(b)
                if (!availW.isInfinite()) {
                    // For example, with `availW` 200, margins 10+10 and `bp` 20, `avail` is 160. A
                    // max-content of 300 with a min-content of 80 gives min(max(80,160),300) =
                    // 160. A min-content of 200 gives 200.
                    val avail = max(0f, availW - b.ml - b.mr - bp)
                    // Written as a negated `<=`, so a NaN max-content also takes the clamping
                    // branch.
                    if (!(mx <= avail)) mx = min(max(minContentWidth(b), avail), mx)
                }
                mx
            }
        // `maxWidth` is applied before `minWidth`, so when the two conflict the minimum wins.
        if (maxW != null) contentW = min(contentW, maxW)
        if (minW != null) contentW = max(contentW, minW)
        b.w = bp + contentW
        // A NaN height tells children that percentage heights have no base.
        val contentH = layoutChildren(b, contentW, height ?: Float.NaN)
        b.h = (height ?: contentH) + bpV
        // `minHeight` is a content size, so padding and borders are added before comparing it with
        // the border-box height.
        lenOrNull(b, "minHeight", cbH)?.let { b.h = max(b.h, it + bpV) }
    }

    /**
     * Max-content width of the children. It measures them through `outerMaxContent`, which lays
     * them out at infinite width, so the real layout must run afterwards to replace that state.
     */
    private fun intrinsicWidth(b: Box): Float {
        val kids = b.kids.filter { it.inFlow }; if (kids.isEmpty()) return 0f
        return when (b.kind) {
            Kind.FLEX, Kind.INLINE_FLEX -> {
                val items = kids.filter { !(it.kind == Kind.TEXT && it.text.isBlank()) }
                val gap = gapOf(b, "columnGap")
                var sum = 0f
                // Flex items sit side by side: their outer widths plus one column gap between each
                // pair.
                for (k in items) sum += outerMaxContent(k)
                sum + gap * maxOf(0, items.size - 1)
            }
            else ->
                if (kids.any { it.inlineLevel }) {
                    var maxW = 0f; var line = 0f
                    for (k in kids) {
                        // For inline content, a break closes a line, and the widest line is the
                        // result.
                        if (k.kind == Kind.BREAK) { maxW = max(maxW, line); line = 0f; continue }
                        line += outerMaxContent(k)
                    }
                    // Block children stack, so the widest child decides the width.
                    max(maxW, line)
                } else kids.maxOf { outerMaxContent(it) }
        }
    }

    private fun minContentWidth(b: Box): Float {
        val kids = b.kids.filter { it.inFlow }; if (kids.isEmpty()) return 0f
        return when (b.kind) {
            Kind.FLEX, Kind.INLINE_FLEX -> {
                val items = kids.filter { !(it.kind == Kind.TEXT && it.text.isBlank()) }
                // A wrapping flex container can shrink to its widest item; a non-wrapping one
                // needs all items and gaps on one row.
                val wrap = (b.st["flexWrap"] as? String)?.startsWith("wrap") == true
                if (wrap) items.maxOfOrNull { outerMinContent(it) } ?: 0f
                else items.sumOf { outerMinContent(it).toDouble() }.toFloat() + gapOf(b, "columnGap") * maxOf(0, items.size - 1)
            }
            else -> {
                val noWrap = b.cs.whiteSpace == "pre" || b.cs.whiteSpace == "nowrap"
                if (kids.any { it.inlineLevel }) {
                    // Under `pre`/`nowrap` nothing can break, so min-content equals the whole
                    // max-content line.
                    if (noWrap) intrinsicWidth(b)              // no-wrap: longest unbreakable = whole line
                    else kids.maxOf { outerMinContent(it) }    // longest unbreakable word
                } else kids.maxOf { outerMinContent(it) }
            }
        }
    }

    /**
     * Outer min-content of one child: the widest unbreakable piece plus margins, padding and
     * borders.
     */
    private fun outerMinContent(k: Box): Float {
        if (k.kind == Kind.TEXT) {
            val ws = k.cs.whiteSpace
            val t = collapse(k.text, ws)
            // Each word is shaped in a temporary box, which leaves `k` unchanged; text with no
            // words gives 0.
            return if (ws == "pre" || ws == "nowrap") { shapeText(k, t); k.w }   // no breaks
            else t.split(' ').filter { it.isNotEmpty() }
                .maxOfOrNull { w -> Box(k.node, NO_CSS, k.cs, Kind.TEXT, k.parent).also { shapeText(it, w) }.w } ?: 0f
        }
        if (k.kind == Kind.BREAK) return 0f
        val w = lenOrNull(k, "width", Float.NaN)
        // `boxModel` gets base 0 here, so percentage margins and padding count as 0 in this
        // measurement.
        boxModel(k, 0f)
        val bp = k.pl + k.pr + k.bl + k.br + k.ml + k.mr
        w?.let { return it + bp }
        // Replaced boxes cannot shrink, so their laid-out width is their min-content.
        return if (k.kind == Kind.SVG || k.kind == Kind.IMG) { layoutBox(k, Float.POSITIVE_INFINITY, Float.NaN, Float.NaN, false); k.w + k.ml + k.mr }
        else minContentWidth(k) + bp
    }

    private fun outerMaxContent(k: Box): Float {
        if (k.kind == Kind.TEXT) { shapeText(k, collapse(k.text, k.cs.whiteSpace)); return k.w }
        // The child is laid out unconstrained and not stretched, and its margin-box width is
        // returned.
        layoutBox(k, Float.POSITIVE_INFINITY, Float.NaN, Float.NaN, false); return k.w + k.ml + k.mr
    }

    /**
     * Any value starting with "pre" and `break-spaces` keep text as it is; others turn runs of
     * spaces, tabs and newlines into one space, so "a \n\t b" becomes "a b".
     */
    private fun collapse(t: String, ws: String): String =
        if (ws.startsWith("pre") || ws == "break-spaces") t else t.replace(Regex("[ \\t\\n\\r]+"), " ")

    private fun gapOf(b: Box, k: String): Float {
        // With a `gap` string, `columnGap` takes its last part and `rowGap` its first: "4px 8px"
        // gives row 4 and column 8.
        val v = b.st[k] ?: b.st["gap"]?.let { g -> if (g is String) (CssValues.splitTop(g, ' ').let { if (k == "columnGap") it.last() else it.first() }) else g }
        // Percentage gaps resolve against the content width once the box has a positive width, and
        // against 0 before that.
        return CssValues.len(v)?.let { if (it.auto) 0f else it.px(b.contentWOr(0f), b.cs.fontSize) } ?: 0f
    }

    private fun Box.contentWOr(d: Float) = if (w > 0f) contentW() else d

    private fun layoutChildren(b: Box, cw: Float, ch: Float): Float {
        val kids = b.kids.filter { it.inFlow }
        if (kids.isEmpty()) return 0f
        // Flex containers skip whitespace-only text. Otherwise, one inline-level child puts all
        // in-flow children into inline formatting.
        return when (b.kind) {
            Kind.FLEX, Kind.INLINE_FLEX -> {
                val items = kids.filter { !(it.kind == Kind.TEXT && it.text.isBlank()) }
                if (items.isEmpty()) 0f else layoutFlex(b, items, cw, ch)
            }
            else -> if (kids.any { it.inlineLevel }) layoutInline(b, kids, cw, ch) else layoutBlock(b, kids, cw, ch)
        }
    }

    /**
     * Stacks children at full width; top and bottom margins add up instead of collapsing, so a
     * bottom 10 and a top 10 leave 20 between two boxes.
     */
    private fun layoutBlock(b: Box, kids: List<Box>, cw: Float, ch: Float): Float {
        var y = 0f; var firstBaseline = Float.NaN
        for (k in kids) {
            layoutBox(k, cw, cw, ch, stretch = true)
            k.x = b.bl + b.pl + k.ml; k.y = b.bt + b.pt + y + k.mt
            // first in-flow baseline for inline-block
            if (firstBaseline.isNaN() && !k.baseline.isNaN()) firstBaseline = k.y + k.baseline
            y += k.mt + k.h + k.mb
        }
        // The baseline is the first child's that has one, shifted by the child's y; the return
        // value is the content height.
        b.baseline = firstBaseline; return y
    }

    /**
     * Shapes text, breaks items into lines, sets each item's line position and baseline, and
     * returns the total height of the lines.
     */
    private fun layoutInline(b: Box, kids: List<Box>, cw: Float, ch: Float): Float {
        // Lines wrap only for wrapping white space and a finite width.
        val wrap = b.cs.whiteSpace != "pre" && b.cs.whiteSpace != "nowrap" && !cw.isInfinite()
        val items = mutableListOf<Box>()
        // Non-text inline boxes are laid out shrink-to-fit at the container width before line
        // breaking.
        for (k in kids) {
            if (k.kind == Kind.TEXT) {
                val t = collapse(k.text, k.cs.whiteSpace)
                if (wrap) {
                    // Split into words, each keeping its trailing spaces, so lines can break between them.
                    val toks = Regex("[^ ]+ *| +").findAll(t).map { it.value }.toList()
                    // "hello world  x" splits into "hello ", "world  " and "x", so each break
                    // point follows a word's trailing spaces.
                    if (toks.size <= 1) { shapeText(k, t); items += k }
                    else {
                        val idx = b.kids.indexOf(k)
                        val split = toks.map { tk -> Box(k.node, NO_CSS, k.cs, Kind.TEXT, b).also { shapeText(it, tk) } }
                        // The original text box is swapped in `b.kids` for its word boxes, so the
                        // words stay as separate boxes for later passes and drawing.
                        b.kids.removeAt(idx); b.kids.addAll(idx, split); items += split
                    }
                } else { shapeText(k, t); items += k }
            } else { if (k.kind != Kind.BREAK) layoutBox(k, cw, cw, ch, stretch = false); items += k }
        }
        // Breaking is greedy: an item goes to a new line only if the current line is not empty, so
        // an item wider than the line still gets a line of its own.
        val lines = mutableListOf<List<Box>>()
        var line = mutableListOf<Box>(); var lw = 0f
        for (k in items) {
            // A break always closes the current line, even an empty one, so two breaks in a row
            // leave a blank line.
            if (k.kind == Kind.BREAK) { lines += line; line = mutableListOf(); lw = 0f; continue }
            val w = if (k.kind == Kind.TEXT) k.w else k.w + k.ml + k.mr
            // A trailing space is not counted when testing the fit, so a word fits when only its
            // space would overflow; the 0.01 px slack absorbs float error.
            val trimTrail = if (k.kind == Kind.TEXT && k.text.endsWith(" ")) spaceWidth(k) else 0f
            if (wrap && line.isNotEmpty() && lw + w - trimTrail > cw + 0.01f) { lines += line; line = mutableListOf(); lw = 0f }
            line += k; lw += w
        }
        // A final break followed by nothing adds no further empty line.
        if (line.isNotEmpty() || items.lastOrNull()?.kind != Kind.BREAK) lines += line
        // The container's strut is the minimum height of every line, including empty ones.
        val (ascS, descS) = strut(b.cs)
        var y = 0f; var firstBaseline = Float.NaN; var inlineBlockBaseline = Float.NaN
        for (ln in lines) {
            // Seed with the STRUT metrics (container font) + the deepest item —
            // empty lines keep the container's own height.
            var asc = ascS; var desc = descS
            for (k in ln) {
                if (k.kind == Kind.TEXT) {
                    val (fa, fd) = strut(k.cs)
                    asc = max(asc, fa); desc = max(desc, fd)
                } else {
                    // An item with no baseline sits on the line by its bottom margin edge, so all
                    // of its height counts above the baseline.
                    val baseline = if (k.baseline.isNaN()) k.h + k.mb else k.baseline
                    asc = max(asc, k.mt + baseline); desc = max(desc, k.h + k.mb - baseline)
                }
            }
            var contentW = 0f
            for (k in ln) contentW += if (k.kind == Kind.TEXT) k.w else k.w + k.ml + k.mr
            // The line's baseline lies `asc` below its top; the items are placed against it below.
            val lineBase = y + asc
            // Align the trimmed line (alignment + right anchor + baselines).
            run {
                val last = ln.lastOrNull()
                // Trailing space is trimmed unless white space is preserved, so centred and
                // right-aligned text lines up on its last glyph.
                if (last != null && last.kind == Kind.TEXT && last.text.endsWith(" ") && !b.cs.whiteSpace.startsWith("pre"))
                    contentW -= spaceWidth(last)
                val rel = if (cw.isInfinite()) 0f else max(0f, cw - contentW)
                // With `cw` 200 and a trimmed width of 150, "center" offsets by 25 and "right" by
                // 50; an infinite width gives no offset.
                val ox = when (b.cs.textAlign) { "center" -> rel / 2f; "right", "end" -> rel; else -> 0f  /* justify laid out like start/left */ }
                var x = ox
                for (k in ln) {
                    if (k.kind == Kind.TEXT) {
                        k.x = b.bl + b.pl + x
                        // baseline-align on the OWN face's strut ascent
                        val (fa, _) = strut(k.cs)
                        // Each text box is placed so that its own strut ascent meets the line's
                        // baseline, so mixed font sizes share one baseline.
                        k.y = b.bt + b.pt + lineBase - fa
                        k.h = k.cs.lineHeightPx(k.textAscent, k.textDescent)  // glyph boxes follow the own line-height
                        k.baseline = fa
                        x += k.w
                    } else {
                        k.x = b.bl + b.pl + x + k.ml
                        val baseline = if (k.baseline.isNaN()) k.h + k.mb else k.baseline
                        // Atomic items put their baseline, or their bottom margin edge, on the
                        // line's baseline.
                        k.y = b.bt + b.pt + lineBase - baseline
                        x += k.w + k.ml + k.mr
                    }
                }
            }
            if (firstBaseline.isNaN()) firstBaseline = b.bt + b.pt + lineBase
            inlineBlockBaseline = b.bt + b.pt + lineBase
            // A line's height is its tallest ascent plus its deepest descent, with no extra
            // leading.
            y += asc + desc
        }
        // An inline-block takes the baseline of its last line; other boxes take the baseline of
        // the first.
        b.baseline = if (b.kind == Kind.INLINE_BLOCK) inlineBlockBaseline else firstBaseline
        return y
    }

    /**
     * Width of one trailing space in the style of the text's last run, plus the same tracking
     * extra that run widths get; text with no runs gives 0.
     */
    private fun spaceWidth(t: Box): Float {
        val p = measurePaint.get()!!          // same paint as the runs
        val last = t.runs.lastOrNull() ?: return 0f
        last.paint(p)
        return Advance.of(p, " ") + Tracking.boxExtra(t.cs.letterSpacing)
    }

    /**
     * Lays out the flex items in rows or one column, sets their positions and the container's
     * baseline, and returns the content height.
     */
    private fun layoutFlex(b: Box, kids: List<Box>, cw: Float, ch: Float): Float {
        val gap = gapOf(b, "columnGap"); val gap2 = gapOf(b, "rowGap")
        // Wrapping needs `flexWrap` starting with "wrap" and a finite width; otherwise all items
        // share one row.
        val wrap = (b.st["flexWrap"] as? String).let{it?.startsWith("wrap") == true } && !cw.isInfinite()
        val alignItems = b.st["alignItems"] as? String ?: "normal"
        val justify = b.st["justifyContent"] as? String ?: "flex-start"
        val column = (b.st["flexDirection"] as? String).let{it?.startsWith("column") == true }
        // measure flex items
        for (k in kids) {
            // Text items take no margins; they are trimmed unless white space is preserved, sized
            // to their own line height, and given their strut ascent as baseline.
            if (k.kind == Kind.TEXT) {
                val t = collapse(k.text, k.cs.whiteSpace).let { if (k.cs.whiteSpace.startsWith("pre")) it else it.trim() }
                shapeText(k, t); val (a) = strut(k.cs); k.h = k.cs.lineHeightPx(k.textAscent, k.textDescent); k.baseline = a
            } else layoutBox(k, Float.POSITIVE_INFINITY, cw, ch, stretch = false)
        }
        if (column) {
            var y = 0f; var firstTop = Float.NaN
            for (k in kids) {
                val iw = k.w + (if (k.kind == Kind.TEXT) 0f else k.ml + k.mr)
                // In a column, `alignItems` moves items across the width; with an infinite width
                // they stay at the start.
                val off = when (alignItems) {
                    "center" -> if (cw.isInfinite()) 0f else (cw - iw) / 2f
                    "end", "flex-end" -> if (cw.isInfinite()) 0f else cw - iw
                    else -> 0f
                }
                k.x = b.bl + b.pl + off + (if (k.kind == Kind.TEXT) 0f else k.ml)
                k.y = b.bt + b.pt + y + (if (k.kind == Kind.TEXT) 0f else k.mt)
                if (firstTop.isNaN() && !k.baseline.isNaN()) firstTop = k.y + k.baseline
                y += k.h + (if (k.kind == Kind.TEXT) 0f else k.mt + k.mb) + gap2
            }
            // The gap added after the last item is removed again; an empty column gives 0.
            b.baseline = firstTop; return max(0f, y - gap2)
        }
        val lines = mutableListOf<List<Box>>(); var line = mutableListOf<Box>(); var lw = 0f
        for (k in kids) {
            val w = k.w + (if (k.kind == Kind.TEXT) 0f else k.ml + k.mr)
            // Rows break when the next item plus one column gap would pass the width, with the
            // same 0.01 px slack as inline lines.
            if (wrap && line.isNotEmpty() && lw + gap + w > cw + 0.01f) { lines += line; line = mutableListOf(); lw = 0f }
            lw += (if (line.isEmpty()) 0f else gap) + w; line += k
        }
        // The last row is added even when empty, so there is always at least one row.
        lines += line
        var y = 0f; var firstTop = Float.NaN
        for ((li, ln) in lines.withIndex()) {
            var left = 0f
            for (k in ln) left += k.w + (if (k.kind == Kind.TEXT) 0f else k.ml + k.mr)
            left += maxOf(0, ln.size - 1) * gap
            var lineH = 0f; var axis = 0f; var below = 0f
            for (k in ln) {
                val mt = if (k.kind == Kind.TEXT) 0f else k.mt; val mb = if (k.kind == Kind.TEXT) 0f else k.mb
                if (alignItems == "baseline") {
                    val bl = if (k.baseline.isNaN()) k.h else k.baseline
                    axis = max(axis, mt + bl); below = max(below, k.h - bl + mb)
                }
                lineH = max(lineH, mt + k.h + mb)
            }
            // Baseline alignment makes a row tall enough for the deepest ascent plus the deepest
            // descent. A definite container height only sets the cross size of a single row.
            if (alignItems == "baseline") lineH = max(lineH, axis + below)
            else if (!ch.isNaN() && lines.size == 1) lineH = max(lineH, ch)
            val leftW = if (cw.isInfinite()) 0f else cw - left
            // Gaps: justify adds the distributed free space to `gap`.
            var gg = gap; var start = 0f
            // For example, with 60 px free and two items: space-between adds 60 to the gap.
            // Space-around starts at 15 and adds 30. Space-evenly starts at 20 and adds 20.
            // Negative free space moves items the other way.
            when (justify) {
                "center" -> start = leftW / 2f
                "end", "right", "flex-end" -> start = leftW
                "space-evenly" -> { val share = leftW / (ln.size + 1); gg = gap + share; start = share }
                "space-around" -> { val share = leftW / ln.size; gg = gap + share; start = share / 2f }
                "space-between" -> { if (ln.size > 1) gg = gap + leftW / (ln.size - 1) }
            }
            var x = start
            for (k in ln) {
                val ml = if (k.kind == Kind.TEXT) 0f else k.ml
                val mt = if (k.kind == Kind.TEXT) 0f else k.mt; val mb = if (k.kind == Kind.TEXT) 0f else k.mb
                k.x = b.bl + b.pl + x + ml
                val yOff = when (alignItems) {
                    "baseline" -> axis - (if (k.baseline.isNaN()) k.h else k.baseline) - mt
                    "center" -> (lineH - (mt + k.h + mb)) / 2f
                    "end", "flex-end" -> lineH - (mt + k.h + mb)
                    "stretch", "normal" -> {
                        // Stretch grows only non-text items with no definite height, and only when
                        // they are shorter than the row.
                        if (k.kind != Kind.TEXT && lenOrNull(k, "height", ch) == null && k.h < lineH - mt - mb) { k.h = lineH - mt - mb }
                        0f
                    }
                    else -> 0f
                }
                k.y = b.bt + b.pt + y + yOff + mt
                x += k.w + ml + (if (k.kind == Kind.TEXT) 0f else k.mr) + gg
                // The baseline comes from the first item placed in the first row.
                if (firstTop.isNaN() && li == 0) firstTop = k.y + (if (k.baseline.isNaN()) k.h else k.baseline)
            }
            // The row gap goes only between rows, never after the last.
            y += lineH + (if (li < lines.size - 1) gap2 else 0f)
        }
        b.baseline = firstTop; return y
    }

    // ---------- Absolute / relative positioning ----------
    private fun placeAbsolutes(b: Box) {
        // A parent's absolute coordinates are set before its children's, because children build on
        // `b.rx`/`b.ry`.
        for (k in b.kids) {
            if (k.absolute) placeAbsolute(k) else { k.rx = b.rx + k.x; k.ry = b.ry + k.y; relative(k) }
            placeAbsolutes(k)
        }
    }

    /**
     * A relative offset moves the box after normal layout; its descendants move with it, since
     * they are placed after it.
     */
    private fun relative(k: Box) {
        if (k.position != "relative") return
        val pw = k.parent?.contentW() ?: 0f
        // `left` wins over `right`, and `top` over `bottom`. The second value of each pair is
        // negated, and percentages use the parent's content size.
        var dx = lenOrNull(k, "left", pw) ?: lenOrNull(k, "right", pw)?.let { -it } ?: 0f
        val ph = k.parent?.contentH() ?: 0f
        var dy = lenOrNull(k, "top", ph) ?: lenOrNull(k, "bottom", ph)?.let { -it } ?: 0f
        k.x += dx; k.y += dy; k.rx += dx; k.ry += dy
    }

    /**
     * The nearest ancestor that sets up a containing block, or else the direct parent, which must
     * not be null.
     */
    private fun containingBlock(k: Box): Box {
        var p = k.parent
        while (p != null) { if (p.establishesCb) return p; p = p.parent }
        return k.parent!!
    }

    /**
     * Sizes an absolute box against its containing block's padding box and sets its absolute and
     * parent-relative coordinates.
     */
    private fun placeAbsolute(k: Box) {
        val parent = k.parent!!
        val cb = containingBlock(k)
        // The origin and size exclude the containing block's borders but keep its padding.
        val crx = cb.rx + cb.bl; val cry = cb.ry + cb.bt
        val cbw = cb.w - cb.bl - cb.br; val cbh = cb.h - cb.bt - cb.bb
        val left = lenOrNull(k, "left", cbw); val right = lenOrNull(k, "right", cbw)
        val top = lenOrNull(k, "top", cbh); val bottom = lenOrNull(k, "bottom", cbh)
        // A padding box 400 wide with `left` 20 and `right` 30 leaves 350 for the box; with only
        // `left` 20 it leaves 380.
        val wO = lenOrNull(k, "width", cbw)
        // when left+right are both present AND width is auto, STRETCH
        // the abs box across the band instead of shrinking to content.
        val stretchX = left != null && right != null && wO == null
        // `right` only narrows the available width when `left` is set too.
        val cbW = if (left != null) (if (right != null) cbw - left - right else cbw - left) else cbw
        when {
            // Absolute text is shaped from its raw text, with no white-space collapsing.
            k.kind == Kind.TEXT -> shapeText(k, k.text)
            stretchX -> layoutBox(k, max(0f, cbW), cbw, cbh, stretch = true)
            else -> layoutBox(k, max(0f, cbW), cbw, cbh, stretch = false)
        }
        // bottom+top stretch
        if (top != null && bottom != null && lenOrNull(k, "height", cbh) == null && k.kind != Kind.TEXT) {
            // With both `top` and `bottom` set and no height, the box fills the space between
            // them, and its children are laid out again for the new content height.
            val bpV = k.pt + k.pb + k.bt + k.bb
            k.h = max(0f, cbh - top - bottom - k.mt - k.mb)
            layoutChildren(k, k.contentW(), k.h - bpV)
        }
        val pcx = parent.rx + parent.bl + parent.pl; val pcy = parent.ry + parent.bt + parent.pt
        // `left` wins over `right`. With neither, the box takes a static position at its parent's
        // content origin plus its margin, not at the place it would have in the flow.
        val nx = if (left != null) crx + left + k.ml
        else if (right != null) crx + cbw - right - k.mr - k.w
        else pcx + k.ml                                   // no left/right -> static x
        val ny = if (top != null) cry + top + k.mt
        else if (bottom != null) cry + cbh - bottom - k.mb - k.h
        else pcy + k.mt                                   // no top/bottom -> static y
        // The local offset is taken from the parent's absolute position, which `placeAbsolutes`
        // has already set.
        k.rx = nx; k.ry = ny; k.x = nx - parent.rx; k.y = ny - parent.ry
    }

}
