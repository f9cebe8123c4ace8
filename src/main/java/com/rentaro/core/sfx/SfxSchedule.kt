package com.rentaro.core.sfx

import com.rentaro.core.model.EditSeg
import com.rentaro.core.model.MainTrack
import com.rentaro.core.model.SfxPlaced
import kotlin.math.roundToLong

object SfxSchedule {

    data class Cue(
        val id: String,
        val sfxId: String,
        /** Edit-timeline time the impact lands, in ms. */
        val hitMs: Long,
        /** Edit-timeline time the source file starts: the hit pulled back by the sound's lead-in; may be negative. */
        val startMs: Long,
        /** Offset into the source .wav at which playback starts (≥ 0). */
        val offsetMs: Long,
        /** How much of the source to play. */
        val playMs: Long,
        /** Entry fade-in, used when the start of the file is cut off at the edit start. */
        val entryFadeMs: Long,
        /** Exit fade-out, at most half of [playMs]. */
        val exitFadeMs: Long,
        val gain: Float,
    )

    /** Exit fade for a cue that is cut off at the end of the edit. */
    const val END_FADE_MS = 30L
    /** Longest entry fade, and the floor for the exit fade of a trimmed cue. */
    const val ENTRY_FADE_MS = 10L
    /** Skip a cue that would play for less than this. */
    private const val MIN_PLAY_MS = 20L

    /**
     * Length of a sound to play: [durMs] if given, else the entry's max length,
     * else its full length; capped at the full length. 0 for an unknown id.
     */
    fun usableMs(sfxId: String, durMs: Long?): Long {
        val e = SfxLibrary.entry(sfxId) ?: return 0
        val want = when {
            durMs != null && durMs > 0 -> durMs
            e.maxMs > 0 -> e.maxMs
            else -> e.durMs
        }
        return want.coerceAtMost(e.durMs).coerceAtLeast(0)
    }

    /**
     * An impact's source time on the edit timeline; without segments it is
     * unchanged. Null when [MainTrack.srcToOut] can't place it.
     */
    fun hitOnEdit(srcHitMs: Long, segs: List<EditSeg>?): Double? =
        if (segs.isNullOrEmpty()) srcHitMs.toDouble()
        else MainTrack.srcToOut(segs, srcHitMs.toDouble())

    /**
     * Edit-timeline schedule: each cue starts its source file the sound's
     * lead-in ([SfxLibrary.Entry.hitMs]) before the impact, so the impact lands
     * on the hit. Cues that are silent, land outside the edit or would play for
     * less than [MIN_PLAY_MS] are dropped. Returned sorted by [Cue.startMs];
     * [durationMs] is the edit length.
     */
    fun schedule(placed: List<SfxPlaced>, segs: List<EditSeg>?, durationMs: Long): List<Cue> {
        val out = mutableListOf<Cue>()
        val dur = durationMs.coerceAtLeast(0)
        for (p in placed) {
            val e = SfxLibrary.entry(p.sfxId) ?: continue
            if (e.durMs <= 0 || p.gain <= 0f) continue
            val differPre = e.hitMs
            val laneHit = hitOnEdit(p.hitMs, segs) ?: continue
            if (laneHit >= dur || laneHit < 0) continue
            // Where the source file begins on the edit.
            val hitE = laneHit - differPre
            val usable = usableMs(e.id, p.durMs)
            val pre = maxOf(0.0, -hitE)                  // part that runs off before 0
            val endNeed = usable + hitE                   // un-clipped end
            val endVis = minOf(endNeed, dur.toDouble())
            val play = endVis - (hitE + pre)
            if (play < MIN_PLAY_MS) continue
            // Cut at the edit end: short fade. Trimmed before its natural end:
            // the entry's own fade. Otherwise none.
            val exit = when {
                endVis >= dur && endNeed > dur -> END_FADE_MS
                usable < e.durMs -> maxOf(ENTRY_FADE_MS, e.fadeMs)
                else -> 0L
            }
            val entry = if (pre > 0.0) minOf(ENTRY_FADE_MS, laneHit.roundToLong()).coerceAtLeast(0L) else 0L
            out.add(
                Cue(
                    id = p.id,
                    sfxId = e.id,
                    hitMs = laneHit.roundToLong(),
                    startMs = hitE.roundToLong(),
                    offsetMs = pre.roundToLong(),
                    playMs = play.roundToLong(),
                    entryFadeMs = entry,
                    exitFadeMs = minOf(exit.toDouble(), play / 2.0).roundToLong(),
                    gain = p.gain,
                ),
            )
        }
        return out.sortedBy { it.startMs }
    }

    /**
     * Envelope at a position inside a cue's source file: 1.0 through the body,
     * eased to 0 over the entry fade-in and exit fade-out. [fileMs] is measured
     * from the start of the source .wav.
     */
    fun envelope(c: Cue, fileMs: Double): Double {
        val into = fileMs - c.offsetMs
        if (into < 0.0 || into > c.playMs) return 0.0   // outside the cue's window
        var e = 1.0
        if (c.entryFadeMs > 0 && into < c.entryFadeMs) {
            e = minOf(e, into / c.entryFadeMs.toDouble())
        }
        if (c.exitFadeMs > 0 && into > c.playMs - c.exitFadeMs) {
            e = minOf(e, (c.playMs - into) / c.exitFadeMs.toDouble())
        }
        return e.coerceIn(0.0, 1.0)
    }
}
