package com.rentaro.core.model

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Per-word animation resolver: keyframe sanitising, key lookup, pose
 * resolution, gesture application, transform cleanup and angle snapping.
 */
object WordKeys {

    val PROPS = listOf("w_x", "w_y", "w_s", "w_r", "w_op")

    /** Per-prop clamp range for keyframe values. */
    private val RANGE = mapOf(
        "w_x" to (-8f to 8f),
        "w_y" to (-8f to 8f),
        "w_s" to (0.2f to 5f),
        "w_r" to (-180f to 180f),
        "w_op" to (0f to 1f),
    )

    fun range(prop: String): Pair<Float, Float> =
        RANGE[prop] ?: (-1_000_000f to 1_000_000f)

    fun clamp(prop: String, v: Float): Float {
        val (lo, hi) = range(prop)
        return v.coerceIn(lo, hi)
    }

    /** Clamp limits for the scalar transform fields. */
    val LIMITS = mapOf(
        "dx" to (-8f to 8f), "dy" to (-8f to 8f),
        "s" to (0.2f to 5f), "sx" to (0.2f to 5f), "sy" to (0.2f to 5f),
        "r" to (-180f to 180f),
    )

    fun limit(field: String, v: Float): Float {
        val (L, H) = LIMITS[field] ?: (-1_000_000f to 1_000_000f)
        return v.coerceIn(L, H)
    }

    /** The gesture timeline's rest reference: word start minus the playback lead. */
    fun windowStart(firstWordMs: Long): Long = firstWordMs - LEAD_MS

    /**
     * Source-absolute prop time → t relative to the animation window; null if the
     * window has no end (negative) or the time lies outside it.
     */
    fun keyT(srcMs: Long, t0: Long, end: Long): Long? =
        if (end >= 0L && srcMs in t0..end) srcMs - t0 else null

    /** Per prop: drop invalid keys, clamp + round to 1e-3, sort and dedupe by t, cap at 60. */
    fun sanitize(kf: Map<String, List<Keyframe>>?): Map<String, List<Keyframe>>? {
        if (kf.isNullOrEmpty()) return null
        val out = linkedMapOf<String, List<Keyframe>>()
        for (p in PROPS) {
            // Props outside PROPS are dropped.
            val cl = kf[p]?.asSequence()
                ?.filter { !it.v.isNaN() && !it.v.isInfinite() && it.t >= 0 }
                ?.map {
                    // Rounds to 3 decimals after clamping, so 1.23456 becomes 1.235.
                    val v = (clamp(p, it.v) * 1000).roundToInt() / 1000f
                    it.copy(v = v)
                }
                ?.sortedBy { it.t }
                ?.distinctBy { it.t }
                ?.take(60)
                ?.toList() ?: continue
            if (cl.isNotEmpty()) out[p] = cl
        }
        return if (out.isNotEmpty()) out else null
    }

    /** Key value if the track is non-empty, else the identity (1 for scale/opacity, 0 otherwise). */
    fun keyAt(kf: Map<String, List<Keyframe>>?, prop: String, t: Double): Float {
        val d = if (prop == "w_s" || prop == "w_op") 1f else 0f
        val track = kf?.get(prop)
        return if (track.isNullOrEmpty()) d else clamp(prop, CaptionBoxKeys.at(track, t, d))
    }

    /** The resolved per-word translate / scale / rotation / opacity pose. */
    data class Pose(val dxEm: Float, val dyEm: Float, val sx: Float, val sy: Float, val rot: Float, val op: Float) {
        val rest: Boolean get() = dxEm == 0f && dyEm == 0f && sx == 1f && sy == 1f && rot == 0f && op == 1f

        companion object {
            val REST = Pose(0f, 0f, 1f, 1f, 0f, 1f)
        }
    }

    fun pose(o: WordOverride?, t: Double): Pose {
        val tr = o?.t
        val kf = o?.kf
        // REST is returned early only when both the transform and the keys are absent. A transform
        // with only default values still goes through the full calculation.
        if (tr == null) {
            if (kf == null || kf.isEmpty()) return Pose.REST
        }
        val mirror = tr?.mirror
        // Mirroring is a negative sx or sy, so a mirrored pose never counts as rest.
        val mx = if (mirror == "x" || mirror == "xy") -1f else 1f
        val my = if (mirror == "y" || mirror == "xy") -1f else 1f
        val scl = (tr?.s ?: 1f) * keyAt(kf, "w_s", t)
        return Pose(
            dxEm = (tr?.dx ?: 0f) + keyAt(kf, "w_x", t),
            dyEm = (tr?.dy ?: 0f) + keyAt(kf, "w_y", t),
            sx = scl * (tr?.sx ?: 1f) * mx,
            sy = scl * (tr?.sy ?: 1f) * my,
            rot = (tr?.r ?: 0f) + keyAt(kf, "w_r", t),
            op = keyAt(kf, "w_op", t),
        )
    }

    /** True if any prop has ≥2 keys whose span (±1) covers t. */
    fun moving(kf: Map<String, List<Keyframe>>?, t: Double): Boolean {
        if (kf.isNullOrEmpty()) return false
        for (p in PROPS) {
            val a = kf[p] ?: continue
            // first and last are the span ends only because sanitize sorts by t. A single key
            // holds a constant value, so it is not treated as moving.
            if (a.size >= 2 && t >= a.first().t - 1 && t <= a.last().t + 1) return true
        }
        return false
    }

