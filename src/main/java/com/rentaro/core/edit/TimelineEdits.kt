package com.rentaro.core.edit

import com.rentaro.core.model.CaptionLine
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import com.rentaro.core.model.Transcript

/**
 * Timeline editing: drag resolution for caption lines and words, plus shared
 * time helpers. All pure (Project -> Project); times in ms.
 * The UI only sends a raw delta/target time; the clamping, neighbour-awareness
 * and roll math lives here.
 */
object TimelineEdits {
    /** Minimum duration a caption line keeps when dragged/trimmed. */
    const val MIN_LINE_MS = 200L
    /** Minimum duration a single word keeps when its edge is dragged. */
    const val MIN_WORD_MS = 80L
    /** Minimum duration a word keeps after [shiftAll]. */
    const val SHIFT_MIN_MS = 60L

    data class Span(val start: Long, val end: Long)

    // --- Shared time / hit helpers -------------------------------------------

    /** Transcript words in their stored order, or empty without a transcript. */
    private fun words(p: Project): List<TWord> =
        p.transcript?.words ?: emptyList()

    /** Index of the last line whose first word starts at or before [ms], else -1. */
    fun lineAt(p: Project, ms: Long): Int {
        val byId = byId(p)
        var cur = -1
        p.captions.forEachIndexed { i, c ->
            val w = c.wordIds.firstOrNull()?.let { byId[it] }
            if (w != null && w.startMs <= ms) cur = i
        }
        return cur
    }

    /** Move a line wholesale by [deltaMs]. */
    fun moveLine(p: Project, line: Int, deltaMs: Long): Project =
        CaptionEdits.nudgeLine(p, line, deltaMs)

    // --- Pure helpers --------------------------------------------------------

    fun clampMs(v: Long, lo: Long, hi: Long): Long =
        maxOf(lo, minOf(hi, v))

    /**
     * Roll an internal edit between a span (self) and its [prev]/[next]
     * neighbours. Dragging an edge by [deltaMs] moves the shared edit point:
     * when this span grows into its neighbour, the neighbour's touching edge
     * follows rather than overlapping. Returns the new span for self and the
     * adjusted neighbour (null if it is unchanged). [minMs] is the floor for
     * durations.
     */
    fun edgeRoll(
        startEdge: Boolean, deltaMs: Long, self: Span,
        prev: Span?, next: Span?, minMs: Long, durationMs: Long,
    ): Pair<Span, Span?> {
        // On the start edge, prev keeps at least minMs (prev.start + minMs), and the min() keeps
        // lo <= hi so the clamp cannot invert. For example, prev 0–1000, self 1000–2000, minMs 200
        // gives a range of 200–1800.
        return if (startEdge) {
            val lo = prev?.let { minOf(self.end - minMs, it.start + minMs) } ?: 0L
            val hi = self.end - minMs
            val ns = clampMs(self.start + deltaMs, lo, hi)
            val s = Span(ns, self.end)
            // The previous span's end moves to the same edit point (roll).
            val p = if (prev != null && ns < self.start && ns < prev.end)
                Span(prev.start, maxOf(prev.start, ns)) else null
            Pair(s, p)
        } else {
            // When there is no next span, the end may reach durationMs. The max() keeps a span
            // that already runs past durationMs from being pulled back in.
            val hi = next?.let { maxOf(self.start + minMs, it.end - minMs) }
                ?: if (durationMs > 0) maxOf(self.end, durationMs) else Long.MAX_VALUE
            val lo = self.start + minMs
            val ne = clampMs(self.end + deltaMs, lo, hi)
            val s = Span(self.start, ne)
            // The next span's start tracks the roll edit point.
            val n = if (next != null && ne > self.end && ne > next.start)
                Span(ne, maxOf(ne, next.end)) else null
            Pair(s, n)
        }
    }

