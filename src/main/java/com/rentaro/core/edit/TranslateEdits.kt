package com.rentaro.core.edit

import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Turns a project's caption lines into plain texts for translation and applies
 * the translated texts back as new, retimed words.
 */
object TranslateEdits {
    /**
     * BATCH is not read anywhere in this object.
     */
    const val BATCH = 80

    val LANGUAGES: List<String> = listOf(
        "English", "Hindi", "Hinglish",
        "Bengali", "Marathi", "Telugu", "Tamil", "Gujarati", "Kannada", "Malayalam",
        "Punjabi", "Urdu", "Odia", "Spanish", "Portuguese", "French", "German",
        "Italian", "Indonesian", "Arabic", "Japanese", "Korean", "Chinese", "Russian",
        "Turkish", "Vietnamese", "Thai", "Filipino",
    )

    // Rounds halves up, like JavaScript's Math.round.
    private fun jsRound(v: Double): Long = floor(v + 0.5).roundToLong()

    /** Readable caption-line texts (words joined by a single space), by word ids. */
    fun texts(p: Project): List<String> {
        val t = p.transcript ?: return emptyList()
        val words = t.words ?: return emptyList()
        val map: Map<String, TWord> = words.associateBy { it.id }
        // A word id with no matching word contributes an empty string. The result has one entry
        // per caption line, in order, which is the indexing apply expects for out.
        return p.captions.map { l -> l.wordIds.joinToString(" ") { id -> map[id]?.text ?: "" } }
    }

    /**
     * Apply the returned translation. Returns a NEW Project.
     *
     * Each returned word's duration within its line is proportional to its
     * character length plus one.
     */
    fun apply(p: Project, out: List<String>, stamp: String = System.currentTimeMillis().toString(36)): Project {
        val t = p.transcript ?: return p
        val old = t.words!!.associateBy { it.id }

        val fresh = mutableListOf<TWord>()
        val newLines = mutableListOf<CaptionLine>()
        val linkIds = HashMap<String, String>()
        val retired = HashSet<String>()

        p.captions.forEachIndexed { idx, line ->
            val firstId = line.wordIds.firstOrNull()
            val first = firstId?.let { old[it] }
            val last = line.wordIds.lastOrNull()?.let { old[it] }
            // A line with no translated entry gets an empty sentence and is kept as it was.
            val sentence = out.getOrNull(idx) ?: ""
            val tokens = sentence.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            if (first == null || last == null || tokens.isEmpty()) {
                newLines += line // keep untouched rather than corrupt timing
                return@forEachIndexed
            }
            val t0 = first.startMs.toDouble()
            val t1 = last.endMs.toDouble()
            // Each token weighs its length plus one. For "hi there" over 0–900 ms the weights are
            // 3 and 6 of 9, so the shares are 300 ms and 600 ms.
            val total = tokens.sumOf { it.length + 1 }.toDouble()
            val ids = mutableListOf<String>()
            var cursor = t0
            tokens.forEachIndexed { k, tok ->
                val share = (t1 - t0) * (tok.length + 1) / total
                val startMs = jsRound(cursor)
                cursor += share
                // This leaves a 30 ms gap before the next token and keeps every word at least 40
                // ms long. In the example above, "hi" spans 0–270 and "there" spans 300–870.
                val endMs = max(startMs + 40, jsRound(cursor) - 30)
                // The ids combine stamp, line index and token index, so they are distinct within
                // one call.
                val w = TWord("t${stamp}_${idx}_$k", tok, startMs, endMs)
                fresh += w
                ids += w.id
            }
            // ids is never empty here because tokens is non-empty.
            linkIds[ids[0]] = line.wordIds[0] // line style follows the line's first token
            retired.addAll(line.wordIds)
            newLines += line.copy(wordIds = ids)
        }

        // In this case the original project is returned as-is, not a copy.
        if (fresh.isEmpty()) return p // nothing was retimed (every line skipped)

        // The new words are appended last, so re-sorting restores time order across all lines.
        val words = (t.words.filter { it.id !in retired } + fresh).sortedBy { it.startMs }
        val style = p.style
        // The line style keyed by an old first id moves to the new first id. Word-level styles of
        // retired words are dropped, not carried over.
        val lines = style.lines.filterKeys { it !in retired }
            .plus(linkIds.mapNotNull { (k, v) -> style.lines[v]?.let { k to it } })
        return p.copy(
            transcript = t.copy(words = words),
            captions = newLines,
            style = style.copy(lines = lines, words = style.words.filterKeys { it !in retired }),
        )
    }

    /** User-facing message for a failed translation request's HTTP status. */
    fun error(status: Int): String = when (status) {
        503 -> "Translation is not available right now. Your captions are unchanged; try again later."
        501 -> "Translation is not set up here."
        else -> "The translation did not come back. Try again."
    }
}
