package com.rentaro.core.edit

import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript
import kotlin.math.roundToLong

/**
 * Retext — edit caption **text** without losing timing. Pure.
 *
 *  • same token count  → 1:1 swap keeping each token's id + timing
 *  • count changed     → WHOLE-CAPTION word alignment (LCS): unchanged words keep
 *    their timing, edited words inherit the span they replace, INSERTED words fill
 *    the gap AND SUBDIVIDE it when there's room (≥80 ms each), a tight insertion
 *    shares the span with its neighbouring anchors evenly, a DELETED word's time
 *    flows to its neighbours, brand-new words take fresh `mkId` ids.
 *
 * Splitting a caption is NOT a timing guess — word timings are real, so we cut at
 * the word boundary (splitAtCursor).
 */
object Retext {

    /**
     * Re-break [text] into words and realign timing to [old]. Returns null when the
     * text is unchanged or empty (so callers no-op).
     */
    fun caption(
        old: List<TWord>,
        text: String,
        startMs: Long,
        endMs: Long,
        mkId: (Int) -> String,
    ): List<TWord>? {
        val newWords = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (newWords.isEmpty()) return null

        // No structural change → only words that actually differ have their text
        // swapped (labels reflect the edit); timing is ALWAYS preserved.
        if (newWords.size == old.size && newWords.indices.all { newWords[it] == old[it].text }) return null
        if (newWords.size == old.size) {
            // Same count means a positional swap that keeps each token's id and timing.
            return old.mapIndexed { i, o -> if (newWords[i] != o.text) o.copy(text = newWords[i]) else o }
        }

        val n = old.size
        val m = newWords.size
        val a = old.map { norm(it.text) }
        val b = newWords.map { norm(it) }
        // LCS length table: L[i][j] = LCS(a[i:], b[j:])
        val L = Array(n + 1) { IntArray(m + 1) }
        for (i in n - 1 downTo 0) {
            for (j in m - 1 downTo 0) {
                // Tokens that normalise to "" (pure punctuation) never match, so they are always
                // placed as new words.
                L[i][j] = if (a[i] == b[j] && b[j] != "") L[i + 1][j + 1] + 1
                          else maxOf(L[i + 1][j], L[i][j + 1])
            }
        }
        val matched = ArrayList<Pair<Int, Int>>()
        var i = 0
        var j = 0
        while (i < n && j < m) {
            // Take a match only when it lies on an optimal LCS path. On ties, skipping an old word
            // wins over skipping a new one.
            if (a[i] == b[j] && b[j] != "" && L[i][j] == L[i + 1][j + 1] + 1) {
                matched.add(i to j); i++; j++
            } else if (L[i + 1][j] >= L[i][j + 1]) i++ else j++
        }

        val out = arrayOfNulls<TWord>(m)
        for ((oi, nj) in matched) {
            out[nj] = if (newWords[nj] == old[oi].text) old[oi] else old[oi].copy(text = newWords[nj])
        }

        val anchors = ArrayList<Pair<Int, Int>>()
        // The sentinels (-1,-1) and (n,m) make the text before the first match and after the last
        // match into ordinary gaps.
        anchors.add(-1 to -1); anchors.addAll(matched); anchors.add(n to m)

        var serial = 0
        for (s in 0 until anchors.size - 1) {
            val (oi, nj) = anchors[s]
            val (oj, nk) = anchors[s + 1]
            val count = nk - nj - 1
            // When there are no new words in this gap, any old words between the anchors are
            // simply dropped.
            if (count <= 0) continue

            // These are the old words between the two anchors (replaced or deleted). New words in
            // the gap inherit their combined span.
            val srcGap = old.subList(oi + 1, oj)
            val aAnchor = if (nj >= 0) out[nj] else null
            val bAnchor = if (nk < m) out[nk] else null
            val gapStart: Double
            val gapEnd: Double
            if (srcGap.isNotEmpty()) {
                gapStart = srcGap.first().startMs.toDouble()
                gapEnd = srcGap.last().endMs.toDouble()
            } else {
                gapStart = (aAnchor?.endMs ?: startMs).toDouble()
                gapEnd = (bAnchor?.startMs ?: endMs).toDouble()
            }
            val s0 = gapStart
            val s1 = gapEnd
            val gap = s1 - s0
            if (gap < 80.0 * count) {
                // Too tight: share the whole span evenly between the anchors and the inserted words.
                val owners = ArrayList<Int>()
                if (aAnchor != null) owners.add(nj)
                for (k in 0 until count) owners.add(nj + 1 + k)
                if (bAnchor != null) owners.add(nk)
                // Without a left anchor, the span reaches back to the caption start when that is
                // earlier.
                val seg0 = if (aAnchor != null) aAnchor.startMs.toDouble() else minOf(s0, startMs.toDouble())
                val seg1 = if (bAnchor != null) (bAnchor.endMs).toDouble() else maxOf(s1, endMs.toDouble())
                val span = seg1 - seg0
                // Example: anchors at 1000–1100 and 1100–1200 with one word inserted give span 200
                // and three owners, so the slots are 1000–1067, 1067–1133 and 1133–1200. The floor
                // of 1 ms keeps a zero span from collapsing every slot.
                val share = maxOf(1.0, span / owners.size)
                var k = 0
                if (aAnchor != null) { out[nj] = aAnchor.copy(startMs = seg0.jsRound(), endMs = (seg0 + share).jsRound()); k++ }
                for (g in 0 until count) {
                    val ni = nj + 1 + g
                    // Kotlin evaluates arguments left to right, so the start uses k before ++k and
                    // the end uses it after: each word takes the next share-sized slot after the
                    // anchor.
                    out[ni] = TWord(mkId(serial++), newWords[ni], (seg0 + k * share).jsRound(), (seg0 + ++k * share).jsRound())
                }
                if (bAnchor != null) out[nk] = bAnchor.copy(startMs = (seg0 + k * share).jsRound(), endMs = seg1.jsRound())
            } else {
                // Example: a 400 ms gap with two words gives slices 200 ms apart, so the words run
                // s0..s0+200 and s0+200..s0+400.
                val slice = gap / count
                for (g in 0 until count) {
                    val s = (s0 + slice * g).jsRound()
                    val e = (s0 + slice * (g + 1)).jsRound()
                    val ni = nj + 1 + g
                    out[ni] = TWord(mkId(serial++), newWords[ni], s, maxOf(s + 40, e))
                }
            }
        }
        // Every slot is filled: matched ones above, and each unmatched index lies strictly between
        // two consecutive anchors.
        return out.map { it!! }
    }

