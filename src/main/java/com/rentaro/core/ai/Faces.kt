package com.rentaro.core.ai

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Face landmark packs: binary storage, per-time lookup with interpolation, and the per-face
 * shape polygons built from the landmarks.
 */
object Faces {

    /** A face's 478 landmarks packed [x0,y0,x1,y1,...] in normalized coordinates. */
    class Face(val id: Int, val p: FloatArray)            // 956 floats
    class Frame(val t: Long, val faces: List<Face>)       // ms
    class Cut(val before: Double, val after: Double, val look: Long)
    class Pack(
        val w: Int, val h: Int,
        val spans: List<LongArray>,                       // [startMs, endMs]
        val frames: List<Frame>,
        val cuts: List<Cut> = emptyList(),
        val cutsKnown: Boolean = false,
    )

    /**
     * 478 points give 956 floats per face, which encode and decode rely on.
     */
    const val POINTS = 478
    const val MAX_FACES = 5

    /**
     * One millisecond of slack at each end of every span.
     */
    private fun inSpans(spans: List<LongArray>, t: Double): Boolean =
        spans.any { t >= it[0] - 1 && t <= it[1] + 1 }

    fun facesAt(pack: Pack?, t: Double, holdMs: Double = 120.0): List<Face> {
        if (pack == null || pack.frames.isEmpty()) return emptyList()
        // Outside every scanned span there is no data to show.
        if (!inSpans(pack.spans, t)) return emptyList()

        val fr = pack.frames; val n = fr.size
        var lo = 0; var hi = n - 1; var k = -1
        // Binary search for the last frame with t <= the query, so frames must be sorted by t; k
        // stays -1 when t precedes every frame.
        while (lo <= hi) { val mid = (lo + hi) shr 1; if (fr[mid].t <= t) { k = mid; lo = mid + 1 } else hi = mid - 1 }

        val a: Frame? = if (k >= 0) fr[k] else null
        val b: Frame? = fr.getOrNull(k + 1)
        // Before the first or after the last frame, the nearest frame is held for holdMs.
        if (a == null) {
            if (b == null) return emptyList()
            return if (b.t - t <= holdMs) b.faces else emptyList()
        }
        if (b == null) {
            return if (t - a.t <= holdMs) a.faces else emptyList()
        }

        // A cut between the frames → no interpolation: show the frame on the near side of the cut,
        // and nothing in between.
        val c = cutBetween(pack.cuts, a.t, b.t)
        if (c != null) {
            // This is checked before `before`, so a time near both edges of a cut shows B.
            if (t >= c.after - 1.0) return b.faces
            if (t <= c.before + 1.0) return a.faces
            return emptyList()
        }

        // Weight of B, e.g. a.t 1000, b.t 1100, t 1025 gives 0.25; equal times give 0.
        val aw = if (b.t > a.t) ((t - a.t) / (b.t - a.t)).toFloat() else 0f
        // a0 and b1 snap to a sample within 1 ms; b1 is false whenever a0 is true, so a time
        // within 1 ms of both counts as A.
        val a0 = t <= a.t + 1.0
        val b1 = !a0 && t >= b.t - 1.0

        // Some identities both vanish from A and appear in B.
        val changed = a.faces.any { x -> b.faces.none { it.id == x.id } } &&
            b.faces.any { x -> a.faces.none { it.id == x.id } }
        // Jump checks only apply between frames at most this far apart.
        val continuous = b.t - a.t <= JUMP_LOOKS_MS
        val out = ArrayList<Face>()

        for (x in a.faces) {
            // A face that jumps in size or position is not interpolated: it switches at the samples.
            val m = b.faces.find { it.id == x.id }
            if (m == null) {
                // When identities change between A and B, a face seen only in A is kept only near
                // A's sample and a face seen only in B only near B's; a0 and b1 exclude each
                // other, so old and new identities are never shown together.
                if (t - a.t <= holdMs && (!changed || a0)) out.add(x)
            } else if (continuous && jumped(x, m, pack.w, pack.h)) {
                // Between two samples up to 150 ms apart, a jumped face is shown as A at A's
                // sample, as B at B's sample, and not at all in between.
                if (a0) out.add(x) else if (b1) out.add(m)
            } else {
                val p = FloatArray(x.p.size)
                // Linear blend, e.g. 0.40 toward 0.50 at weight 0.25 gives 0.425.
                for (i in p.indices) p[i] = x.p[i] + (m.p[i] - x.p[i]) * aw
                out.add(Face(x.id, p))
            }
        }
        // Faces only in B appear once B is within holdMs.
        for (x in b.faces) {
            if (a.faces.none { it.id == x.id })
                if (b.t - t <= holdMs && (!changed || b1)) out.add(x)
        }
        return out
    }

