package com.rentaro.core.model

import kotlin.math.abs

/**
 * Pure keyframe math (evaluation, interpolation, transforms).
 */
object Kf {

    /** Max keyframes kept per property. */
    const val MAX = 60

    /** Keyframe time tolerance for "same keyframe" (ms). */
    const val SNAP_MS = 40L

    /** Easing curves; tables live in [Curves]. */
    fun ease(name: String?, x0: Double): Double = Curves.ease(name, x0)

    /** Bounce-out easing. */
    fun bounceOut(x: Double): Double = Curves.ease("bounceOut", x)

    /** Sampled value of a property at time [t]; [base] when the track is null or empty. */
    fun at(list: List<Keyframe>?, t: Long, base: Float): Float {
        if (list.isNullOrEmpty()) return base
        if (t <= list[0].t) return list[0].v
        val last = list.last()
        if (t >= last.t) return last.v
        for (i in 0 until list.size - 1) {
            val a = list[i]
            val b = list[i + 1]
            if (t >= a.t && t <= b.t) {
                val dt = (b.t - a.t).toDouble()
                // Keys sharing one time give dt 0, so u is pinned to 1 rather than dividing by
                // zero.
                val u = if (dt == 0.0) 1.0 else (t - a.t) / dt
                return (a.v + (b.v - a.v) * ease(a.e, u)).toFloat()
            }
        }
        // Reached only when the track is not sorted by time.
        return base
    }

    /** Keyframe of [prop] within ±[tol] ms of [t], else null. */
    fun near(kf: Map<String, List<Keyframe>>?, prop: String, t: Long, tol: Long = SNAP_MS): Keyframe? =
        kf?.get(prop)?.firstOrNull { abs(it.t - t) <= tol }

    /** Add or update a keyframe at [t] (snaps to an existing one within ±[tol]); keeps the track sorted
     *  and capped. Pure: returns a new map. When inserting between two frames the segment's easing is
     *  bisected so the motion curve is unchanged. */
    fun set(kf: Map<String, List<Keyframe>>?, prop: String, t: Long, v: Float, tol: Long = SNAP_MS): Map<String, List<Keyframe>> {
        val lst = kf?.get(prop)?.toMutableList() ?: mutableListOf()
        val idx = lst.indexOfFirst { abs(it.t - t) <= tol }
        if (idx >= 0) {
            lst[idx] = lst[idx].copy(v = v)
        } else {
            val at = t.coerceAtLeast(0L)
            var incoming = Keyframe(at, v)
            segmentAt(lst, at, 0L)?.let { s ->
                if (s.to.t > at && s.from.t < at) {
                    val (body, tail) = Curves.splitEase(s.from.e, s.u)
                    // indexOf matches by equality, so if equal keys repeat, only the first one
                    // gets the body curve.
                    lst[lst.indexOf(s.from)] = s.from.copy(e = body)
                    incoming = incoming.copy(e = tail)
                }
            }
            lst.add(incoming)
        }
        // The key is appended first and sorted afterwards; the cap then drops the latest times.
        // With 60 keys already present, a new key after the last one is lost.
        if (lst.size > 1) lst.sortBy { it.t }
        return (kf ?: emptyMap()) + (prop to lst.take(MAX))
    }

    /** The keyframe segment enclosing [t] for a sorted track, or null before the first key / after the last.
     *  [Segment.u] is the normalised position of [t] within the segment. */
    fun segmentAt(list: List<Keyframe>?, t: Long, tol: Long = SNAP_MS): Segment? {
        if (list == null || list.size < 2) return null
        var i = -1
        // The segment start is the last key at or before t + tol. With tol 40, t = 970 and keys at
        // 0 and 1000, the segment starting at 1000 is chosen; u is clamped to 0.
        for (k in list.indices) if (list[k].t <= t + tol) i = k
        if (i < 0 || i >= list.size - 1) return null
        val a = list[i]
        val b = list[i + 1]
        // Equal or out-of-order times give u = 1 instead of a zero or negative divisor.
        val u = if (b.t <= a.t) 1.0 else ((t - a.t).toDouble() / (b.t - a.t)).coerceIn(0.0, 1.0)
        return Segment(a, b, u)
    }

    class Segment(val from: Keyframe, val to: Keyframe, val u: Double)

