package com.rentaro.core.model

import kotlinx.serialization.json.JsonPrimitive

/**
 * Pure word matching and learning: detect a repeated take, respell known
 * proper words from what was actually said, learn hearing->spelling, infer
 * per-template taste, and re-key word spans to the ids that survive a refit.
 * Nothing here touches the network or the UI.
 */
object TalkKeep {
    /** One timed word: its id, text and start/end times. */
    class Said(val id: String, val text: String, val start: Double, val end: Double)

    // Whitespace characters as a regex character-class *body*, spelled out so
    // non-ASCII spaces (NBSP, U+2000..U+200A, LS/PS, ideographic space, BOM, ...)
    // also separate words.
    private const val WS = """\t\n\u000B\f\r \u00A0\u1680\u2000-\u200A\u2028\u2029\u202F\u205F\u3000\uFEFF"""
    private val NOT_WORD = Regex("[^\\p{L}\\p{N}]+")
    private val EDGES = Regex("^[^\\p{L}\\p{N}]+|[^\\p{L}\\p{N}]+$")
    private val WORD = Regex("[\\p{L}\\p{N}][\\p{L}\\p{N}.\\-'@]*")
    private val TAIL = Regex("[^\\p{L}\\p{N}.\\-'@]+$")
    private val SPACES = Regex("[$WS]+")
    private val TRIM = Regex("^[$WS]+|[$WS]+$")
    private val NOT_WORDS = Regex("^#|^data:|^https?:")

    /** Shape a string to letters+digits, lowercased — our comparison key. */
    fun plain(s: String): String = s.lowercase().replace(NOT_WORD, "")

    private fun bare(text: String): String = text.replace(EDGES, "")

    /** A stable signature of a whole take for cheap "same recording" matching. */
    fun keyOf(words: List<Said>): String {
        val s = words.joinToString("|") { "${it.id}:${it.text}" }
        // 32-bit FNV-1a over the joined id:text pairs, written in base 36.
        var h = 2166136261U
        for (c in s) {
            // UInt arithmetic wraps mod 2^32. Each UTF-16 char is mixed in, not each byte.
            h = (h xor c.code.toUInt()) * 16777619U
        }
        // The word count prefix separates takes of different length even when hashes collide.
        return "${words.size}:${h.toString(36)}"
    }

    /**
     * True when at least 80% of [now] and 60% of [read] words share the same id
     * and the same plain text.
     */
    fun same(now: List<Said>, read: List<Said>): Boolean {
        if (now.isEmpty() || read.isEmpty()) return false
        val byId = read.associate { it.id to plain(it.text) }
        // An id missing from read maps to null, which never equals a plain string.
        val matched = now.count { byId[it.id] == plain(it.text) }.toDouble()
        // With 10 words now and 15 read, at least 9 must match.
        return matched >= now.size * 0.8 && matched >= read.size * 0.6
    }

    /**
     * Map each plain reading in [read] to the spelling the same word id has in
     * [now]. A reading is kept only when all its occurrences agree on one
     * spelling that differs from the read text beyond case.
     */
    fun spellings(read: List<Said>, now: List<Said>): Map<String, String> {
        val spelled = HashMap<String, String>(now.size shl 1)
        for (w in now) spelled[w.id] = bare(w.text)
        val seen = LinkedHashMap<String, LinkedHashSet<String>>()
        for (w in read) {
            val key = plain(w.text)
            val spell = spelled[w.id]
            // One-letter readings, and words whose id has no non-empty spelling in now, teach
            // nothing.
            if (key.length < 2 || spell.isNullOrEmpty()) continue
            // "" marks an occurrence whose spelling didn't change.
            seen.getOrPut(key) { LinkedHashSet() }
                .add(if (spell.lowercase() != bare(w.text).lowercase()) spell else "")
        }
        val out = LinkedHashMap<String, String>()
        for ((key, set) in seen) {
            // A reading is dropped when its occurrences disagree, or when any occurrence kept its
            // spelling.
            if (set.size == 1 && "" !in set) out[key] = set.first()
        }
        return out
    }

    /**
     * Respell known proper words inside a longer phrase: replace any word whose
     * reading sits in the per-run [talk] map (checked first) or the learned [own]
     * memory with the stored spelling. An all-caps match gets an all-caps spelling.
     */
    fun respell(text: String, talk: Map<String, String>?, own: Map<String, String>): String {
        // An empty talk map counts as absent, so own alone decides.
        val t = if (talk.isNullOrEmpty()) null else talk
        if (own.isEmpty() && t == null) return text
        return text.replace(WORD) { match ->
            val word = match.value
            val key = plain(word)
            val rendered = t?.get(key) ?: own[key] ?: return@replace word
            // The lowercase check needs at least one cased letter, so "42" is not treated as
            // all-caps.
            if (word == word.uppercase() && word != word.lowercase()) rendered.uppercase() else rendered
        }
    }

    /**
     * Respell every non-empty string value (via [respell]), skipping values that
     * start with #, data: or http(s):.
     */
    fun respellValues(
        values: Map<String, JsonPrimitive>,
        talk: Map<String, String>?,
        own: Map<String, String>,
    ): Map<String, JsonPrimitive> {
        val out = LinkedHashMap<String, JsonPrimitive>(values.size)
        for ((k, v) in values) {
            out[k] =
                if (v.isString && v.content.isNotEmpty() && !v.content.contains(NOT_WORDS)) {
                    JsonPrimitive(respell(v.content, talk, own))
                } else {
                    v
                }
        }
        return out
    }