    /**
     * Did this face jump between two samples? True when its box grows or shrinks by more than 1.35×
     * or its centre moves more than 0.6× the face size. [w]/[h] scale normalized coords to pixels.
     */
    fun jumped(fa: Face, fb: Face, w: Int, h: Int): Boolean {
        // A non-positive dimension falls back to 1, so the comparison works on normalized units.
        val W = if (w > 0) w.toDouble() else 1.0
        val H = if (h > 0) h.toDouble() else 1.0
        val ba = box(fa); val bb = box(fb)
        // Geometric mean of the pixel box sides, e.g. 0.1×0.2 on 1920×1080 gives sqrt(192·216) ≈
        // 203.6.
        val sa = sqrt(ba[2] * W * ba[3] * H)
        val sb = sqrt(bb[2] * W * bb[3] * H)
        // A face with a zero-area box always counts as a jump.
        if (sa <= 0 || sb <= 0) return true
        // E.g. sizes 100 and 140 give a ratio of 1.4, which counts as a jump.
        if (max(sa, sb) / min(sa, sb) > JUMP_SIZE) return true
        return hypot((ba[0] + ba[2] / 2 - bb[0] - bb[2] / 2) * W,
            (ba[1] + ba[3] / 2 - bb[1] - bb[3] / 2) * H) > max(sa, sb) * JUMP_MOVE
    }

    // Bounding box of the landmarks: [x, y, width, height].
    fun box(f: Face): DoubleArray {
        // Sentinels are always replaced, since there is at least one point; the landmark array
        // must hold 956 floats.
        var x0 = Double.MAX_VALUE; var y0 = Double.MAX_VALUE; var x1 = -Double.MAX_VALUE; var y1 = -Double.MAX_VALUE
        for (i in 0 until POINTS) {
            val x = f.p[i * 2].toDouble(); val y = f.p[i * 2 + 1].toDouble()
            if (x < x0) x0 = x; if (x > x1) x1 = x; if (y < y0) y0 = y; if (y > y1) y1 = y
        }
        return doubleArrayOf(x0, y0, max(0.0, x1 - x0), max(0.0, y1 - y0))
    }

    fun cutBetween(cuts: List<Cut>, a: Long, b: Long): Cut? {
        // A cut belongs to the gap (a, b]: one whose look equals a falls in the earlier gap. The
        // first match in list order wins.
        for (c in cuts) if (c.look in (a + 1)..b) return c
        return null
    }

    fun joinSpans(spans: List<LongArray>): List<LongArray> {
        val out = ArrayList<LongArray>()
        for (s in spans.sortedBy { it[0] }) {
            val last = out.lastOrNull()
            // Spans touching or 1 ms apart merge. Only the copies in out are modified, never the
            // input arrays.
            if (last != null && s[0] <= last[1] + 1) last[1] = maxOf(last[1], s[1]) else out.add(longArrayOf(s[0], s[1]))
        }
        return out
    }

    /** Parts of (a..b) not covered by the pack's spans; gaps shorter than 40 ms are dropped. */
    fun unscanned(pack: Pack?, a: Long, b: Long): List<LongArray> {
        // With a null pack the whole range is one gap, kept only if it is at least 40 ms.
        var gaps = listOf(longArrayOf(a, b))
        for (span in pack?.spans ?: emptyList()) {
            val next = ArrayList<LongArray>()
            for (g in gaps) {
                // A span that only touches a gap leaves it whole; an overlapping one splits it,
                // e.g. gap 0..1000 minus span 200..300 gives 0..200 and 300..1000.
                if (span[1] <= g[0] || span[0] >= g[1]) { next.add(g); continue }
                if (span[0] > g[0]) next.add(longArrayOf(g[0], span[0]))
                if (span[1] < g[1]) next.add(longArrayOf(span[1], g[1]))
            }
            gaps = next
        }
        return gaps.filter { it[1] - it[0] >= 40 }
    }