    /** Assign one easing curve to the enclosed segment of every prop that already has a track at [t]. Pure;
     *  returns an updated tracks map (no allocation when no prop matches), or null when [kf] is null. */
    fun setEaseAt(kf: Map<String, List<Keyframe>>?, props: Collection<String>, t: Long, e: String?): Map<String, List<Keyframe>>? {
        if (kf == null) return null
        val curve = Curves.sanitize(e)
        var tracks: Map<String, List<Keyframe>> = kf
        for (prop in props) {
            val list = tracks[prop] ?: continue
            // The default tolerance is used here, so a t just before a key edits the segment that
            // begins at that key.
            val seg = segmentAt(list, t) ?: continue
            // Identity, not equality, selects the key, so equal duplicates elsewhere stay
            // unchanged.
            val updated = list.map { if (it === seg.from) it.copy(e = curve) else it }
            tracks = tracks + (prop to updated)
        }
        return tracks
    }

    /** Remove keyframe(s) of [prop] within ±[tol] of [t]. Returns the new map, or null when the map empties. */
    fun remove(kf: Map<String, List<Keyframe>>?, prop: String, t: Long, tol: Long = SNAP_MS): Map<String, List<Keyframe>>? {
        if (kf == null) return null
        val lst = kf[prop]?.filterNot { abs(it.t - t) <= tol } ?: return kf
        // Removing a track's last key drops the prop. A map that ends up empty comes back as null.
        return (if (lst.isEmpty()) kf - prop else kf + (prop to lst))?.takeIf { it.isNotEmpty() }
    }

    /** Write one track's value at the playhead `t`: bakes a key there if the track already has any,
     *  otherwise returns [kf] unchanged. */
    fun write(kf: Map<String, List<Keyframe>>?, prop: String, t: Long, v: Float): Map<String, List<Keyframe>>? {
        // Tracks with no keys are never created here.
        if (kf?.get(prop).isNullOrEmpty()) return kf
        return set(kf, prop, t, v)
    }

    /**
     * Rebase every non-empty track at a trim `cut`: keyframes up to the cut collapse to a single key at 0
     * (seeded with the value sampled at [cut]); later keyframes shift left by [cut]. Returns null when no
     * track survives. Pure.
     */
    fun from(kf: Map<String, List<Keyframe>>, cut: Long): Map<String, List<Keyframe>>? {
        val tracks = LinkedHashMap<String, List<Keyframe>>().also { m ->
            for ((prop, list) in kf) if (list.isNotEmpty()) m[prop] = list
        }
        return LinkedHashMap<String, List<Keyframe>>(tracks.size).also { out ->
            for ((prop, list) in tracks) {
                val baked = at(list, cut, list.first().v)
                val pred = list.lastOrNull { it.t <= cut }
                val seg = segmentAt(list, cut, 0L)
                var seedEase = null as String?
                if (seg != null && seg.to.t > cut) {
                    seedEase = pred?.e
                    seedEase = Curves.splitEase(seedEase, seg.u).second
                } else if (pred != null) {
                    seedEase = pred.e
                }
                val seed = Keyframe(0L, baked, seedEase)
                val tail =
                    list.filter { it.t > cut }.map { it.copy(t = it.t - cut) }
                out[prop] = listOf(seed) + tail
            }
        }.takeIf { it.isNotEmpty() }
    }

    /**
     * Keep every keyframe at `t < cut` and append a terminal keyframe at `cut` holding [at]'s value at `cut` —
     * the kept timeline on `[0, cut]` becomes a constant tail after the new end. Pure.
     */
    fun until(kf: Map<String, List<Keyframe>>, cut: Long): Map<String, List<Keyframe>>? {
        val tracks = LinkedHashMap<String, List<Keyframe>>().also { m ->
            for ((prop, list) in kf) if (list.isNotEmpty()) m[prop] = list
        }
        return LinkedHashMap<String, List<Keyframe>>(tracks.size).also { out ->
            for ((prop, list) in tracks) {
                val seg = segmentAt(list, cut, 0L)
                // A key exactly at the cut is excluded, and the terminal key below takes its
                // place.
                val kept = list.filter { it.t < cut }.map { kf ->
                    if (seg != null && seg.from.t < cut && seg.to.t > cut && kf === seg.from) {
                        kf.copy(e = Curves.splitEase(kf.e, seg.u).first)
                    } else kf
                }
                out[prop] = kept + Keyframe(cut, at(list, cut, list.first().v))
            }
        }.takeIf { it.isNotEmpty() }
    }

    /** Sorted union of keyframe times across the given props. */
    fun times(kf: Map<String, List<Keyframe>>?, props: Collection<String>): List<Long> =
        props.flatMap { kf?.get(it)?.map { k -> k.t } ?: emptyList() }.distinct().sorted()
}