    /** Lowercased word with everything but letters, digits and apostrophes removed. */
    private fun norm(t: String) = t.lowercase().replace(NOT_WORD, "")

    /** Rounds half up, like JavaScript's Math.round. */
    internal fun Double.jsRound(): Long = kotlin.math.floor(this + 0.5).roundToLong()

    /**
     * Result of an edit: new project + new-word-id → original first-word-id map so
     * callers keep selection/sync ids valid.
     */
    class Result(val project: Project, val explicit: Map<String, String>)

    private val NOT_WORD = Regex("[^\\p{L}\\p{N}']")

    /** Shared join: replace [oldIds] tokens with [fresh], keep time order. */
    private fun spliced(p: Project, oldIds: Set<String>, fresh: List<TWord>): List<TWord> {
        val rest = (p.transcript?.words ?: emptyList()).filter { it.id !in oldIds }
        // The sort is stable, so on equal start times the fresh words come after the untouched
        // ones.
        return (rest + fresh).sortedBy { it.startMs }
    }

    /**
     * Retext a whole caption segment — ONE LCS pass so unchanged words keep their
     * timing and only edited/inserted/deleted words move. [mkId] supplies fresh ids
     * for brand-new words.
     */
    fun segment(p: Project, index: Int, text: String, mkId: (Int) -> String): Result? {
        val transcript = p.transcript ?: return null
        val cap = p.captions.getOrNull(index) ?: return null
        val wmap = transcript.words.associateBy { it.id }
        val first = cap.wordIds.mapNotNull { wmap[it] }
        val s0 = first.firstOrNull()?.startMs ?: 0L
        val startMs = s0
        // A caption with no resolvable words spans 0 to the project duration.
        val endMs = first.lastOrNull()?.endMs ?: p.durationMs
        val fresh = caption(first, text, startMs, endMs, mkId) ?: return null
        val newCaps = p.captions.toMutableList().also { it[index] = cap.copy(wordIds = fresh.map { w -> w.id }) }
        val next = p.copy(
            transcript = transcript.copy(words = spliced(p, cap.wordIds.toSet(), fresh)),
            captions = newCaps,
        )
        val first0 = cap.wordIds.firstOrNull()
        // A mapping is recorded only when the first word's id changed.
        val explicit = if (first0 != null && fresh.first().id != first0) mapOf(fresh.first().id to first0) else emptyMap()
        return Result(next, explicit)
    }

    /**
     * Split caption [index] at a cursor: cut at the word boundary, NEVER guess a
     * timing. Words before the cursor stay, the rest become a new following caption.
     * [fullText] is the edited text; it is retexted before the cut.
     */
    fun splitAtCursor(p: Project, index: Int, cursor: Int, fullText: String, mkId: (Int) -> String): Result? {
        // Clamping keeps substring in range for any cursor.
        val c = cursor.coerceIn(0, fullText.length)
        val before = fullText.substring(0, c).trim()
        val after = fullText.substring(c).trim()
        if (before.isEmpty() || after.isEmpty()) return null
        val transcript = p.transcript ?: return null
        val cap = p.captions.getOrNull(index) ?: return null
        val wmap = transcript.words.associateBy { it.id }
        val first = cap.wordIds.mapNotNull { wmap[it] }
        val s0 = first.firstOrNull()?.startMs ?: 0L
        val startMs = s0
        val endMs = first.lastOrNull()?.endMs ?: p.durationMs
        // A null result means the joined text is unchanged, so the original words are cut as they
        // are.
        var fresh = caption(first, "$before $after", startMs, endMs, mkId) ?: first
        // A cursor inside a word splits it into two tokens, so the count comes from the retexted
        // text.
        val firstCount = before.split(Regex("\\s+")).count { it.isNotEmpty() }
        val left = fresh.take(firstCount)
        val right = fresh.drop(firstCount)
        if (left.isEmpty() || right.isEmpty()) return null
        val newCaps = p.captions.toMutableList()
        newCaps[index] = cap.copy(wordIds = left.map { it.id })
        newCaps.add(index + 1, cap.copy(wordIds = right.map { it.id }))
        val next = p.copy(transcript = transcript.copy(words = spliced(p, cap.wordIds.toSet(), fresh)), captions = newCaps)
        val base0 = cap.wordIds.firstOrNull()
        return Result(next, if (base0 != null) mapOf(left.first().id to base0, right.first().id to base0) else emptyMap())
    }

    /** Default id maker: `{prefix}{stamp}_{serial}`. */
    fun ids(stamp: Long = System.currentTimeMillis(), prefix: String = "e"): (Int) -> String =
        { given -> "${prefix}${stamp}_$given" }
}
