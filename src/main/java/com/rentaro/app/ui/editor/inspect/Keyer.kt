package com.rentaro.app.ui.editor.inspect

import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.Kf
import kotlin.math.abs

/** UI-facing view over a layer's keyframes at the playhead time [t]: whether a prop is animated,
 *  whether the playhead is on a key, stepping to the neighbouring keys and setting/removing keys. */
class Keyer(
    val kf: Map<String, List<Keyframe>>?,
    val t: Long,
    val lenMs: Long,
    private val writeKf: (Map<String, List<Keyframe>>) -> Unit,
    private val seekLocal: (Long) -> Unit,
) {
    /**
     * Inclusive at both ends, so 0 and lenMs count as inside.
     */
    val inside: Boolean get() = t in 0..lenMs

    fun value(prop: String, base: Float) = Kf.at(kf?.get(prop), t, base)
    fun has(prop: String) = !kf?.get(prop).isNullOrEmpty()

    /** Apply an already-computed keyframe map. */
    fun write(k: Map<String, List<Keyframe>>) = writeKf(k)

    /** Key [prop] at the playhead with [v], whether or not it was animated before. */
    fun set(prop: String, v: Float) = writeKf(Kf.set(kf, prop, t, v))

    /** A control emitted a change for [prop]: animated → set a key at the playhead; otherwise write
     *  the base value. */
    fun change(prop: String, v: Float, writeBase: (Float) -> Unit) {
        // A prop with no keys gets its base value written and no first key is created.
        if (has(prop)) writeKf(Kf.set(kf, prop, t, v)) else writeBase(v)
    }

    /** The shared keyframe chrome for one prop, plus its value at the playhead — see [KfState]. */
    fun state(prop: String, base: Float): KfState {
        val s = state(listOf(prop)) { base }
        // Reuses the multi-prop path with one prop and a fixed base, then adds that prop's value
        // at the playhead.
        return KfState(s.has, s.onKey, s.inside, s.prev, s.next, s.toggle, s.curve, value(prop, base))
    }

    /** Keyframe chrome spanning several mirrored props: the diamond ganged (add / remove every
     *  prop's key), the curve offered if any prop is on a segment. */
    fun state(props: List<String>, base: (String) -> Float): KfState {
        val times = Kf.times(kf, props)
        // A 40 ms tolerance counts as on a key: with a key at 1,000 ms, t = 1,030 is on it.
        val onKey = times.any { abs(it - t) <= 40L }
        // Keys within the tolerance are left out of prev and next, so stepping never lands on the
        // current key.
        val prev = times.lastOrNull { it < t - 40L }
        val next = times.firstOrNull { it > t + 40L }
        return KfState(
            has = times.isNotEmpty(),
            onKey = onKey,
            inside = inside,
            prev = prev?.let { { seekLocal(it) } },
            next = next?.let { { seekLocal(it) } },
            toggle = {
                var k = kf
                if (onKey) props.forEach { k = Kf.remove(k, it, t) }
                else props.forEach { k = Kf.set(k, it, t, value(it, base(it))) }
                // Removing a field's last key empties the map (Kf.remove gives null): write it empty.
                writeKf(k ?: emptyMap())
            },
            curve = if (!inside || props.none { Kf.segmentAt(kf?.get(it), t) != null }) null
            else { prop, mode, scale -> curveTargetOf(kf, props.map { it to base(it) }, t, prop, mode, scale, writeKf)!! }
        )
    }
}
