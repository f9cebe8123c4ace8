package com.rentaro.core.parts

/**
 * SVG safe-subset allowlist sanitizer + parser. [sanitize] cleans markup down
 * to the allowlisted subset; [parse] turns sanitized markup into a [Node] tree.
 * Tolerant of malformed markup (it cleans, never throws). Output is static
 * shapes only: no scripts, handlers or external refs.
 */
object SvgSafe {

    /** Max length of sanitized markup. */
    const val SVG_MAX_CHARS = 20000

    // --- Allowlist ------------------------------------------------------------
    private val TAGS = setOf(
        "svg","g","path","rect","circle","ellipse","line","polyline","polygon",
        "text","tspan","defs","lineargradient","radialgradient","stop",
    )
    private val ATTRS = setOf(
        "viewbox","width","height","d","x","y","x1","y1","x2","y2","cx","cy","r",
        "rx","ry","fx","fy","points","fill","stroke","stroke-width","stroke-linecap",
        "stroke-linejoin","stroke-dasharray","opacity","fill-opacity","stroke-opacity",
        "fill-rule","transform","font-size","font-weight","font-family","text-anchor",
        "dominant-baseline","letter-spacing","offset","stop-color","stop-opacity",
        "id","gradientunits","gradienttransform",
    )
    private val WORDS = setOf("text", "tspan")            // text content preserved
    private val VOID = setOf("path","rect","circle","ellipse","line","polyline","polygon","stop")
    private val CANON = mapOf(
        "viewbox" to "viewBox", "lineargradient" to "linearGradient",
        "radialgradient" to "radialGradient", "gradientunits" to "gradientUnits",
        "gradienttransform" to "gradientTransform",
    )
    private val ENTS = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"",
        "apos" to "'", "#39" to "'", "#x27" to "'",
    )

    // --- Regexes --------------------------------------------------------------
    private val URL = Regex("url\\s*\\(([^)]*)\\)", RegexOption.IGNORE_CASE)
    /**
     * Allows only url(#name) where the name starts with a letter and has at most 41 characters,
     * the same shape ID enforces for id values.
     */
    private val URL_OK = Regex("^url\\s*\\(\\s*#[A-Za-z][\\w-]{0,40}\\s*\\)$", RegexOption.IGNORE_CASE)
    private val BAD = Regex(
        "[<>`\\\\]|javascript:|data:|expression\\s*\\(|@import",
        RegexOption.IGNORE_CASE,
    )
    private val ID = Regex("^[A-Za-z][\\w-]{0,40}$")
    /**
     * Attribute values must be quoted. A tag like <rect x=1> matches no alternative, so its "<" is
     * skipped and the rest is read as text.
     */
    private val TOKEN = Regex(
        "<!--[\\s\\S]*?-->" +
            "|<!\\[CDATA\\[[\\s\\S]*?]]>" +
            "|<\\?[\\s\\S]*?\\?>" +
            "|<!DOCTYPE[^>]*>" +
            "|<(/?)([a-zA-Z][\\w:-]*)((?:\\s+[^\\s=>/]+(?:\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))?)*)\\s*(/?)>" +
            "|([^<]+)",
    )
    private val ATTR = Regex("([^\\s=>/]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'))?")

    private fun esc(s: String): String = s
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Known entities are decoded in one pass, then any other entity becomes a space. So "a&nbsp;b"
     * gives "a b", and "&amp;lt;" gives a space because the decoded "&lt;" is caught by the second
     * pass.
     */
    private fun unent(s: String): String =
        s.replace(Regex("&(amp|lt|gt|quot|apos|#39|#x27);", RegexOption.IGNORE_CASE)) {
            ENTS[it.groupValues[1].lowercase()] ?: " "
        }.replace(Regex("&[a-zA-Z#0-9]+;"), " ")

    private fun safeValue(name: String, v: String): String? {
        // Entities are blanked rather than decoded, so an encoded delimiter such as "&lt;" cannot
        // slip past the BAD check below.
        val s = v.replace(Regex("&[a-zA-Z#0-9]+;"), " ").trim()
        if (s.isEmpty() || s.length > 4000) return null
        // No markup-delimiters / protocol smuggling inside any value.
        if (BAD.containsMatchIn(s)) return null
        // Any url(...) must be a same-document fragment reference (defs gradient).
        for (m in URL.findAll(s)) if (!URL_OK.matches(m.value)) return null
        if (name == "id" && !ID.matches(s)) return null
        return s
    }

    /**
     * Cleans arbitrary SVG/HTML markup down to the safe subset. Returns the
     * sanitised markup, or null if nothing safe/useful survives (no root <svg>,
     * no kept shapes, or too long).
     */
    fun sanitize(raw: String?): String? {
        if (raw == null) return null
        val s = raw.trim()
        if (s.isEmpty() || s.length > 40_000) return null
        val out = StringBuilder()
        val stack = ArrayList<String>()
        var skip = 0           // depth inside dropped (non-allowlisted) subtrees
        var svgDepth = 0       // nested <svg> → drop the extra layer (depth stays 1)
        var done = false       // allowlisted content ended; ignore trailing markup
        var hasSvg = false
        var shapes = 0         // count of kept elements that are not structural containers
        val structural = setOf("g", "defs", "stop", "lineargradient", "radialgradient", "tspan")

        val tm = TOKEN.findAll(s).iterator()
        while (tm.hasNext() && !done) {
            val m = tm.next()
            if (m.groups[5] != null) {
                // Text node: kept only directly inside text/tspan.
                if (skip == 0) {
                    val last = stack.lastOrNull()
                    if (last != null && last in WORDS) {
                        val t = unent(m.value).replace(Regex("\\s+"), " ")
                        out.append(esc(t))
                    }
                }
                continue
            }
            // Comments, CDATA, processing instructions and DOCTYPE capture no tag name and are
            // dropped here.
            val isTag: String = m.groups[2]?.value ?: continue
            val name = isTag.lowercase()
            val isClose = m.groups[1]?.value == "/"
            val slash = m.groups[4]?.value == "/"
            val known = name in TAGS && !name.contains(':')

            if (isClose) {
                // Closes inside a dropped subtree never reach the matched-open branch.
                if (skip > 0) { if (name !in VOID) skip-- ; continue }
                // Closes of dropped nested <svg> layers are consumed here so the root's own close
                // still matches.
                if (name == "svg" && svgDepth > 0) { svgDepth--; continue }
                // A close that does not match the innermost open element is ignored rather than
                // popping through; the trailing loop closes whatever stays open.
                if (stack.lastOrNull() == name) {
                    stack.removeAt(stack.size - 1)
                    val c = CANON[name] ?: name
                    out.append("</$c>")
                    // Everything after the root's close is ignored, so only the first root <svg>
                    // is kept.
                    if (name == "svg") done = true
                }
                continue
            }

            // Drop non-allowlisted elements AND their subtree.
            if (skip > 0 || !known) { if (!slash && name !in VOID) skip++; continue }
            // Nested root <svg>: drop the inner layer but keep its children.
            if (name == "svg" && hasSvg) { if (!slash) svgDepth++; continue }
            if (name != "svg" && !hasSvg) continue // content before the root <svg> → ignore

            val parts = ArrayList<String>()
            for (am in ATTR.findAll(m.groups[3]?.value ?: "")) {
                val nm = am.groupValues[1].lowercase()
                // Valueless attributes are dropped.
                val v = am.groups[2]?.value ?: am.groups[3]?.value ?: continue
                if (nm in ATTRS) {
                    val sv = safeValue(nm, v)
                    // Values are re-escaped and always double-quoted, so esc need not handle
                    // apostrophes.
                    if (sv != null) parts.add("${CANON[nm] ?: nm}=\"${esc(sv)}\"")
                }
            }
            // <text> without an explicit font-family gets a fixed sans-serif family.
            if (name == "text" && parts.none { it.startsWith("font-family=") }) {
                parts.add("font-family=\"Helvetica, Arial, sans-serif\"")
            }

            if (name == "svg") {
                // A root without viewBox gets 0 0 100 100. xmlns always goes first, and parse
                // drops it again.
                if (parts.none { it.startsWith("viewBox=") }) parts.add("viewBox=\"0 0 100 100\"")
                parts.add(0, "xmlns=\"http://www.w3.org/2000/svg\"")
                hasSvg = true
            } else if (name !in structural) {
                shapes++
            }

            // Allowlisted void elements are always written self-closed. A source close tag for
            // them never matches the stack, and children written inside them end up as siblings.
            val selfCloses = slash || name in VOID
            val tag = CANON[name] ?: name
            out.append("<$tag")
            val joined = parts.joinToString(" ")
            if (joined.isNotEmpty()) out.append(" $joined")
            out.append(if (selfCloses) "/>" else ">")
            if (!selfCloses) stack.add(name)
        }

        // Close any unclosed (allowlisted) tags in order.
        while (stack.isNotEmpty()) {
            val top = stack.removeAt(stack.size - 1)
            val c = CANON[top] ?: top
            out.append("</$c>")
        }

        // A root <svg> holding only structural containers/empties is not kept.
        return if (!hasSvg || shapes <= 0 || out.length > SVG_MAX_CHARS) null else out.toString()
    }

    // --- Parser ---------------------------------------------------------------
    /** An SVG element node (children for containers, text for text nodes). */
    data class Node(
        val tag: String,
        val attrs: Map<String, String> = emptyMap(),
        val children: List<Node> = emptyList(),
        val text: String? = null,
    )

    private fun camel(a: String): String {
        if (!a.contains('-')) return a
        /**
         * "a--b" splits with an empty middle part and becomes "aB".
         */
        val p = a.split('-')
        return (p.mapIndexed { i, x ->
            if (i == 0 || x.isEmpty()) x else x.replaceFirstChar { it.uppercase() }
        }).joinToString("")
    }

    /**
     * Parses sanitised markup into a node tree (hyphenated attribute names are
     * camelCased, e.g. stroke-width → strokeWidth; xmlns is dropped). Returns
     * null if the parsed root is not <svg>.
     */
    fun parse(safe: String): Node? {
        data class Open(val tag: String, val attrs: Map<String, String>, val kids: ArrayList<Node> = ArrayList())
        val stack = ArrayList<Open>()
        var root: Node? = null
        val tm = TOKEN.findAll(safe).iterator()
        while (tm.hasNext()) {
            val m = tm.next()
            // Text outside any open element has no parent and is dropped.
            if (m.groups[5] != null) { // text
                stack.lastOrNull()?.kids?.add(Node("#text", text = unent(m.value)))
                continue
            }
            val name = m.groups[2]?.value ?: continue
            val isClose = m.groups[1]?.value == "/"
            if (isClose) {
                // A close with nothing open is ignored, and closes are not checked against the
                // open tag name.
                val done = stack.removeLastOrNull() ?: continue
                val node = Node(done.tag, done.attrs, done.kids)
                // Each element closed at top level replaces root, so the last one wins.
                if (stack.isEmpty()) root = node else stack.last().kids.add(node)
                continue
            }
            val attrs = LinkedHashMap<String, String>()
            for (am in ATTR.findAll(m.groups[3]?.value ?: "")) {
                val v = am.groups[2]?.value ?: am.groups[3]?.value ?: continue
                // xmlns is compared before camelCasing. Other names keep their case, so viewBox
                // survives as sanitize wrote it.
                if (am.groupValues[1] == "xmlns") continue
                // A repeated attribute keeps its first position but takes the last value.
                attrs[camel(am.groupValues[1])] = unent(v)
            }
            // Void tags are recognised only by their "/>", which sanitize always writes for them.
            val selfClose = m.groups[4]?.value == "/"
            if (selfClose) {
                val node = Node(name, attrs)
                if (stack.isEmpty()) root = node else stack.last().kids.add(node)
            } else {
                stack.add(Open(name, attrs))
            }
        }
        return if (root?.tag == "svg") root else null
    }
}