    /**
     * Clamp a whole-element move by [deltaMs] so it can't pass its neighbours.
     * The element keeps its duration; the start is pushed against [prevEnd] /
     * (start + duration) <= [nextStart] (or [durationMs] for the last element).
     */
    fun moveClamp(self: Span, deltaMs: Long, prevEnd: Long?, nextStart: Long?, durationMs: Long): Long {
        val lo = prevEnd ?: 0L
        val hi = nextStart ?: (if (durationMs > 0) durationMs else Long.MAX_VALUE)
        val span = self.end - self.start
        val tentative = self.start + deltaMs
        // If the span is longer than the gap, the start is pinned to lo. For example, prevEnd
        // 1000, nextStart 3000 and span 500 allow starts 1000–2500.
        val maxStart = if (hi == Long.MAX_VALUE) hi else maxOf(lo, hi - span)
        return clampMs(tentative, lo, maxStart)
    }

    // --- Caption line operation ---------------------------------------------

    private fun byId(p: Project) = words(p).associateBy { it.id }

    /**
     * The span runs from the first resolved word's start to the last one's end, so it relies on
     * the line's words being in time order. Ids that don't resolve are skipped, and null means the
     * line is out of range or has no known words.
     */
    private fun lineSpan(p: Project, m: Map<String, TWord>, line: Int): Span? {
        val ids = p.captions.getOrNull(line)?.wordIds ?: return null
        val ws = ids.mapNotNull { m[it] }
        if (ws.isEmpty()) return null
        return Span(ws.first().startMs, ws.last().endMs)
    }

    /**
     * Move one caption line's START or END edge to [ms], rolling it with its
     * neighbour line (the edit point moves with the drag). Each affected line's
     * words are affinely rescaled into its new span. Minimum duration
     * [MIN_LINE_MS] per line.
     */
    fun retimeLineEdge(
        p: Project, line: Int, startEdge: Boolean, ms: Long,
    ): Project {
        val m = byId(p)
        val words = p.captions.getOrNull(line)?.wordIds ?: return p
        val self = lineSpan(p, m, line) ?: return p
        val prev = lineSpan(p, m, line - 1)
        val next = lineSpan(p, m, line + 1)

        // The UI target is turned into a delta from the edge being dragged, which is what edgeRoll
        // works with.
        val (ns, np) = edgeRoll(startEdge, ms - (if (startEdge) self.start else self.end),
            self, prev, next, MIN_LINE_MS, p.durationMs)

        var out = rescale(p, words, self.start, self.end, ns.start, ns.end)
        if (np != null) {
            val otherLine = if (startEdge) line - 1 else line + 1
            // np is only non-null when edgeRoll received this neighbour's span, and that span was
            // computed from the same p and m.
            val otherSelf = lineSpan(p, m, otherLine)!!
            // The neighbour is rescaled from its original span; rescale leaves captions unchanged,
            // so p's word ids still apply to out.
            out = rescale(out, p.captions[otherLine].wordIds,
                otherSelf.start, otherSelf.end, np.start, np.end)
        }
        return out
    }

    /**
     * Set a caption LINE's whole time span to [startMs]–[endMs]. Moves the line
     * by setting each edge in turn, so it reuses the roll + min-duration rules
     * instead of blindly rescaling. Time-only (the line's words + text are
     * untouched).
     */
    fun setLineSpan(p: Project, line: Int, startMs: Long, endMs: Long): Project {
        val cur = lineSpan(p, byId(p), line) ?: return p
        // The edge on the side of the move is set first, so the other edge's clamp does not block
        // it. The end is kept at least MIN_LINE_MS after the requested start.
        val end = maxOf(endMs, startMs + MIN_LINE_MS)
        if (startMs > cur.start) return retimeLineEdge(retimeLineEdge(p, line, false, end), line, true, startMs)
        val q = retimeLineEdge(p, line, true, startMs)
        return retimeLineEdge(q, line, false, end)
    }

