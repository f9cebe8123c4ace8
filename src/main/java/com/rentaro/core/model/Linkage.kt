package com.rentaro.core.model

import kotlin.math.roundToLong

/**
 * Elements that carry a [ClipLink] are pinned to a source moment of a main-track
 * clip. One fix pass, run on commit, repositions linked elements to where that
 * source moment now lands, and drops them when it no longer resolves.
 */
object Linkage {

    /** The link an element born at [outMs] should carry, or null if it lands
     *  at/after the end (pure append → stays absolute). */
    fun linkAt(clips: List<MainClip>, segs: List<EditSeg>, outMs: Long): ClipLink? {
        // With no segments the end counts as 0, so every moment is treated as an append.
        if (outMs < 0 || outMs >= (segs.lastOrNull()?.outB ?: 0.0)) return null
        val p = MainTrack.clipAtOut(clips, segs, outMs.toDouble()) ?: return null
        return ClipLink(p.clip.id, p.srcMs.roundToLong())
    }

    /** Current absolute out of the bound link, or null if the clip left the
     *  timeline. At a cut seam the right piece wins; the left trim end is the
     *  floor for a link that sits left of the clip. */
    fun linkedOut(link: ClipLink, clips: List<MainClip>, segs: List<EditSeg>): Double? {
        val clipIdx = clips.indexOfFirst { it.id == link.clipId }
        if (clipIdx < 0) return null
        var firstSeg: EditSeg? = null
        var lastSeg: EditSeg? = null
        for (g in segs) {
            if (g.clip != clipIdx) continue
            if (firstSeg == null) firstSeg = g
            // Example: srcA 1000, outA 5000, speed 2; srcMs 3000 lands at 5000 + 2000 / 2 = 6000.
            if (link.srcMs >= g.srcA && link.srcMs < g.srcB) return g.outA + (link.srcMs - g.srcA) / g.speed
            // Segments of a clip are visited in order, so a moment below this start that no
            // earlier segment held fell in a cut gap; it lands at the start of the next kept
            // piece.
            if (link.srcMs < g.srcA && link.srcMs >= firstSeg.srcA) return g.outA // deleted span: snap to its start
            lastSeg = g
        }
        // The clip has no segments on the timeline, so the link cannot resolve.
        if (firstSeg == null || lastSeg == null) return null
        // Duplicate fallback: the same asset elsewhere on the timeline, if one
        // of its segments holds the source moment.
        val mediaId = clips[clipIdx].mediaId
        for (g in segs) {
            if (g.clip == clipIdx) continue
            // getOrNull keeps a segment whose clip index is outside clips from throwing.
            if (clips.getOrNull(g.clip)?.mediaId != mediaId) continue
            if (link.srcMs >= g.srcA && link.srcMs < g.srcB) return g.outA + (link.srcMs - g.srcA) / g.speed
        }
        return when {
            link.srcMs < firstSeg.srcA -> firstSeg.clipOutA // trimmed away: snap to seam
            else -> lastSeg.clipOutB
        }
    }

    /**
     * The single fix pass for a committed edit.
     *
     *  1. An element added without a link (graphics, overlays, adjustments)
     *     anchors where it sits, same as at creation.
     *  2. When the clip sequence is unchanged, a linked element whose start
     *     moved since [prev] is re-anchored where it now sits.
     *  3. When the clip sequence changed, linked elements follow their link's
     *     moment; an element whose link no longer resolves is dropped.
     *
     * Returns [next] itself when nothing changed.
     */
    fun settle(prev: Project?, next: Project): Project {
        val t = next.timeline
        val tPrev = prev?.timeline
        val anyLinked = next.graphics.any { it.link != null } ||
            t.audio.any { it.link != null } || t.overlays.any { it.link != null } ||
            t.adjustments.any { it.link != null }
        // Only a size increase counts, and audio is not checked since its orphan rule is off.
        // tPrev is non-null whenever prev is.
        val added = prev != null && (
            next.graphics.size > prev.graphics.size ||
            t.overlays.size > tPrev!!.overlays.size ||
            t.adjustments.size > tPrev.adjustments.size)
        if (!anyLinked && !added) return next
        val clips = clipsOrFull(next)
        val segs = segments(next)
        // Without segments no link can resolve or be created, so the project is left as is.
        if (segs.isEmpty()) return next
        // A first pass with no prev counts as a change, so links resolve against the current
        // sequence.
        val clipsChanged = prev == null ||
            tPrev!!.clips != t.clips || prev.durationMs != next.durationMs ||
            tPrev.media != t.media
        fun <T> fix(
            last: List<T>, before: List<T>?,
            idOf: (T) -> String, startOf: (T) -> Long, linkOf: (T) -> ClipLink?,
            orphanRule: Boolean, with: (T, Long, ClipLink?) -> T
        ): List<T>? {
            // Elements are matched across edits by id; one missing from before counts as new.
            val old = before?.associateBy(idOf) ?: emptyMap()
            var changed = false
            val out = ArrayList<T>(last.size)
            for (el in last) {
                val link = linkOf(el)
                val was = old[idOf(el)]
                val res: T? = when {
                    link == null && was == null && orphanRule && prev != null -> {
                        // Added without a link: anchor where it sits, same as creation.
                        val l = linkAt(clips, segs, startOf(el))
                        // linkAt is null at or after the end, so such an element keeps its
                        // absolute start with no link.
                        l?.let { with(el, startOf(el), it) } ?: el
                    }
                    link == null -> el
                    // The new link is null if the element now sits at or after the end.
                    !clipsChanged && was != null && startOf(was) != startOf(el) ->
                        // Moved without a clip change: the old link describes a
                        // position the element left. Re-anchor where it now sits.
                        with(el, startOf(el), linkAt(clips, segs, startOf(el)))
                    !clipsChanged -> el
                    else -> {
                        // Unresolvable link: the element is dropped.
                        val abs = linkedOut(link, clips, segs)
                        if (abs == null) {
                            null
                        } else {
                            val rounded = abs.roundToLong()
                            // Returning the same instance when the start is unchanged keeps the
                            // identity check below from flagging it.
                            if (rounded == startOf(el)) el else with(el, rounded, link)
                        }
                    }
                }
                if (res == null) {
                    changed = true
                    continue
                }
                if (res !== el) changed = true
                out.add(res)
            }
            // null tells the caller to keep the original list.
            return if (changed) out else null
        }
        val g = fix(next.graphics, prev?.graphics, { it.id }, { it.startMs }, { it.link }, true) { d, s, l -> d.copy(startMs = s, link = l) }
        // Audio passes false, so unlinked audio added later is never anchored.
        val au = fix(t.audio, tPrev?.audio, { it.id }, { it.startMs }, { it.link }, false) { d, s, l -> d.copy(startMs = s, link = l) }
        val ov = fix(t.overlays, tPrev?.overlays, { it.id }, { it.startMs }, { it.link }, true) { d, s, l -> d.copy(startMs = s, link = l) }
        val adj = fix(t.adjustments, tPrev?.adjustments, { it.id }, { it.startMs }, { it.link }, true) { d, s, l -> d.copy(startMs = s, link = l) }
        if (g == null && au == null && ov == null && adj == null) return next
        return next.copy(
            graphics = g ?: next.graphics,
            timeline = t.copy(
                audio = au ?: t.audio, overlays = ov ?: t.overlays, adjustments = adj ?: t.adjustments
            )
        )
    }
}
