package com.rentaro.core.edit

import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.Project

/**
 * Caption-level edits that re-chunk lines from the unchanged transcript. Every path finishes with
 * [StyleEdits.rekey] against the original project.
 */
object CaptionListEdits {

    /** Regenerate captions from the transcript (min-duration nudge included). */
    fun regenerate(p: Project, maxWords: Int, minDurSec: Float, gapFrames: Int, lines: Int): Project {
        val t = p.transcript ?: return p
        if (t.words.isEmpty()) return p
        val per = if (lines >= 2) maxWords * 2 else maxWords
        var groups = CaptionGrouping.chunkAdaptive(t.words, per)
        val gapMs = with(Retext) { (gapFrames / 30.0 * 1000.0).jsRound() }
        if (minDurSec > 0) {
            val byId = t.words.associateBy { it.id }
            val fit = ArrayList<List<String>>(); var buf = ArrayList<String>()
            for (g in groups) {
                buf.addAll(g)
                val a = byId[buf.first()]; val b = byId[buf.last()]
                if (a != null && b != null && (b.endMs - a.startMs) / 1000.0 >= minDurSec) { fit.add(buf); buf = ArrayList() }
            }
            if (buf.isNotEmpty()) if (fit.isNotEmpty()) fit[fit.lastIndex] = fit.last() + buf else fit.add(buf)
            if (fit.isNotEmpty()) groups = fit
        }
        val np = p.copy(
            captions = groups.map { CaptionLine(it) },
            style = p.style.copy(wordsPerLine = maxWords, captionGapMs = gapMs),
        )
        return StyleEdits.rekey(np, p)
    }

    /** Merge into the previous caption. */
    fun mergeWithPrev(p: Project, i: Int): Project {
        if (i <= 0) return p
        return StyleEdits.rekey(CaptionEdits.mergeWithNext(p, i - 1), p)
    }

    /** Merge with the next caption. */
    fun mergeWithNext(p: Project, i: Int): Project = StyleEdits.rekey(CaptionEdits.mergeWithNext(p, i), p)

    /** Split the caption at [cursor] into two lines. */
    fun splitAtCursor(p: Project, i: Int, cursor: Int, text: String, mkId: (Int) -> String = Retext.ids(prefix = "")): Project {
        val r = Retext.splitAtCursor(p, i, cursor, text, mkId) ?: return p
        return StyleEdits.rekey(r.project, p, r.explicit)
    }

    /** Toggle emphasis on each of the line's words in turn. */
    fun toggleEmphasisAll(p: Project, i: Int): Project {
        val ids = p.captions.getOrNull(i)?.wordIds ?: return p
        var np = p
        for (id in ids) np = CaptionEdits.toggleEmphasis(np, id)
        return np
    }

    /** Start a fresh line at this word. */
    fun wordStartsNewLine(p: Project, wordId: String): Project {
        val ci = p.captions.indexOfFirst { wordId in it.wordIds }.takeIf { it >= 0 } ?: return p
        val at = p.captions[ci].wordIds.indexOf(wordId)
        return StyleEdits.rekey(CaptionEdits.splitLine(p, ci, at), p)
    }

    /** End the line above at this word. */
    fun wordEndsLineAbove(p: Project, wordId: String): Project {
        val ci = p.captions.indexOfFirst { wordId in it.wordIds }.takeIf { it >= 0 } ?: return p
        val at = p.captions[ci].wordIds.indexOf(wordId) + 1
        return StyleEdits.rekey(CaptionEdits.splitLine(p, ci, at), p)
    }

    /** Add a caption at [atMs]. */
    fun addLine(p: Project, atMs: Long): Project = TimelineEdits.addCaptionAt(p, atMs)
}
