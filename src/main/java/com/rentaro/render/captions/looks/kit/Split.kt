/*
 * Groups caption words into display phrases. splitTalk walks the words in order. Runs owned by a
 * user caption become fixed groups, and all other words collect into a stretch. A stretch is
 * flushed on a speaker change, a long gap, an owned run, or the end of input. Each flushed stretch
 * goes to splitStretch, which uses dynamic programming to choose the cuts with the lowest total of
 * lengthCost and cutCost.
 */
package com.rentaro.render.captions.looks.kit

import com.rentaro.render.captions.looks.contract.CleanWord
import com.rentaro.render.captions.looks.contract.UserCaption

// ── Deterministic phrase segmentation ─────────────────────────────────────
//
// Phrases break where timing breaks: pauses, speaker changes, the user's own
// captions, punctuation, clauses and word-count/duration targets. Two rule
// sets: CAPTION_RULE and PARAGRAPH_RULE.

private const val LENGTH_WEIGHT = 6.0
/**
 * Penalties for cutting by boundary kind, where lower is preferred; a hanging cut, flagged by
 * noEndAfter or noStartWith, is the most expensive.
 */
private const val COST_SENTENCE = 0.0
private const val COST_CLAUSE = 1.0
private const val COST_PAUSE = 1.5
private const val COST_HANGING = 40.0
private const val COST_PLAIN = 4.0
private const val SHORT_COST = 5.0

/**
 * Fields in order are target, max and min words, max seconds, pause gap, and break gap; for
 * example, CAPTION_RULE treats a 0.35 s gap as a pause and a 1.0 s gap as a new stretch.
 */
val CAPTION_RULE = SplitRule(8, 11, 3, 4.5, 0.35, 1.0)
val PARAGRAPH_RULE = SplitRule(6, 9, 2, 4.0, 0.35, 1.0)

/** Cost and reason of cutting right after word [i]. */
private fun cutCost(words: List<CleanWord>, i: Int, rule: SplitRule, hinglish: Boolean): SplitCut {
    val a = words[i]
    val b = words.getOrNull(i + 1) ?: return SplitCut(0.0, "end")
    val gap = b.start - a.end
    // The sentence test runs before the hanging test, so a cut after a sentence end is never
    // penalised.
    if (SENTENCE_END.containsMatchIn(a.text)) return SplitCut(COST_SENTENCE, "sentence")
    val opts = WordClassOpts(hinglish)
    val hanging = noEndAfter(a.text, opts) || noStartWith(b.text, opts)
    if (CLAUSE_END.containsMatchIn(a.text)) {
        return SplitCut(if (!hanging) COST_CLAUSE else COST_HANGING, "clause")
    }
    if (gap >= rule.pauseS) {
        // A pause that would leave a hanging word costs 20, which is between a plain cut and a
        // hanging clause cut.
        return SplitCut(if (!hanging) COST_PAUSE else 20.0, "pause")
    }
    return SplitCut(if (!hanging) COST_PLAIN else COST_HANGING, "length")
}

private fun lengthCost(n: Int, secs: Double, rule: SplitRule): Double {
    if (n > rule.maxWords) return Double.POSITIVE_INFINITY
    if (n > 1 && secs > rule.maxSeconds) return Double.POSITIVE_INFINITY
    // With CAPTION_RULE, 4 words cost 0.25·6 = 1.5; 2 words cost 0.5625·6 + 5 = 8.375 because they
    // fall below minWords.
    val dev = (n - rule.targetWords) / rule.targetWords.toDouble()
    return dev * dev * LENGTH_WEIGHT + (if (n < rule.minWords) SHORT_COST else 0.0)
}