    private fun rescale(p: Project, ids: List<String>, oldS: Long, oldE: Long, s: Long, e: Long): Project {
        if (oldS == s && oldE == e) return p
        // The old span is floored at 1 ms to avoid dividing by zero. For example, mapping
        // 1000–2000 onto 1000–1500 turns a word at 1500–2000 into 1250–1500.
        val span = maxOf(oldE - oldS, 1L).toDouble()
        fun f(x: Long) = s + ((x - oldS) / span * (e - s)).toLong()
        val set = ids.toSet()
        return withWords(p) { ws ->
            for (i in ws.indices) {
                val w = ws[i]
                // Every word ends at least 1 ms after its mapped start, so truncation never leaves
                // zero length.
                if (w.id in set) ws[i] = w.copy(startMs = f(w.startMs), endMs = maxOf(f(w.endMs), f(w.startMs) + 1))
            }
        }
    }

    // --- Word operations ----------------------------------------------------

    /** Move a word's START or END edge to [ms], rolling with its neighbour word. */
    fun retimeWordEdge(p: Project, wordId: String, startEdge: Boolean, ms: Long): Project {
        val list = words(p)
        val i = list.indexOfFirst { it.id == wordId }
        if (i < 0) return p
        val self = list[i]
        // Neighbours are taken from transcript order, not line order, so the roll can cross into
        // an adjacent line's word.
        val prev = list.getOrNull(i - 1)
        val next = list.getOrNull(i + 1)
        val (ns, np) = edgeRoll(startEdge,
            ms - (if (startEdge) self.startMs else self.endMs),
            Span(self.startMs, self.endMs),
            prev?.let { Span(it.startMs, it.endMs) },
            next?.let { Span(it.startMs, it.endMs) },
            MIN_WORD_MS, p.durationMs)
        // When nothing changed, the same project is returned.
        if (ns.start == self.startMs && ns.end == self.endMs && np == null) return p
        return withWords(p) { ws ->
            ws[i] = self.copy(startMs = ns.start, endMs = ns.end)
            if (np != null) {
                val ni = if (startEdge) i - 1 else i + 1
                ws[ni] = ws[ni].copy(startMs = np.start, endMs = np.end)
            }
        }
    }

    fun setWordSpan(p: Project, wordId: String, startMs: Long, endMs: Long): Project {
        // Same reuse as setLineSpan: move each edge instead of hard-setting.
        val w = words(p).firstOrNull { it.id == wordId } ?: return p
        if (startMs > w.startMs) return retimeWordEdge(retimeWordEdge(p, wordId, false, endMs), wordId, true, startMs)
        val q = retimeWordEdge(p, wordId, true, startMs)
        return retimeWordEdge(q, wordId, false, endMs)
    }

    /** Move a word wholesale by [deltaMs], clamped so it can't pass neighbours. */
    fun moveWord(p: Project, wordId: String, deltaMs: Long): Project {
        val list = words(p)
        val i = list.indexOfFirst { it.id == wordId }
        if (i < 0) return p
        val self = list[i]
        val allowed = moveClamp(Span(self.startMs, self.endMs), deltaMs,
            list.getOrNull(i - 1)?.endMs, list.getOrNull(i + 1)?.startMs, p.durationMs)
        // d is the clamped delta, and both edges move by it so the duration is kept.
        val d = allowed - self.startMs
        if (d == 0L) return p
        return withWords(p) { ws ->
            ws[i] = self.copy(startMs = self.startMs + d, endMs = self.endMs + d)
        }
    }

    /**
     * Split the caption line containing [ms] at the first (non-leading) word
     * starting at or after [ms]; that word and the ones after it move to a new
     * line. No-op if [ms] is not strictly inside a multi-word line.
     */
    fun splitAt(p: Project, ms: Long): Project {
        val byId = byId(p)
        val line = p.captions.indexOfFirst { c ->
            val ws = c.wordIds.mapNotNull { byId[it] }
            // The span is open at both ends, so ms exactly on a line's first start or last end
            // matches nothing.
            ws.size > 1 && ms > ws.first().startMs && ms < ws.last().endMs
        }
        if (line < 0) return p
        val ids = p.captions[line].wordIds
        // The first id is excluded, so the new line can never take the whole line. Unresolved
        // words count as starting at 0 and never qualify.
        val splitIdx = ids.indexOfFirst { it != ids.first() && (byId[it]?.startMs ?: 0) >= ms }
        // -1 means no word starts at or after ms.
        if (splitIdx <= 0) return p
        return CaptionEdits.splitLine(p, line, splitIdx).let { StyleEdits.rekey(it, p) }
    }

