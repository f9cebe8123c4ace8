package com.rentaro.core.edit

import com.rentaro.core.model.LineBreaker
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript

/**
 * Whole-caption layout & editing operations. Splitting, merging and re-breaking reassign the
 * EXISTING word ids between lines; a line-text edit re-segments the line (see [Retext]).
 */
object CaptionEdits {

  /** Re-segment the whole transcript to [maxWords] per line (auto line breaking). */
  fun rebreak(p: Project, maxWords: Int): Project {
    // With no transcript, or no word list in it, the project is returned unchanged.
    val ts = p.transcript ?: return p
    val words = ts.words ?: return p
    // A freshly broken line stays behind only if its first word came from a line that was behind.
    // The other words of that old line do not count.
    val behindIds = p.captions.filter { it.behind }.flatMap { it.wordIds }.toSet()
    val lines = LineBreaker.lines(words, maxWords).map { cl ->
      if (cl.wordIds.firstOrNull() in behindIds) cl.copy(behind = true) else cl
    }
    return p.copy(captions = lines, style = p.style.copy(wordsPerLine = maxWords))
  }

  /**
   * Edit a caption line's text by re-segmenting it (see [Retext]), then re-keying styles
   * against the previous project. Empty text deletes the line.
   */
  fun editLineText(p: Project, lineIndex: Int, newText: String,
                   mkId: (Int) -> String = Retext.ids()): Project {
    val line = p.captions.getOrNull(lineIndex) ?: return p
    // Text that is empty after trimming removes the line and also its words from the transcript.
    if (newText.trim().isEmpty()) return deleteLine(p, lineIndex)
    val res = Retext.segment(p, lineIndex, newText, mkId) ?: return p
    return com.rentaro.core.edit.StyleEdits.rekey(res.project, p, res.explicit)
  }

  /** Split a line into two at word index [atWord] (reassigns existing ids). */
  fun splitLine(p: Project, lineIndex: Int, atWord: Int): Project {
    val line = p.captions.getOrNull(lineIndex) ?: return p
    // The split point must fall strictly inside the line so that both halves get at least one
    // word. Otherwise the project is returned unchanged.
    if (atWord <= 0 || atWord >= line.wordIds.size) return p
    // Both halves are copies of the original line, so they keep all of its other properties.
    val left = line.copy(wordIds = line.wordIds.subList(0, atWord))
    val right = line.copy(wordIds = line.wordIds.subList(atWord, line.wordIds.size))
    val out = p.captions.toMutableList()
    out[lineIndex] = left
    out.add(lineIndex + 1, right)
    return p.copy(captions = out)
  }

  /** Merge a line with the next (reassigns ids). */
  fun mergeWithNext(p: Project, lineIndex: Int): Project {
    val a = p.captions.getOrNull(lineIndex) ?: return p
    val b = p.captions.getOrNull(lineIndex + 1) ?: return p
    val out = p.captions.toMutableList()
    // The merged line keeps the first line's properties. Any properties of the second line are
    // dropped.
    out[lineIndex] = a.copy(wordIds = a.wordIds + b.wordIds)
    out.removeAt(lineIndex + 1)
    return p.copy(captions = out)
  }

  /** Delete a line: removes its words from the transcript and the line itself. */
  fun deleteLine(p: Project, lineIndex: Int): Project {
    val ts = p.transcript ?: return p
    val line = p.captions.getOrNull(lineIndex) ?: return p
    val drop = line.wordIds.toSet()
    val out = p.captions.toMutableList(); out.removeAt(lineIndex)
    // The line's words are removed from the transcript as well, so no other line can still show
    // them.
    val nt = ts.words.filter { it.id !in drop }
    return p.copy(transcript = ts.copy(words = nt), captions = out)
  }

  /**
   * Nudge a caption's timing by [deltaMs] — shifts ONLY THAT CAPTION's words together (a rigid move),
   * clamped by [TimelineEdits.moveClamp] between its neighbours and the video duration.
   * The spoken audio is untouched.
   */
  fun nudgeLine(p: Project, lineIndex: Int, deltaMs: Long): Project {
    val ts = p.transcript ?: return p
    val line = p.captions.getOrNull(lineIndex) ?: return p
    val byId = ts.words.associateBy { it.id }
    val lw = line.wordIds.mapNotNull { byId[it] }
    // If none of the line's ids resolve to a transcript word, there is nothing to move.
    if (lw.isEmpty()) return p
    // This stays null when there is no neighbouring line or its edge word is missing from the
    // transcript.
    val prevEnd = p.captions.getOrNull(lineIndex - 1)?.wordIds?.lastOrNull()?.let { byId[it]?.endMs }
    val nextStart = p.captions.getOrNull(lineIndex + 1)?.wordIds?.firstOrNull()?.let { byId[it]?.startMs }
    val span = TimelineEdits.Span(lw.first().startMs, lw.last().endMs)
    // This is the shift that remains after clamping. For example, a span starting at 1000 with a
    // delta of 500, clamped to 1200, gives a shift of 200.
    val d = TimelineEdits.moveClamp(span, deltaMs, prevEnd, nextStart, p.durationMs) - span.start
    if (d == 0L) return p
    val ids = line.wordIds.toSet()
    // Every word moves by the same amount, so word lengths and the gaps inside the line are
    // preserved.
    val nt = ts.words.map { if (it.id in ids) it.copy(startMs = it.startMs + d, endMs = it.endMs + d) else it }
    return p.copy(transcript = ts.copy(words = nt))
  }

  /** Toggle "emphasis" on a word. */
  fun toggleEmphasis(p: Project, wordId: String): Project =
    mapWord(p, wordId) { it.copy(emphasis = !it.emphasis) }

  /** Set/clear an explicit per-word colour (ARGB int; null clears). */
  fun setWordColor(p: Project, wordId: String, argb: Int?): Project =
    mapWord(p, wordId) { it.copy(color = argb) }

  private fun mapWord(p: Project, wordId: String, f: (TWord) -> TWord): Project {
    val ts = p.transcript ?: return p
    return p.copy(transcript = ts.copy(words = ts.words.map { if (it.id == wordId) f(it) else it }))
  }

  private fun newId(t: Transcript, salt: Int): String {
    val used = t.words.map { it.id }.toHashSet()
    // The search starts at word count + salt and counts up. With 10 words and salt 0 it tries e10,
    // then e11, and so on.
    var i = t.words.size + salt
    while (true) { val cand = "e${i}"; if (cand !in used) return cand; i++ }
  }
}