/** Split one contiguous un-broken run into phrases (dynamic programming). */
private fun splitStretch(words: List<CleanWord>, rule: SplitRule, hinglish: Boolean): List<SplitPart> {
    val n = words.size
    if (n == 0) return emptyList()
    // dp[j] holds the cheapest cost to phrase the first j words, and back[j] holds the start of
    // the last phrase.
    val dp = DoubleArray(n + 1) { Double.POSITIVE_INFINITY }
    val back = IntArray(n + 1) { -1 }
    dp[0] = 0.0
    for (j in 1..n) {
        for (i in j - 1 downTo 0) {
            val w = j - i
            // i only decreases, so the width only grows; once it passes maxWords, no earlier start
            // can fit.
            if (w > rule.maxWords) break
            if (dp[i] == Double.POSITIVE_INFINITY) continue
            var len = lengthCost(w, words[j - 1].end - words[i].start, rule)
            if (len == Double.POSITIVE_INFINITY) {
                if (w != 1) break
                // A single word is always allowed, even when it runs too long.
                len = 0.0
            }
            // The cut penalty is charged for the boundary after word j-1; no penalty is charged at
            // the end of a stretch.
            val cut = if (j == n) 0.0 else cutCost(words, j - 1, rule, hinglish).cost
            val total = dp[i] + len + cut
            if (total < dp[j]) {
                dp[j] = total
                back[j] = i
            }
        }
    }
    val parts = mutableListOf<SplitPart>()
    var j = n
    while (j > 0) {
        var i = back[j]
        if (i < 0) i = j - 1
        val ids = words.subList(i, j).map { it.id }
        // Phrases are rebuilt from n backwards through back, so they must be reversed; each cut
        // reason is recomputed.
        parts += SplitPart(ids, if (j == n) "end" else cutCost(words, j - 1, rule, hinglish).why)
        j = i
    }
    return parts.reversed()
}

/**
 * Group words into display phrases.
 */
fun splitTalk(
    words: List<CleanWord>,
    rule: SplitRule,
    captions: List<UserCaption>? = null,
    lang: String? = null,
): List<WordGroup> {
    val hinglish = looksHinglish(words.map { it.text }, lang)
    val ownedBy = HashMap<String, Int>()
    // When captions share an id, the later caption wins.
    captions.orEmpty().forEachIndexed { ci, c ->
        if (c.own) c.ids.forEach { ownedBy[it] = ci }
    }
    val out = mutableListOf<WordGroup>()
    var stretch = mutableListOf<CleanWord>()

    fun pushGroup(from: List<CleanWord>, ids: List<String>, cut: String, userEdited: Boolean) {
        val set = ids.toHashSet()
        // start comes from the first matching word in from's order, and end is the latest end
        // among them.
        val ws = from.filter { it.id in set }
        if (ws.isEmpty()) return
        out += WordGroup(ids, ws[0].start, ws.maxOf { it.end }, cut, userEdited)
    }

    fun flush(overlay: String) {
        if (stretch.isEmpty()) return
        val parts = splitStretch(stretch, rule, hinglish)
        parts.forEachIndexed { k, p ->
            pushGroup(stretch, p.ids, if (k == parts.size - 1) overlay else p.cut, false)
        }
        stretch = mutableListOf()
    }

    // Precedence: the user's own clicks outrank the timing rules — an owned run
    // becomes its own untouchable group, flushing whatever auto-split before it.
    var i = 0
    while (i < words.size) {
        val w = words[i]
        val owner = ownedBy[w.id]
        if (owner != null) {
            flush("user")
            val ids = mutableListOf<String>()
            // The run stops at the first word with a different owner, so adjacent captions form
            // separate groups.
            while (i < words.size && ownedBy[words[i].id] == owner) ids += words[i++].id
            pushGroup(words, ids, "user", true)
            continue
        }
        val prev = stretch.lastOrNull()
        if (prev != null) {
            // A null speaker compares equal to an empty speaker.
            if ((prev.speaker ?: "") != (w.speaker ?: "")) flush("speaker")
            else if (w.start - prev.end >= rule.breakS) flush("pause")
        }
        stretch.add(w)
        i++
    }
    flush("end")
    return out
}
