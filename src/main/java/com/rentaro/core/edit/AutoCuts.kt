package com.rentaro.core.edit

import com.rentaro.core.model.EditTools
import com.rentaro.core.model.ItemAnimations
import com.rentaro.core.model.Kf
import com.rentaro.core.model.MainClip
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.Project
import com.rentaro.core.model.TWord
import kotlin.math.max
import kotlin.math.min

/** Plans automatic cuts from a transcript (filler words, long pauses, silence before the first and
 *  after the last word, and optionally repeated words) and applies them to the main track.
 */
object AutoCuts {
    /** Stands for "never"; leaves room so adding a timestamp to it can't overflow. */
    private const val MAX_SAFE = 9007199254740991L

    /** Shortest cut that is kept. */
    const val MIN_CUT_MS = 120L

    /** One cut range [a, b) in milliseconds. */
    data class Cut(val a: Long, val b: Long)

    /** How pauses, fillers and repeats are cut. */
    data class PauseOptions(
        /** Minimum gap between words that counts as a pause */
        val minGapMs: Long,
        /** Margin kept on each side of a cut */
        val padMs: Long,
        /** Silence kept before the first word */
        val leadMs: Long,
        /** Silence kept after the last word */
        val tailMs: Long,
        /** Cut filler words */
        val fillers: Boolean,
        /** Cut repeated words */
        val repeats: Boolean = false,
    )

    /** Only long pauses are cut; fillers are kept unless asked for. */
    val NATURAL = PauseOptions(minGapMs = 650, padMs = 170, leadMs = 150, tailMs = 450, fillers = false)

    /** Shorter pauses are cut, and fillers too. */
    val TIGHT = PauseOptions(minGapMs = 380, padMs = 110, leadMs = 100, tailMs = 350, fillers = true)

    /**
     * No gap exceeds MAX_SAFE and no lead or tail cut can start inside the media, so only fillers
     * are ever cut.
     */
    val FILLERS_ONLY =
        PauseOptions(minGapMs = MAX_SAFE, padMs = 100, leadMs = MAX_SAFE, tailMs = MAX_SAFE, fillers = true)

    /** Options for a custom pause threshold, clamped to 100..100000 ms; the margins shrink with it. */
    fun customPauses(minPauseMs: Long): PauseOptions {
        /**
         * Example: 500 ms gives padMs 100, leadMs 150, tailMs 400; 300 ms gives padMs 60, leadMs
         * 150, tailMs 300.
         */
        val g = minPauseMs.coerceIn(100L, 100_000L)
        return PauseOptions(
            minGapMs = g,
            padMs = min(150L, Math.round(g * 0.2)),
            leadMs = min(150L, g),
            tailMs = min(400L, g),
            fillers = false,
        )
    }

    private val NOT_LETTER = Regex("[^\\p{L}\\p{M}]")

    /** Lowercases a word and keeps only its letters and combining marks. */
    private fun bare(s: String): String = s.lowercase().replace(NOT_LETTER, "")

    /** Hesitation sounds (um, uh, er, hmm…) in Latin and Devanagari script; the whole word must match. */
    private val FILLER = Regex(
        "^(u+m+|u+h+|u+h+m+|e+r+m*|h+m+|m{2,}|a+h+m*|" +
            "\u0905\u0902+|\u0905[\u0902\u092E\u094D]+|\u0909[\u0902\u092E\u094D]+|" +
            "\u0939[\u0902\u092E\u094D]+|\u090A\u0901*|\u0909\u0939)$",
    )

    fun isFiller(text: String): Boolean = FILLER.matches(bare(text))

    /** Clamps cuts to [0, durationMs], drops those shorter than MIN_CUT_MS, sorts them
     *  and fuses ranges that touch or overlap. */
    fun normalizeCuts(cuts: List<Cut>, durationMs: Long): List<Cut> {
        val raw = cuts.mapNotNull { c ->
            val s = max(0L, min(c.a, c.b))
            val e = min(durationMs, max(c.a, c.b))
            if (e - s >= MIN_CUT_MS) Cut(s, e) else null
        }.sortedBy { it.a }
        val out = mutableListOf<Cut>()
        for (cut in raw) {
            val last = out.lastOrNull()
            // Equal endpoints count as touching and are fused.
            if (last != null && cut.a <= last.b) {
                out[out.size - 1] = Cut(last.a, max(last.b, cut.b))
            } else {
                out.add(cut)
            }
        }
        return out
    }

