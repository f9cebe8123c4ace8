package com.rentaro.core.ai

import java.io.InputStream
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Body poses over scanned time spans, kept as timestamped frames and binary-encoded at 16 bits per coordinate.
 * A time outside every span is unscanned; a null pose means scanned, no pose then.
 */
object Poses {
    const val POINTS = 33
    private const val SAME_MS = 1.0
    private const val LO = -0.25f
    private const val SPAN = 1.5f

    class Pack(
        val spans: List<LongArray>,
        val frames: List<Frame>,
        val cuts: List<Faces.Cut> = emptyList(), // scene cuts within spans: one tracked range can't blend across
        // `cutsKnown` = the scan that produced these frames recorded its scene cuts, so a `cuts` list that's empty
        // really does mean "no cut here"; packs in the older format don't carry cuts.
        val cutsKnown: Boolean = false,
    )

    class Frame(val t: Long, val p: FloatArray?) // p: 99 floats (x,y,visibility) or null if none seen

    private fun inSpans(spans: List<LongArray>, t: Double) =
        spans.any { t >= it[0] - 1 && t <= it[1] + 1 }

    /** Pose at time t, interpolated between the neighbouring frames or held for up to holdMs. Across a cut, return
     *  the later pose only once the cut is reached and the earlier one only before it; mid-cut is null. */
    fun at(pack: Pack?, t: Double, holdMs: Double = 150.0): FloatArray? {
        if (pack == null || pack.frames.isEmpty() || !inSpans(pack.spans, t)) return null
        val fs = pack.frames
        var lo = 0; var hi = fs.size - 1; var idx = -1
        while (lo <= hi) {
            val m = (lo + hi) ushr 1
            // This leaves idx at the last frame with t <= query, or -1 when every frame is later,
            // in which case only b exists.
            if (fs[m].t <= t) { idx = m; lo = m + 1 } else hi = m - 1
        }
        val a = fs.getOrNull(idx); val b = fs.getOrNull(idx + 1)
        val pa = a?.p; val pb = b?.p
        if (a != null && b != null) Faces.cutBetween(pack.cuts, a.t, b.t)?.let { cut ->
            return when {
                t >= cut.after - SAME_MS -> pb
                t <= cut.before + SAME_MS -> pa
                else -> null
            }
        }
        return when {
            pa != null && pb != null -> {
                // Equal timestamps give f = 0 and return pa, which avoids dividing by zero.
                val f = if (b!!.t > a!!.t) ((t - a.t) / (b.t - a.t)).toFloat() else 0f
                FloatArray(pa.size) { pa[it] + (pb[it] - pa[it]) * f }
            }
            pa != null && t - a!!.t <= holdMs -> pa
            pb != null && b!!.t - t <= holdMs -> pb
            else -> null
        }
    }

    /** Sub-spans of [a,b] not yet covered; leftovers shorter than 40 ms are dropped. */
    fun unscanned(pack: Pack?, a: Long, b: Long): List<LongArray> {
        var segs: List<LongArray> = listOf(longArrayOf(a, b))
        for (s in pack?.spans ?: emptyList()) {
            segs = segs.flatMap { seg ->
                if (s[1] <= seg[0] || s[0] >= seg[1]) return@flatMap listOf(seg)
                buildList { if (s[0] > seg[0]) add(longArrayOf(seg[0], s[0])); if (s[1] < seg[1]) add(longArrayOf(s[1], seg[1])) }
            }
        }
        // For example, [0,1000] minus the span [20,990] leaves [0,20] and [990,1000], which are
        // both dropped.
        return segs.filter { it[1] - it[0] >= 40 }
    }

