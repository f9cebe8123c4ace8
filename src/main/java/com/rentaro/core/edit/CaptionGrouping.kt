package com.rentaro.core.edit

import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord

/**
 * Caption line-grouping.
 *
 * One caption line on screen groups about 4 words per line; two lines group about 8.
 */
object CaptionGrouping {
  const val MAX_CHARS    = 18    // minimum width cap per line
  const val MIN_WORDS    = 2     // words a line needs before it may break for width or count
  const val PHRASE_GAP_MS = 350L // a silence this long starts a new phrase
  const val CHARS_PER_WORD = 6   // word/char budget scale

  /** Greedy, pause-aware, character-width-capped chunking into words per line. */
  fun chunkAdaptive(ws: List<TWord>, maxWords: Int): List<List<String>> {
    // The width cap grows with the word limit. A limit of 4 gives max(18, 24) = 24, and a limit of
    // 2 gives 18.
    val cap = maxOf(MAX_CHARS, maxWords * CHARS_PER_WORD)
    val groups = mutableListOf<MutableList<String>>(); var cur = mutableListOf<String>(); var chars = 0; var lastEnd = -1L
    fun push() { if (cur.isNotEmpty()) groups.add(cur); cur = mutableListOf<String>(); chars = 0 }
    for (w in ws) {
      val wlen = w.text.length
      // One is added for the space before every word except the first.
      val newChars = chars + (if (cur.isEmpty()) 0 else 1) + wlen
      // The sentinel -1 means there is no previous word yet, so the first word never counts as a
      // pause.
      val pause = lastEnd >= 0 && (w.startMs - lastEnd) > PHRASE_GAP_MS
      // A line holding fewer than MIN_WORDS words never breaks for count or width. A single long
      // word can therefore exceed the cap.
      val wouldOverflow = cur.size >= MIN_WORDS && (cur.size >= maxWords || newChars > cap)
      val pauseBreak = pause
      // A pause starts a new line even after a single word. The new line's width is just this
      // word's length.
      if (cur.isNotEmpty() && (pauseBreak || wouldOverflow)) { push(); cur.add(w.id); chars = wlen }
      else { cur.add(w.id); chars = newChars }
      lastEnd = w.endMs
    }
    // This pushes the last group, which the loop never flushes.
    push(); return groups
  }

  /**
   * Re-group caption lines by word count. null = auto (4-word, pause-aware); 1 = one word per
   * line; N = up to N words per line. [selected] = indices to re-chunk, or empty for ALL lines.
   * Selected lines are re-chunked within themselves and keep their `behind` flag.
   */
  fun regroup(p: Project, n: Int?, selected: List<Int>): Project {
    val ts = p.transcript ?: return p
    val words = ts.words ?: return p
    val byId = words.associateBy { it.id }
    val sel = selected.toSet()
    val idGroups: List<CaptionLine> = if (sel.isEmpty()) {
      // In "all lines" mode every caption is flattened and rebuilt from word ids only.
      val all = p.captions.flatMap { it.wordIds }.mapNotNull { byId[it] }
      group(n, all).map { CaptionLine(it) }
    } else {
      p.captions.flatMapIndexed { i, line ->
        if (i in sel) {
          val wl = line.wordIds.mapNotNull { byId[it] }
          group(n, wl).map { CaptionLine(it, line.behind) }
        } else listOf(line)
      }
    }
    // An unchanged grouping returns the original project and skips the style re-keying.
    if (idGroups == p.captions) return p
    return StyleEdits.rekey(p.copy(captions = idGroups), p)
  }

  private fun group(n: Int?, ws: List<TWord>): List<List<String>> {
    if (ws.isEmpty()) return emptyList()
    return when {
      n == null -> chunkAdaptive(ws, 4)
      // With one word per line there are no pause or width breaks.
      n == 1    -> ws.map { listOf(it.id) }
      else      -> chunkAdaptive(ws, n)
    }
  }

  /** Apply "two caption lines" to ALL lines: set style.rows and re-chunk at that width. */
  fun linesForAll(p: Project, two: Boolean): Project {
    val q = p.copy(style = p.style.copy(rows = if (two) 2 else 1))
    // Two lines use an 8-word budget and one line uses 4.
    return regroup(q, if (two) 8 else 4, emptyList())
  }

  /** The most-common words-per-line among [selected] lines (or all if empty), for the "X word line" label. */
  fun mostCommonLength(p: Project, selected: List<Int>): Int? {
    // Selected indices that are out of range are ignored.
    val ls = if (selected.isNotEmpty()) selected.mapNotNull { p.captions.getOrNull(it) } else p.captions
    if (ls.isEmpty()) return null
    val counts = ls.groupingBy { it.wordIds.size }.eachCount()
    // Ties go to the smaller count. For example, two 3-word lines and two 4-word lines give 3.
    return counts.entries.sortedWith(compareByDescending<Map.Entry<Int, Int>> { it.value }.thenBy { it.key }).first().key
  }
}
