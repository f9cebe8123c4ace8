package com.rentaro.core.model

import kotlin.math.abs
import java.lang.Math.rint

/**
 * Re-keys per-part override maps after transcript text edits, so an override keyed by a word's text
 * follows that word when it is renamed.
 */
object PartKeys {

    /** A word's own text: every [SPACE] match replaced by a single space, capped at 48 characters. */
    fun ownText(s: String) = s.replace(SPACE, " ").trim(*charArrayOf()).take(48)

    /**
     * Builds an old → new own-text map from every (previous, next) text pair that differs, word by word
     * by position and for the text as a whole; the first mapping recorded for a text wins. Every key whose
     * [KEY] match has a mapped first group is then rewritten to the new text followed by the match's
     * second group. Returns null for a null [map], and [map] itself when nothing was renamed.
     */
    fun <V> rekey(map: Map<String, V>?, texts: List<Pair<String, String>>): Map<String, V>? {
        if (map == null) return null
        val renamed = LinkedHashMap<String, String>()   // old own-text -> new own-text
        for ((prev, next) in texts) {
            if (prev == next) continue
            val pw = prev.split(*charArrayOf())
            val nw = next.split(*charArrayOf())
            // Positional word pairs; a word missing on the new side counts as empty.
            pw.forEachIndexed { i, w ->
                val p = ownText(w); val n = ownText(nw.getOrNull(i) ?: "")
                // Distinct non-empty text only.
                if (p.isEmpty() || n.isEmpty() || p == n || p in renamed) return@forEachIndexed
                renamed[p] = n
            }
            // The whole-text rename.
            val p = ownText(prev); val n = ownText(next)
            if (p.isNotEmpty() && n.isNotEmpty() && p != n && p !in renamed) renamed[p] = n
        }
        if (renamed.isEmpty()) return map
        val out = LinkedHashMap<String, V>()
        for ((key, v) in map) {
            val m = KEY.find(key)
            val renamedOwn = m?.let { renamed[it.groupValues[1]] }
            out[if (renamedOwn == null) key else "$renamedOwn${m!!.groups[2]?.value ?: ""}"] = v
        }
        return out
    }

    /** JS `String(number)`: whole finite doubles below 1e21 print without a fraction (2, not 2.0). */
    fun jsString(v: Any?): String = when (v) {
        null -> "undefined"
        is Double -> if (abs(v) <= Double.MAX_VALUE && v == rint(v) && abs(v) < 1e21) v.toLong().toString() else v.toString()
        is Float -> jsString(v.toDouble())
        else -> v.toString()
    }

    private val SPACE = Regex("")
    private val KEY = Regex("")
}
