/*
 * Turns a JSON asset into per-face tables of font metrics and per-code-point advance widths,
 * parsed once on first use. parseJson is a recursive-descent reader whose nested functions share
 * one cursor into the text. readFaceTables casts the resulting maps and lists into FaceTable
 * values. A missing key or wrongly typed value surfaces as a cast exception during that first
 * parse.
 */
package com.rentaro.render.captions.looks.wren

import com.rentaro.render.captions.looks.kit.LookAssets

/**
 * Loads the face tables from `looks/wren/advances.json`; this only PARSES. Parse problems
 * surface as early throws.
 */
const val ADVANCES_ASSET = "looks/wren/advances.json"

/** Memoised parse - the face tables are built once per process from the asset. */
val FACE_TABLES: Map<String, FaceTable> by lazy {
    // Kotlin's default lazy is synchronized, and an exception thrown here reaches the first reader
    // and leaves the value uninitialised, so the next access parses again.
    readFaceTables(LookAssets.text(ADVANCES_ASSET))
}

@Suppress("UNCHECKED_CAST")
fun readFaceTables(json: String): Map<String, FaceTable> {
    // The top-level object maps each face name to its table, and mapValues keeps those names as
    // keys.
    val root = parseJson(json) as Map<String, *>
    return root.mapValues { (_, face) ->
        face as Map<String, *>
        val metrics = face["metrics"] as Map<String, *>
        // adv keys are decimal code-point strings, so "65" becomes key 65, and a non-decimal key
        // throws while parsing.
        val adv = face["adv"] as Map<String, *>
        // Advance widths keyed by code point
        val advances = HashMap<Int, Double>(adv.size shl 1).also { m ->
            adv.forEach { (cp, w) -> m[cp.toInt()] = (w as Number).toDouble() }
        }
        FaceTable(
            files = (face["files"] as List<*>).map { it as String },
            unicodeRanges = (face["unicodeRanges"] as List<*>).map { it as String },
            metrics = FaceTableMetrics(
                ascent = metrics.d("ascent"),
                descent = metrics.d("descent"),
                cap = metrics.d("cap"),
                xh = metrics.d("xh"),
            ),
            avg = face.d("avg"),
            adv = advances,
        )
    }
}

/**
 * Accepts any JSON number, so a key read as 12.0 or 12 yields 12.0, while an absent key fails the
 * cast.
 */
private fun Map<String, *>.d(k: String): Double = (this[k] as Number).toDouble()

/**
 * Minimal JSON reader: objects, arrays, strings, numbers, true/false/null. Objects keep
 * insertion order. Numbers are read as Double.
 */
fun parseJson(s: String): Any? {
    // Cursor shared by ws, err and value, and each nested call leaves it just past what it
    // consumed.
    var p = 0
    fun ws() {
        while (p < s.length && (s[p] == ' ' || s[p] == '\n' || s[p] == '\r' || s[p] == '\t')) p++
    }
    fun err(): Nothing = throw IllegalArgumentException("json: bad text at $p")
    fun value(): Any? {
        ws()
        if (p >= s.length) err()
        return when (val c = s[p]) {
            '{' -> {
                p++
                val m = LinkedHashMap<String, Any?>()
                ws()
                if (s[p] == '}') { p++ }
                else while (true) {
                    ws()
                    // Object keys must themselves parse as strings, so a bare or numeric key fails
                    // here.
                    val k = value() as? String ?: err()
                    ws(); if (s[p++] != ':') err()
                    m[k] = value()
                    ws()
                    // After each member, a comma loops for another pair and a closing brace ends
                    // the object.
                    when (s[p++]) { ',' -> Unit; '}' -> break; else -> err() }
                }
                m
            }
            '[' -> {
                p++
                val l = ArrayList<Any?>()
                ws()
                if (s[p] == ']') { p++ }
                else while (true) {
                    l.add(value())
                    ws()
                    when (s[p++]) { ',' -> Unit; ']' -> break; else -> err() }
                }
                l
            }
            '"' -> {
                p++
                val sb = StringBuilder()
                while (true) {
                    val ch = s[p++]
                    if (ch == '"') break
                    if (ch == '\\') {
                        when (val esc = s[p++]) {
                            'u' -> { sb.append(s.substring(p, p + 4).toInt(16).toChar()); p += 4 }
                            'n' -> sb.append('\n'); 't' -> sb.append('\t')
                            'r' -> sb.append('\r'); 'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C'); else -> sb.append(esc)
                        }
                    } else sb.append(ch)
                }
                sb.toString()
            }
            't' -> { p += 4; true }          // "true"
            'f' -> { p += 5; false }         // "false"
            'n' -> { p += 4; null }          // "null"
            else -> {
                if (c != '-' && !c.isDigit()) err()
                val a = p
                p++
                while (p < s.length && (s[p].isDigit() || s[p] == '.' || s[p] == 'e' ||
                        s[p] == 'E' || s[p] == '+' || s[p] == '-')) p++
                s.substring(a, p).toDouble()
            }
        }
    }
    return value()
}