    /** Merge a newly scanned range into the existing pack: frames and cuts inside the new range
     * are replaced, those outside it are kept. */
    fun merge(old: Pack?, add: Pack): Pack {
        if (old == null) return add
        var frames = old.frames; var spans = old.spans
        if (add.spans.isNotEmpty()) {
            // Only add's first span marks the replaced range; frames at either end of it,
            // inclusive, are dropped from old.
            val a0 = add.spans[0][0]; val a1 = add.spans[0][1]
            frames = (old.frames.filter { it.t !in a0..a1 } + add.frames).sortedBy { it.t }
            spans = joinSpans(old.spans + add.spans)
        }
        // With no spans in add, the range covers every time, so all old cuts are dropped and only
        // add.cuts remain, while old frames are kept.
        val a0 = add.spans.firstOrNull()?.get(0) ?: Long.MIN_VALUE
        val a1 = add.spans.firstOrNull()?.get(1) ?: Long.MAX_VALUE
        val cuts = (old.cuts.filter { it.after < a0 || it.before > a1 } + add.cuts).sortedBy { it.after }
        // The merged pack knows its cuts only if add does and old either did or had no frames
        // outside the replaced range.
        val cutsKnown = add.cutsKnown && (old.cutsKnown ||
            old.frames.all { it.t in a0..a1 })
        // Non-positive dimensions in add keep old's.
        return Pack(if (add.w > 0) add.w else old.w, if (add.h > 0) add.h else old.h,
            spans, frames, cuts, cutsKnown)
    }

    // ── 4-byte magic "CFP1" (no cuts) or "CFP2" (with cuts), then Int w,h, Int nSpans, [Long,Long]…,
    //    Int nFrames, [Long t, Byte nFaces, [Int id, 956×UShort]…]… , CFP2 only: Int nCuts,
    //    [Double before, Double after, Long look]…

    /** Serialize a pack; each landmark coordinate is quantized to 16 bits. */
    fun encode(pack: Pack): ByteArray {
        val bos = ByteArrayOutputStream()
        DataOutputStream(bos).use { out ->
            out.writeInt(if (pack.cutsKnown) 0x43465032 else 0x43465031)
            out.writeInt(pack.w); out.writeInt(pack.h)
            out.writeInt(pack.spans.size)
            for (s in pack.spans) { out.writeLong(s[0]); out.writeLong(s[1]) }
            out.writeInt(pack.frames.size)
            for (fr in pack.frames) {
                // Read back as an unsigned byte, so the face count must stay within 0..255.
                out.writeLong(fr.t); out.writeByte(fr.faces.size)
                for (f in fr.faces) {
                    out.writeInt(f.id)
                    for (i in 0 until POINTS * 2) {
                        // Shorter landmark arrays are padded with 0 so every face writes exactly
                        // 956 shorts.
                        val fv = if (i < f.p.size) f.p[i] else 0f
                        // Quantize over [LO, LO + SPAN] to 0..65535.
                        val s = (((fv - LO) / SPAN) * 65535f).toInt().coerceIn(0, 65535)
                        out.writeShort(s)
                    }
                }
            }
            if (pack.cutsKnown) {
                out.writeInt(pack.cuts.size)
                for (c in pack.cuts) { out.writeDouble(c.before); out.writeDouble(c.after); out.writeLong(c.look) }
            }
        }
        // Read after use has closed the stream, so every byte has been flushed.
        return bos.toByteArray()
    }

    private const val LO = -0.25f
    private const val SPAN = 1.5f   // quantization range: -0.25 .. 1.25

    fun decode(input: InputStream): Pack? = try {
        DataInputStream(if (input is BufferedInputStream) input else BufferedInputStream(input, 8192)).use { inp ->
            val magic = inp.readInt()
            if (magic != 0x43465031 && magic != 0x43465032) return@use null
            val w = inp.readInt(); val h = inp.readInt()
            val nSp = inp.readInt()
            val spans = ArrayList<LongArray>(nSp)
            repeat(nSp) { spans.add(longArrayOf(inp.readLong(), inp.readLong())) }
            val nFr = inp.readInt()
            val frames = ArrayList<Frame>(nFr)
            repeat(nFr) {
                val t = inp.readLong(); val nF = inp.readUnsignedByte()
                val faces = ArrayList<Face>(nF)
                repeat(nF) {
                    val id = inp.readInt()
                    val p = FloatArray(POINTS * 2)
                    for (i in p.indices) p[i] = LO + (inp.readUnsignedShort() / 65535f) * SPAN
                    faces.add(Face(id, p))
                }
                frames.add(Frame(t, faces))
            }
            // A CFP1 file always decodes with cutsKnown false.
            if (magic == 0x43465031) return@use Pack(w, h, spans, frames)
            val nC = inp.readInt()
            val cuts = ArrayList<Cut>(nC)
            repeat(nC) { cuts.add(Cut(inp.readDouble(), inp.readDouble(), inp.readLong())) }
            Pack(w, h, spans, frames, cuts, cutsKnown = true)
        }
    } catch (e: Exception) {
        null
    }