    /** Turns transcript words into cut ranges for the given options. */
    fun planCuts(words: List<TWord>, durationMs: Long, opts: PauseOptions): List<Cut> {
        // Words with no positive length are ignored.
        val ws = words.filter { it.endMs > it.startMs }.sortedBy { it.startMs }
        if (ws.isEmpty() || durationMs <= 0) return emptyList()

        val cuts = mutableListOf<Cut>()
        val fillerIx = BooleanArray(ws.size) { opts.fillers && isFiller(ws[it].text) }

        // 1. filler words, cut with a small margin around them
        var prev: TWord? = null
        for (i in ws.indices) {
            val w = ws[i]
            if (fillerIx[i]) {
                // Consecutive fillers are each cut up to the next voiced word, not up to the next
                // filler.
                val next = ((i + 1) until ws.size).firstOrNull { !fillerIx[it] }?.let { ws[it] }
                // The cut starts 60 ms before the filler but never inside the padding after the
                // last voiced word. Example: prev ends 1000, pad 100, filler starts 1300 gives
                // 1240.
                val cs = max(if (prev != null) prev.endMs + opts.padMs else 0L, w.startMs - 60)
                var ce = if (next != null) min(next.startMs - opts.padMs, w.endMs + 60) else min(durationMs, w.endMs + 60)
                if (ce > cs) cuts.add(Cut(cs, ce))
            } else {
                prev = w
            }
        }

        // Only when fillers are cut; otherwise every word counts as voiced.
        val voiced = ws.filterIndexed { i, _ -> !fillerIx[i] }

        // 2. repeated words: cut the first take up to just before the repeat
        if (opts.repeats) {
            for ((i, len) in repeatAt(voiced)) {
                val first = voiced[i]
                val echoWord = voiced[i + len]
                val before = voiced.getOrNull(i - 1)
                // The cut starts 10 ms after the word before the first take; with a two-word
                // repeat it covers both words of the first take.
                val cs = if (before != null) max(before.endMs + 10, first.startMs - 60) else max(0L, first.startMs - 60)
                val ce = echoWord.startMs - 40
                if (ce > cs) cuts.add(Cut(cs, ce))
            }
        }

        // Every word is a filler, so no lead, tail or pause cut applies.
        if (voiced.isEmpty()) return normalizeCuts(cuts, durationMs)

        // 3. silence before the first and after the last word
        if (voiced[0].startMs - opts.leadMs > 0) cuts.add(Cut(0, voiced[0].startMs - opts.leadMs))
        val last = voiced.last()
        if (durationMs - (last.endMs + opts.tailMs) > 0) cuts.add(Cut(last.endMs + opts.tailMs, durationMs))

        // 4. pauses between words
        for (i in 1 until voiced.size) {
            if (voiced[i].startMs - voiced[i - 1].endMs > opts.minGapMs) {
                // The cut keeps padMs on each side. NATURAL with a 700 ms gap cuts 360 ms; gaps
                // under 2 × padMs + MIN_CUT_MS yield cuts that normalizeCuts drops.
                cuts.add(Cut(voiced[i - 1].endMs + opts.padMs, voiced[i].startMs - opts.padMs))
            }
        }
        return normalizeCuts(cuts, durationMs)
    }

