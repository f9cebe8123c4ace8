/*
 * Reads and writes per-prop keyframes for one word, stored in the project's word style overrides
 * and timed relative to the window of the caption that holds the word. The window is fixed when
 * the object is built, but t is recomputed from the playhead on each read, so results follow
 * seeks. Keyframe writes all go through write, which runs one editor edit, patches only this word
 * and sanitizes the resulting map. Matching a key to the playhead uses a 40 ms tolerance in on,
 * set, toggle and neighbour.
 */
package com.rentaro.app.ui.editor.style

import com.rentaro.app.ui.editor.EditorController
import com.rentaro.app.ui.editor.inspect.CurveTarget
import com.rentaro.app.ui.editor.inspect.curveTargetOf
import com.rentaro.core.edit.StyleEdits
import com.rentaro.core.model.Keyframe
import com.rentaro.core.model.Kf
import com.rentaro.core.model.WordKeys
import com.rentaro.core.model.WordOverride
import kotlin.ranges.LongRange

/**
 * Keyframe IO for the focused word, persisted via project.style.words[id].kf.
 * Key times are relative to the window of the caption holding the word; without
 * such a window `set` and `toggle` do nothing.
 */
class WordKeyIo(private val b: StyleBind) {
    private val ctl = b.ctl
    private val id = b.word?.id
    /**
     * If no caption holds the word, indexOfFirst gives -1 and getOrNull yields null, so the window
     * is null; the window's end reaches 120 ms past the last word's end.
     */
    private val window: LongRange? =
        id?.let { wid ->
            val pi = ctl.project.captions.indexOfFirst { wid in it.wordIds }
            val words = ctl.project.transcript?.words?.associateBy { it.id }
            val ws =
                ctl.project.captions
                    .getOrNull(pi)
                    ?.wordIds
                    ?.mapNotNull { words?.get(it) }
            if (ws.isNullOrEmpty()) null else LongRange(WordKeys.windowStart(ws.first().startMs), ws.last().endMs + 120L)
        }

    val t: Long? get() =
        window?.let { WordKeys.keyT(ctl.track.srcMs(), it.first, it.last) }

    val can get() = t != null

    private val kf: Map<String, List<Keyframe>>
        get() = id?.let { ctl.project.style.words[it]?.kf } ?: emptyMap()

    fun has(prop: String) = !kf[prop].isNullOrEmpty()

    fun on(prop: String): Boolean {
        val t = t ?: return false
        return kf[prop]?.any { kotlin.math.abs(it.t - t) <= 40L } ?: false
    }

    fun valueAt(
        prop: String,
        base: Float,
    ): Float {
        val l = kf[prop]?.takeIf { it.isNotEmpty() } ?: return base
        // Without a key time, the keys are evaluated at time 0.
        return Kf.at(l, t ?: 0L, base)
    }

    private fun write(f: (Map<String, List<Keyframe>>) -> Map<String, List<Keyframe>>) {
        val wid = id ?: return
        ctl.edit("wkf") { p ->
            StyleEdits.patchWords(p, listOf(wid)) { o ->
                o.copy(kf = WordKeys.sanitize(f(o.kf ?: emptyMap())))
            }
        }
    }

    fun set(
        prop: String,
        v: Float,
    ) {
        // Does nothing without a key time; the value is clamped per prop before it is written.
        t?.let { t -> write { Kf.set(it, prop, t, WordKeys.clamp(prop, v), 40L) } }
    }

    /** Route a grid commit: into the keyframes once the prop has any, else into the base. */
    fun change(
        prop: String,
        v: Float,
        base: (Float) -> Unit,
    ) {
        if (has(prop)) {
            if (can) set(prop, v)
        } else {
            base(v)
        }
    }

    fun toggle(props: List<Pair<String, Float>>) {
        val t = t ?: return
        // One prop keyed near t is enough to switch the whole group off, so the props toggle
        // together; a prop left with no keys is removed from the map.
        val turnOff = props.any { on(it.first) }
        write { m ->
            var m2 = m
            for ((p, v) in props) {
                m2 = if (turnOff) {
                    val f = (m2[p] ?: emptyList()).filter { kotlin.math.abs(it.t - t) > 40L }
                    if (f.isEmpty()) m2 - p else m2 + (p to f)
                } else {
                    Kf.set(m2, p, t, WordKeys.clamp(p, v), 40L)
                }
            }
            m2
        }
    }

    // Jump between the edited word's keyframes; the seek happens in source space.
    fun prevOf(props: List<String>): (() -> Unit)? {
        val s = neighbour(props, false) ?: return null
        // Returns null when there is no neighbouring key; the seek is skipped if outMs gives no
        // output time for the source time.
        return { ctl.track.outMs(s)?.let { ctl.seek(it) } }
    }

    fun nextOf(props: List<String>): (() -> Unit)? {
        val s = neighbour(props, true) ?: return null
        return { ctl.track.outMs(s)?.let { ctl.seek(it) } }
    }

    fun neighbour(
        props: List<String>,
        forward: Boolean,
    ): Long? {
        val w = window ?: return null
        val t = t ?: return null
        val ks = props.flatMap { kf[it] ?: emptyList() }.map { it.t }.distinct().sorted()
        // Keys within 40 ms of t count as the current key and are skipped: with t 1000 and keys
        // 1030 and 1200, going forward gives 1200, and adding the window start turns it into a
        // source time.
        val hit = if (forward) ks.firstOrNull { it > t + 40L } else ks.lastOrNull { it < t - 40L }
        return hit?.let { it + w.first }
    }

    fun curve(
        props: List<Pair<String, Float>>,
        label: String?,
        unit: String?,
        scale: Float = 1f,
    ): CurveTarget? {
        val t = t ?: return null
        // No curve is offered until at least one of the props already has keys.
        if (props.none { !kf[it.first].isNullOrEmpty() }) return null
        return curveTargetOf(kf, props, t, label, unit, scale) { m -> write { m ?: emptyMap() } }
    }
}
