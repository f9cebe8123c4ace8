package com.rentaro.render.graphics.dom

import java.util.ArrayList
import java.util.LinkedHashMap

/**
 * Single-pass reader from the frame JSON directly into [GNode]s. Only the keys of a node
 * that are used (`t`, `a`, `c`, `s`, `html`) are materialized; other values are parsed and dropped.
 * Roots that are not an array are handed to the generic [Json] parser and yield no nodes.
 */
internal class FrameReader(private val s: String, private val texts: Texts) {

    /** Reusable cache of short decoded strings, so repeated keys and texts share one instance. */
    class Texts {
        // Direct-mapped by the string's hash; an entry only hits on an exact match.
        val slots = arrayOfNulls<String>(2048)
    }

    /**
     * Cursor into s; every read step leaves i just past what it consumed.
     */
    private var i = 0
    /** Whether map values may arrive as intern ids; switched on by a leading `0` in the root array. */
    private var ids = false

    fun read(): List<GNode> {
        ws()
        if (i < s.length && s[i] == '[') {
            i++
            val out = ArrayList<GNode>()
            ws()
            // An empty root array yields no nodes and leaves id decoding off.
            if (s[i] == ']') { i++; return out }
            var first = true
            while (true) {
                ws()
                val c = s[i]
                // A leading `0` element is a marker, not a node: it enables intern-id decoding.
                if (first && c == '0' && (s[i + 1] == ',' || s[i + 1] == ']')) {
                    ids = true; i++
                } else if (c == '{') {
                    out.add(node())
                } else if (c == '"') {
                    out.add(GText(str(true)))
                } else {
                    value()
                }
                // The character after each element is consumed; anything but `,` ends the array.
                ws(); val sep = s[i++]; if (sep != ',') break
                first = false
            }
            return out
        }
        // Not an array root: let the generic parser validate it; there are no nodes to return.
        Json.parse(s)
        return emptyList()
    }

    private fun ws() { while (i < s.length && s[i] <= ' ') i++ }

    /** Decode a node object whose open brace is at i. */
    private fun node(): GNode {
        i++; ws()                          // past '{'
        var tag: Any? = null
        var style: Map<String, Any?>? = null
        var attrs: Map<String, Any?>? = null
        var kids: List<GNode>? = null
        var html: Any? = null
        if (s[i] == '}') { i++ } else {
            while (true) {
                // The i++ steps over the `:` between key and value.
                ws(); val key = str(true); ws(); i++; ws()  // key, ':'
                when (key) {
                    "t" -> tag = value()
                    "a" -> attrs = if (s[i] == '{') map() else { value(); null }
                    "c" -> kids = if (s[i] == '[') children() else { value(); null }
                    "html" -> html = value()
                    "s" -> style = if (s[i] == '{') map() else { value(); null }
                    else -> value()
                }
                ws(); val sep = s[i++]; if (sep != ',') break
            }
        }
        // A node with no `t`, or a non-string `t`, fails this cast; a non-string `html` becomes
        // null.
        return GEl(tag as String, style ?: emptyMap(), attrs ?: emptyMap(), kids ?: emptyList(), html as? String)
    }

    /** Read a `c` array whose open `[` is at i: strings become text children, objects become nodes. */
    private fun children(): List<GNode> {
        i++
        val out = ArrayList<GNode>(4)
        ws(); if (s[i] == ']') { i++; return out }
        while (true) {
            ws()
            val c = s[i]
            if (c == '"') {
                out.add(GText(str(true)))
            } else if (c == '{') {
                out.add(node())
            } else {
                value()                                   // anything else is skipped
            }
            ws(); val sep = s[i++]; if (sep != ',') break
        }
        return out
    }

    /** Read an attribute or style object; with ids on, string values may be intern ids. */
    private fun map(): Map<String, Any?> {
        i++
        val m = LinkedHashMap<String, Any?>(8)
        ws()
        if (s[i] == '}') { i++; return m }
        while (true) {
            ws(); val k = str(true); ws(); i++; ws()
            val v = when {
                s[i] == '"' -> if (ids && s[i + 1] == '\\' && s.startsWith("u0001", i + 2)) byId() else str(true)
                else -> value()
            }
            m[k] = v; ws(); val sep = s[i++]; if (sep != ',') break
        }
        return m
    }