    /** Spots where a word or a two-word phrase is said again right away.
     *  Each pair is (index of the first take, length of the repeated phrase).
     */
    private fun repeatAt(ws: List<TWord>): List<Pair<Int, Int>> {
        val out = mutableListOf<Pair<Int, Int>>()
        val t = ws.map { bare(it.text) }
        fun same(x: Int, y: Int): Boolean {
            // A word with no letters never counts as repeated.
            val p = t.getOrNull(x) ?: ""
            val q = t.getOrNull(y) ?: ""
            return p.isNotEmpty() && p == q
        }
        var i = 0
        while (i < ws.size) {
            val last = out.lastOrNull()
            if (last != null && i < last.first + last.second) { i += 1; continue }
            when {
                // "no I / no I meant" — two-word lead-in
                i + 3 < ws.size && same(i, i + 2) && same(i + 1, i + 3) &&
                    ws[i + 2].startMs - ws[i + 1].endMs < 1200 -> out.add(Pair(i, 2))
                // "yeah yeah" — one-word echo
                i + 1 < ws.size && same(i, i + 1) &&
                    ws[i + 1].startMs - ws[i].endMs < 1200 -> out.add(Pair(i, 1))
            }
            i++
        }
        return out
    }

    data class Counts(val fillers: Int, val repeats: Int, val pauses: Int)

    /** How many fillers, repeats and pauses longer than minPauseMs the words contain. */
    fun cutCounts(words: List<TWord>, minPauseMs: Long): Counts {
        val ws = words.filter { it.endMs > it.startMs }.sortedBy { it.startMs }
        /**
         * Fillers are counted whether or not the tools cut them.
         */
        val fillers = ws.count { isFiller(it.text) }
        val voiced = ws.filterNot { isFiller(it.text) }
        var pauses = 0
        for (i in 1 until voiced.size) {
            if (voiced[i].startMs - voiced[i - 1].endMs > minPauseMs) pauses++
        }
        return Counts(fillers, repeatAt(voiced).size, pauses)
    }

    /** The options a tool group asks for. Null when cuts are switched off. */
    fun options(t: EditTools): PauseOptions? {
        if (!t.cutsOn) return null
        val base = when (t.pauseMode) {
            "natural" -> NATURAL
            "tight" -> TIGHT
            "custom" -> customPauses(t.pauseMinMs)
            else -> FILLERS_ONLY.copy(fillers = false) // no pause planning; only the toggles below
        }
        // Fillers are cut when the mode asks for them or the toggle is set.
        return base.copy(fillers = base.fillers || t.fillerCut, repeats = t.repeatCut)
    }

    /** The pause threshold used for counting with these tools. */
    fun countMinMs(t: EditTools): Long = when (t.pauseMode) {
        "custom" -> customPauses(t.pauseMinMs).minGapMs
        "tight" -> TIGHT.minGapMs
        else -> NATURAL.minGapMs
    }

    /** One-entry memo: the plan only re-runs when the words, tools or duration change. */
    private class Memo(val words: List<TWord>?, val durationMs: Long, val tools: EditTools, val cuts: List<Cut>)
    /**
     * The memo is swapped as one reference; two threads may both compute, and the last write
     * stays.
     */
    @Volatile private var memo: Memo? = null

    /** The cut ranges for this project, or none when cuts are off. Memoized on the last inputs. */
    fun cutsFor(p: Project): List<Cut> {
        val words = p.transcript?.words
        val tools = p.tools.copy(markers = emptyList()) // left out of the memo key
        // Words are compared by reference, so an equal but newly built list re-runs the plan;
        // tools are compared by value.
        memo?.let { if (it.words === words && it.durationMs == p.durationMs && it.tools == tools) return it.cuts }

        val cuts: List<Cut> = when (val opts = options(tools)) {
            null -> emptyList()
            else -> {
                if (p.durationMs <= 0 || words == null) emptyList()
                else {
                    val merged = mutableListOf<Cut>()
                    for (c in planCuts(words, p.durationMs, opts)) {
                        // drop empty ranges and fuse ones that touch or overlap
                        if (c.b <= c.a) continue
                        val prev = merged.lastOrNull()
                        if (prev != null && c.a <= prev.b) merged[merged.size - 1] = Cut(prev.a, max(prev.b, c.b))
                        else merged.add(c)
                    }
                    merged
                }
            }
        }
        memo = Memo(words, p.durationMs, tools, cuts)
        return cuts
    }