    /** Merge fresh frames (+ their scene cuts) into [a,b], replacing old frames there; cuts cached outside it survive. */
    fun merge(old: Pack?, a: Long, b: Long, add: List<Frame>, cuts: List<Faces.Cut> = emptyList(), cutsKnown: Boolean = false): Pack {
        val frames = ((old?.frames ?: emptyList()).filterNot { it.t in a..b } + add).sortedBy { it.t }
        val spans = buildList<LongArray> {
            for (s in ((old?.spans ?: emptyList()) + listOf(longArrayOf(a, b))).sortedBy { it[0] }) {
                val last = lastOrNull()
                // Spans that overlap or sit within 1 ms merge together. Only copies made below are
                // mutated, so the old pack's span arrays stay unchanged.
                if (last != null && s[0] <= last[1] + 1) last[1] = max(last[1], s[1])
                else add(longArrayOf(s[0], s[1]))
            }
        }
        // Only cuts lying wholly outside [a,b] survive, since the fresh cuts cover that range.
        val kept = (old?.cuts ?: emptyList()).filter { it.after < a || it.before > b }
        // An older pack without cut records only becomes cut-aware when every one of its frames lies in [a,b].
        val ck = cutsKnown && (old == null || old.cutsKnown || old.frames.all { it.t in a..b })
        return Pack(spans, frames, (kept + cuts).sortedBy { it.after }, ck)
    }

    /** null = unscanned; true/false = whether points 11 and 12 were both seen with visibility of at least 0.4. */
    fun seenAt(pack: Pack?, t: Double): Boolean? {
        if (pack == null || !inSpans(pack.spans, t)) return null
        // holdMs = 0 disables holding, so a lone neighbouring frame counts as not seen.
        // Interpolation still applies.
        val p = at(pack, t, 0.0) ?: return false
        // Indices 35 and 38 are the visibility values of points 11 and 12 (i * 3 + 2).
        return p[35] >= 0.4f && p[38] >= 0.4f
    }

    fun encode(pack: Pack): ByteArray {
        val out = java.io.ByteArrayOutputStream()
        java.io.DataOutputStream(out).use { d ->
            // v2 carries a scene-cut list; v1 packs (cut-unaware) still decode cleanly
            d.writeInt(if (pack.cutsKnown) 0x43505032 else 0x43505031)
            d.writeInt(pack.spans.size); for (s in pack.spans) { d.writeLong(s[0]); d.writeLong(s[1]) }
            d.writeInt(pack.frames.size)
            for (f in pack.frames) {
                d.writeLong(f.t); val p = f.p; d.writeByte(if (p != null) 1 else 0)
                if (p != null) for (i in 0 until POINTS) {
                    // x and y map from [-0.25, 1.25] onto 0..65535, and values outside that range
                    // are clamped. For example, x = 0.5 gives 0.75 / 1.5 * 65535 = 32767.5, which
                    // rounds to 32768.
                    d.writeShort((((p[i * 3] - LO) / SPAN) * 65535f).roundToInt().coerceIn(0, 65535))
                    d.writeShort((((p[i * 3 + 1] - LO) / SPAN) * 65535f).roundToInt().coerceIn(0, 65535))
                    // Visibility is stored directly as 0..1, without the LO/SPAN offset that x and
                    // y use.
                    d.writeShort((p[i * 3 + 2] * 65535f).roundToInt().coerceIn(0, 65535))
                }
            }
            // Cuts are written only under the cut-aware magic, matching what decode expects.
            if (pack.cutsKnown) { d.writeInt(pack.cuts.size); for (c in pack.cuts) { d.writeDouble(c.before); d.writeDouble(c.after); d.writeLong(c.look) } }
        }
        return out.toByteArray()
    }

    fun decode(input: InputStream): Pack? = try {
        java.io.DataInputStream(input.buffered()).use { d ->
            val magic = d.readInt()
            if (magic != 0x43505031 && magic != 0x43505032) return null
            val spans = List(d.readInt()) { longArrayOf(d.readLong(), d.readLong()) }
            val frames = List(d.readInt()) {
                val time = d.readLong(); val flag = d.readUnsignedByte()
                Frame(time, if (flag == 1) FloatArray(POINTS * 3) { i ->
                    val q = d.readUnsignedShort().toFloat() / 65535f; if (i % 3 == 2) q else LO + q * SPAN
                } else null)
            }
            if (magic == 0x43505031) Pack(spans, frames)
            else Pack(spans, frames, List(d.readInt()) { Faces.Cut(d.readDouble(), d.readDouble(), d.readLong()) }, cutsKnown = true)
        }
    } catch (e: Exception) { null }
}
