package com.rentaro.render.gpu

import android.graphics.Canvas
import com.rentaro.render.FrameRenderer

/**
 * One drawable piece of a frame: an identity ([key]), a blend mode ([blend]), the code that paints
 * it ([draw]) and an optional per-plane effect ([fx]).
 */
class Plane(
    /** The frame's identity; -1 marks a plane that [Companion.merge] drops. */
    val key: Long,
    /** Blend mode; 0 is the plain mode that lets neighbouring planes be merged. */
    val blend: Int,
    /** Paints the plane onto the given canvas. */
    val draw: (Canvas) -> Unit,
    /** Effect applied to this plane, if any; planes with an effect are never merged. */
    val fx: PlaneFx? = null,
) {
    /** Same picture and effect under a different key. */
    fun withKey(k: Long) = Plane(k, blend, draw, fx)

    /** The plane painted at [s]x scale; the effect is scaled along. */
    fun scaled(s: Float) = Plane(
        key, blend,
        { canvas ->
            canvas.save(); canvas.scale(s, s); draw(canvas); canvas.restore()
        },
        fx?.scaled(s),
    )

    companion object {
        // Blend 0 with no effect, so these planes can be merged with plain neighbours.
        fun of(r: FrameRenderer, timeUs: Long) =
            Plane(r.frameKey(timeUs), 0, { canvas -> r.draw(canvas, timeUs) })

        // Drops planes keyed -1 and joins runs of plain planes (blend 0, no effect) into one plane.
        fun merge(planes: List<Plane>): List<Plane> {
            val out = ArrayList<Plane>(planes.size)
            for (plane in planes) {
                // Dropped before merging, so a -1 plane never ends a run.
                if (plane.key == -1L) continue
                val last = out.lastOrNull()
                if (last != null && last.blend == 0 && last.fx == null &&
                    plane.blend == 0 && plane.fx == null
                ) {
                    // The joined draw calls the earlier plane first, keeping bottom-up order; a
                    // run of three nests as ((a, b), c).
                    val ld = last.draw
                    val pd = plane.draw
                    // Key order matters: the mix is not symmetric, so swapped planes give a
                    // different key.
                    out[out.size - 1] = Plane(mix(last.key, plane.key), 0, { canvas ->
                        ld(canvas); pd(canvas)
                    })
                } else {
                    out.add(plane)
                }
            }
            return out
        }

        /**
         * The planes of all [layers] at [timeUs], bottom up, merged. Returns null when no layer
         * supplies planes of its own; a layer without planes contributes one plane via [of].
         */
        fun stack(layers: List<FrameRenderer>, timeUs: Long): List<Plane>? {
            // Allocated only once some layer supplies planes; when none do, the method returns
            // null without building a list.
            var stacks: Array<List<Plane>?>? = null
            for (i in layers.indices) {
                val p = layers[i].planesAt(timeUs) ?: continue
                if (stacks == null) stacks = arrayOfNulls(layers.size)
                stacks[i] = p
            }
            if (stacks == null) return null
            val all = ArrayList<Plane>()
            for (i in layers.indices) {
                val s = stacks[i]
                if (s != null) all.addAll(s) else all.add(of(layers[i], timeUs))
            }
            return merge(all)
        }

        fun mix(a: Long, b: Long): Long {
            // This value absorbs: if either key is it, the merge key is it too.
            if (a == -9223372036854775807L || b == -9223372036854775807L) return -9223372036854775807L
            var h = a xor 0x14650FB0739D0383L
            h = h * 0x100000001B3L xor b
            // Long multiplication wraps on overflow, which the mixing relies on.
            h *= 0x100000001B3L
            // Keep the combined key off the reserved values.
            return if (h == -1L || h == -9223372036854775807L || h == -9223372036854775806L) h + 3 else h
        }
    }
}
