package com.rentaro.core.edit

import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript

/**
 * Appends a new caption after the last one. It holds a placeholder word the user retypes,
 * with the text [TEXT] and a duration of [LENGTH_MS].
 */
object AddCaption {
    /** Placeholder text inserted into the new caption; the user replaces it. */
    const val TEXT = "Caption"     // a short placeholder the user retypes
    const val LENGTH_MS = 2_000L  // default duration of the new caption
    const val GAP_MS = 200L       // breathing room after the last word

    fun atEnd(p: Project, now: Long = System.currentTimeMillis()): Project {
        val t = p.transcript ?: Transcript(emptyList())
        // Start after the last word of the last caption. Without such a word, fall back
        // to the clip duration (or 0) so "Add caption" also works on a plain video.
        val lastId = p.captions.lastOrNull()?.wordIds?.lastOrNull()
        val lastWord = if (lastId != null) t.words.firstOrNull { it.id == lastId } else null
        // With a last word ending at 4_800 ms, the new caption runs from 5_000 to 7_000 ms.
        val start = if (lastWord != null) lastWord.endMs + GAP_MS
                    else if (p.durationMs > 0) p.durationMs
                    else 0L
        val existing = t.words.map { it.id }.toSet()
        // Word ids must be unique in the transcript, so a clash at the same millisecond tries
        // new_<now>_1, _2 and so on until one is free.
        var wid = "new_$now"; var i = 1
        while (wid in existing) { wid = "new_${now}_$i"; i++ }
        return p.copy(
            transcript = t.copy(
                words = (t.words + TWord(wid, TEXT, start, start + LENGTH_MS)).sortedBy { it.startMs }
            ),
            captions = p.captions + CaptionLine(listOf(wid))
        )
    }
}