    /** A string written as `\u0001` + a base-36 id resolves through [Interned]; `\u0001!` prefixes a
     *  literal instead. Called with i at the opening quote. */
    private fun byId(): String {
        val start = i
        // Seven characters: the quote, the backslash and `u0001`.
        i += 7                   // past `"\u0001`
        if (s[i] == '!') {        // literal follows the marker
            i = start
            return str(false).substring(2)   // decode the whole string, drop `\u0001!`
        }
        var id = 0
        while (s[i] != '"') { id = id * 36 + Character.digit(s[i], 36); i++ }
        i++
        return Interned.text(id) ?: throw IllegalStateException("graphics: no text for id $id")
    }

    private fun value(): Any? {
        ws()
        return when (val c = s[i]) {
            '{' -> obj(); '[' -> arr(); '"' -> str(false)
            't' -> { i += 4; true }; 'f' -> { i += 5; false }; 'n' -> { i += 4; null }
            else -> if (c == '-' || c.isDigit()) num() else throw IllegalStateException("bad json at $i")
        }
    }

    private fun obj(): Map<String, Any?> {
        i++; val m = LinkedHashMap<String, Any?>(8); ws()
        if (s[i] == '}') { i++; return m }
        while (true) {
            ws(); val k = str(true); ws(); i++
            m[k] = value(); ws(); val sep = s[i++]; if (sep != ',') break
        }
        return m
    }

    private fun arr(): List<Any?> {
        i++; val a = ArrayList<Any?>(4); ws()
        if (s[i] == ']') { i++; return a }
        while (true) {
            a.add(value()); ws(); val sep = s[i++]; if (sep != ',') break
        }
        return a
    }

    private fun str(intern: Boolean): String {
        val start = i + 1
        i = start
        var h = 0
        while (true) {
            val c = s[i]
            if (c == '"') break
            if (c == '\\') {
                // At the first backslash the unescaped prefix is copied and decoding goes slow;
                // escaped strings never enter the slot cache.
                val sb = StringBuilder().append(s, start, i)
                while (true) {
                    val ch = s[i++]
                    if (ch == '"') break
                    if (ch == '\\') {
                        val e = s[i++]
                        sb.append(when (e) {
                            'u' -> { val cp = s.substring(i, i + 4).toInt(16); i += 4; cp.toChar() }
                            'n' -> '\n'; 't' -> '\t'; 'r' -> '\r'; 'b' -> '\b'; 'f' -> 12.toChar(); else -> e
                        })
                    } else sb.append(ch)
                }
                return sb.toString()
            }
            // Same polynomial as String.hashCode, computed while scanning.
            h = h * 31 + c.code; i++
        }
        val len = i - start
        i++                                                     // past closing '"'
        if (!intern || len > 32) return s.substring(start, start + len)
        // Short unescaped strings go through the slot cache; a collision just replaces the entry.
        val slot = (h xor (h ushr 11)) and (texts.slots.size - 1)
        val cached = texts.slots[slot]
        // regionMatches compares in place, so a hit allocates nothing.
        if (cached != null && cached.length == len && cached.regionMatches(0, s, start, len)) return cached
        val v = s.substring(start, start + len)
        texts.slots[slot] = v
        return v
    }

    private fun num(): Double {
        val start = i; i++
        while (i < s.length) { val c = s[i]; if (!(c.isDigit() || c == '.' || c == 'e' || c == 'E' || c == '+' || c == '-')) break; i++ }
        // Fast path: plain `-?\d+(\.\d+)?` with fewer than 16 digits, as digits / 10^fracLen.
        // Anything else (exponent, longer mantissa) falls back to toDouble().
        val neg = s[start] == '-'
        var p = if (neg) start + 1 else start
        if (p >= i) return s.substring(start, i).toDouble()
        var m = 0L; var frac = -1; var n = 0
        while (p < i) {
            val ch = s[p]
            when {
                ch in '0'..'9' -> { m = m * 10 + (ch - '0'); n++; if (frac >= 0) frac++ }
                ch == '.' && frac < 0 && n > 0 -> frac = 0
                else -> return s.substring(start, i).toDouble()
            }
            p++
        }
        // Fewer than 16 digits keeps m below 2^53, so it is exact as a double. frac == 0 means a
        // trailing dot. For example, `-12.75` gives m=1275, frac=2, then 1275/100 = 12.75,
        // negated.
        if (n < 1 || n >= 16 || frac == 0) return s.substring(start, i).toDouble()
        var v = m.toDouble()
        // frac is at most 15 here, so POW10 always has the index.
        if (frac > 0) v /= POW10[frac]
        return if (neg) -v else v
    }

    companion object { private val POW10 = doubleArrayOf(1.0, 10.0, 1e2, 1e3, 1e4, 1e5, 1e6, 1e7, 1e8, 1e9, 1e10, 1e11, 1e12, 1e13, 1e14, 1e15) }
}