    // ────────────────────────────────────────────────────────────
    // Landmark index rings used to build the face shapes.
    val OVAL = intArrayOf(10,338,297,332,284,251,389,356,454,323,361,288,397,365,379,378,400,377,152,148,176,149,150,136,172,58,132,93,234,127,162,21,54,103,67,109)   // face-oval silhouette ring
    val EYE_R = intArrayOf(33,246,161,160,159,158,157,173,133,155,154,153,145,144,163,7)          // right eye contour ring
    val EYE_L = intArrayOf(263,466,388,387,386,385,384,398,362,382,381,380,374,373,390,249)         // left eye contour ring
    val LID_R = intArrayOf(33,7,163,144,145,153,154,155,133)                                  // eyelid run for the under-eye shape
    val LID_L = intArrayOf(263,249,390,373,374,380,381,382,362)
    val BROW_R = intArrayOf(70,63,105,66,107,55,65,52,53,46)                                  // right brow ring
    val BROW_L = intArrayOf(300,293,334,296,336,285,295,282,283,276)
    val LIPS_OUT = intArrayOf(61,185,40,39,37,0,267,269,270,409,291,375,321,405,314,17,84,181,91,146)   // outer lip ring
    val LIPS_IN = intArrayOf(78,191,80,81,82,13,312,311,310,415,308,324,318,402,317,14,87,178,88,95)   // inner mouth ring
    val JAW = intArrayOf(234,93,132,58,172,136,150,149,176,148,152,377,400,378,379,365,397,288,361,323,454)   // jaw line

    /** Face-jump thresholds: size ratio and centre move relative to face size. */
    const val JUMP_SIZE = 1.35
    const val JUMP_MOVE = 0.6
    private const val SAME_MS = 1.0
    private const val JUMP_LOOKS_MS = 150.0    // jump checks only apply between frames at most this far apart
    class Geo(val cx: Double, val cy: Double, val w: Double, val h: Double, val eyeW: Double)
    fun geo(f: Face, sx: Double, sy: Double): Geo {
        fun pt(i: Int) = doubleArrayOf(f.p[i * 2] * sx, f.p[i * 2 + 1] * sy)
        val l = pt(234); val r = pt(454); val top = pt(10); val bot = pt(152)
        val eo = pt(33); val ei = pt(133)
        return Geo((l[0] + r[0]) / 2, (top[1] + bot[1]) / 2,
                   hypot(r[0] - l[0], r[1] - l[1]), hypot(bot[0] - top[0], bot[1] - top[1]),
                   hypot(ei[0] - eo[0], ei[1] - eo[1]))
    }

    private fun d2(f: Face, a: Int, b: Int) =
        hypot((f.p[a * 2] - f.p[b * 2]).toDouble(), (f.p[a * 2 + 1] - f.p[b * 2 + 1]).toDouble())
    /**
     * Scale-free ratio of the 13–14 gap to the 78–308 width, e.g. a width of 0.1 and a gap of
     * 0.007 give 0.07, which counts as open.
     */
    fun mouthOpen(f: Face) = d2(f, 13, 14) / max(1e-6, d2(f, 78, 308)) > 0.06

    // Shape names with their blur sigma as a fraction of face width, in the order of Shapes.polys.
    val SHAPES = listOf("oval" to .035, "eyeRCut" to .02, "eyeLCut" to .02, "browR" to .02, "browL" to .02, "lips" to .02,
        "nostrilR" to .02, "nostrilL" to .02, "ovalSkin" to .05, "neck" to .12, "underR" to .045, "underL" to .045,
        "foldR" to .04, "foldL" to .04, "eyeR" to .006, "eyeL" to 0.006, "teeth" to .005, "ovalIdx" to 0.0)