    /**
     * Applies the current cuts to the main track: splits clips at the cut ranges and
     * rejoins pieces whose cuts are gone.
     */
    fun settle(p: Project): Project {
        val src = p.durationMs
        val before = p.timeline.clips

        // cuts off and no cut marks left on the track: nothing to undo
        if (!p.tools.cutsOn && before.none { it.cutJoin != null || it.cutFrom != null || it.cutTo != null }) return p

        val clips = MainTrack.clipsOrFull(before, src)
        val after = cutsToTrack(clips, cutsFor(p))

        // nothing re-marked or re-split: keep the project as is
        if (after === clips) return p
        return p.copy(
            timeline = p.timeline.copy(
                clips = if (MainTrack.isIdentity(after, src)) emptyList() else after,
            ),
        )
    }

    /** Clips without other media or a freeze frame; only these are cut. */
    private fun own(c: MainClip) = c.mediaId == null && c.freezeAt == null

    /** The clip with id, range, keyframes, animations, fades and cut marks blanked, to compare looks. */
    private fun looks(c: MainClip) = c.copy(id = "", inMs = 0L, outMs = 0L, kf = null, anim = null, inFadeMs = 0L, outFadeMs = 0L, cutJoin = null, cutFrom = null, cutTo = null)

    /** Animations shared between parts: clip-entry on the first, exit on the last, loop/combo everywhere.
     *  Null when nothing is left. */
    private fun animPiece(a: ItemAnimations, first: Boolean, last: Boolean): ItemAnimations? {
        val piece = a.copy(inA = if (first) a.inA else null, outA = if (last) a.outA else null)
        return if (piece.inA == null && piece.outA == null && piece.loop == null && piece.combo == null) null else piece
    }

    /** The sub-ranges of [inMs, outMs) that the cuts don't touch, in source time. */
    private fun keptOf(inMs: Long, outMs: Long, cuts: List<Cut>): List<Cut> {
        var at = inMs
        val kept = mutableListOf<Cut>()
        for (c in cuts) {
            // Cuts must be sorted by start. Example: clip 0..1000 with cuts [200,300) and
            // [900,1200) keeps [0,200) and [300,900).
            if (c.b <= at) continue
            if (c.a >= outMs) break
            if (c.a > at) kept.add(Cut(at, c.a))
            at = max(at, c.b)
            if (at >= outMs) break
        }
        if (outMs > at) kept.add(Cut(at, outMs))
        return kept
    }

    /** Whether the cuts cover the gap [from, to), leaving only pieces shorter than 50 ms. */
    private fun gapIsCut(cuts: List<Cut>, from: Long, to: Long) =
        cuts.any { it.a == from && it.b == to } ||
            (cuts.any { it.a < to && it.b > from } && keptOf(from, to, cuts).none { it.b - it.a >= 50 })

