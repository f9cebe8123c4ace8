package com.rentaro.render.graphics

import com.rentaro.core.model.AnimPose
import com.rentaro.core.parts.PartCss
import com.rentaro.core.parts.PartMotion
import com.rentaro.core.parts.PartMotions
import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.dom.GNode

/**
 * Applies part offsets ([apply]'s `parts`) and part motion ([Frame.motion]) to a [GNode] tree:
 * pose CSS, color, border radius, removal, SVG shape morph and SVG fragment inserts. Only the
 * affected elements and their ancestors are copied; untouched subtrees keep their references.
 *
 * [INLINE] tags (or `display:inline`) are switched to `display:inline-block` when a transform
 * changes, since a transform has no effect on an inline box.
 */
object PartMotionApply {
    private val INLINE = setOf("span", "a", "b", "i", "em", "strong", "small", "u", "s", "sub", "sup", "mark", "label", "code", "abbr", "q", "cite", "del", "ins")
    private val PROPS = listOf("translate", "scale", "rotate", "opacity", "filter", "clipPath")

    /** Motion input for one frame.
     *
     *  @param motion Part key → [PartMotion].
     *  @param t Current time (ms), compared against shape/insert `at` times.
     *  @param durationMs Duration (ms) passed to [PartMotions.poseAt].
     *  @param u Value passed to [PartMotions.css].
     */
    class Frame(
        val motion: Map<String, PartMotion>,
        val t: Double,
        val durationMs: Double,
        val u: Double,
    )

    /** LRU cache of converted insert fragments by SVG source, bounded to 32 entries. */
    private val drawn = object : LinkedHashMap<String, List<GNode>>(16, 0.75f, true) {
        // Checked after each insert, so the 33rd distinct source evicts the least recently used
        // one.
        override fun removeEldestEntry(eldest: Map.Entry<String, List<GNode>>?): Boolean = size > 32
    }

    /** Formats a style value as CSS text; numbers get [unit] appended unless they are zero. */
    private fun str(v: Any?, unit: String = ""): String = when (v) {
        null -> ""
        is String -> v
        is Number -> PartMotions.js(v.toDouble()) + (if (unit.isEmpty() || v.toDouble() == 0.0) "" else unit)
        else -> v.toString()
    }

    /**
     * Applies part motion to [nodes]. Each part key (from [parts] first, then [Frame.motion]) is
     * resolved to its element via [Parts.entries], falling back to [Parts.placeOf]; each element is
     * handled once, with the first key that matched it.
     */
    fun apply(
        nodes: List<GNode>,
        parts: Map<String, Pair<Float, Float>>?,
        frame: Frame,
    ): List<GNode> {
        val motion = frame.motion
        if (motion.isEmpty() && (parts.isNullOrEmpty())) return nodes
        // element → whether it has an <svg> ancestor
        val inSvgOf = HashMap<GEl, Boolean>()
        fun walk(list: List<GNode>, inSvg: Boolean) {
            for (n in list) if (n is GEl) {
                inSvgOf[n] = inSvg
                walk(n.children, inSvg || n.tag == "svg")
            }
        }
        walk(nodes, false)
        val entries = Parts.entries(nodes)
        val lookup = HashMap<String, com.rentaro.render.graphics.dom.GEl>()
        // When several entries share a key, the first entry keeps it.
        for (e in entries) for (k in e.keys) lookup.putIfAbsent(k, e.el)
        // Element → first matching part key (offset keys first, then motion keys).
        val hitEls = LinkedHashMap<com.rentaro.render.graphics.dom.GEl, String>()
        for (k in (parts?.keys.orEmpty() + motion.keys)) {
            // A key with no entry of its own is retried under Parts.placeOf's key. Keys that
            // resolve neither way are ignored.
            val el = lookup[k] ?: Parts.placeOf(k)?.let { lookup[it] } ?: continue
            hitEls.putIfAbsent(el, k)
        }
        if (hitEls.isEmpty()) return nodes
        // Original element → restyled copy.
        val converted = HashMap<com.rentaro.render.graphics.dom.GEl, com.rentaro.render.graphics.dom.GEl>()
        for ((el, part) in hitEls) {
            val rest = parts?.get(part)
            val pm = motion[part]
            if (rest == null && pm == null) continue
            val inSvg = inSvgOf[el] == true
            val svg = inSvg || el.tag == "svg"
            // Current values of the six motion-controlled properties.
            val s = PartCss(
                str(el.style["translate"], "px"),
                str(el.style["scale"]),
                str(el.style["rotate"], "deg"),
                str(el.style["opacity"]),
                str(el.style["filter"]),
                str(el.style["clipPath"]),
            )
            val pose = pm?.let { PartMotions.poseAt(it, frame.t, frame.durationMs) }
            // Static offset and pose offset add up, e.g. parts (1, 2) plus pose (3, 4) gives (4,
            // 6).
            val css6 = PartMotions.css(
                pose?.pose ?: AnimPose.REST,
                Pair((rest?.first?.toDouble() ?: 0.0) + (pose?.x ?: 0.0), (rest?.second?.toDouble() ?: 0.0) + (pose?.y ?: 0.0)),
                s,
                frame.u,
            )
            // Copied so the source element's style map is never mutated.
            val style = LinkedHashMap(el.style)
            // Unchanged properties keep their original value and type rather than the formatted
            // string.
            put(style, "translate", css6.translate, s.translate)
            put(style, "scale", css6.scale, s.scale)
            put(style, "rotate", css6.rotate, s.rotate)
            put(style, "opacity", css6.opacity, s.opacity)
            put(style, "filter", css6.filter, s.filter)
            put(style, "clipPath", css6.clipPath, s.clipPath)
            // Moving elements inside an SVG transform around their own box center.
            val moved = pose != null && PartMotions.moves(pose.pose)
            if (svg && moved && inSvg) {
                style["transformBox"] = "fill-box"
                style["transformOrigin"] = "center"
            }
            if (!svg && (css6.translate != s.translate || css6.scale != s.scale || css6.rotate != s.rotate)) {
                val display = el.style["display"] as? String
                // An explicit display value takes precedence over the tag default.
                val isInline = if (display == null) el.tag in INLINE else display == "inline"
                if (isInline) style["display"] = "inline-block"
            }
            pm?.color?.let { style[if (svg) "fill" else "color"] = it }
            if (!svg && pm != null) pm.radius?.let { style["borderRadius"] = "${PartMotions.js(it)}%" }
            // This is applied after the inline-block switch, so removal always ends up as "none".
            if (pm?.remove == true) style["display"] = "none"
            var attrs = el.attrs
            val shape = pm?.shape
            // A null `at` counts as 0, so the morph applies for any t >= 0.
            if (svg && shape != null && frame.t >= (shape.at ?: 0L)) { // shape morph applies from its `at` time on
                val a = LinkedHashMap(el.attrs)
                shape.d?.let { a["d"] = it }
                shape.points?.let { a["points"] = it }
                for ((k, v) in shape.nums) a[k] = PartMotions.js(v)
                attrs = a
            }
            var children = el.children
            val insert = pm?.insert // appends the parsed fragment as a last-child <g> of an svg/g element, hidden before its `at` time
            if (svg && insert != null && (el.tag == "svg" || el.tag == "g")) {
                val frag = inserted(insert.svg)
                // Before its `at` time the wrapper is kept but made transparent, rather than left
                // out. The fragment list is the cached instance, shared across calls.
                if (frag != null) children = children + com.rentaro.render.graphics.dom.GEl("g", if (frame.t >= (insert.at ?: 0L)) emptyMap() else mapOf("opacity" to "0"), mapOf("dataAiInsert" to "1"), frag, null)
            }
            converted[el] = com.rentaro.render.graphics.dom.GEl(el.tag, style, attrs, children, el.html)
        }
        if (converted.isEmpty()) return nodes
        return nodes.map { copy(converted, it) }
    }