    class Shapes(val face: Face, val polys: List<DoubleArray>, val sigma: DoubleArray, val geo: Geo,
                 val mouthOpen: Boolean, val nose: DoubleArray, val folds: List<DoubleArray>)

    /** Per-face shape polygons in pixel coordinates ([sx], [sy] scale the normalized landmarks). */
    fun shapes(f: Face, sx: Double, sy: Double): Shapes {
        val g = geo(f, sx, sy)
        val folds = ArrayList<DoubleArray>()
        val lc = shapeCentroid(f, sx, sy, LIPS_OUT)
        // nostrils as small ellipses
        val nostrils = ArrayList<DoubleArray>()
        for ((a, b) in listOf(98 to 2, 327 to 2))
            nostrils.add(shapeEllipse((f.p[a * 2] + f.p[b * 2]) / 2.0 * sx, (f.p[a * 2 + 1] + f.p[b * 2 + 1]) / 2.0 * sy, g.w * .045, g.w * .03, 12))
        // neck: the jaw line closed by two points below its ends
        val jawPts = ArrayList<Double>()
        for (i in JAW) { jawPts.add(f.p[i * 2] * sx); jawPts.add(f.p[i * 2 + 1] * sy) }
        // Closing points are shifted by 0.12 face widths in x and +0.55 face heights in y from the
        // jaw ends, last end first.
        jawPts.add(f.p[JAW.last() * 2] * sx - g.w * .12); jawPts.add(f.p[JAW.last() * 2 + 1] * sy + g.h * .55)
        jawPts.add(f.p[JAW.first() * 2] * sx + g.w * .12); jawPts.add(f.p[JAW.first() * 2 + 1] * sy + g.h * .55)
        val jaw = jawPts.toDoubleArray()
        val mo = mouthOpen(f)
        // The order must match SHAPES, because sigma is looked up by position; teeth is an empty
        // ring when the mouth is closed.
        val polys = arrayOf(
            shapePts(f, sx, sy, OVAL), shapePts(f, sx, sy, EYE_R, 1.6, shapeCentroid(f, sx, sy, EYE_R)),
            shapePts(f, sx, sy, EYE_L, 1.6, shapeCentroid(f, sx, sy, EYE_L)),
            shapePts(f, sx, sy, BROW_R, 1.15, shapeCentroid(f, sx, sy, BROW_R)),
            shapePts(f, sx, sy, BROW_L, 1.15, shapeCentroid(f, sx, sy, BROW_L)),
            shapePts(f, sx, sy, LIPS_OUT, 1.06, lc),
            nostrils[0], nostrils[1],
            shapePts(f, sx, sy, OVAL), jaw,
            shapeUnderEye(f, sx, sy, LID_R, g.eyeW * .55, .12), shapeUnderEye(f, sx, sy, LID_L, g.eyeW * .55, .12),
            // FOLDS: bands along 129→61 and 358→291, pushed away from the lip centroid.
            shapeFold(f, sx, sy, folds, 129, 61, g.w * .075, g.w * .035, lc), shapeFold(f, sx, sy, folds, 358, 291, g.w * .075, g.w * .035, lc),
            shapePts(f, sx, sy, EYE_R), shapePts(f, sx, sy, EYE_L),
            if (mo) shapePts(f, sx, sy, LIPS_IN, .96, shapeCentroid(f, sx, sy, LIPS_IN)) else doubleArrayOf(),
            shapePts(f, sx, sy, OVAL, 1.12, doubleArrayOf(g.cx, g.cy)))
        // Sigma is at least 0.5 px, e.g. face width 200 gives 7.0 for oval and 0.5 for ovalIdx.
        val sigma = DoubleArray(SHAPES.size) { maxOf(.5, g.w * SHAPES[it].second) }
        // Landmark 4, with a radius of 0.16 face widths.
        val nose = doubleArrayOf(f.p[8] * sx, f.p[9] * sy, g.w * .16)
        return Shapes(f, polys.toList(), sigma, g, mo, nose, folds)
    }

