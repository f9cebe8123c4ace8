package com.rentaro.render.graphics.dom

/**
 * Hand-rolled JSON parser.
 *
 * [parse] produces maps for objects, lists for arrays, strings,
 * Double for numbers and true/false/null, with typed wrappers for the
 * protocol frame and tree shapes.
 *
 * Strings use a StringBuilder only when they contain escape sequences.
 */
class Json(private val s: String) {

    /**
     * Moves the cursor to start before parsing, so after the call end points just past the value
     * read there.
     */
    fun valueAt(start: Int): Any? { i = start; return value() }
    val end: Int get() = i
    private var i = 0

    fun value(): Any? {
        skipWhitespace()
        // true, false and null are matched by their first letter only and skipped by their length.
        return when (val c = s[i]) {
            '{' -> obj()
            '[' -> arr()
            '"' -> str()
            't' -> { i += 4; true }
            'f' -> { i += 5; false }
            'n' -> { i += 4; null }
            else -> if (c == '-' || c.isDigit()) num() else error("bad json at $i")
        }
    }

    /**
     * Every character at or below the space character counts as whitespace, control characters
     * included.
     */
    private fun skipWhitespace() { while (i < s.length && s[i] <= ' ') i++ }

    private fun obj(): Map<String, Any?> {
        i++
        val m = LinkedHashMap<String, Any?>(8)
        skipWhitespace(); if (s[i] == '}') { i++; return m }
        while (true) {
            // The i++ steps over the colon without checking that it is one.
            skipWhitespace(); val k = str(); skipWhitespace(); i++; val v = value(); m[k] = v
            skipWhitespace(); val c = s[i]
            if (c == ',') { i++; continue }
            // Any other character is taken as the closing brace
            i++; break
        }
        return m
    }

    private fun arr(): List<Any?> {
        i++
        val a = ArrayList<Any?>(4)
        skipWhitespace(); if (s[i] == ']') { i++; return a }
        while (true) {
            a.add(value()); skipWhitespace(); val c = s[i]
            if (c == ',') { i++; continue }
            // Any other character is taken as the closing bracket
            i++; break
        }
        return a
    }

    private fun str(): String {
        i++
        val start0 = i
        // Fast exit if there's no escape sequence
        while (s[i] != '"') {
            if (s[i] == '\\') break
            i++
        }
        if (s[i] == '"') {
            val r = s.substring(start0, i)
            i++
            return r
        }
        // Slow-path
        val sb = StringBuilder().append(s, start0, i)
        while (true) {
            val c = s[i++]
            if (c == '"') break
            if (c != '\\') { sb.append(c); continue }
            val e = s[i++]
            when (e) {
                'u' -> { sb.append((s.substring(i, i + 4)).toInt(16).toChar()); i += 4 }
                'n' -> sb.append('\n'); 'r' -> sb.append('\r'); 't' -> sb.append('\t')
                'b' -> sb.append('\b'); 'f' -> sb.append('\u000C'); else -> sb.append(e)
            }
        }
        return sb.toString()
    }

    private fun num(): Double {
        val start = i++
        while (i < s.length && (s[i].isDigit() || s[i] == '.' || s[i] == 'e' || s[i] == 'E' || s[i] == '+' || s[i] == '-')) i++
        return s.substring(start, i).toDouble()
    }

    companion object {
        // Per-thread text buffers handed to every frame parse.
        private val frameCache = object : ThreadLocal<FrameReader.Texts>() {
            override fun initialValue() = FrameReader.Texts()
        }
        fun parse(s: String): Any? = Json(s).value()

        /** A protocol frame → list of GNode. */
        fun frame(s: String): List<GNode> =
            FrameReader(s, frameCache.get()).read()

        /** A JSON array of node objects → list of GNode; anything else gives an empty list. */
        fun tree(s: String): List<GNode> {
            val v = parse(s) as? List<*> ?: return emptyList()
            return v.mapNotNull { node(it) }
        }

        @Suppress("UNCHECKED_CAST")
        private fun node(v: Any?): GNode? = when (v) {
            is String -> GText(v)
            is Map<*, *> -> {
                // A node map without a string "t" throws instead of being skipped.
                val t = v["t"] as String
                val s = (v["s"] as? Map<String, Any?>) ?: emptyMap()
                val a = (v["a"] as? Map<String, Any?>) ?: emptyMap()
                // Children that are neither strings nor maps are dropped.
                val c = (v["c"] as? List<*>)?.mapNotNull { node(it) } ?: emptyList()
                val html = v["html"] as? String
                GEl(t, s, a, c, html)
            }
            else -> null
        }

        /** JSON-escaped value of a string, including quotes. */
        fun quote(s: String): String {
            val sb = StringBuilder(s.length + 2).append('"')
            for (c in s) when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n"); '\r' -> sb.append("\\r"); '\t' -> sb.append("\\t")
                else -> if (c < ' ' || c.code == 0x2028 || c.code == 0x2029) sb.append("\\u%04x".format(c.code)) else sb.append(c)
            }
            return sb.append('"').toString()
        }
    }
}
