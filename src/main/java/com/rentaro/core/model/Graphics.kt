package com.rentaro.core.model

import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

/** Placement, layering and timing helpers for template-driven graphics instances.
    `startMs` is video-absolute. */
object Graphics {
    const val MAX = 200

    /** Minimum graphic duration. */
    const val MIN_MS = 200L

    private const val B36 = "0123456789abcdefghijklmnopqrstuvwxyz"
    private fun s(len: Int, rnd: Random) = buildString(len) { repeat(len) { append(B36[rnd.nextInt(36)]) } }

    fun newId(now: Long = System.currentTimeMillis(), rnd: Random = Random.Default): String =
        ("g_" + now.toString(36) + s(8, rnd)).take(26)

    /** Smallest layer id (≥from) free of any time-overlapping graphic. */
    fun freeLayer(all: List<GraphicsInstance>, g: GraphicsInstance, from: Int = 0): Int {
        // Half-open intervals: touching end-to-start is no overlap; a null z counts as 0.
        val used = all
            .filter { it.id != g.id && it.startMs < g.startMs + g.durationMs && g.startMs < it.startMs + it.durationMs }
            .map { it.z ?: 0 }.toSet()
        var l = max(0, from)
        while (l in used) l++
        return l
    }

    /** Place a template instance at a video-absolute time, clamped into the video with a duration
        of at least [MIN_MS], on the lowest free layer. */
    fun place(
        templateId: String,
        defaultDurationMs: Long,
        box: GraphicsBox,
        atMs: Long,
        videoMs: Long,
        existing: List<GraphicsInstance>,
        params: Map<String, JsonPrimitive> = emptyMap(),
        id: String = newId(),
    ): GraphicsInstance {
        // Non-positive defaults become 4000 ms, then clamp to [MIN_MS, 12000]; e.g. 30000 gives
        // 12000, 50 gives 200.
        val dur = max(MIN_MS, min(if (defaultDurationMs > 0) defaultDurationMs else 4000L, 12_000L))
        // Latest start that still fits dur; e.g. atMs 9000, videoMs 10000, dur 4000 gives 6000. A
        // video shorter than dur starts at 0.
        val start = atMs.coerceIn(0L, max(0L, videoMs - min(dur, videoMs)))
        // Never below MIN_MS, even when fewer ms remain in the video.
        val safeDur = min(dur, max(MIN_MS, videoMs - start))
        val g = GraphicsInstance(id, templateId, start, safeDur, box, params = params)
        return g.copy(z = freeLayer(existing, g))
    }

    /** Visible graphics at time [ms], bottom→top. */
    fun at(all: List<GraphicsInstance>, ms: Long): List<GraphicsInstance> =
        all.filter { it.hidden != true && ms >= it.startMs && ms < it.startMs + it.durationMs }
            .sortedBy { it.z ?: 0 }

    fun layerClash(all: List<GraphicsInstance>, g: GraphicsInstance, z: Int): Boolean =
        all.any { it.id != g.id && (it.z ?: 0) == z && it.startMs < g.startMs + g.durationMs && g.startMs < it.startMs + it.durationMs }

    fun compact(all: List<GraphicsInstance>): List<GraphicsInstance> {
        // Renumbers distinct layers densely, keeping their order; e.g. layers 0, 3, 7 become 0, 1,
        // 2.
        val map = all.map { it.z ?: 0 }.distinct().sorted().withIndex().associate { it.value to it.index }
        return all.map {
            val z = it.z ?: 0
            val n = map[z] ?: 0
            if (z != n) it.copy(z = n) else it
        }
    }

    /** Move [id] to layer [z],
        shifting layers at or above it up by one while leaving lower layers untouched. */
    fun insertLayer(all: List<GraphicsInstance>, id: String, z: Int): List<GraphicsInstance> {
        val at = max(0, z)
        return all.map {
            when {
                it.id == id -> it.copy(z = at)
                (it.z ?: 0) < at -> it
                else -> it.copy(z = (it.z ?: 0) + 1)
            }
        }
    }

    fun kfAt(list: List<GraphicKeyframe>?, ms: Long, fallback: Float): Float {
        if (list.isNullOrEmpty()) return fallback
        // Assumes keys sorted by t; outside the range the end values hold.
        if (ms <= list.first().t) return list.first().v
        if (ms >= list.last().t) return list.last().v
        for (i in 1 until list.size) {
            val a = list[i - 1]; val b = list[i]
            if (ms <= b.t) {
                // A zero-length or backward segment jumps to b's value instead of dividing by
                // zero.
                if (b.t <= a.t) return b.v
                val p = (ms - a.t).toDouble() / (b.t - a.t)
                return a.v + (b.v - a.v) * Curves.ease(a.e, p).toFloat()
            }
        }
        return list.last().v
    }

    /** Maps a video time through `[videoMs, clipMs]` control points to the clip-local ms,
        interpolating linearly between points. */
    fun sceneClock(map: List<List<Long>>, ms: Float): Float {
        if (map.isEmpty()) return ms
        val endOut = map.last()[1].toFloat()
        // Before the first point, the first clip time is used, floored at 0.
        if (ms <= map[0][0]) return max(0f, map[0][1].toFloat())
        for (i in 1 until map.size) {
            val t0 = map[i - 1][0].toFloat(); val o0 = map[i - 1][1].toFloat()
            val t1 = map[i][0].toFloat(); val o1 = map[i][1].toFloat()
            if (ms <= t1) {
                if (t1 <= t0) return o1
                return o0 + (o1 - o0) * (ms - t0) / (t1 - t0)
            }
        }
        // Past the last point the result stays at the last clip time.
        return min(endOut, map.last()[1].toFloat() + (ms - map.last()[0].toFloat()))
    }
}