    private fun shapePts(f: Face, sx: Double, sy: Double, idx: IntArray, s: Double = 1.0, c: DoubleArray? = null): DoubleArray {
        val o = DoubleArray(idx.size * 2); var o0 = 0
        for (i in idx) {
            var x = f.p[i * 2] * sx; var y = f.p[i * 2 + 1] * sy
            // Scales about c, e.g. factor 1.6 moves a point 10 px from the centroid to 16 px.
            if (c != null && s != 1.0) { x = c[0] + (x - c[0]) * s; y = c[1] + (y - c[1]) * s }
            o[o0++] = x; o[o0++] = y
        }
        return o
    }
    private fun shapeCentroid(f: Face, sx: Double, sy: Double, idx: IntArray): DoubleArray {
        var x = 0.0; var y = 0.0
        for (i in idx) { x += f.p[i * 2] * sx; y += f.p[i * 2 + 1] * sy }
        return doubleArrayOf(x / idx.size, y / idx.size)
    }
    private fun shapeEllipse(cx: Double, cy: Double, rx: Double, ry: Double, n: Int = 16) =
        DoubleArray(n * 2) { val a = ((it / 2) * 2) * PI / n; if (it % 2 == 0) cx + cos(a) * rx else cy + sin(a) * ry }
    private fun shapeUnderEye(f: Face, sx: Double, sy: Double, idx: IntArray, amt: Double, widen: Double): DoubleArray {
        val pts = idx.map { doubleArrayOf(f.p[it * 2] * sx, f.p[it * 2 + 1] * sy) }
        val a = pts.first(); val b = pts.last()
        // Unit normal of the chord from the first to the last lid point.
        var nx = -(b[1] - a[1]); var ny = b[0] - a[0]
        val len = hypot(nx, ny).takeIf { it != 0.0 } ?: 1.0
        nx /= len; ny /= len
        if (ny < 0) { nx = -nx; ny = -ny }                                           // outward = downward
        val tx = (a[0] + b[0]) / 2; val ty = (a[1] + b[1]) / 2
        val res = ArrayList<Double>()
        for (p in pts) { res.add(p[0]); res.add(p[1]) }
        // Offset points are added in reverse so the lid run and its offset copy form one closed
        // ring.
        for (i in pts.indices.reversed()) {
            // bow is 0 at both ends and 1 at the middle point, so with eyeW 40 (amt 22) the offset
            // is 7.7 px at the corners and 22 px at the centre; at least two lid points are
            // required.
            val p = pts[i]; val bow = sin(i.toDouble() / (pts.size - 1) * PI)
            // widen pushes each point a further 12% of its x distance from the chord midpoint.
            res.add(p[0] + (p[0] - tx) * widen + nx * amt * (0.35 + 0.65 * bow))
            res.add(p[1] + ny * amt * (0.35 + 0.65 * bow))
        }
        return res.toDoubleArray()
    }
    private fun shapeFold(f: Face, sx: Double, sy: Double, folds: ArrayList<DoubleArray>,
                          i1: Int, i2: Int, len: Double, off: Double, center: DoubleArray): DoubleArray {
        val x1 = f.p[i1 * 2] * sx; val y1 = f.p[i1 * 2 + 1] * sy; val x2 = f.p[i2 * 2] * sx; val y2 = f.p[i2 * 2 + 1] * sy
        var nx = -(y2 - y1); var ny = x2 - x1
        val lg = hypot(nx, ny).takeIf { it != 0.0 } ?: 1.0; nx /= lg; ny /= lg
        val mx = (x1 + x2) / 2; val my = (y1 + y2) / 2
        // Flip the normal so the band lies on the side away from the lip centroid.
        if ((mx - center[0]) * nx + (my - center[1]) * ny < 0) { nx = -nx; ny = -ny }
        val w = len / 2
        folds.add(doubleArrayOf(x1, y1, x2, y2, nx, ny, off, len))           // endpoints, outward normal, offset, length
        // band from off - len/2 to off + len/2 along the normal, narrowed to 60% at the second end
        val o1 = off - w; val o2 = off + w
        // E.g. face width 200: len 15, off 7, so the band spans -0.5..14.5 at the first end and
        // -0.3..8.7 at the second.
        return doubleArrayOf(x1 + nx * o1, y1 + ny * o1, x2 + nx * o1 * .6, y2 + ny * o1 * .6,
            x2 + nx * o2 * .6, y2 + ny * o2 * .6, x1 + nx * o2, y1 + ny * o2)
    }

    private fun m(a: Double, b: Double) = min(a, b)
}