    /** Replaces elements found in [map] by their copies; other elements are only copied when a
     *  descendant changed, else the same reference is returned. Non-element nodes are returned as is. */
    private fun copy(map: HashMap<com.rentaro.render.graphics.dom.GEl, com.rentaro.render.graphics.dom.GEl>, node: com.rentaro.render.graphics.dom.GNode): com.rentaro.render.graphics.dom.GNode {
        if (node !is com.rentaro.render.graphics.dom.GEl) return node
        val hitEl = map[node]
        val mine = hitEl ?: node
        // Recursion runs over the copy's children. A hit element nested in another hit element is
        // still found, because the outer copy keeps the original child references plus any
        // appended fragment.
        val children = mine.children.map { copy(map, it) }
        // For an untouched element, any child copied by reference inequality forces a new parent.
        // Otherwise the original node is returned, so unchanged subtrees stay shared.
        val changed = (hitEl != null) || children.zip(node.children).any { (a, b) -> a !== b }
        return if (!changed) node else com.rentaro.render.graphics.dom.GEl(mine.tag, mine.style, mine.attrs, children, mine.html)
    }

    /** Writes [v] under [key] when it differs from [s]; an empty value removes the key. */
    private fun put(style: LinkedHashMap<String, Any?>, key: String, v: String, s: String) {
        if (v == s) return
        if (v.isEmpty()) style.remove(key) else style[key] = v
    }

    private class Hit(val el: com.rentaro.render.graphics.dom.GEl, val svg: Boolean, val inSvg: Boolean)

    /** Parses an insert fragment into [GNode]s, cached in [drawn]; returns null when parsing fails (not cached). */
    private fun inserted(svg: String): List<GNode>? {
        /**
         * The access-ordered map reorders itself on get, so reads need the lock too. Parsing runs
         * outside the lock, so two threads may parse the same source and the later write wins.
         */
        val c = synchronized(drawn) { drawn[svg] }
        if (c != null) return c
        /**
         * A failed parse is not cached, so that source is parsed again on every call.
         */
        val parsed = com.rentaro.core.parts.SvgSafe.parse(svg) ?: return null
        val out = parsed.children.map { insertedConv(it) }
        synchronized(drawn) { drawn[svg] = out }
        return out
    }

    private fun insertedConv(n: com.rentaro.core.parts.SvgSafe.Node): com.rentaro.render.graphics.dom.GNode =
        if (n.tag == "#text") com.rentaro.render.graphics.dom.GText(n.text ?: "") else com.rentaro.render.graphics.dom.GEl(n.tag, emptyMap(), n.attrs, n.children.map { insertedConv(it) }, null)
}