    // --- Create content at a time --------------------------------------------

    /** Index of the line whose span contains [ms], else the nearest line, else -1. */
    fun captionNear(p: Project, ms: Long): Int {
        // Without a transcript this returns -1 even if captions exist.
        val byId = p.transcript?.words?.associateBy { it.id } ?: return -1
        var best = -1
        var bestD = Long.MAX_VALUE
        p.captions.forEachIndexed { i, c ->
            val ws = c.wordIds.mapNotNull { byId[it] }
            if (ws.isEmpty()) return@forEachIndexed
            val s = ws.first().startMs; val e = ws.last().endMs
            // This non-local return leaves captionNear. The span here is half-open [s, e).
            if (ms >= s && ms < e) return i
            val d = if (s > ms) s - ms else ms - e
            // The comparison is strict, so on equal distance the earlier line wins.
            if (d < bestD) { bestD = d; best = i }
        }
        return best
    }

    /**
     * Add one word at [ms]. A word over an existing caption is added into that
     * line (positioned by time); one in a gap creates a new line. No-op without
     * a transcript. The new word lasts 400 ms.
     */
    fun addWordAt(p: Project, ms: Long, text: String = "word"): Project {
        val t = p.transcript ?: return p
        // Counting starts at the current id count, so the first candidate is usually free.
        val id = newId(t.words.map { it.id })
        val w = TWord(id = id, text = text, startMs = ms, endMs = ms + 400)
        // The sort is stable, so the new word comes after existing words with the same start.
        val newWords = (t.words + w).sortedBy { it.startMs }
        val m = newWords.associateBy { it.id }
        // If the new word lands inside an existing line's span, insert it there;
        // else make it a fresh caption line. Position within a line by time.
        val inLine = p.captions.indexOfFirst { c ->
            val ws = c.wordIds.mapNotNull { m[it] }
            // Unlike captionNear, both ends are inclusive here.
            ws.isNotEmpty() && ms >= ws.first().startMs && ms <= ws.last().endMs
        }
        val caps = p.captions.toMutableList()
        if (inLine >= 0) {
            val ids = caps[inLine].wordIds.toMutableList()
            val pos = ids.indexOfFirst { (m[it]?.startMs ?: 0) > ms }.let { if (it < 0) ids.size else it }
            ids.add(pos, id)
            caps[inLine] = caps[inLine].copy(wordIds = ids)
        } else {
            // Lines with no resolvable first word get MIN_VALUE, so they are never chosen as the
            // insertion point.
            val at = caps.indexOfFirst { (m[it.wordIds.firstOrNull()]?.startMs ?: Long.MIN_VALUE) > ms }
                .let { if (it < 0) caps.size else it }
            caps.add(at, CaptionLine(listOf(id)))
        }
        return p.copy(transcript = t.copy(words = newWords), captions = caps)
    }