    /**
     * Projects cut ranges onto the main track. Trims and joins left by earlier cuts that no longer
     * hold are undone first, then each clip is split into the pieces the cuts leave. Returns the
     * given list itself when nothing changed.
     */
    fun cutsToTrack(clips: List<MainClip>, cuts: List<Cut>): List<MainClip> {
        var work = clips

        // --- first pass: undo trims whose cut is gone and rejoin pieces no cut separates any more ---
        val fulls = ArrayList<MainClip>()
        val drop = HashMap<String, String>()
        var changed = false
        for (raw in work) {
            var c = raw
            val from = c.cutFrom
            // A trim survives only while some cut still ends exactly at inMs and, with the cuts
            // before it, covers back to the original start; otherwise the clip gets its start back.
            if (own(c) && from != null && cuts.none { it.b == c.inMs && (it.a <= from || gapIsCut(cuts, from, c.inMs)) }) {
                c = c.copy(inMs = min(c.inMs, from), cutFrom = null); changed = true
            }
            val to = c.cutTo
            // Likewise the end trim holds only while a cut starts exactly at outMs and, with the
            // cuts after it, reaches the original end.
            if (own(c) && to != null && cuts.none { it.a == c.outMs && (it.b >= to || gapIsCut(cuts, c.outMs, to)) }) {
                c = c.copy(outMs = max(c.outMs, to), cutTo = null); changed = true
            }

            val prev = fulls.lastOrNull()
            // drop sends a join that points at a piece already merged away to the clip that
            // absorbed it.
            val join = c.cutJoin?.let { drop[it] ?: it }
            if (prev != null && join == prev.id && own(c) && own(prev) &&
                prev.outMs <= c.inMs && !gapIsCut(cuts, prev.outMs, c.inMs) && looks(prev) == looks(c)
            ) {
                // back-to-back pieces with the same look and no cut between them: merge into prev,
                // taking this piece's end, fade, cutTo and exit animation
                val merged = prev.copy(outMs = c.outMs, outFadeMs = c.outFadeMs, cutTo = c.cutTo)
                val anim = c.anim?.outA
                val mergedAnim = if (prev.anim != null || c.anim != null) {
                    animPiece((prev.anim ?: ItemAnimations()).let { a -> if (anim != null) a.copy(outA = anim) else a }, true, true)
                } else null
                // prev is the last entry of fulls, so this writes at size - 1.
                fulls[fulls.lastOrNull()?.let { fulls.size - 1 } ?: 0] = merged.copy(anim = mergedAnim)
                // Later pieces that joined c now resolve to prev.
                drop[c.id] = prev.id
                changed = true
            } else {
                if (c.cutJoin != null && join != c.cutJoin) c = c.copy(cutJoin = join)
                fulls.add(c)
            }
        }

        work = fulls
        val rejoined = changed

        // --- second pass: cut ranges → first-class clips -------------------
        val out = ArrayList<MainClip>()
        val pieces = HashMap<String, String>() // split clip's id → id of its last piece (remaps cutJoins)
        for (raw in work) {
            // A clip split earlier in this loop is replaced by its last piece, so a join to it
            // points at the piece that now sits just before.
            val c = if (raw.cutJoin != null && pieces.containsKey(raw.cutJoin)) raw.copy(cutJoin = pieces[raw.cutJoin]) else raw
            if (!own(c)) { out.add(c); continue } // other media and freeze frames stay whole

            // Kept pieces shorter than 50 ms are dropped, so a clip the cuts cover entirely ends
            // up with no pieces and is left whole below.
            val kept = keptOf(c.inMs, c.outMs, cuts).filter { it.b - it.a >= 50 }
            if (kept.isEmpty() || (kept.size == 1 && kept[0].a == c.inMs && kept[0].b == c.outMs)) {
                out.add(c); continue
            }

            // The first piece keeps the clip's id so existing references to the clip still find
            // it.
            val ids = kept.mapIndexed { i, _ -> if (i == 0) c.id else MainTrack.newClipId() }
            val speed = MainTrack.clipSpeed(c)
            // timeline time taken by the pieces so far, at the clip's speed
            var consumed = 0.0
            kept.forEachIndexed { i, k ->
                val isFirst = i == 0
                val isLast = i == kept.size - 1
                var piece = c.copy(id = ids[i], inMs = k.a, outMs = k.b)
                if (isFirst) {
                    // An existing cutFrom wins, so undoing always restores the clip's first start,
                    // not an intermediate trim.
                    if (k.a > c.inMs) piece = piece.copy(cutFrom = c.cutFrom ?: c.inMs)
                } else {
                    // an inner piece joins the one before it
                    piece = piece.copy(cutJoin = ids[i - 1], cutFrom = null, inFadeMs = 0L)
                }
                if (isLast) {
                    if (k.b < c.outMs) piece = piece.copy(cutTo = c.cutTo ?: c.outMs)
                } else piece = piece.copy(outFadeMs = 0L, cutTo = null)

                // entry animation on the first piece, exit on the last
                val a = c.anim
                if (a != null) piece = piece.copy(anim = animPiece(a, isFirst, isLast))
                // shift keyframes by the time already taken
                val kf = c.kf
                if (kf != null && consumed > 0.0) {
                    piece = piece.copy(kf = Kf.from(kf, Math.round(consumed)))
                }
                // Timeline time is source time divided by speed; at speed 2, a 1000 ms piece takes
                // 500 ms.
                consumed += (k.b - k.a) / speed
                out.add(piece)
            }
            pieces[c.id] = ids.last(); changed = true
        }
        // Splitting past 400 clips is not applied; only the first pass's rejoins are kept then.
        return when {
            !changed -> clips
            out.size <= 400 -> out
            rejoined -> fulls
            else -> clips
        }
    }
}
