/*
 * Turns an SVG/XML string into a tree of GEl elements and GText nodes with a hand-written
 * character scan. parse finds the first tag, then parseElement reads the tag name and attributes
 * and recurses into children. Every call advances one shared one-element IntArray, so a caller
 * resumes where its child stopped. Any exception during the scan makes parse return null.
 */
package com.rentaro.render.graphics.paint

import com.rentaro.render.graphics.dom.GEl
import com.rentaro.render.graphics.dom.GNode
import com.rentaro.render.graphics.dom.GText

object SvgXml {
    fun parse(s: String): GEl? {
        var p = 0
        // Skip to first element tag (ignore <?xml?> and comments' outer text).
        while (p < s.length) { if (s[p] == '<' && p + 1 < s.length && s[p+1].isLetter()) break; p++ }
        if (p >= s.length) return null
        // Indexing past the end of truncated input throws, and that exception becomes a null
        // result here.
        return try { parseElement(s, intArrayOf(p)) } catch (_: Exception) { null }
    }

    // p is an IntArray holder for the cursor.
    private fun parseElement(s: String, p: IntArray): GEl? {
        p[0]++ // skip '<'
        val tagStart = p[0]
        // The tag name ends at whitespace, '>' or '/', so "<rect/>" yields "rect".
        while (p[0] < s.length && !s[p[0]].isWhitespace() && s[p[0]] != '>' && s[p[0]] != '/') p[0]++
        val tag = s.substring(tagStart, p[0])
        val attrs = mutableMapOf<String, String>()
        while (true) {
            ws(s, p)
            // Input ended inside the tag, and the caller's let skips a null child.
            if (p[0] >= s.length) return null
            if (s[p[0]] == '/') { // self-closing
                // Steps over the two characters of "/>", and the element gets no children.
                p[0] += 2
                return GEl(tag, emptyMap(), attrs, emptyList(), null)
            }
            if (s[p[0]] == '>') {
                p[0]++
                // children
                val children = mutableListOf<GNode>()
                while (p[0] < s.length && !s.startsWith("</", p[0])) {
                    // Comments are skipped, and an unterminated one consumes the rest of the
                    // input.
                    if (s.startsWith("<!--", p[0])) { val end = s.indexOf("-->", p[0]); p[0] = if (end<0) s.length else end+3; continue }
                    // Nine is the length of "<![CDATA[", and the section's text is kept as written
                    // unless it is blank.
                    if (s.startsWith("<![CDATA[", p[0])) { val end = s.indexOf("]]>", p[0]); val t = s.substring(p[0] + 9, if (end<0) s.length else end); if (t.isNotBlank()) children.add(GText(t)); p[0] = if (end<0) s.length else end+3; continue }
                    if (s[p[0]] == '<') { parseElement(s, p)?.let { children.add(it) } }
                    else { val ts = p[0]; while (p[0] < s.length && s[p[0]] != '<') p[0]++; val t = s.substring(ts, p[0]); if (t.isNotBlank()) children.add(GText(t)) }
                }
                // consume </tag>
                if (p[0] < s.length) { while (p[0] < s.length && s[p[0]] != '>') p[0]++; p[0]++ }
                return GEl(tag, emptyMap(), attrs, children, null)
            }
            // attribute
            val nameStart = p[0]
            while (p[0] < s.length && s[p[0]] != '=' && !s[p[0]].isWhitespace() && s[p[0]] != '>') p[0]++
            val name = s.substring(nameStart, p[0])
            ws(s, p)
            if (p[0] < s.length && s[p[0]] == '=') {
                p[0]++; ws(s, p)
                // The character after '=' is taken as the quote, and the value runs to that
                // character's next occurrence.
                val q = s[p[0]]; p[0]++
                val vs = p[0]
                while (p[0] < s.length && s[p[0]] != q) p[0]++
                attrs[parseCamel(name)] = s.substring(vs, p[0])
                p[0]++
            } else attrs[parseCamel(name)] = ""
        }
    }

    private fun ws(s: String, p: IntArray) { while (p[0] < s.length && s[p[0]].isWhitespace()) p[0]++ }
    // dash- and colon-separated attribute names become camelCase
    private fun parseCamel(s: String): String {
        if (!s.contains('-') && !s.contains(':')) return s
        val parts = s.split('-', ':')
        // Each later part gets its first letter upper-cased, so "stroke-width" becomes
        // "strokeWidth" and "xlink:href" becomes "xlinkHref".
        return parts[0] + parts.drop(1).joinToString("") { it.replaceFirstChar { c -> c.uppercase() } }
    }

}