    /** True when [now] differs from [was] and doesn't start with # or data:. */
    fun worded(was: String, now: String): Boolean = was != now && !Regex("^#|^data:").containsMatchIn(now)

    /**
     * Learn hearing->spelling by diffing two real wordings. Only adopts a small,
     * word-for-word rewrite (at most 12 words, 1-2 changed), so a big reword
     * isn't taken for a spelling fix. Changes in case alone are skipped; the
     * memory keeps at most 200 entries, dropping the oldest.
     */
    fun rewrite(own: LinkedHashMap<String, String>, before: String, after: String) {
        val b = before.replace(TRIM, "").split(SPACES)
        val a = after.replace(TRIM, "").split(SPACES)
        // Splitting a blank string yields one empty element, so b[0] is empty only when before is
        // blank.
        if (b[0].isEmpty() || b.size != a.size || b.size > 12) return
        val pairs = b.indices.map { b[it] to a[it] }.filter { (first, second) -> first != second }
        if (pairs.isEmpty() || pairs.size > 2) return
        for ((hear, spell) in pairs) {
            val h = plain(hear)
            // Trailing punctuation is cut but . - ' @ stay, so "Nova," is stored as "Nova".
            val keep = TAIL.replace(spell, "")
            if (h.length < 3 || plain(spell).isEmpty() || hear.lowercase() == spell.lowercase()) continue
            own[h] = keep
        }
        // Insertion order is the age order, and overwriting a reading keeps its old place, so the
        // oldest keys come first.
        if (own.size > 200) own.keys.take(own.size - 200).forEach { own.remove(it) }
    }

    /** Count [n] keeps of [templateId], capped at 99. */
    fun kept(counts: LinkedHashMap<String, IntArray>, templateId: String, n: Int = 1) {
        // getOrPut runs before the right side, so the entry exists when !! reads it.
        counts.getOrPut(templateId) { intArrayOf(0, 0) }[0] =
            minOf(99, counts[templateId]!![0] + n)
    }

    /** Count one removal of [templateId], capped at 99. */
    fun removed(counts: LinkedHashMap<String, IntArray>, templateId: String) {
        counts.getOrPut(templateId) { intArrayOf(0, 0) }[1] = minOf(99, counts[templateId]!![1] + 1)
    }

    /**
     * Infer liked and disliked templates from the keep/remove counts. A template
     * is liked only when it was kept more than it was removed (top 8 by the
     * margin); it is disliked when removed at least twice and more often than
     * kept (top 12 by removals).
     */
    fun tasteOf(counts: Map<String, IntArray>): Pair<List<String>, List<String>> {
        // The sort is stable, so ties keep the map's order.
        val enabled =
            counts.entries
                .filter { it.value[0] > it.value[1] }
                .sortedByDescending { it.value[0] - it.value[1] }
                .take(8)
                .map { it.key }
        val disabled =
            counts.entries
                .filter { it.value[1] >= 2 && it.value[1] > it.value[0] }
                .sortedByDescending { it.value[1] }
                .take(12)
                .map { it.key }
        return enabled to disabled
    }

    /**
     * Re-land a saved [fromId]..[toId] span by word identity. [basis] is the
     * utterance the ids index; with it, an endpoint missing from [now] slides
     * inward across the span to the nearest id still in [now]. Without it each
     * endpoint must itself still be in [now]. Null when either end can't be placed.
     */
    fun stillSaid(
        fromId: String,
        toId: String,
        now: Set<String>,
        basis: List<Said>?,
    ): Pair<String, String>? {
        val index = basis?.withIndex()?.associate { (i, w) -> w.id to i }
        val a = stillSaidOne(fromId, toId, now, index, basis, forward = true) ?: return null
        val b = stillSaidOne(fromId, toId, now, index, basis, forward = false) ?: return null
        return a to b
    }

    /**
     * Walk one endpoint to a kept id. Forward walks from [fromId] toward [toId];
     * backward walks from [toId] toward [fromId].
     */
    private fun stillSaidOne(
        fromId: String,
        toId: String,
        now: Set<String>,
        index: Map<String, Int>?,
        basis: List<Said>?,
        forward: Boolean,
    ): String? {
        val start = if (forward) fromId else toId
        // Without basis, or when start is still present, no walk is needed: the endpoint is kept
        // as is or the span is lost.
        if (index == null || basis == null || start in now) {
            return if (start in now) start else null
        }
        // Both ids must sit in basis, else null. d is the span length: from at index 3 and to at 7
        // give d = 4, so the walk covers indices 3..7.
        val d = (index[toId] ?: return null) - (index[fromId] ?: return null)
        // A span whose end comes before its start in basis cannot be placed.
        if (d < 0) return null
        for (i in 0..d) {
            // The !! cannot fail because start is fromId or toId, both found in index above.
            // Forward steps up from fromId and backward steps down from toId, so neither leaves
            // basis.
            val id = basis[if (forward) (index[start]!! + i) else (index[start]!! - i)].id
            if (id in now) return id
        }
        return null
    }
}
