package com.rentaro.core.model

import com.rentaro.core.sfx.SfxLibrary
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Sound-effect placement helpers: creating placements, anchoring them to words and resolving them
 * to file time. The per-effect hit onset and loudness trim come from [SfxLibrary].
 */
object Sfx {

    /** Base gain, multiplied by the master level and each placement's gain. */
    const val BASE_GAIN = 0.30f

    /** Ceiling on a single effect's rendered gain; [resolve] clamps to it. */
    const val RENDER_GAIN_MAX = 0.85f

    /** Per-placement gain cap. */
    const val GAIN_MAX = 1.5f

    /** Master-level cap. */
    const val LEVEL_MAX = 2f

    /** Nudge step — about one frame at 30 fps. */
    const val NUDGE_MS = 33L

    /** Cap on the number of placements. */
    const val MAX_PLACED = 300

    /**
     * Base-36 text of a random value. Ids are not checked against existing placements.
     */
    fun newId(): String = "sx_" + (Math.random() * 2_800_000_000_000.0).toLong().toString(36).take(8)

    /** Build a placement. With a [wordId] the placement is anchored to that word at [offsetMs] from
     *  its start; with no [wordId] it stays on the absolute clock. */
    fun new(
        sfxId: String,
        atMs: Long,
        gain: Float = 1f,
        wordId: String? = null,
        offsetMs: Long? = null,
        auto: Boolean = false,
        durMs: Long? = null,
    ): SfxInstance =
        SfxInstance(newId(), sfxId, max(0L, atMs), gain, null, wordId, offsetMs, auto, durMs)

    /** The timed word covering [atMs] (inclusive), if any — the anchoring target. */
    fun wordAt(words: List<TWord>, atMs: Long): TWord? =
        words.firstOrNull { atMs >= it.startMs && atMs <= it.endMs }

    /** Place a new effect at [atMs], anchored to the word under it if there is one; with no word
     *  underneath it stays on the clock. */
    fun placeAt(sfxId: String, atMs: Long, words: List<TWord>): SfxInstance {
        val w = wordAt(words, atMs)
        // The anchored cue keeps atMs at the click time and stores the offset from the word start.
        // For example, 1120 on a word starting at 1000 gives offset 120.
        return if (w == null) new(sfxId, atMs)
        else new(sfxId, w.startMs + (atMs - w.startMs), wordId = w.id, offsetMs = atMs - w.startMs)
    }

    /**
     * Move a placement to [atMs]. When [pinned] (by default: when it was already anchored), it is
     * re-anchored to the word beneath ([wordId]+[offsetMs]); over no word, or when not pinned, it
     * becomes absolute (wordId null).
     */
    fun movedTo(
        s: SfxInstance,
        atMs: Long,
        words: List<TWord>,
        pinned: Boolean = s.wordId != null,
    ): SfxInstance {
        // Clamp before the word lookup so an offset is never taken from a negative time.
        val a = max(0L, atMs)
        val w = if (pinned) wordAt(words, a) else null
        // Unpinned or no word beneath: wordId and offsetMs are both cleared so no stale anchor
        // remains.
        return s.copy(atMs = a, wordId = w?.id, offsetMs = w?.let { a - it.startMs })
    }

    /**
     * Resolve every placement to its current file time (ms), keyed by placement id. An anchored cue
     * follows its word's start plus its offset. A cue whose word is gone is dropped, unless most
     * anchored cues (at least two) are unresolvable, in which case it falls back to its absolute
     * [SfxInstance.atMs]. Unanchored cues always keep their clock.
     */
    fun resolveAt(sfx: List<SfxInstance>, words: List<TWord>): Map<String, Long> {
        val starts = words.associate { it.id to it.startMs }
        val anchored = sfx.filter { it.wordId != null }
        val unmatched = anchored.count { it.wordId !in starts }
        // With 3 anchored cues and 2 gone, 2/3 > 0.5 triggers the fallback. Exactly half does not,
        // and a lone anchored cue never does.
        val goneMostly = anchored.size >= 2 && unmatched.toDouble() / anchored.size > 0.5
        return buildMap {
            for (s in sfx) {
                val w = s.wordId
                val atMs = when {
                    w == null -> s.atMs
                    // A missing offset places the cue on the word start.
                    w in starts -> starts[w]!! + (s.offsetMs ?: 0L)
                    goneMostly -> s.atMs
                    else -> continue
                }
                // A negative offset on an early word cannot push the time below 0.
                put(s.id, max(0L, atMs))
            }
        }
    }

    /**
     * Resolve to placed, gained items at master [level] (clamped to 0..[LEVEL_MAX]). The gain is
     * per-instance gain x master x [BASE_GAIN] x the library trim, clamped to [RENDER_GAIN_MAX];
     * placements that were dropped or whose gain is at most 0.001 are skipped. The start is moved
     * earlier by the effect's hit offset. Sorted by file time.
     */
    fun resolve(sfx: List<SfxInstance>, words: List<TWord>, level: Float): List<SfxPlaced> {
        val at = resolveAt(sfx, words)
        val master = level.coerceIn(0f, LEVEL_MAX)
        return sfx.mapNotNull { s ->
            val base = at[s.id] ?: return@mapNotNull null  // dropped by resolveAt
            val cid = SfxLibrary.canonical(s.sfxId)
            // For example, gain 1, level 1 and trim 1 give 0.30. Gain 1.5 at level 2 gives 0.90,
            // capped to 0.85.
            val g = min(RENDER_GAIN_MAX, s.gain.coerceIn(0f, GAIN_MAX) * master * BASE_GAIN * SfxLibrary.trim(cid))
            // Master level 0 drops every cue here.
            if (g <= 0.001f) return@mapNotNull null
            // Starting hitMs early makes the hit land on base. Near file start the clamp shortens
            // that lead.
            SfxPlaced(s.id, cid, max(0L, base - SfxLibrary.hitMs(cid)), base, s.durMs, g)
        }.sortedBy { it.fileAtMs }
    }

    /**
     * Replace the auto-placed (`auto`) entries of [current] with [fresh], keeping the hand-made
     * placements, and return the whole list sorted by time.
     */
    fun withAuto(current: List<SfxInstance>, fresh: List<SfxInstance>): List<SfxInstance> =
        (current.filterNot { it.auto } + fresh).sortedBy { it.atMs }

    /**
     * Describe an offset relative to a word, e.g. `120 ms before “word”` or `1.2 s after “word”`;
     * within 5 ms it reads `on “word”`.
     */
    fun onWord(offsetMs: Long, word: String): String {
        val abs = abs(offsetMs)
        if (abs < 5L) return "on “$word”"
        // For example, 1500 reads "1.5 s". The decimal separator follows the default locale.
        val mag = if (abs < 1000L) "$abs ms" else "%.1f s".format(abs / 1000.0)
        return "$mag ${if (offsetMs < 0) "before" else "after"} “$word”"
    }
}
