package com.rentaro.app.ui.editor.style

import com.rentaro.app.ui.editor.inspect.CurveTarget
import com.rentaro.app.ui.editor.inspect.curveTargetOf
import com.rentaro.core.edit.StyleEdits
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.Kf
import com.rentaro.core.model.WordKeys
import kotlin.math.abs

/**
 * Keyframe state of the caption being edited — the one "where am I / what's keyed / mutate these
 * keys" seam the keyframe controls read and write. Selection-scoped: writes go to the style
 * (`style.kf`) when keying on the video, else to the selected line (`line.kf`).
 */
internal class CaptionKeys(private val b: StyleBind) {
    private val ctl = b.ctl
    /**
     * Without a selected line there is no line to hold keys, so keying falls back to the style.
     */
    private val onVideo = b.scope == "all" || b.firstKey == null

    // The window around the first selected line (80 ms before its start, 120 ms past its end);
    // word-local key times are relative to its start.
    private val windowStart = b.lineIdx.firstOrNull()?.let { ctl.lines.getOrNull(it)?.startMs?.minus(80) } ?: 0L
    /**
     * Example: a line at 1000–2000 ms gives a window of 920–2120 ms. With no line, the window is 0
     * to -1.
     */
    private val windowEnd = b.lineIdx.firstOrNull()?.let { ctl.lines.getOrNull(it)?.endMs?.plus(120) } ?: -1L
    private val capT: Long? get() = WordKeys.keyT(ctl.track.srcMs(), windowStart, windowEnd)

    /**
     * On the video this is output time. For a line it is word-local, and outside the window it
     * still falls back to an offset even though `can` is false.
     */
    val t: Long get() = when {
        onVideo -> ctl.positionMs
        else -> capT ?: (ctl.track.srcMs() - windowStart)
    }
    val can: Boolean get() = onVideo || capT != null

    private val kf: Map<String, List<Keyframe>> get() = (if (onVideo) b.st.kf else b.line?.kf) ?: emptyMap()

    fun has(prop: String) = (kf[prop]?.size ?: 0) > 0
    fun on(prop: String) = can && kf[prop]?.any { abs(it.t - t) <= SNAP } == true
    /**
     * When there is no current time, the curve is read at 0 rather than at the playhead.
     */
    fun valueAt(prop: String, base: Float) = kf[prop]?.takeIf { it.isNotEmpty() }?.let { Kf.at(it, if (can) t else 0L, base) } ?: base

    /** Read→write back to the selected target: the style's `kf` when keying on the video, else the line's. An empty result clears it. */
    private fun write(f: (Map<String, List<Keyframe>>) -> Map<String, List<Keyframe>>) {
        val key = b.firstKey
        when {
            onVideo -> ctl.edit("kf") { p ->
                p.copy(style = p.style.copy(kf = f(p.style.kf ?: emptyMap()).takeIf { it.isNotEmpty() }))
            }
            key != null -> ctl.edit("kf") { p ->
                p.copy(style = StyleEdits.mapLine(p.style, key) { l ->
                    l.copy(kf = f(l.kf ?: emptyMap()).takeIf { it.isNotEmpty() })
                })
            }
        }
    }

    fun set(prop: String, v: Float) {
        if (!can) return
        write { m -> Kf.set(m, prop, t, v, SNAP) }
    }

    /**
     * A curve-editing target over the keys of [props] — null when there's no current time or none
     * of them is keyed. Edits from the curve are written back to the selected target.
     */
    fun curve(props: List<Pair<String, Float>>, label: String?, unit: String?, scale: Float = 1f): CurveTarget? =
        if (!can || props.none { kf[it.first]?.isNotEmpty() == true }) null
        else curveTargetOf(kf, props, t, label, unit, scale) { m -> write { _ -> m ?: emptyMap() } }

    /** Seek to the previous key of [props] — null when none. */
    fun prevOf(props: List<String>): (() -> Unit)? = if (!can) null else neighbour(props, false)?.let { { ctl.seek(it) } }
    /** Seek to the next key, same key set. */
    fun nextOf(props: List<String>): (() -> Unit)? = if (!can) null else neighbour(props, true)?.let { { ctl.seek(it) } }

    /** Dim toggle across a selection: clear the keys at `t` if any prop is keyed there, else key them all. */
    fun toggle(props: List<Pair<String, Float>>) {
        if (!can) return
        // Decided once before writing, so every prop gets the same action: one prop keyed at `t`
        // clears them all.
        val anyOn = props.any { on(it.first) }
        write { m ->
            var x = m
            props.forEach { (p, v) ->
                if (anyOn) {
                    val list = (x[p] ?: emptyList()).toMutableList()
                    list.removeAll { abs(it.t - t) <= SNAP }
                    // The prop is removed rather than left with an empty list, so the map can
                    // empty out and clear `kf`.
                    x = if (list.isEmpty()) x - p else x + (p to list.sortedBy { it.t })
                } else x = Kf.set(x, p, t, v, SNAP)
            }
            x
        }
    }

    fun neighbour(props: List<String>, forward: Boolean): Long? {
        val times = props.flatMap { kf[it] ?: emptyList() }.map { it.t }.distinct().sorted()
        // Keys must lie beyond SNAP from `t`, so a key at the current time is not its own
        // neighbour. With t = 1000, next needs t > 1040.
        return (if (forward) times.firstOrNull { it > t + SNAP } else times.lastOrNull { it < t - SNAP })
            // Word-local `t` is offset by the window start and mapped back to output ms.
            ?.let { if (onVideo) it else ctl.track.outMs(windowStart + it) ?: (windowStart + it) }
    }

    /** A toggled slider: animate where keyed, else write the static base field. */
    fun change(prop: String, v: Float, base: (Float) -> Unit) { if (has(prop)) set(prop, v) else base(v) }

    /** A dim's on/off key button — null until there is a notion of "now" to key. */
    fun key(props: List<Pair<String, Float>>): (() -> Unit)? = if (can) ({ toggle(props) }) else null

    companion object {
        // Keys within this many ms of the current time count as being at it.
        const val SNAP = 40L
    }
}