    /** Hash of the resolved key values at t over every present track; 0 when there are no keys. */
    fun stateKey(kf: Map<String, List<Keyframe>>?, t: Double): Long {
        var k = 0L
        if (!kf.isNullOrEmpty()) {
            k = 17L
            for (p in PROPS) {
                kf[p] ?: continue
                // Raw bits make 0f and −0f hash differently. Absent tracks add nothing, which is
                // not the same as a track holding the identity value.
                k = k * 31 + java.lang.Float.floatToRawIntBits(keyAt(kf, p, t)).toLong()
            }
        }
        return k
    }

    /**
     * Apply a gesture patch to one word's override.
     * [tl] non-null = patch values route into the w_* key tracks at that time
     * instead of the scalars, for every prop that already has keys.
     */
    fun applyGesture(o: WordOverride, patch: WordTransform, tl: Long?): WordOverride {
        val ex = o.t ?: WordTransform()
        // Scalar reads always come from ex; keyed writes rebind keys.
        var keys = o.kf
        fun keyed(f: String, patchV: Float?, scalar: Float, ratio: Boolean): Boolean {
            if (patchV == null) return false
            val tr = keys?.get(f)
            if (tr.isNullOrEmpty()) return false
            // tl is non-null here because keyed is only called inside the tl != null branch.
            val cur = CaptionBoxKeys.at(keys!![f], tl!!.toDouble(), scalar)
            // Scale is applied as a ratio of the scalar and the others as a delta. With scalar
            // s=2, patch 3 and key 1.5, the key becomes 2.25. With dx=1, patch 1.5 and key 0.2,
            // the key becomes 0.7. A zero scalar divides by 1.
            val nv = if (ratio) cur * (patchV / (if (scalar == 0f) 1f else scalar))
            else cur + (patchV - scalar)
            keys = Kf.set(keys, f, tl, (clamp(f, nv) * 1000).roundToInt() / 1000f)
            return true
        }
        var tform = WordTransform(
            dx = patch.dx ?: ex.dx, dy = patch.dy ?: ex.dy,
            s = patch.s ?: ex.s, sx = patch.sx ?: ex.sx, sy = patch.sy ?: ex.sy,
            r = patch.r ?: ex.r, mirror = patch.mirror ?: ex.mirror,
        )
        if (tl != null && keys != null) {
            // When the change went into the key track, the scalar is reset to ex's value so the
            // change is not applied twice.
            if (keyed("w_x", patch.dx, ex.dx ?: 0f, false)) tform = tform.copy(dx = ex.dx)
            if (keyed("w_y", patch.dy, ex.dy ?: 0f, false)) tform = tform.copy(dy = ex.dy)
            if (keyed("w_s", patch.s, ex.s ?: 1f, true)) tform = tform.copy(s = ex.s)
            // mirror is never routed into keys
            if (keyed("w_r", patch.r, ex.r ?: 0f, false)) tform = tform.copy(r = ex.r)
        }
        return o.copy(
            t = clean(tform),
            kf = sanitize(keys),
        )
    }

    private fun cleanR3(f: Float) = (f * 1000).roundToInt() / 1000f

    /** Limited + rounded value, or null when non-finite or the default 0. */
    private fun cleanZ(f: String, v: Float?): Float? = v?.takeIf { !it.isNaN() && !it.isInfinite() }
        ?.let { cleanR3(limit(f, it)) }?.takeIf { it != 0f }

    /** Limited + rounded value, or null when non-finite or the default 1. */
    private fun cleanOne(f: String, v: Float?): Float? = v?.takeIf { !it.isNaN() && !it.isInfinite() }
        ?.let { cleanR3(limit(f, it)) }?.takeIf { it != 1f }

    /** Drop default fields and unknown mirror values; null if nothing is left. */
    fun clean(t: WordTransform?): WordTransform? {
        if (t == null) return null
        val out = WordTransform(
            dx = cleanZ("dx", t.dx),
            dy = cleanZ("dy", t.dy),
            s = cleanOne("s", t.s),
            sx = cleanOne("sx", t.sx),
            sy = cleanOne("sy", t.sy),
            r = cleanZ("r", t.r),
            mirror = t.mirror?.takeIf { it == "x" || it == "y" || it == "xy" },
        )
        // Values that round to the default, such as dx 0.0004, are already null, so this returns
        // null.
        return if (out == WordTransform()) null else out
    }

    /**
     * Snap an angle to the nearest 90° axis when within [within] degrees:
     * normalize into −180..180, then pull to −180/−90/0/90/180 — −180 is
     * reported as 180. Otherwise round to 0.1°.
     */
    fun snapAngle(deg: Float, within: Float = 3f): Float {
        // Float % keeps the dividend's sign, so this lands in (−540, 180); the next line lifts
        // (−540, −180] by 360. For example, 190 gives −170 and −600 gives 120.
        var d = (((deg + 540f) % 360f)) - 180f
        if (d <= -180f) d += 360f
        // After normalizing, d is in (−180, 180], so −178.5 snaps to −180 and is reported as 180.
        for (a in floatArrayOf(-180f, -90f, 0f, 90f, 180f)) if (abs(d - a) < within) return if (a == -180f) 180f else a
        return (d * 10).roundToInt() / 10f
    }

    /** Playback lead before a word's start, in ms. */
    const val LEAD_MS = 80L
}