    /**
     * Add a whole caption line at [ms] with placeholder [text]. Words are spaced
     * 350ms apart from [ms]. Creates an empty transcript if there is none.
     */
    fun addCaptionAt(p: Project, ms: Long, text: String = "New caption"): Project {
        // This recurses once with an empty transcript, after which t is non-null.
        val t = p.transcript ?: return addCaptionAt(p.copy(transcript = Transcript(emptyList())), ms, text)
        val parts = text.split(' ').filter { it.isNotBlank() }
        val ids = t.words.map { it.id }.toMutableList()
        val newWords = parts.mapIndexed { i, part ->
            val id = newId(ids); ids.add(id)
            // Each word lasts 320 ms in a 350 ms slot, leaving a 30 ms gap. For example, "New
            // caption" at 1000 gives 1000–1320 and 1350–1670.
            val s = ms + i * 350L
            TWord(id = id, text = part, startMs = s, endMs = s + 320L)
        }
        val allWords = (t.words + newWords).sortedBy { it.startMs }
        val m = allWords.associateBy { it.id }
        val newLine = CaptionLine(newWords.map { it.id })
        // Lines are re-sorted by their first word's start. Lines without one sort as 0, and the
        // stable sort keeps their relative order.
        val caps = (p.captions + newLine).sortedBy { c ->
            c.wordIds.firstOrNull()?.let { m[it]?.startMs } ?: 0L
        }
        return p.copy(transcript = t.copy(words = allWords), captions = caps)
    }

    /** Delete a word; its line loses it, and a line that empties is removed. */
    fun deleteWord(p: Project, wordId: String): Project {
        val t = p.transcript ?: return p
        // List minus removes only the first occurrence of wordId. Every line left empty is
        // dropped, including lines that were empty before.
        val caps = p.captions.map { it.copy(wordIds = it.wordIds - wordId) }.filter { it.wordIds.isNotEmpty() }
        return StyleEdits.rekey(
            p.copy(transcript = t.copy(words = t.words.filter { it.id != wordId }), captions = caps), p)
    }

    /** Move a word to the end of the line above ([up]) or make it start a new line. */
    fun moveWordToLine(p: Project, wordId: String, up: Boolean): Project =
        if (up) CaptionListEdits.wordEndsLineAbove(p, wordId)
        else CaptionListEdits.wordStartsNewLine(p, wordId)

    // --- Word content edits --------------------------------------------------

    fun mapWord(p: Project, wordId: String, f: (TWord) -> TWord): Project =
        withWords(p) { ws ->
            val i = ws.indexOfFirst { it.id == wordId }
            // Only the first word with this id is mapped. An unknown id leaves the project
            // unchanged.
            if (i >= 0) ws[i] = f(ws[i])
        }

    /**
     * Replace a word's text. Trims whitespace. Empty text DELETES the word.
     * Inner spaces are kept as given.
     */
    fun editWordText(p: Project, wordId: String, text: String): Project {
        val t = text.trim()
        if (t.isEmpty()) return deleteWord(p, wordId)
        return mapWord(p, wordId) { it.copy(text = t) }
    }

    /**
     * Global shift: move EVERY word's time by [deltaMs] (negative shifts earlier).
     * Starts are clamped at 0 and each word keeps at least [SHIFT_MIN_MS].
     */
    fun shiftAll(p: Project, deltaMs: Long): Project {
        if (deltaMs == 0L || words(p).isEmpty()) return p
        return withWords(p) { ws ->
            for (i in ws.indices) {
                val w = ws[i]
                val s = maxOf(0L, w.startMs + deltaMs)
                // For example, a word at 100–300 shifted by -250 starts at 0 and ends at max(60,
                // 50) = 60.
                ws[i] = w.copy(startMs = s, endMs = maxOf(s + SHIFT_MIN_MS, w.endMs + deltaMs))
            }
        }
    }

    private fun withWords(p: Project, f: (MutableList<TWord>) -> Unit): Project {
        val t = p.transcript ?: return p
        // The edit runs on a fresh mutable copy of the words. Without a transcript, p is returned
        // as is.
        val nw = t.words.toMutableList().also(f)   // transcript word ORDER is kept
        return p.copy(transcript = t.copy(words = nw))
    }

    private fun newId(taken: List<String>): String {
        var n = taken.size
        val s = taken.toHashSet()
        // Ids take the form n<k>. Taken values are skipped by counting up.
        while (true) { val id = "n$n"; if (id !in s) return id; n++ }
    }
}
