package com.rentaro.core.model

object Captions {
    /** Split words into rows of at most [maxWords]. */
    fun chunk(words: List<Word>, maxWords: Int): List<LineChunk> =
        words.chunked(maxWords.coerceAtLeast(1)).map(::LineChunk)

    /** Index of the caption group on screen at [tMs], or -1 if none. */
    fun activeGroup(groups: List<LineChunk>, tMs: Long): Int {
        if (groups.isEmpty() || tMs < groups[0].startMs) return -1
        var lo = 0; var hi = groups.size - 1
        // Mid rounds up so `lo = mid` always progresses; this finds the last group started by tMs.
        while (lo < hi) { val mid = (lo + hi + 1) ushr 1; if (groups[mid].startMs <= tMs) lo = mid else hi = mid - 1 }
        // Gaps between groups keep the earlier group; only time past the final end returns -1.
        return if (lo == groups.size - 1 && tMs > groups[lo].endMs) -1 else lo
    }

    /** Index of the last word in [group] that has started by [tMs]; 0 if none has. */
    fun activeWord(group: LineChunk, tMs: Long): Int {
        var idx = 0
        group.words.forEachIndexed { i, w -> if (w.startMs <= tMs) idx = i }
        return idx
    }
}
